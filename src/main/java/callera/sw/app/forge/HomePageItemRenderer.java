/*
 * Feeds the base renderer each category's picture, loaded from the Type's icon path and prepared
 * by the inherited icon helper, together with its display name from HomePageListModel.phrases.
 */
package callera.sw.app.forge;

import java.awt.Image;

import callera.sw.app.lists.AbstractItemRenderer;
import callera.sw.util.Loader;
import callera.sw.util.gfx.ImageUtil;

/**
 * Draws a store category as its picture with its name below.
 */
@SuppressWarnings("serial")
public class HomePageItemRenderer extends AbstractItemRenderer<HomePageListModel.Type>
{
	public HomePageItemRenderer(int w, int h, int iconWidth, int iconHeight)
	{
		super(w, h, iconWidth, iconHeight);
	}
	
	@Override
	public Image fetchIcon(HomePageListModel.Type value)
	{
		return icon.prerenderIcon(ImageUtil.getBufferedImage(Loader.loadIcon(value.icon).getImage()));
	}
	
	@Override
	public String fetchText(Object value)
	{
		// Looks the value up in an EnumMap keyed by Type, so a value that is not a Type gives
		// null.
		return HomePageListModel.phrases.get(value);
	}
}
