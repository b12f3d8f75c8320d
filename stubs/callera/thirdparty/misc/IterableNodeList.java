// Stand-in for the vendored misc helper that lets a DOM NodeList be used in a for-each loop.
package callera.thirdparty.misc;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class IterableNodeList
{
	private IterableNodeList()
	{
	}

	/**
	 * The elements of the list, in list order; nodes that are not elements are skipped.
	 */
	public static Iterable<Element> elements(NodeList nodes)
	{
		List<Element> result = new ArrayList<Element>();
		for(int i = 0; i < nodes.getLength(); i++)
		{
			Node n = nodes.item(i);
			if(n instanceof Element)
			{
				result.add((Element) n);
			}
		}
		return result;
	}
}
