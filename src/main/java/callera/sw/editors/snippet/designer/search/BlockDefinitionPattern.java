/*
 * Compares a block's definition tag, or a saved element's tag name, with the tag fixed at
 * construction.
 */
package callera.sw.editors.snippet.designer.search;

import org.w3c.dom.Element;

import callera.sw.editors.snippet.designer.Definition;
import callera.sw.editors.snippet.designer.Definitions;
import callera.sw.editors.snippet.designer.block.Block;

/**
 * Matches the blocks of one definition, by its tag.
 */
public class BlockDefinitionPattern implements BlockPattern
{
	public final Definition def;
	private final String tag;

	public BlockDefinitionPattern(Definition def)
	{
		this.def = def;
		tag = def.tag;
	}

	public BlockDefinitionPattern(String tag)
	{
		// The definition is looked up once, here; matching uses only the tag string, whatever this
		// lookup returns.
		def = Definitions.fetch(tag);
		this.tag = tag;
	}

	@Override
	public boolean matchesBlock(Block b)
	{
		return b.getDefinition().tag.equals(tag);
	}

	@Override
	public boolean matchesXML(Element e)
	{
		return e.getTagName().equals(tag);
	}
}
