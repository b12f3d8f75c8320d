/*
 * Turns mouse and key events on the scene designer into tile and actor edits for the pencil, fill
 * and rectangle tools. A press starts a pencil gesture, each drag adds edits to it, and the
 * release ends it and commits it to the parent's undo manager as one step. A fill is built and
 * committed in a single press, and a rectangle fill is committed on release. Mouse points are
 * converted to the working layer's local pixels first, and previousLocation links one event to the
 * next so that drags draw connected lines. setCursorPos keeps the shared highlight rectangle
 * snapped to the tile grid, the snap grid or the dragged rectangle.
 */
package callera.sw.editors.scene.pencil;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

import callera.core.lib.scene.LayerBase;
import callera.sw.data.EditableTile;
import callera.sw.editors.scene.Designer;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.scene.Tools.Tool;
import callera.sw.editors.scene.palette.ActorBrush;
import callera.sw.editors.scene.palette.TileBrush;
import callera.sw.editors.scene.undo.DragPlaceActors;
import callera.sw.editors.scene.undo.DragPlaceTiles;
import callera.sw.editors.scene.undo.FloodFill;
import callera.sw.editors.scene.undo.PlaceActors;
import callera.sw.editors.scene.undo.PlaceTiles;
import callera.sw.editors.scene.undo.RectangleFill;
import callera.sw.editors.scene.undo.UndoFactory;

