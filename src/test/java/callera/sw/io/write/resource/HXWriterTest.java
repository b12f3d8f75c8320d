package callera.sw.io.write.resource;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import callera.core.api.Reference;
import callera.core.engine.actor.IActorType;
import callera.core.engine.snippet.BehaviorEvent;
import callera.core.engine.snippet.ISnippet;
import callera.core.lib.Game;
import callera.core.lib.Game.Scale;
import callera.core.lib.GameTest;
import callera.core.lib.background.ColorBackground;
import callera.core.lib.scene.BackgroundLayer;
import callera.core.lib.scene.LayerBase;
import callera.core.lib.scene.SceneModel;
import callera.core.lib.scene.Terrain;
import callera.core.lib.scene.TerrainLayer;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.app.App;
import callera.sw.app.ApplicationToolbar;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.data.EditableBackground;
import callera.sw.data.EditableSprite;
import callera.sw.editors.actor.ActorEditor;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.snippet.SnippetDesignEditor;
import callera.sw.io.write.MasterWriter;
import callera.sw.util.Locations;
import callera.sw.util.Util;
import callera.sw.util.dg.MessageDialogWithTextArea;
import callera.sw.util.gfx.BlendMode;

/**
 * Test and export of a game for HTML5 as the Run and Publish menus start them, with the stand-in
 * build tool at plaf/haxe/haxelib.
 */
