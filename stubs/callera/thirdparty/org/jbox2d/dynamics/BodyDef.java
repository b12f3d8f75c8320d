// Stand-in for the vendored jbox2d 2.0 body definition: the physical settings of an actor type.
package callera.thirdparty.org.jbox2d.dynamics;

import callera.thirdparty.org.jbox2d.common.Vec2;

/**
 * bodyType is 0 for stationary, 1 for kinematic and 2 for dynamic bodies.
 */
public class BodyDef
{
	/** Mass in kg, rotational inertia I and the centre of mass. */
	public static class MassData
	{
		public float mass;
		public float I;
		public Vec2 center = new Vec2();
	}

	public MassData massData = new MassData();
	public int bodyType = 2;
	public boolean isStatic;
	public boolean fixedRotation;
	public boolean ignoreGravity;
	public boolean isBullet;
	public boolean allowSleep;
	public boolean isSleeping;
	public float linearDamping;
	public float angularDamping;
	public float friction;
	public float restitution;
}
