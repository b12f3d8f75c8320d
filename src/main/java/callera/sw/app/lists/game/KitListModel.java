package callera.sw.app.lists.game;

import java.io.File;

import callera.core.lib.Game;
import callera.sw.app.lists.AbstractListModel;
import callera.sw.util.Locations;

/**
 * The names of the workspace's kits (games holding kit.xml), A to Z ignoring case.
 */
@SuppressWarnings("serial")
public class KitListModel extends AbstractListModel<String>
{
	private final boolean includeIncomplete;
	private final boolean includeOpenGame;
	
	/**
	 * includeIncomplete also lists kits without game.xml, which can be deleted but not started
	 * from; includeOpenGame also lists the kit that is open.
	 */
	public KitListModel(boolean includeIncomplete, boolean includeOpenGame)
	{
		super(false);
		this.includeIncomplete = includeIncomplete;
		this.includeOpenGame = includeOpenGame;
		refresh();
	}
	
	@Override
	public void refresh()
	{
		removeAllElements();
		
		for(File dir : GameListModel.gameFolders())
		{
			boolean open = !Game.noGameOpened() && Game.getGame().getName().equals(dir.getName());
			
			if(new File(dir, Locations.KIT_FILE).exists()
				&& (includeIncomplete || new File(dir, Locations.GAME_FILE).exists())
				&& (includeOpenGame || !open))
			{
				addElement(dir.getName());
			}
		}
	}
}
