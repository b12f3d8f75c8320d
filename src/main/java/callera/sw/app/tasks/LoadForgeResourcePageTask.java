package callera.sw.app.tasks;

import callera.sw.app.forge.ForgeCenter;
import callera.sw.app.forge.OnlineResource;
import callera.sw.app.forge.SingleResourceLoader;
import callera.sw.app.forge.SingleResourcePage;

/**
 * Fetches one resource of the store and builds its page off the event thread, then shows the page
 * in the store centre. A resource that can't be fetched is reported, and the centre stays as it
 * was.
 */
public final class LoadForgeResourcePageTask extends CalleraWorker
{
	private final ForgeCenter center;
	private final int resourceID;
	private SingleResourcePage page;
	
	public LoadForgeResourcePageTask(ForgeCenter center, int resourceID)
	{
		this.center = center;
		this.resourceID = resourceID;
	}
	
	@Override
	public Integer doInBackground()
	{
		setMessage(lang.get("share.loading"));
		
		OnlineResource r = new SingleResourceLoader(resourceID).fetch();
		
		if(r == null)
		{
			return 1;
		}
		
		page = new SingleResourcePage(r);
		return 0;
	}
	
	@Override
	public void done(boolean status)
	{
		super.done(status);
		
		if(page != null)
		{
			center.switchToPage(page);
		}
		
		else
		{
			SingleResourceLoader.showError();
		}
	}
}
