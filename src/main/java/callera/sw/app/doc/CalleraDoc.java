package callera.sw.app.doc;

import callera.core.lib.AbstractResource;
import callera.sw.SW;

/**
 * An open resource in the workspace: the resource, the editor showing it, and whether it is
 * new (never written to disk) or has unsaved changes. A dirty document's tab title ends in "*".
 */
public final class CalleraDoc
{
	private final AbstractResource resource;
	private AbstractEditor editor;
	
	private boolean open;
	private boolean isNew;
	private boolean dirty;
	
	private CalleraDoc(AbstractResource resource)
	{
		this.resource = resource;
	}
	
	/**
	 * A document for a resource shown in its own editor tab.
	 */
	public static CalleraDoc createNormalDocument(AbstractResource resource)
	{
		return new CalleraDoc(resource);
	}
	
	public AbstractResource getResource()
	{
		return resource;
	}
	
	/**
	 * The resource's current name, which with its ID keys the document's tab.
	 */
	public String getName()
	{
		return resource.getName();
	}
	
	public AbstractEditor getResourceEditor()
	{
		return editor;
	}
	
	public void setEditor(AbstractEditor editor)
	{
		this.editor = editor;
		editor.setDocument(this);
	}
	
	public void clearEditor()
	{
		editor = null;
	}
	
	public void opened()
	{
		open = true;
	}
	
	public void closed()
	{
		open = false;
	}
	
	public boolean isOpen()
	{
		return open;
	}
	
	public void justCreated()
	{
		isNew = true;
	}
	
	public boolean isNew()
	{
		return isNew;
	}
	
	public void writtenToDisk()
	{
		isNew = false;
	}
	
	public boolean isDirty()
	{
		return dirty;
	}
	
	public void markAsDirty()
	{
		setDirty(true);
	}
	
	public void markAsClean()
	{
		setDirty(false);
	}
	
	/**
	 * Clean, without touching the tab, which is closing.
	 */
	public void markAsCleanForClose()
	{
		dirty = false;
	}
	
	private void setDirty(boolean dirty)
	{
		if(dirty || this.dirty)
		{
			this.dirty = dirty;
			
			if(editor != null)
			{
				SW.get().getWorkspace().refreshTab(editor.getEditorComponent());
			}
		}
	}
}
