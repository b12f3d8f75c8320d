package callera.sw.editors.scene.undo.bounds;

import callera.sw.editors.scene.Designer;
import callera.sw.editors.scene.EditorSceneModel;

/**
 * Takes away amount columns at the scene's far edge. Moving what lies past col is done by the
 * caller, in the same ResizeScene.
 */
public final class DeleteColumn extends SceneSizeEdit
{
	public DeleteColumn(Designer canvas, EditorSceneModel model, int col, int amount)
	{
		super(canvas, model, -amount, 0, "tools.delcol");
	}
}
