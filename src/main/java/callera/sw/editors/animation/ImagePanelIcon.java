package callera.sw.editors.animation;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.Icon;

/**
 * An image drawn at a fixed size over a plain backdrop, so its transparent parts show.
 */
public final class ImagePanelIcon implements Icon
{
	private final Color background;
	private final Image img;
	private final int width;
	private final int height;

	public ImagePanelIcon(Color background, Image img, int width, int height)
	{
		this.background = background;
		this.img = img;
		this.width = width;
		this.height = height;
	}

	public int getIconWidth()
	{
		return width;
	}

	public int getIconHeight()
	{
		return height;
	}

	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		g.setColor(background);
		g.fillRect(x, y, width, height);
		g.drawImage(img, x, y, width, height, null);
	}
}
