package callera.sw.editors.snippet.designer.palette.tree;

import javax.swing.ImageIcon;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import callera.sw.util.Loader;

/**
 * A category of the palette ("category" element, with title and icon), made of sections.
 */
public class CategoryNode extends TreeBranch<SectionNode>
{
	private String title;
	private String icon;

	public String getTitle()
	{
		return title;
	}

	/**
	 * The icon of res/snippet/events/&lt;icon&gt;.png, or null when the category has none.
	 */
	public ImageIcon getIcon()
	{
		return icon.isEmpty() ? null : Loader.loadIcon("res/snippet/events/" + icon + ".png");
	}

	@Override
	public void readFromXML(Element e)
	{
		title = readString(e, "title");
		icon = e.getAttribute("icon");
		NodeList nl = e.getChildNodes();

		for(int i = 0; i < nl.getLength(); i++)
		{
			if(nl.item(i) instanceof Element && ((Element) nl.item(i)).getTagName().equals("section"))
			{
				SectionNode s = new SectionNode();
				s.readFromXML((Element) nl.item(i));
				addItem(getElements().size(), s);
			}
		}
	}
}
