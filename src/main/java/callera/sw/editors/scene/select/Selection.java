package callera.sw.editors.scene.select;

import java.awt.Rectangle;
import java.awt.geom.Area;
import java.util.Collection;
import java.util.Comparator;

import javax.swing.undo.AbstractUndoableEdit;

import callera.core.lib.actor.ActorInstance;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.scene.Layer;
import callera.sw.editors.scene.undo.UndoFactory;

/**
 * Something that can be picked on the scene canvas: a tile, an actor, a joint, a region or a group
 * of these. Positions are in scene pixels. While the selection is dragged, a ghost rectangle
 * shows where it would land.
 */
public abstract class Selection
{
	/**
	 * Orders selections by name, ignoring case.
	 */
	public static final class NameComparator implements Comparator<Selection>
	{
		@Override
		public int compare(Selection a, Selection b)
		{
			return a.getName().compareToIgnoreCase(b.getName());
		}
	}

	private boolean selected;
	private Rectangle ghost;

	public abstract void dispose();

	public abstract Selection copy();

	public abstract Collection<Selection> getObjects();

	public abstract int getNumObjects();

	/**
	 * The layer moves do their change at once and return the edit that undoes it, or null when
	 * nothing moved.
	 */
	public abstract AbstractUndoableEdit moveBack(UndoFactory factory, EditorSceneModel model);

	public abstract AbstractUndoableEdit moveForward(UndoFactory factory, EditorSceneModel model);

	public abstract AbstractUndoableEdit moveToBack(UndoFactory factory, EditorSceneModel model);

	public abstract AbstractUndoableEdit moveToFront(UndoFactory factory, EditorSceneModel model);

	public abstract void delete(EditorSceneModel model);

	public abstract void undelete(EditorSceneModel model);

	public abstract Rectangle getBounds();

	public abstract Area getArea();

	/**
	 * Whether a tile of this selection would land on an occupied cell at newX, newY.
	 */
	public abstract boolean overlapsTile(EditorSceneModel model, int newX, int newY);

	public abstract int getX();

	public abstract int getY();

	public abstract int getWidth();

	public abstract int getHeight();

	/**
	 * -1 for things that sit on no layer.
	 */
	public abstract int getLayerID();

	public abstract void setLocation(EditorSceneModel model, int x, int y);

	public abstract void translate(EditorSceneModel model, int dx, int dy);

	public abstract boolean containsTiles();

	/**
	 * The layer holding this selection, or null when it is not tied to one layer object.
	 */
	public Layer getLayer()
	{
		return null;
	}

	public String getName()
	{
		return "";
	}

	public float getAngle()
	{
		return 0;
	}

	public float getScaleX()
	{
		return 1;
	}

	public float getScaleY()
	{
		return 1;
	}

	/**
	 * The one actor this selection stands for, or null.
	 */
	public ActorInstance getSingleActor()
	{
		return null;
	}

	/**
	 * Recomputes cached bounds after the shape or the members changed.
	 */
	public void calculateBounds()
	{
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected(boolean selected)
	{
		for(Selection s : getObjects())
		{
			if(s != this)
			{
				s.setSelected(selected);
			}
		}

		this.selected = selected;
	}

	/**
	 * Shows a ghost at the bounds shifted by dx, dy, or hides it when ghost is false.
	 */
	public void setGhost(boolean ghost, int dx, int dy)
	{
		for(Selection s : getObjects())
		{
			if(s != this)
			{
				s.setGhost(ghost, dx, dy);
			}
		}

		if(!ghost)
		{
			this.ghost = null;
			return;
		}

		Rectangle r = new Rectangle(getBounds());
		r.translate(dx, dy);
		this.ghost = r;
	}

	public boolean isDrawingGhost()
	{
		return ghost != null;
	}

	/**
	 * Where a drag would put the selection; while it is not dragged, where it is.
	 */
	public Rectangle getGhost()
	{
		return ghost != null ? ghost : getBounds();
	}

	public int getGhostX()
	{
		return getGhost().x;
	}

	public int getGhostY()
	{
		return getGhost().y;
	}
}
