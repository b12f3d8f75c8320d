package callera.sw.editors.scene.pencil;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;

import callera.core.lib.scene.LayerBase;
import callera.core.lib.scene.SceneModel;
import callera.sw.data.EditableAnimation;
import callera.sw.data.EditableTile;
import callera.sw.editors.scene.Designer;
import callera.sw.editors.scene.SceneRenderer;
import callera.sw.editors.scene.Tools;
import callera.sw.editors.scene.palette.ActorBrush;
import callera.sw.editors.scene.palette.Brush;
import callera.sw.editors.scene.palette.TileBrush;

/**
 * The renderer is responsible for rendering all of the cursors current to the pencil tool.
 */
public final class PencilRenderer
{	
	/**
	 * Cursor previews share one composite that draws at 50% opacity over what is already painted.
	 */
	private static final AlphaComposite ALPHA = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
	
	// ========================================================================
	// == Instance Variables
	// ========================================================================
	
	/** The scene designer */
	private final Designer parent;
	
	/** The scene model */
	private final SceneModel model;
	
	/** The controller */
	private final PencilController controller;
	
	// ========================================================================
	// == Constructor
	// ========================================================================
	
	/**
	 * Create a new renderer for the pencil tool.
	 * <p>
	 * @param parent The scene designer that is in charge.
	 * @param model The scene model that is being modified.
	 * @param controller The controller that is handling input.
	 */
	public PencilRenderer(Designer parent, SceneModel model, PencilController controller)
	{
		this.model = model;
		this.parent = parent;
		this.controller = controller;
	}
	
	// ========================================================================
	// == Rendering
	// ========================================================================
	
	/**
	 * Render the cursor for the current brush.
	 * <p>
	 * @param g The graphics context to render to.
	 * @param usingFill true if the fill tool is being used.
	 */
	public void drawCursor(Graphics g, boolean usingFill) 
	{
		Rectangle cursor = parent.getCursorBounds();
		Brush brush = parent.getBrush();
		
		// Prepare a transparent composite
		Graphics2D g2 = (Graphics2D) g;
		// Keep the caller's composite so it can be restored at the end; otherwise the translucency
		// would leak into later painting.
		Composite composite = g2.getComposite();
		g2.setComposite(ALPHA);
		
		// Set the color to use
		g2.setColor(Color.BLACK);
		
		// Draw a tile cursor if painting tiles
		if (parent.paintingTiles()) 
		{
			// Draw the eraser, fill brush, or pencil
			if (brush == null) 
			{
				int tw = model.getTileWidth();
				int th = model.getTileHeight();
				// The cursor is already snapped to the working layer's tile grid, layer offset
				// included, so the eraser is drawn on the tile it erases.
				// The eraser should only remove a tile at most.
				g2.fillRect(
						(int) (cursor.x * parent.getZoomScale()),
						(int) (cursor.y * parent.getZoomScale()),
						(int) (tw * parent.getZoomScale()),
						(int) (th * parent.getZoomScale()));
			} 
			else if (parent.usingTool(Tools.Tool.PENCIL)) 
			{
				// Draw out the tiles anywhere on the screen.
				drawTileCursor(g);
			} 
			else if (parent.usingTool(Tools.Tool.RECTANGLE)) 
			{
				// Draw some tiles in the shape of a rectangle.
				if(controller.getRectangleLocation() != null)
				{
					// Once a rectangle drag has started, the tiles are previewed fully opaque.
					// Before that they stay at half alpha.
					g2.setComposite(composite);
				}
				
				drawRectangleTileCursor(g);
			}
		} 
		// Draw an actor cursor if painting actors
		else if (parent.paintingActors() && !usingFill) 
		{
			// If there is no brush, then the eraser is being used.
			if (brush == null) 
			{
				g2.fillRect(
						(int) (cursor.x * parent.getZoomScale()),
						(int) (cursor.y * parent.getZoomScale()),
						(int) (cursor.width * parent.getZoomScale()),
						(int) (cursor.height * parent.getZoomScale()));
			} 
			else 
			{
				// Actor previews are drawn opaque, so the original composite is put back before
				// drawing.
				g2.setComposite(composite);
				drawActorCursor(g);
			}
		}

		// Always restore, even in branches that already did, so every path leaves g as it was
		// found.
		g2.setComposite(composite);
	}
	
