package callera.sw.editors.snippet.designer.dnd;

import callera.sw.editors.snippet.designer.block.Block;

/**
 * A component implementing this interface will be able to track the movement of
 * a block that is being dragged. Components need not be registered to receive
 * drag events; they are sent to the nearest compatible component in the
 * hierarchy.
 */
public interface BlockDragListener extends BlockGestureListener {

	/**
	 * Fired when the user moves a block over this component during a block
	 * drag. This event pertains only to the selected component and its subtree.
	 * 
	 * @param source The source of the block drag event
	 * @param target The block being dragged
	 * @param x the <i>x</i> coordinate of the mouse, relative to this component
	 * @param y the <i>y</i> coordinate of the mouse, relative to this component
	 */
	public void blockDragged(BlockDragSource source, Block target, int x, int y);
}
