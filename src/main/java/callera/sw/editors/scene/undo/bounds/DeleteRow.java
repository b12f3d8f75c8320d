package callera.sw.editors.scene.undo.bounds;

import callera.sw.editors.scene.Designer;
import callera.sw.editors.scene.EditorSceneModel;

/**
 * Takes away amount rows at the scene's far edge. Moving what lies past row is done by the
 * caller, in the same ResizeScene.
 */
public final class DeleteRow extends SceneSizeEdit
{
	public DeleteRow(Designer canvas, EditorSceneModel model, int row, int amount)
	{
		super(canvas, model, 0, -amount, "tools.delrow");
	}
}