	/**
	 * Prepare and draw a tile cursor.
	 * <p>
	 * @param g The graphics context to render to.
	 */
	private void drawTileCursor(Graphics g) 
	{
		Rectangle cursor = parent.getCursorBounds();
		
		// Get the brush and layer for calculations
		TileBrush b = (TileBrush) parent.getBrush();
		LayerBase l = parent.getModel().getLayer(parent.getWorkingLayer());
		
		// Calculate offsets and draw
		int tw = model.getTileWidth();
		int th = model.getTileHeight();
		// Snap to the tile grid shifted by the layer offset so the cursor lines up with a
		// scrolled layer. For example, cursor.x 70, tw 32 and offset 40 give 32 + 8 = 40.
		int ox = l.getXOffset() % tw;
		int oy = l.getYOffset() % th;
		int x = Math.floorDiv(cursor.x - ox, tw) * tw + ox;
		int y = Math.floorDiv(cursor.y - oy, th) * th + oy;
		
		for (int row = 0; row < b.getHeight(); row++) 
		{
			for (int col = 0; col < b.getWidth(); col++) 
			{
				// Empty cells in the brush leave gaps in the preview rather than stopping it.
				EditableTile t = b.getTile(col, row);
				if (t == null) 
				{
					continue;
				}

				EditableAnimation anim = t.getDefaultAnimation();
				if (anim != null) 
				{
					g.drawImage(
							anim.getCurrentImage(),
							(int) ((x + col * tw) * parent.getZoomScale()),
							(int) ((y + row * th) * parent.getZoomScale()),
							(int) (tw * parent.getZoomScale()),
							(int) (th * parent.getZoomScale()),
							null);
				}
			}
		}
	}

	/**
	 * Draw a rectangle shaped cursor of tiles.
	 * <p>
	 * @param g The graphics context to render to.
	 */
	private void drawRectangleTileCursor(Graphics g) 
	{
		TileBrush b = (TileBrush) parent.getBrush();

		// Tile size in screen pixels. The tile coordinates of the rectangle are multiplied by it
		// when drawing.
		float stw = (model.getTileWidth() * parent.getZoomScale());
		float sth = (model.getTileHeight() * parent.getZoomScale());

		Rectangle r = controller.getRectangleLocation();
		// Before any drag, only the brush's top-left tile is previewed at the cursor.
		if(r == null)
		{
			Rectangle cursor = parent.getCursorBounds();
			EditableTile t = b.getTile(0, 0);
			if(t != null)
			{			
				EditableAnimation anim = t.getDefaultAnimation();
				if(anim != null)
				{				
					g.drawImage(anim.getCurrentImage(), (int)(cursor.x * parent.getZoomScale()), (int)(cursor.y * parent.getZoomScale()), (int)stw, (int)sth, null);
				}
			}			
			
			return;
		}

		Point startPoint = new Point(controller.getRectangleStartingLocation());				
		// Aligns the brush pattern with the drag start. For a brush 3 wide and a start x of 7,
		// offset is 3 - 7 % 3 = 2, and (7 + 2) % 3 = 0, so the first column uses brush column 0.
		// When the start is a multiple of the width the offset equals the width, which the modulo
		// absorbs.
		Point offset = new Point(b.getWidth() - startPoint.x % b.getWidth(), b.getHeight() - startPoint.y % b.getHeight());
		
		// The bounds are inclusive, so a rectangle with width 0 still covers one column of tiles.
		for(int y = r.y; y <= r.y + r.height; ++y)
		{
			for(int x = r.x; x <= r.x + r.width; ++x)
			{
				//Fill only brush size worth starting from the top-left corner of selection
				EditableTile t = b.getTile((x + offset.x) % b.getWidth(), (y + offset.y) % b.getHeight()); 
						
				if(t != null)
				{			
					EditableAnimation anim = t.getAnimation();
					if(anim != null)
					{				
						g.drawImage(anim.getCurrentImage(), (int)(x * stw), (int)(y * sth), (int)stw, (int)sth, null);
					}
				}
			}
		}
		
		
		
	}
	
	/**
	 * Draw the cursor for actors
	 * <p>
	 * @param g The graphics context to render to.
	 */
	private void drawActorCursor(Graphics g) 
	{
		Rectangle cursor = parent.getCursorBounds();
		ActorBrush abrush = (ActorBrush) parent.getBrush();
		// When no image exists for the actor type, nothing is drawn.
		Image img = SceneRenderer.getImageForType(parent, abrush.getType());
		
		// Draw the actor image, snapped to the grid if enabled
		if (parent.snapToGrid()) 
		{
			int tw = parent.getGridWidth();
			int th = parent.getGridHeight();
			// Snapping uses the grid size, not the tile size.
			int x = (int) (cursor.x / tw) * tw;
			int y = (int) (cursor.y / th) * th;

			if (img != null) 
			{
				g.drawImage(
						img,
						(int) (x * parent.getZoomScale()),
						(int) (y * parent.getZoomScale()),
						(int) (cursor.width * parent.getZoomScale()),
						(int) (cursor.height * parent.getZoomScale()),
						null);
			}
		} 
		else 
		{
			if (img != null) 
			{
				g.drawImage(
						img,
						(int) (cursor.x * parent.getZoomScale()),
						(int) (cursor.y * parent.getZoomScale()),
						(int) (cursor.width * parent.getZoomScale()),
						(int) (cursor.height * parent.getZoomScale()),
						null);
			}
		}
	}
}
