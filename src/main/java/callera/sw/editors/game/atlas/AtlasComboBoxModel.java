package callera.sw.editors.game.atlas;

import java.util.ArrayList;
import java.util.Collections;

import javax.swing.DefaultComboBoxModel;

import callera.core.lib.Atlas;
import callera.core.lib.Game;

/**
 * The game's atlases in ID order, read from the game on every call, so added, removed and renamed
 * atlases show at once. Only the selection is kept by the model itself.
 */
@SuppressWarnings("serial")
public class AtlasComboBoxModel extends DefaultComboBoxModel<Atlas>
{
	private static ArrayList<Atlas> atlases()
	{
		ArrayList<Atlas> list = new ArrayList<Atlas>(Game.getGame().getAtlases().values());
		Collections.sort(list);
		return list;
	}
	
	@Override
	public Atlas getElementAt(int index)
	{
		ArrayList<Atlas> list = atlases();
		return index >= 0 && index < list.size() ? list.get(index) : null;
	}
	
	@Override
	public int getSize()
	{
		return Game.getGame().getAtlases().size();
	}
}
