/*
 * Shares resources through the store that the rule serves, then downloads them again. The actor
 * test shares a hero with a one-frame sprite from one game and downloads it into a second game
 * that is then current. The game test shares a saved game, deletes its folder, and downloads it
 * back into the workspace. Sharing finishes after the call returns, so each test waits for the
 * localized finish message, carrying the resource's name, to appear among the rule's recorded
 * dialogs. IO is registered before each test, and the current game is cleared after it.
 */
package callera.sw.app.forge;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import callera.core.api.Reference;
import callera.core.engine.actor.IActorType;
import callera.core.lib.Game;
import callera.core.lib.Game.Scale;
import callera.core.lib.GameTest;
import callera.sw.app.center.AbstractPage;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.app.tasks.ShareTask;
import callera.standin.StandInRule;
import callera.sw.data.EditableAnimation;
import callera.sw.data.EditableSprite;
import callera.sw.data.Frame;
import callera.sw.io.write.MasterWriter;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Locations;

public class ForgeDownloaderTest
{
	@Rule
	public StandInRule standIn = new StandInRule();
	
	@Before
	public void registerIO()
	{
		GameTest.registerIO();
	}
	
	@After
	public void closeGame()
	{
		Game.setCurrentGame(null);
	}
	
	/**
	 * An actor shared from the dashboard is listed in the store, and downloads into another open
	 * game with its frames under the new sprite's ID, each scale's suffix once.
	 */
	@Test
	public void sharedActorDownloadsIntoAnotherGame() throws Exception
	{
		Game source = GameTest.newGame("Source");
		EditableSprite sprite = new EditableSprite(Reference.createReference(source.getNextResourceID()));
		sprite.setName("Hero Sprite");
		EditableAnimation stand = new EditableAnimation(sprite, 0);
		// Only an X1 frame is added; the assertions below look for the @2x file written for the
		// copied sprite, named after its new ID and frame 0.
		stand.addFrame(new Frame(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB)), Scale.X1);
		sprite.addAnimation(stand);
		sprite.setDefaultAnimation(0);
		source.addResource(sprite);
		IActorType actor = IActorType.createNewActorType(source);
		actor.setName("Hero");
		actor.setSprite(sprite);
		source.addResource(actor);
		
		AbstractPage.shareActor(actor, false);
		StandInRule.await(() -> standIn.dialogs.toString().contains(LanguagePack.get().get("share.finish.msg", "Hero")));
		// Refreshing fetches the actor listing; with one actor shared, element 0 is the Hero just
		// shared.
		OnlinePageListModel mine = new OnlinePageListModel("actor", true, null, false, null);
		mine.refresh();
		OnlineResource shared = mine.getElementAt(0);
		assertEquals("Hero", shared.getName());
		
		// Making Target makes it the current game, so the download lands in Target and not in
		// Source.
		Game target = GameTest.newGame("Target");
		// get() blocks until the download task has finished, so the checks below see its files and
		// resources.
		new ForgeDownloader().download(null, shared, false, false).get();
		
		// A single download leaves the store's download count for the resource at exactly 1.
		assertEquals(1, new SingleResourceLoader(shared.getID()).fetch().getDownloadCount());
		IActorType copy = (IActorType) target.getResources().getResourceWithName("Hero");
		String[] frames = new File(Locations.getGameLocation(target), "resources").list();
		assertTrue(Arrays.asList(frames).contains(copy.getSprite().getID() + "-0@2x.png"));
		// Catches a scale suffix applied twice to any frame file name.
		assertFalse(Arrays.toString(frames).contains("@2x@2x"));
	}
	
	/**
	 * A game shared to the store downloads into the workspace as a game folder of its name.
	 */
	@Test
	public void sharedGameDownloadsIntoTheWorkspace() throws Exception
	{
		Game game = GameTest.newGame("Quest");
		assertTrue(MasterWriter.saveGame(new HashSet<CalleraDoc>(), false, game, null));
		// share.run() runs the task in place on this thread, and get() then returns 0 for a
		// successful share.
		ShareTask share = new ShareTask(null, false, null, null, null, -1, false, false);
		share.run();
		assertEquals(Integer.valueOf(0), share.get());
		StandInRule.await(() -> standIn.dialogs.toString().contains(LanguagePack.get().get("share.finish.msg", "Quest")));
		
		// Clearing the game and deleting its folder means that any game.xml found afterwards can
		// only have come from the download.
		Game.setCurrentGame(null);
		FileUtils.deleteDirectory(new File(Locations.getGameLocation("Quest")));
		OnlineResource quest = new SingleResourceLoader(share.getOnlineID()).fetch();
		assertEquals("game", quest.getType());
		new ForgeDownloader().download(null, quest, false, true).get();
		
		assertTrue(new File(Locations.getGameLocation("Quest"), "game.xml").exists());
	}
}
