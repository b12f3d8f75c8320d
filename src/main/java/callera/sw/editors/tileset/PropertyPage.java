/*
 * Builds the tileset's page on the shared resource property page, passing the tab's rename and a
 * callback that marks the tab's document dirty.
 */
package callera.sw.editors.tileset;

import callera.sw.data.EditableTileset;
import callera.sw.editors.animation.ResourcePropertyPage;

/**
 * The tileset's Properties page: its name and description.
 */
@SuppressWarnings("serial")
public final class PropertyPage extends ResourcePropertyPage
{
	public PropertyPage(TilesetTab tab, EditableTileset model)
	{
		super(model, lang.get("tset.properties"), tab::rename, () -> tab.getDocument().markAsDirty());
		finish();
	}
}
