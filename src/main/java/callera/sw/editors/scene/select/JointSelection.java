/*
 * Represents one scene joint as a selectable item in the scene editor, wrapping the joint
 * definition and the model that owns it. It reports a single object with no layer (layer ID -1), a
 * fixed square size chosen by joint type, and bounds built from getX and getY, which this class
 * does not override. Deleting goes to the model by joint ID and undeleting by joint object, while
 * moving, relocating and layer reordering do nothing here. Equality and hashing follow the wrapped
 * joint, so two selections of the same joint match.
 */
package callera.sw.editors.scene.select;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.undo.AbstractUndoableEdit;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import callera.core.lib.joints.CalleraJointDef;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.scene.Layer;
import callera.sw.editors.scene.undo.UndoFactory;
import callera.thirdparty.org.jbox2d.dynamics.joints.DistanceJointDef;

public abstract class JointSelection extends Selection
{
    public CalleraJointDef joint;

    /**
     * Single rectangle reused by getBounds and read by getArea, so every caller gets the same
     * instance and sees later updates to it.
     */
    protected Rectangle readOnlyBounds = new Rectangle(0, 0, 1, 1);
    protected Rectangle readOnlyBounds2 = new Rectangle(0, 0, 1, 1);

    protected EditorSceneModel model;

    public JointSelection(CalleraJointDef joint, EditorSceneModel model)
    {
        this.joint = joint;
        this.model = model;
    }

    @Override
    public void dispose()
    {
        // After dispose the selection must not be used: getName, delete, undelete and getBounds
        // all dereference fields cleared here.
        model = null;
        joint = null;

        readOnlyBounds2 = null;
        readOnlyBounds = null;
    }

    @Override
    public Selection copy()
    {
        return this; // It is enough, for current uses, to just copy the
                     // selection. EditableJoint is managed by the model.
    }

    @Override
    public boolean equals(Object object)
    {
        if (object == null)
        {
            return false;
        }
        if (object == this)
        {
            return true;
        }
        // Exact class match, so two different subclasses wrapping the same joint are never equal.
        if (object.getClass() != getClass())
        {
            return false;
        }

        JointSelection other = (JointSelection) object;
        return new EqualsBuilder().append(joint, other.joint).isEquals();
    }

    @Override
    public int hashCode()
    {
        return new HashCodeBuilder().append(joint).toHashCode();
    }

    @Override
    public Collection<Selection> getObjects()
    {
        ArrayList<Selection> l = new ArrayList<Selection>(1);
        l.add(this);
        return l;
    }

    public CalleraJointDef getJoint()
    {
        return joint;
    }

    @Override
    public String getName()
    {
        return joint.name;
    }

    @Override
    public int getNumObjects()
    {
        return 1;
    }

    @Override
    public Layer getLayer()
    {
        // A null layer pairs with getLayerID returning -1, which the renderer maps to the blue
        // handle colour.
        return null;
    }

    @Override
    public void delete(EditorSceneModel model)
    {
        model.removeJoint(joint.ID);
    }

    @Override
    public void undelete(EditorSceneModel model)
    {
        model.addJoint(joint, true);
    }

    @Override
    public String toString()
    {
        return "[X,Y: " + getX() + ", " + getY() + " " + getLayerID() + " " + "]";
    }

    @Override
    public Rectangle getBounds()
    {
        readOnlyBounds.setBounds(getX(), getY(), getWidth(), getHeight());
        return readOnlyBounds;
    }

    @Override
    public Area getArea()
    {   // Joints are presented as ordinary rectangles.
        // Uses readOnlyBounds as last set by getBounds without refreshing it, so getBounds must
        // run first; e.g. bounds (10, 20, 24, 24) rotate about (10 + 12, 20 + 12) = (22, 32).
        AffineTransform transform = AffineTransform.getRotateInstance(Math.toRadians(getAngle()),
                                                                      readOnlyBounds.x + readOnlyBounds.width / 2,
                                                                      readOnlyBounds.y + readOnlyBounds.height / 2);
        return new Area(readOnlyBounds).createTransformedArea(transform);
    }

    @Override
    public boolean overlapsTile(EditorSceneModel model, int newX, int newY)
    {
        return false;
    }

    @Override
    public int getWidth()
    {
        // Distance joints get a 16 by 16 box and every other joint type 24 by 24; getHeight keeps
        // the same rule.
        if (joint instanceof DistanceJointDef) {
            return 16;
        }
        return 24;
    }

    @Override
    public int getHeight()
    {
        if (joint instanceof DistanceJointDef) {
            return 16;
        }
        return 24;
    }

    /**
     * Joints cannot be repositioned through this selection, and translate likewise ignores its
     * offsets.
     */
    @Override
    public void setLocation(EditorSceneModel model, int x, int y)
    {
        // no-op
    }

    @Override
    public void translate(EditorSceneModel model, int dx, int dy)
    {
        // no-op
    }

    @Override
    public boolean containsTiles()
    {
        return false;
    }

    @Override
    public int getLayerID()
    {
        return -1; // Joints are not in any layer
    }

    @Override
    public AbstractUndoableEdit moveBack(UndoFactory factory, EditorSceneModel model)
    {
        // Joints have no layer order, so none of the four reorder methods produces an undo edit.
        return null;
    }

    @Override
    public AbstractUndoableEdit moveForward(UndoFactory factory, EditorSceneModel model)
    {
        return null;
    }

    @Override
    public AbstractUndoableEdit moveToBack(UndoFactory factory, EditorSceneModel model)
    {
        return null;
    }

    @Override
    public AbstractUndoableEdit moveToFront(UndoFactory factory, EditorSceneModel model)
    {
        return null;
    }
}
