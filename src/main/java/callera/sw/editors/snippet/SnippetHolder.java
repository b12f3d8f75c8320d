package callera.sw.editors.snippet;

import callera.core.engine.snippet.ISnippet;

/**
 * An editor of a behaviour's source: the designer of a design-mode behaviour, or the code editor
 * of a code-mode one.
 */
public interface SnippetHolder
{
	ISnippet getModel();

	/**
	 * The behaviour's source as edited: the design's XML, or the code.
	 */
	String getText();

	void close();
}
