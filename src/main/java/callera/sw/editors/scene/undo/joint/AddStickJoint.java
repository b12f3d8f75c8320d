/*
 * Adds a stick (distance) joint between two selected actors as an undoable edit. Construction just
 * keeps the inputs. Redo creates and adds a new joint definition and records its ID, and undo
 * removes the joint by that ID, with a repaint after each.
 */
package callera.sw.editors.scene.undo.joint;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import callera.sw.editors.scene.Designer;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.scene.select.ActorSelection;
import callera.sw.loc.LanguagePack;
import callera.thirdparty.org.jbox2d.dynamics.joints.DistanceJointDef;

public final class AddStickJoint extends AbstractUndoableEdit
{	
    private static final LanguagePack lang = LanguagePack.get();
	
    private final ActorSelection a1, a2;
    private final EditorSceneModel scene;
    private final Designer parent;
    private int jointID;

    public AddStickJoint(ActorSelection a1, ActorSelection a2, EditorSceneModel scene, Designer parent)
    {
        this.a1 = a1;
        this.a2 = a2;
        this.scene = scene;
        this.parent = parent;
    }

    @Override
    public void undo() throws CannotUndoException
    {
        scene.removeJoint(jointID);
        parent.repaint();
    }

    @Override
    public void redo() throws CannotRedoException
    {
        DistanceJointDef d = new DistanceJointDef();
        // Both selections are read here, so this edit needs two actors.
        d.initialize(a1.getActor().getID(), a2.getActor().getID());
        scene.addJoint(d, false);
        // The ID is read after addJoint and replaced on every redo, so undo targets the latest
        // joint. The name is set after so it can include the ID.
        jointID = d.ID;
        d.name = lang.get("joints.stick") + " " + jointID;
        parent.repaint();
    }

    @Override
    public boolean canUndo()
    {
        return true;
    }

    @Override
    public boolean canRedo()
    {
        return true;
    }

    @Override
    public String getPresentationName()
    {
        return lang.get("tools.stick");
    }
}
