package callera.sw.editors.scene.undo.layer;

import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.scene.layers.LayerRow;
import callera.sw.editors.scene.undo.SceneEdit;

/**
 * Takes a layer out of the scene. Undo puts it back at the same place in the layer list.
 */
public final class DeleteLayer extends SceneEdit
{
	private final int pos;
	private final LayerRow row;
	private final EditorSceneModel model;

	public DeleteLayer(int pos, LayerRow row, EditorSceneModel model)
	{
		super("scene.layer.delete");
		this.pos = pos;
		this.row = row;
		this.model = model;
	}

	@Override
	public void redo()
	{
		model.removeLayer(row);
		model.layersMoved();
	}

	@Override
	public void undo()
	{
		model.restoreLayer(pos, row);
		model.layersMoved();
	}
}
