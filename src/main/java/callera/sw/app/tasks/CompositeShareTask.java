package callera.sw.app.tasks;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

import callera.core.engine.actor.IActorType;
import callera.core.lib.AbstractResource;

/**
 * Shares a resource that needs others: an actor with its snippets, a pack with its resources and
 * snippets. The snippets and then the other resources are shared first, hidden, one after the
 * other; then the resource itself, naming their store IDs as its dependencies. An actor's snippets
 * are renumbered to their store IDs in what is shared.
 * 
 * When transferring files nothing is sent: each share only writes its archive, and
 * getFilesToTransfer gives copies of them all, the resource's own last.
 */
public final class CompositeShareTask extends CalleraWorker
{
	private static final Logger log = Logger.getLogger(CompositeShareTask.class);
	
	private final AbstractResource r;
	private final AbstractResource[] depends;
	private final AbstractResource[] snippetDepends;
	private final boolean transferringFile;
	private final List<File> filesToTransfer = new ArrayList<File>();
	
	public CompositeShareTask(AbstractResource r, AbstractResource[] depends, AbstractResource[] snippetDepends, boolean transferringFile)
	{
		this.r = r;
		this.depends = depends;
		this.snippetDepends = snippetDepends;
		this.transferringFile = transferringFile;
	}
	
	public List<File> getFilesToTransfer()
	{
		return filesToTransfer;
	}
	
	@Override
	public Integer doInBackground()
	{
		HashMap<Integer, Integer> onlineIDs = new HashMap<Integer, Integer>();
		int[] snippetIDs = shareHidden(snippetDepends, onlineIDs);
		
		if(snippetIDs == null)
		{
			return 1;
		}
		
		int[] resourceIDs = shareHidden(depends, onlineIDs);
		
		if(resourceIDs == null)
		{
			return 1;
		}
		
		return share(new ShareTask(r, false, ownSnippets(r, onlineIDs), resourceIDs, snippetIDs, -1, false, transferringFile));
	}
	
	/**
	 * Shares each resource hidden, noting its store ID under its own ID; null when one fails.
	 */
	private int[] shareHidden(AbstractResource[] resources, HashMap<Integer, Integer> onlineIDs)
	{
		int[] ids = new int[resources.length];
		
		for(int i = 0; i < resources.length; i++)
		{
			ShareTask task = new ShareTask(resources[i], true, ownSnippets(resources[i], onlineIDs), null, null, -1, false, transferringFile);
			if(share(task) != 0)
			{
				return null;
			}
			
			ids[i] = task.getOnlineID();
			onlineIDs.put(resources[i].getID(), ids[i]);
		}
		
		return ids;
	}
	
	/**
	 * For an actor, the store IDs of its snippets by their own IDs; null for anything else.
	 */
	private static HashMap<Integer, Integer> ownSnippets(AbstractResource resource, HashMap<Integer, Integer> onlineIDs)
	{
		if(!(resource instanceof IActorType))
		{
			return null;
		}
		
		HashMap<Integer, Integer> own = new HashMap<Integer, Integer>();
		
		for(int snippetID : ((IActorType) resource).getSnippets().keySet())
		{
			if(onlineIDs.containsKey(snippetID))
			{
				own.put(snippetID, onlineIDs.get(snippetID));
			}
		}
		
		return own;
	}
	
	/**
	 * Runs the share on this thread; 0 when it went through.
	 */
	private int share(ShareTask task)
	{
		if(transferringFile)
		{
			Integer result = task.doInBackground();
			
			if(result != 0)
			{
				return result;
			}
			
			try
			{
				File f = task.getFileToTransfer();
				
				if(f != null)
				{
					// The next share clears the folder the archive is in.
					File copy = File.createTempFile(FilenameUtils.getBaseName(f.getName()) + "-", ".zip");
					FileUtils.copyFile(f, copy);
					filesToTransfer.add(copy);
				}
			}
			
			catch(IOException e)
			{
				log.error(e.getMessage(), e);
				return 1;
			}
			
			return 0;
		}
		
		task.run();
		
		try
		{
			return task.get();
		}
		
		catch(InterruptedException | ExecutionException e)
		{
			log.error(e.getMessage(), e);
			return 1;
		}
	}
}
