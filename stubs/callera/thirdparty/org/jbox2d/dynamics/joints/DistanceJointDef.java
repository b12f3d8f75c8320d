// Stand-in for the vendored jbox2d 2.0 joint definitions: a stick keeping two bodies at a distance.
package callera.thirdparty.org.jbox2d.dynamics.joints;

import callera.core.lib.joints.CalleraJointDef;
import callera.thirdparty.org.jbox2d.common.Vec2;

/**
 * A stick joint. frequencyHz and dampingRatio make it springy; 0 Hz keeps it rigid. A null
 * anchor means the centre of that body.
 */
public class DistanceJointDef extends CalleraJointDef
{
	public Vec2 localAnchor1, localAnchor2;
	public float frequencyHz;
	public float dampingRatio;

	public DistanceJointDef()
	{
		type = Type.STICK_JOINT;
	}

	/**
	 * Joins the two actors, given by their IDs, at their centres.
	 */
	public void initialize(int actor1, int actor2)
	{
		this.actor1 = actor1;
		this.actor2 = actor2;
	}
}
