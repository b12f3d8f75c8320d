/*
 * Checks that a game project survives a save and a reload, that a sparse game.xml is filled with
 * new-game values, and that a folder without game.xml is refused. It also checks that a pack
 * element parses, and that reverting a resource to an earlier copy restores its description.
 * Building a Game makes it the current game, and closeGame clears it after each test.
 * useTemporaryWorkspace points the workspace at a temporary folder before each test, so the games
 * the tests save and read sit there. registerIO runs once, before any test, so the readers and
 * writers exist when a game is saved or loaded.
 */
package callera.core.lib;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import callera.core.api.Reference;
import callera.core.engine.actor.ActorGroup;
import callera.core.engine.actor.CollisionGroup;
import callera.core.engine.actor.IActorType;
import callera.core.engine.input.IControl;
import callera.core.engine.snippet.BehaviorEvent;
import callera.core.engine.snippet.GameAttribute;
import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.IVariable;
import callera.core.engine.snippet.SnippetInstance;
import callera.core.engine.sound.ISoundClip;
import callera.core.lib.Game.Scale;
import callera.core.lib.tile.AutotileFormat;
import callera.sw.Session;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.data.CustomBlock;
import callera.sw.data.EditableBackground;
import callera.sw.data.EditableFont;
import callera.sw.data.EditableSprite;
import callera.sw.data.EditableTileset;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.io.write.MasterWriter;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;
import callera.thirdparty.misc.Version;
import callera.thirdparty.org.jbox2d.collision.PolygonDef;

public class GameTest
{
	/**
	 * A fresh folder for each test, deleted after it; the workspace and the bare game folders of
	 * gameFileDefaultsAndErrors are both made inside it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The readers and writers the program registers when its window opens.
	 */
	@BeforeClass
	public static void registerIO()
	{
		try
		{
			// initIO is a private static method of SW, so it is looked up by name, opened with
			// setAccessible and invoked with a null receiver.
			java.lang.reflect.Method initIO = callera.sw.SW.class.getDeclaredMethod("initIO");
			initIO.setAccessible(true);
			initIO.invoke(null);
		}
		catch(ReflectiveOperationException e)
		{
			// Any reflective failure, such as the method being absent or throwing, becomes an
			// AssertionError, so the whole class fails at setup.
			throw new AssertionError(e);
		}
	}

	@Before
	public void useTemporaryWorkspace()
	{
		// Runs before each test, so the game locations that newGame and the read-back build
		// resolve inside this test's temporary folder.
		Session.instance().getGlobalMap().put(Session.GLOBAL_WORKDIR, tmp.getRoot().getPath());
	}

	@After
	public void closeGame()
	{
		// Clearing the current game keeps one test's game from showing through Game.getGame in the
		// next.
		Game.setCurrentGame(null);
	}

	/**
	 * A blank game, made as the new-game dialog makes one.
	 */
	public static Game newGame(String name)
	{
		HashMap<Integer, IControl> controls = new HashMap<Integer, IControl>();
		controls.put(0, new IControl("up", 38, 0));
		ArrayList<CollisionGroup> cgroups = new ArrayList<CollisionGroup>();
		// This single collision group, player against tile, is the only group
		// savedGameReadsBackTheSame expects to read back.
		cgroups.add(new CollisionGroup(ActorGroup.PLAYER_GROUP.getID(), ActorGroup.TILE_GROUP.getID()));
		// Five scale settings, each reset to the default scales, fill the five ScaleSettings slots
		// of the constructor.
		Game.ScaleSettings[] s = new Game.ScaleSettings[5];
		for(int i = 0; i < s.length; i++)
		{
			s[i] = new Game.ScaleSettings();
			s[i].setToDefaultScales();
		}
		// The positional constructor sets the values the tests check: the description "A test
		// game", an 800-wide screen and background colour 0x121212. The game's location comes from
		// its name, so newGame("Round Trip") is saved where Game.create later reads it.
		return new Game(Locations.getGameLocation(name), -1, name, "A test game", new Version(3, 4, 0), 800, 600, 0, false, "", 0, -1, -1, false, new HashMap<>(), new HashMap<>(), cgroups, controls, new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<Integer, AutotileFormat>(), new HashMap<>(), new HashMap<>(), new FolderMap(), new HashMap<>(), new HashMap<>(), new Color(0x121212), new Color(0x888888), new Color(0x444444), new Color(0x444444), 2, 120, 8, 0, 0, 0, 0, 0, 1.0f, 0,0, 2.0f, "", "", 0, null, "", "", "", "", "", "", Color.DARK_GRAY, "", 1, 1, 0, 60, 0, 0, s[0], s[1], s[2], s[3], s[4], 0, 0, 0, 0, Scale.X1, Scale.X1, false, false, "5.0", "5.0", 0, 7, false, false, false, 0, false, false, null, false, false, false, true, "", "", "", "", "", "", 0, "", 0, 0, 0, 0, "Name", "Description", "1.0", "", "", "", "", "", "", "", "", "", "", true, false, false,"","");
	}

