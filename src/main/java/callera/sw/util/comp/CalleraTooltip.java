package callera.sw.util.comp;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JToolTip;

import callera.sw.lnf.Theme;

/**
 * Tooltips in the theme's colours, for components that override createToolTip.
 */
public final class CalleraTooltip
{
	private CalleraTooltip()
	{
	}
	
	public static JToolTip createTooltip(JComponent c)
	{
		JToolTip tip = new JToolTip();
		tip.setComponent(c);
		tip.setBackground(Theme.LIGHT_BG_COLOR);
		tip.setForeground(Theme.TEXT_COLOR);
		tip.setBorder(BorderFactory.createCompoundBorder
		(
			BorderFactory.createLineBorder(Theme.BORDER_COLOR),
			BorderFactory.createEmptyBorder(3, 5, 3, 5)
		));
		return tip;
	}
}
