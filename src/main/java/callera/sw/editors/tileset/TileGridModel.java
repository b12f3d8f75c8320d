package callera.sw.editors.tileset;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import callera.sw.data.EditableTile;
import callera.sw.data.EditableTileset;
import callera.sw.editors.scene.palette.TileBrush;

/**
 * Selection, cursor and move-drag state for a TileGrid. Tiles are read in row-major order, index =
 * y * width + x.
 */
public final class TileGridModel
{
	private static final Logger log = Logger.getLogger(TileGridModel.class);

	//used to determine whether the cursor is drawn	
	private boolean drawCursor;
    
    //location of the cursor.
	private int cursorX = 0;
	private int cursorY = 0;

    //rectangular selection that is being drawn, i.e. not lifted off the tileset yet
	private Rectangle currentRect = null;
        
    //used to record the current rectangle, while previousRectDrawn
    //records the last one in order to erase the redundant one.
	private Rectangle rectToDraw = null;
	private Rectangle previousRectDrawn;

	//a rectangle selection -- an actual selection on the data.
	private Rectangle selectionRectangle;

	//a rectangle that is indicating the position a selection is to be moved to. Used to draw a temp
    //selection in the spot it'll be moved to.
	private Rectangle moveRect = null;
	
	//list of tiles within the selection rectangle currently.
	private ArrayList<EditableTile> selectedTiles;
	
	//brush version of list of tiles, with coordinates. Used for moving data.
	private TileBrush brush = null;
	
	//container of data for tileset
	private final EditableTileset tileset;
	
	//view that displays this model
	private final TileGrid view;
    
    private final TilesetPage page;
	
	public TileGridModel(EditableTileset tileset, TileGrid view, TilesetPage page)
	{
		drawCursor = false;
		previousRectDrawn = new Rectangle();
		// The initial selection is the single cell at the origin.
		selectionRectangle = new Rectangle(0,0,1,1);
		
		this.tileset = tileset;
		this.view = view;
        this.page = page;
	}
	
	/**
	 * Recomputes the selected tiles and page mode for the unchanged rectangle, e.g. after the
	 * tileset changes.
	 */
	public void refreshSelection()
	{
		setSelectionRectangle(selectionRectangle);
	}
	
	/**
	 * r is clamped in place and kept by reference, not copied. A width or height of 0 or less
	 * becomes 1.
	 */
	public void setSelectionRectangle(Rectangle r)
	{	
		//make sure we have at least a width and height of 1
		r.width = Math.max(r.width, 1);
		r.height = Math.max(r.height, 1);
		
		//update selection rectangle
		//with rectangle
		selectionRectangle = r;

		int width = r.width;
		int height = r.height;
		int xPos = r.x;
		int yPos = r.y;

		int count = 0;
		EditableTile singleTile = null;
		selectedTiles = new ArrayList<EditableTile>();
		ArrayList<EditableTile> tileList = tileset.getTiles();

		for(int y=yPos; y<yPos+height; y++)
		{
			for(int x=xPos; x<xPos+width; x++)
			{
				view.updatePoint(new Point(x,y));

				// Cells past the grid width still get a null entry, so selectedTiles keeps
				// width*height entries in row-major order.
				if(x >= view.getWidthInTiles())
				{
					selectedTiles.add(null);
					continue;
				}

				// With 4 tiles across, cell (1,2) is index 2*4+1 = 9.
				int i = (y*view.getWidthInTiles()+x);

				// Indices past the end of the list, such as rows below the last tile, give null
				// entries.
				if(i < tileList.size()) {
					if(tileList.get(i) != null)
					{
						count++;
						singleTile = tileList.get(i);
					}
					selectedTiles.add(tileList.get(i));
				}

				else
				{
					selectedTiles.add(null);
				}
			}
		}
		
		// The page mode counts only non-null tiles; empty cells are not counted.
		if(count > 1)
		{
			log.debug("2 or more tiles selected.");
			page.switchToMulti(selectedTiles);
		}
		
		else if(count == 1)
		{
			log.debug("1 tile selected.");
			page.switchToSingle(singleTile);
		}
		
		else
		{
			log.debug("No tile selected.");
			page.switchToBlank();
		}
	}

