package callera.sw.editors.background;

import callera.core.lib.AbstractResource;
import callera.sw.app.doc.AbstractEditor;
import callera.sw.data.EditableBackground;

/**
 * The bridge between the workspace and a background's tab, like ActorEditor.
 * A background depends on no other resource, so the resource events need nothing here.
 */
public class BackgroundEditor extends AbstractEditor
{
	public BackgroundEditor(EditableBackground m, BackgroundTab component)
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
