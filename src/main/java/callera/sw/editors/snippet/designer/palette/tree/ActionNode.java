package callera.sw.editors.snippet.designer.palette.tree;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * What a palette header or button does ("action" element): its base action ("help",
 * "settings", "url", "addVar" or "addGameVar"), the action's argument and the text shown.
 */
public class ActionNode extends TreeNode
{
	private String name;
	private String baseAction;
	private String argument;

	public String getName()
	{
		return name;
	}

	public String getBaseAction()
	{
		return baseAction;
	}

	public String getArgument()
	{
		return argument;
	}

	@Override
	public void readFromXML(Element e)
	{
		name = readString(e, "name");
		baseAction = e.getAttribute("base");
		argument = e.getAttribute("arg");
	}

	/**
	 * The "action" child of an element, or null.
	 */
	static ActionNode readChild(Element e)
	{
		for(Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if(n instanceof Element && ((Element) n).getTagName().equals("action"))
			{
				ActionNode a = new ActionNode();
				a.readFromXML((Element) n);
				return a;
			}
		}

		return null;
	}
}
