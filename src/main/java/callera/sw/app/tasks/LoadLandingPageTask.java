package callera.sw.app.tasks;

import callera.sw.app.forge.ForgeCenter;
import callera.sw.app.forge.LandingPage;

/**
 * Builds a landing page of the store and fetches its lists off the event thread, then shows it in
 * the store centre. The type is the category, or null for the store's front page.
 */
public final class LoadLandingPageTask extends CalleraWorker
{
	private final ForgeCenter center;
	private final String type;
	private LandingPage page;
	
	public LoadLandingPageTask(ForgeCenter center, String type)
	{
		this.center = center;
		this.type = type;
	}
	
	@Override
	public Integer doInBackground()
	{
		setMessage(lang.get("share.loading"));
		
		page = new LandingPage(center, type);
		page.preload();
		return 0;
	}
	
	@Override
	public void done(boolean status)
	{
		super.done(status);
		
		if(status)
		{
			center.switchToPage(page);
		}
	}
}
