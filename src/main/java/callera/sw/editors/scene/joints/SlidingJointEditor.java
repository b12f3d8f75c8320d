/*
 * Mirrors a sliding joint definition in the inspector: limits, motor and slide direction each get
 * a panel, every field starts from def's value, and every getter reads its field back, returning
 * def's value while the text does not parse as a number. Nothing here writes to def, so applying
 * the values is left to the caller.
 */
package callera.sw.editors.scene.joints;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import callera.sw.util.comp.text.AutoVerifyField;
import callera.thirdparty.org.jbox2d.dynamics.joints.PrismaticJointDef;

/**
 * The inspector's fields for a sliding joint: its travel limits, its motor and the direction it
 * slides in.
 */
public final class SlidingJointEditor extends JointEditor
{
	private final PrismaticJointDef def;
	private final JCheckBox enableLimit, enableMotor;
	private final AutoVerifyField lower, upper, force, speed, xDir, yDir;

	public SlidingJointEditor(PrismaticJointDef def)
	{
		super(def);
		this.def = def;
		enableLimit = box(def.enableLimit);
		lower = field(def.lowerTranslation);
		upper = field(def.upperTranslation);
		enableMotor = box(def.enableMotor);
		force = field(def.maxMotorForce);
		speed = field(def.motorSpeed);
		// The slide direction is edited as the two separate parts of localAxis1; nothing here
		// scales them to unit length.
		xDir = field(def.localAxis1.x);
		yDir = field(def.localAxis1.y);
	}

	public JPanel createLimitsPanel()
	{
		return panel(new Object[] {"globals.enable", enableLimit, "joint.edit.lower", lower, "joint.edit.upper", upper});
	}

	public JPanel createMotorPanel()
	{
		return panel(new Object[] {"globals.enable", enableMotor, "joint.edit.force", force, "joint.edit.speed", speed});
	}

	public JPanel createDirectionPanel()
	{
		// "X" and "Y" go through lang.get like the other label keys.
		return panel(new Object[] {"X", xDir, "Y", yDir});
	}

	public boolean getEnableLimit()
	{
		return enableLimit.isSelected();
	}

	public float getLower()
	{
		return value(lower, def.lowerTranslation);
	}

	public float getUpper()
	{
		return value(upper, def.upperTranslation);
	}

	public boolean getEnableMotor()
	{
		return enableMotor.isSelected();
	}

	public float getMotorForce()
	{
		return value(force, def.maxMotorForce);
	}

	public float getMotorSpeed()
	{
		return value(speed, def.motorSpeed);
	}

	public float getXDir()
	{
		return value(xDir, def.localAxis1.x);
	}

	public float getYDir()
	{
		return value(yDir, def.localAxis1.y);
	}
}
