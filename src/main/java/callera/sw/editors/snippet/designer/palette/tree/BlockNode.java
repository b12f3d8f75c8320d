package callera.sw.editors.snippet.designer.palette.tree;

import java.util.ArrayList;

import org.w3c.dom.Element;

import callera.sw.editors.snippet.designer.Definition;
import callera.sw.editors.snippet.designer.Definitions;

/**
 * A row of blocks in the palette: their tags as read from XML ("block" element with
 * space-separated tags), or their definitions.
 */
public class BlockNode<T> extends TreeNode
{
	protected final ArrayList<T> items = new ArrayList<T>();

	public String[] getTags()
	{
		String[] tags = new String[items.size()];

		for(int i = 0; i < tags.length; i++)
		{
			T item = items.get(i);
			tags[i] = item instanceof Definition ? ((Definition) item).tag : item.toString();
		}

		return tags;
	}

	/**
	 * The definition of the row's block i, or null for an unknown tag.
	 */
	public Definition getDef(int i)
	{
		T item = items.get(i);
		return item instanceof Definition ? (Definition) item : Definitions.fetch(item.toString());
	}

	@SuppressWarnings("unchecked")
	@Override
	public void readFromXML(Element e)
	{
		for(String tag : e.getAttribute("tags").trim().split("\\s+"))
		{
			items.add((T) tag);
		}
	}
}
