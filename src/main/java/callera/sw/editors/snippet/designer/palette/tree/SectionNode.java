/*
 * Builds a section from a "section" element: its title, then one node per recognised child
 * element, each read before it is appended, so children keep the document's order. Each append
 * goes through addItem, so listeners hear once per child.
 */
package callera.sw.editors.snippet.designer.palette.tree;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A page of the palette: headers, labels, spacers, buttons, rows of blocks and lists of blocks
 * that others provide, in order.
 */
public class SectionNode extends TreeBranch<TreeNode>
{
	private String title;

	public SectionNode()
	{
		// A section made without a title gets an empty one, not null.
		this("");
	}

	public SectionNode(String title)
	{
		this.title = title;
	}

	public String getTitle()
	{
		return title;
	}

	@Override
	public void readFromXML(Element e)
	{
		title = readString(e, "title");
		NodeList nl = e.getChildNodes();

		for(int i = 0; i < nl.getLength(); i++)
		{
			if(!(nl.item(i) instanceof Element))
			{
				continue;
			}

			Element child = (Element) nl.item(i);
			String tag = child.getTagName();
			// Any other tag maps to null and is skipped; "block" rows keep their tags as strings
			// until BlockNode looks them up.
			TreeNode node = tag.equals("header") ? new HeaderNode() : tag.equals("label") ? new LabelNode()
				: tag.equals("spacer") ? new SpacerNode() : tag.equals("button") ? new ButtonNode()
				: tag.equals("list") ? new BlockListNode() : tag.equals("block") ? new BlockNode<String>() : null;

			if(node != null)
			{
				node.readFromXML(child);
				addItem(getElements().size(), node);
			}
		}
	}
}
