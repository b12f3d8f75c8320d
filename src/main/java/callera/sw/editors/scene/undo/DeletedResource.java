package callera.sw.editors.scene.undo;

import javax.swing.undo.AbstractUndoableEdit;

/**
 * Put at the start of the history after a resource the scene used was deleted: the steps before
 * it were discarded, and it can be neither undone nor redone itself.
 */
public final class DeletedResource extends AbstractUndoableEdit
{
	@Override
	public boolean canUndo()
	{
		return false;
	}

	@Override
	public boolean canRedo()
	{
		return false;
	}

	@Override
	public boolean isSignificant()
	{
		return false;
	}
}