	public ArrayList<EditableTile> getTiles()
	{
		return selectedTiles;
	}
	
	public boolean isDrawingCursor()
	{
		return drawCursor;
	}
	
	public void setDrawCursor(boolean draw)
	{
		drawCursor = draw;
		// Repaints the cursor cell so the cursor appears or disappears at once.
		view.updatePoint(new Point(cursorX, cursorY));
	}

	public Rectangle getSelection() {
		return selectionRectangle;
	}
	
	public void setCurrentRectangle(Rectangle r) {
		currentRect = r;
	}
	
	public Rectangle getCurrentRectangle() {
		return currentRect;
	}
	
	public void setRectToDraw(Rectangle r){
		rectToDraw = r;
	}
	
	public Rectangle getRectToDraw() {
		return rectToDraw;
	}
	
	public void setPreviousRectDrawn(Rectangle r) {
		previousRectDrawn = r;
	}
	
	public Rectangle getPreviousRectDrawn() {
		return previousRectDrawn;
	}
	
	/**
	 * The brush is built from the tiles currently under r. A null r clears both.
	 */
	public void setMoveRect(Rectangle r)
	{
		moveRect = r;
		
		if(r == null)
		{
			brush = null;
		}
		
		else
		{
			brush = new TileBrush(r.width, r.height, getTiles(r));
		}
	}
	
	/**
	 * r must lie inside the tileset; an index past the list end throws IndexOutOfBoundsException.
	 * Null tiles are kept as they are.
	 */
	private ArrayList<EditableTile> getTiles(Rectangle r)
	{
		ArrayList<EditableTile> toReturn = new ArrayList<EditableTile>();
		
		for(int i=0;i<r.height;i++)
		{
			for(int j=0;j<r.width;j++)
			{								
					// With 5 across, r at (1,2), i=0 and j=1 read index 2*5+1+1 = 12.
					int rindex = (r.y+i)*tileset.getFramesAcross() + r.x + j;					
					toReturn.add(tileset.getTiles().get(rindex));
			}
		} 
			
		return toReturn;
	}
	
	public Rectangle getMoveRect()
	{
		return moveRect;
	}
	
	public TileBrush getBrush()
	{
		return brush;
	}
	
	/**
	 * Valid only when the target does not overlap the current selection and lies wholly inside the
	 * across-by-down grid. For example, on a 4x3 grid (3,0,2,1) reaches x=5 and is refused.
	 */
	public boolean moveValid()
	{
		if(moveRect == null)
		{
			return false;
		}
		
		Rectangle tset = new Rectangle(0, 0, tileset.getFramesAcross(), tileset.getFramesDown());
		
		if(moveRect.intersects(selectionRectangle)) {
			return false;
		}
		
		if(!tset.contains(moveRect)) {
			return false;
		}
		
		return true;
	}
	
	public int getCursorX()
	{
		return cursorX;
	}

	public int getCursorY()
	{
		return cursorY;
	}
	
	public void setCursorPos(int cursorX, int cursorY)
	{
		// The old cursor cell is repainted before the coordinates change, so the stale cursor gets
		// erased. The new cell is repainted after.
		view.updatePoint(new Point(getCursorX(), getCursorY()));
		setCursorX(cursorX);
		setCursorY(cursorY);
		view.updatePoint(new Point(cursorX, cursorY));
	}
	
	private void setCursorX(int cursorX)
	{
		this.cursorX = cursorX;
	}
	
	private void setCursorY(int cursorY)
	{
		this.cursorY = cursorY;
	}
	
	/**
	 * Swaps the tiles of two regions with each other.
	 * @param r1 - first region
	 * @param r2 - second region
	 */
	public void swapTiles(Rectangle r1, Rectangle r2)
	{
		// The tiles are swapped first, then the tileset is flagged to be written.
		tileset.swapTiles(r1, r2);
        tileset.markAsMustWrite();
	}
}
