/*
 * Forwards the document framework's editor notifications and snippet-designer requests to the
 * ActorTab it was built with. It keeps that tab in a typed field as well as passing it to the
 * superclass, so calls reach the tab's actor-specific methods without casting.
 */
package callera.sw.editors.actor;

import java.util.List;

import callera.core.engine.actor.IActorType;
import callera.core.lib.AbstractResource;
import callera.sw.app.doc.AbstractEditor;
import callera.sw.editors.snippet.designer.Definition;
import callera.sw.editors.snippet.designer.SnippetDesigner;
import callera.sw.io.write.resource.HXError;

/**
 * 
 * It's basically just a bridge between the ActorTab and UI.
 */

public class ActorEditor extends AbstractEditor
{
	private final ActorTab tab;
	
	public ActorEditor(IActorType m, ActorTab component)
	{
		super(m, component);
		tab = component;
	}
	
	public void onDeleteResource(AbstractResource r)
	{
		tab.onDeleteResource(r);
	}

	public void onModifyGroup()
	{
		tab.onModifyGroup();
	}

	/**
	 * Modify and create notifications and revert are accepted but change nothing for an actor
	 * editor.
	 */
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

	public SnippetDesigner getSnippetDesigner() {
		return tab.getSnippetDesigner();
	}

	public void highlightDesignModeErrors(List<HXError> errorOutput) {
		tab.highlightDesignModeErrors(errorOutput);
	}
	
	public void highlightDefinition(Definition def) {
		tab.highlightDefinition(def);
	}
}