	@Test
	public void savedGameReadsBackTheSame() throws IOException
	{
		Game game = newGame("Round Trip");
		assertSame(game, Game.getGame());
		// Each setting below differs from the new-game default, so an equal value after reading
		// shows it was written and read, not defaulted.
		game.webScale = Scale.X2;
		game.barScalePhone = 1.5f;
		game.products = "coins";
		// Control 7 holds two keys, and the read-back compares the whole list, so their order, 32
		// then 87, must survive.
		game.getNewController().put(7, new IControl("jump", new ArrayList<Integer>(Arrays.asList(32, 87)), 7));
		game.addGroup(new ActorGroup(9, "Enemies", "They bite"));
		game.getKitProperties().put("difficulty", "hard");
		game.addAttribute(new GameAttribute(1, -1, "Score", AttributeType.NUMBER, 5.0f));

		// The read-back checks expect this snippet to come back named Jump, shared and with online
		// ID 42.
		ISnippet jump = new ISnippet(0, "Jump", "scripts.Design_0_0_Jump", 0, "Jumps", true, 42, 0, ISnippet.SnippetType.ACTOR,
			false, -1, true, false, "");
		// Variable 1 defaults to "12". The SnippetInstance the actor gets below sets no value, yet
		// it reads back "12", so an instance takes the snippet's default.
		jump.getVariables().put(1, new IVariable(1, 0, "height", "Height", "", AttributeType.NUMBER, "12", false, ""));
		jump.getEvents().put(1, new BehaviorEvent(1, "Update", "update", true, 1, true));
		game.getSnippetList().put(0, jump);

		// Each resource takes its ID from getNextResourceID before it is added. The read-back loop
		// looks each one up by ID and expects its own class, so the IDs must all differ.
		EditableSprite sprite = new EditableSprite(Reference.createReference(game.getNextResourceID()));
		sprite.setName("Hero Sprite");
		game.addResource(sprite);
		IActorType actor = IActorType.createNewActorType(game);
		actor.setName("Hero");
		actor.setSprite(sprite);
		actor.getSnippets().put(0, new SnippetInstance(jump));
		game.addResource(actor);
		EditableBackground bg = new EditableBackground(Reference.createReference(game.getNextResourceID()), "Sky");
		game.addResource(bg);
		EditableTileset tileset = new EditableTileset(Reference.createReference(game.getNextResourceID()));
		tileset.setName("Ground");
		game.addResource(tileset);
		EditableFont font = new EditableFont("", "Title", "", false, -1, 0, Reference.createReference(game.getNextResourceID()));
		game.addResource(font);
		ISoundClip sound = new ISoundClip(Reference.createReference(game.getNextResourceID()), "Boom", "", false, -1, "", false, false, 0);
		game.addResource(sound);

		Folder heroes = Folder.createNewFolder("Heroes", "", "actor", 0);
		heroes.getChildren().add(actor.getID());
		game.getFolders().addFolder(heroes);
		// Pack 0 lists the actor and snippet 0; both lists are compared as lists, so their order
		// counts.
		game.addResourcePack(new Pack(0, "Starter", "", -1, new ArrayList<Integer>(Arrays.asList(actor.getID())),
			new ArrayList<Integer>(Arrays.asList(0))));

		// A 4×4 all-red image is set as the splash. The read-back samples pixel (320, 480), so the
		// splash is expected back at a larger size, still red.
		BufferedImage red = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = red.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 4, 4);
		g.dispose();
		game.setSplash(red);

