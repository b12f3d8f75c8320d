package callera.sw.editors.scene.select;

import callera.core.lib.joints.CalleraJointDef;
import callera.sw.editors.scene.EditorSceneModel;

/**
 * A sliding joint, shown as a box on the centre of its first actor, or of its second when the
 * first is not in the scene.
 */
public final class SlidingJointSelection extends CentredJointSelection
{
	public SlidingJointSelection(CalleraJointDef joint, EditorSceneModel model)
	{
		super(joint, model);
	}
}
