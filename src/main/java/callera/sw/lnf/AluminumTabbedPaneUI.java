/*
 * Changes only BasicTabbedPaneUI's insets and its painting steps. The gradient reuses
 * AluminumJideTabbedPaneUI.scale, so both tab styles darken the same way. The content area gets a
 * single line in place of the full border.
 */
package callera.sw.lnf;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * Flat tabs for a plain JTabbedPane: brushed grey gradients, the selected tab lighter, outlined in
 * the theme's border colour.
 */
public class AluminumTabbedPaneUI extends BasicTabbedPaneUI
{
	private static final Color TOP = new Color(0x8C8C8C);
	private static final Color SELECTED_TOP = new Color(0xB4B4B4);
	
	@Override
	protected void installDefaults()
	{
		super.installDefaults();
		// This has to come after super.installDefaults, which sets these insets from the UIManager
		// and would otherwise overwrite them.
		tabInsets = new Insets(3, 10, 3, 10);
		contentBorderInsets = new Insets(1, 0, 0, 0);
		tabPane.setForeground(Color.BLACK);
	}
	
	@Override
	protected void paintTabBackground(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected)
	{
		// The bottom is 80% of the top: 0xB4 (180) becomes 144 for the selected tab, and 0x8C
		// (140) becomes 112 for the others.
		Color top = isSelected ? SELECTED_TOP : TOP;
		((Graphics2D) g).setPaint(new GradientPaint(x, y, top, x, y + h, AluminumJideTabbedPaneUI.scale(top, 0.8f)));
		g.fillRect(x, y, w, h);
	}
	
	@Override
	protected void paintTabBorder(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected)
	{
		g.setColor(Theme.BORDER_COLOR);
		// Width and height less one keep the right and bottom edges inside the tab's bounds.
		g.drawRect(x, y, w - 1, h - 1);
	}
	
	@Override
	protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex)
	{
		Insets insets = tabPane.getInsets();
		// The line is drawn at the bottom edge of the tab area, counted down from the pane's top
		// inset.
		int y = insets.top + calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
		g.setColor(Theme.BORDER_COLOR);
		g.drawLine(insets.left, y, tabPane.getWidth() - insets.right - 1, y);
	}
}
