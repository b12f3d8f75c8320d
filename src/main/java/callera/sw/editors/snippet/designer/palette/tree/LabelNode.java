/*
 * Holds one text line, given to the constructor or read from the text attribute, where a language
 * pack key becomes its text.
 */
package callera.sw.editors.snippet.designer.palette.tree;

import org.w3c.dom.Element;

/**
 * A line of text in the palette.
 */
public class LabelNode extends TreeNode
{
	private String text;

	public LabelNode()
	{
	}

	public LabelNode(String text)
	{
		this.text = text;
	}

	public String getText()
	{
		return text;
	}

	@Override
	public void readFromXML(Element e)
	{
		text = readString(e, "text");
	}
}
