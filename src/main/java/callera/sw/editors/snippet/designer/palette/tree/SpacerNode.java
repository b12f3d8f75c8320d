package callera.sw.editors.snippet.designer.palette.tree;

import org.w3c.dom.Element;

/**
 * A gap in the palette.
 */
public class SpacerNode extends TreeNode
{
	@Override
	public void readFromXML(Element e)
	{
	}
}
