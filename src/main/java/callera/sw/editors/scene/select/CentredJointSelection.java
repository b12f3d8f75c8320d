package callera.sw.editors.scene.select;

import callera.core.lib.joints.CalleraJointDef;
import callera.sw.editors.scene.EditorSceneModel;

/**
 * A joint shown as a box on the centre of its first actor, or of its second when the first is
 * not in the scene.
 */
abstract class CentredJointSelection extends JointSelection
{
	CentredJointSelection(CalleraJointDef joint, EditorSceneModel model)
	{
		super(joint, model);
	}

	@Override
	public int getX()
	{
		ActorSelection a = anchor();
		return (a == null ? 0 : a.getX() + a.getWidth() / 2) - getWidth() / 2;
	}

	@Override
	public int getY()
	{
		ActorSelection a = anchor();
		return (a == null ? 0 : a.getY() + a.getHeight() / 2) - getHeight() / 2;
	}

	private ActorSelection anchor()
	{
		ActorSelection a = model.getActor(joint.actor1);
		return a != null ? a : model.getActor(joint.actor2);
	}
}
