/*
 * A single undo step that leaves deleting and restoring to the selection itself. Each direction
 * clears the canvas's current selection, acts on the model, then repaints.
 */
package callera.sw.editors.scene.undo.selection;

import callera.sw.editors.scene.Designer;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.scene.select.Selection;
import callera.sw.editors.scene.undo.SceneEdit;

/**
 * Deletes what was selected. Undo brings it all back.
 */
public final class DeleteSelectionC extends SceneEdit
{
	private final Selection selection;
	private final EditorSceneModel model;
	private final Designer canvas;

	public DeleteSelectionC(Selection selection, EditorSceneModel model, Designer canvas)
	{
		super("menu.edit.delete");
		this.selection = selection;
		this.model = model;
		this.canvas = canvas;
	}

	@Override
	public void redo()
	{
		// Deselecting first keeps the selection controller from holding objects that are about to
		// be removed.
		canvas.getSelectionController().deselect();
		selection.delete(model);
		canvas.repaint();
	}

	@Override
	public void undo()
	{
		canvas.getSelectionController().deselect();
		selection.undelete(model);
		canvas.repaint();
	}
}
