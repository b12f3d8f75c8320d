/*
 * Reads an actor type element into an IActorType: physics attributes into a BodyDef, the group id,
 * the sprite reference, metadata and flags with their defaults, and the "snippets" children into
 * SnippetInstance objects keyed by snippet ID. Each instance starts from the referenced snippet's
 * variable values, and its property children then overlay those values, either as raw strings or
 * as ordered lists and maps built by readList and readMap. The map argument remaps old snippet IDs
 * both for the keys and for the snippet lookups.
 */
package callera.core.lib.io.read;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import callera.core.api.Reference;
import callera.core.engine.actor.IActorType;
import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.IVariable;
import callera.core.engine.snippet.SnippetInstance;
import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.core.lib.io.AbstractReader;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.util.Util;
import callera.thirdparty.org.jbox2d.dynamics.BodyDef;

public final class ActorTypeReader extends AbstractReader {
    private static final Logger log = Logger.getLogger(ActorTypeReader.class);

    @Override
    public boolean accepts(String type) {
        // Only the exact, case-sensitive type "actor" is accepted.
        return type.equals("actor");
    }

    /**
     * Fills values in place, keyed by the remapped ID; if two children remap to the same ID, the
     * later one overwrites the earlier.
     */
    private static void readSnippets(Element root, HashMap<Integer, SnippetInstance> values,
                                     HashMap<Integer, Integer> map) {
        NodeList snippetList = root.getChildNodes();
        for (int j = 0; j < snippetList.getLength(); j++) {
            if (snippetList.item(j) instanceof Element) {
                Element currSnippet = (Element) snippetList.item(j);

                int snippetID = Integer.parseInt(currSnippet.getAttribute("id"));

                //Remap old snippet IDs through the ID map
                if (map.containsKey(snippetID)) {
                    snippetID = map.get(snippetID);
                }

                // readSubSnippet remaps the raw id attribute itself, so the map key and the
                // instance's own ID agree.
                values.put(snippetID, readSubSnippet(map, currSnippet));
            }
        }
    }

    private static SnippetInstance readSubSnippet(HashMap<Integer, Integer> map, Element currSnippet) {
        int snippetID = Integer.parseInt(currSnippet.getAttribute("id"));
        if (map.containsKey(snippetID)) //Remap old snippet IDs through the ID map
        {
            snippetID = map.get(snippetID);
        }

        // An empty enabled attribute means true; any other value counts as true only if it equals
        // "true" ignoring case.
        boolean enabled = Boolean.parseBoolean(currSnippet.getAttribute("enabled"));
        if (currSnippet.getAttribute("enabled").isEmpty()) {
            enabled = true;
        }

        NodeList propList = currSnippet.getChildNodes();
        HashMap<Integer, Object> propValues = new HashMap<>();
        // If the remapped ID is not found, a second lookup is tried through the map with the
        // already remapped ID.
        ISnippet bs = (ISnippet) Game.getGame().getSnippetList().get(snippetID);

        if (bs == null) {
            bs = (ISnippet) Game.getGame().getSnippetList().get(map.get(snippetID));
        }

        // Seeding from the snippet's variables lets properties absent from the XML keep their
        // defaults; if the snippet is unknown, only the XML properties are present.
        if (bs != null) {
            for (IVariable v : bs.getVariables().values()) {
                propValues.put(v.getID(), v.getValue());
            }
        }

        for (int k = 0; k < propList.getLength(); k++) {
            if (propList.item(k) instanceof Element) {
                Element prop = (Element) propList.item(k);

                // A nested snippets element is not a property, so it is skipped.
                if (prop.getTagName().equals("snippets")) {
                    continue;
                }

                int propID = Integer.parseInt(prop.getAttribute("id"));
                // The raw val string is the default and is replaced only when the element has
                // children.
                Object propValue = prop.getAttribute("val");

                if (prop.hasChildNodes()) {
                    // The list attribute is required once children exist: 1 builds a list, 2
                    // builds a map, and any other number keeps the val string.
                    int listType = Integer.parseInt(prop.getAttribute("list"));

                    if (listType == 1) {
                        propValue = readList(prop);
                    } else if (listType == 2) {
                        propValue = readMap(prop);
                    }
                }

                propValues.put(propID, propValue);
            }
        }

        return new SnippetInstance(snippetID, propValues, enabled);
    }

    public static ArrayList<ListElement> readList(Element e) {
        //elements are kept sorted by their order attribute
        Map<Integer, ListElement> map = new TreeMap<Integer, ListElement>();

        NodeList propList = e.getChildNodes();

        for (int k = 0; k < propList.getLength(); k++) {
            if (propList.item(k) instanceof Element) {
                Element c = (Element) propList.item(k);

                AttributeType type = AttributeType.fromTag(c.getTagName());
                int order = Integer.parseInt(c.getAttribute("order"));
                String value = c.getAttribute("value");

                Object v;
                // NUMBER becomes a Float, TEXT stays a String, and BOOLEAN becomes true only for
                // "true" ignoring case.
                if (type == AttributeType.NUMBER) {
                    v = Float.valueOf(value);
                } else if (type == AttributeType.TEXT) {
                    v = value;
                } else if (type == AttributeType.BOOLEAN) {
                    v = Boolean.valueOf(value);
                } else {
                    // An unknown element type is logged and skipped without stopping the rest of
                    // the list.
                    log.error("Unknown list element type: " + type);
                    continue;
                }

                map.put(order, new ListElement(v, type));
            }
        }

        // Gaps in the order numbers close up, so orders 0, 5 and 9 become positions 0, 1 and 2.
        return new ArrayList<>(map.values());
    }

