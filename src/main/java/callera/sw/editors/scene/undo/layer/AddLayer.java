package callera.sw.editors.scene.undo.layer;

import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.scene.layers.LayerRow;
import callera.sw.editors.scene.undo.SceneEdit;

/**
 * A layer that has been added at the top of the layer list. Undo takes it out again, redo puts
 * it back on top.
 */
public final class AddLayer extends SceneEdit
{
	private final LayerRow row;
	private final EditorSceneModel model;

	public AddLayer(LayerRow row, EditorSceneModel model)
	{
		super("scene.layer.new");
		this.row = row;
		this.model = model;
	}

	@Override
	public void undo()
	{
		model.removeLayer(row);
		model.layersMoved();
	}

	@Override
	public void redo()
	{
		model.restoreLayer(0, row);
		model.layersMoved();
	}
}
