/*
 * Supplies a background's first animation frame as its list picture; the inherited fetchIcon
 * prerenders and caches it.
 */
package callera.sw.app.lists.background;

import java.awt.Image;

import callera.core.lib.AbstractResource;
import callera.sw.SW;
import callera.sw.app.lists.ResourceItemRenderer;
import callera.sw.data.EditableAnimation;
import callera.sw.data.EditableBackground;

/**
 * Shows a background by its first frame.
 */
@SuppressWarnings("serial")
public class BackgroundItemRenderer extends ResourceItemRenderer
{
	public BackgroundItemRenderer(int w, int h, int iconWidth, int iconHeight)
	{
		super(w, h, iconWidth, iconHeight, SW.get().iconCache, SW.get().renderedIconCache);
	}
	
	@Override
	protected Image fetchImage(AbstractResource value)
	{
		return imageOf((EditableBackground) value);
	}
	
	public static Image imageOf(EditableBackground background)
	{
		EditableAnimation anim = background.getAnimation();
		// Null when there is no animation or it has no frames, and the inherited fetchIcon then
		// uses the warning picture.
		return anim == null || anim.getNumFrames() == 0 ? null : anim.getImage(0);
	}
}
