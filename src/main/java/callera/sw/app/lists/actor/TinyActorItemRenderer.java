package callera.sw.app.lists.actor;

import callera.sw.SW;

/**
 * The actor renderer of the compact palettes, with smaller names and its own icon caches.
 */
@SuppressWarnings("serial")
public class TinyActorItemRenderer extends ActorItemRenderer
{
	public TinyActorItemRenderer(int w, int h, int iconWidth, int iconHeight)
	{
		super(w, h, iconWidth, iconHeight, SW.get().iconCache2, SW.get().renderedIconCache2);
		fontSize = 2;
	}
}
