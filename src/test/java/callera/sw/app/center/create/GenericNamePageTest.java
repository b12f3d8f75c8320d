/*
 * Checks GenericNamePage's name rule against a game holding one sound named Jump, and follows the
 * OK button the page enables or disables after each check. Each test points the workspace at a
 * temporary folder first and clears the current game afterwards.
 */
package callera.sw.app.center.create;

import static org.junit.Assert.*;

import javax.swing.JButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import callera.core.api.Reference;
import callera.core.engine.sound.ISoundClip;
import callera.core.lib.Game;
import callera.core.lib.GameTest;
import callera.sw.Session;

public class GenericNamePageTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	@Before
	public void useTemporaryWorkspace()
	{
		Session.instance().getGlobalMap().put(Session.GLOBAL_WORKDIR, tmp.getRoot().getPath());
	}
	
	@After
	public void closeGame()
	{
		Game.setCurrentGame(null);
	}
	
	/**
	 * A new actor, background, font, sound or tileset needs a plain name that no resource of the
	 * game has; OK follows the rule.
	 */
	@Test
	public void newNamesMustBePlainAndFree()
	{
		Game game = GameTest.newGame("Names");
		// The sound exists only so that Jump is a taken name; its constructor arguments other than
		// the ID play no part here.
		ISoundClip jump = new ISoundClip(Reference.createReference(game.getNextResourceID()), "", "", false, -1, "", false, true, 0);
		jump.setName("Jump");
		game.addResource(jump);
		
		JButton ok = new JButton();
		GenericNamePage page = new GenericNamePage(ok);
		// OK starts disabled, before any text has been checked.
		assertFalse(ok.isEnabled());
		
		assertFalse(page.verifyText(null, "Jump"));
		assertFalse(page.verifyText(null, "Jump!"));
		// A leading space fails even though "Jump 2" itself is free.
		assertFalse(page.verifyText(null, " Jump 2"));
		assertFalse(ok.isEnabled());
		
		// Letters, a digit and an inner space pass when no resource has the name, and that passing
		// check is what enables OK.
		assertTrue(page.verifyText(null, "Jump 2"));
		assertTrue(ok.isEnabled());
	}
}
