package callera.core.lib;

import java.awt.Image;
import java.util.ArrayList;

import callera.core.api.Reference;
import callera.core.engine.snippet.ISnippet;

/**
 * A named bundle of the game's resources and snippets, held by their IDs.
 */
public final class Pack extends Resource
{
	private final ArrayList<Integer> resources;
	private final ArrayList<Integer> snippets;
	private Image icon;

	public Pack(int ID, String name, String desc, int onlineID, ArrayList<Integer> resources, ArrayList<Integer> snippets)
	{
		super(name, desc, Reference.createReference(ID));
		this.onlineID = onlineID;
		this.resources = resources;
		this.snippets = snippets;
	}

	public ArrayList<Integer> getResourceList()
	{
		return resources;
	}

	public ArrayList<Integer> getSnippetList()
	{
		return snippets;
	}

	/**
	 * Adds the ID unless the pack already holds it; the same for addSnippet.
	 */
	public void addResource(int ID)
	{
		if(!resources.contains(ID))
		{
			resources.add(ID);
		}
	}

	public void addSnippet(int ID)
	{
		if(!snippets.contains(ID))
		{
			snippets.add(ID);
		}
	}

	public void removeResource(int ID)
	{
		resources.remove(Integer.valueOf(ID));
	}

	public void removeSnippet(int ID)
	{
		snippets.remove(Integer.valueOf(ID));
	}

	/**
	 * Takes a snippet out of the snippet list and anything else out of the resource list.
	 */
	public void remove(AbstractResource r)
	{
		if(r instanceof ISnippet)
		{
			removeSnippet(r.getID());
		}
		else
		{
			removeResource(r.getID());
		}
	}

	public Image getIcon()
	{
		return icon;
	}

	public void setIcon(Image icon)
	{
		this.icon = icon;
	}

	@Override
	public Pack copy()
	{
		Pack p = new Pack(getID(), getName(), getDescription(), onlineID, new ArrayList<Integer>(resources),
				new ArrayList<Integer>(snippets));
		p.icon = icon;
		p.shared = shared;
		return p;
	}

	@Override
	public void setTo(AbstractResource r)
	{
		Pack p = (Pack) r;
		setName(p.getName());
		setDescription(p.getDescription());
		resources.clear();
		resources.addAll(p.resources);
		snippets.clear();
		snippets.addAll(p.snippets);
		icon = p.icon;
	}
}
