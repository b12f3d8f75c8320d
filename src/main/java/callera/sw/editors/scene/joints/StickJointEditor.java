/*
 * Adds damping ratio and frequency fields to the shared name and collide ones; each getter returns
 * def's value while its field's text is not a number.
 */
package callera.sw.editors.scene.joints;

import javax.swing.JPanel;

import callera.sw.util.comp.text.AutoVerifyField;
import callera.thirdparty.org.jbox2d.dynamics.joints.DistanceJointDef;

/**
 * The inspector's fields for a stick joint. The inspector reads them back into the joint.
 */
public final class StickJointEditor extends JointEditor
{
	private final DistanceJointDef def;
	private final AutoVerifyField damping;
	private final AutoVerifyField frequency;

	public StickJointEditor(DistanceJointDef def)
	{
		super(def);
		this.def = def;
		// Texts come from String.valueOf(float), so 0.5 shows as "0.5" and 1 as "1.0".
		damping = field(def.dampingRatio);
		frequency = field(def.frequencyHz);
	}

	public JPanel createAdvancedPanel()
	{
		return panel(new Object[] {"joint.edit.damping", damping, "joint.edit.frequency", frequency});
	}

	public float getDampingRatio()
	{
		return value(damping, def.dampingRatio);
	}

	public float getFrequencyHz()
	{
		return value(frequency, def.frequencyHz);
	}
}
