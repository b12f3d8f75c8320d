// Stand-in for the vendored misc factory of "punched" icons, which look pressed into the surface.
package callera.thirdparty.misc.gfx;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

public final class PunchIconFactory
{
	/** The light edge under the punched shape. */
	private static final Color HIGHLIGHT = new Color(255, 255, 255, 110);

	private PunchIconFactory()
	{
	}

	/**
	 * The image over a light copy of its shape moved down by depth pixels, so it reads as cut
	 * into the surface. The icon is depth pixels taller than the image; an image that is not
	 * loaded is returned as it is.
	 */
	public static ImageIcon createPunchedIcon(Image image, int depth)
	{
		int w = image.getWidth(null), h = image.getHeight(null);
		if(w <= 0 || h <= 0)
		{
			// An image that failed to load has no size to punch.
			return new ImageIcon(image);
		}
		BufferedImage shape = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = shape.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.setComposite(AlphaComposite.SrcIn);
		g.setColor(HIGHLIGHT);
		g.fillRect(0, 0, w, h);
		g.dispose();

		BufferedImage result = new BufferedImage(w, h + depth, BufferedImage.TYPE_INT_ARGB);
		g = result.createGraphics();
		g.drawImage(shape, 0, depth, null);
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return new ImageIcon(result);
	}
}
