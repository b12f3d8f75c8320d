// Stand-in for the vendored jbox2d 2.0 joint definitions: a slider letting two bodies move along an axis.
package callera.thirdparty.org.jbox2d.dynamics.joints;

import callera.core.lib.joints.CalleraJointDef;
import callera.thirdparty.org.jbox2d.common.Vec2;

/**
 * A sliding joint along localAxis1 (horizontal at first), with optional translation limits and a
 * motor. A null anchor means the centre of that body.
 */
public class PrismaticJointDef extends CalleraJointDef
{
	public Vec2 localAnchor1, localAnchor2;
	public Vec2 localAxis1 = new Vec2(1, 0);
	public boolean enableLimit;
	public float lowerTranslation, upperTranslation;
	public boolean enableMotor;
	public float maxMotorForce;
	public float motorSpeed;

	public PrismaticJointDef()
	{
		type = Type.SLIDING_JOINT;
	}

	/**
	 * Joins the two actors, given by their IDs (-1 for none), at their centres.
	 */
	public void initialize(int actor1, int actor2)
	{
		this.actor1 = actor1;
		this.actor2 = actor2;
	}
}
