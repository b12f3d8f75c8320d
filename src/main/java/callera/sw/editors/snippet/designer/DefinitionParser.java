/*
 * Loads the block definitions an engine extension ships as an XML file and registers each one both
 * in the global Definitions table and in a per-extension map kept in tagCache, keyed by extension
 * ID. addDefinitionsForExtension reads the file and passes its root element to
 * readExternalDefinitions, which turns each child element into a Definition stored under its tag.
 * readFields and readDropdown parse a block's field list; readFields also leaves per-field
 * dropdown data and attached-block definitions in two static arrays, which readExternalDefinitions
 * consumes right away for the same block. The removal methods delete an extension's cached tags
 * from Definitions and drop its map.
 */
package callera.sw.editors.snippet.designer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import callera.sw.editors.game.advanced.EngineExtension;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.block.BlockTheme;
import callera.sw.editors.snippet.designer.codemap.BasicCodeMap;
import callera.sw.editors.snippet.designer.dropdown.DropdownData;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;
import callera.sw.util.NotifierHashMap;

/**
 * The definition parser is responsible for loading definitions. It knows how to
 * fetch and parse XML data for definitions.
 */
public final class DefinitionParser
{
    private DefinitionParser()
    {
    }

    private static final Logger log = Logger.getLogger(DefinitionParser.class);
    private static final LanguagePack lang = LanguagePack.get();
    /**
     * Maps an extension ID to the definitions that extension added; getExtensionBlocks hands out
     * this same map, so callers see later additions and removals.
     */
    private static final NotifierHashMap<String, Definitions.DefinitionMap> tagCache = new NotifierHashMap<>(); //engine extensions

    public static NotifierHashMap<String, Definitions.DefinitionMap> getExtensionBlocks()
    {
        return tagCache;
    }

    /**
     * Scratch results written by readFields for the block being parsed and read back by
     * readExternalDefinitions for that block; null means the fields element had no child elements.
     */
    private static DropdownData[] dropdowns = null;
    private static Definition[] attachedBlocks = null;

    public static void addDefinitionsForExtension(EngineExtension e)
    {
        // The file path comes from the extension ID; if the file is missing, only an error is
        // logged and nothing is registered.
        File f = new File(Locations.getGameExtensionBlocksLocation(e.getID()));

        if(f.exists())
        {
            try
            {
                // The file is read as UTF-8 and then parsed; an IOException is logged and no
                // definitions are loaded.
                String s = FileUtils.readFileToString(f, Charsets.UTF_8);
                Document doc = FileHelper.readXMLFromString(s);
                Element root = doc.getDocumentElement();
                readExternalDefinitions(e, root);
            }
            catch(IOException ex)
            {
                log.error(ex.getMessage(), ex);
            }
        }
        else
        {
            log.error("The engine extension '" + e.getName() + "' does not exist.");
        }
    }

    public static void removeDefinitionsForExtension(EngineExtension e)
    {
        // An extension whose definitions were never loaded has no map, so there is nothing to
        // remove.
        Definitions.DefinitionMap map = tagCache.remove(e.getID());

        if(map == null)
        {
            return;
        }

        for(String tag : map.keySet())
        {
            Definitions.get().remove(tag);
        }

        // Emptying the detached map as well means a reference obtained earlier through
        // getExtensionBlocks no longer lists the removed tags.
        map.clear();
    }

    /**
     * Removes every cached extension's tags from Definitions, then empties the cache, so a later
     * addDefinitionsForExtension starts with a fresh map.
     */
    public static void removeDefinitionsForExtensions()
    {
        for(Definitions.DefinitionMap map : tagCache.values())
        {
            for(String tag : map.keySet())
            {
                Definitions.get().remove(tag);
            }
        }

        tagCache.clear();
    }

    private static void readExternalDefinitions(EngineExtension ext, Element e)
    {
        // An existing map is reused, so loading the same extension again overwrites entries tag by
        // tag instead of replacing the whole map.
        if(tagCache.get(ext.getID()) == null)
        {
            Definitions.DefinitionMap newMap = new Definitions.DefinitionMap();
            tagCache.put(ext.getID(), newMap);
        }

        // Every put for this extension falls between beginChanging and finishChanging, and
        // finishChanging runs once after all children are read.
        tagCache.get(ext.getID()).beginChanging();
        NodeList itemList = e.getChildNodes();

        for(int i = 0; i < itemList.getLength(); i++)
        {
            if(itemList.item(i) instanceof Element)
            {
                Element child = (Element) itemList.item(i);

                String tag = child.getAttribute("tag");
                String spec = child.getAttribute("spec");
                String code = child.getAttribute("code");
                // Upper-casing with Locale.ENGLISH turns "event" into "EVENT" whatever the default
                // locale is, so it can match the enum constant names.
                String type = child.getAttribute("type").toUpperCase(Locale.ENGLISH);
                String color = child.getAttribute("color");
                String returns = child.getAttribute("returns").toUpperCase(Locale.ENGLISH);
                // parseBoolean yields true only for "true" in any case; a missing attribute gives
                // "" and so false.
                boolean hidden = Boolean.parseBoolean(child.getAttribute("hidden"));

                // A block without a fields child gets zero fields; if there are several fields
                // children, the last one wins.
                AttributeType[] fields = new AttributeType[0];

                NodeList itemList2 = child.getChildNodes();

                for(int j = 0; j < itemList2.getLength(); j++)
                {
                    if(itemList2.item(j) instanceof Element)
                    {
                        Element child2 = (Element) itemList2.item(j);

                        if(child2.getTagName().equals("fields"))
                        {
                            fields = readFields(child2);
                        }
                    }
                }

                Block.BlockType blockType;

                // A block with an unknown type is skipped entirely: no definition, no help phrase,
                // no cache entry. Parsing then continues with the next child.
                try
                {
                    blockType = Block.BlockType.valueOf(type);
                }
                catch(IllegalArgumentException ex)
                {
                    log.error("Unknown block type '" + type + "' for block '" + tag + "'.", ex);
                    continue;
                }
                AttributeType returnType = AttributeType.fromTag(returns);

                Definition def = new Definition(Definition.Category.CUSTOM, tag, fields, new BasicCodeMap(code),
                        null, spec, blockType, returnType);
                def.guiTemplate = spec;
                def.helpURL = ext.getWebsite();
                // The same key, for example "custom-myBlock" for tag "myBlock", is used for the
                // language-pack phrase added below.
                String guiHelpKey = "custom-" + tag;
                def.guiHelpKey = guiHelpKey.intern();
                def.hidden = hidden;
                def.owner = ext;

                // An empty or unknown color leaves customBlockTheme unset.
                if(BlockTheme.THEMES.containsKey(color))
                {
                    def.customBlockTheme = BlockTheme.THEMES.get(color);
                }

                String help = child.getAttribute("help");
                lang.addPhrase("custom-" + tag, help);

                // The static arrays hold only what readFields produced for this block when fields
                // is non-empty; a block without fields never calls readFields, so the length check
                // stops arrays left over from an earlier block from being applied.
                if(attachedBlocks != null && fields.length > 0)
                {
                    def.attachDefinitions(attachedBlocks);
                }

                if(dropdowns != null && fields.length > 0)
                {
                    def.initDropdowns(dropdowns);
                }

                // put replaces any definition already registered under the same tag.
                Definitions.get().put(tag, def);
                tagCache.get(ext.getID()).put(tag, def);
            }
        }

        tagCache.get(ext.getID()).finishChanging();
    }

