package callera.sw.editors.snippet.code;

import callera.core.engine.snippet.ISnippet;
import callera.sw.editors.SelfContainedEditor;

/**
 * The editor of a code-mode behaviour. Its code names no resources by reference, so changes to
 * other resources need no work here.
 */
public class SnippetCodeEditor extends SelfContainedEditor
{
	public SnippetCodeEditor(ISnippet snippet, SnippetCodeTab tab)
	{
		super(snippet, tab);
	}
}