public class HXWriterTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String STEP = "<groups><group id=\"0\" eventID=\"1\"><step x=\"20\" y=\"20\" comment=\"false\">"
		+ "<group id=\"-1\" eventID=\"1\">%s</group></step></group></groups>";
	private static final String PRINT = "<print x=\"0\" y=\"0\" comment=\"false\"><int id=\"0\" val=\"hi\"/></print>";
	private static final String BROKEN = "<custom-code x=\"0\" y=\"0\" comment=\"false\"><int id=\"0\" val=\"#error &quot;Broken block&quot;\"/></custom-code>";

	private App app;
	private Game game;
	private ISnippet jump;
	private int skyID;

	/**
	 * What the program sets up when its window opens: readers and writers, actions, menu bar and
	 * toolbar (the editors that open on an error use them).
	 */
	@BeforeClass
	public static void openWindowParts() throws Exception
	{
		GameTest.registerIO();
		SwingUtilities.invokeAndWait(() ->
		{
			for(String step : new String[] { "initActions", "initMenu", "initMainUI" })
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
	}

	@Before
	public void openApp() throws Exception
	{
		Session.instance().getGlobalMap().put(Session.GLOBAL_WORKDIR, tmp.newFolder("workspace").getPath());
		// A user with no subscription.
		Session.instance().put(Session.FLASH_CACHE, false);
		Session.instance().put(Session.IOS_CACHE, false);
		app = onEventThread(() -> SW.get().getApp());
	}

	@After
	public void closeGame() throws Exception
	{
		closeDialogs();
		SwingUtilities.invokeAndWait(() ->
		{
			for(CalleraDoc d : new ArrayList<CalleraDoc>(SW.get().getWorkspace().getAllOpenedDocuments()))
			{
				SW.get().getWorkspace().forceClose(d);
			}
		});
		Game.setCurrentGame(null);
		Session.instance().put(Session.FLASH_CACHE, true);
		Session.instance().put(Session.IOS_CACHE, true);
	}

	private static void closeDialogs() throws Exception
	{
		SwingUtilities.invokeAndWait(() ->
		{
			for(Window w : Window.getWindows())
			{
				if(w instanceof Dialog && w.isShowing())
				{
					w.dispose();
				}
			}
		});
	}

	private static <T> T onEventThread(Callable<T> c) throws Exception
	{
		List<T> result = new ArrayList<T>();
		SwingUtilities.invokeAndWait(() ->
		{
			try
			{
				result.add(c.call());
			}
			catch(Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		return result.get(0);
	}

	/**
	 * A saved game with one scene, a background and one design-mode behaviour whose step event
	 * holds the given blocks.
	 */
	private void makeGame(String name, String blocks) throws Exception
	{
		new File(Locations.getGamesLocation()).mkdirs();
		game = GameTest.newGame(name);
		// The Loading page's background image; a game without one has no preloader.png to build with.
		game.backgroundImage = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);

		Map<Scale, BufferedImage[]> frames = new HashMap<Scale, BufferedImage[]>();
		for(Scale s : game.projectScales.getEnabledScales())
		{
			frames.put(s, new BufferedImage[] { new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB) });
		}
		skyID = game.getNextResourceID();
		EditableBackground sky = new EditableBackground(Reference.createReference(skyID), "Sky", "", false, -1, "background",
			new int[] { 100 }, frames, 4, 4, 0, 0, 1, 1, false, true, 0);
		sky.markAsMustWrite();
		game.addResource(sky);

		String design = String.format(STEP, blocks);
		jump = new ISnippet(1, "Jump", "scripts.Design_1_1_Jump", -1, "", false, -1, 0, ISnippet.SnippetType.ACTOR, false, -1, true,
			false, "scripts");
		jump.getEvents().put(1, new BehaviorEvent(1, "Always", "step", true, 1, true));
		jump.setUserData(design);
		game.getSnippetList().put(1, jump);
		assertTrue(MasterWriter.saveGame(new HashSet<CalleraDoc>(), false, game, null));
		FileUtils.writeStringToFile(new File(SnippetsWriter.getSourceLocation(game, jump)), design, StandardCharsets.UTF_8);

		addScene(game);
	}
	
	/**
	 * Writes an empty scene, "Level 1", into the saved game and adds it.
	 */
	public static void addScene(Game game) throws Exception
	{
		addScene(game, 0, "Level 1");
	}

	/**
	 * Saves an empty scene with the ID and name into the game and adds it.
	 */
	public static void addScene(Game game, int id, String name)
	{
		new File(Locations.getGameLocation(game) + Locations.SCENES).mkdirs();
		HashMap<Integer, LayerBase> layers = new HashMap<Integer, LayerBase>();
		layers.put(-1, new BackgroundLayer(-1, "", -1, 100, BlendMode.Normal, 1, 1, true, true, new ColorBackground(Color.WHITE, false), false));
		SceneModel scene = new SceneModel(id, name);
		scene.loadData(id, name, "", "standard", 320, 240, 1, -32, -32, 384, 304, 32, 32, 0, "", 0, true, new HashMap<>(), new HashMap<>(),
			new HashMap<>(), new HashMap<>(), layers, new HashMap<>(), new ArrayList<>(), 0, 0, -1);
		scene.setTerrain(Terrain.createTerrainWithExistingData(new HashMap<Integer, TerrainLayer>()));
		SceneWriter.write(new EditorSceneModel(null, scene), game);
		scene.unload();
		game.addScene(scene);
	}

	private static <T> T await(Callable<T> c) throws Exception
	{
		for(int i = 0; i < 1200; i++)
		{
			T t = c.call();

			if(t != null && !Boolean.FALSE.equals(t))
			{
				return t;
			}

			Thread.sleep(100);
		}

		fail("timed out");
		return null;
	}

	/**
	 * The first component of the type in a showing window of the window type.
	 */
	private static <T extends Component> T find(Class<? extends Window> window, Class<T> type) throws Exception
	{
		return onEventThread(() ->
		{
			for(Window w : Window.getWindows())
			{
				T found = w.isShowing() && window.isInstance(w) ? find(w, type) : null;

				if(found != null)
				{
					return found;
				}
			}

			return null;
		});
	}

	private static <T extends Component> T find(Component c, Class<T> type)
	{
		if(type.isInstance(c))
		{
			return type.cast(c);
		}

		for(Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0])
		{
			T found = find(child, type);

			if(found != null)
			{
				return found;
			}
		}

		return null;
	}

	private static String read(File f) throws Exception
	{
		return FileUtils.readFileToString(f, StandardCharsets.UTF_8);
	}

	/**
	 * The project holds the behaviour's generated script, imported by MyScripts, the game's data,
	 * scene and background images and the bundled icons (no subscription); the tool's HTML5 build is
	 * copied to the web folder and served on port 18524.
	 */
	@Test
	public void testInBrowserWritesProjectAndServesBuild() throws Exception
	{
		makeGame("Runner", PRINT);
		SwingUtilities.invokeAndWait(() -> app.runGenericHX("HTML5 (Experimental)", -1, false));

		String page = await(() ->
		{
			try(InputStream in = new URL("http://localhost:18524/index.html").openStream())
			{
				return IOUtils.toString(in, StandardCharsets.UTF_8);
			}
			catch(Exception notYet)
			{
				return null;
			}
		});
		assertTrue(page, page.contains("<title>Runner</title>") && page.contains("Runner.js"));

		String project = Locations.getHXProjectDir(game);
		String script = read(new File(project, "Source/scripts/Design_1_1_Jump.hx"));
		assertTrue(script, script.contains("class Design_1_1_Jump") && script.contains("trace(\"hi\");"));
		assertTrue(read(new File(project, "Source/scripts/MyScripts.hx")).contains("import scripts.Design_1_1_Jump;"));
		String assets = read(new File(project, "Source/scripts/MyAssets.hx"));
		assertTrue(assets, assets.contains("scenesXML.set(0, \"Level 1\");") && assets.contains("background-" + skyID + "-0.png"));
		assertTrue(read(new File(project, "Assets/data/game.xml")).contains("Runner"));
		assertTrue(new File(project, "Assets/data/scene-0.txt").isFile());
		assertTrue(read(new File(project, "project.xml")).contains("file=\"Runner\""));
		assertArrayEquals(IOUtils.toByteArray(getClass().getResourceAsStream("/res/snippet/i1024.png")),
			Files.readAllBytes(new File(project, "Icon-1024.png").toPath()));
		assertTrue(new File(Locations.getHTML5Location(), "assets/graphics/1x/background-" + skyID + "-0.png").isFile());
	}

	/**
	 * A desktop test build without a subscription carries the trial label and the bundled icons;
	 * scenes go in binary, and the tool's executable is made and run.
	 */
	@Test
	public void desktopTestKeepsTrialLabel() throws Exception
	{
		assumeTrue(Util.isLinux());
		makeGame("Desk", PRINT);
		SwingUtilities.invokeAndWait(() -> app.runGenericHX(ApplicationToolbar.STANDALONE, -1, false));

		String project = Locations.getHXProjectDir(game);
		await(() -> new File(project, "Export/linux/cpp/bin/Desk").canExecute());
		String assets = read(new File(project, "Source/scripts/MyAssets.hx"));
		assertTrue(assets, assets.contains("label.text = \"Callera - Trial Mode\";") && assets.contains("Input.define(\"up\""));
		assertArrayEquals(IOUtils.toByteArray(getClass().getResourceAsStream("/res/snippet/i32.png")),
			Files.readAllBytes(new File(project, "Icon-32.png").toPath()));
		assertTrue(new File(project, "Assets/data/scene-0.scn").isFile());
	}

	/**
	 * Publishing for the web zips the tool's HTML5 build and saves the zip where the user chooses.
	 */
	@Test
	public void webExportSavesZipOfBuild() throws Exception
	{
		makeGame("Exporter", PRINT);
		SwingUtilities.invokeAndWait(() -> app.publishHTML5HX());

		JFileChooser chooser = await(() -> find(Dialog.class, JFileChooser.class));
		File target = new File(tmp.getRoot(), "web");
		SwingUtilities.invokeAndWait(() ->
		{
			chooser.setSelectedFile(target);
			chooser.approveSelection();
		});

		File zip = new File(target.getPath() + ".zip");
		File built = new File(Locations.getHXProjectDir(game), "Export/html5/out.zip");
		// The zip is read once copied whole; it may be found while still being written.
		await(() -> zip.isFile() && zip.length() == built.length());
		try(ZipFile z = new ZipFile(zip))
		{
			for(String entry : Arrays.asList("index.html", "Exporter.js", "assets/data/game.xml", "assets/data/scene-0.txt",
				"assets/graphics/1x/background-" + skyID + "-0.png"))
			{
				assertNotNull(entry, z.getEntry(entry));
			}
		}
	}

	/**
	 * A compile error the tool prints for a behaviour's script is shown with the behaviour's name and
	 * line, and the behaviour is opened with its event marked as holding the block in error.
	 */
	@Test
	public void buildErrorIsShownForItsBehaviour() throws Exception
	{
		makeGame("Broken", BROKEN);
		SwingUtilities.invokeAndWait(() -> app.runGenericHX("HTML5 (Experimental)", -1, false));

		JTextComponent text = await(() -> find(MessageDialogWithTextArea.class, JTextComponent.class));
		List<String> script = Files.readAllLines(new File(Locations.getHXProjectDir(game), "Source/scripts/Design_1_1_Jump.hx").toPath());
		int line = 1 + script.indexOf(script.stream().filter(l -> l.trim().startsWith("#error")).findFirst().get());
		assertTrue(text.getText(), text.getText().startsWith("Jump: Broken block\n\tfrom scripts.Design_1_1_Jump\n\tline: " + line + "\n"));

		closeDialogs();
		await(() -> onEventThread(() -> SW.get().getWorkspace().isResourceOpen(jump)
			&& ((SnippetDesignEditor) SW.get().getWorkspace().getDocumentForResource(jump).getResourceEditor()).getSnippetDesigner()
				.getEventsPane().getEventsWithErrors().contains(jump.getEvents().get(1))));
	}

	/**
	 * A save that can't write the behaviour list reports the failure.
	 */
	@Test
	public void unwritableSnippetListFailsTheSave() throws Exception
	{
		makeGame("Unwritable", PRINT);
		File list = new File(Locations.getGamePath(game, "snippets") + "list.xml");
		assertTrue(list.delete() && list.mkdir());
		assertFalse(MasterWriter.saveGame(new HashSet<CalleraDoc>(), false, game, null));
	}

	/**
	 * Testing in Flash in the browser leaves the page that embeds the tool's SWF in the preview
	 * folder.
	 */
	@Test
	public void flashBrowserTestLeavesPageWithBuild() throws Exception
	{
		makeGame("Flasher", PRINT);
		SwingUtilities.invokeAndWait(() -> app.runGenericHX(ApplicationToolbar.FLASH_BROWSER, -1, false));

		File page = new File(Locations.getFlashDirectory(), "Game.html");
		// The page is read once written whole; it may be found while still empty.
		await(() -> page.isFile() && read(page).contains("Game.swf"));
		assertArrayEquals(Files.readAllBytes(new File(Locations.getFlashExportSWFLocation()).toPath()),
			Files.readAllBytes(new File(Locations.getFlashSWFLocation()).toPath()));
	}

	/**
	 * An error in an actor type's own events opens the actor type, with the event marked on its
	 * Events page.
	 */
	@Test
	public void buildErrorInActorEventsOpensTheActorType() throws Exception
	{
		makeGame("Broken Hero", PRINT);
		EditableSprite sprite = new EditableSprite(Reference.createReference(game.getNextResourceID()));
		sprite.setName("Hero");
		game.addResource(sprite);
		IActorType hero = IActorType.createNewActorType(game);
		hero.setName("Hero");
		hero.setSprite(sprite);
		game.addResource(hero);

		String name = "ActorEvents_" + hero.getID();
		ISnippet events = new ISnippet(2, name, "scripts." + name, -1, "Events", false, -1, 0, ISnippet.SnippetType.ACTOR, false, -1, true,
			false, "scripts.");
		events.setAttachedEvent(true);
		events.getEvents().put(1, new BehaviorEvent(1, "Always", "step", true, 1, true));
		String design = String.format(STEP, BROKEN);
		events.setUserData(design);
		game.getSnippetList().put(2, events);
		hero.setEventSnippetID(2);
		assertTrue(MasterWriter.saveGame(new HashSet<CalleraDoc>(), false, game, null));
		FileUtils.writeStringToFile(new File(SnippetsWriter.getSourceLocation(game, events)), design, StandardCharsets.UTF_8);

		SwingUtilities.invokeAndWait(() -> app.runGenericHX("HTML5 (Experimental)", -1, false));
		await(() -> find(MessageDialogWithTextArea.class, JTextComponent.class));
		closeDialogs();
		await(() -> onEventThread(() -> SW.get().getWorkspace().isResourceOpen(hero)
			&& ((ActorEditor) SW.get().getWorkspace().getDocumentForResource(hero).getResourceEditor()).getSnippetDesigner()
				.getEventsPane().getEventsWithErrors().contains(events.getEvents().get(1))));
	}
}