    /**
     * Makes two passes over the child elements. The first creates one slot per element in three
     * parallel lists. The second fills the slot chosen by each element's "order" attribute, so
     * elements may appear in any order: orders 2, 0 and 1 fill slots 2, 0 and 1. An order that is
     * absent, not a number or outside 0..n-1 makes parseInt or set throw.
     */
    private static AttributeType[] readFields(Element e)
    {
        ArrayList<AttributeType> types = new ArrayList<>();
        ArrayList<DropdownData> dropdowns = new ArrayList<>();
        ArrayList<Definition> attachedBlocks = new ArrayList<>();
        NodeList itemList = e.getChildNodes();

        for(int i = 0; i < itemList.getLength(); i++)
        {
            if(itemList.item(i) instanceof Element)
            {
                types.add(null);
                // Slots that are not dropdowns keep Definitions.blank, and slots that are not
                // attached blocks keep null, so indexes stay aligned with the fields.
                dropdowns.add(Definitions.blank);
                attachedBlocks.add(null);
            }
        }

        for(int i = 0; i < itemList.getLength(); i++)
        {
            if(itemList.item(i) instanceof Element)
            {
                Element child = (Element) itemList.item(i);
                String type = child.getTagName().toUpperCase(Locale.ENGLISH);
                int order = Integer.parseInt(child.getAttribute("order"));
                // The type is first derived from the tag name; dropdown and attached-block fields
                // then override it with DROPDOWN and OBJECT.
                types.set(order, AttributeType.fromTag(type));

                if(type.equalsIgnoreCase("dropdown"))
                {
                    types.set(order, AttributeType.DROPDOWN);
                    dropdowns.set(order, readDropdown(child));
                }
                else if(type.equalsIgnoreCase("attached-block"))
                {
                    types.set(order, AttributeType.OBJECT);
                    String attachBlockTag = child.getAttribute("tag");
                    // The result is null if no definition with that tag is registered yet, so the
                    // referenced block must already have been loaded.
                    Definition attachedBlockDef = Definitions.get().get(attachBlockTag);
                    attachedBlocks.set(order, attachedBlockDef);
                }
            }
        }

        if(dropdowns.isEmpty())
        {
            DefinitionParser.dropdowns = null;
        }
        else
        {
            DefinitionParser.dropdowns = dropdowns.toArray(new DropdownData[dropdowns.size()]);
        }

        if(attachedBlocks.isEmpty())
        {
            DefinitionParser.attachedBlocks = null;
        }
        else
        {
            DefinitionParser.attachedBlocks = attachedBlocks.toArray(new Definition[attachedBlocks.size()]);
        }

        return types.toArray(new AttributeType[types.size()]);
    }

    /**
     * Reads two levels down: each element child of the dropdown is a container, and each element
     * inside it adds a text/code pair. The phrases and codes arrays stay index-aligned, so
     * phrases[k] is shown for codes[k].
     */
    private static DropdownData readDropdown(Element e)
    {
        ArrayList<String> phrases = new ArrayList<>();
        ArrayList<String> codes = new ArrayList<>();

        NodeList itemList = e.getChildNodes();

        for(int i = 0; i < itemList.getLength(); i++)
        {
            if(itemList.item(i) instanceof Element)
            {
                Element child = (Element) itemList.item(i);

                NodeList itemList2 = child.getChildNodes();

                for(int j = 0; j < itemList2.getLength(); j++)
                {
                    if(itemList2.item(j) instanceof Element)
                    {
                        Element child2 = (Element) itemList2.item(j);

                        String tag = child2.getAttribute("text");
                        String code = child2.getAttribute("code");

                        phrases.add(tag);
                        codes.add(code);
                    }
                }
            }
        }

        return new DropdownData(phrases.toArray(new String[phrases.size()]), codes.toArray(new String[codes.size()]));
    }
}
