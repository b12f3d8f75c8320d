/*
 * Builds each game's list picture from logo.png in the game's folder, or from the default game
 * picture. It prerenders the picture and keeps it in a map keyed by game name. Nothing here
 * removes an entry, so later calls for that name return the stored picture without reading the
 * file again.
 */
package callera.sw.app.lists.game;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.log4j.Logger;

import callera.sw.app.lists.AbstractItemRenderer;
import callera.sw.util.Loader;
import callera.sw.util.Locations;
import callera.sw.util.gfx.ImageUtil;

/**
 * Shows a game of the workspace by its logo (logo.png in its folder), or the default game
 * picture. Each game's picture is read once.
 */
@SuppressWarnings("serial")
public class GameItemRenderer extends AbstractItemRenderer<String>
{
	private static final Logger log = Logger.getLogger(GameItemRenderer.class);
	
	private final HashMap<String, Image> pictures = new HashMap<String, Image>();
	
	public GameItemRenderer(int w, int h, int iconWidth, int iconHeight)
	{
		super(w, h, iconWidth, iconHeight);
	}
	
	@Override
	public Image fetchIcon(String gameName)
	{
		Image frame = pictures.get(gameName);
		
		if(frame == null)
		{
			// The default is loaded first, so a missing or unreadable logo still leaves a picture
			// to prerender.
			Image img = Loader.loadIcon("res/dialogs/game/icon_default.png").getImage();
			File logo = new File(Locations.getGameLocation(gameName) + "logo.png");
			
			try
			{
				img = logo.exists() ? ImageUtil.readImage(logo) : img;
			}
			
			catch(IOException e)
			{
				// A logo that fails to read is logged, and the game keeps the default picture and
				// still gets a stored entry.
				log.warn("Could not read the logo of " + gameName, e);
			}
			
			frame = icon.prerenderIcon(img);
			pictures.put(gameName, frame);
		}
		
		return frame;
	}
}
