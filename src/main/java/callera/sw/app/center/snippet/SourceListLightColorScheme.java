package callera.sw.app.center.snippet;

import com.explodingpixels.macwidgets.SourceListDarkColorScheme;

import java.awt.Color;

import callera.sw.lnf.Theme;

/**
 * The dark source list scheme on the lighter background of the chooser pages.
 */
public class SourceListLightColorScheme extends SourceListDarkColorScheme
{
	@Override
	public Color getActiveBackgroundColor()
	{
		return Theme.LIGHT_BG_COLOR;
	}
	
	@Override
	public Color getInactiveBackgroundColor()
	{
		return Theme.LIGHT_BG_COLOR;
	}
	
	@Override
	public Color getCategoryTextColor()
	{
		return Theme.TEXT_COLOR;
	}
}
