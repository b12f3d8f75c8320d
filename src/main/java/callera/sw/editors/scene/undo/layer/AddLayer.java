package callera.sw.editors.scene.undo.layer;

import javax.swing.undo.AbstractUndoableEdit;

import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.scene.layers.LayerRow;
import callera.sw.loc.LanguagePack;

/**
 * A layer that has been added at the top of the layer list. Undo takes it out again, redo puts
 * it back on top.
 */
public final class AddLayer extends AbstractUndoableEdit
{
	private static final LanguagePack lang = LanguagePack.get();

	private final LayerRow row;
	private final EditorSceneModel model;

	public AddLayer(LayerRow row, EditorSceneModel model)
	{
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
		return lang.get("scene.layer.new");
	}
}
