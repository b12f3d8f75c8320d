/*
 * Sets a resource's privacy on the forge by posting its ID with "true" or "false". The reply is
 * only logged, an IOException is logged and dropped, and the result is always 0.
 */
package callera.sw.app.tasks;

import java.io.IOException;

import org.apache.log4j.Logger;

import callera.sw.app.forge.OnlineResource;
import callera.sw.util.Addresses;
import callera.thirdparty.pulpcore.net.Upload;

public final class ForgePrivacyTask extends CalleraWorker 
{
	private static final Logger log = Logger.getLogger(ForgePrivacyTask.class);
	
	private final OnlineResource r;
	private final boolean privacy;
	
	public ForgePrivacyTask(OnlineResource r, boolean state)
	{
		this.r = r;
		this.privacy = state;
	}

	@Override
	public Integer doInBackground() 
	{
		try
		{
			log.debug("Toggle privacy of resource to: " + privacy);
			Upload u = Addresses.createForgeRequest("http://www.toolmaker.example/forge/privacy/set/");
			u.addField("resourceID", String.valueOf(r.getID()));
			// Privacy is sent as "true" or "false", unlike the "1" or "0" of the featured request.
			u.addField("privacy", privacy ? "true" : "false");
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
