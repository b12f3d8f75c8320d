package callera.sw.editors.scene;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import callera.core.lib.scene.LayerStub;
import callera.core.lib.scene.SceneModel;
import callera.core.lib.scene.Terrain;
import callera.core.lib.scene.TerrainLayer;
import callera.sw.editors.scene.select.ActorSelection;
import callera.sw.editors.scene.select.GroupSelection;
import callera.sw.editors.scene.select.TileSelection;
import callera.sw.util.gfx.BlendMode;

/**
 * A tile layer while the scene is edited: one tile per cell of the scene grid, and the layer's
 * actors in placement order (later ones are drawn on top). Actors are also filed in square
 * buckets so that lookups by area only look at the actors nearby. Tile changes are mirrored into
 * the scene's terrain, see syncTerrain.
 */
public final class Layer extends LayerStub
{
	private static final int BUCKET_SIZE = 256;

	private final EditorSceneModel model;
	private TileSelection[][] tiles;
	private TerrainLayer terrain;

	private final ArrayList<ActorSelection> actors = new ArrayList<ActorSelection>();
	private final HashMap<Point, ArrayList<ActorSelection>> buckets = new HashMap<Point, ArrayList<ActorSelection>>();
	/** The bounds each actor was filed under, so it can be taken out again after it moved. */
	private final HashMap<ActorSelection, Rectangle> filed = new HashMap<ActorSelection, Rectangle>();
	private Rectangle bucketBounds;

	/**
	 * A layer as read from the scene.
	 */
	public Layer(EditorSceneModel model, LayerStub stub)
	{
		super(stub.getID(), stub.getName(), stub.getZOrder(), stub.getOpacity(), stub.getBlendMode(),
				stub.getScrollFactorX(), stub.getScrollFactorY(), stub.isVisible(), stub.isLocked(), stub.getHandleColor());
		this.model = model;
		init();
	}

	/**
	 * A new, empty, visible and unlocked layer.
	 */
	public Layer(EditorSceneModel model, int ID, String name, int zOrder, Color handleColor)
	{
		super(ID, name, zOrder, 100, BlendMode.Normal, 1, 1, true, false, handleColor);
		this.model = model;
		init();
	}

	private void init()
	{
		SceneModel m = model.getModel();
		tiles = new TileSelection[m.getWidthInTiles()][m.getHeightInTiles()];
		bucketBounds = new Rectangle(m.getExtX(), m.getExtY(), m.getExtWidth(), m.getExtHeight());
	}

	// ------------------------------------------------------------ Tiles

	public int getWidthInTiles()
	{
		return tiles.length;
	}

	public int getHeightInTiles()
	{
		return tiles.length == 0 ? 0 : tiles[0].length;
	}

	/**
	 * The tile in a cell, or null when the cell is empty or outside the grid.
	 */
	public TileSelection getTileAt(int col, int row)
	{
		return inGrid(col, row) ? tiles[col][row] : null;
	}

	/**
	 * Puts the tile into a cell. A cell outside the grid takes nothing.
	 */
	public void setTileAt(TileSelection tile, int col, int row)
	{
		if(inGrid(col, row))
		{
			tiles[col][row] = tile;

			if(terrain != null)
			{
				terrain.setTileAt(tile == null ? null : tile.getTileData(), col, row);
			}
		}
	}

	public void deleteTileAt(int col, int row)
	{
		setTileAt(null, col, row);
	}

	private boolean inGrid(int col, int row)
	{
		return col >= 0 && row >= 0 && col < getWidthInTiles() && row < getHeightInTiles();
	}

	/**
	 * Adds the tiles of every cell the region touches. The region is in this layer's pixels.
	 */
	public GroupSelection getTilesInRegion(GroupSelection toReturn, Rectangle region)
	{
		int tw = model.getTileWidth();
		int th = model.getTileHeight();
		int c1 = Math.max(0, Math.floorDiv(region.x, tw));
		int r1 = Math.max(0, Math.floorDiv(region.y, th));
		int c2 = Math.min(getWidthInTiles() - 1, Math.floorDiv(region.x + Math.max(region.width, 1) - 1, tw));
		int r2 = Math.min(getHeightInTiles() - 1, Math.floorDiv(region.y + Math.max(region.height, 1) - 1, th));

		for(int row = r1; row <= r2; ++row)
		{
			for(int col = c1; col <= c2; ++col)
			{
				if(tiles[col][row] != null)
				{
					toReturn.addObject(tiles[col][row]);
				}
			}
		}

		return toReturn;
	}

	/**
	 * Gives the grid a new size in cells. Cells keep their place; those past the new edge are
	 * dropped.
	 */
	public void resize(int cols, int rows)
	{
		TileSelection[][] newTiles = new TileSelection[cols][rows];

		for(int col = 0; col < Math.min(cols, getWidthInTiles()); ++col)
		{
			System.arraycopy(tiles[col], 0, newTiles[col], 0, Math.min(rows, getHeightInTiles()));
		}

		tiles = newTiles;
	}

