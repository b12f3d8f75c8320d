/*
 * Tries its patterns in the order they were added and stops at the first match, for blocks and
 * saved elements alike; with no patterns it matches nothing.
 */
package callera.sw.editors.snippet.designer.search;

import java.util.ArrayList;

import org.w3c.dom.Element;

import callera.sw.editors.snippet.designer.block.Block;

/**
 * Matches what any of its patterns matches.
 */
public class BlockPatternGroup implements BlockPattern
{
	private final ArrayList<BlockPattern> patterns = new ArrayList<BlockPattern>();

	/**
	 * Returns the group itself, so additions can be chained.
	 */
	public BlockPatternGroup addPattern(BlockPattern p)
	{
		patterns.add(p);
		return this;
	}

	@Override
	public boolean matchesBlock(Block b)
	{
		for(BlockPattern p : patterns)
		{
			if(p.matchesBlock(b))
			{
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean matchesXML(Element e)
	{
		for(BlockPattern p : patterns)
		{
			if(p.matchesXML(e))
			{
				return true;
			}
		}

		return false;
	}
}
