/*
 * Puts the font on the shared resource property page; renames go through the tab, and other edits
 * mark the document dirty.
 */
package callera.sw.editors.font;

import callera.sw.data.EditableFont;
import callera.sw.editors.animation.ResourcePropertyPage;

/**
 * The font's Properties page: its name and description.
 */
@SuppressWarnings("serial")
public final class PropertyPage extends ResourcePropertyPage
{
	public PropertyPage(FontTab tab, EditableFont model)
	{
		super(model, lang.get("font.top.properties"), tab::rename, () -> tab.getDocument().markAsDirty());
		finish();
	}
}
