package callera.sw.editors.behavior;

import java.util.HashMap;

import callera.core.engine.snippet.SnippetInstance;
import callera.sw.app.doc.CalleraDoc;

/**
 * A page listing the behaviours attached to an actor type or scene, with a sheet of attribute
 * values for each.
 */
public interface AbstractBehaviorPage
{
	/**
	 * The sheet of each attached behaviour.
	 */
	HashMap<SnippetInstance, SnippetSheet> getEditors();

	/**
	 * Shows the sheet of the attached behaviour.
	 */
	void switchEditor(SnippetInstance s);

	void removeEditor(SnippetInstance s);

	CalleraDoc getDocument();

	void somethingSelected();

	void nothingSelected();
}
