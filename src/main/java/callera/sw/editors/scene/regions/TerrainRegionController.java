/*
 * Turns mouse and keyboard input into new terrain regions while the designer's add-terrain-region
 * mode is on. Box and circle tools use a press-drag-release rubber band, kept normalised and
 * squared for circles or while Shift is held. The polygon tool collects vertices one release at a
 * time and closes on a release near the first vertex or a double click. Each finished shape
 * becomes an AddTerrainRegion edit that is applied, committed to the undo manager and then
 * selected after switching to the select tool. Positions come from the designer's current mouse
 * position rather than from the event, and the public getters hand out the live objects for
 * rendering.
 */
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
import callera.sw.editors.scene.undo.region.AddTerrainRegion;

public final class TerrainRegionController implements KeyListener, MouseListener, MouseMotionListener
{
	private static final Logger log = Logger.getLogger(TerrainRegionController.class);
	
	private final EditorSceneModel model;
	private final Designer parent;	
	/**
	 * True while Shift is held; it forces the rubber band into a square.
	 */
	private boolean snap = false;	
	
	//Rubber Band Variables
	private final Rectangle rubberBand = new Rectangle(0, 0, 1, 1);
	/**
	 * Fixed corner where the drag began; rubberBand is rebuilt from this point and rubberBandEnd.
	 */
	private final Point rubberBandStart = new Point(0, 0);	
	/**
	 * Moving corner under the cursor.
	 */
	private final Point rubberBandEnd = new Point(0, 0);	
	private boolean usingRubberband = false;	
	/**
	 * Rubber band bounds before the latest drag step, kept so the area it used to cover gets
	 * repainted.
	 */
	private final Rectangle dirtyOld = new Rectangle(0, 0, 1, 1);
	/**
	 * Scratch rectangle holding the area to repaint around the polygon preview.
	 */
	private final Rectangle pRect = new Rectangle(0, 0, 1, 1);	
	
	//Poly Variables
	private ArrayList<Point> pgonTemp;	
	private boolean addingPoly = false;
	/**
	 * Last cursor point seen while building a polygon; the preview line ends here.
	 */
	private final Point mousePoint = new Point(0, 0);
	/**
	 * First vertex of the current polygon; a release within two pixels of it closes the shape.
	 */
	private Point polyStart = new Point(0, 0);
	
	public TerrainRegionController(UndoFactory undoFactory, Designer parent, EditorSceneModel model, Rectangle cursor)
	{
		this.parent = parent;		
		this.model = model;
	}
	
	@Override
	public void keyTyped(KeyEvent e) { }
	
	@Override
	public void mousePressed(MouseEvent e)
	{
		if(parent.usingAddTerrainRegion())
		{
			int x = parent.getMousePosition().x;
			int y = parent.getMousePosition().y;
			
			//Rubberband Area
			if(!parent.usingTool(Tools.Tool.POLY_TERRAIN))
			{
				startUsingRubberBand(x, y);
			}
		}
	}
	
	@Override
	public void mouseReleased(MouseEvent e)
	{
		if(parent.usingAddTerrainRegion())
		{
			//Poly Region New Addition Controls
			if(parent.usingTool(Tools.Tool.POLY_TERRAIN))
			{
				int x = parent.getMousePosition().x;
				int y = parent.getMousePosition().y;
				
				// The first release starts a polygon, with that point as its first vertex.
				if(!addingPoly)
				{
					log.debug("Mouse released - starting new polygon");
					startAddingPoly(x, y);
				}
				else if(new Rectangle(polyStart.x - 2, polyStart.y - 2, 5, 5).contains(new Point(x, y)))
				{
					endAddingPoly();
				}
				else if(e.getClickCount() < 2)
				{
					log.debug("Mouse released - adding point to polygon");
					addPointToPoly(x, y);
				}
				else
				{
					endAddingPoly();
				}
			}
			
			//Rubberband Selector Controls
			else
			{		
				if(usingRubberband)
				{					
					parent.clearStatus();
					endRubberBandGesture(parent.getMousePosition().x, parent.getMousePosition().y);
				}
			}
			
		}
	}
	