	/**
	 * Rebuilds the scene's terrain from the editor's tile layers, one terrain layer per tile layer
	 * with the same ID, and has each layer mirror its later tile changes into it.
	 */
	public static void syncTerrain(EditorSceneModel model)
	{
		SceneModel m = model.getModel();
		HashMap<Integer, TerrainLayer> layers = new HashMap<Integer, TerrainLayer>();

		for(Layer l : model.getTileLayers())
		{
			l.terrain = new TerrainLayer(l.getID(), l.getZOrder(), m.getWidth(), m.getHeight(), m.getTileWidth(), m.getTileHeight());

			for(int col = 0; col < Math.min(l.getWidthInTiles(), m.getWidthInTiles()); ++col)
			{
				for(int row = 0; row < Math.min(l.getHeightInTiles(), m.getHeightInTiles()); ++row)
				{
					if(l.tiles[col][row] != null)
					{
						l.terrain.setTileAt(l.tiles[col][row].getTileData(), col, row);
					}
				}
			}

			layers.put(l.getID(), l.terrain);
		}

		m.setTerrain(Terrain.createTerrainWithExistingData(layers));
	}

	// ------------------------------------------------------------ Actors

	/**
	 * The layer's actors, bottom first.
	 */
	public List<ActorSelection> getActors()
	{
		return actors;
	}

	public void addActorToBuckets(ActorSelection a)
	{
		if(!actors.contains(a))
		{
			actors.add(a);
		}

		file(a);
	}

	public void removeActorFromBuckets(ActorSelection a)
	{
		unfile(a);
		actors.remove(a);
	}

	/**
	 * Files the actor again under its current bounds, keeping its place in the order.
	 */
	public void refreshActor(ActorSelection a)
	{
		unfile(a);
		file(a);
	}

	private void file(ActorSelection a)
	{
		Rectangle r = a.getArea().getBounds();
		expandToIncludeRect(r);
		filed.put(a, r);

		for(Point p : bucketsFor(r))
		{
			ArrayList<ActorSelection> bucket = buckets.get(p);

			if(bucket == null)
			{
				buckets.put(p, bucket = new ArrayList<ActorSelection>());
			}

			bucket.add(a);
		}
	}

	private void unfile(ActorSelection a)
	{
		Rectangle r = filed.remove(a);

		if(r != null)
		{
			for(Point p : bucketsFor(r))
			{
				ArrayList<ActorSelection> bucket = buckets.get(p);

				if(bucket != null)
				{
					bucket.remove(a);
				}
			}
		}
	}

	private static List<Point> bucketsFor(Rectangle r)
	{
		ArrayList<Point> points = new ArrayList<Point>();

		for(int bx = Math.floorDiv(r.x, BUCKET_SIZE); bx <= Math.floorDiv(r.x + r.width, BUCKET_SIZE); ++bx)
		{
			for(int by = Math.floorDiv(r.y, BUCKET_SIZE); by <= Math.floorDiv(r.y + r.height, BUCKET_SIZE); ++by)
			{
				points.add(new Point(bx, by));
			}
		}

		return points;
	}

	/**
	 * Empties the buckets and makes them cover the given area; the actors are filed again by
	 * addActorToBuckets.
	 */
	public void refreshBuckets(int beginX, int beginY, int width, int height)
	{
		buckets.clear();
		filed.clear();
		bucketBounds = new Rectangle(beginX, beginY, width, height);
	}

	public void expandToIncludeRect(Rectangle r)
	{
		bucketBounds = bucketBounds.union(r);
	}

	/**
	 * The area the buckets cover: the scene's extended bounds and every actor filed.
	 */
	public Rectangle getBucketDimensions()
	{
		return new Rectangle(bucketBounds);
	}

	/**
	 * The actors in or touching the region, bottom first. With strict, only those lying wholly
	 * inside it.
	 */
	public GroupSelection getActorsInRegion(GroupSelection toReturn, Rectangle region, boolean strict)
	{
		HashSet<ActorSelection> found = new HashSet<ActorSelection>();

		for(Point p : bucketsFor(region))
		{
			ArrayList<ActorSelection> bucket = buckets.get(p);

			if(bucket != null)
			{
				for(ActorSelection a : bucket)
				{
					Rectangle b = a.getArea().getBounds();

					if(strict ? region.contains(b) : a.getArea().intersects(region))
					{
						found.add(a);
					}
				}
			}
		}

		for(ActorSelection a : inOrder(found))
		{
			toReturn.addObject(a);
		}

		return toReturn;
	}

	public GroupSelection getActorsInRegion(Rectangle region, boolean strict)
	{
		return getActorsInRegion(new GroupSelection(), region, strict);
	}

	/**
	 * The actors under the point, bottom first.
	 */
	public GroupSelection getActorsAtPoint(int x, int y)
	{
		GroupSelection g = new GroupSelection();
		ArrayList<ActorSelection> bucket = buckets.get(new Point(Math.floorDiv(x, BUCKET_SIZE), Math.floorDiv(y, BUCKET_SIZE)));

		if(bucket != null)
		{
			ArrayList<ActorSelection> hits = new ArrayList<ActorSelection>();

			for(ActorSelection a : bucket)
			{
				if(a.getArea().contains(x, y))
				{
					hits.add(a);
				}
			}

			for(ActorSelection a : inOrder(hits))
			{
				g.addObject(a);
			}
		}

		return g;
	}

	/**
	 * The topmost actor under the point, or null.
	 */
	public ActorSelection getActorAtPoint(int x, int y)
	{
		List<?> hits = getActorsAtPoint(x, y).getObjects();
		return hits.isEmpty() ? null : (ActorSelection) hits.get(hits.size() - 1);
	}

	private List<ActorSelection> inOrder(java.util.Collection<ActorSelection> some)
	{
		ArrayList<ActorSelection> list = new ArrayList<ActorSelection>(some);
		Collections.sort(list, new Comparator<ActorSelection>()
		{
			@Override
			public int compare(ActorSelection a, ActorSelection b)
			{
				return actors.indexOf(a) - actors.indexOf(b);
			}
		});
		return list;
	}
}
