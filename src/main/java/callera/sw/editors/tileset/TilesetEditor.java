package callera.sw.editors.tileset;

import callera.core.lib.AbstractResource;
import callera.sw.app.doc.AbstractEditor;
import callera.sw.data.EditableTileset;

/**
 * The bridge between the workspace and a tileset's tab, like ActorEditor.
 * A tileset depends on no other resource, so the resource events need nothing here.
 */
public class TilesetEditor extends AbstractEditor
{
	public TilesetEditor(EditableTileset m, TilesetTab component)
	{
		super(m, component);
	}

	public void onDeleteResource(AbstractResource r)
	{
	}

	public void onModifyGroup()
	{
	}

	public void onModifyResource(AbstractResource r)
	{
	}

	public void onCreateResource(AbstractResource r)
	{
	}

	@Override
	public void onRevert()
	{
	}
}
