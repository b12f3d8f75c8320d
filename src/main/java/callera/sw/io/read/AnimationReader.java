/*
 * Builds an EditableAnimation from one XML element. Attributes supply the origin, the format
 * version, the frame grid, the loop and sync flags, and one duration per frame. Each child element
 * becomes a ShapeEntry keyed by its id: the tag name selects the shape kind in ShapeFactory, and
 * the comma-separated "data" attribute gives its parameters. Required numbers go through
 * Integer.parseInt or Float.parseFloat, so a missing or malformed value throws
 * NumberFormatException; optional ones fall back to defaults through Util.parseInt.
 */
package callera.sw.io.read;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import callera.core.engine.actor.ActorGroup;
import callera.core.engine.shapes.ShapeEntry;
import callera.core.engine.shapes.ShapeFactory;
import callera.sw.data.EditableAnimation;
import callera.sw.data.EditableSprite;
import callera.sw.util.Util;
import callera.thirdparty.org.jbox2d.common.Vec2;

public final class AnimationReader
{
    private AnimationReader()
    {}

    public static EditableAnimation read(EditableSprite parent, int animID, String name, Element e)
    {
        int originX = Util.parseInt(e.getAttribute("originx"), -1); //-1 would be an invalid position
        int originY = Util.parseInt(e.getAttribute("originy"), -1); //same ^^^

        // Elements without a version attribute are read as version 1.
        int version = Util.parseInt(e.getAttribute("version"), 1);

        int framesAcross = Integer.parseInt(e.getAttribute("across"));
        int framesDown = Integer.parseInt(e.getAttribute("down"));
        int numFrames = Integer.parseInt(e.getAttribute("numframes"));
        boolean looping = Boolean.parseBoolean(e.getAttribute("loop"));
        boolean sync = Boolean.parseBoolean(e.getAttribute("sync"));

        Vec2 originPoint = new Vec2(originX, originY);
        // Example: durations "100,100,200" with numframes 3 gives {100, 100, 200}. Extra entries
        // are ignored, and too few throws ArrayIndexOutOfBoundsException.
        String[] times = e.getAttribute("durations").split(",");

        int[] durations = new int[numFrames];

        for(int i = 0; i < numFrames; i++)
            durations[i] = Integer.parseInt(times[i]);

        NodeList itemList = e.getChildNodes();
        HashMap<Integer, ShapeEntry> shapes = new HashMap<Integer, ShapeEntry>();

        for(int i = 0; i < itemList.getLength(); i++)
        {
            // Skips text and whitespace nodes between the shape elements.
            if (itemList.item(i) instanceof Element)
            {
                Element c = (Element) itemList.item(i);

                String shapeType = c.getTagName();
                int id = Integer.parseInt(c.getAttribute("id"));
                String sname = c.getAttribute("name");

                float friction = Float.parseFloat(c.getAttribute("fric"));
                float restitution = Float.parseFloat(c.getAttribute("rest"));
                float density = Float.parseFloat(c.getAttribute("density"));
                boolean sensor = Boolean.parseBoolean(c.getAttribute("sensor"));

                // A shape without gid joins the default shape group.
                int groupID = Util.parseInt(c.getAttribute("gid"), ActorGroup.DEFAULT_SHAPE_GROUP.getID());

                String[] shapeParams = c.getAttribute("data").split(",");

                ShapeEntry shape = new ShapeEntry(id, sname, ShapeFactory.create(shapeType, shapeParams));

                shape.getShape().friction = friction;
                shape.getShape().restitution = restitution;
                shape.getShape().density = density;
                shape.getShape().isSensor = sensor;
                shape.getShape().groupID = groupID;

                // If two shapes share an id, the later one replaces the earlier one in the map.
                shapes.put(id, shape);
            }
        }

        return new EditableAnimation(parent, animID, name, shapes, originPoint, looping, sync, durations, framesAcross, framesDown, version);
    }
}
