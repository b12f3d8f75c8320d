/*
 * Builds list icons for snippets and their folders. Files are loaded as local icons. A snippet's
 * own icon is centred on a 120x90 translucent canvas with a design-mode or code-mode badge at its
 * lower right, and a snippet without an icon shows the badge image alone. Shared resources get the
 * MINE overlay.
 */
package callera.sw.app.lists.snippets;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;

import callera.core.engine.snippet.ISnippet;
import callera.core.lib.AbstractResource;
import callera.core.lib.Folder;
import callera.sw.app.lists.AbstractItemRenderer;
import callera.sw.app.lists.AbstractListIcon;
import callera.sw.util.Loader;
import callera.sw.util.gfx.ImageUtil;
import callera.thirdparty.misc.gfx.GraphicsUtilities;

public class SnippetItemRenderer extends AbstractItemRenderer<Object>
{	
	public SnippetItemRenderer(int w, int h, int iconWidth, int iconHeight) 
	{
		super(w, h, iconWidth, iconHeight);
	}

	@Override
	public Image fetchIcon(Object value)
	{
		if(value instanceof Folder)
		{
			return fetchFolderIcon(value);
		}

		if(value instanceof File)
		{
			return icon.prerenderIcon(ImageUtil.getBufferedImage(Loader.loadLocalIcon(((File)value).getAbsolutePath()).getImage()));
		}

		// A value that is neither a Folder nor a File must be an ISnippet, and also an
		// AbstractResource for the overlay check, or the casts throw.
		ISnippet snip = (ISnippet) value;
		Image img = snip.getIcon();
		Image modeIcon;
		
		if(snip.isDesignMode())
		{
			modeIcon = Loader.loadIcon("res/snippet/design-mode.png").getImage();
		}
		else
		{
			modeIcon = Loader.loadIcon("res/snippet/code-mode.png").getImage();
		}
		
		AbstractListIcon.OverlayIcon overlay = ((AbstractResource)value).isShared() ? AbstractListIcon.OverlayIcon.MINE : AbstractListIcon.OverlayIcon.NONE;
		
		if(img == null)
		{
			return icon.prerenderIcon(ImageUtil.getBufferedImage(modeIcon), overlay);
		}
		else
		{
			BufferedImage tempImg = GraphicsUtilities.createCompatibleTranslucentImage(120, 90);
			Graphics2D g2 = tempImg.createGraphics();
			// Centres the icon on (60, 45): a 40x30 icon lands at (40, 30), while a larger one
			// gets negative offsets and is clipped by the canvas.
			g2.drawImage(img, 60 - img.getWidth(null)/2, 45 - img.getHeight(null)/2, null);
			g2.drawImage(modeIcon, 98, 68, null);
			g2.dispose();
			
			return icon.prerenderIcon(tempImg, overlay);
		}
	}
}
