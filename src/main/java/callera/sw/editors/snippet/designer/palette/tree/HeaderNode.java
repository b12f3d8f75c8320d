/*
 * Holds a palette heading read from a "header" element: the title through readString, the action
 * from the element's action child, and an icon loaded only when the element has an icon attribute.
 */
package callera.sw.editors.snippet.designer.palette.tree;

import javax.swing.ImageIcon;

import org.w3c.dom.Element;

import callera.sw.util.Loader;

/**
 * A heading in the palette, with an optional action button and its icon.
 */
public class HeaderNode extends TreeNode
{
	private String title;
	private ActionNode action;
	private ImageIcon icon;

	public HeaderNode()
	{
	}

	public HeaderNode(String title)
	{
		this.title = title;
	}

	public String getTitle()
	{
		return title;
	}

	public ActionNode getAction()
	{
		return action;
	}

	public ImageIcon getIcon()
	{
		return icon;
	}

	@Override
	public void readFromXML(Element e)
	{
		title = readString(e, "title");
		action = ActionNode.readChild(e);

		if(e.hasAttribute("icon"))
		{
			// The attribute value goes to Loader as it stands, with no folder or extension added.
			icon = Loader.loadIcon(e.getAttribute("icon"));
		}
	}
}
