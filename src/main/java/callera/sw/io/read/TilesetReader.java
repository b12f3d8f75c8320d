package callera.sw.io.read;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import callera.core.api.Reference;
import callera.core.lib.Game;
import callera.core.lib.Game.Scale;
import callera.core.lib.Resource;
import callera.core.lib.io.AbstractReader;
import callera.core.lib.tile.AutotileFormat;
import callera.sw.data.EditableTile;
import callera.sw.data.EditableTileset;

/**
 * Reads a tileset element, as TilesetWriter writes it. EditableTileset loads the tileset image
 * and hands its cells to load, which makes the tiles from the tile children.
 */
public final class TilesetReader extends AbstractReader
{
	@Override
	public boolean accepts(String type)
	{
		return type.equals("tileset");
	}
	
	@Override
	public Resource read(Reference r, String type, String name, Element e, HashMap<Integer, Integer> map)
	{
		return new EditableTileset(r, name, readString(e, "desc"), Math.max(0, readInt(e, "atlasID", 0)), readBool(e, "shared"), readInt(e, "oid", -1), 
				readInt(e, "across"), readInt(e, "down"), readInt(e, "tw"), readInt(e, "th"), e);
	}
	
	/**
	 * Adds a tile for each tile child at its place in the grid, order (row by row), which is also
	 * its cell in the images. Places without a tile hold null.
	 */
	public static void load(EditableTileset tileset, Map<Scale, BufferedImage[]> images, Element e)
	{
		ArrayList<EditableTile> tiles = tileset.getTiles();
		NodeList list = e.getElementsByTagName("tile");
		
		for(int i = 0; i < list.getLength(); i++)
		{
			Element t = (Element) list.item(i);
			int order = readInt(t, "order", i);
			
			AutotileFormat format = t.hasAttribute("autotile") ? Game.getGame().getAutotileFormat(readInt(t, "autotile")) : null;
			HashSet<Integer> merge = null;
			
			if(t.hasAttribute("merge"))
			{
				merge = new HashSet<Integer>();
				
				for(int id : readIntArray(t, "merge"))
				{
					merge.add(id);
				}
			}
			
			EditableTile tile = new EditableTile(tileset, readInt(t, "id"), order, order, readIntArray(t, "durations"), readBool(t, "loop"), 
					readInt(t, "collision", -1), readString(t, "data"), format, merge, images);
			
			while(tiles.size() <= order)
			{
				tiles.add(null);
			}
			
			tiles.set(order, tile);
		}
	}
}
