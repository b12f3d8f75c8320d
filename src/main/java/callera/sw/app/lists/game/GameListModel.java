package callera.sw.app.lists.game;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import callera.sw.app.lists.AbstractListModel;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;

/**
 * The names of the workspace's games, A to Z ignoring case. A game is a folder of the games
 * location that holds game.xml; a kit is a game that also holds kit.xml.
 */
@SuppressWarnings("serial")
public class GameListModel extends AbstractListModel<String>
{
	private final boolean all;
	
	/**
	 * all lists every folder of the games location, the names a new game may not take; otherwise
	 * only the games that are not kits.
	 */
	public GameListModel(boolean all)
	{
		super(false);
		this.all = all;
		refresh();
	}
	
	@Override
	public void refresh()
	{
		removeAllElements();
		
		for(File dir : gameFolders())
		{
			if(all || (new File(dir, Locations.GAME_FILE).exists() && !new File(dir, Locations.KIT_FILE).exists()))
			{
				addElement(dir.getName());
			}
		}
	}
	
	/**
	 * The folders of the games location, A to Z ignoring case.
	 */
	static List<File> gameFolders()
	{
		List<File> dirs = new ArrayList<File>(FileHelper.listDirs(new File(Locations.getGamesLocation())));
		dirs.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
		return dirs;
	}
}
