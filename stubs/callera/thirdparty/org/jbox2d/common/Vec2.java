// Stand-in for the vendored jbox2d 2.0 vector: a 2D point or direction with float parts.
package callera.thirdparty.org.jbox2d.common;

public class Vec2
{
	public float x, y;

	public Vec2()
	{
	}

	public Vec2(float x, float y)
	{
		this.x = x;
		this.y = y;
	}

	@Override
	public Vec2 clone()
	{
		return new Vec2(x, y);
	}
}
