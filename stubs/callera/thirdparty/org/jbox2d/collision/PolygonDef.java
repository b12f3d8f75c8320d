// Stand-in for the vendored jbox2d 2.0 shape definitions: a polygon given by its vertices in order.
package callera.thirdparty.org.jbox2d.collision;

import java.util.ArrayList;
import java.util.List;

import callera.thirdparty.org.jbox2d.common.Vec2;

public class PolygonDef extends ShapeDef
{
	private final List<Vec2> vertices = new ArrayList<Vec2>();

	public PolygonDef()
	{
	}

	/**
	 * A copy that shares nothing with p.
	 */
	public PolygonDef(PolygonDef p)
	{
		set(p);
	}

	/**
	 * Makes this polygon a copy of p, vertices and material; the copy shares no vertex with p.
	 */
	public void set(PolygonDef p)
	{
		setMaterial(p);
		List<Vec2> copy = new ArrayList<Vec2>();
		for(Vec2 v : p.vertices)
		{
			copy.add(v.clone());
		}
		vertices.clear();
		vertices.addAll(copy);
	}

	public void addVertex(Vec2 v)
	{
		vertices.add(v);
	}

	/**
	 * The vertex list itself: changes to it change the polygon.
	 */
	public List<Vec2> getVertexList()
	{
		return vertices;
	}

	/**
	 * The vertices in order, in a new array holding the polygon's own vertex objects.
	 */
	public Vec2[] getVertexArray()
	{
		return vertices.toArray(new Vec2[0]);
	}

	public int getVertexCount()
	{
		return vertices.size();
	}

	/**
	 * Makes this polygon a box 2 * hx wide and 2 * hy high (hx and hy are half-extents), with its
	 * top-left corner at (0, 0) like the boxes the editors create.
	 */
	public void setAsBox(float hx, float hy)
	{
		vertices.clear();
		vertices.add(new Vec2(0, 0));
		vertices.add(new Vec2(2 * hx, 0));
		vertices.add(new Vec2(2 * hx, 2 * hy));
		vertices.add(new Vec2(0, 2 * hy));
	}

	/**
	 * The width of the bounding box, in whole units.
	 */
	public int getWidth()
	{
		float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
		for(Vec2 v : vertices)
		{
			min = Math.min(min, v.x);
			max = Math.max(max, v.x);
		}
		return vertices.isEmpty() ? 0 : Math.round(max - min);
	}

	/**
	 * The height of the bounding box, in whole units.
	 */
	public int getHeight()
	{
		float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
		for(Vec2 v : vertices)
		{
			min = Math.min(min, v.y);
			max = Math.max(max, v.y);
		}
		return vertices.isEmpty() ? 0 : Math.round(max - min);
	}

	/**
	 * Whether every corner turns the same way (straight runs allowed); fewer than three vertices
	 * count as convex.
	 */
	public boolean isConvex()
	{
		int n = vertices.size(), sign = 0;
		for(int i = 0; i < n; i++)
		{
			Vec2 a = vertices.get(i), b = vertices.get((i + 1) % n), c = vertices.get((i + 2) % n);
			float cross = (b.x - a.x) * (c.y - b.y) - (b.y - a.y) * (c.x - b.x);
			if(cross != 0)
			{
				int s = cross > 0 ? 1 : -1;
				if(sign != 0 && s != sign)
				{
					return false;
				}
				sign = s;
			}
		}
		return true;
	}
}
