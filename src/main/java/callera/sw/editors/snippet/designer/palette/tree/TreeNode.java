package callera.sw.editors.snippet.designer.palette.tree;

import org.w3c.dom.Element;

import callera.sw.loc.LanguagePack;

/**
 * A node of a tree read from XML, as the palette and the Add Event menu are.
 */
public abstract class TreeNode
{
	public abstract void readFromXML(Element e);

	/**
	 * An attribute's text: the language pack's text when the value is one of its keys.
	 */
	protected static String readString(Element e, String name)
	{
		String value = e.getAttribute(name);
		return LanguagePack.get().contains(value) ? LanguagePack.get().get(value) : value;
	}
}
