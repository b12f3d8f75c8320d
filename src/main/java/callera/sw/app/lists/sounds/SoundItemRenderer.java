/*
 * Gives every sound the same fixed picture; the inherited caches still keep one prerendered copy
 * per sound.
 */
package callera.sw.app.lists.sounds;

import java.awt.Image;

import callera.core.lib.AbstractResource;
import callera.sw.SW;
import callera.sw.app.lists.ResourceItemRenderer;
import callera.sw.util.Loader;

/**
 * Shows every sound by the sound picture.
 */
@SuppressWarnings("serial")
public class SoundItemRenderer extends ResourceItemRenderer
{
	public SoundItemRenderer(int w, int h, int iconWidth, int iconHeight)
	{
		super(w, h, iconWidth, iconHeight, SW.get().iconCache, SW.get().renderedIconCache);
	}
	
	@Override
	protected Image fetchImage(AbstractResource value)
	{
		return image();
	}
	
	/**
	 * Static so that PackItemRenderer can show sounds the same way.
	 */
	public static Image image()
	{
		return Loader.loadIcon("res/menu/file/new/sound-big.png").getImage();
	}
}
