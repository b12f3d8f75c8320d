package callera.sw.editors.scene.undo;

import javax.swing.undo.CompoundEdit;

/**
 * The actors placed by one pencil stroke, undone and redone together.
 */
public final class DragPlaceActors extends CompoundEdit
{
	/**
	 * The number of actors placed so far.
	 */
	public int getSize()
	{
		return edits.size();
	}
}
