package callera.sw.lnf;

import java.awt.Color;

/**
 * Gives AluminumJideTabbedPaneUI the colour of each tab. A tab is filled with a vertical gradient
 * from getColor at the top to that colour scaled by getGradient at the bottom.
 */
public abstract class TabColorProvider
{
	/**
	 * The brightness of the gradient's bottom relative to its top, e.g. 0.8 for 80%.
	 */
	public abstract float getGradient();
	
	/**
	 * Null leaves the tab to the default painting.
	 */
	public abstract Color getColor(int tabIndex, boolean isSelected);
}
