package callera.sw.editors;

import callera.core.lib.AbstractResource;
import callera.sw.app.doc.AbstractEditor;
import callera.sw.app.doc.AbstractEditorComponent;

/**
 * The bridge between the workspace and the tab of a resource that depends on no other resource,
 * so the resource events need nothing here.
 */
public abstract class SelfContainedEditor extends AbstractEditor
{
	protected SelfContainedEditor(AbstractResource resource, AbstractEditorComponent component)
	{
		super(resource, component);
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
