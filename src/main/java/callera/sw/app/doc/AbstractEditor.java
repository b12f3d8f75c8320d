/*
 * Base for an editor that pairs a resource model with its editor component and reacts to resource
 * create, modify, delete, group-change and revert events. The document starts out null and is set
 * only through setDocument.
 */
package callera.sw.app.doc;

import callera.core.lib.AbstractResource;

public abstract class AbstractEditor 
{
	protected CalleraDoc doc;
    protected AbstractResource model;
    protected AbstractEditorComponent component;
			
	public AbstractEditor(AbstractResource resource, AbstractEditorComponent component)
	{
		this.model = resource;
		this.component = component; 
	}
    
	/**
	 * Clears all three references, so every getter returns null afterwards.
	 */
	public void dispose()
	{
		doc = null;
		model = null;
		component = null;
	}
	
	protected void setDocument(CalleraDoc doc)
	{
		this.doc = doc;
	}
	
	public CalleraDoc getDocument()
	{
		return doc;
	}
	
	public abstract void onDeleteResource(AbstractResource resource);	
	public abstract void onModifyGroup();
    public abstract void onModifyResource(AbstractResource resource);    
    public abstract void onCreateResource(AbstractResource resource);
    public abstract void onRevert();
  	    
    public AbstractEditorComponent getEditorComponent()
	{
		return component;
	}
}
