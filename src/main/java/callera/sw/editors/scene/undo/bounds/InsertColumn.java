package callera.sw.editors.scene.undo.bounds;

import javax.swing.undo.AbstractUndoableEdit;

import callera.sw.editors.scene.Designer;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.loc.LanguagePack;

/**
 * Adds amount columns at the scene's far edge. Moving what lies past col is done by the
 * caller, in the same ResizeScene.
 */
public final class InsertColumn extends AbstractUndoableEdit
{
	private static final LanguagePack lang = LanguagePack.get();

	private final Designer canvas;
	private final EditorSceneModel model;
	private final int amount;

	public InsertColumn(Designer canvas, EditorSceneModel model, int col, int amount)
	{
		this.canvas = canvas;
		this.model = model;
		this.amount = amount;
	}

	@Override
	public void redo()
	{
		ResizeScene.setSceneSize(model, model.getModel().getWidthInTiles() + amount, model.getModel().getHeightInTiles());
		canvas.repaint();
	}

	@Override
	public void undo()
	{
		ResizeScene.setSceneSize(model, model.getModel().getWidthInTiles() - amount, model.getModel().getHeightInTiles());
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
		return lang.get("tools.inscol");
	}
}
