package callera.sw.app.tasks;

import java.io.IOException;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import callera.core.lib.AbstractResource;
import callera.sw.app.callbacks.AppCallback;
import callera.sw.app.doc.Workspace;
import callera.sw.util.dg.MessageDialog;

/**
 * Reads a resource's data in the background, unless it is already read (a new resource may have
 * been written and let go, as a new scene is), then opens its editor in the workspace. The
 * callback runs after the editor is open.
 */
public final class OpenResourceTask extends CalleraWorker
{
	private static final Logger log = Logger.getLogger(OpenResourceTask.class);
	
	private final Workspace workspace;
	private final AbstractResource resource;
	private final boolean isNew;
	
	public OpenResourceTask(Workspace workspace, AbstractResource resource, boolean isNew)
	{
		this(null, workspace, resource, isNew);
	}
	
	public OpenResourceTask(AppCallback callback, Workspace workspace, AbstractResource resource, boolean isNew)
	{
		this.workspace = workspace;
		this.resource = resource;
		this.isNew = isNew;
		setCallback(callback);
		setMessage(lang.get("msg.opening"));
	}
	
	@Override
	public Integer doInBackground()
	{
		try
		{
			if(!resource.hasLoaded())
			{
				resource.load();
			}
			
			return 0;
		}
		
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
			MessageDialog.showErrorDialog("Could not open resource.", e.getMessage());
			return 1;
		}
	}
	
	@Override
	public void done(boolean status)
	{
		if(status)
		{
			workspace.finishOpenResource(resource, isNew);
		}
		
		// An editor finishes building some parts in events it queues while opening (an actor
		// type's title bar with its page buttons), so the callback waits for those.
		SwingUtilities.invokeLater(() -> super.done(status));
	}
}
