package callera.sw.editors.snippet.designer;

import javax.swing.Action;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

/**
 * The undo history of a designer. The undo and redo actions are enabled while there is something
 * to undo or redo.
 */
@SuppressWarnings("serial")
public class Undo extends UndoManager
{
	private final Action undoAction;
	private final Action redoAction;

	public Undo(Action undoAction, Action redoAction)
	{
		this.undoAction = undoAction;
		this.redoAction = redoAction;
		refreshActions();
	}

	/**
	 * Adds an edit that has been done, as the next step to undo.
	 */
	public void commitEdit(UndoableEdit edit)
	{
		addEdit(edit);
		refreshActions();
	}

	@Override
	public synchronized void undo()
	{
		if(canUndo())
		{
			super.undo();
		}

		refreshActions();
	}

	@Override
	public synchronized void redo()
	{
		if(canRedo())
		{
			super.redo();
		}

		refreshActions();
	}

	private void refreshActions()
	{
		undoAction.setEnabled(canUndo());
		redoAction.setEnabled(canRedo());
	}
}
