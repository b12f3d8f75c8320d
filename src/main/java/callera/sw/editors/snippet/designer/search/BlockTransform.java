package callera.sw.editors.snippet.designer.search;

import org.w3c.dom.Element;

import callera.sw.editors.snippet.designer.block.Block;

/**
 * A change made to each block a pattern matches, in a designer or in a saved design. Both
 * methods change what they are given, and return it.
 */
public interface BlockTransform
{
	Element transformXML(Element e);

	Block transformBlock(Block b);
}
