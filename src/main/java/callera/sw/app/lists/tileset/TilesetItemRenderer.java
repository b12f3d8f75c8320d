/*
 * Supplies the first frame of a tileset's first tile as its picture; the inherited fetchIcon
 * caches it.
 */
package callera.sw.app.lists.tileset;

import java.awt.Image;

import callera.core.lib.AbstractResource;
import callera.sw.SW;
import callera.sw.app.lists.ResourceItemRenderer;
import callera.sw.data.EditableTile;
import callera.sw.data.EditableTileset;

/**
 * Shows a tileset by its first tile.
 */
@SuppressWarnings("serial")
public class TilesetItemRenderer extends ResourceItemRenderer
{
	public TilesetItemRenderer(int w, int h, int iconWidth, int iconHeight)
	{
		super(w, h, iconWidth, iconHeight, SW.get().iconCache, SW.get().renderedIconCache);
	}
	
	@Override
	protected Image fetchImage(AbstractResource value)
	{
		return imageOf((EditableTileset) value);
	}
	
	public static Image imageOf(EditableTileset tileset)
	{
		EditableTile tile = tileset.getFirstTile();
		// Null when there is no first tile or its animation has no frames; the warning picture is
		// then used.
		return tile == null || tile.getAnimation().getNumFrames() == 0 ? null : tile.getAnimation().getImage(0);
	}
}
