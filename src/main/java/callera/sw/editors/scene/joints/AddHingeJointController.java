/*
 * Supplies the hinge edit to ClickJointController, which finds the clicked actors, performs and
 * commits the edit and switches back to selecting.
 */
package callera.sw.editors.scene.joints;

import javax.swing.undo.UndoableEdit;

import callera.sw.editors.scene.Designer;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.scene.select.ActorSelection;
import callera.sw.editors.scene.undo.UndoFactory;
import callera.sw.editors.scene.undo.joint.AddHingeJoint;

/** The hinge joint tool. */
public final class AddHingeJointController extends ClickJointController
{
	public AddHingeJointController(UndoFactory undoFactory, Designer parent, EditorSceneModel model)
	{
		super(parent, model);
	}

	@Override
	protected UndoableEdit createJoint(ActorSelection a1, ActorSelection a2)
	{
		// a2 is null when no second actor lies under the click, which joins a1 to the world.
		return new AddHingeJoint(a1, a2, model, parent);
	}
}
