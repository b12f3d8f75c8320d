package callera.sw.util.comp.menus;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicPopupMenuUI;

/**
 * The look of a DelayedPopupMenu: the basic popup, at least as wide as the popup's minimum width.
 */
public class DelayedPopupMenuUI extends BasicPopupMenuUI
{
	public static ComponentUI createUI(JComponent c)
	{
		return new DelayedPopupMenuUI();
	}
	
	@Override
	public Dimension getPreferredSize(JComponent c)
	{
		if(c.getLayout() == null)
		{
			return null;
		}
		
		Dimension d = c.getLayout().preferredLayoutSize(c);
		
		if(c instanceof DelayedPopupMenu)
		{
			d.width = Math.max(d.width, ((DelayedPopupMenu) c).getMinimumWidth());
		}
		
		return d;
	}
}
