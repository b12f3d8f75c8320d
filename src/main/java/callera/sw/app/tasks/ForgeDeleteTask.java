/*
 * Deletes an online resource by posting its ID. done() then removes the resource from the list
 * model and selects the first row, but only if the request went through.
 */
package callera.sw.app.tasks;

import java.io.IOException;

import org.apache.log4j.Logger;

import callera.sw.SW;
import callera.sw.app.forge.OnlinePage;
import callera.sw.app.forge.OnlinePageListModel;
import callera.sw.app.forge.OnlineResource;
import callera.sw.util.Addresses;
import callera.thirdparty.pulpcore.net.Upload;

public final class ForgeDeleteTask extends CalleraWorker 
{
	private static final Logger log = Logger.getLogger(ForgeDeleteTask.class);
	
	private final OnlineResource r;
	private final OnlinePageListModel model;
	private final OnlinePage page;
	/**
	 * Written in doInBackground and read in done, which may run on another thread; volatile makes
	 * the write visible there.
	 */
	private volatile boolean deleted;
	
	private final int onlineID;
	public int getOnlineID()
	{
		return onlineID;
	}
	
	public ForgeDeleteTask(OnlineResource r, OnlinePageListModel model, OnlinePage page)
	{
		this.onlineID = -1;
		this.r = r;
		this.model = model;
		this.page = page;
	}

	@Override
	public Integer doInBackground() 
	{
		SW.get().getApp().getTaskManager().showProgress(lang.get("msg.deleting"));
		
		try
		{
			log.debug("Delete resource.");
			Upload u = Addresses.createForgeRequest("http://www.toolmaker.example/forge/resources/delete/");
			u.addField("resourceID", String.valueOf(r.getID()));
			u.sendNow();
			String s = u.getResponse();
			
			log.debug(s);
			// Any reply counts as a deletion; only an IOException leaves the flag false.
			deleted = true;
		}
		catch(IOException ex)
		{
			log.error(ex.getMessage(), ex);
		}
		
		return 0;
	}

	@Override
	public void done()
	{
		if(deleted)
		{
			model.removeElement(r);
			// After the removal the first remaining row is selected.
			page.getList().setSelectedIndex(0);
		}
		super.done();
	}
}