	@Override
	public void mouseDragged(MouseEvent e)
	{
		if(parent.usingAddTerrainRegion())
		{	
			int x = parent.getMousePosition().x;
			int y = parent.getMousePosition().y;
			
			//Rubber Band Selector
			if(usingRubberband)
			{
				updateRubberBand(x, y);
				// Scrolls the canvas so the dragged corner stays in view.
				parent.scrollRectToVisible(new Rectangle(rubberBandEnd));
				parent.displayTerrainRegionInfo(rubberBand.x, rubberBand.y, rubberBand.width, rubberBand.height);
			}
		}
	}
	
	@Override
	public void mouseMoved(MouseEvent e)
	{
		if(parent.usingAddTerrainRegion())
		{
			int x = parent.getMousePosition().x;
			int y = parent.getMousePosition().y;		
			
			//Poly Shape Construction
			int mx = (int) (model.getCanvas().getViewport().getMousePosition().x / parent.getZoomScale());
			int my = (int) (model.getCanvas().getViewport().getMousePosition().y / parent.getZoomScale());			
			int scrollX = 0;
			int scrollY = 0;
			
			if(addingPoly)
			{
				updateActivePoly(x, y);
				
				Rectangle bounds = model.getCanvas().getViewport().getBounds();
				
				// Within 20 pixels of a viewport edge, the target point is pushed 25 pixels
				// outward so scrollRectToVisible scrolls that way; with bounds x 0 and width 800,
				// mx 790 > 780 gives scrollX 25. Later checks win, so if both horizontal tests
				// hold, -25 is used.
				if(mx > bounds.getX() + bounds.getWidth() - 20)
				{
					scrollX = 25;
				}
				
				if(mx < bounds.getX() + 20)
				{
					scrollX = -25;
				}
				
				if(my > bounds.getY() + bounds.getHeight() - 20)
				{
					scrollY = 25;
				}
				
				if(my < bounds.getY() + 20)
				{
					scrollY = -25;
				}
				
				parent.scrollRectToVisible(new Rectangle(new Point(x + scrollX, y + scrollY)));
			}
		}
	}

	@Override
	public void keyPressed(KeyEvent e)
	{
		if(parent.usingAddTerrainRegion())
		{
			// Every key press in this mode sets snap, true only for Shift, so pressing another key
			// while Shift is held turns snapping off.
			snap = e.getKeyCode() == KeyEvent.VK_SHIFT;
		}
	}

	@Override
	public void keyReleased(KeyEvent e)
	{
		if(parent.usingAddTerrainRegion())
		{
			if(e.getKeyCode() == KeyEvent.VK_SHIFT)
			{
				snap = false;
			}
		}
	}
	
	/////////////////////////////////////////////////////////////////
	//RUBBER BAND/////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////
	
	private void startUsingRubberBand(int x, int y)
	{
		// A zero-size band at the press point; a release without dragging leaves it empty.
		usingRubberband = true;
		rubberBandStart.setLocation(x, y);
		rubberBandEnd.setLocation(rubberBandStart);
		rubberBand.setLocation(rubberBandStart);
		rubberBand.setSize(0, 0);			
		log.debug("Start Create Terrain Region.");
	}
	
