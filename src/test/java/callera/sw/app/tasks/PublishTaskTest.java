package callera.sw.app.tasks;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.w3c.dom.Element;

import callera.core.lib.Game;
import callera.core.lib.GameTest;
import callera.standin.StandInRule;
import callera.sw.SW;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.io.write.MasterWriter;
import callera.sw.io.write.resource.HXWriterTest;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Addresses;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;
import callera.thirdparty.pulpcore.net.Download;

/**
 * Publishing to the arcade from the Publish menu: the stand-in build tool makes the SWF, and the
 * owner check and the upload go to the arcade's https addresses, tunnelled through the stand-in.
 */
public class PublishTaskTest
{
	@Rule
	public StandInRule standIn = new StandInRule();

	private static final LanguagePack lang = LanguagePack.get();

	@BeforeClass
	public static void openWindowParts() throws Exception
	{
		HXWriterTest.openWindowParts();
	}

	@After
	public void closeGame()
	{
		Game.setCurrentGame(null);
	}

	/**
	 * The published game takes the arcade's ID, in game.xml too (see publish), and the arcade's page
	 * for it plays the SWF that was built.
	 */
	@Test
	public void publishedGameIsInTheArcade() throws Exception
	{
		Game game = makeGame("Arcade Runner");
		int id = publish(game);

		String page = new String(fetch(Addresses.getGameURL(id)), StandardCharsets.UTF_8);
		assertTrue(page, page.contains("<h1>Arcade Runner</h1>") && page.contains("/game/files/" + id + ".swf"));
		assertArrayEquals(Files.readAllBytes(new File(Locations.getFlashExportSWFLocation()).toPath()),
			fetch("http://www.studio.example/game/files/" + id + ".swf"));
	}

	/**
	 * A game whose arcade ID is another user's fails the owner check: without being asked to replace
	 * it, the IDs in game.xml are cleared and the game goes up as a new one, leaving the other's.
	 */
	@Test
	public void failedOwnerCheckPublishesAsNew() throws Exception
	{
		Game game = makeGame("Borrowed");
		standIn.signIn("bob", "secret");
		int bobs = publish(game);

		standIn.signIn("alice", "secret");
		game.setOnlineID(5);
		standIn.dialogs.clear();
		int alices = publish(game);

		assertNotEquals(bobs, alices);
		assertFalse(standIn.dialogs.toString(), standIn.dialogs.stream().anyMatch(d -> d.contains(lang.get("globals.replace.game.publish", "Borrowed"))));
		assertEquals("-1", gameXML().getAttribute("onlineID"));
		assertTrue(new String(fetch(Addresses.getGameURL(bobs)), StandardCharsets.UTF_8).contains("<h1>Borrowed</h1>"));
	}

	/**
	 * A saved game with one empty scene.
	 */
	private static Game makeGame(String name) throws Exception
	{
		new File(Locations.getGamesLocation()).mkdirs();
		Game game = GameTest.newGame(name);
		game.backgroundImage = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
		assertTrue(MasterWriter.saveGame(new HashSet<CalleraDoc>(), false, game, null));

		HXWriterTest.addScene(game);
		return game;
	}

	/**
	 * Publishes the game as the Publish menu does and waits for the finishing dialog, and for
	 * game.xml to take the game's new arcade ID; that ID.
	 */
	private int publish(Game game) throws Exception
	{
		int before = standIn.dialogs.size();
		SwingUtilities.invokeAndWait(() -> SW.get().getApp().publishArcadeHX());
		String last = StandInRule.await(() -> standIn.dialogs.stream().skip(before)
			.filter(d -> d.contains(lang.get("publish.finish.title")) || d.contains(lang.get("publish.fail"))).findFirst().orElse(null));
		assertTrue(last, last.contains(lang.get("publish.finish.title")));
		// The save may still be writing game.xml: a read of a half-written file waits for the next try.
		StandInRule.await(() -> { try { return gameXML().getAttribute("gameid").equals(String.valueOf(game.getGameID())); } catch(java.io.IOException e) { return false; } });
		return game.getGameID();
	}

	private static Element gameXML() throws Exception
	{
		return FileHelper.readXMLFromFile(new File(Locations.getCurrentGameLocation() + "game.xml")).getDocumentElement();
	}

	private static byte[] fetch(String url) throws Exception
	{
		Download d = Download.startDownload(url);
		StandInRule.await(() -> d.getState() != 1);
		assertEquals(url, 2, d.getState());
		return d.getData();
	}
}
