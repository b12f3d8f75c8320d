package callera.sw.editors.scene.select;

import java.awt.Rectangle;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CompoundEdit;

import callera.core.lib.actor.ActorInstance;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.scene.Layer;
import callera.sw.editors.scene.undo.UndoFactory;

/**
 * Several selections handled as one. Its bounds are the union of the members' bounds.
 */
public final class GroupSelection extends Selection
{
	private final ArrayList<Selection> objects = new ArrayList<Selection>();
	private Rectangle bounds;

	public GroupSelection()
	{
	}

	/**
	 * Adds s once; a group is added member by member. Membership goes by identity, since tiles
	 * compare equal by their tile alone.
	 */
	public void addObject(Selection s)
	{
		if(s instanceof GroupSelection)
		{
			for(Selection member : s.getObjects())
			{
				addObject(member);
			}
		}

		else if(s != null && !contains(s))
		{
			objects.add(s);
			bounds = null;
		}
	}

	public void removeObject(Selection s)
	{
		objects.removeIf(o -> o == s);
		bounds = null;
	}

	public boolean contains(Selection s)
	{
		for(Selection o : objects)
		{
			if(o == s)
			{
				return true;
			}
		}

		return false;
	}

	@Override
	public List<Selection> getObjects()
	{
		return objects;
	}

	/**
	 * Tiles first, then actors, then joints and regions, each kind in the order added.
	 */
	public List<Selection> getObjectsInBottomTopOrder()
	{
		ArrayList<Selection> sorted = new ArrayList<Selection>(objects);
		Collections.sort(sorted, new Comparator<Selection>()
		{
			@Override
			public int compare(Selection a, Selection b)
			{
				return rank(a) - rank(b);
			}
		});
		return sorted;
	}

	private static int rank(Selection s)
	{
		return s.containsTiles() ? 0 : s instanceof ActorSelection ? 1 : 2;
	}

	@Override
	public void dispose()
	{
		objects.clear();
		bounds = null;
	}

	@Override
	public Selection copy()
	{
		GroupSelection g = new GroupSelection();
		g.objects.addAll(objects);
		return g;
	}

	@Override
	public int getNumObjects()
	{
		return objects.size();
	}

	@Override
	public ActorInstance getSingleActor()
	{
		return objects.size() == 1 ? objects.get(0).getSingleActor() : null;
	}

	@Override
	public void calculateBounds()
	{
		bounds = null;

		for(Selection s : objects)
		{
			s.calculateBounds();
			bounds = bounds == null ? new Rectangle(s.getBounds()) : bounds.union(s.getBounds());
		}
	}

	@Override
	public Rectangle getBounds()
	{
		calculateBounds();
		return bounds == null ? new Rectangle() : new Rectangle(bounds);
	}

	@Override
	public Area getArea()
	{
		Area a = new Area();

		for(Selection s : objects)
		{
			s.getBounds();
			a.add(s.getArea());
		}

		return a;
	}

	@Override
	public int getX()
	{
		return getBounds().x;
	}

	@Override
	public int getY()
	{
		return getBounds().y;
	}

	@Override
	public int getWidth()
	{
		return getBounds().width;
	}

	@Override
	public int getHeight()
	{
		return getBounds().height;
	}

	/**
	 * The members' common layer, or -1 when they differ or there are none.
	 */
	@Override
	public int getLayerID()
	{
		int id = objects.isEmpty() ? -1 : objects.get(0).getLayerID();

		for(Selection s : objects)
		{
			if(s.getLayerID() != id)
			{
				return -1;
			}
		}

		return id;
	}

	@Override
	public Layer getLayer()
	{
		return objects.isEmpty() || getLayerID() == -1 ? null : objects.get(0).getLayer();
	}

	@Override
	public boolean containsTiles()
	{
		for(Selection s : objects)
		{
			if(s.containsTiles())
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * True when a member tile would land on a tile that is not part of this group.
	 */
	@Override
	public boolean overlapsTile(EditorSceneModel model, int newX, int newY)
	{
		int dx = newX - getX();
		int dy = newY - getY();

		for(Selection s : objects)
		{
			if(s instanceof TileSelection)
			{
				TileSelection t = (TileSelection) s;
				TileSelection there = t.getLayer().getTileAt((t.getX() + dx) / t.getWidth(), (t.getY() + dy) / t.getHeight());

				if(there != null && !contains(there))
				{
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public void delete(EditorSceneModel model)
	{
		for(Selection s : objects)
		{
			s.delete(model);
		}
	}

	@Override
	public void undelete(EditorSceneModel model)
	{
		for(Selection s : objects)
		{
			s.undelete(model);
		}
	}

	@Override
	public void setLocation(EditorSceneModel model, int x, int y)
	{
		translate(model, x - getX(), y - getY());
	}

	/**
	 * Members furthest along the direction of the move go first, so a tile never lands on a
	 * member that has not moved away yet.
	 */
	@Override
	public void translate(EditorSceneModel model, final int dx, final int dy)
	{
		ArrayList<Selection> order = new ArrayList<Selection>(objects);
		Collections.sort(order, new Comparator<Selection>()
		{
			@Override
			public int compare(Selection a, Selection b)
			{
				return Long.compare(score(b), score(a));
			}

			private long score(Selection s)
			{
				return (long) s.getX() * Integer.signum(dx) + (long) s.getY() * Integer.signum(dy);
			}
		});

		for(Selection s : order)
		{
			s.translate(model, dx, dy);
		}

		bounds = null;
	}

	@Override
	public AbstractUndoableEdit moveBack(UndoFactory factory, EditorSceneModel model)
	{
		return forEach(s -> s.moveBack(factory, model));
	}

	@Override
	public AbstractUndoableEdit moveForward(UndoFactory factory, EditorSceneModel model)
	{
		return forEach(s -> s.moveForward(factory, model));
	}

	@Override
	public AbstractUndoableEdit moveToBack(UndoFactory factory, EditorSceneModel model)
	{
		return forEach(s -> s.moveToBack(factory, model));
	}

	@Override
	public AbstractUndoableEdit moveToFront(UndoFactory factory, EditorSceneModel model)
	{
		return forEach(s -> s.moveToFront(factory, model));
	}

	/**
	 * The edits the move makes of each object, as one; null when none changed anything.
	 */
	private AbstractUndoableEdit forEach(Function<Selection, AbstractUndoableEdit> move)
	{
		CompoundEdit edit = new CompoundEdit();

		for(Selection s : objects)
		{
			AbstractUndoableEdit e = move.apply(s);

			if(e != null)
			{
				edit.addEdit(e);
			}
		}

		edit.end();
		return edit.isSignificant() ? edit : null;
	}

	@Override
	public String toString()
	{
		return "[Group of " + objects.size() + "]";
	}
}
