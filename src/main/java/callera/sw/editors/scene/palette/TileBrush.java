package callera.sw.editors.scene.palette;

import java.util.ArrayList;
import java.util.List;

import callera.sw.data.EditableTile;

/**
 * A block of tiles, width by height, given row by row. A null tile stands for an empty cell.
 */
public final class TileBrush extends Brush
{
	private final int width;
	private final int height;
	private final ArrayList<EditableTile> tiles;

	public TileBrush(int width, int height, List<EditableTile> tiles)
	{
		this.width = width;
		this.height = height;
		this.tiles = new ArrayList<EditableTile>(tiles);
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	/**
	 * The tile at brush column x and row y, or null for an empty cell.
	 */
	public EditableTile getTile(int x, int y)
	{
		int i = y * width + x;
		return i < tiles.size() ? tiles.get(i) : null;
	}
}
