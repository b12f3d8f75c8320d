// Stand-in for the vendored jbox2d 2.0 shape definitions: a circle of a radius around a local centre.
package callera.thirdparty.org.jbox2d.collision;

import callera.thirdparty.org.jbox2d.common.Vec2;

public class CircleDef extends ShapeDef
{
	public float radius;
	public Vec2 localPosition = new Vec2();

	public CircleDef()
	{
	}

	/**
	 * A copy that shares nothing with c.
	 */
	public CircleDef(CircleDef c)
	{
		setMaterial(c);
		radius = c.radius;
		localPosition = c.localPosition.clone();
	}
}
