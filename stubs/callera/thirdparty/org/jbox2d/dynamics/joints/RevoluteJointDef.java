// Stand-in for the vendored jbox2d 2.0 joint definitions: a hinge letting two bodies turn about a point.
package callera.thirdparty.org.jbox2d.dynamics.joints;

import callera.core.lib.joints.CalleraJointDef;
import callera.thirdparty.org.jbox2d.common.Vec2;

/**
 * A hinge joint, with optional angle limits and a motor. A null anchor means the centre of that
 * body.
 */
public class RevoluteJointDef extends CalleraJointDef
{
	public Vec2 localAnchor1, localAnchor2;
	public boolean enableLimit;
	public float lowerAngle, upperAngle;
	public boolean enableMotor;
	public float maxMotorTorque;
	public float motorSpeed;

	public RevoluteJointDef()
	{
		type = Type.HINGE_JOINT;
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