	private void endRubberBandGesture(int x, int y)
	{	
		// Tested before the final refresh, so the size comes from the last drag update; a click
		// without a drag creates nothing.
		boolean createdTerrainRegion = rubberBand.width != 0 && rubberBand.height != 0;
		
		rubberBandEnd.setLocation(x, y);
		refreshRubberBand();
		
		if(createdTerrainRegion)
		{
			// Corners in the order top-left, bottom-left, bottom-right, top-right, used only by
			// the last branch.
			ArrayList<Point> points = new ArrayList<Point>();
			points.add(new Point(rubberBand.x, rubberBand.y));
			points.add(new Point(rubberBand.x, rubberBand.y + rubberBand.height));
			points.add(new Point(rubberBand.x + rubberBand.width, rubberBand.y + rubberBand.height));
			points.add(new Point(rubberBand.x + rubberBand.width, rubberBand.y));		
			
			// Each branch applies the edit with redo, records it for undo, switches to the select
			// tool and selects the new region by its ID; circle and box pass the rectangle, other
			// tools pass the four corners.
			if(parent.usingTool(Tools.Tool.CIRCLE_TERRAIN))
			{				
				AddTerrainRegion edit = new AddTerrainRegion(rubberBand, model, parent);
                edit.redo();
                parent.getUndoManager().commitEdit(edit);
                parent.useTool(Tools.Tool.SELECT);
                parent.getSelectionController().selectTerrainRegion(edit.getTerrainRegionID());
			}
			else if(parent.usingTool(Tools.Tool.BOX_TERRAIN))
			{
				AddTerrainRegion edit = new AddTerrainRegion(rubberBand, model, parent);
                edit.redo();
                parent.getUndoManager().commitEdit(edit);
                parent.useTool(Tools.Tool.SELECT);
                parent.getSelectionController().selectTerrainRegion(edit.getTerrainRegionID());
			}
			else
			{
				AddTerrainRegion edit = new AddTerrainRegion(points, model, parent);
                edit.redo();
                parent.getUndoManager().commitEdit(edit);
                parent.useTool(Tools.Tool.SELECT);
                parent.getSelectionController().selectTerrainRegion(edit.getTerrainRegionID());
			}
		}
		else
		{
			log.warn("Did not create Terrain Region: 0 dimensions");
		}
		
		usingRubberband = false;
		// The band still holds its final bounds here, so this repaint clears the preview drawn
		// there.
		parent.repaintWithTolerance(rubberBand);
		
		log.debug("End Terrain Region Creation.");
	}
	
	private void updateRubberBand(int x, int y)
	{				
		dirtyOld.setBounds(rubberBand);
		rubberBandEnd.setLocation(x, y);
		refreshRubberBand();
		
		// Repainting both the old and the new bounds erases the previous outline when the band
		// shrinks.
		parent.repaintWithTolerance(dirtyOld);
		parent.repaintWithTolerance(rubberBand);
		
		log.debug("Terrain Region Dragging.");
	}
	
	private void refreshRubberBand()
	{
		// In normal mode the rectangle takes the smaller coordinate on each axis: start (50,50)
		// and end (20,80) give location (20,50) and size 30x30.
		int width = Math.abs(rubberBandStart.x - rubberBandEnd.x);
		int height = Math.abs(rubberBandStart.y - rubberBandEnd.y);		
		
		if(!parent.usingTool(Tools.Tool.CIRCLE_TERRAIN) && !snap)
		{
			boolean toLeft = rubberBandStart.x > rubberBandEnd.x;
			boolean toTop = rubberBandStart.y > rubberBandEnd.y;
			
			if(toLeft && toTop)
			{
				rubberBand.setLocation(rubberBandEnd.x, rubberBandEnd.y);
			}				
			else if(toLeft)
			{
				rubberBand.setLocation(rubberBandEnd.x, rubberBandStart.y);
			}				
			else if(toTop)
			{
				rubberBand.setLocation(rubberBandStart.x, rubberBandEnd.y);
			}				
			else
			{
				rubberBand.setLocation(rubberBandStart);
			}
			
			rubberBand.setSize(width, height);
			return;
		}
		
		//if shift/circle used
		int max = Math.max(width, height);		
		width = height = max;		
		
		boolean toLeft = rubberBandStart.x > rubberBandEnd.x;
		boolean toTop = rubberBandStart.y > rubberBandEnd.y;
		
		if(toLeft && toTop)
		{
			rubberBand.setLocation(rubberBandStart.x - max, rubberBandStart.y - max);
		}				
		else if(toLeft)
		{
			rubberBand.setLocation(rubberBandStart.x - max, rubberBandStart.y);
		}				
		else if(toTop)
		{
			rubberBand.setLocation(rubberBandStart.x, rubberBandStart.y - max);
		}				
		else
		{
			rubberBand.setLocation(rubberBandStart);
		}
		
		rubberBand.setSize(width, height);
	}

	/////////////////////////////////////////////////////////////////
	// ACCESSORS & UPDATERS/////////////////////////////////////////
	/////////////////////////////////////////////////////////////////
	
	public boolean isRubberbandActive()
	{
		return usingRubberband;
	}
	
	public Rectangle getRubberBand()
	{
		// Returns the live rectangle, which later drag steps change in place.
		return rubberBand;
	}
	
	public Point getRubberBandStart()
	{
		return rubberBandStart;
	}
	
