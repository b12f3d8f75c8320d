/*
 * Supplies the sliding-joint edit to ClickJointController, which finds the clicked actors,
 * performs and commits the edit and switches back to selecting.
 */
package callera.sw.editors.scene.joints;

import javax.swing.undo.UndoableEdit;

import callera.sw.editors.scene.Designer;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.scene.select.ActorSelection;
import callera.sw.editors.scene.undo.UndoFactory;
import callera.sw.editors.scene.undo.joint.AddSlidingJoint;

/** The sliding joint tool. */
public final class AddSlidingJointController extends ClickJointController
{
	public AddSlidingJointController(UndoFactory undoFactory, Designer parent, EditorSceneModel model)
	{
		super(parent, model);
	}

	@Override
	protected UndoableEdit createJoint(ActorSelection a1, ActorSelection a2)
	{
		// a2 is null when no second actor lies under the click, which joins a1 to the world.
		return new AddSlidingJoint(a1, a2, model, parent);
	}
}
