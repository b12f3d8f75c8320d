/*
 * Loads a scene in two stages. The first stage parses an XML header into actors, joints, regions,
 * terrain regions, layers, snippets and atlases, and hands them to the SceneModel through
 * loadData. The second stage decodes a binary data resource of run-length encoded tiles into
 * terrain layers. lightRead performs only the first stage. read runs both, and it must call
 * lightRead first, because readData and readLayer take the depth, width, height and tile sizes
 * from the model that loadData has just filled. Almost every reader walks an element's child nodes
 * and keeps only Element nodes, which skips whitespace text. Each reader collects its results into
 * a HashMap keyed by ID, so a repeated ID keeps the last entry.
 */
package callera.core.lib.io.read;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import callera.core.api.Reference;
import callera.core.engine.actor.IActorType;
import callera.core.engine.shapes.ShapeFactory;
import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.IVariable;
import callera.core.engine.snippet.SnippetInstance;
import callera.core.lib.Atlas;
import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.core.lib.actor.ActorInstance;
import callera.core.lib.background.Background;
import callera.core.lib.background.ColorBackground;
import callera.core.lib.io.IOHelper;
import callera.core.lib.joints.CalleraJointDef;
import callera.core.lib.scene.BackgroundLayer;
import callera.core.lib.scene.LayerBase;
import callera.core.lib.scene.LayerStub;
import callera.core.lib.scene.Region;
import callera.core.lib.scene.SceneModel;
import callera.core.lib.scene.Terrain;
import callera.core.lib.scene.TerrainLayer;
import callera.core.lib.scene.TerrainRegion;
import callera.core.lib.scene.TileData;
import callera.sw.data.EditableTile;
import callera.sw.data.EditableTileset;
import callera.sw.util.Locations;
import callera.sw.util.Util;
import callera.sw.util.gfx.BlendMode;
import callera.thirdparty.org.jbox2d.collision.ShapeDef;

/**
 * Holds only static readers and has no instance state; the single shared member is the logger.
 */
