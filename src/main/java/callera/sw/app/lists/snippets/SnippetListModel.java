/*
 * Fills the snippet list for a page. It picks actor, scene, arbitrary or all snippets by the
 * page's type, then adds snippet folders first and snippets after, each in Util.sortBackward
 * order. Unless the page selects all, snippets are filtered to the folder being shown. The
 * constructor runs refresh, which reads the page, so refresh needs page to be set and cannot run
 * after dispose clears it.
 */
package callera.sw.app.lists.snippets;

import java.util.Collection;

import callera.core.engine.snippet.ISnippet;
import callera.core.lib.Folder;
import callera.core.lib.Game;
import callera.core.lib.ResourceTypes;
import callera.sw.app.center.snippet.SnippetPage;
import callera.sw.app.lists.AbstractListModel;
import callera.sw.util.Util;

public class SnippetListModel extends AbstractListModel<Object>
{			
	private SnippetPage page;
	
	public SnippetListModel(SnippetPage page)
	{
		super(false);
		this.page = page;
		
		refresh();
	}
	
	@Override
	public void refresh()
	{
		removeAllElements();
				
		Collection<ISnippet> list;
		
		if(page.isActor())
		{
			list = Game.getGame().getActorSnippets();
		}
		else if(page.isScene())
		{
			list = Game.getGame().getSceneSnippets();
		}
		else if(page.isCode())
		{
			list = Game.getGame().getArbitrarySnippets();
		}
		else
		{
			list = Game.getGame().getSnippets();
		}
		
		// In the select-all view the loop ends at once, so that view lists no folders.
		for(Folder f : Util.sortBackward(Game.getGame().getFolders().getTypedFolders(ResourceTypes.snippet).values()))
		{
			if(page != null && page.selectedAll())
			{
				break;
			}

			if((page == null || page.getCurrentFolder() == null) && f.getType().equals("snippet"))
			{
				addElement(f);
			}
		}
		
		for(ISnippet s : Util.sortBackward(list))
		{
			// Snippets attached as events are never listed.
			if(s.isAttachedEvent())
			{
				continue;
			}
			
			if(page != null && !page.selectedAll())
			{				
				boolean hasParentFolder = s.getParentFolder() != null;
				boolean hasNoParentFolder = !hasParentFolder;
				boolean isTopLevelListing = page.getCurrentFolder() == null;
			
				// Skips a snippet that has a folder while the top level is shown, a snippet with
				// no folder while a folder is open, or a snippet whose folder is not the one open.
				// The last test only runs while a folder is open, so getCurrentFolder is not null
				// there.
				if(	(hasParentFolder && isTopLevelListing) ||
					(hasNoParentFolder && !isTopLevelListing) ||
					(hasParentFolder && !page.getCurrentFolder().getChildren().contains(s.getID())))
				{
					continue;
				}
			}
			
			addElement(s);
		}
	}
	
	public void dispose()
	{
		page = null;
	}
}
