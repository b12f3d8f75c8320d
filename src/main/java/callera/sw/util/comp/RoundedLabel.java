package callera.sw.util.comp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;

import callera.sw.lnf.Theme;

/**
 * A label on a rounded background, used for headers. Buttons added to it sit at its right end.
 */
public class RoundedLabel extends JLabel
{
	private Color color;
	private final int arc;
	
	public RoundedLabel(String text)
	{
		super(text);
		color = Theme.LIGHT_BG_COLOR3;
		arc = 10;
		setForeground(Theme.TEXT_COLOR);
		setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
	}
	
	public RoundedLabel(Color color, int width, int height, int arc)
	{
		this.color = color;
		this.arc = arc;
		setPreferredSize(new Dimension(width, height));
	}
	
	/**
	 * The background colour.
	 */
	public void setColor(Color color)
	{
		this.color = color;
		repaint();
	}
	
	/**
	 * Adds a flat button showing the action's name.
	 */
	public void addButton(AbstractAction a)
	{
		addButton(a, null);
	}
	
	/**
	 * Adds a flat button showing the icon, or the action's name if icon is null, with the name as
	 * its tooltip.
	 */
	public void addButton(AbstractAction a, ImageIcon icon)
	{
		JButton b = new JButton(a);
		b.setContentAreaFilled(false);
		b.setBorderPainted(false);
		b.setFocusPainted(false);
		b.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
		b.setForeground(getForeground());
		b.setToolTipText((String) a.getValue(Action.NAME));
		
		if(icon != null)
		{
			b.setIcon(icon);
			b.setText("");
		}
		
		if(!(getLayout() instanceof BorderLayout))
		{
			setLayout(new BorderLayout());
		}
		
		add(b, BorderLayout.EAST);
		revalidate();
	}
	
	@Override
	public void paintComponent(Graphics g)
	{
		Graphics2D g2d = (Graphics2D) g.create();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setColor(color);
		g2d.fillRoundRect(0, 0, getWidth(), getHeight(), arc, arc);
		g2d.dispose();
		
		super.paintComponent(g);
	}
}
