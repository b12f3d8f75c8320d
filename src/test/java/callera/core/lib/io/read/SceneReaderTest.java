/*
 * Writes scenes with SceneWriter and reads them back with SceneReader into fresh SceneModels of
 * the same ID. The first test compares the description, size, gravity, atlases, layers, tiles,
 * actors, joints and regions. Each test points the workspace at its own temporary folder, builds a
 * game with GameTest.newGame, runs loadNew and makes the scenes folder, and closeGame clears the
 * current game afterwards. The second test edits the written header to add two foregrounds and
 * checks the z-orders that result.
 */
package callera.core.lib.io.read;

import static org.junit.Assert.*;

import java.awt.Color;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import callera.core.api.Reference;
import callera.core.engine.actor.ActorGroup;
import callera.core.engine.actor.IActorType;
import callera.core.engine.shapes.ShapeFactory;
import callera.core.engine.snippet.SnippetInstance;
import callera.core.lib.Atlas;
import callera.core.lib.Game;
import callera.core.lib.GameTest;
import callera.core.lib.actor.ActorInstance;
import callera.core.lib.background.ColorBackground;
import callera.core.lib.joints.CalleraJointDef;
import callera.core.lib.scene.BackgroundLayer;
import callera.core.lib.scene.LayerBase;
import callera.core.lib.scene.LayerStub;
import callera.core.lib.scene.Region;
import callera.core.lib.scene.SceneModel;
import callera.core.lib.scene.Terrain;
import callera.core.lib.scene.TerrainLayer;
import callera.core.lib.scene.TerrainRegion;
import callera.core.lib.scene.TileData;
import callera.sw.Session;
import callera.sw.data.EditableTile;
import callera.sw.data.EditableTileset;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.io.write.resource.SceneWriter;
import callera.sw.util.Locations;
import callera.sw.util.gfx.BlendMode;
import callera.thirdparty.org.jbox2d.dynamics.joints.DistanceJointDef;

