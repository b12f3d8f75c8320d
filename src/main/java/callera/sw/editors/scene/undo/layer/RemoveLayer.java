package callera.sw.editors.scene.undo.layer;

import javax.swing.undo.CompoundEdit;

import callera.sw.loc.LanguagePack;

/**
 * A layer deletion together with the deletion of its contents, undone as one step. It undoes and
 * redoes its parts even while still open, so an empty one can stand inside another as a marker.
 */
public final class RemoveLayer extends CompoundEdit
{
	private static final LanguagePack lang = LanguagePack.get();

	@Override
	public void undo()
	{
		for(int i = edits.size() - 1; i >= 0; --i)
		{
			edits.get(i).undo();
		}
	}

	@Override
	public void redo()
	{
		for(int i = 0; i < edits.size(); ++i)
		{
			edits.get(i).redo();
		}
	}

	@Override
	public boolean canUndo()
	{
		return true;
	}

	@Override
	public boolean canRedo()
	{
		return true;
	}

	@Override
	public String getPresentationName()
	{
		return lang.get("scene.layer.delete");
	}
}
