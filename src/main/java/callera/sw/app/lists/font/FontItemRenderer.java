/*
 * Builds list icons for font resources and caches them per font. Folders get the folder icon. For
 * a font, a cached rendered icon is returned when there is one; otherwise a thumbnail is made from
 * the bitmap page for prerendered fonts, or a preview from the .fnt source, with a warning image
 * when neither gives a result. The raw image and the overlaid rendered image go into separate
 * caches.
 */
package callera.sw.app.lists.font;

import java.awt.Image;

import callera.core.lib.AbstractResource;
import callera.core.lib.Folder;
import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.app.lists.AbstractItemRenderer;
import callera.sw.app.lists.AbstractListIcon;
import callera.sw.data.EditableFont;
import callera.sw.editors.font.BitmapFontPage;
import callera.sw.util.Loader;
import callera.sw.util.Locations;
import callera.sw.util.gfx.ImageUtil;
import callera.thirdparty.pulpcore.assettools.ConvertFontTask;

public class FontItemRenderer extends AbstractItemRenderer<AbstractResource>
{	
	public FontItemRenderer(int w, int h, int iconWidth, int iconHeight) 
	{
		super(w, h, iconWidth, iconHeight);
	}

	@Override
	public Image fetchIcon(AbstractResource value) 
	{		
		if(value instanceof Folder)
		{
			return fetchFolderIcon(value);
		}

		// Any value that is not a Folder must be an EditableFont, or this cast throws.
		EditableFont type = (EditableFont) value;
		Image frame = SW.get().renderedIconCache.get(type);

		if(frame == null)
		{
			String src = Locations.getResourceLocation(Game.getGame(), type, ".fnt", false, false);
			
			if(type.isPrerendered())
			{
				//Called only for its side effects; the returned location is unused.
				Locations.getResourceLocation(Game.getGame(), type, ".png", false, false);
				
				frame = BitmapFontPage.generateThumbnail(type);
			}
			else
			{
				frame = new ConvertFontTask(src).getFontPreviewImage();
			}
			
			if(frame == null)
			{
				frame = Loader.loadIcon("res/global/warning.png").getImage();
			}

			AbstractListIcon.OverlayIcon overlay = value.isShared() ? AbstractListIcon.OverlayIcon.MINE : AbstractListIcon.OverlayIcon.NONE;
			frame = ImageUtil.getBufferedImage(frame);
			
			// iconCache keeps the image without the overlay. Only renderedIconCache is read at the
			// top of this method, so a hit there skips all rendering.
			SW.get().iconCache.put(type, frame);
			frame = icon.prerenderIcon(frame, overlay);
			SW.get().renderedIconCache.put(type, frame);
		}

		return frame;
	}
}
