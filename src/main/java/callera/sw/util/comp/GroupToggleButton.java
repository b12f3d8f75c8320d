package callera.sw.util.comp;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JToggleButton;

import callera.sw.lnf.Theme;

/**
 * The toggle form of GroupButton, with the same styles. A selected button looks pressed.
 */
public class GroupToggleButton extends JToggleButton
{
	/**
	 * A small triangle filling the bottom right corner of a 7 by 7 box, the mark of a button that
	 * opens a menu.
	 */
	public static final Icon CORNER = new Icon()
	{
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			Graphics2D g2d = (Graphics2D) g.create();
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setColor(c == null ? Theme.TEXT_COLOR : c.getForeground());
			g2d.fillPolygon(new int[] {x + 7, x + 7, x}, new int[] {y, y + 7, y + 7}, 3);
			g2d.dispose();
		}
		
		@Override
		public int getIconWidth()
		{
			return 7;
		}
		
		@Override
		public int getIconHeight()
		{
			return 7;
		}
	};
	
	private final int style;
	private boolean rolloverOnly = false;
	
	public GroupToggleButton(int style)
	{
		this.style = style;
		GroupButton.initButton(this);
	}
	
	/**
	 * From now on the background shows only under the mouse or while selected, as on a tool bar.
	 */
	public void switchToRolloverOnly()
	{
		rolloverOnly = true;
		repaint();
	}
	
	@Override
	public void paintComponent(Graphics g)
	{
		GroupButton.paintGroupBackground(this, g, style, -1, false, rolloverOnly);
		GroupButton.paintEtching(this, g);
		super.paintComponent(g);
	}
}
