package callera.sw.editors.snippet.code;

import callera.core.engine.snippet.ISnippet;
import callera.core.lib.AbstractResource;
import callera.sw.app.doc.AbstractEditor;

/**
 * The editor of a code-mode behaviour. Its code names no resources by reference, so changes to
 * other resources need no work here.
 */
public class SnippetCodeEditor extends AbstractEditor
{
	public SnippetCodeEditor(ISnippet snippet, SnippetCodeTab tab)
	{
		super(snippet, tab);
	}

	@Override
	public void onDeleteResource(AbstractResource resource)
	{
	}

	@Override
	public void onModifyGroup()
	{
	}

	@Override
	public void onModifyResource(AbstractResource resource)
	{
	}

	@Override
	public void onCreateResource(AbstractResource resource)
	{
	}

	@Override
	public void onRevert()
	{
	}
}
