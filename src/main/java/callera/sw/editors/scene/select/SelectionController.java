package callera.sw.editors.scene.select;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.SwingUtilities;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CompoundEdit;

import callera.core.lib.scene.LayerBase;
import callera.sw.editors.scene.Designer;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.scene.Layer;
import callera.sw.editors.scene.undo.UndoFactory;
import callera.sw.editors.scene.undo.selection.DeleteSelectionC;
import callera.sw.editors.scene.undo.selection.OldMoveSelection;

/**
 * The select tool: picks what is under the mouse for the canvas's working mode, selects with a
 * rubber band, drags the selection (tiles by whole cells, the rest to the grid when snapping),
 * and deletes, nudges and reorders it. Positions come from the canvas in scene pixels.
 */
public final class SelectionController implements KeyListener, MouseListener, MouseMotionListener
{
	private final UndoFactory undoFactory;
	private final Designer parent;
	private final EditorSceneModel model;

	private Selection current;
	private Selection rollover;

	private final Rectangle rubberBand = new Rectangle();
	private final Point bandStart = new Point();
	private boolean usingRubberband;

	private Point dragStart;
	private int dragX, dragY;
	private boolean snap;

	public SelectionController(UndoFactory undoFactory, Designer parent, EditorSceneModel model)
	{
		this.undoFactory = undoFactory;
		this.parent = parent;
		this.model = model;
	}

	// ------------------------------------------------------------ State

	public Selection getCurrentSelection()
	{
		return current;
	}

	public Selection getRollover()
	{
		return rollover;
	}

	public Rectangle getRubberBand()
	{
		return rubberBand;
	}

	public boolean isRubberbandActive()
	{
		return usingRubberband;
	}

	/**
	 * Whether a tile ghost lies wholly inside the scene.
	 */
	public boolean withinBounds(Rectangle ghost)
	{
		return model.getSceneBounds().contains(ghost);
	}

	/**
	 * Reads the snap button of the top bar: while it is on, dragged actors, joints and regions
	 * land on the grid.
	 */
	public void refreshSnapToGrid()
	{
		snap = parent.getTopBar().getAutoSnap().isSelected();
	}

	// ------------------------------------------------------------ Selecting

	/**
	 * Makes s the selection (null clears it) and shows it in the inspector and the inventory. An
	 * empty group clears the selection, a group of one selects its member.
	 */
	public void select(Selection s)
	{
		if(s instanceof GroupSelection && s.getNumObjects() < 2)
		{
			s = s.getNumObjects() == 0 ? null : ((GroupSelection) s).getObjects().get(0);
		}

		if(current != null)
		{
			current.setSelected(false);
		}

		current = s;

		if(s != null)
		{
			s.setSelected(true);
		}

		if(model.getInspector() != null)
		{
			model.getInspector().setCurrentSelection(s);
		}

		if(model.getInventory() != null)
		{
			model.getInventory().matchSelection(s);
		}

		parent.selectionChanged();
		parent.repaint();
	}

	public void deselect()
	{
		if(current != null)
		{
			select(null);
		}
	}

	public void selectRegion(int ID)
	{
		select(model.getRegionSelection(ID));
	}

	public void selectTerrainRegion(int ID)
	{
		select(model.getTerrainRegionSelection(ID));
	}

	/**
	 * Selects every tile and actor of a tile layer, locked or hidden.
	 */
	public void selectAll(int layerID)
	{
		Layer l = (Layer) model.getLayer(layerID);
		Rectangle all = l.getBucketDimensions().union(model.getSceneBounds());
		select(l.getTilesInRegion(l.getActorsInRegion(all, false), all));
	}

