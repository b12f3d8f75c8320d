package callera.sw.util.comp;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

/**
 * A panel whose background is a rounded shape in its background colour. The style places it the
 * way GroupButton's does (0 alone, 1 first, 2 middle, 3 last); arc is the corner diameter.
 */
public class RoundedPanel extends JPanel
{
	private final int style;
	private final int arc;
	
	public RoundedPanel(int style)
	{
		this(style, 10);
	}
	
	public RoundedPanel(int style, int arc)
	{
		this.style = style;
		this.arc = arc;
		setOpaque(false);
	}
	
	@Override
	public void paintComponent(Graphics g)
	{
		Graphics2D g2d = (Graphics2D) g.create();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setColor(getBackground());
		GroupButton.paintShape(g2d, style, getWidth() + 1, getHeight() + 1, arc, null);
		g2d.dispose();
		
		super.paintComponent(g);
	}
}
