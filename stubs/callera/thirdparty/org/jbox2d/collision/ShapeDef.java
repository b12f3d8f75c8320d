// Stand-in for the vendored jbox2d 2.0 shape definitions: the material of a collision shape.
package callera.thirdparty.org.jbox2d.collision;

/**
 * What every collision shape carries besides its geometry. groupID is the collision group the
 * shape belongs to.
 */
public abstract class ShapeDef
{
	public float friction;
	public float restitution;
	public float density;
	public boolean isSensor;
	public int groupID;

	/**
	 * Takes over the material of another shape.
	 */
	protected void setMaterial(ShapeDef s)
	{
		friction = s.friction;
		restitution = s.restitution;
		density = s.density;
		isSensor = s.isSensor;
		groupID = s.groupID;
	}
}