	/**
	 * Selects the tiles and actors of every tile layer that lie in the region, locked or hidden;
	 * with strict only actors wholly inside it.
	 */
	public void selectAllInRegion(Rectangle region, boolean strict)
	{
		GroupSelection g = new GroupSelection();

		for(Layer l : model.getTileLayers())
		{
			l.getTilesInRegion(g, EditorSceneModel.getScrolledRect(l, region));
			l.getActorsInRegion(g, region, strict);
		}

		select(g);
	}

	/**
	 * The topmost thing at the point that the working mode lets the user pick, or null.
	 */
	private Selection pickAt(int x, int y)
	{
		if(parent.isWorkingWithJoints())
		{
			return model.getJointAtPoint(x, y);
		}

		if(parent.isWorkingWithRegions())
		{
			return model.getRegionAtPoint(x, y);
		}

		if(parent.isWorkingWithTerrainRegions())
		{
			return model.getTerrainRegionAtPoint(x, y);
		}

		Selection s = null;

		if(parent.isWorkingOnCurrentLayer())
		{
			LayerBase l = model.getLayer(parent.getWorkingLayer());

			if(l instanceof Layer && l.isVisible() && !l.isLocked())
			{
				s = parent.isWorkingWithTiles() ? null : model.getActorAtPoint(l.getID(), x, y);

				if(s == null && !parent.isWorkingWithActors())
				{
					s = model.getTileAtPoint(l.getID(), x, y);
				}
			}
		}

		else
		{
			s = parent.isWorkingWithTiles() ? null : model.getActorAtPoint(x, y);

			if(s == null && !parent.isWorkingWithActors())
			{
				s = model.getTileAtPoint(x, y);
			}
		}

		return s;
	}

	/**
	 * Everything in the region that the working mode lets the user pick.
	 */
	private GroupSelection pickIn(Rectangle r)
	{
		if(parent.isWorkingWithJoints())
		{
			return model.getJointsInRegion(r);
		}

		if(parent.isWorkingWithRegions())
		{
			return model.getRegionsInRegion(r);
		}

		if(parent.isWorkingWithTerrainRegions())
		{
			return model.getTerrainRegionsInRegion(r);
		}

		GroupSelection g = new GroupSelection();

		if(parent.isWorkingOnCurrentLayer())
		{
			LayerBase l = model.getLayer(parent.getWorkingLayer());

			if(l instanceof Layer && l.isVisible() && !l.isLocked())
			{
				if(!parent.isWorkingWithTiles())
				{
					((Layer) l).getActorsInRegion(g, r, false);
				}

				if(!parent.isWorkingWithActors())
				{
					g.addObject(model.getTilesInRegion(l.getID(), r));
				}
			}
		}

		else
		{
			if(!parent.isWorkingWithTiles())
			{
				model.getActorsInRegion(g, r, false);
			}

			if(!parent.isWorkingWithActors())
			{
				model.getTilesInRegion(g, r);
			}
		}

		return g;
	}

	// ------------------------------------------------------------ Editing

	public void deleteSelection()
	{
		deleteSelection(true, true, true);
	}

	/**
	 * Deletes the selection, keeping tiles or actors out of it when told to; the joints of deleted
	 * actors go with them. Returns the edit (already done), committed to the history when commit
	 * is set, or null when there was nothing to delete.
	 */
	public DeleteSelectionC deleteSelection(boolean commit, boolean tiles, boolean actors)
	{
		if(current == null)
		{
			return null;
		}

		GroupSelection g = new GroupSelection();
		ArrayList<Selection> rest = new ArrayList<Selection>();

		for(Selection s : members(current))
		{
			if(s instanceof TileSelection)
			{
				if(tiles)
				{
					g.addObject(s);
				}
			}

			else if(s instanceof ActorSelection)
			{
				if(actors)
				{
					g.addObject(s);
					Collection<JointSelection> joints = model.getJointsForActor(((ActorSelection) s).getActor().getID());

					if(joints != null)
					{
						rest.addAll(joints);
					}
				}
			}

			else
			{
				rest.add(s);
			}
		}

		for(Selection s : rest)
		{
			g.addObject(s);
		}

		if(g.getNumObjects() == 0)
		{
			return null;
		}

		DeleteSelectionC edit = new DeleteSelectionC(g, model, parent);
		edit.redo();

		if(commit)
		{
			parent.getUndoManager().commitEdit(edit);
		}

		return edit;
	}

