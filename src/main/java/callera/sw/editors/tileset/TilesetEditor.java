package callera.sw.editors.tileset;

import callera.sw.data.EditableTileset;
import callera.sw.editors.SelfContainedEditor;

/**
 * The bridge between the workspace and a tileset's tab.
 */
public class TilesetEditor extends SelfContainedEditor
{
	public TilesetEditor(EditableTileset m, TilesetTab component)
	{
		super(m, component);
	}
}