public final class PencilController implements KeyListener, MouseListener, MouseMotionListener
{
	
private final EditorSceneModel model;
private final Designer parent;
/**
 * Highlight rectangle in pixels, handed in by the caller and changed in place by setCursorPos.
 */
private final Rectangle cursor;
private final UndoFactory undoFactory;

/**
 * Non-null only from the start of a pencil tile stroke until release; placeTile dereferences it,
 * so it must be begun first.
 */
private DragPlaceTiles tileDragGesture;
private DragPlaceActors actorDragGesture;

/**
 * Layer-local pixel position of the last press or drag, used as the start of the next drag
 * segment.
 */
private final Point previousLocation;
/**
 * Layer-local pixel point of the last pencil tile press or drag; a shift-click draws a line from
 * here.
 */
private Point lastTileLocation;
/**
 * Tile coordinates of a rectangle drag: left is the anchor corner from the press, right follows
 * the mouse. Null when no rectangle is being dragged.
 */
private Pair<Point,Point> rectangleLocation;
/**
 * Brush pattern offset for the current stroke, computed in beginTileGesture and cleared in
 * endTileGesture.
 */
private Point brushOffset;

public PencilController(UndoFactory undoFactory, Designer parent, EditorSceneModel model, Rectangle cursor)
{
	this.undoFactory = undoFactory;
	this.parent = parent;
	this.model = model;
	this.cursor = cursor;
	previousLocation = new Point();
}

/**
 * brushOffset is the brush size minus the tile index mod that size, so it is always between 1 and
 * the size. Example: a brush 3 wide at column 7 gives 3 - (7 % 3) = 2, and 7 + 2 is a multiple of
 * 3.
 */
private void beginTileGesture(int x, int y)
{
	tileDragGesture = new DragPlaceTiles();
	
	TileBrush b = (TileBrush) parent.getBrush();
	int tx = (x / model.getTileWidth());
	int ty = (y / model.getTileHeight());		
	brushOffset = new Point(b.getWidth() - (tx % b.getWidth()), b.getHeight() - (ty % b.getHeight()));	
}

/**
 * Does nothing if no stroke was started. It clears both fields so the next stroke recomputes its
 * offset.
 */
private void endTileGesture()
{
	if(tileDragGesture == null)
	{
		return;
	}
	
	tileDragGesture.end();
	parent.getUndoManager().commitEdit(tileDragGesture);		
	tileDragGesture = null;
	brushOffset = null;
}

/**
 * getSize() is read before this edit is added, so the first two edits of a stroke stay singular
 * and each later one is made plural.
 */
private void placeTile(int x, int y)
{
	model.makeLayerVisible(parent.getWorkingLayer());
	TileBrush b = (TileBrush) parent.getBrush();	
	PlaceTiles edit = undoFactory.createPlaceTilesAction(parent.getWorkingLayer(), x, y, b, brushOffset, true);
	edit.placeTiles(b);
	
	if(tileDragGesture.getSize() > 1)
	{			
		edit.makePlural();
	}
	
	tileDragGesture.addEdit(edit);
}

/**
 * Adds 1 to the tile's top-left pixel so the point lies inside that tile rather than on its edge.
 */
private void placeTileAt(int row, int column)
{
	int x = column * model.getModel().getTileWidth() + 1;
	int y = row * model.getModel().getTileHeight() + 1;
	placeTile(x, y);
}

/**
 * Integer division maps pixel endpoints to tile rows and columns before the line is drawn in tile
 * space.
 */
private void placeTilesInLine(int x0, int y0, int x1, int y1)
{
	int row0 = y0 / model.getModel().getTileHeight();
	int column0 = x0 / model.getModel().getTileWidth();
	
	int row1 = y1 / model.getModel().getTileHeight();
	int column1 = x1 / model.getModel().getTileWidth();

	placeTilesInLineAt(row0, column0, row1, column1);	
}

/**
 * Steps one tile per column along the longer axis and advances the row when the accumulated error
 * reaches one half. A steep line has rows and columns swapped, and the loop swaps them back when
 * placing. Example: row 0 to 1 and column 0 to 3 gives deltaError 1/3. Tiles go at (0,0) and
 * (0,1), then error 0.67 moves to row 1 and tiles go at (1,2) and (1,3).
 */
private void placeTilesInLineAt(int row0, int column0, int row1, int column1)
{
	boolean steep = Math.abs(row1 - row0) > Math.abs(column1 - column0);
	if (steep)
	{
	    int store = column0;
	    column0 = row0;
	    row0 = store;
	    
	    store = column1;
	    column1 = row1;
	    row1 = store;		    
	}
	
	if (column0 > column1)
	{
		int store = column0;
		column0 = column1;
		column1 = store;
		
		store = row0;
		row0 = row1;
		row1 = store;
	}
	
	// So we loop from column0 to column1, checking row(s) each time.
	int deltaColumn = column1 - column0;
	double error = 0;
	// When both ends are in the same column, 0.0/0 gives NaN. The loop still places that one tile,
	// and NaN never passes the >= 0.5 test.
	double deltaError = ((double) Math.abs(row1 - row0)) / deltaColumn;
	int row = row0;
	int rowStep = row0 < row1 ? 1 : -1;
	for (int column = column0; column <= column1; column++)
	{
	     if (steep)
	     {
	    	 placeTileAt(column, row);
	     }
	     else
	     {
	    	 placeTileAt(row, column);
	     }
	     
	     error += deltaError;
	     if (error >= 0.5)
	     {
	         row += rowStep;
	         error--;
	     }
	}
}

/**
 * Breadth-first, 4-connected fill from the clicked tile across every tile whose contents match it.
 * With overwriteID -1 the region is empty cells; otherwise it is cells holding the same tile ID.
 * Each cell gets its own one-tile PlaceTiles edit, and all of them go into one FloodFill committed
 * as a single undo step.
 */
private void floodFill(int x, int y)
{	
	if(!model.getSceneBounds().contains(new Point(x, y)))
	{
		return;
	}

	FloodFill floodFill = new FloodFill(parent);

	model.makeLayerVisible(parent.getWorkingLayer());
	// Indexed [x][y], width first. A tile is marked when it is queued, so no tile is queued twice.
	boolean[][] seen = new boolean[model.getModel().getWidthInTiles()][model.getModel().getHeightInTiles()];
	List<Point> toFill = new LinkedList<>();
    // Mirrors the size of toFill and drives the loop.
    int listSize = 1;
    int overwriteID = -1;
    
    int tx = (x / model.getTileWidth());
	int ty = (y / model.getTileHeight());
	
	toFill.add(new Point(tx, ty));
	
	if(model.getTileAtActualPoint(parent.getWorkingLayer(), x, y) != null)
	{
		overwriteID = model.getTileAtActualPoint(parent.getWorkingLayer(), x, y).getTile().getID();
	}
	
	seen[tx][ty] = true;
	
	while(listSize > 0)
	{
		Point curr = toFill.remove(0);
		listSize--;
		
		TileBrush b = (TileBrush) parent.getBrush();	
		
		ArrayList<EditableTile> list = new ArrayList<EditableTile>();			
		// The brush pattern is anchored to tile (0,0) of the scene. With a 2x2 brush, tile (5,2)
		// takes brush cell (1,0).
		list.add(b.getTile(curr.x % b.getWidth(), curr.y % b.getHeight()));			
		TileBrush b2 = new TileBrush(1, 1, list);
		
		PlaceTiles edit = undoFactory.createPlaceTilesAction(parent.getWorkingLayer(), (curr.x * model.getTileWidth()), (curr.y * model.getTileHeight()), b2, null, false);
		model.setTileAt(parent.getWorkingLayer(), curr.x, curr.y, b.getTile(curr.x % b.getWidth(), curr.y % b.getHeight()), (short) 0, false);
		edit.makeFill();
		floodFill.addEdit(edit);
		
		if(check(curr.x, curr.y - 1, seen, overwriteID))
		{
			toFill.add(new Point(curr.x, curr.y - 1));
			listSize++;
			seen[curr.x][curr.y - 1] = true;
		}
		
		if(check(curr.x, curr.y + 1, seen, overwriteID))
		{
			toFill.add(new Point(curr.x, curr.y + 1));
			listSize++;
			seen[curr.x][curr.y + 1] = true;
		}
		
		if(check(curr.x - 1, curr.y, seen, overwriteID))
		{
			toFill.add(new Point(curr.x - 1, curr.y));
			listSize++;
			seen[curr.x - 1][curr.y] = true;
		}
		
		if(check(curr.x + 1, curr.y, seen, overwriteID))
		{
			toFill.add(new Point(curr.x + 1, curr.y));
			listSize++;
			seen[curr.x + 1][curr.y] = true;
		}
	}
	
	floodFill.end();
	parent.getUndoManager().commitEdit(floodFill);		
	parent.repaint();
}

/**
 * Accepts a neighbour only if it is inside the tile grid, not yet queued, and matches the start
 * cell: both empty, or both holding a tile with ID oID.
 */
private boolean check(int tx, int ty, boolean[][] seen, int oID)
{
	if(tx < 0 || tx >= model.getModel().getWidthInTiles())
	{
		return false;
	}
	
	if(ty < 0 || ty >= model.getModel().getHeightInTiles())
	{
		return false;
	}
	
	if(seen[tx][ty])
	{
		return false;
	}
	
	if(oID == -1 && model.getTileAtActualPoint(parent.getWorkingLayer(), (tx * model.getTileWidth()), (ty * model.getTileHeight())) != null)
	{
		return false;
	}
	
	if(oID != -1 && model.getTileAtActualPoint(parent.getWorkingLayer(), (tx * model.getTileWidth()), (ty * model.getTileHeight())) == null)
	{
		return false;
	}
	
	if(oID != -1 && oID != model.getTileAtActualPoint(parent.getWorkingLayer(), (tx * model.getTileWidth()), (ty * model.getTileHeight())).getTile().getID())
	{
		return false;
	}
	
	return true;
}

/**
 * Orders the two corners and clamps them to 0..max. Width and height are the differences, and
 * callers treat them as inclusive. Corners (5,2) and (3,4) give Rectangle(3,2,2,2), which covers 3
 * by 3 tiles.
 */
private static Rectangle getRectangle(Pair<Point,Point> pts, int maxX, int maxY)
{
	int x1 = Math.max(0, Math.min((int)pts.getLeft().x, (int)pts.getRight().x));
	int y1 = Math.max(0, Math.min((int)pts.getLeft().y, (int)pts.getRight().y));
	
	int x2 = Math.min(maxX, Math.max((int)pts.getLeft().x, (int)pts.getRight().x));
	int y2 = Math.min(maxY, Math.max((int)pts.getLeft().y, (int)pts.getRight().y));
	
	return new Rectangle(x1, y1, x2 - x1, y2 - y1);
}

/**
 * Returns the point where segment p1-p2 crosses the rectangle's border. It returns null when both
 * ends lie beyond the same side or both are inside. The left, right, top and bottom edges are
 * tried in that order, solving the line's slope for the edge coordinate, and the result is
 * truncated to int.
 */
private static Point getIntersection(Rectangle r, Point p1, Point p2)
{
	float x1 = p1.x;
	float y1 = p1.y;
	float x2 = p2.x;
	float y2 = p2.y;
	
	float minX = r.x;
	float minY = r.y;
	
	float maxX = r.x + r.width;
	float maxY = r.y + r.height;
	
	if((x1 <= minX && x2 <= minX) ||
	   (y1 <= minY && y2 <= minY) ||
	   (x1 >= maxX && x2 >= maxX) ||
	   (y1 >= maxY && y2 >= maxY))
	{
		return null;
	}
	
	if(r.contains(p1) && r.contains(p2))
	{
		return null;
	}
	
	float m = (y2 - y1) / (x2 - x1);
	
	float y = ((m * (minX - x1)) + y1);
	
	if(y > minY &&
	   y < maxY &&
	   (x1 < minX || x2 < minX)) //If coming from the left (top, bottom)?
	{
		return new Point((int)minX, (int)y);
	}
	
	y = ((m * (maxX - x1)) + y1);
	
	if(y > minY &&
	   y < maxY) //If coming from the right (top, bottom)?
	{
		return new Point((int)maxX, (int)y);
	}
	
	float x = (((minY - y1) / m) + x1);
	
	if(x > minX &&
	   x < maxX &&
	   (y1 < minY || y2 < minY)) //If coming from the top (left, right)?
	{
		return new Point((int)x, (int)minY);
	}
	
	x = (((maxY - y1) / m) + x1);
	
	if(x > minX &&
	   x < maxX) //If coming from the bottom (left, right)?
	{
		return new Point((int)x, (int)maxY);
	}
	
	return null;
}

public Rectangle getRectangleLocation()
{
	if(rectangleLocation == null)
	{
		return null;
	}
	
	// The maximum corner is the last tile index in each direction: scene pixel size divided by
	// tile size, minus 1.
	return getRectangle(rectangleLocation, model.getWidth() / model.getTileWidth() - 1, model.getHeight() / model.getTileHeight() - 1);
}

/**
 * Requires a rectangle to be set; it returns the anchor corner itself, not a copy.
 */
public Point getRectangleStartingLocation()
{
	return rectangleLocation.getLeft();	
}

/**
 * Sets every tile of the inclusive rectangle from the brush, or removes the tile where the brush
 * cell is null. Each tile is recorded as a one-tile edit in a single RectangleFill. The offset
 * lines the brush up with the anchor corner: a brush 3 wide starting at x 7 has offset 2, so (7 +
 * 2) % 3 = 0 gives brush column 0 there.
 */
private void rectangleFill()
{
	Rectangle r = getRectangleLocation();
	RectangleFill rectangleFill = new RectangleFill(parent);
	model.makeLayerVisible(parent.getWorkingLayer());
	
	if(!(parent.getBrush() instanceof TileBrush))
	{
		return;
	}
	
	TileBrush b = (TileBrush) parent.getBrush();
	Point startPoint = new Point(this.getRectangleStartingLocation());
	Point offset = new Point(b.getWidth() - (startPoint.x % b.getWidth()), b.getHeight() - (startPoint.y % b.getHeight()));
	
	// Bounds are inclusive because getRectangle stores the width and height as differences.
	for(int y = r.y; y <= r.y + r.height; ++y)
	{
		for(int x = r.x; x <= r.x + r.width; ++x)
		{
			EditableTile t = b.getTile(((x + offset.x) % b.getWidth()), ((y + offset.y) % b.getHeight()));
			
			ArrayList<EditableTile> list = new ArrayList<EditableTile>();			
			list.add(t);	
			TileBrush b2 = new TileBrush(1, 1, list);
			
			PlaceTiles edit = undoFactory.createPlaceTilesAction(parent.getWorkingLayer(), (x * model.getTileWidth()), (y * model.getTileHeight()), b2, null, false);
			
			if(t != null)
			{
				model.setTileAt(parent.getWorkingLayer(), x, y, t, (short) 0, false);
			}
			else
			{
				model.removeTileAt(parent.getWorkingLayer(), x, y);
			}
			
			edit.makeRectangle();
			rectangleFill.addEdit(edit);
		}
	}
	
	rectangleFill.end();
	parent.getUndoManager().commitEdit(rectangleFill);		
	parent.repaint();		
}

/**
 * Creates the point on first use and afterwards updates it in place.
 */
public void setLastTileLocation(int x, int y)
{
	if(lastTileLocation == null)
	{
		lastTileLocation = new Point();
	}
	lastTileLocation.setLocation(x, y);
}

public Point getLastTileLocation()
{
	return lastTileLocation;
}

/**
 * Updates the pair's points in place, so the anchor keeps the same Point object for the whole
 * drag.
 */
public void setRectangleLocation(int x1, int y1, int x2, int y2)
{
	if(rectangleLocation == null)
	{
		rectangleLocation = Pair.of(new Point(), new Point());
	}
	
	rectangleLocation.getLeft().setLocation(x1, y1);
	rectangleLocation.getRight().setLocation(x2, y2);	
}

private void beginActorGesture()
{
	actorDragGesture = new DragPlaceActors();
}

/**
 * An actor gesture is committed only if at least one actor was placed, so a press that placed
 * nothing leaves no undo step.
 */
private void endActorGesture()
{
	if(actorDragGesture == null)
	{
		return;
	}

	actorDragGesture.end();
	
	if(actorDragGesture.getSize() > 0)
	{
		parent.getUndoManager().commitEdit(actorDragGesture);
	}
	
	actorDragGesture = null;
}

/**
 * The last factory argument is true only for the first placement in the gesture. When the factory
 * returns null, nothing is placed or recorded.
 */
private void placeActor(int x, int y)
{
	model.makeLayerVisible(parent.getWorkingLayer());
	ActorBrush b = (ActorBrush) parent.getBrush();
	PlaceActors edit = undoFactory.createPlaceActorsAction(parent.getWorkingLayer(), x, y, b, true, actorDragGesture.getSize() == 0);			
	
	if(edit != null)
	{
		edit.placeActor();
		
		if(actorDragGesture.getSize() >= 1)
		{			
			edit.makePlural();
		}
		
		actorDragGesture.addEdit(edit);
	}
}

//##################################################################
//
//  MouseListener / MouseMotionListener methods
//
//##################################################################

public void setCursorPos(int x, int y)
{	
	// With tiles, the cursor snaps to the working layer's tile grid, taking the layer offset into
	// account. A negative coordinate is first moved down one tile so that truncating division
	// picks the tile to the left: x -5 with tw 16 gives -21 / 16 = -1 and so pixel -16. During a
	// rectangle drag the cursor spans the whole rectangle. With actors it snaps to the snap grid
	// or is centred on the pointer.
	LayerBase l = parent.getModel().getLayer(parent.getWorkingLayer());
	
	if(parent.paintingTiles())
	{
		int tw = model.getTileWidth();
		int th = model.getTileHeight();		
		
		if(parent.usingTool(Tool.RECTANGLE))
		{
			if(rectangleLocation != null)
			{
				Rectangle r = getRectangleLocation();
				parent.repaintCursor();
				cursor.x = r.x * tw;
				cursor.y = r.y * th;
				cursor.width = (r.width + 1) * tw;
				cursor.height = (r.height + 1) * th;
				parent.repaintCursor();
				return;
			}
			else
			{
				cursor.width = tw;
				cursor.height = th;
			}
		}
		
		x -= l.getXOffset();
		y -= l.getYOffset();
		
		if(x < 0)
		{
			x -= tw;
		}
		
		if(y < 0)
		{
			y -= th;
		}
		
		boolean sameX = (x / tw) == ((cursor.x - l.getXOffset()) / tw);
		boolean sameY = (y / th) == ((cursor.y - l.getYOffset()) / th);
		
		// The cursor is already on this tile, so nothing moves and nothing is repainted.
		if(sameX && sameY)
			return;

		x = ((x/tw) * tw) + l.getXOffset(); //Integer division truncates
		y = ((y/th) * th) + l.getYOffset();
	}
	else if(parent.paintingActors())
	{
		if(parent.snapToGrid())
		{
			int gw = parent.getGridWidth();
			int gh = parent.getGridHeight();
			
			if(x < 0)
			{
				x -= gw;
			}
			
			if(y < 0)
			{
				y -= gh;
			}
			
			x = (x/gw) * gw;
			y = (y/gh) * gh;
		}
		else
		{
			x -= cursor.width / 2;
			y -= cursor.height / 2;
		}
	}
	
	// repaintCursor is called before and after the move so that both the old area and the new area
	// are redrawn.
	parent.repaintCursor();
	cursor.x = x;
	cursor.y = y;		
	parent.repaintCursor();
}

public void mouseClicked(MouseEvent e)
{
}

/**
 * Ignores presses on a locked layer and works in layer-local pixels. Outside the scene only pencil
 * actor placement is allowed. previousLocation is always updated so that the next drag starts from
 * this point.
 */
public void mousePressed(MouseEvent e)
{
    LayerBase l = parent.getModel().getLayer(parent.getWorkingLayer());
    
    if(l.isLocked())
    {
        return;
    }	
    
    int x = parent.getMousePosition().x - l.getXOffset();
	int y = parent.getMousePosition().y - l.getYOffset();
    
    if(!model.getSceneBounds().contains(new Point(x, y)))
    {
    	if(parent.usingTool(Tool.PENCIL))
		{
			if(parent.paintingActors())
			{
				beginActorGesture();
				placeActor(x, y);					
			}
		}
    }
    else
    {
    	if(parent.paintingTiles())
    	{
    		if(parent.usingTool(Tool.FILL))
    		{		
    			TileBrush b = (TileBrush) parent.getBrush();
    			int width = b.getWidth();
                int height = b.getHeight();

                // Only fills when the brush has at least one cell, since the fill indexes it
                // modulo its size.
                if (width > 0 && height > 0)
                {
                	floodFill(x, y);		            
                }
    		}
    		else if(parent.usingTool(Tool.RECTANGLE))
    		{
    			int tw = model.getTileWidth();
    			int th = model.getTileHeight();
    			// Both corners start on the pressed tile, giving a one-tile rectangle until the
    			// mouse is dragged.
    			setRectangleLocation(x / tw, y / th, x / tw, y / th);    		
    		}
    		else if(parent.usingTool(Tool.PENCIL))
    		{
    			// Must come before placing, because placeTile adds to the gesture and reads
    			// brushOffset.
    			beginTileGesture(x, y);
    			
    			if(e.isShiftDown())
    			{
    				if(lastTileLocation != null)
    				{
    					placeTilesInLine(this.lastTileLocation.x, this.lastTileLocation.y, x, y);
    				}
    			}
    			else
    			{
    				placeTile(x, y);
    			}
    			
    			// Recorded for both plain clicks and shift-lines, so consecutive shift-clicks
    			// chain line segments.
    			setLastTileLocation(x, y);
    		}
    	}
    	else if(parent.usingTool(Tool.PENCIL))
    	{
    		if(parent.paintingActors())
    		{
    			beginActorGesture();
    			placeActor(x, y);
    		}    		
    	}
    }
    
    previousLocation.setLocation(x, y);
}

/**
 * Fill edits were already committed on press, so release only ends pencil gestures or applies a
 * pending rectangle. Clearing rectangleLocation returns the cursor to a single tile.
 */
public void mouseReleased(MouseEvent e)
{
    LayerBase l = parent.getModel().getLayer(parent.getWorkingLayer());
    
    if(l.isLocked())
    {
        return;
    }
	
	if(parent.usingTool(Tool.PENCIL))
	{
		if(parent.paintingTiles())
    	{
    		endTileGesture();
    	}
		else if(parent.paintingActors())
		{
			endActorGesture();
		}
	}
	else if(parent.usingTool(Tool.RECTANGLE))
	{
		if(rectangleLocation != null)
		{
			rectangleFill();
		}
		rectangleLocation = null;
	}
}

public void mouseEntered(MouseEvent e)
{		
	
}

public void mouseExited(MouseEvent e)
{	
	
}

/**
 * A pencil tile segment is drawn only if one of its ends is inside the scene; the outside end is
 * clipped to the scene border by getIntersection. A tile gesture is started here if the press did
 * not start one. Actors are placed on every drag event without a bounds check. During a rectangle
 * drag the anchor stays fixed and the other corner follows the mouse.
 */
public void mouseDragged(MouseEvent e)
{
    LayerBase l = parent.getModel().getLayer(parent.getWorkingLayer());
    
    if(l.isLocked())
    {
        return;
    }
    
	int x = parent.getMousePosition().x - l.getXOffset();
	int y = parent.getMousePosition().y - l.getYOffset();
	if(parent.usingTool(Tool.PENCIL))
	{
		Point currentLocation = new Point(x,y);
		if(model.getSceneBounds().contains(currentLocation) || model.getSceneBounds().contains(previousLocation))
		{
			if(parent.paintingTiles())
			{
				if(tileDragGesture == null)
				{
					beginTileGesture(x,y);
				}
				if(!model.getSceneBounds().contains(currentLocation))
				{
					Point intersection = getIntersection(model.getSceneBounds(), previousLocation, currentLocation);
					if(intersection != null)
					{
						currentLocation.setLocation(intersection);
					}
				}
				else if (!model.getSceneBounds().contains(previousLocation))
				{
					Point intersection = getIntersection(model.getSceneBounds(), previousLocation, currentLocation);
					if(intersection != null)
					{
						previousLocation.setLocation(intersection);
					}					
				}
				placeTilesInLine(previousLocation.x, previousLocation.y, currentLocation.x, currentLocation.y);
				// Stores the unclipped mouse point, not the clipped segment end.
				setLastTileLocation(x, y);
			}
		}		
    	if(parent.paintingActors())
    	{
    		if(actorDragGesture == null)
    		{
    			beginActorGesture();
    		}
    		placeActor(x,y);
    	}
	}
	else if(parent.usingTool(Tool.RECTANGLE))
	{	
		int tw = model.getTileWidth();
		int th = model.getTileHeight();		
		if(rectangleLocation == null)
		{
			setRectangleLocation(x / tw, y / th, x / tw, y / th);
		}
		else
		{    			
			Point start = rectangleLocation.getLeft();
			setRectangleLocation(start.x, start.y, x / tw, y / th);
		}
	}
	previousLocation.setLocation(x, y);
}

public void mouseMoved(MouseEvent e)
{
}

@Override
public void keyTyped(KeyEvent e)
{
}

/**
 * Shift turns grid snapping on and re-snaps the cursor; other keys go to the palette. The three
 * tools share this handling.
 */
@Override
public void keyPressed(KeyEvent e)
{
	if(parent.usingTool(Tool.PENCIL) || parent.usingTool(Tool.RECTANGLE) || parent.usingTool(Tool.FILL))
	{
		if(isSnapKeyDown(e))
		{
			snapToGrid();
		}
		else
		{
			parent.forwardEventToPalette(e);
		}
	}
}

/**
 * Only Shift is handled on release, where it turns snapping off again.
 */
@Override
public void keyReleased(KeyEvent e)
{
	if(parent.usingTool(Tool.PENCIL) || parent.usingTool(Tool.RECTANGLE) || parent.usingTool(Tool.FILL))
	{
		if(isSnapKeyDown(e))
		{
			unsnapToGrid();
		}
	}
}

private static boolean isSnapKeyDown(KeyEvent e)
{
	return e.getKeyCode() == KeyEvent.VK_SHIFT;
}

/**
 * The cursor is re-snapped only when a mouse position is available.
 */
private void snapToGrid()
{
	parent.setSnapToGrid(true);

	Point pos = parent.getMousePosition();

	if(pos != null)
	{
		setCursorPos(pos.x, pos.y);
	}
}

private void unsnapToGrid()
{
	parent.setSnapToGrid(false);
	
	Point pos = parent.getMousePosition();

	if(pos != null)
	{
		setCursorPos(pos.x, pos.y);
	}
}

}
