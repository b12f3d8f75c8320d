/*
 * Checks that a tile's collision ID finds its shape in the current game's shape map, and that a
 * tile copy keeps its IDs and shape but gets its own animation.
 */
package callera.sw.data;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import callera.core.api.Reference;
import callera.core.engine.shapes.ShapeEntry;
import callera.core.engine.shapes.ShapeFactory;
import callera.core.lib.Game;
import callera.core.lib.GameTest;
import callera.sw.Session;

public class EditableTileTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The game made in the test is created under this temporary work directory.
	 */
	@Before
	public void useTemporaryWorkspace()
	{
		Session.instance().getGlobalMap().put(Session.GLOBAL_WORKDIR, tmp.getRoot().getPath());
	}

	/**
	 * Clears the current game so the next test doesn't see this one's shapes.
	 */
	@After
	public void closeGame()
	{
		Game.setCurrentGame(null);
	}

	/**
	 * A tile's collision ID names a shape in the game's shape map; a copy (as a tileset's working
	 * copy makes) keeps the tile's IDs and its shape.
	 */
	@Test
	public void collisionIdsResolveAndSurviveACopy()
	{
		Game game = GameTest.newGame("Tiles");
		ShapeEntry half = new ShapeEntry(5, "half", ShapeFactory.createBox(0, 0, 1, 0.5f));
		// The map key and the entry's own ID are both 5, the value the tile is given below.
		game.getShapeMap().put(5, half);

		EditableTileset tileset = new EditableTileset(Reference.createReference(1));
		EditableTile tile = new EditableTile(tileset, 7, new TileAnimation(tileset, 7));
		tile.setCollisionID(5);

		// getShape gives back the same instance that is stored in the map, not a copy.
		assertSame(half, tile.getShape());
		assertEquals(5, tile.getCollisionID());

		EditableTile copy = tile.copy();
		assertEquals(7, copy.getID());
		assertEquals(7, copy.getTileID());
		assertEquals(5, copy.getCollisionID());
		assertSame(half, copy.getShape());
		// The copy has its own animation object, so editing its frames leaves the original tile
		// alone.
		assertNotSame(tile.getAnimation(), copy.getAnimation());
	}
}
