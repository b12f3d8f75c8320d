package callera.sw.editors.snippet.designer.search;

import org.w3c.dom.Element;

import callera.sw.editors.snippet.designer.block.Block;

/**
 * Something to look for among blocks: in a designer's blocks, or in the elements of a saved
 * design.
 */
public interface BlockPattern
{
	boolean matchesBlock(Block b);

	boolean matchesXML(Element e);
}
