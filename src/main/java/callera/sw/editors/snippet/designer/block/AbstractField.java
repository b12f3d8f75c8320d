package callera.sw.editors.snippet.designer.block;

import callera.sw.editors.snippet.designer.EditArea;

/**
 * A field of a block: a component in the block's row that holds one of its values.
 */
public interface AbstractField
{
	/**
	 * Follows the block into another edit area (null for none).
	 */
	void setEditArea(EditArea area);

	/**
	 * Takes the value of a field of the same kind, for a copy of a block.
	 */
	void setTo(Block parent, AbstractField f);

	/**
	 * Stops the field taking input, as in the palette.
	 */
	void disableField();
}
