/*
 * Signs the user in from a background task. Credentials from the session are posted, and the reply
 * is scanned for keywords into AuthenticateResults. On success the session, auth file, menus and
 * actions are updated and a usage ping is sent. On failure the group is set to 3 and a dialog asks
 * for new credentials; confirming stores them and runs the whole task again. A network error
 * disables the forge center action.
 */
package callera.sw.app.tasks;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.log4j.Logger;

import callera.sw.SW;
import callera.sw.Session;
import callera.sw.actions.Actions;
import callera.sw.app.AuthenticateDialog;
import callera.sw.app.TaskManager;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;
import callera.sw.util.Util;
import callera.thirdparty.pulpcore.net.Upload;

public final class AuthenticateTask extends CalleraWorker 
{
	private static final Logger log = Logger.getLogger(AuthenticateTask.class);
	
	private final TaskManager manager;
	/**
	 * When true, the task hides the progress display before signing in.
	 */
	private final boolean quiet;
	
	public AuthenticateTask(TaskManager manager, boolean quiet)
	{
		this.manager = manager;
		this.quiet = quiet;
	}
	
	/**
	 * Holds the flags parsed from one server reply; isRegistered is derived from isUser and
	 * isAdmin.
	 */
	private static final class AuthenticateResults
	{
		public boolean isUser;
		public boolean isAdmin;
		
		public boolean isRegistered;

		public boolean isIOS;
		public boolean isFlash;
		
		public boolean hasPlans;
	}
	
	private static AuthenticateResults authenticate(boolean useFallback)
		throws IOException
	{
		{
			Upload u = new Upload(new URL("http://www.toolmaker.example/sw/auth/check30/"));
			
			if(useFallback)
			{
				u.addField("username", Session.instance().getDefaultUsername());
				u.addField("password", Session.instance().getDefaultPassword());
			}
			else
			{
				u.addField("username", Session.instance().getUsername());
				u.addField("password", Session.instance().getPassword());	
			}
			
			u.sendNow();
			
			String response = u.getResponse();
			log.debug("Response: " + response);
			
			AuthenticateResults results = new AuthenticateResults();
			// Keywords match anywhere in the reply, so a reply with only "admin" gives isUser
			// false but still counts as registered.
			results.isUser = response.contains("user");
			results.isAdmin = response.contains("admin");
			results.isRegistered = results.isUser || results.isAdmin;

			results.isIOS = response.contains("ios");
			results.isFlash = response.contains("swf");
			
			int planCount = 0;
			if(response.contains("plans"))
			{
				try
				{
					// Everything after the first "plans" must be an integer. "user plans3" gives 3
					// and hasPlans true, while "plans3 ios" or "plans 3" throw, are logged, and
					// leave the count at 0.
					planCount = Integer.parseInt(response.substring(response.indexOf("plans") + "plans".length()));	
				}
				catch(NumberFormatException e)
				{
					log.error(e.getMessage(), e);
				}
			}
			
			results.hasPlans = planCount > 0;
			
			return results;
		}
	}

	@Override
	public Integer doInBackground()
	{		
		if(quiet)
		{
			manager.hideProgress();
		}
		
		try
		{
			AuthenticateResults results = authenticate(false);
			boolean useGlobal = false;
			
			// The default credentials are tried only in education mode and only after the user's
			// own have failed; their result replaces the first one.
			if(!results.isRegistered && Session.instance().isEducationMode())
			{
				results = authenticate(true);
			}
			
			if(results.isRegistered)
			{
				SW.get().getToolbar().hideSignIn();

				// Admins get group 2 and other registered users group 1; group 3 is written on
				// failure.
				int userGroup = 1;
				if(results.isAdmin)
				{
					userGroup = 2;
				}

				if(useGlobal)
				{
					Session.instance().put("global.user", Session.instance().getDefaultUsername());
					Session.instance().put("global.password", Session.instance().getDefaultPassword());
				}
				
				// The auth location is deleted before the new auth file is written.
				FileHelper.delete(new File(Locations.getAuthsLocation()));
				Session.writeAuthFile();

				Session.instance().put("flash.player.cache", results.isFlash);
				Session.instance().put("ios.cache", results.isIOS);
				Session.instance().put("numbers.cache", results.hasPlans);
									
				Session.instance().put("global.group", userGroup);
				Session.save();

				log.info("Logged in as: " + Session.instance().getUsername());
				// The group is read back from the session, so the log shows the value just stored.
				log.info("Usergroup: " + (Session.instance().getUsergroup() == 2 ? "Administrator" : "Registered"));
				
				Session.instance().put("signin", true);
				
				if(results.isIOS)
				{
					log.info("Thanks for subscribing to our Mobile program.");
				}
				
				if(results.isFlash)
				{
					log.info("Thanks for subscribing to our Indie program.");
				}

				SW.get().getMenu().getSignInItem().setVisible(false);
				SW.get().getMenu().getSignOutItem().setVisible(true);
				Actions.getAction("menu.window.show.forgecenter").setEnabled(true);
				Actions.getAction("sb.chat.toggle").setEnabled(true);
				
				Actions.getAction("menu.file.feedback").setEnabled(true);

				// Update usage count
				
				try
				{
					// A failure of the usage ping or of the agreement confirmation is logged at
					// debug level and does not undo the sign-in already recorded.
					Upload u = new Upload(new URL("http://www.toolmaker.example/sw/usage/ping"));
					u.addField("username", Session.instance().getUsername());
					u.addField("password", Session.instance().getPassword());
					u.addField("os", Util.OS_NAME + Util.OS_VERSION);
					u.addField("java", Util.JAVA_VERSION);
					u.sendNow();
					log.debug(u.getResponse());
					
					//Confirm the agreement if it hasn't been sent yet
					if(!Session.instance().sentEULA())
					{
						u = new Upload(new URL("http://www.toolmaker.example/login/confirmAgreement/"));
						u.addField("username", Session.instance().getUsername());
						u.addField("password", Session.instance().getPassword());
						u.sendNow();
						log.debug(u.getResponse());
						
						Session.instance().put("global.iconified", Boolean.TRUE);
						Session.save();
					}
				}
				catch(IOException ex)
				{
					log.debug(ex.getMessage(), ex); //Not fatal for signing in.
				}
			}
			else
			{
				log.info("Could not log in. Check your login credentials.");

				Session.instance().put("global.group", 3);
				Session.save();
				
				AuthenticateDialog dg = new AuthenticateDialog(SW.get());
				// Only result 0 accepts the dialog; any other result ends the task without signing
				// in. A retry that fails again shows the dialog again.
				int result = dg.getResult();

				if(result == 0)
				{
					Session.instance().put("global.user", dg.getUsername());
					Session.instance().put("global.password", dg.getPassword());
					Session.save();

					//Have to do this AFTER we store it in the Session.
					return doInBackground();
				}
			}
		}
		catch(IOException e)
		{
			// Reached when a sign-in request fails with an I/O error in this run.
			log.error("Could not sign in because of networking issues.\n" +
						"1) You could not connect to our servers, located at http://www.toolmaker.example.\n" +
						"2) Our servers are down.\n" +
						"3) Our servers have moved, and your DNS cache has not been updated.", e);
			
			Actions.getAction("menu.window.show.forgecenter").setEnabled(false);
		}
		
		return 0;
	}
}
