package callera.core.lib.scene;

import callera.sw.data.EditableTile;

/**
 * The tiles of one tile layer, a grid of the scene's size in tiles.
 */
public final class TerrainLayer
{
	private final int layerID;
	private final int zOrder;
	private final TileData[][] tiles;

	/**
	 * width and height are the scene's size in pixels; the grid has width / tileWidth columns.
	 */
	public TerrainLayer(int layerID, int zOrder, int width, int height, int tileWidth, int tileHeight)
	{
		this.layerID = layerID;
		this.zOrder = zOrder;
		tiles = new TileData[width / tileWidth][height / tileHeight];
	}

	public int getLayerID()
	{
		return layerID;
	}

	public int getZOrder()
	{
		return zOrder;
	}

	public void setTileAt(TileData tile, int col, int row)
	{
		tiles[col][row] = tile;
	}

	public TileData getTileDataAt(int col, int row)
	{
		return tiles[col][row];
	}

	/**
	 * The tile at a cell, or null when the cell is empty.
	 */
	public EditableTile getTileAt(int col, int row)
	{
		TileData td = tiles[col][row];
		return td == null ? null : td.tile;
	}
}
