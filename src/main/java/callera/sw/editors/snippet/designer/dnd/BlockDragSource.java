package callera.sw.editors.snippet.designer.dnd;

import callera.sw.editors.snippet.designer.block.Block;

/**
 * A component blocks can be dragged from.
 */
public interface BlockDragSource
{
	/**
	 * Fired when a block dragged from here was dropped where it cannot go, so it must be put back.
	 */
	void dragCancelled(Block draggedBlock);
}
