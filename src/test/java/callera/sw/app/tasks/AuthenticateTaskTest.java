package callera.sw.app.tasks;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;

import callera.standin.StandInRule;
import callera.sw.SW;
import callera.sw.Session;

public class AuthenticateTaskTest
{
	@Rule
	public StandInRule standIn = new StandInRule();
	
	/**
	 * Signing in takes the account's group from the reply (2 for an administrator); the features
	 * of the paid programs stay locked, as the reply never names them.
	 */
	@Test
	public void signInGivesTheGroupAndNoPaidFeatures() throws Exception
	{
		// The parts of the main window signing in updates: actions, menu bar and toolbar.
		SwingUtilities.invokeAndWait(() ->
		{
			for(String step : new String[] {"initActions", "initMenu", "initMainUI"})
			{
				try
				{
					Method m = SW.class.getDeclaredMethod(step);
					m.setAccessible(true);
					m.invoke(SW.get());
				}
				catch(ReflectiveOperationException e)
				{
					throw new IllegalStateException(e);
				}
			}
		});
		
		Session.instance().put("signin", false);
		standIn.signIn("root", "toor");
		new AuthenticateTask(SW.get().getTaskManager(), true).doInBackground();
		assertTrue(Session.instance().fetchBool("signin"));
		assertTrue(Session.instance().isAdmin());
		assertFalse(Session.instance().fetchBool("ios.cache"));
		assertFalse(Session.instance().fetchBool("flash.player.cache"));
		assertFalse(Session.instance().fetchBool("numbers.cache"));
		
		standIn.signIn("alice", "secret");
		new AuthenticateTask(SW.get().getTaskManager(), true).doInBackground();
		assertEquals(1, Session.instance().getUsergroup());
	}
}
