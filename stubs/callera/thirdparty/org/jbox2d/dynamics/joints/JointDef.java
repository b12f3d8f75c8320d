// Stand-in for the vendored jbox2d 2.0 joint definitions: what every joint between two bodies has.
package callera.thirdparty.org.jbox2d.dynamics.joints;

public class JointDef
{
	/** The kinds of joint; each subclass sets its own. */
	public enum Type
	{
		STICK_JOINT, HINGE_JOINT, SLIDING_JOINT
	}

	public Type type;

	/** Whether the two joined bodies still collide with each other. */
	public boolean collideConnected;
}
