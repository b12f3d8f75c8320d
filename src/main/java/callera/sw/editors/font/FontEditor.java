package callera.sw.editors.font;

import callera.core.lib.AbstractResource;
import callera.sw.app.doc.AbstractEditor;
import callera.sw.data.EditableFont;

/**
 * The bridge between the workspace and a font's tab, like ActorEditor.
 * A font depends on no other resource, so the resource events need nothing here.
 */
public class FontEditor extends AbstractEditor
{
	public FontEditor(EditableFont m, FontTab component)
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
