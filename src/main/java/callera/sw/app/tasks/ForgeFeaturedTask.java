/*
 * Sets a resource's featured status on the forge by posting its ID with "1" or "0". The reply is
 * only logged, errors are logged and dropped, and the task always returns 0, so callers get no
 * outcome.
 */
package callera.sw.app.tasks;

import java.io.IOException;

import org.apache.log4j.Logger;

import callera.sw.app.forge.OnlineResource;
import callera.sw.util.Addresses;
import callera.thirdparty.pulpcore.net.Upload;

public final class ForgeFeaturedTask extends CalleraWorker 
{
	private static final Logger log = Logger.getLogger(ForgeFeaturedTask.class);
	
	private final OnlineResource r;
	private final boolean featured;
	
	public ForgeFeaturedTask(OnlineResource r, boolean state)
	{
		this.r = r;
		this.featured = state;
	}

	@Override
	public Integer doInBackground() 
	{
		try
		{
			log.debug("Toggle featured-status of resource to: " + featured);
			Upload u = Addresses.createForgeRequest("http://www.toolmaker.example/forge/featured/set/");
			u.addField("resourceID", String.valueOf(r.getID()));
			u.addField("featured", featured ? "1" : "0");
			u.sendNow();
			String s = u.getResponse();
			
			log.debug(s);
		}
		catch(IOException ex)
		{
			log.error(ex.getMessage(), ex);
		}

		return 0;
	}
}
