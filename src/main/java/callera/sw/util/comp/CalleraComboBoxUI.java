package callera.sw.util.comp;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;

import callera.sw.lnf.Theme;

/**
 * A flat combo box: a rounded box with a small arrow. With the popup position
 * SwingConstants.TOP the list opens over the box, the selected item on top of it, as a macOS
 * pop-up button does; with any other value it opens below.
 */
public class CalleraComboBoxUI extends BasicComboBoxUI
{
	private static final int ARC = 8;
	
	private final int popupPosition;
	
	public static ComponentUI createUI(JComboBox<?> c, int popupPosition)
	{
		return new CalleraComboBoxUI(popupPosition);
	}
	
	public CalleraComboBoxUI(int popupPosition)
	{
		this.popupPosition = popupPosition;
	}
	
	@Override
	protected void installDefaults()
	{
		super.installDefaults();
		comboBox.setOpaque(false);
		comboBox.setBackground(Theme.INPUT_COLOR);
		comboBox.setForeground(Color.BLACK);
		comboBox.setBorder(BorderFactory.createEmptyBorder(1, 4, 1, 1));
	}
	
	@Override
	protected JButton createArrowButton()
	{
		JButton b = new BasicArrowButton(SwingConstants.SOUTH, Theme.INPUT_COLOR, Theme.INPUT_COLOR, Color.DARK_GRAY, Theme.INPUT_COLOR);
		b.setBorder(BorderFactory.createEmptyBorder());
		b.setOpaque(false);
		b.setContentAreaFilled(false);
		return b;
	}
	
	@Override
	protected ComboPopup createPopup()
	{
		if(popupPosition != SwingConstants.TOP)
		{
			return super.createPopup();
		}
		
		return new BasicComboPopup(comboBox)
		{
			@Override
			protected Rectangle computePopupBounds(int px, int py, int pw, int ph)
			{
				int selected = comboBox.getSelectedIndex();
				Rectangle cell = (selected < 0) ? null : list.getCellBounds(selected, selected);
				
				// Past the visible rows the list scrolls, so the popup simply opens below.
				if(cell == null || selected >= comboBox.getMaximumRowCount())
				{
					return super.computePopupBounds(px, py, pw, ph);
				}
				
				return super.computePopupBounds(px, -cell.y - getInsets().top, pw, ph);
			}
		};
	}
	
	@Override
	public void paint(Graphics g, JComponent c)
	{
		Graphics2D g2d = (Graphics2D) g.create();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setColor(c.getBackground());
		g2d.fillRoundRect(0, 0, c.getWidth() - 1, c.getHeight() - 1, ARC, ARC);
		g2d.setColor(Theme.BORDER_COLOR);
		g2d.drawRoundRect(0, 0, c.getWidth() - 1, c.getHeight() - 1, ARC, ARC);
		g2d.dispose();
		
		super.paint(g, c);
	}
	
	@Override
	public void paintCurrentValueBackground(Graphics g, Rectangle bounds, boolean hasFocus)
	{
		// The rounded box painted in paint is the background.
	}
}
