/*
 * Builds one shared palette tree when the class loads, from the resource res/snippet/palette.xml.
 * Each "category" element found under the root becomes a CategoryNode, appended in document order.
 * Calling loadPalette again does nothing once primaryTree is set.
 */
package callera.sw.editors.snippet.designer.palette.tree;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import callera.sw.util.FileHelper;
import callera.sw.util.Loader;

public class PaletteNode extends TreeBranch<CategoryNode>
{
	private static final Logger log = Logger.getLogger(PaletteNode.class);
	
	public static PaletteNode primaryTree;
	
	// Cannot be instantiated
	private PaletteNode()
	{}
	
	static
	{
		loadPalette();
	}
	
	public static void loadPalette()
	{
		if(primaryTree == null)
		{
			// primaryTree is assigned before reading, so if the read fails it stays non-null but
			// empty, and later calls won't retry.
			primaryTree = new PaletteNode();
			try 
			{
				primaryTree.readFromXML(FileHelper.readXMLFromStream(Loader.getResourceAsStream("res/snippet/palette.xml")).getDocumentElement());
			}
			catch(IOException e) 
			{
				log.error(e.getMessage(), e);
			}
		}
	}

	@Override
	public void readFromXML(Element e)
	{
		int categoryIndex = 0;
		NodeList nl = e.getElementsByTagName("category");
		// getElementsByTagName returns matching descendants at any depth, in document order.
		for(int i = 0; i < nl.getLength(); i++)
		{
			CategoryNode category = new CategoryNode();
			category.readFromXML((Element)nl.item(i));
			addItem(categoryIndex++,category);
		}
	}
	
}
