package callera.sw.editors.font;

import callera.sw.data.EditableFont;
import callera.sw.editors.SelfContainedEditor;

/**
 * The bridge between the workspace and a font's tab.
 */
public class FontEditor extends SelfContainedEditor
{
	public FontEditor(EditableFont m, FontTab component)
	{
		super(m, component);
	}
}
