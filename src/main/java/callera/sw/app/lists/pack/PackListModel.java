/*
 * Lists what a pack refers to. Its resource IDs and snippet IDs are looked up in the open game,
 * IDs the game no longer has are dropped, and the rest are merged into one list sorted with
 * Util.sortBackward.
 */
package callera.sw.app.lists.pack;

import java.util.ArrayList;
import java.util.List;

import callera.core.lib.AbstractResource;
import callera.core.lib.Game;
import callera.core.lib.Pack;
import callera.sw.app.lists.AbstractListModel;
import callera.sw.util.Util;

/**
 * The resources and behaviours of a pack that the game still has, A to Z.
 */
@SuppressWarnings("serial")
public class PackListModel extends AbstractListModel<AbstractResource>
{
	private final Pack pack;
	
	public PackListModel(Pack pack)
	{
		super(false);
		this.pack = pack;
		refresh();
	}
	
	@Override
	public void refresh()
	{
		removeAllElements();
		
		Game game = Game.getGame();
		List<AbstractResource> items = new ArrayList<AbstractResource>();
		
		// An ID whose resource is no longer in the game gets no entry.
		for(int ID : pack.getResourceList())
		{
			if(game.getResource(ID) != null)
			{
				items.add(game.getResource(ID));
			}
		}
		
		for(int ID : pack.getSnippetList())
		{
			if(game.getSnippetList().get(ID) != null)
			{
				items.add(game.getSnippetList().get(ID));
			}
		}
		
		// Resources and snippets are sorted together, not as two groups.
		for(AbstractResource r : Util.sortBackward(items))
		{
			addElement(r);
		}
	}
}
