package callera.sw.editors.snippet.designer.dnd;

import callera.sw.editors.snippet.designer.block.Block;

/**
 * A component blocks can be dropped on.
 */
public interface BlockDropListener extends BlockGestureListener
{
	/**
	 * @param x the x of the mouse, relative to this component
	 * @param y the y of the mouse, relative to this component
	 */
	boolean canAcceptBlock(BlockDragSource source, Block block, int x, int y);

	void blockDropped(BlockDragSource source, Block block, int x, int y);
}
