package callera.sw.editors.snippet.designer.dnd;

import callera.sw.editors.snippet.designer.block.Block;

/**
 * A component implementing this interface will be able to receive notification
 * of a block hovering over it during a drag. Components need not be registered
 * to receive hover events.
 */
public interface BlockHoverListener extends BlockGestureListener {

	/**
	 * Fired periodically while a block is held over this component during a
	 * block drag. This event pertains only to the selected component and its
	 * subtree.
	 * 
	 * @param source The source of the block hover event
	 * @param target The block being hovered
	 * @param x the <i>x</i> coordinate of the mouse, relative to this component
	 * @param y the <i>y</i> coordinate of the mouse, relative to this component
	 * @param duration the duration of the hover, in milliseconds
	 */
	public void blockHovered(BlockDragSource source, Block target, int x, int y,
			long duration);
}
