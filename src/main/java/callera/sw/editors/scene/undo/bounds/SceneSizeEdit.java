package callera.sw.editors.scene.undo.bounds;

import callera.sw.editors.scene.Designer;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.scene.undo.SceneEdit;

/**
 * Adds columns and rows at the scene's far edges (takes them away where negative), and takes
 * them back on undo. Moving what lies past the place of the change is done by the caller, in the
 * same ResizeScene.
 */
abstract class SceneSizeEdit extends SceneEdit
{
	private final Designer canvas;
	private final EditorSceneModel model;
	private final int cols;
	private final int rows;

	SceneSizeEdit(Designer canvas, EditorSceneModel model, int cols, int rows, String nameKey)
	{
		super(nameKey);
		this.canvas = canvas;
		this.model = model;
		this.cols = cols;
		this.rows = rows;
	}

	private void resize(int sign)
	{
		ResizeScene.setSceneSize(model, model.getModel().getWidthInTiles() + sign * cols, model.getModel().getHeightInTiles() + sign * rows);
		canvas.repaint();
	}

	@Override
	public void redo()
	{
		resize(1);
	}

	@Override
	public void undo()
	{
		resize(-1);
	}
}
