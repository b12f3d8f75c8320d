/*
 * Paints a rating as five equal-width slots through an Icon set once in the constructor. paintIcon
 * reads stars on every paint, so reset only clamps the value and repaints.
 */
package callera.sw.app.forge;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

import callera.sw.util.Loader;

/**
 * Shows a rating as five marks: a star for each point, a dot for the rest.
 */
@SuppressWarnings("serial")
public class StarLabel extends JLabel
{
	private static final ImageIcon STAR = Loader.loadIcon("res/common/star_focused_selected.png");
	private static final ImageIcon DOT = Loader.loadIcon("res/common/dot.png");
	private static final int GAP = 2;
	
	private int stars;
	
	public StarLabel(int rating)
	{
		setIcon(new Icon()
		{
			@Override
			public void paintIcon(Component c, Graphics g, int x, int y)
			{
				for(int i = 0; i < 5; i++)
				{
					// Slots below stars get a star and the rest a dot, so with stars 3, slots 0 to
					// 2 are stars.
					ImageIcon img = i < stars ? STAR : DOT;
					// Each slot is as wide as the wider image plus GAP, and each image is centred
					// in the taller height.
					img.paintIcon(c, g, x + i * (getMarkWidth() + GAP), y + (getIconHeight() - img.getIconHeight()) / 2);
				}
			}
			
			@Override
			public int getIconWidth()
			{
				// Five slots and the four gaps between them.
				return 5 * getMarkWidth() + 4 * GAP;
			}
			
			@Override
			public int getIconHeight()
			{
				return Math.max(STAR.getIconHeight(), DOT.getIconHeight());
			}
		});
		
		reset(rating);
	}
	
	private static int getMarkWidth()
	{
		return Math.max(STAR.getIconWidth(), DOT.getIconWidth());
	}
	
	/**
	 * Shows the rating, kept between 0 and 5.
	 */
	public void reset(int rating)
	{
		// Out-of-range values are clamped: -2 shows five dots and 9 shows five stars.
		stars = Math.max(0, Math.min(5, rating));
		repaint();
	}
}