	/**
	 * Moves the selection by whole tiles and returns the edit (already done), committed to the
	 * history when commit is set. With checkBounds, a selection whose tiles would leave the scene
	 * stays where it is and null is returned, as it is when nothing is selected.
	 */
	public OldMoveSelection moveSelectionOld(int tilesX, int tilesY, boolean commit, boolean checkBounds)
	{
		return move(tilesX * model.getTileWidth(), tilesY * model.getTileHeight(), commit, checkBounds);
	}

	private OldMoveSelection move(int dx, int dy, boolean commit, boolean checkBounds)
	{
		if(current == null || (dx == 0 && dy == 0))
		{
			return null;
		}

		if(checkBounds)
		{
			for(Selection s : members(current))
			{
				if(s.containsTiles())
				{
					Rectangle r = new Rectangle(s.getBounds());
					r.translate(dx, dy);

					if(!withinBounds(r))
					{
						return null;
					}
				}
			}
		}

		OldMoveSelection edit = new OldMoveSelection(current, dx, dy, model, parent);
		edit.redo();

		if(commit)
		{
			parent.getUndoManager().commitEdit(edit);
		}

		if(model.getInspector() != null)
		{
			model.getInspector().refresh();
		}

		return edit;
	}

	public void moveBack()
	{
		order(0);
	}

	public void moveForward()
	{
		order(1);
	}

	public void moveToBack()
	{
		order(2);
	}

	public void moveToFront()
	{
		order(3);
	}

	/**
	 * Moves each tile and actor of the selection to another tile layer: 0 the one behind, 1 the
	 * one in front, 2 the backmost, 3 the frontmost. Those already there stay.
	 */
	private void order(int how)
	{
		if(current == null)
		{
			return;
		}

		CompoundEdit edit = new CompoundEdit();

		for(Selection s : members(current))
		{
			int id = s.getLayerID();

			if(id == -1)
			{
				continue;
			}

			Layer target = how == 0 ? model.getLayerBelow(id) : how == 1 ? model.getLayerAbove(id)
					: how == 2 ? model.getBottomLayer() : model.getTopLayer();

			if(target == null || target.getID() == id)
			{
				continue;
			}

			AbstractUndoableEdit e = how == 0 ? s.moveBack(undoFactory, model) : how == 1 ? s.moveForward(undoFactory, model)
					: how == 2 ? s.moveToBack(undoFactory, model) : s.moveToFront(undoFactory, model);

			if(e != null)
			{
				edit.addEdit(e);
			}
		}

		edit.end();
		deselect();

		if(edit.isSignificant())
		{
			parent.getUndoManager().commitEdit(edit);
		}

		parent.repaint();
	}

	/**
	 * Whether s is the selection or one of its members, by identity.
	 */
	private boolean isMember(Selection s)
	{
		GroupSelection g = new GroupSelection();

		if(current != null)
		{
			g.addObject(current);
		}

		return g.contains(s);
	}

	private static Collection<Selection> members(Selection s)
	{
		GroupSelection g = new GroupSelection();
		g.addObject(s);
		return new ArrayList<Selection>(g.getObjects());
	}

	// ------------------------------------------------------------ Mouse

