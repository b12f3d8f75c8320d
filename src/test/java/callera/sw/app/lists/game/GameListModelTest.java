/*
 * Builds game folders under a temporary workspace and checks what the game and kit list models
 * show from them. Each folder's role comes only from which empty marker files it holds.
 */
package callera.sw.app.lists.game;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import callera.sw.Session;
import callera.sw.util.Locations;

public class GameListModelTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	/**
	 * Locations builds its paths from the session's work directory, so this has to run before
	 * folder() makes anything.
	 */
	@Before
	public void useTemporaryWorkspace()
	{
		Session.instance().getGlobalMap().put(Session.GLOBAL_WORKDIR, tmp.getRoot().getPath());
	}
	
	/**
	 * Makes the named folder under the games location with empty files in it; only the files'
	 * presence matters to the list models.
	 */
	private static void folder(String name, String... files) throws IOException
	{
		File dir = new File(Locations.getGameLocation(name));
		dir.mkdirs();
		
		for(String f : files)
		{
			new File(dir, f).createNewFile();
		}
	}
	
	/**
	 * The welcome centre lists the games A to Z and the kits apart, and a new or renamed game may
	 * take the name of no folder of the games location.
	 */
	@Test
	public void gamesKitsAndTakenNames() throws IOException
	{
		folder("beta", Locations.GAME_FILE);
		folder("Alpha", Locations.GAME_FILE);
		folder("Starter", Locations.GAME_FILE, Locations.KIT_FILE);
		folder("broken kit", Locations.KIT_FILE);
		// A folder with no marker file, which the plain lists skip but the taken-names model still
		// counts.
		folder("notes");
		
		// Starter holds both files and is left out of the games, so a kit file takes a folder out
		// of this list.
		assertEquals(Arrays.asList("Alpha", "beta"), Collections.list(new GameListModel(false).elements()));
		assertEquals(Arrays.asList("Starter"), Collections.list(new KitListModel(false, false).elements()));
		// "broken kit" comes before "Starter" even though 'b' (98) sorts after 'S' (83) in plain
		// String order, so this list is ordered without regard to case.
		assertEquals(Arrays.asList("broken kit", "Starter"), Collections.list(new KitListModel(true, true).elements()));
		
		GameListModel taken = new GameListModel(true);
		// The taken-names model counts every folder, even "notes" with no files, so a new name
		// can't collide with any of them.
		assertTrue(taken.contains("notes") && taken.contains("Starter") && taken.contains("beta"));
		assertFalse(taken.contains("Gamma"));
	}
}
