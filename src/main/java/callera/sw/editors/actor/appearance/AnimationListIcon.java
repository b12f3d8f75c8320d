package callera.sw.editors.actor.appearance;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

import javax.swing.Icon;

import callera.sw.lnf.Theme;
import callera.sw.util.Loader;

/**
 * The picture of an animation in a list: its image centred on a rounded plate that lights up when
 * selected, with a star in the corner for the sprite's default animation. One icon is shared by
 * all cells, so the renderer sets the public fields before each use.
 */
public final class AnimationListIcon implements Icon
{
	private static final int SIZE = 52;
	private static final Image STAR = Loader.loadIcon("res/common/star_focused_selected.png").getImage();

	public boolean selected;
	public boolean isDefault;
	public Image img;

	public AnimationListIcon(boolean selected, boolean isDefault)
	{
		this.selected = selected;
		this.isDefault = isDefault;
	}

	public int getIconWidth()
	{
		return SIZE;
	}

	public int getIconHeight()
	{
		return SIZE;
	}

	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		if(selected)
		{
			g2.setColor(Theme.TEXT_COLOR);
			g2.fillRoundRect(x, y, SIZE, SIZE, 12, 12);
		}

		g2.setColor(Theme.LIGHT_BG_COLOR);
		g2.fillRoundRect(x + 2, y + 2, SIZE - 4, SIZE - 4, 10, 10);

		if(img != null)
		{
			g2.drawImage(img, x + (SIZE - img.getWidth(null)) / 2, y + (SIZE - img.getHeight(null)) / 2, null);
		}

		if(isDefault)
		{
			g2.drawImage(STAR, x + SIZE - STAR.getWidth(null), y, null);
		}

		g2.dispose();
	}
}
