package callera.sw.app.lists.scene;

import java.awt.Image;

import callera.core.lib.AbstractResource;
import callera.core.lib.Game;
import callera.core.lib.scene.SceneModel;
import callera.sw.SW;
import callera.sw.app.lists.ResourceItemRenderer;
import callera.sw.util.HTML;
import callera.sw.util.Loader;

/**
 * Shows a scene by its thumbnail. The game's default scene has its name in gold.
 */
@SuppressWarnings("serial")
public class SceneItemRenderer extends ResourceItemRenderer
{
	public SceneItemRenderer(int w, int h, int iconWidth, int iconHeight)
	{
		super(w, h, iconWidth, iconHeight, SW.get().iconCache, SW.get().renderedIconCache);
	}
	
	@Override
	protected Image fetchImage(AbstractResource value)
	{
		return imageOf((SceneModel) value);
	}
	
	/**
	 * The thumbnail, or the scene picture for a scene never saved with one.
	 */
	public static Image imageOf(SceneModel scene)
	{
		Image img = scene.getThumbnail();
		return img != null ? img : Loader.loadIcon("res/libraries/scene.png").getImage();
	}
	
	@Override
	public String formatText(Object value)
	{
		if(value instanceof SceneModel && ((SceneModel) value).getID() == Game.getGame().getDefaultScene())
		{
			String s = fetchText(value);
			setToolTipText(s);
			return new HTML(s.length() > 40 ? s.substring(0, 39) + "..." : s).fontSizeAndColor(fontSize, "#FFCC33").bold().center().wrap();
		}
		
		return super.formatText(value);
	}
}