	@Override
	public void mousePressed(MouseEvent e)
	{
		if(!SwingUtilities.isLeftMouseButton(e) || parent.getMousePosition() == null)
		{
			return;
		}

		Point p = parent.getMousePosition();
		Selection hit = pickAt(p.x, p.y);

		if(hit != null)
		{
			if(e.isShiftDown() && current != null)
			{
				GroupSelection g = new GroupSelection();
				g.addObject(current);

				if(g.contains(hit))
				{
					g.removeObject(hit);
					select(g);
					return;
				}

				g.addObject(hit);
				select(g);
			}

			else if(!isMember(hit))
			{
				select(hit);
			}

			dragStart = p;
			dragX = dragY = 0;
		}

		else
		{
			if(!e.isShiftDown())
			{
				deselect();
			}

			usingRubberband = true;
			bandStart.setLocation(p);
			rubberBand.setBounds(p.x, p.y, 0, 0);
		}
	}

	@Override
	public void mouseDragged(MouseEvent e)
	{
		Point p = parent.getMousePosition();

		if(p == null)
		{
			return;
		}

		if(usingRubberband)
		{
			parent.repaintWithTolerance(rubberBand);
			rubberBand.setBounds(Math.min(bandStart.x, p.x), Math.min(bandStart.y, p.y), Math.abs(p.x - bandStart.x),
					Math.abs(p.y - bandStart.y));
			parent.repaintWithTolerance(rubberBand);
		}

		else if(dragStart != null && current != null)
		{
			int dx = p.x - dragStart.x;
			int dy = p.y - dragStart.y;

			if(current.containsTiles())
			{
				dx = Math.round((float) dx / model.getTileWidth()) * model.getTileWidth();
				dy = Math.round((float) dy / model.getTileHeight()) * model.getTileHeight();
			}

			else if(snap)
			{
				int gw = parent.getGridWidth();
				int gh = parent.getGridHeight();
				dx = Math.round((float) (current.getX() + dx) / gw) * gw - current.getX();
				dy = Math.round((float) (current.getY() + dy) / gh) * gh - current.getY();
			}

			dragX = dx;
			dragY = dy;
			current.setGhost(true, dx, dy);
			parent.repaint();
		}
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		if(usingRubberband)
		{
			usingRubberband = false;
			GroupSelection g = pickIn(rubberBand);

			if(e.isShiftDown() && current != null)
			{
				g.addObject(current);
			}

			select(g);
		}

		else if(dragStart != null && current != null)
		{
			current.setGhost(false, 0, 0);
			move(dragX, dragY, true, true);
		}

		dragStart = null;
		parent.repaint();
	}

	@Override
	public void mouseMoved(MouseEvent e)
	{
		Point p = parent.getMousePosition();
		Selection s = p == null ? null : pickAt(p.x, p.y);

		if(s != rollover)
		{
			rollover = s;
			parent.repaint();
		}
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
		if(rollover != null)
		{
			rollover = null;
			parent.repaint();
		}
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
	}

	// ------------------------------------------------------------ Keys

	/**
	 * Delete and backspace delete the selection, escape drops it, and the arrow keys nudge it by
	 * a pixel, or by a cell when it holds tiles.
	 */
	@Override
	public void keyPressed(KeyEvent e)
	{
		int stepX = current != null && current.containsTiles() ? model.getTileWidth() : 1;
		int stepY = current != null && current.containsTiles() ? model.getTileHeight() : 1;

		switch(e.getKeyCode())
		{
			case KeyEvent.VK_DELETE:
			case KeyEvent.VK_BACK_SPACE:
				deleteSelection();
				break;
			case KeyEvent.VK_ESCAPE:
				deselect();
				break;
			case KeyEvent.VK_LEFT:
				move(-stepX, 0, true, true);
				break;
			case KeyEvent.VK_RIGHT:
				move(stepX, 0, true, true);
				break;
			case KeyEvent.VK_UP:
				move(0, -stepY, true, true);
				break;
			case KeyEvent.VK_DOWN:
				move(0, stepY, true, true);
				break;
			default:
				return;
		}

		e.consume();
	}

	@Override
	public void keyReleased(KeyEvent e)
	{
	}

	@Override
	public void keyTyped(KeyEvent e)
	{
	}
}
