// Stand-in for the vendored phys2d polygon interface: a shape given by its corner points.
package callera.thirdparty.org.phys2d;

import callera.thirdparty.org.jbox2d.common.Vec2;

public interface IPoly
{
	/**
	 * The corners in order. The array is new, the points are the shape's own: moving them moves
	 * the shape.
	 */
	Vec2[] getVertices();
}
