package callera.sw.editors.scene.undo;

import javax.swing.undo.CompoundEdit;

/**
 * The tile placements of one pencil stroke, undone and redone together.
 */
public final class DragPlaceTiles extends CompoundEdit
{
	/**
	 * The number of placements so far.
	 */
	public int getSize()
	{
		return edits.size();
	}
}
