/*
 * Holds an ordered list of member selections with no duplicates and passes each operation on to
 * the members: translate, delete, selected and ghost state, ghost size and dispose. The bounds are
 * the union of the members' bounds, or an empty rectangle when there are none. contains asks each
 * member in turn, so the group holds s when any member does. After delete or dispose the list is
 * empty.
 */
package callera.sw.editors.actor.collision;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Several selections treated as one: they move, ghost and get deleted together, and the bounds
 * cover them all.
 */
public final class GroupSelection extends Selection
{
	private final List<Selection> objects = new ArrayList<Selection>();

	public GroupSelection(Selection first)
	{
		if(first != null)
		{
			objects.add(first);
		}
	}

	public void addObject(Selection s)
	{
		// contains compares with equals, so adding a member twice keeps one copy.
		// CollisionModel.getObjectsInRegion relies on this when it adds the first shape again.
		if(!objects.contains(s))
		{
			objects.add(s);
		}
	}

	public void removeObject(Selection s)
	{
		objects.remove(s);
	}

	public Collection<Selection> getObjects()
	{
		return objects;
	}

	@Override
	public int getNumObjects()
	{
		return objects.size();
	}

	@Override
	public Rectangle getBounds()
	{
		Rectangle r = null;

		for(Selection s : objects)
		{
			r = (r == null) ? s.getBounds() : r.union(s.getBounds());
		}

		return r == null ? new Rectangle() : r;
	}

	@Override
	public void translate(int dx, int dy)
	{
		for(Selection s : objects)
		{
			s.translate(dx, dy);
		}
	}

	@Override
	public void delete(CollisionModel model)
	{
		for(Selection s : objects)
		{
			s.delete(model);
		}

		objects.clear();
	}

	@Override
	public boolean contains(Selection s)
	{
		for(Selection o : objects)
		{
			if(o.contains(s))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Members follow the group's selected state, so each shows its own handles.
	 */
	@Override
	public void setSelected(boolean selected)
	{
		super.setSelected(selected);

		for(Selection s : objects)
		{
			s.setSelected(selected);
		}
	}

	@Override
	public void drawingGhost(boolean drawingGhost)
	{
		super.drawingGhost(drawingGhost);

		for(Selection s : objects)
		{
			s.drawingGhost(drawingGhost);
		}
	}

	/**
	 * Each member's ghost moves by the same offset as the group's.
	 */
	@Override
	public void setGhostLocation(int x, int y)
	{
		Rectangle b = getBounds();

		for(Selection s : objects)
		{
			// For example, with group bounds at (10,20) and the ghost moved to (15,18), a member
			// at (12,30) gets its ghost at (17,28), the same (+5,-2) shift.
			s.setGhostLocation(s.getX() + x - b.x, s.getY() + y - b.y);
		}

		super.setGhostLocation(x, y);
	}

	@Override
	public void resetGhostSize()
	{
		for(Selection s : objects)
		{
			s.resetGhostSize();
		}

		super.resetGhostSize();
	}

	@Override
	public void dispose()
	{
		for(Selection s : objects)
		{
			s.dispose();
		}

		objects.clear();
		super.dispose();
	}

	@Override
	public String toString()
	{
		return objects.toString();
	}
}
