package callera.sw.app.lists;

import java.awt.Image;
import java.util.Map;

import callera.core.lib.AbstractResource;
import callera.core.lib.Folder;
import callera.sw.util.Loader;

/**
 * Renders resources (and folders) of a dashboard page. A resource's picture is made once and
 * kept, raw and prerendered, in the given caches until the resource is refreshed.
 */
@SuppressWarnings("serial")
public abstract class ResourceItemRenderer extends AbstractItemRenderer<AbstractResource>
{
	private final Map<AbstractResource, Image> raw;
	private final Map<AbstractResource, Image> rendered;
	
	protected ResourceItemRenderer(int w, int h, int iconWidth, int iconHeight, Map<AbstractResource, Image> raw, Map<AbstractResource, Image> rendered)
	{
		super(w, h, iconWidth, iconHeight);
		this.raw = raw;
		this.rendered = rendered;
	}
	
	@Override
	public Image fetchIcon(AbstractResource value)
	{
		if(value instanceof Folder)
		{
			return fetchFolderIcon(value);
		}
		
		Image frame = rendered.get(value);
		
		if(frame == null)
		{
			Image img = fetchImage(value);
			
			if(img == null)
			{
				img = Loader.loadIcon("res/global/warning.png").getImage();
			}
			
			raw.put(value, img);
			frame = icon.prerenderIcon(img, value.isShared() ? AbstractListIcon.OverlayIcon.MINE : AbstractListIcon.OverlayIcon.NONE);
			rendered.put(value, frame);
		}
		
		return frame;
	}
	
	/**
	 * The resource's picture, or null when it has none yet.
	 */
	protected abstract Image fetchImage(AbstractResource value);
}
