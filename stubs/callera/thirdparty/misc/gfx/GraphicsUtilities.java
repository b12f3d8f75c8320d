// Stand-in for the vendored misc image helpers; hands the work on to swingx's GraphicsUtilities.
package callera.thirdparty.misc.gfx;

import java.awt.image.BufferedImage;

/**
 * Images in the screen's own format (or plain ARGB images when there is no screen), which draw
 * fastest.
 */
public final class GraphicsUtilities
{
	private GraphicsUtilities()
	{
	}

	public static BufferedImage createCompatibleImage(int width, int height)
	{
		return org.jdesktop.swingx.util.GraphicsUtilities.createCompatibleImage(width, height);
	}

	public static BufferedImage createCompatibleTranslucentImage(int width, int height)
	{
		return org.jdesktop.swingx.util.GraphicsUtilities.createCompatibleTranslucentImage(width, height);
	}

	/**
	 * A fully transparent image that can hold any alpha.
	 */
	public static BufferedImage createCompatibleTransparentImage(int width, int height)
	{
		return createCompatibleTranslucentImage(width, height);
	}

	/**
	 * The image itself when it already has the screen's format, else a copy in that format.
	 */
	public static BufferedImage toCompatibleImage(BufferedImage image)
	{
		return org.jdesktop.swingx.util.GraphicsUtilities.toCompatibleImage(image);
	}

	/**
	 * A good-quality copy scaled down to the given size.
	 */
	public static BufferedImage createThumbnail(BufferedImage image, int newWidth, int newHeight)
	{
		return org.jdesktop.swingx.util.GraphicsUtilities.createThumbnail(image, newWidth, newHeight);
	}
}
