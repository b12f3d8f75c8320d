package callera.sw.editors.snippet.designer.palette.tree;

import callera.sw.editors.snippet.designer.ContextSet;
import callera.sw.editors.snippet.designer.Definition;
import callera.sw.editors.snippet.designer.block.Block;

/**
 * Gives the palette a section of blocks that changes with the game, such as attribute blocks or
 * custom blocks. Its section tells its listeners when it changes.
 */
public interface BlockListProvider
{
	/**
	 * The section for the place with the context.
	 */
	SectionNode getPaletteSection(ContextSet context);

	/**
	 * Called for each palette block made from the section.
	 */
	void blockCreated(Block b, Definition def);

	/**
	 * Starts following the game's changes.
	 */
	void open();

	void close();
}
