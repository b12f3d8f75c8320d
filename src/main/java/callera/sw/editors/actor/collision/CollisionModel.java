package callera.sw.editors.actor.collision;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import callera.core.engine.shapes.ShapeEntry;

/**
 * The shapes of one animation as the collision preview sees them. Shapes are kept in the
 * animation's own map, so adding and removing here changes the animation; each shape has one
 * lasting ShapeSelection, found by the shape's key in that map.
 */
public final class CollisionModel
{
	private HashMap<Integer, ShapeEntry> shapes;
	private final LinkedHashMap<Integer, ShapeSelection> selections = new LinkedHashMap<Integer, ShapeSelection>();

	public CollisionModel(HashMap<Integer, ShapeEntry> shapes)
	{
		this.shapes = shapes;

		for(Map.Entry<Integer, ShapeEntry> e : shapes.entrySet())
		{
			selections.put(e.getKey(), new ShapeSelection(e.getValue()));
		}
	}

	public Collection<ShapeEntry> getShapes()
	{
		return shapes.values();
	}

	public Collection<ShapeSelection> getSelections()
	{
		return selections.values();
	}

	public ShapeSelection getShapeSelection(int ID)
	{
		return selections.get(ID);
	}

	/**
	 * One more than the highest ID in use, or 0 for no shapes.
	 */
	public int getNextID()
	{
		int max = -1;

		for(Integer ID : shapes.keySet())
		{
			max = Math.max(max, ID);
		}

		return max + 1;
	}

	public void add(ShapeEntry s)
	{
		shapes.put(s.getID(), s);
		selections.put(s.getID(), new ShapeSelection(s));
	}

	/**
	 * Removes the shape under whatever key it has, which need not be its ID.
	 */
	public void remove(ShapeEntry s)
	{
		shapes.values().remove(s);
		selections.values().removeIf(sel -> sel.getShape() == s);
	}

	/**
	 * The shape whose bounds hold the point; where shapes overlap, the one added last wins. Null
	 * when there is none.
	 */
	public Selection getObjectAtPoint(int x, int y)
	{
		Selection hit = null;

		for(ShapeSelection s : selections.values())
		{
			Rectangle r = s.getBounds();
			r.width++;
			r.height++;

			if(r.contains(x, y))
			{
				hit = s;
			}
		}

		return hit;
	}

	/**
	 * The shapes whose bounds touch r: null for none, the shape itself for one, else a group.
	 */
	public Selection getObjectsInRegion(Rectangle r)
	{
		List<Selection> found = new ArrayList<Selection>();

		for(ShapeSelection s : selections.values())
		{
			Rectangle b = s.getBounds();
			b.width++;
			b.height++;

			if(b.intersects(r))
			{
				found.add(s);
			}
		}

		if(found.size() <= 1)
		{
			return found.isEmpty() ? null : found.get(0);
		}

		GroupSelection group = new GroupSelection(found.get(0));

		for(Selection s : found)
		{
			group.addObject(s);
		}

		return group;
	}

	public void dispose()
	{
		selections.clear();
		shapes = null;
	}
}
