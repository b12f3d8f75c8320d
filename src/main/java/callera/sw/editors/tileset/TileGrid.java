package callera.sw.editors.tileset;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.util.ArrayList;

import javax.swing.JPanel;

import callera.core.engine.shapes.ShapeEntry;
import callera.sw.data.EditableTile;
import callera.sw.data.EditableTileset;
import callera.sw.lnf.Theme;
import callera.thirdparty.org.jbox2d.collision.PolygonDef;
import callera.thirdparty.org.jbox2d.common.Vec2;

/**
 * The tileset's tiles drawn as a grid, zoomable. In select mode a drag selects a rectangle of
 * tiles, which the page then edits; in move mode the selection is dragged onto another place and
 * swapped with the tiles there. Tile collision shapes, given as fractions of a tile, can be drawn
 * over the tiles in a chosen colour. Positions are in tiles unless said otherwise.
 */
@SuppressWarnings("serial")
public final class TileGrid extends JPanel
{
	private static final Color SELECTION = new Color(220, 155, 55);

	private final EditableTileset tileset;
	private final TileGridModel model;
	private final TilesetPage page;

	private float zoom = 1;
	private boolean moveMode;
	private boolean drawsShapes;
	private Color shapesColor;

	/** Where a drag began, or null. */
	private Point dragStart;

	public TileGrid(TilesetPage page, EditableTileset tileset)
	{
		this.page = page;
		this.tileset = tileset;
		model = new TileGridModel(tileset, this, page);

		setBackground(Theme.EDITOR_BG_COLOR);

		MouseAdapter mouse = new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				press(toTile(e));
			}

			public void mouseDragged(MouseEvent e)
			{
				drag(toTile(e));
			}

			public void mouseReleased(MouseEvent e)
			{
				release();
			}

			public void mouseMoved(MouseEvent e)
			{
				Point p = toTile(e);
				model.setCursorPos(p.x, p.y);
			}

			public void mouseEntered(MouseEvent e)
			{
				model.setDrawCursor(true);
			}

