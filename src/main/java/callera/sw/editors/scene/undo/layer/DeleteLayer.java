package callera.sw.editors.scene.undo.layer;

import javax.swing.undo.AbstractUndoableEdit;

import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.scene.layers.LayerRow;
import callera.sw.loc.LanguagePack;

/**
 * Takes a layer out of the scene. Undo puts it back at the same place in the layer list.
 */
public final class DeleteLayer extends AbstractUndoableEdit
{
	private static final LanguagePack lang = LanguagePack.get();

	private final int pos;
	private final LayerRow row;
	private final EditorSceneModel model;

	public DeleteLayer(int pos, LayerRow row, EditorSceneModel model)
	{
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
		return lang.get("scene.layer.delete");
	}
}