		// Saves with no open documents; the call must report success before anything is read.
		assertTrue(MasterWriter.saveGame(new HashSet<CalleraDoc>(), false, game, null));

		// create reads game.xml into a new current Game, and load must run before the checks on
		// resources, snippets, folders and packs.
		Game read = Game.create(Locations.getGameLocation("Round Trip"));
		read.load();

		// Settings from game.xml, the new-game defaults loadNew and MasterWriter add among them.
		assertEquals("A test game", read.getDescription());
		assertEquals(800, read.getScreenWidth());
		assertEquals(Scale.X2, read.webScale);
		// The web-scaled width is the 800 screen width times the X2 web scale set above: 800 × 2 =
		// 1600.
		assertEquals(1600, read.getWebScaledWidth());
		assertEquals(1.5f, read.barScalePhone, 0);
		assertEquals("coins", read.products);
		assertEquals(new Color(0x121212), read.backgroundColor);
		assertEquals(Arrays.asList(32, 87), read.getNewController().get(7).getKeys());
		assertEquals("Enemies", read.getActorGroups().get(9).getName());
		// The built-in tile group comes back as the same constant object, not an equal copy.
		assertSame(ActorGroup.TILE_GROUP, read.getActorGroups().get(ActorGroup.TILE_GROUP.getID()));
		assertEquals(1, read.getCollisionGroups().size());
		assertEquals("hard", read.getKitProperties().get("difficulty"));
		assertEquals(5.0f, read.getAttributes().get(1).getValue());
		// The test never added atlas 0 or attribute category -1; they are among the defaults that
		// loading and saving supply.
		assertNotNull(read.getAtlas(0));
		assertNotNull(read.getAttributeCategories().get(-1));
		// The shape map was never touched, so the read game holds as many shapes as the saved one,
		// and shape 1 is a four-vertex polygon.
		assertEquals(game.getShapeMap().size(), read.getShapeMap().size());
		assertEquals(4, ((PolygonDef) read.getShapeMap().get(1).getShape()).getVertexCount());
		assertTrue(read.projectScales.isScaleEnabled(Scale.X4));
		// The splash the user set on the never-saved game, not the bundled default.
		assertEquals(Color.RED.getRGB(), ((BufferedImage) read.getSplash()).getRGB(320, 480));

