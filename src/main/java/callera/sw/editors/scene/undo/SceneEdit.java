package callera.sw.editors.scene.undo;

import javax.swing.undo.AbstractUndoableEdit;

import callera.sw.loc.LanguagePack;

/**
 * An edit of the scene that can be undone and redone at any time, named by a language key.
 */
public abstract class SceneEdit extends AbstractUndoableEdit
{
	private static final LanguagePack lang = LanguagePack.get();

	private final String nameKey;

	protected SceneEdit(String nameKey)
	{
		this.nameKey = nameKey;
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
		return lang.get(nameKey);
	}
}