public class SceneReaderTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void closeGame()
	{
		Game.setCurrentGame(null);
	}

	@Test
	public void writtenSceneReadsBack() throws Exception
	{
		Session.instance().getGlobalMap().put(Session.GLOBAL_WORKDIR, tmp.getRoot().getPath());
		Game game = GameTest.newGame("Scenes");
		// loadNew gives the game its new-game setup; the scene below lists the game's atlas 0.
		game.loadNew();
		// The scenes folder is made before SceneWriter writes into it.
		new File(Locations.getGameLocation(game) + Locations.SCENES).mkdirs();

		// Two blank tiles in one tileset, added to the game. The checks use assertSame, so the
		// cells read back must hold these very tiles.
		EditableTileset tileset = new EditableTileset(Reference.createReference(game.getNextResourceID()));
		EditableTile grass = EditableTile.createBlankTile(tileset);
		tileset.addTile(grass);
		EditableTile rock = EditableTile.createBlankTile(tileset);
		tileset.addTile(rock);
		game.addResource(tileset);
		// The actor type is added for the same reason: the actor instance read back must point at
		// this object.
		IActorType hero = IActorType.createNewActorType(game);
		game.addResource(hero);

		HashMap<Integer, LayerBase> layers = new HashMap<Integer, LayerBase>();
		// Layers 0 and 1 match the terrain layers below, and their z-orders 0 and 1 must keep that
		// order when read. Layer -1 carries the colour background.
		layers.put(0, new LayerStub(0, "Front", 0, 80, BlendMode.Normal, 1, 1, true, false, Color.RED));
		layers.put(1, new LayerStub(1, "Back", 1, 100, BlendMode.Normal, 0.5f, 1, true, true, Color.BLUE));
		layers.put(-1, new BackgroundLayer(-1, "", -1, 100, BlendMode.Normal, 1, 1, true, true,
			new ColorBackground(new Color(10, 20, 30), false), false));
		HashMap<Integer, ActorInstance> actors = new HashMap<Integer, ActorInstance>();
		// Instance 3 of the hero, at x 64 on layer 1 with angle 90, as the checks expect.
		actors.put(3, new ActorInstance(3, "Hero 1", 64, 32, 1, 90, hero.getGroupID(), hero.getReferenceCopy(), null, false));
		HashMap<Integer, CalleraJointDef> joints = new HashMap<Integer, CalleraJointDef>();
		// A distance joint with ID 2 that joins actor 3 to itself; its name, second actor and
		// damping ratio are checked.
		DistanceJointDef rope = new DistanceJointDef();
		rope.ID = 2;
		rope.name = "Rope";
		rope.initialize(3, 3);
		rope.dampingRatio = 0.5f;
		joints.put(2, rope);
		HashMap<Integer, Region> regions = new HashMap<Integer, Region>();
		// A 40×20 box region moved to (100, 50); its width, x and colour are checked.
		Region goal = new Region(ShapeFactory.createBox(0, 0, 40, 20), 4, "Goal", "box");
		goal.setX(100);
		goal.setY(50);
		goal.setColor(Color.GREEN);
		regions.put(4, goal);
		HashMap<Integer, TerrainRegion> terrainRegions = new HashMap<Integer, TerrainRegion>();
		// A circle of radius 16 in the tile group; it reads back 32 wide, twice the radius.
		TerrainRegion pit = new TerrainRegion(ShapeFactory.createCircle(0, 0, 16), 5, "Pit", "circle", ActorGroup.TILE_GROUP.getID());
		pit.setColor(Color.BLACK);
		terrainRegions.put(5, pit);

		SceneModel scene = new SceneModel(0, "Level 1");
		// The scene is 320 by 64 with 32-pixel tiles, so it reads back 10 tiles wide and 2 rows
		// tall, the 10×2 grid the tile count below walks. Gravity 9.5 and atlas retention turned
		// off are also checked.
		scene.loadData(0, "Level 1", "The first", "standard", 320, 64, 2, -32, -32, 384, 128, 32, 32, 32, "1", 3, false, actors,
			joints, regions, terrainRegions, layers, new HashMap<Integer, SnippetInstance>(),
			new ArrayList<Atlas>(Arrays.asList(game.getAtlas(0))), 0, 9.5f, -1);
		// Each terrain layer repeats the scene's 320×64 size and 32×32 tiles.
		TerrainLayer front = new TerrainLayer(0, 0, 320, 64, 32, 32);
		// Grass in the first cell, with autotile index 0 and not explicit.
		front.setTileAt(new TileData(grass, (short) 0, false), 0, 0);
		// Rock at (9, 1), the last column and row of the 10×2 grid, with an explicit autotile
		// index of 2.
		front.setTileAt(new TileData(rock, (short) 2, true), 9, 1);
		TerrainLayer back = new TerrainLayer(1, 1, 320, 64, 32, 32);
		// That makes three tiles in all, which the count below must find again.
		back.setTileAt(new TileData(grass, (short) 0, false), 3, 1);
		HashMap<Integer, TerrainLayer> tiles = new HashMap<Integer, TerrainLayer>();
		tiles.put(0, front);
		tiles.put(1, back);
		scene.setTerrain(Terrain.createTerrainWithExistingData(tiles));
		game.addScene(scene);

		// The writer takes the scene wrapped in an EditorSceneModel.
		SceneWriter.write(new EditorSceneModel(null, scene), game);
		// A fresh model with the same ID 0, so the reader fills it from what was just written.
		SceneModel read = new SceneModel(0, "Level 1");
		SceneReader.read(game, read);

		assertEquals("The first", read.getDescription());
		assertEquals(10, read.getWidthInTiles());
		assertEquals(9.5f, read.getYGravity(), 0);
		assertFalse(read.isRetainsAtlases());
		assertEquals(Arrays.asList(game.getAtlas(0)), read.getAtlases());

		// Layers keep their settings and their order; the colour background is layer -1.
		LayerStub readFront = (LayerStub) read.getLayers().get(0);
		LayerStub readBack = (LayerStub) read.getLayers().get(1);
		assertEquals("Front", readFront.getName());
		assertEquals(80, readFront.getOpacity());
		assertEquals(Color.RED, readFront.getHandleColor());
		assertTrue(readBack.isLocked());
		assertEquals(0.5f, readBack.getScrollFactorX(), 0);
		assertTrue(readFront.getZOrder() < readBack.getZOrder());
		assertEquals(new Color(10, 20, 30), ((ColorBackground) read.getColorBackground()).toColor());

		// Tiles come back in their cells, with their autotile index; every other cell is empty.
		int placed = 0;
		// Counts the occupied cells of each layer's 10×2 grid; only the three placed tiles may be
		// found.
		for(TerrainLayer l : read.getTerrain().getAllLayers())
		{
			for(int x = 0; x < 10; x++)
			{
				for(int y = 0; y < 2; y++)
				{
					placed += l.getTileAt(x, y) != null ? 1 : 0;
				}
			}
			// Layer 0 holds the grass and the rock; the other layer holds only the grass at (3,
			// 1).
			if(l.getLayerID() == 0)
			{
				assertSame(grass, l.getTileAt(0, 0));
				assertSame(rock, l.getTileAt(9, 1));
				assertEquals(2, l.getTileDataAt(9, 1).autotileIndex);
				assertTrue(l.getTileDataAt(9, 1).explicitAutotileIndex);
			}
			else
			{
				assertSame(grass, l.getTileAt(3, 1));
			}
		}
		assertEquals(3, placed);

		// The scene has one actor, one joint, one region and one terrain region, so the first of
		// each is the one that was written.
		ActorInstance readHero = read.getActors().iterator().next();
		assertEquals("Hero 1", readHero.getName());
		assertEquals(64, readHero.getX());
		assertEquals(1, readHero.getLayerID());
		assertEquals(90, readHero.getAngle(), 0);
		assertSame(hero, readHero.getActorType());

		DistanceJointDef readRope = (DistanceJointDef) read.getJoints().iterator().next();
		assertEquals("Rope", readRope.name);
		assertEquals(3, readRope.actor2);
		assertEquals(0.5f, readRope.dampingRatio, 0);

		Region readGoal = read.getRegions().iterator().next();
		assertEquals("Goal", readGoal.getName());
		assertEquals(100, readGoal.getX());
		assertEquals(40, readGoal.getWidth());
		assertEquals(Color.GREEN, readGoal.getColor());
		TerrainRegion readPit = read.getTerrainRegions().iterator().next();
		assertEquals("circle", readPit.getType());
		assertEquals(32, readPit.getWidth());
		assertEquals(ActorGroup.TILE_GROUP.getID(), readPit.getGroupID());
	}

	@Test
	public void foregroundsShareNoZOrderWithTheLayers() throws Exception
	{
		// The same setup as above, with one terrain layer at z-order 0 and a white colour
		// background as layer -1.
		Session.instance().getGlobalMap().put(Session.GLOBAL_WORKDIR, tmp.getRoot().getPath());
		Game game = GameTest.newGame("Foregrounds");
		game.loadNew();
		new File(Locations.getGameLocation(game) + Locations.SCENES).mkdirs();
		HashMap<Integer, LayerBase> layers = new HashMap<Integer, LayerBase>();
		layers.put(0, new LayerStub(0, "Ground", 0, 100, BlendMode.Normal, 1, 1, true, false, Color.RED));
		layers.put(-1, new BackgroundLayer(-1, "", -1, 100, BlendMode.Normal, 1, 1, true, true, new ColorBackground(Color.WHITE, false), false));
		SceneModel scene = new SceneModel(0, "Old");
		scene.loadData(0, "Old", "", "standard", 64, 64, 2, 0, 0, 64, 64, 32, 32, 32, "1", 3, false, new HashMap<Integer, ActorInstance>(),
			new HashMap<Integer, CalleraJointDef>(), new HashMap<Integer, Region>(), new HashMap<Integer, TerrainRegion>(), layers,
			new HashMap<Integer, SnippetInstance>(), new ArrayList<Atlas>(), 0, 0, -1);
		HashMap<Integer, TerrainLayer> tiles = new HashMap<Integer, TerrainLayer>();
		tiles.put(0, new TerrainLayer(0, 0, 64, 64, 32, 32));
		scene.setTerrain(Terrain.createTerrainWithExistingData(tiles));
		game.addScene(scene);
		// The scene is written once as usual, and its header file is then edited by hand.
		SceneWriter.write(new EditorSceneModel(null, scene), game);

		// A scene saved with two foregrounds in front of its one layer.
		File file = new File(Locations.getGameLocation(game) + Locations.getSceneHeaderLocation(0));
		// The header is read as UTF-8 text, and a foregrounds element holding two empty
		// backgrounds is inserted just before the closing scene tag.
		String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		Files.write(file.toPath(), xml.replace("</scene>", "<foregrounds><background/><background/></foregrounds></scene>")
			.getBytes(StandardCharsets.UTF_8));
		SceneModel read = new SceneModel(0, "Old");
		SceneReader.read(game, read);

		// Collects the z-orders of every layer except the colour background, -1.
		TreeSet<Integer> zOrders = new TreeSet<Integer>();
		for(LayerBase l : read.getLayers().values())
		{
			if(l.getID() != -1)
			{
				zOrders.add(l.getZOrder());
			}
		}
		// The z-orders are exactly 0, 1 and 2. The ground layer has moved from 0 to 2, which
		// leaves 0 and 1 to the layers the two foregrounds became.
		assertEquals(new TreeSet<Integer>(Arrays.asList(0, 1, 2)), zOrders);
		assertEquals(2, read.getLayers().get(0).getZOrder());
	}
}
