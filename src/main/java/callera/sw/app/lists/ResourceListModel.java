package callera.sw.app.lists;

import java.util.ArrayList;
import java.util.List;

import callera.core.lib.AbstractResource;
import callera.core.lib.Folder;
import callera.core.lib.Game;
import callera.core.lib.ResourceType;
import callera.core.lib.ResourceTypes;
import callera.sw.app.center.AbstractPage;
import callera.sw.util.Util;

/**
 * The resources of one type that the page's current folder holds, A to Z. At the top level the
 * type's folders come first, followed by the resources in no folder.
 */
@SuppressWarnings("serial")
public class ResourceListModel extends AbstractListModel<AbstractResource>
{
	private final ResourceType type;
	private final AbstractPage<?> page;
	
	public ResourceListModel(ResourceType type, AbstractPage<?> page)
	{
		super(false);
		this.type = type;
		this.page = page;
	}
	
	@Override
	public void refresh()
	{
		removeAllElements();
		
		Game game = Game.getGame();
		Folder folder = page.getCurrentFolder();
		
		if(folder == null)
		{
			for(Folder f : Util.sortBackward(game.getFolders().getTypedFolders(type).values()))
			{
				addElement(f);
			}
		}
		
		List<AbstractResource> resources = new ArrayList<AbstractResource>();
		resources.addAll(type == ResourceTypes.scene ? game.getScenes() : game.getResourcesOfType(type));
		
		for(AbstractResource r : Util.sortBackward(resources))
		{
			if(folder == null ? r.getParentFolder() == null : folder.getChildren().contains(r.getID()))
			{
				addElement(r);
			}
		}
	}
}
