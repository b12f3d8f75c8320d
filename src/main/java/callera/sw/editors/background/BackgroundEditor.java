package callera.sw.editors.background;

import callera.sw.data.EditableBackground;
import callera.sw.editors.SelfContainedEditor;

/**
 * The bridge between the workspace and a background's tab.
 */
public class BackgroundEditor extends SelfContainedEditor
{
	public BackgroundEditor(EditableBackground m, BackgroundTab component)
	{
		super(m, component);
	}
}
