package callera.sw.util.comp;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

import callera.sw.lnf.Theme;

/**
 * A divider between the buttons of a bar: a dark line with a light one beside it. Without a height
 * it spans the bar's full height.
 */
public class HorizontalStrut extends JComponent
{
	public HorizontalStrut()
	{
		setPreferredSize(new Dimension(2, 1));
		setMaximumSize(new Dimension(2, Short.MAX_VALUE));
	}
	
	public HorizontalStrut(int height)
	{
		setPreferredSize(new Dimension(2, height));
		setMaximumSize(new Dimension(2, height));
	}
	
	/**
	 * Adds a full height divider to the end of c.
	 */
	public static void addStrut(Container c)
	{
		c.add(new HorizontalStrut());
	}
	
	@Override
	public void paintComponent(Graphics g)
	{
		g.setColor(Theme.BORDER_COLOR);
		g.drawLine(0, 0, 0, getHeight());
		g.setColor(Theme.LIGHT_BG_COLOR3);
		g.drawLine(1, 0, 1, getHeight());
	}
}
