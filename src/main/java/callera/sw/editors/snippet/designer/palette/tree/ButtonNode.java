package callera.sw.editors.snippet.designer.palette.tree;

import org.w3c.dom.Element;

/**
 * A button in the palette, doing its "action" child.
 */
public class ButtonNode extends TreeNode
{
	private ActionNode action;

	public ActionNode getAction()
	{
		return action;
	}

	@Override
	public void readFromXML(Element e)
	{
		action = ActionNode.readChild(e);
	}
}
