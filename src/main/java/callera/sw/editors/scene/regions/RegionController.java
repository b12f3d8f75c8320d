package callera.sw.editors.scene.regions;

import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import callera.sw.editors.scene.Designer;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.scene.Tools;
import callera.sw.editors.scene.undo.UndoFactory;
import callera.sw.editors.scene.undo.region.AddRegion;

/**
 * Controller class for editing regions
 */
public final class RegionController implements KeyListener, MouseListener, MouseMotionListener
{
	private static final Logger log = Logger.getLogger(RegionController.class);
	
	// ========================================================================
	// == Instance Variables
	// ========================================================================

	/** The model that holds the data that is being modified */
	private final EditorSceneModel model;
	
	/** The scene designer that will receive actions from the controller */
	private final Designer parent;

	/** true if the region should be snapped to a square */
	private boolean snap = false;
	
	// -- Rubberband --
	
	/* The rubberband shape */
	private final Rectangle rubberBand = new Rectangle(0, 0, 1, 1);
	
	/** The rubberband start point */
	private final Point rubberBandStart = new Point(0, 0);
	
	/** The rubberband end point */
	private final Point rubberBandEnd = new Point(0, 0);
	
	/** true if the region is being dragged */
	private boolean usingRubberband = false;
	
	// -- Polygon --
	
	/** The dirty rectangle to repaint with */
	private final Rectangle dirtyOld = new Rectangle(0, 0, 1, 1); 

	/** The polygon dirty rectangle to paint with */
	private final Rectangle pRect = new Rectangle(0, 0, 1, 1); 

	/** The polygon point collection */
	private ArrayList<Point> pgonTemp;

	/** true if user is adding to the polygon. false if not editing */
	private boolean addingPoly = false;

	/** The mouse point for poly */
	private final Point mousePoint = new Point(0, 0);

	/** The poly starting point */
	private Point polyStart = new Point(0, 0);

	// ========================================================================
	// == Constructor
	// ========================================================================
	
	/**
	 * Create a new scene region editor
	 * <p>
	 * @param undoFactory The undo factory that is used for building undoables.
	 * @param parent The parent scene designer that uses this controller.
	 * @param model The model that holds all the regions that are being edited.
	 * @param cursor The cursor rectangle.
	 */
	public RegionController(UndoFactory undoFactory, Designer parent,
			EditorSceneModel model, Rectangle cursor) 
	{
		this.parent = parent;
		this.model = model;
	}

	// ========================================================================
	// == Mouse Events
	// ========================================================================
	