		// Resources, snippets, folders and packs.
		for(Resource r : new Resource[] { sprite, actor, bg, tileset, font, sound })
		{
			// Each of the six resource kinds must come back under its ID with the same class and
			// name.
			assertEquals(r.getClass(), read.getResource(r.getID()).getClass());
			assertEquals(r.getName(), read.getResource(r.getID()).getName());
		}
		IActorType readActor = (IActorType) read.getResource(actor.getID());
		assertEquals(sprite.getID(), readActor.getSpriteReference().getID());
		assertEquals("12", readActor.getSnippets().get(0).getValue(1));
		// The sound was built non-looping and stays that way, whereas a sound element with no loop
		// attribute reads back looping.
		assertFalse(((ISoundClip) read.getResource(sound.getID())).isLooping());
		ISnippet readJump = read.getSnippetList().get(0);
		assertEquals("Jump", readJump.getName());
		assertEquals("12", readJump.getVariables().get(1).getValue());
		assertEquals("update", readJump.getEvents().get(1).getName());
		assertTrue(readJump.isShared());
		assertEquals(42, readJump.getOnlineID());
		// Folder children are compared as a set, so their order is not checked.
		assertEquals(new HashSet<Integer>(Arrays.asList(actor.getID())), read.getFolders().getAllFolders().get(0).getChildren());
		assertEquals(Arrays.asList(actor.getID()), read.getResourcePack(0).getResourceList());
		assertEquals(Arrays.asList(0), read.getResourcePack(0).getSnippetList());
	}

	/**
	 * A resource set back to the copy taken when its editor opened, as closing the editor without
	 * saving does, gets its description back too.
	 */
	@Test
	public void revertedResourcesGetTheirDescriptionBack()
	{
		Game game = newGame("Revert");
		// An actor type, a sound clip and a custom block, so the rule is checked on three kinds of
		// resource.
		Resource[] resources = {
			IActorType.createNewActorType(game),
			new ISoundClip(Reference.createReference(game.getNextResourceID()), "Boom", "", false, -1, "", false, false, 0),
			new CustomBlock(Reference.createReference(1), "jump", "", null, "jump", false, -1)
		};

		// For each resource: set "Loud", take a copy, change to "Quiet", then setTo the copy; the
		// description must be "Loud" again.
		for(Resource r : resources)
		{
			r.setDescription("Loud");
			AbstractResource copy = r.copy();
			r.setDescription("Quiet");
			r.setTo(copy);
			// The simple class name is the failure message, so a failing case names its kind.
			assertEquals(r.getClass().getSimpleName(), "Loud", r.getDescription());
		}
	}

	@Test
	public void gameFileDefaultsAndErrors() throws Exception
	{
		// A minimal game.xml holding a name, web scale "3x", one group with ID 7 and an iOS list
		// with 4x disabled. Everything else must come from defaults.
		File dir = tmp.newFolder("Bare");
		Files.write(new File(dir, "game.xml").toPath(), ("<game name=\"Bare\" webScale=\"3x\"><groups>"
			+ "<group id=\"7\" name=\"Foes\" desc=\"\"/></groups><iOSScales><scale name=\"4x\" enabled=\"false\"/></iOSScales></game>")
			.getBytes(StandardCharsets.UTF_8));

		// Whatever the file leaves out takes the value a new game starts with.
		Game g = Game.create(dir.getPath() + File.separator);
		assertSame(g, Game.getGame());
		// The file names no screen width and no game ID, so 640 and -1 come from the defaults.
		assertEquals(640, g.getScreenWidth());
		assertEquals(-1, g.getGameID());
		// The test expects web scale X1 for the "3x" the file gives.
		assertEquals(Scale.X1, g.webScale);
		assertEquals(new Color(0x121212), g.backgroundColor);
		assertTrue(g.bindAllAtlasesDefault);
		// The file has no project scale list, so project X4 stays enabled. The iOS list names only
		// 4x, as disabled, so X4 is off while the unnamed X1 stays on.
		assertTrue(g.projectScales.isScaleEnabled(Scale.X4));
		assertFalse(g.iOSScales.isScaleEnabled(Scale.X4));
		assertTrue(g.iOSScales.isScaleEnabled(Scale.X1));
		// Group 7 from the file is added next to the built-in player group, not in place of it.
		assertEquals("Foes", g.getActorGroups().get(7).getName());
		assertTrue(g.getActorGroups().containsKey(ActorGroup.PLAYER_GROUP.getID()));

		try
		{
			// A folder without game.xml must raise IOException.
			Game.create(tmp.newFolder("Empty").getPath() + File.separator);
			fail("a folder without game.xml is no game");
		}
		catch(IOException expected)
		{
		}

		// A bare pack element with no online ID, an empty resources attribute and snippets "2,5".
		Document doc = FileHelper.newDocument();
		Element e = doc.createElement("pack");
		e.setAttribute("id", "3");
		e.setAttribute("resources", "");
		e.setAttribute("snippets", "2,5");
		Pack p = Game.readPack(e);
		assertEquals(3, p.getID());
		// A missing online ID reads as -1, an empty resources attribute as an empty list, and
		// "2,5" as [2, 5] in that order.
		assertEquals(-1, p.getOnlineID());
		assertTrue(p.getResourceList().isEmpty());
		assertEquals(Arrays.asList(2, 5), p.getSnippetList());
	}
}
