package callera.sw.util.comp.menus;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicMenuUI;

/**
 * The look of a DelayedMenu. Its mouse handling is left to the DelayedPopupMenu, so the basic
 * menu's own (which opens submenus through the menu selection) is switched off, and the menu is
 * drawn highlighted while focused or while its submenu is open.
 */
public class DelayedMenuUI extends BasicMenuUI
{
	public static ComponentUI createUI(JComponent c)
	{
		return new DelayedMenuUI();
	}
	
	@Override
	protected MouseInputListener createMouseInputListener(JComponent c)
	{
		return new MouseInputAdapter()
		{
		};
	}
	
	@Override
	protected void paintMenuItem(Graphics g, JComponent c, Icon checkIcon, Icon arrowIcon, Color background, Color foreground, int defaultTextIconGap)
	{
		super.paintMenuItem(g, c, checkIcon, arrowIcon, background, isHighlighted(c) ? selectionForeground : foreground, defaultTextIconGap);
	}
	
	@Override
	protected void paintBackground(Graphics g, JMenuItem menuItem, Color bgColor)
	{
		if(isHighlighted(menuItem) && menuItem.isEnabled())
		{
			g.setColor(selectionBackground);
			g.fillRect(0, 0, menuItem.getWidth(), menuItem.getHeight());
		}
		else
		{
			super.paintBackground(g, menuItem, bgColor);
		}
	}
	
	private static boolean isHighlighted(JComponent c)
	{
		if(!(c instanceof DelayedMenu))
		{
			return false;
		}
		
		DelayedMenu m = (DelayedMenu) c;
		return m.isFocused() || (m.getParent() instanceof DelayedPopupMenu && m.getPopupMenu().isVisible());
	}
}