	@Override
	public void mousePressed(MouseEvent e) 
	{
		// Check if the region brush is active
		if (!parent.usingAddRegion()) 
		{
			return;
		}
		
		// Get the mouse position in tile coordinates
		int x = parent.getMousePosition().x;
		int y = parent.getMousePosition().y;

		// If the poly tool is not selected, start a rubber band gesture
		if (!parent.usingTool(Tools.Tool.POLY_REGION)) 
		{
			// The polygon tool places vertices on release. Every other region tool starts a rubber
			// band on press.
			startUsingRubberBand(x, y);
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) 
	{
		// Check if the region brush is active
		if (!parent.usingAddRegion()) 
		{
			return;
		}

		/*
		 * MODE : Creating a polygon region ------------
		 */

		if (parent.usingTool(Tools.Tool.POLY_REGION)) 
		{
			// Get the mouse position in tile coordinates
			int x = parent.getMousePosition().x;
			int y = parent.getMousePosition().y;
			
			
			/* If not currently adding, start adding vertices. */
			if (!addingPoly) 
			{
				log.debug("Mouse released - starting new polygon");
				startAddingPoly(x, y);			
			} 
			else 
			{
				/* Else if the click is in tolerance of start point, close the poly. */
				if (new Rectangle(polyStart.x - 2, polyStart.y - 2, 5, 5)
						.contains(new Point(x, y))) 
				{
					// The box spans start ±2 in each axis, e.g. 8..12 for a start x of 10, so a
					// release that close to the first vertex closes the shape.
					endAddingPoly();
				} 
				
				/* Else if the click count is above 1, it is a double-click so end the poly. */
				else if (e.getClickCount() < 2) 
				{
					log.debug("Mouse released - adding point to polygon");
					// Each single-click release adds a vertex.
					addPointToPoly(x, y);
				} 
				else 
				{
					// The first click of a double-click was already added as a vertex on its
					// release, so the end point is in the list before closing.
					endAddingPoly();
				}
			}

		} 
		else if (usingRubberband) 
		{
			
			parent.clearStatus();
			endRubberBandGesture(parent.getMousePosition().x,
					parent.getMousePosition().y);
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

	@Override
	public void mouseExited(MouseEvent e) 
	{
		
	}

	@Override
	public void mouseDragged(MouseEvent e) 
	{
		// Check if the region brush is active
		if (!parent.usingAddRegion()) 
		{
			return;
		}

		int x = parent.getMousePosition().x;
		int y = parent.getMousePosition().y;

		if (usingRubberband) 
		{
			updateRubberBand(x, y);
			// Keeps the dragged corner scrolled into view.
			parent.scrollRectToVisible(new Rectangle(rubberBandEnd));
			parent.displayRegionInfo(rubberBand.x, rubberBand.y,
					rubberBand.width, rubberBand.height);
		}
	}

	@Override
	public void mouseMoved(MouseEvent e) 
	{
		// Check if the region brush is active
		if (!parent.usingAddRegion()) 
		{
			return;
		}
		
		// Get the model cursor position
		int x = parent.getMousePosition().x;
		int y = parent.getMousePosition().y;
		 
		int mx = (int) (model.getCanvas().getViewport().getMousePosition().x / parent.getZoomScale());
		int my = (int) (model.getCanvas().getViewport().getMousePosition().y / parent.getZoomScale());
		int scrollX = 0, scrollY = 0;

		if (addingPoly) 
		{
			updateActivePoly(x, y);

			Rectangle bounds = model.getCanvas().getViewport().getBounds();

			// Within 20 units of a viewport edge, the scroll target is pushed 25 units past the
			// mouse, so the view follows while vertices are placed. If the viewport is narrower
			// than 40, the later check wins.
			if (mx > bounds.getX() + bounds.getWidth() - 20.0)
			{
				scrollX = 25;
			}

			if (mx < (bounds.getX() + 20.0)) 
			{
				scrollX = -25;
			}

			if (my > bounds.getY() + bounds.getHeight() - 20.0)
			{
				scrollY = 25;
			}

			if (my < (bounds.getY() + 20.0)) 
			{
				scrollY = -25;
			}

			parent.scrollRectToVisible(new Rectangle(new Point(x + scrollX,
					y + scrollY)));
		}
	}

	// ========================================================================
	// == Key Events
	// ========================================================================
	
	@Override
	public void keyPressed(KeyEvent e) 
	{
		if (!parent.usingAddRegion())
		{
			return;
		}

		// Only Shift turns snapping on. Pressing any other key while Shift is held turns it off.
		snap = e.getKeyCode() == KeyEvent.VK_SHIFT;
	}

	@Override
	public void keyReleased(KeyEvent e) 
	{
		if (!parent.usingAddRegion()) 
		{
			return;
		}

		if (e.getKeyCode() == KeyEvent.VK_SHIFT) 
		{
			snap = false;
		}
	}

	@Override
	public void keyTyped(KeyEvent e) 
	{
	
	}

	// ========================================================================
	// == Rubberband Events
	// ========================================================================
	
	/**
	 * Start using the rubberband.
	 * <p>
	 * @param x The starting x coordinate.
	 * @param y The starting y coordinate.
	 */
	private void startUsingRubberBand(int x, int y) 
	{
		usingRubberband = true;
		
		rubberBandStart.setLocation(x, y);
		rubberBandEnd.setLocation(rubberBandStart);
		rubberBand.setLocation(rubberBandStart);
		// A new gesture starts with zero size, so a press and release without a drag creates
		// nothing.
		rubberBand.setSize(0, 0);

		log.debug("Start Create Region.");
	}

	/**
	 * Stop using the rubber band and commit the undo.
	 * <p>
	 * @param x The ending x coordinate.
	 * @param y The ending y coordinate.
	 */
	private void endRubberBandGesture(int x, int y) 
	{
		// The size is read before the final update below, so it reflects the last drag event, not
		// the release point.
		boolean createdRegion = !(rubberBand.width == 0 || rubberBand.height == 0);

		rubberBandEnd.setLocation(x, y);
		refreshRubberBand();

		if (createdRegion) 
		{
			log.debug("Created Region");

			ArrayList<Point> points = new ArrayList<Point>();
			points.add(new Point(rubberBand.x, rubberBand.y));
			// Corners in order: top-left, bottom-left, bottom-right, top-right.
			points.add(new Point(rubberBand.x, rubberBand.y + rubberBand.height));
			points.add(new Point(rubberBand.x + rubberBand.width, rubberBand.y + rubberBand.height));
			points.add(new Point(rubberBand.x + rubberBand.width, rubberBand.y));

			if (parent.usingTool(Tools.Tool.CIRCLE_REGION)) 
			{
				AddRegion edit = new AddRegion(rubberBand, model, parent);
		        // Apply the edit, record it for undo, then switch to selection and select the new
		        // region.
		        edit.redo();
		        parent.getUndoManager().commitEdit(edit);
		        parent.useTool(Tools.Tool.SELECT);
		        parent.getSelectionController().selectRegion(edit.getRegionID());
			} 
			else if (parent.usingTool(Tools.Tool.BOX_REGION)) 
			{
				AddRegion edit = new AddRegion(rubberBand, model, parent);
		        edit.redo();
		        parent.getUndoManager().commitEdit(edit);
		        parent.useTool(Tools.Tool.SELECT);
		        parent.getSelectionController().selectRegion(edit.getRegionID());
			} 
			else 
			{
				AddRegion edit = new AddRegion(points, model, parent);
		        edit.redo();
		        parent.getUndoManager().commitEdit(edit);
		        parent.useTool(Tools.Tool.SELECT);
		        parent.getSelectionController().selectRegion(edit.getRegionID());
			}
		} 
		else 
		{
			log.warn("Did not create Region: 0 dimensions");
		}

		usingRubberband = false;
		// Repaint the band's last area so its outline is erased.
		parent.repaintWithTolerance(rubberBand);
		log.debug("End Region Creation.");
	}

	/**
	 * Update the rubberband.
	 * <p>
	 * @param x The x coordinate to update to.
	 * @param y The y coordinate to update to.
	 */
	private void updateRubberBand(int x, int y) 
	{
		// Copy the old bounds before refreshing so both the old and the new areas are repainted.
		// Without this a stale outline remains.
		dirtyOld.setBounds(rubberBand);
		rubberBandEnd.setLocation(x, y);
		refreshRubberBand();
		parent.repaintWithTolerance(dirtyOld);
		parent.repaintWithTolerance(rubberBand);
		log.debug("Region Dragging.");
	}

	/**
	 * Update the rubberband based on the start and end points.
	 */
	private void refreshRubberBand() 
	{
		// Normalises the band to a top-left origin with non-negative size whatever the drag
		// direction. For example, start (10,10) and end (4,16) give location (4,10) and size 6x6.
		int width = Math.abs(rubberBandStart.x - rubberBandEnd.x);
		int height = Math.abs(rubberBandStart.y - rubberBandEnd.y);

		if (parent.usingTool(Tools.Tool.CIRCLE_REGION) || snap) 
		{
			// Square mode: the side is the larger of the two spans, anchored at the start and
			// growing toward the end. Start (10,10) and end (4,13) give (4,10) with size 6x6.
			int max = Math.max(width, height);
			width = max;
			height = max;

			boolean toLeft = rubberBandStart.x > rubberBandEnd.x;
			boolean toTop = rubberBandStart.y > rubberBandEnd.y;

			if (toLeft && toTop) 
			{
				rubberBand.setLocation(rubberBandStart.x - max, rubberBandStart.y - max);
			} 
			else if (toLeft) 
			{
				rubberBand.setLocation(rubberBandStart.x - max, rubberBandStart.y);
			} 
			else if (toTop) 
			{
				rubberBand.setLocation(rubberBandStart.x, rubberBandStart.y - max);
			} 
			else 
			{
				rubberBand.setLocation(rubberBandStart);
			}

			rubberBand.setSize(width, height);
		} 
		else 
		{
			boolean toLeft = rubberBandStart.x > rubberBandEnd.x;
			boolean toTop = rubberBandStart.y > rubberBandEnd.y;

			if (toLeft && toTop) 
			{
				rubberBand.setLocation(rubberBandEnd.x, rubberBandEnd.y);
			} 
			else if (toLeft)
			{
				rubberBand.setLocation(rubberBandEnd.x, rubberBandStart.y);
			} 
			else if (toTop) 
			{
				rubberBand.setLocation(rubberBandStart.x, rubberBandEnd.y);
			} 
			else 
			{
				rubberBand.setLocation(rubberBandStart);
			}

			rubberBand.setSize(width, height);
		}
	}

	/**
	 * Get true if rubberband is being used.
	 * <p>
	 * @return true if in use, false otherwise.
	 */
	public boolean isRubberbandActive()
	{
		// These getters return the live objects, so callers see every later change.
		return usingRubberband;
	}

	/**
	 * Get the rubberband shape.
	 * <p>
	 * @return The rubberband shape.
	 */
	public Rectangle getRubberBand()
	{ 
		return rubberBand; 
	}
	
	/**
	 * Get the rubberband start point.
	 * <p>
	 * @return The rubberband start point.
	 */
	public Point getRubberBandStart() 
	{ 
		return rubberBandStart; 
	}
	
	/**
	 * Get the rubberband end point.
	 * <p>
	 * @return The rubberband end point.
	 */
	public Point getRubberBandEnd() 
	{ 
		return rubberBandEnd; 
	}

	// ========================================================================
	// == Polygon Events
	// ========================================================================
	
	/**
	 * Start adding points to the polygon.
	 * <p>
	 * @param x The x coordinate.
	 * @param y The y coordinate.
	 */
	private void startAddingPoly(int x, int y) 
	{
		Point p = new Point(x, y);

		addingPoly = true;
		// A fresh list for each polygon. The first vertex doubles as the closing target.
		pgonTemp = new ArrayList<Point>();
		pgonTemp.add(p);
		updateActivePoly(x, y);
		// polyStart is the same Point as the first vertex.
		polyStart = p;
	}

	/**
	 * Add a point to the temporary polygon.
	 * <p>
	 * @param x The x coordinate.
	 * @param y The y coordinate.
	 */
	private void addPointToPoly(int x, int y) 
	{
		Point p = new Point(x, y);

		pgonTemp.add(p);
		updateActivePoly(x, y);
	}

	/**
	 * End the polygon and commit an undo.
	 */
	private void endAddingPoly() 
	{
		// Bounding box of all vertices, used to repaint the area the preview covered.
		int lowX = Integer.MAX_VALUE;
		int lowY = Integer.MAX_VALUE;
		int highX = 0;
		int highY = 0;

		Polygon pgon = new Polygon();
		int x, y;
		for (Point p : pgonTemp) 
		{
			x = p.x;
			y = p.y;

			if (x < lowX) 
			{
				lowX = x;
			}

			if (y < lowY) 
			{
				lowY = y;
			}

			if (x > highX) 
			{
				highX = x;
			}

			if (y > highY) 
			{
				highY = y;
			}

			pgon.addPoint(x, y);
		}

		pRect.x = lowX;
		pRect.y = lowY;
		pRect.width = highX - lowX;
		pRect.height = highY - lowY;

		// At least three vertices are needed for an area. With fewer, the points are dropped and
		// nothing is committed.
		if (pgonTemp.size() > 2) 
		{
			log.debug("Created Region");
			AddRegion edit = new AddRegion(pgonTemp, model, parent);
	        edit.redo();
	        parent.getUndoManager().commitEdit(edit);
	        parent.useTool(Tools.Tool.SELECT);
	        parent.getSelectionController().selectRegion(edit.getRegionID());
		} 
		else 
		{
			pgonTemp = null;
			log.warn("Did not create Region: 0 dimensions");
		}

		addingPoly = false;
		// polyStart is only read while addingPoly is true, and a new one is set before the next
		// polygon begins.
		polyStart = null;

		log.debug("lowx: " + pRect.x + " width: " + pRect.width);
		parent.repaintWithTolerance(pRect);
	}

	/**
	 * Get the temporary polygon points.
	 * <p>
	 * @return The polygon points, null if no polygon exists.
	 */
	public ArrayList<Point> getActivePoly() 
	{ 
		return pgonTemp; 
	}

	/**
	 * Update the temporary polygon.
	 * <p>
	 * @param x The new mouse x coordinate.
	 * @param y The new mouse y coordinate.
	 */
	private void updateActivePoly(int x, int y) 
	{
		// Seeding with the previous mouse point keeps the end of the last preview segment inside
		// the repaint area. The new point is stored only afterwards.
		int lowX = mousePoint.x;
		int highX = mousePoint.x;
		int lowY = mousePoint.y;
		int highY = mousePoint.y;

		for (Point p : pgonTemp) 
		{
			if (p.x < lowX) 
			{
				lowX = p.x;
			}

			if (p.y < lowY) 
			{
				lowY = p.y;
			}

			if (p.x > highX) 
			{
				highX = p.x;
			}

			if (p.y > highY) 
			{
				highY = p.y;
			}
		}

		pRect.x = lowX;
		pRect.y = lowY;
		pRect.width = highX - lowX;
		pRect.height = highY - lowY;

		mousePoint.x = x;
		mousePoint.y = y;

		parent.repaintWithTolerance(pRect);
	}

	/**
	 * Get true if a polygon is being edited.
	 * <p>
	 * @return true if editing, false otherwise.
	 */
	public boolean isAddingPoly() 
	{ 
		return addingPoly; 
	}

	/**
	 * Get the mouse point.
	 * <p>
	 * @return The mouse point.
	 */
	public Point getMousePoint() 
	{ 
		return mousePoint; 
	}
}
