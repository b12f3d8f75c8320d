package callera.sw.util.comp;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.RenderingHints;

import javax.swing.JPanel;

import callera.sw.lnf.Theme;

/**
 * A group box: its background colour on a rounded rectangle, outlined in the theme's border
 * colour with a lighter inner edge.
 */
public class DecoratedPanel extends JPanel
{
	private static final int ARC = 12;
	
	public DecoratedPanel()
	{
		setOpaque(false);
	}
	
	public DecoratedPanel(LayoutManager layout)
	{
		super(layout);
		setOpaque(false);
	}
	
	@Override
	public void paintComponent(Graphics g)
	{
		int w = getWidth();
		int h = getHeight();
		
		Graphics2D g2d = (Graphics2D) g.create();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setColor(getBackground());
		g2d.fillRoundRect(0, 0, w - 1, h - 1, ARC, ARC);
		g2d.setColor(getBackground().brighter());
		g2d.drawRoundRect(1, 1, w - 3, h - 3, ARC, ARC);
		g2d.setColor(Theme.BORDER_COLOR);
		g2d.drawRoundRect(0, 0, w - 1, h - 1, ARC, ARC);
		g2d.dispose();
		
		super.paintComponent(g);
	}
}