			public void mouseExited(MouseEvent e)
			{
				model.setDrawCursor(false);
			}
		};

		addMouseListener(mouse);
		addMouseMotionListener(mouse);
		refresh();
	}

	/**
	 * Resizes to the tileset and zoom and, once on screen, rereads the selected tiles, which may
	 * have changed.
	 */
	public void refresh()
	{
		Dimension d = new Dimension(
			(int) (tileset.getTileWidth() * tileset.getFramesAcross() * zoom) + 1,
			(int) (tileset.getTileHeight() * tileset.getFramesDown() * zoom) + 1);

		setPreferredSize(d);
		setMinimumSize(d);
		setMaximumSize(d);

		if(isDisplayable())
		{
			model.refreshSelection();
		}

		revalidate();
		repaint();
	}

	public float getZoomScale()
	{
		return zoom;
	}

	/** Doubles the zoom, up to 400%. */
	public void zoomIn()
	{
		zoom = Math.min(4, zoom * 2);
		refresh();
	}

	/** Halves the zoom, down to 25%. */
	public void zoomOut()
	{
		zoom = Math.max(0.25f, zoom / 2);
		refresh();
	}

	public void selectMode()
	{
		moveMode = false;
		setCursor(Cursor.getDefaultCursor());
	}

	public void moveMode()
	{
		moveMode = true;
		setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
	}

	public Rectangle getSelection()
	{
		return model.getSelection();
	}

	public int getWidthInTiles()
	{
		return tileset.getFramesAcross();
	}

	public boolean drawsShapes()
	{
		return drawsShapes;
	}

	public void setDrawsShapes(boolean drawsShapes)
	{
		this.drawsShapes = drawsShapes;
	}

	public void setShapesColor(Color shapesColor)
	{
		this.shapesColor = shapesColor;
	}

	/**
	 * Repaints the tile at p, with a pixel to spare around it for the cursor and selection lines.
	 */
	public void updatePoint(Point p)
	{
		Rectangle r = toPixels(new Rectangle(p.x, p.y, 1, 1));
		r.grow(2, 2);
		repaint(r);
	}

	//------------------------------------------------------------------------------------------

	private Point toTile(MouseEvent e)
	{
		int x = (int) (e.getX() / (tileset.getTileWidth() * zoom));
		int y = (int) (e.getY() / (tileset.getTileHeight() * zoom));
		return new Point(clamp(x, tileset.getFramesAcross()), clamp(y, tileset.getFramesDown()));
	}

	private static int clamp(int v, int count)
	{
		return Math.max(0, Math.min(v, count - 1));
	}

	private Rectangle toPixels(Rectangle r)
	{
		float tw = tileset.getTileWidth() * zoom;
		float th = tileset.getTileHeight() * zoom;
		return new Rectangle((int) (r.x * tw), (int) (r.y * th), (int) (r.width * tw), (int) (r.height * th));
	}

	private void press(Point p)
	{
		dragStart = p;

		if(!moveMode)
		{
			model.setCurrentRectangle(new Rectangle(p.x, p.y, 1, 1));
		}
		else if(!model.getSelection().contains(p))
		{
			dragStart = null;
		}

		repaint();
	}

	private void drag(Point p)
	{
		if(dragStart == null)
		{
			return;
		}

		if(!moveMode)
		{
			model.setCurrentRectangle(new Rectangle(Math.min(p.x, dragStart.x), Math.min(p.y, dragStart.y),
				Math.abs(p.x - dragStart.x) + 1, Math.abs(p.y - dragStart.y) + 1));
		}
		else
		{
			// The target is kept inside the grid, since the model reads the tiles under it.
			Rectangle sel = model.getSelection();
			int x = Math.max(0, Math.min(sel.x + p.x - dragStart.x, tileset.getFramesAcross() - sel.width));
			int y = Math.max(0, Math.min(sel.y + p.y - dragStart.y, tileset.getFramesDown() - sel.height));
			model.setMoveRect(new Rectangle(x, y, sel.width, sel.height));
		}

		repaint();
	}

	/**
	 * Ends a selection drag by selecting the rectangle, or a move by swapping the selected tiles
	 * with those at the target, which becomes the selection.
	 */
	private void release()
	{
		if(dragStart == null)
		{
			return;
		}

		if(!moveMode && model.getCurrentRectangle() != null)
		{
			model.setSelectionRectangle(model.getCurrentRectangle());
			model.setCurrentRectangle(null);
		}
		else if(moveMode && model.moveValid())
		{
			Rectangle target = new Rectangle(model.getMoveRect());
			model.swapTiles(model.getSelection(), target);
			model.setSelectionRectangle(target);
			page.setDirty();
		}

		model.setMoveRect(null);
		dragStart = null;
		repaint();
	}

	//------------------------------------------------------------------------------------------

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;

		int across = tileset.getFramesAcross();
		float tw = tileset.getTileWidth() * zoom;
		float th = tileset.getTileHeight() * zoom;
		ArrayList<EditableTile> tiles = tileset.getTiles();

		for(int i = 0; i < tiles.size() && across > 0; i++)
		{
			EditableTile tile = tiles.get(i);
			int x = (int) ((i % across) * tw);
			int y = (int) ((i / across) * th);

			if(tile == null)
			{
				continue;
			}

			Image img = tile.getDefaultAnimation().getCurrentImage();

			if(img != null)
			{
				g2.drawImage(img, x, y, (int) tw, (int) th, null);
			}

			if(drawsShapes && shapesColor != null)
			{
				paintShape(g2, tile.getShape(), x, y, tw, th);
			}
		}

		g2.setColor(Theme.LIGHT_BG_COLOR);

		for(int col = 0; col <= across; col++)
		{
			g2.drawLine((int) (col * tw), 0, (int) (col * tw), (int) (tileset.getFramesDown() * th));
		}

		for(int row = 0; row <= tileset.getFramesDown(); row++)
		{
			g2.drawLine(0, (int) (row * th), (int) (across * tw), (int) (row * th));
		}

		g2.setStroke(new BasicStroke(2));
		g2.setColor(SELECTION);
		Rectangle shown = model.getCurrentRectangle() != null ? model.getCurrentRectangle() : model.getSelection();
		Rectangle r = toPixels(shown);
		g2.drawRect(r.x + 1, r.y + 1, r.width - 2, r.height - 2);

		if(model.getMoveRect() != null)
		{
			g2.setColor(model.moveValid() ? Color.WHITE : Color.RED);
			r = toPixels(model.getMoveRect());
			g2.drawRect(r.x + 1, r.y + 1, r.width - 2, r.height - 2);
		}

		if(model.isDrawingCursor())
		{
			g2.setStroke(new BasicStroke(1));
			g2.setColor(Theme.TEXT_COLOR);
			r = toPixels(new Rectangle(model.getCursorX(), model.getCursorY(), 1, 1));
			g2.drawRect(r.x, r.y, r.width, r.height);
		}
	}

	/**
	 * Fills a polygon tile shape, whose vertices are fractions of the tile, over the tile at x, y.
	 */
	private void paintShape(Graphics2D g2, ShapeEntry shape, int x, int y, float tw, float th)
	{
		if(shape == null || !(shape.getShape() instanceof PolygonDef))
		{
			return;
		}

		Path2D.Float path = new Path2D.Float();

		for(Vec2 v : ((PolygonDef) shape.getShape()).getVertexList())
		{
			if(path.getCurrentPoint() == null)
			{
				path.moveTo(x + v.x * tw, y + v.y * th);
			}
			else
			{
				path.lineTo(x + v.x * tw, y + v.y * th);
			}
		}

		path.closePath();
		g2.setColor(new Color(shapesColor.getRed(), shapesColor.getGreen(), shapesColor.getBlue(), 128));
		g2.fill(path);
	}
}
