package callera.sw.editors.scene.undo.bounds;

import callera.sw.editors.scene.Designer;
import callera.sw.editors.scene.EditorSceneModel;

/**
 * Adds amount columns at the scene's far edge. Moving what lies past col is done by the
 * caller, in the same ResizeScene.
 */
public final class InsertColumn extends SceneSizeEdit
{
	public InsertColumn(Designer canvas, EditorSceneModel model, int col, int amount)
	{
		super(canvas, model, amount, 0, "tools.inscol");
	}
}