public final class SceneReader
{
/**
 * The constructor is private, so the class cannot be instantiated and every entry point is a
 * static method.
 */
private SceneReader()
{

}

private static final Logger log = Logger.getLogger(SceneReader.class);

/**
 * Size in bytes of one encoded tile run in the terrain data: four shorts of two bytes each, namely
 * autotile, tileset ID, tile ID and run length.
 */
public static final int RLETILE_BYTE_COUNT = 8;

/**
 * The only actor element tag that readActor turns into an ActorInstance; any other tag is logged
 * and dropped.
 */
private static final String NORMAL = "actor";

/**
 * Parses the header XML for the model's ID and pushes every parsed section into the model with a
 * single loadData call; terrain tiles are not read here.
 */
public static void lightRead(Game game, SceneModel model) throws IOException
{
    String url = Locations.getSceneHeaderLocation(model.getID());
    log.debug("Reading header for Scene: " + model.getID() + " (" + model.getName() + ")" + " from: " + url);
    
    Document doc = IOHelper.readXMLFromResource(url);
    Element root = doc.getDocumentElement();
    
    NodeList itemList = root.getChildNodes();
    
    // Each section starts as an empty map or list, so a header without, for example, a joints
    // element still passes empty collections rather than null to loadData.
    HashMap<Integer, ActorInstance> actors = new HashMap<Integer, ActorInstance>();
    HashMap<Integer, CalleraJointDef> joints = new HashMap<Integer, CalleraJointDef>();
    HashMap<Integer, Region> regions = new HashMap<Integer, Region>();
    HashMap<Integer, TerrainRegion> terrainRegions = new HashMap<Integer, TerrainRegion>();
    HashMap<Integer, LayerBase> layers = new HashMap<Integer, LayerBase>();
    HashMap<Integer, SnippetInstance> snippets = new HashMap<Integer, SnippetInstance>();
    ArrayList<Atlas> atlases = new ArrayList<Atlas>();
    
    String type = root.getAttribute("type");
    // These attributes go through Integer.parseInt with no fallback, so a missing or non-numeric
    // value throws NumberFormatException and the whole header read fails.
    int width = Integer.parseInt(root.getAttribute("width"));
    int height = Integer.parseInt(root.getAttribute("height"));
    int depth = Integer.parseInt(root.getAttribute("depth"));
    int tileWidth = Integer.parseInt(root.getAttribute("tilew"));
    int tileHeight = Integer.parseInt(root.getAttribute("tileh"));
    int tileDepth = Integer.parseInt(root.getAttribute("tiled"));
    // Optional attributes are read through Util.parseInt and parseFloat with a fallback value; the
    // event snippet ID falls back to -1 and gravity falls back to zero.
    int eventSnippetID = Util.parseInt(root.getAttribute("eventsnippetid"), -1);
    float gravX = Util.parseFloat(root.getAttribute("gravx"), 0.0f);
    float gravY = Util.parseFloat(root.getAttribute("gravy"), 0.0f);
    // The extended bounds default to a one-tile margin on every side: with width 640 and tileWidth
    // 32, extX is -32 and extWidth is 640 + 64 = 704.
    int extX = Util.parseInt(root.getAttribute("extx"), -tileWidth);
    int extY = Util.parseInt(root.getAttribute("exty"), -tileHeight);
    int extWidth = Util.parseInt(root.getAttribute("extwidth"), width + (tileWidth * 2));
    int extHeight = Util.parseInt(root.getAttribute("extheight"), height + (tileHeight * 2));
    String revision = root.getAttribute("revision");
    int saveCount = Integer.parseInt(root.getAttribute("savecount"));
    String format = root.getAttribute("format");
    
    // Stays true unless an atlases element is present and carries a retainAtlases attribute that
    // does not parse as "true".
    boolean retainsAtlases = true;
    
    String desc = root.getAttribute("desc");
    Background colorBackground = null;
    Element backgrounds = null;
    Element foregrounds = null;
    
    // A section tag that appears twice replaces the earlier result, except layers, which are
    // merged by putAll; for color-bg and grad-bg, whichever comes last wins.
    for(int item = 0; item < itemList.getLength(); ++item)
    {
        //Skip the whitespace
        if(itemList.item(item) instanceof Element)
        {
            Element element = (Element) itemList.item(item);
            String elementType = element.getTagName();
            
            if(elementType.equals("layers"))
            {
                layers.putAll(readLayers(element));
            }
            else if(elementType.equals("backgrounds"))
            {
                // Backgrounds and foregrounds are only remembered here and turned into layers
                // after the loop, because their IDs and z-orders depend on every normal layer
                // being known first.
                backgrounds = element;
            }
            else if(elementType.equals("foregrounds"))
            {
                foregrounds = element;
            }
            else if(elementType.equals("color-bg"))
            {
                colorBackground = readColorBackground(element);
            }
            else if(elementType.equals("grad-bg"))
            {
                colorBackground = readGradientBackground(element);
            }
            else if(elementType.equals("actors"))
            {
                actors = readActors(game, element, format);
            }
            else if(elementType.equals("snippets"))
            {
                snippets = readSnippets(game, element);
            }
            else if(elementType.equals("joints"))
            {
                joints = readJoints(element);
            }
            else if(elementType.equals("regions"))
            {
                regions = readRegions(element);
            }
            else if(elementType.equals("terrainRegions"))
            {
                terrainRegions = readTerrainRegions(element);
            }
            else if(elementType.equals("atlases"))
            {
                atlases = readAtlases(element);
                
                // Boolean.parseBoolean returns false for any text other than "true" in any case,
                // so a value such as "yes" turns retention off.
                if(!element.getAttribute("retainAtlases").isEmpty())
                {
                    retainsAtlases = Boolean.parseBoolean(
                        element.getAttribute("retainAtlases"));
                }
                else
                {
                    retainsAtlases = true;
                }
            }
        }
    }
    
    if(foregrounds != null)
    {
        //Insert the foregrounds!
        int highestID = -1;
        
        // highestID starts at -1, so when there are no layers the foreground IDs begin at 0.
        for(LayerBase layer : layers.values())
        {
            highestID = Math.max(layer.getID(), highestID);
        }
        
        // Foreground IDs start above the highest layer ID. With startZ -1 and two foregrounds they
        // get z-orders 1 and 0, and every existing layer is raised by 2.
        HashMap<Integer, LayerBase> foregroundLayers =
            SceneReader.readBackgrounds(foregrounds, highestID + 1, -1);
            
        //Add to the other layers!
        int numForegrounds = foregroundLayers.size();
        
        for(LayerBase layer : layers.values())
        {
            layer.setZOrder(layer.getZOrder() + numForegrounds);
        }
        
        layers.putAll(layers);
        layers.putAll(foregroundLayers);
    }
    
    // Runs after the foregrounds are merged, so both the background IDs and the background
    // z-orders start above every normal and foreground layer. If the highest z-order is 4 and
    // there are two backgrounds, readBackgrounds receives 5, and the backgrounds get z-orders 7
    // and 6 in document order.
    if(backgrounds != null)
    {
        //Insert the backgrounds!
        int highestID = -1;
        
        for(LayerBase layer : layers.values())
        {
            highestID = Math.max(layer.getID(), highestID);
        }
        
        int startZ = -1;
        
        for(LayerBase layer : layers.values())
        {
            startZ = Math.max(layer.getZOrder(), startZ);
        }
        
        //Add to the other layers!
        layers.putAll(readBackgrounds(backgrounds, highestID + 1, startZ + 1));
    }
    
    // ID -1 is reserved for the solid or gradient backdrop. A top-level color-bg or grad-bg
    // element replaces any -1 layer that came from the layers section. When neither source
    // supplies one, a white ColorBackground is added, so the layer map always contains key -1
    // after this step.
    if(colorBackground != null || layers.get(-1) == null)
    {
        if(colorBackground == null)
        {
            colorBackground = new ColorBackground(new Color(255, 255, 255), false);
        }
            
        // The backdrop layer uses z-order -1, full opacity, normal blending and a scroll factor of
        // 1 on both axes.
        BackgroundLayer layer = new BackgroundLayer(-1, "", -1, 100, BlendMode.Normal, 1, 1, true, true, colorBackground, false);
        layers.put(-1, layer);
    }
    
    // ID and name are passed back unchanged from the model, while every other value comes from the
    // header just parsed.
    model.loadData(
        model.getID(),
        model.getName(),
        desc,
        type,
        width,
        height,
        depth,
        extX,
        extY,
        extWidth,
        extHeight,
        tileWidth,
        tileHeight,
        tileDepth,
        revision,
        saveCount,
        retainsAtlases,
        actors,
        joints,
        regions,
        terrainRegions,
        layers,
        snippets,
        atlases,
        gravX,
        gravY,
        eventSnippetID);
}

/**
 * Runs the full load. It must run lightRead before readData, because readData sizes its arrays
 * from model.getDepth() and reads tile dimensions that only loadData sets.
 */
public static void read(Game game, SceneModel model) throws IOException
{
    lightRead(game, model);
    Terrain layerData = readData(game, model);
    model.setTerrain(layerData);
}

/**
 * Maps each child element's id attribute to its snippet instance; a repeated id keeps the last
 * instance.
 */
public static HashMap<Integer, SnippetInstance> readSnippets(Game game, Element root)
{
    HashMap<Integer, SnippetInstance> values = new HashMap<Integer, SnippetInstance>();
    NodeList snippetList = root.getChildNodes();
    
    for(int j = 0; j < snippetList.getLength(); ++j)
    {
        if(snippetList.item(j) instanceof Element)
        {
            Element currSnippet = (Element) snippetList.item(j);
            int snippetID = Integer.parseInt(currSnippet.getAttribute("id"));
            values.put(snippetID, readSubSnippet(game, currSnippet));
        }
    }
    
    return values;
}

/**
 * Builds a snippet instance by layering the values stored in the element over the snippet
 * definition's default variable values.
 */
private static SnippetInstance readSubSnippet(Game game, Element e)
{
    Element currSnippet = e;
    int snippetID = Integer.parseInt(currSnippet.getAttribute("id"));
    boolean enabled = Boolean.parseBoolean(currSnippet.getAttribute("enabled"));
    // A missing enabled attribute means enabled, while an explicit value other than "true" means
    // disabled.
    if(currSnippet.getAttribute("enabled").isEmpty())
    {
        enabled = true;
    }
    NodeList propList = currSnippet.getChildNodes();
    HashMap<Integer, Object> propValues = new HashMap<Integer, Object>();
    
    // When the game has no snippet with this ID, no defaults are filled in and only the properties
    // written in the element are kept.
    ISnippet bs = (ISnippet) game.getSnippetList().get(snippetID);
    if(bs != null)
    {
        //Fill out list with defaults
        for(IVariable v : bs.getVariables().values())
        {
            propValues.put(v.getID(), v.getValue());
        }
    }
    
    //Overwrite defaults with set values
    for(int k = 0; k < propList.getLength(); ++k)
    {
        if(propList.item(k) instanceof Element)
        {
            Element prop = (Element) propList.item(k);
            
            // Nested snippets child elements are skipped here, so only property elements reach the
            // ID parsing below.
            if(!prop.getTagName().equals("snippets"))
            {
                int propID = Integer.parseInt(prop.getAttribute("id"));
                // A value without child nodes stays as the raw val string, and no type conversion
                // happens at this point.
                Object propValue = prop.getAttribute("val");
                
                //Child nodes hold a collection: list type 1 is a list, 2 is a map.
                if(prop.hasChildNodes())
                {
                    int listType = Integer.parseInt(prop.getAttribute("list"));
                    
                    if(listType == 1)
                    {
                        propValue = ActorTypeReader.readList(prop);
                    }
                    else if(listType == 2)
                    {
                        propValue = ActorTypeReader.readMap(prop);
                    }
                }
                
                propValues.put(propID, propValue);
            }
        }
    }
    
    return new SnippetInstance(snippetID, propValues, enabled);
}

/**
 * Turns each child element into a BackgroundLayer with consecutive IDs from startID and descending
 * z-orders, so the first element gets the highest z-order.
 */
private static HashMap<Integer, LayerBase> readBackgrounds(Element root, int startID, int startZ)
{
    HashMap<Integer, LayerBase> layers = new HashMap<Integer, LayerBase>();
    NodeList list = root.getChildNodes();
    
    ArrayList<Element> elements = new ArrayList<Element>();
    
    for(int i = 0; i < list.getLength(); ++ i)
    {
        if(list.item(i) instanceof Element)
        {
            elements.add((Element) list.item(i));
        }
    }
    
    // Shifts the start past the element count so the loop can count down: with startZ 5 and two
    // elements, the z-orders come out as 7 and 6.
    startZ = startZ + elements.size();
    
    for(Element e : elements)
    {
        Resource r = null;
        
        try
        {
            int rid = Integer.parseInt(e.getAttribute("id"));
            r = Game.getGame().getResource(rid);
        }
        
        //id attribute not set. The layer is created without a background.
        catch(NumberFormatException e1)
        {
        }
        
        // When the resource lookup failed, the layer gets an empty name and a null background.
        BackgroundLayer stub = new BackgroundLayer(
            startID++,
            r != null ? r.getName() : "",
            startZ--,
            100,
            BlendMode.Normal,
            1,
            1,
            true,
            true,
            (Background) r,
            false
        );
        
        layers.put(stub.getID(), stub);
    }
    
    return layers;
}

/**
 * Reads the layers section, keyed by layer ID. The result holds LayerStub tile layers,
 * BackgroundLayers for background elements, and color-bg or grad-bg backdrops stored under ID -1.
 * Tags of any other kind yield no layer.
 */
private static HashMap<Integer, LayerBase> readLayers(Element root)
{
    HashMap<Integer, LayerBase> layers = new HashMap<Integer, LayerBase>();
    NodeList list = root.getChildNodes();
    int i = 0;
    
    while(i < list.getLength())
    {
        if(list.item(i) instanceof Element)
        {
            Element e = (Element) list.item(i);
            LayerBase layer = null;
            
            boolean isLayer = e.getTagName().equals("layer");
            boolean isBackground = e.getTagName().equals("background");
            
            if(!isLayer && !isBackground)
            {
                if(e.getTagName().equals("color-bg"))
                {
                    // Backdrop layers inside the layers section take ID -1 and z-order -1,
                    // matching the reserved slot that lightRead checks for.
                    layer =
                        new BackgroundLayer(
                            -1, "", -1, 100, null, 1, 1, true, true,
                            SceneReader.readColorBackground(e), false);
                }
                else if(e.getTagName().equals("grad-bg"))
                {
                    layer =
                        new BackgroundLayer(
                            -1, "", -1, 100, null, 1, 1, true, true,
                            SceneReader.readGradientBackground(e), false);
                }
            }
            else
            {
                // Layer and background elements share these attributes. Opacity falls back to 100
                // and both scroll factors fall back to 1, while the ID and order must be numeric.
                int ID = Integer.parseInt(e.getAttribute("id"));
                String name = e.getAttribute("name");
                int zOrder = Integer.parseInt(e.getAttribute("order"));
                int opacity = Util.parseInt(e.getAttribute("opacity"), 100);
                BlendMode blendMode = BlendMode.get(e.getAttribute("blendMode"));
                float scrollFactorX = Util.parseFloat(e.getAttribute("scrollFactorX"), 1);
                float scrollFactorY = Util.parseFloat(e.getAttribute("scrollFactorY"), 1);
                // Missing visible or locked attributes parse as false, so such a layer loads
                // hidden and unlocked.
                boolean visible = Boolean.parseBoolean(e.getAttribute("visible"));
                boolean locked = Boolean.parseBoolean(e.getAttribute("locked"));
                
                if(isLayer)
                {
                    // The color attribute is read as a comma-separated red, green, blue triple
                    // such as "255,0,0". java.awt.Color throws IllegalArgumentException for any
                    // part outside 0 to 255.
                    String[] colorParts = e.getAttribute("color").split(",");
                    java.awt.Color color =
                        new java.awt.Color(
                            Integer.parseInt(colorParts[0]),
                            Integer.parseInt(colorParts[1]),
                            Integer.parseInt(colorParts[2]));
                        
                    layer =
                        new LayerStub(
                            ID, name, zOrder, opacity, blendMode,
                            scrollFactorX, scrollFactorY, visible, locked, color);
                }
                else if(isBackground)
                {
                    Resource r = null;
                    boolean customScrollFactor = Boolean.parseBoolean(e.getAttribute("customScrollFactor"));
                    
                    try
                    {
                        int rid = Integer.parseInt(e.getAttribute("rid"));
                        r = Game.getGame().getResource(rid);
                    }
                    //rid attribute not set. This implies that the background doesn't exist.
                    catch(NumberFormatException e1)
                    {
                    }
                    
                    // The instanceof test also covers a null result from the failed rid parse, so
                    // every resource that is missing or not a background lands in the skip branch.
                    if(r instanceof Background)
                    {
                        layer =
                            new BackgroundLayer(
                                ID, name, zOrder, opacity, blendMode,
                                scrollFactorX, scrollFactorY, visible, locked,
                                (Background) r, customScrollFactor);
                    }
                    else
                    {
                        //Likely not set in project. Skip the layer so the scene still loads.
                        log.info(
                            "Couldn't load a background layer because the background "
                                + "resource no longer exists. Skipping.");
                    }
                }
            }
            
            // A null layer comes from an unknown tag or a skipped background, and it is left out
            // of the map.
            if(layer != null)
            {
                layers.put(layer.getID(), layer);
            }
        }
        
        ++i;
    }
    
    return layers;
}

/**
 * Delegates to BackgroundReader with the null reference and the "color-bg" kind, then casts the
 * result to Background.
 */
private static Background readColorBackground(Element root)
{
    return
        (Background)
            (new BackgroundReader()).read(
                Reference.getNullReference(), "color-bg", "", root, null);
}

/**
 * Same as readColorBackground, but selects the "grad-bg" kind for a gradient backdrop.
 */
private static Background readGradientBackground(Element root)
{
    return
        (Background)
            (new BackgroundReader()).read(
                Reference.getNullReference(), "grad-bg", "", root, null);
}

/**
 * Maps joints by their ID field. Entries for which JointReader returns null are dropped without
 * logging.
 */
private static HashMap<Integer, CalleraJointDef> readJoints(Element root)
{
    NodeList list = root.getChildNodes();
    HashMap<Integer, CalleraJointDef> joints = new HashMap<Integer, CalleraJointDef>();
    
    for(int i = 0; i < list.getLength(); ++i)
    {
        if(list.item(i) instanceof Element)
        {
            Element e = (Element) list.item(i);
            CalleraJointDef j = JointReader.read(e);
            
            if(j != null)
            {
                joints.put(j.ID, j);
            }
        }
    }
    
    return joints;
}

/**
 * Maps each child element's region by its region ID, so a repeated ID keeps the last region.
 */
private static HashMap<Integer, Region> readRegions(Element root)
{
    NodeList list = root.getChildNodes();
    HashMap<Integer, Region> regions = new HashMap<Integer, Region>();
    
    for(int i = 0; i < list.getLength(); ++i)
    {
        if(list.item(i) instanceof Element)
        {
            Element e = (Element) list.item(i);
            Region r = SceneReader.createRegion(e);
            regions.put(r.getID(), r);
        }
    }
    
    return regions;
}

/**
 * Builds a Region whose shape is defined at the origin and then positioned with setX and setY. The
 * colour comes from the r, g and b attributes.
 */
public static Region createRegion(Element e)
{
    String type = e.getAttribute("type");
    int elementID = Integer.parseInt(e.getAttribute("id"));
    String name = e.getAttribute("name");
    int x = Integer.parseInt(e.getAttribute("x"));
    int y = Integer.parseInt(e.getAttribute("y"));
    int r = Integer.parseInt(e.getAttribute("r"));
    int g = Integer.parseInt(e.getAttribute("g"));
    int b = Integer.parseInt(e.getAttribute("b"));
    
    ShapeDef shape = null;
    
    String pts = e.getAttribute("pts");
    
    // For box and poly types, w and h are always parsed, even when a point list is given. An empty
    // pts gives a w by h box, and a non-empty one gives a polygon from the comma-separated values.
    if(type.equals("box") || type.equals("poly"))
    {
        int w = Integer.parseInt(e.getAttribute("w"));
        int h = Integer.parseInt(e.getAttribute("h"));
        
        if(pts.isEmpty())
        {
            shape = ShapeFactory.createBox2(0, 0, w, h);
        }
        else
        {
            String[] toConvert = pts.split(",");
            shape = ShapeFactory.create("poly", toConvert);
        }
    }
    else
    {
        // Every type other than box and poly is treated as a circle, and its radius is truncated:
        // a rad of 12.7 gives a radius of 12.
        float radius = Float.parseFloat(e.getAttribute("rad"));
        shape = ShapeFactory.createCircle(0, 0, (int) radius);
    }
    
    Region region = new Region(shape, elementID, name, type);
    region.setX(x);
    region.setY(y);
    region.setColor(new Color(r, g, b));
    
    return region;
}

/**
 * Same traversal as readRegions, but it builds terrain regions through createTerrainRegion.
 */
private static HashMap<Integer, TerrainRegion> readTerrainRegions(Element root)
{
    NodeList list = root.getChildNodes();
    HashMap<Integer, TerrainRegion> terrainRegions = new HashMap<Integer, TerrainRegion>();
    
    for(int i = 0; i < list.getLength(); ++i)
    {
        if(list.item(i) instanceof Element)
        {
            Element e = (Element) list.item(i);
            TerrainRegion r = SceneReader.createTerrainRegion(e);
            terrainRegions.put(r.getID(), r);
        }
    }
    
    return terrainRegions;
}

/**
 * Mirrors createRegion, adding the required numeric group attribute that is passed to the
 * TerrainRegion constructor.
 */
public static TerrainRegion createTerrainRegion(Element e)
{
    String type = e.getAttribute("type");
    int elementID = Integer.parseInt(e.getAttribute("id"));
    String name = e.getAttribute("name");
    int groupID = Integer.parseInt(e.getAttribute("group"));
    int x = Integer.parseInt(e.getAttribute("x"));
    int y = Integer.parseInt(e.getAttribute("y"));
    int r = Integer.parseInt(e.getAttribute("r"));
    int g = Integer.parseInt(e.getAttribute("g"));
    int b = Integer.parseInt(e.getAttribute("b"));
    
    ShapeDef shape;
    
    String pts = e.getAttribute("pts");
    
    if(type.equals("box") || type.equals("poly"))
    {
        int w = Integer.parseInt(e.getAttribute("w"));
        int h = Integer.parseInt(e.getAttribute("h"));
        
        if(pts.isEmpty())
        {
            shape = ShapeFactory.createBox2(0, 0, w, h);
        }
        else
        {
            String[] toConvert = pts.split(",");
            shape = ShapeFactory.create("poly", toConvert);
        }
    }
    else
    {
        float radius = Float.parseFloat(e.getAttribute("rad"));
        shape = ShapeFactory.createCircle(0, 0, (int) radius);
    }
    
    TerrainRegion terrainRegion = new TerrainRegion(shape, elementID, name, type, groupID);
    terrainRegion.setX(x);
    terrainRegion.setY(y);
    terrainRegion.setColor(new Color(r, g, b));
    
    return terrainRegion;
}

/**
 * Returns null when the actor's id does not resolve to an actor type, when the tag is not "actor",
 * or when the instance has no actor type; readActors logs and drops each of these.
 */
private static ActorInstance readActor(Game game, Element e)
{
    String type = e.getTagName();
    int elementID = Integer.parseInt(e.getAttribute("aid"));
    String name = e.getAttribute("name");
    int x = Integer.parseInt(e.getAttribute("x"));
    int y = Integer.parseInt(e.getAttribute("y"));
    int z = Integer.parseInt(e.getAttribute("z"));
    
    // The angle falls back to 0 and both scales fall back to 1, while aid, x, y, z and group must
    // be numeric.
    float angle = Util.parseFloat(e.getAttribute("a"), 0);
    float scaleX = Util.parseFloat(e.getAttribute("sx"), 1);
    float scaleY = Util.parseFloat(e.getAttribute("sy"), 1);
    int groupID = Integer.parseInt(e.getAttribute("group"));
    String id = e.getAttribute("id");
    boolean isCustomized = Boolean.parseBoolean(e.getAttribute("c"));
    
    NodeList list = e.getChildNodes();
    
    HashMap<Integer, SnippetInstance> snippets = null;
    
    // Each child element is read as a snippets container and replaces the previous result, so the
    // last child wins; with no children, snippets stays null.
    for(int i = 0; i < list.getLength(); ++i)
    {
        if(list.item(i) instanceof Element)
        {
            Element child = (Element) list.item(i);
            snippets = readSnippets(game, child);
        }
    }
    
    Reference actorRef = Reference.createReference(id);
    
    // Resolves the reference from the id attribute through the game's resources and rejects it
    // unless the resource is an actor type.
    if(!(Game.getGame().getResource(actorRef.getID()) instanceof IActorType))
    {
        log.error("Actor \"" + name + "\" does not refrence an Actor Type: id = " + id);
        return null;
    }
    
    if(type.equals(SceneReader.NORMAL))
    {
        ActorInstance a =
            new ActorInstance(
                elementID, name, x, y, z, angle, groupID, actorRef, snippets, isCustomized);
                
        a.setScaleX(scaleX);
        a.setScaleY(scaleY);
        
        if(a.getActorType() == null)
        {
            return null;
        }
        
        // The group passed to the constructor is followed by the actor type's own group ID through
        // setActorGroup.
        a.setActorGroup(a.getActorType().getGroupID());
        return a;
    }
    
    log.error("Unsupported Actor Type." + type);
    return null;
}

/**
 * Reads every actor element, keys the results by actor ID, and applies a format-dependent angle
 * correction.
 */
private static HashMap<Integer, ActorInstance> readActors(Game game, Element root, String format)
{
    boolean adjustAngle;
    
    try
    {
        // Headers whose format is below 2.1 get a 180 degree shift on every non-zero angle: with
        // format "2.0", an angle of 90 becomes 270. A blank or non-numeric format throws, and the
        // catch turns that into no shift.
        adjustAngle = Float.parseFloat(format) < 2.1F;
    }
    catch(NumberFormatException ex)
    {
        adjustAngle = false;
    }
    
    NodeList list = root.getChildNodes();
    HashMap<Integer, ActorInstance> actors =
        new HashMap<Integer, ActorInstance>();
        
    for(int i = 0; i < list.getLength(); ++i)
    {
        if(list.item(i) instanceof Element)
        {
            Element e = (Element) list.item(i);
            ActorInstance a = SceneReader.readActor(game, e);
            
            if(a != null)
            {
                if(adjustAngle && a.getAngle() != 0)
                {
                    a.setAngle(a.getAngle() + 180);
                }
                
                actors.put(a.getID(), a);
            }
            else
            {
                log.error("Could not load actor. Likely an Actor Type that no longer exists.");
            }
        }
    }
    
    return actors;
}

/**
 * Parses the comma-separated members attribute into atlases. Entries that are not numeric, and IDs
 * the game has no atlas for, are skipped, so an empty attribute yields an empty list.
 */
private static ArrayList<Atlas> readAtlases(Element e)
{
    ArrayList<Atlas> atlases = new ArrayList<Atlas>();
    String[] atlasList = e.getAttribute("members").split(",");
    
    for(String s : atlasList)
    {
        try
        {
            int atlasID = Integer.parseInt(s);
            
            if(Game.getGame().getAtlases().containsKey(atlasID))
            {
                atlases.add(Game.getGame().getAtlas(atlasID));
            }
        }
        catch(NumberFormatException nfe)
        {
        }
    }
    
    return atlases;
}

/**
 * Loads the whole terrain data resource into a heap buffer in ByteBuffer's default big-endian
 * order. Try-with-resources closes the stream, and an IOException turns into an empty buffer.
 */
private static ByteBuffer readDataForEditor(SceneModel data)
{
    String url = Locations.getSceneDataLocation(data.getID());
    
    try(InputStream is = IOHelper.getResourceAsStream(url))
    {
        return ByteBuffer.wrap(IOUtils.toByteArray(is));
    }
    catch(IOException e)
    {
        log.error("Could not read - returning empty buffer.", e);
        return ByteBuffer.wrap(new byte[] {});
    }
}

/**
 * The data begins with one int per depth layer giving that layer's byte length, and the layer
 * bodies follow in the same order. The headers must all be read before the bodies, because the
 * bodies start only after the last header.
 */
private static Terrain readData(Game game, SceneModel data)
{
    ByteBuffer buffer = readDataForEditor(data);
    
    // Reading from a buffer with fewer than four bytes left makes getInt throw
    // BufferUnderflowException, so an empty buffer fails here whenever depth is above zero.
    int[] layerHeaders = new int[data.getDepth()];
    
    for(int layer = 0; layer < data.getDepth(); ++layer)
    {
        layerHeaders[layer] = buffer.getInt();
    }
    
    // Terrain layers are keyed by their position 0 to depth-1 in the data, not by the layer ID
    // stored inside each body.
    HashMap<Integer, TerrainLayer> layers = new HashMap<Integer, TerrainLayer>(data.getDepth());
    
    for(int layer = 0; layer < data.getDepth(); ++layer)
    {
        TerrainLayer newLayer = SceneReader.readLayer(game, buffer, layerHeaders[layer], data);
        layers.put(layer, newLayer);
    }
    
    return Terrain.createTerrainWithExistingData(layers);
}

/**
 * Decodes one layer body: an int layer ID, an int z-order, then fixed-size tile runs. The runs
 * fill the grid in row-major order from the top-left tile.
 */
private static TerrainLayer readLayer(Game game, ByteBuffer buffer, int length, SceneModel m)
{
    int width = m.getWidthInTiles();
    
    int layerID = buffer.getInt();
    // The length from the header includes the two int fields, so 8 bytes are removed before
    // counting runs; a length of 24 leaves 16 bytes, which is two runs.
    length = length - 4;
    int zOrder = buffer.getInt();
    length = length - 4;
    
    TerrainLayer layer =
            new TerrainLayer(layerID, zOrder, m.getWidth(), m.getHeight(), m.getTileWidth(), m.getTileHeight());
    
    int row = 0;
    int col = 0;
    
    // Integer division drops any trailing bytes shorter than a full run, and those bytes are never
    // consumed.
    for(int i = 0; i < length / RLETILE_BYTE_COUNT; ++i)
    {
        //Each run: autotile, tileset ID, tile ID, run length.
        //A negative autotile marks an explicit autotile, stored as -(value + 1).
        short autotile = buffer.getShort();
        short tilesetID = buffer.getShort();
        short tileID = buffer.getShort();
        
        short runLength = buffer.getShort();
        
        Resource resource = game.getResource(tilesetID);
        boolean explicitAutotile = false;
        
        // A negative stored autotile flags an explicit autotile and is mapped back with -(value +
        // 1): a stored -3 becomes 2, and a stored -1 becomes 0.
        if(autotile < 0)
        {
            autotile = (short) Math.abs(autotile + 1);
            
            explicitAutotile = true;
        }
        
        // When the tileset resource is missing or not editable, or the tile ID is negative, the
        // run is still placed, but its TileData carries a null tile.
        EditableTileset tset = resource instanceof EditableTileset ? (EditableTileset) resource : null;
        EditableTile t = tset != null && tileID >= 0 ? tset.getTile(tileID) : null;
        
        for(int runIndex = 0; runIndex < runLength; ++runIndex)
        {
            layer.setTileAt(
                new TileData(t, autotile, explicitAutotile),
                col, row);
                
            // Wraps to the next row at the scene width in tiles, so a run can span rows: with a
            // width of 10, a run of 12 starting at column 0 fills row 0 and columns 0 and 1 of row
            // 1.
            if(++col >= width)
            {
                col = 0;
                ++row;
            }
        }
    }
    
    return layer;
}
}
