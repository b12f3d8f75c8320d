package callera.sw.app.tasks;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;

import callera.standin.StandInRule;
import callera.sw.app.forge.OnlinePageListModel;
import callera.sw.app.forge.OnlineResource;
import callera.sw.app.forge.SingleResourceLoader;

public class ForgeOwnerTasksTest
{
	@Rule
	public StandInRule standIn = new StandInRule();
	
	/**
	 * Only its owner makes a resource private, which hides it from others, and deletes it.
	 */
	@Test
	public void ownerMakesPrivateAndDeletes() throws Exception
	{
		int id = standIn.publish("Hero", "actor", "", "");
		OnlineResource hero = new SingleResourceLoader(id).fetch();
		
		standIn.signIn("bob", "secret");
		new ForgePrivacyTask(hero, true).doInBackground();
		new ForgeDeleteTask(hero, null, null).doInBackground();
		assertFalse(new SingleResourceLoader(id).fetch().isPrivate());
		
		standIn.signIn("alice", "secret");
		new ForgePrivacyTask(hero, true).doInBackground();
		assertTrue(new SingleResourceLoader(id).fetch().isPrivate());
		
		standIn.signIn("bob", "secret");
		OnlinePageListModel actors = new OnlinePageListModel("actor", false, null, false, null);
		actors.refresh();
		assertEquals(0, actors.getSize());
		assertNull(new SingleResourceLoader(id).fetch());
		
		standIn.signIn("alice", "secret");
		new ForgeDeleteTask(hero, null, null).doInBackground();
		assertNull(new SingleResourceLoader(id).fetch());
	}
}
