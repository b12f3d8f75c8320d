package callera.sw.editors.scene.undo.bounds;

import javax.swing.undo.AbstractUndoableEdit;

import callera.sw.editors.scene.Designer;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.loc.LanguagePack;

/**
 * Takes away amount rows at the scene's far edge. Moving what lies past row is done by the
 * caller, in the same ResizeScene.
 */
public final class DeleteRow extends AbstractUndoableEdit
{
	private static final LanguagePack lang = LanguagePack.get();

	private final Designer canvas;
	private final EditorSceneModel model;
	private final int amount;

	public DeleteRow(Designer canvas, EditorSceneModel model, int row, int amount)
	{
		this.canvas = canvas;
		this.model = model;
		this.amount = amount;
	}

	@Override
	public void redo()
	{
		ResizeScene.setSceneSize(model, model.getModel().getWidthInTiles(), model.getModel().getHeightInTiles() - amount);
		canvas.repaint();
	}

	@Override
	public void undo()
	{
		ResizeScene.setSceneSize(model, model.getModel().getWidthInTiles(), model.getModel().getHeightInTiles() + amount);
		canvas.repaint();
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
		return lang.get("tools.delrow");
	}
}