	public Point getRubberBandEnd()
	{
		return rubberBandEnd;
	}
	
	/////////////////////////////////////////////////////////////////
	// POLY CONSTRUCTION METHODS ////////////////////////////////////
	/////////////////////////////////////////////////////////////////
		
	private void startAddingPoly(int x, int y)
	{
		Point p = new Point(x, y);
		addingPoly = true;
		
		// A fresh list each time, so the previous polygon's list is left unchanged.
		pgonTemp = new ArrayList<Point>();
		pgonTemp.add(p);
		updateActivePoly(x, y);
		
		// polyStart refers to the same Point object as the first vertex.
		polyStart = p;
	}
	
	private void addPointToPoly(int x, int y)
	{
		Point p = new Point(x, y);
		pgonTemp.add(p);
		updateActivePoly(x, y);
	}
	
	private void endAddingPoly()
	{
		// Bounding box of all vertices, used only to repaint the area the polygon preview covered.
		int lowX = Integer.MAX_VALUE;
		int lowY = Integer.MAX_VALUE;
		int highX = 0;
		int highY = 0;		
		
		Polygon pgon = new Polygon();
		
		for(Point p : pgonTemp)
		{
			int x = p.x;
			int y = p.y;
			
			if(x < lowX)
			{
				lowX = x;
			}
			
			if(y < lowY)
			{
				lowY = y;
			}
			
			if(x > highX)
			{
				highX = x;
			}
			
			if(y > highY)
			{
				highY = y;
			}			
			
			pgon.addPoint(x, y);
		}		
		
		pRect.x = lowX;
		pRect.y = lowY;
		pRect.width = highX - lowX;
		pRect.height = highY - lowY;
		
		// Three or more vertices make a region; with fewer, the points are discarded.
		if(pgonTemp.size() > 2)
		{
			log.debug("Created Region");		
			
			AddTerrainRegion edit = new AddTerrainRegion(pgonTemp, model, parent);
            edit.redo();
            parent.getUndoManager().commitEdit(edit);
            parent.useTool(Tools.Tool.SELECT);
            parent.getSelectionController().selectTerrainRegion(edit.getTerrainRegionID());
		}
		else
		{
			pgonTemp = null;
			log.warn("Did not create Region: 0 dimensions");
		}
		
		addingPoly = false;
		polyStart = null;
		
		log.debug("lowx: " + pRect.x + " width: " + pRect.width);
		parent.repaintWithTolerance(pRect);
	}
	
	public ArrayList<Point> getActivePoly()
	{
		return pgonTemp;
	}
	
	private void updateActivePoly(int x, int y)
	{
		// The box starts from the previous mouse point, before it is updated below, and the new
		// one, so the repaint covers the stale preview line and the new preview line.
		int lowX = Math.min(mousePoint.x, x);
		int highX = Math.max(mousePoint.x, x);
		int lowY = Math.min(mousePoint.y, y);
		int highY = Math.max(mousePoint.y, y);
		
		// Extends the box over every vertex so all preview edges lie inside the repainted area.
		for(Point p : pgonTemp)
		{
			if(p.x < lowX)
			{
				lowX = p.x;
			}
			
			if(p.y < lowY)
			{
				lowY = p.y;
			}
			
			if(p.x > highX)
			{
				highX = p.x;
			}
			
			if(p.y > highY)
			{
				highY = p.y;
			}			
		}
		
		pRect.x = lowX;
		pRect.y = lowY;
		pRect.width = highX - lowX;
		pRect.height = highY - lowY;
		
		// Kept for the renderer's trailing preview line and as the old point for the next update.
		mousePoint.x = x;
		mousePoint.y = y;
		
		parent.repaintWithTolerance(pRect);
	}
	
	public boolean isAddingPoly()
	{
		return addingPoly;
	}
	
	public Point getMousePoint()
	{
		return mousePoint;
	}
	
	/////////////////////////////////////////////////////////////////
	// EVENT DISPATCHING ////////////////////////////////////////
	/////////////////////////////////////////////////////////////////
	
	@Override
	public void mouseEntered(MouseEvent e) { }

	@Override
	public void mouseExited(MouseEvent e) { }

	@Override
	public void mouseClicked(MouseEvent e) { }
}
