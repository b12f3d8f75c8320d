/*
 * Builds a jbox2d joint definition from an element whose tag name picks the kind: STICK_JOINT
 * gives a DistanceJointDef, HINGE_JOINT a RevoluteJointDef and SLIDING_JOINT a PrismaticJointDef.
 * The id, name, two actor IDs and collide flag are read first and set on every kind, with both
 * local anchors set to null. Any other tag is logged and gives null.
 */
package callera.core.lib.io.read;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import callera.core.lib.joints.CalleraJointDef;
import callera.thirdparty.org.jbox2d.dynamics.joints.DistanceJointDef;
import callera.thirdparty.org.jbox2d.dynamics.joints.PrismaticJointDef;
import callera.thirdparty.org.jbox2d.dynamics.joints.RevoluteJointDef;

public final class JointReader {
    /**
     * The private constructor keeps this a holder for the static read method.
     */
    private JointReader() {}

    private static final Logger log = Logger.getLogger(JointReader.class);

    public static CalleraJointDef read(Element e) {
        String type = e.getTagName();
        // These attributes are parsed before the tag is checked, so a missing id, a1 or a2 throws
        // NumberFormatException even for an unsupported tag.
        int elementID = Integer.parseInt(e.getAttribute("id"));
        String name = e.getAttribute("name");
        int a1 = Integer.parseInt(e.getAttribute("a1"));
        int a2 = Integer.parseInt(e.getAttribute("a2"));
        boolean collide = Boolean.parseBoolean(e.getAttribute("collide"));

        if(type.equals("STICK_JOINT"))
        {
            DistanceJointDef j = new DistanceJointDef();

            j.ID = elementID;
            j.name = name;
            j.actor1 = a1;
            j.actor2 = a2;
            // The anchors are set to null rather than read from the element.
            j.localAnchor1 = null;
            j.localAnchor2 = null;
            j.collideConnected = collide;
            j.dampingRatio = Float.parseFloat(e.getAttribute("damping"));
            j.frequencyHz = Float.parseFloat(e.getAttribute("freq"));

            return j;
        }
        else if(type.equals("HINGE_JOINT"))
        {
            RevoluteJointDef j = new RevoluteJointDef();

            j.ID = elementID;
            j.name = name;
            j.actor1 = a1;
            j.actor2 = a2;
            j.localAnchor1 = null;
            j.localAnchor2 = null;
            j.collideConnected = collide;

            j.enableLimit = Boolean.parseBoolean(e.getAttribute("limit"));
            j.enableMotor = Boolean.parseBoolean(e.getAttribute("motor"));
            // For a hinge, lower and upper are angles; the sliding branch reuses the same
            // attribute names for translations.
            j.lowerAngle = Float.parseFloat(e.getAttribute("lower"));
            j.upperAngle = Float.parseFloat(e.getAttribute("upper"));
            j.maxMotorTorque = Float.parseFloat(e.getAttribute("torque"));
            j.motorSpeed = Float.parseFloat(e.getAttribute("speed"));

            return j;
        }
        else if(type.equals("SLIDING_JOINT"))
        {
            PrismaticJointDef j = new PrismaticJointDef();

            j.ID = elementID;
            j.name = name;
            j.actor1 = a1;
            j.actor2 = a2;
            j.localAnchor1 = null;
            j.localAnchor2 = null;
            j.collideConnected = collide;

            j.enableLimit = Boolean.parseBoolean(e.getAttribute("limit"));
            j.enableMotor = Boolean.parseBoolean(e.getAttribute("motor"));
            j.lowerTranslation = Float.parseFloat(e.getAttribute("lower"));
            j.upperTranslation = Float.parseFloat(e.getAttribute("upper"));
            j.maxMotorForce = Float.parseFloat(e.getAttribute("force"));
            j.motorSpeed = Float.parseFloat(e.getAttribute("speed"));

            // Only the sliding joint reads x and y, writing them into its existing localAxis1
            // object.
            j.localAxis1.x = Float.parseFloat(e.getAttribute("x"));
            j.localAxis1.y = Float.parseFloat(e.getAttribute("y"));

            return j;
        }
        else
        {
            log.error("Unsupported Joint Type." + type);
            // Callers get null for any tag other than the three above.
            return null;
        }
    }
}
