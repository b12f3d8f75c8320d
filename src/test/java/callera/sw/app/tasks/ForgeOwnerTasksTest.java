package callera.sw.app.tasks;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;

import callera.standin.StandInRule;
import callera.sw.app.forge.OnlinePageListModel;
import callera.sw.app.forge.OnlineResource;
import callera.sw.app.forge.SingleResourceLoader;
import callera.sw.util.Addresses;
import callera.thirdparty.pulpcore.net.Upload;

public class ForgeOwnerTasksTest
{
	@Rule
	public StandInRule standIn = new StandInRule();
	
	/**
	 * Only its owner makes a resource private, which hides it from others, and deletes it. The
	 * requests, which carry the password, go over https.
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
		assertEquals("CONNECT www.toolmaker.example:443 HTTP/1.1", standIn.firstLineToProxy(() -> new ForgeDeleteTask(hero, null, null).doInBackground()));
	}
	
	/**
	 * Shared again in its place, as ShareTask's Replace sends it (licence 0, no licence asked),
	 * a resource keeps its licence and is at its second version.
	 */
	@Test
	public void replaceKeepsLicenceAndCountsVersion() throws Exception
	{
		String id = null;
		
		for(String license : new String[] {"1", "0"})
		{
			Upload u = Addresses.createForgeRequest(Addresses.SHARE_URL);
			u.addField("title", "Hero");
			u.addField("type", "actor");
			u.addField("license", license);
			
			if(id != null)
			{
				u.addField("resourceID", id);
				u.addField("update", "true");
			}
			
			u.sendNow();
			id = u.getResponse();
		}
		
		OnlineResource hero = new SingleResourceLoader(Integer.parseInt(id)).fetch();
		assertEquals("Attribution", hero.getLicense());
		assertEquals(1, hero.getVersion());
	}
}
