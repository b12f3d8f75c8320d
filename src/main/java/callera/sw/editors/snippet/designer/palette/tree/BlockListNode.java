package callera.sw.editors.snippet.designer.palette.tree;

import org.w3c.dom.Element;

/**
 * A place in the palette for the blocks of a {@link BlockListProvider}, named by its source.
 */
public class BlockListNode extends TreeNode
{
	private String source;

	public String getSource()
	{
		return source;
	}

	@Override
	public void readFromXML(Element e)
	{
		source = e.getAttribute("source");
	}
}
