/*
 * Mirrors a hinge joint definition in the inspector: each field starts from def's value, and each
 * getter reads the field back, returning def's value while the text does not parse as a number.
 * The panels group the checkboxes and fields by topic; which panels show and when the getters are
 * read is left to the caller.
 */
package callera.sw.editors.scene.joints;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import callera.sw.util.comp.text.AutoVerifyField;
import callera.thirdparty.org.jbox2d.dynamics.joints.RevoluteJointDef;

/**
 * The inspector's fields for a hinge joint: its angle limits and its motor.
 */
public final class HingeJointEditor extends JointEditor
{
	private final RevoluteJointDef def;
	private final JCheckBox enableLimit, enableMotor;
	private final AutoVerifyField lower, upper, torque, speed;

	public HingeJointEditor(RevoluteJointDef def)
	{
		super(def);
		this.def = def;
		enableLimit = box(def.enableLimit);
		lower = field(def.lowerAngle);
		upper = field(def.upperAngle);
		enableMotor = box(def.enableMotor);
		torque = field(def.maxMotorTorque);
		speed = field(def.motorSpeed);
	}

	public JPanel createLimitsPanel()
	{
		return panel(new Object[] {"globals.enable", enableLimit, "joint.edit.lower", lower, "joint.edit.upper", upper});
	}

	public JPanel createMotorPanel()
	{
		return panel(new Object[] {"globals.enable", enableMotor, "joint.edit.torque", torque, "joint.edit.speed", speed});
	}

	public boolean getEnableLimit()
	{
		return enableLimit.isSelected();
	}

	public float getLowerAngle()
	{
		// A field holding text that is not a number reports def.lowerAngle; def itself is never
		// written in this class.
		return value(lower, def.lowerAngle);
	}

	public float getUpperAngle()
	{
		return value(upper, def.upperAngle);
	}

	public boolean getEnableMotor()
	{
		return enableMotor.isSelected();
	}

	public float getMotorTorque()
	{
		return value(torque, def.maxMotorTorque);
	}

	public float getMotorSpeed()
	{
		return value(speed, def.motorSpeed);
	}
}