    public static ArrayList<MapElement> readMap(Element e) {
        //elements are kept sorted by their order attribute
        Map<Integer, MapElement> map = new TreeMap<Integer, MapElement>();

        NodeList propList = e.getChildNodes();

        for (int k = 0; k < propList.getLength(); k++) {
            if (propList.item(k) instanceof Element) {
                Element c = (Element) propList.item(k);

                AttributeType type = AttributeType.fromTag(c.getTagName());
                int order = Integer.parseInt(c.getAttribute("order"));
                // Entries are ordered by order, not by key, so repeated keys are all kept; a
                // missing key reads as an empty string.
                String key = c.getAttribute("key");
                String value = c.getAttribute("value");

                Object v;
                if (type == AttributeType.NUMBER) {
                    v = Float.valueOf(value);
                } else if (type == AttributeType.TEXT) {
                    v = value;
                } else if (type == AttributeType.BOOLEAN) {
                    v = Boolean.valueOf(value);
                } else {
                    log.error("Unknown map element type: " + type);
                    continue;
                }

                map.put(order, new MapElement(key, v, type));
            }
        }

        return new ArrayList<>(map.values());
    }

    public static class ListElement {
        public Object value;
        public AttributeType type;

        public ListElement(Object value, AttributeType type) {
            this.value = value;
            this.type = type;
        }

        @Override
        public String toString() {
            return value.toString();
        }
    }

    public static class MapElement {
        public Object value;
        public String key;
        public AttributeType type;

        /**
         * Defaults the type to TEXT.
         */
        public MapElement(String key, Object value) {
            this(key, value, AttributeType.TEXT);
        }

        public MapElement(String key, Object value, AttributeType type) {
            this.value = value;
            this.key = key;
            this.type = type;
        }

        @Override
        public String toString() {
            return key + " " + value;
        }
    }

    @Override
    public Resource read(Reference r, String type, String name, Element e, HashMap<Integer, Integer> map) {
        BodyDef b = new BodyDef();

        // Sleeping is always turned off, whatever the XML holds.
        b.allowSleep = false;
        b.angularDamping = Float.parseFloat(e.getAttribute("adamp"));
        b.fixedRotation = Boolean.parseBoolean(e.getAttribute("fixedrot"));
        b.isSleeping = false;
        b.linearDamping = Float.parseFloat(e.getAttribute("ldamp"));

        b.massData.I = Float.parseFloat(e.getAttribute("inertia"));
        b.massData.mass = Float.parseFloat(e.getAttribute("mass"));

        b.friction = Float.parseFloat(e.getAttribute("fric"));
        b.restitution = Float.parseFloat(e.getAttribute("rest"));
        b.isStatic = Boolean.parseBoolean(e.getAttribute("static"));
        // If bodytype can't be used, the fallback passed in is 0 for static bodies and 2
        // otherwise.
        b.bodyType = Util.parseInt(e.getAttribute("bodytype"), b.isStatic ? 0 : 2);
        b.ignoreGravity = Boolean.parseBoolean(e.getAttribute("ignoreg"));

        int groupID = Integer.parseInt(e.getAttribute("gid"));
        String spriteRef = e.getAttribute("sprite");
        Reference spriteReference = Reference.createReference(spriteRef);

        NodeList itemList = e.getChildNodes();
        HashMap<Integer, SnippetInstance> values = new HashMap<>();

        for (int eIndex = 0; eIndex < itemList.getLength(); eIndex++) {
            if (itemList.item(eIndex) instanceof Element) {
                Element root = (Element) itemList.item(eIndex);
                if (root.getTagName().equals("snippets")) {
                    readSnippets(root, values, map);
                }
            }
        }

        String desc = e.getAttribute("desc");
        boolean shared = Boolean.parseBoolean(e.getAttribute("shared"));
        // -1 is the fallback passed to Util.parseInt for the online ID.
        int onlineID = Util.parseInt(e.getAttribute("oid"), -1);

        int atlasID = Util.parseInt(e.getAttribute("atlasID"), 0);
        // Any negative atlas ID is clamped to 0.
        if (atlasID <= 0) {
            atlasID = 0;
        }

        // The fallback comes from the lw flag: 1 when lw is "true", otherwise 0.
        int physicsMode =
                Util.parseInt(e.getAttribute("physicsMode"), Boolean.parseBoolean(e.getAttribute("lw")) ? 1 : 0);
        boolean autoScale = Boolean.parseBoolean(e.getAttribute("ascale"));
        boolean continuous = Boolean.parseBoolean(e.getAttribute("continuous"));

        boolean pausable;
        // Unlike the other flags, which read an absent attribute as false, pausable defaults to
        // true when absent.
        if (!e.getAttribute("pausable").isEmpty()) {
            pausable = Boolean.parseBoolean(e.getAttribute("pausable"));
        } else {
            pausable = true;
        }

        int eventSnippetID = Util.parseInt(e.getAttribute("eventsnippetid"), -1);

        return new IActorType(r, name, desc, shared, onlineID, groupID, atlasID, spriteReference, values, b,
                physicsMode, autoScale, continuous, pausable, eventSnippetID);
    }
}
