package callera.core.lib.io;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import callera.core.engine.snippet.GameAttribute;
import callera.core.lib.Game;
import callera.core.lib.io.read.ActorTypeReader.ListElement;
import callera.core.lib.io.read.ActorTypeReader.MapElement;
import callera.sw.editors.snippet.designer.AttributeType;

/**
 * Writes game attributes, and list and map values, in the form ActorTypeReader.readList and
 * readMap read back: one element per entry, tagged with its type, carrying its place in "order".
 */
public final class GameAttributeWriter
{
	private GameAttributeWriter()
	{
	}

	/**
	 * An "attributes" element with one element per attribute, tagged with its type and holding
	 * id, name and category; a list or map keeps its entries as children, any other value is in
	 * "value".
	 */
	@SuppressWarnings("unchecked")
	public static Element write(Document document, Game game)
	{
		Element root = document.createElement("attributes");
		for(GameAttribute a : game.getAttributes().values())
		{
			Element e = document.createElement(a.getType().getTag());
			e.setAttribute("id", String.valueOf(a.getID()));
			e.setAttribute("name", a.getName());
			e.setAttribute("catid", String.valueOf(a.getCategoryID()));
			if(a.getType() == AttributeType.LIST)
			{
				appendAll(e, writeList(document, (ArrayList<ListElement>) a.getValue()));
			}
			else if(a.getType() == AttributeType.MAP)
			{
				appendAll(e, writeMap(document, (ArrayList<MapElement>) a.getValue()));
			}
			else
			{
				e.setAttribute("value", String.valueOf(a.getValue()));
			}
			root.appendChild(e);
		}
		return root;
	}

	private static void appendAll(Element parent, ArrayList<Element> children)
	{
		for(Element c : children)
		{
			parent.appendChild(c);
		}
	}

	public static ArrayList<Element> writeList(Document document, ArrayList<ListElement> list)
	{
		ArrayList<Element> elements = new ArrayList<Element>();
		for(ListElement le : list)
		{
			Element e = document.createElement(le.type.getTag());
			e.setAttribute("order", String.valueOf(elements.size()));
			e.setAttribute("value", String.valueOf(le.value));
			elements.add(e);
		}
		return elements;
	}

	public static ArrayList<Element> writeMap(Document document, ArrayList<MapElement> map)
	{
		ArrayList<Element> elements = new ArrayList<Element>();
		for(MapElement me : map)
		{
			Element e = document.createElement(me.type.getTag());
			e.setAttribute("order", String.valueOf(elements.size()));
			e.setAttribute("key", me.key);
			e.setAttribute("value", String.valueOf(me.value));
			elements.add(e);
		}
		return elements;
	}
}
