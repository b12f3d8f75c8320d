/*
 * Background Properties page with only the shared name and description rows; renames go to the
 * tab, and description edits mark the tab's document dirty.
 */
package callera.sw.editors.background;

import callera.sw.data.EditableBackground;
import callera.sw.editors.animation.ResourcePropertyPage;

/**
 * The background's Properties page: its name and description.
 */
@SuppressWarnings("serial")
public final class PropertyPage extends ResourcePropertyPage
{
	public PropertyPage(BackgroundTab tab, EditableBackground model)
	{
		super(model, lang.get("bg.top.properties"), tab::rename, () -> tab.getDocument().markAsDirty());
		finish();
	}

	public void dispose()
	{
		removeAll();
		setVisible(false);
	}
}
