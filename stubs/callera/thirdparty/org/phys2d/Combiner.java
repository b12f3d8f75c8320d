// Stand-in for the vendored phys2d shape combiner: merges the solid tiles' collision polygons of a scene.
package callera.thirdparty.org.phys2d;

import java.util.ArrayList;
import java.util.List;

import callera.thirdparty.org.jbox2d.collision.PolygonDef;
import callera.thirdparty.org.jbox2d.common.Vec2;

/**
 * Cuts down the number of collision shapes of a tile map. Polygons that fill their whole tile
 * cell are merged into as few rectangles as possible (each grown rightwards, then downwards);
 * every other polygon is kept as it is. All results stay convex.
 */
public final class Combiner
{
	private static final float EPSILON = 0.01f;

	private Combiner()
	{
	}

	/** A combined polygon. */
	private static final class Polygon extends BaseShape implements IPoly
	{
		private final Vec2[] vertices;

		Polygon(Vec2... vertices)
		{
			this.vertices = vertices;
		}

		@Override
		public Vec2[] getVertices()
		{
			return vertices.clone();
		}
	}

	/**
	 * Combines polygons given in pixels, lying on a grid of tw x th cells over an area of
	 * width x height pixels. The input polygons are not changed.
	 */
	public static ArrayList<BaseShape> combine(List<PolygonDef> polygons, int width, int height, int tw, int th)
	{
		int cols = (width + tw - 1) / tw, rows = (height + th - 1) / th;
		boolean[][] full = new boolean[cols][rows];
		ArrayList<BaseShape> result = new ArrayList<BaseShape>();

		for(PolygonDef p : polygons)
		{
			int[] cell = fullCell(p.getVertexArray(), tw, th);
			if(cell != null && cell[0] < cols && cell[1] < rows && !full[cell[0]][cell[1]])
			{
				full[cell[0]][cell[1]] = true;
			}
			else
			{
				Vec2[] copy = p.getVertexArray();
				for(int i = 0; i < copy.length; i++)
				{
					copy[i] = copy[i].clone();
				}
				result.add(new Polygon(copy));
			}
		}

		for(int y = 0; y < rows; y++)
		{
			for(int x = 0; x < cols; x++)
			{
				if(!full[x][y])
				{
					continue;
				}
				int x2 = x + 1;
				while(x2 < cols && full[x2][y])
				{
					x2++;
				}
				int y2 = y + 1;
				while(y2 < rows && rowFull(full, x, x2, y2))
				{
					y2++;
				}
				for(int i = x; i < x2; i++)
				{
					for(int j = y; j < y2; j++)
					{
						full[i][j] = false;
					}
				}
				// Same corner order as the editors' boxes: top-left, bottom-left, bottom-right, top-right.
				float left = x * tw, top = y * th, right = x2 * tw, bottom = y2 * th;
				result.add(new Polygon(new Vec2(left, top), new Vec2(left, bottom), new Vec2(right, bottom), new Vec2(right, top)));
			}
		}
		return result;
	}

	private static boolean rowFull(boolean[][] full, int from, int to, int y)
	{
		for(int x = from; x < to; x++)
		{
			if(!full[x][y])
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * The grid cell {column, row} that a polygon covers exactly, or null if it is not a
	 * rectangle filling one whole cell.
	 */
	private static int[] fullCell(Vec2[] v, int tw, int th)
	{
		if(v.length != 4)
		{
			return null;
		}
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
		for(Vec2 p : v)
		{
			minX = Math.min(minX, p.x);
			minY = Math.min(minY, p.y);
		}
		int cx = Math.round(minX / tw), cy = Math.round(minY / th);
		if(cx < 0 || cy < 0 || Math.abs(minX - cx * tw) > EPSILON || Math.abs(minY - cy * th) > EPSILON)
		{
			return null;
		}
		// Each corner of the cell must be one of the four points.
		for(int corner = 0; corner < 4; corner++)
		{
			float x = (cx + corner % 2) * tw, y = (cy + corner / 2) * th;
			boolean found = false;
			for(Vec2 p : v)
			{
				found |= Math.abs(p.x - x) <= EPSILON && Math.abs(p.y - y) <= EPSILON;
			}
			if(!found)
			{
				return null;
			}
		}
		return new int[] {cx, cy};
	}
}
