package callera.sw;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import callera.core.engine.sound.ISoundClip;
import callera.core.lib.Game;
import callera.core.lib.GameTest;
import callera.core.lib.Resource;
import callera.standin.StandInRule;
import callera.sw.actions.Actions;
import callera.sw.app.App;
import callera.sw.app.ApplicationToolbar;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.io.write.MasterWriter;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Loader;
import callera.sw.util.Locations;

public class SWTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static boolean started;

	public static <T> T onEventThread(Callable<T> c) throws Exception
	{
		FutureTask<T> task = new FutureTask<T>(c);
		SwingUtilities.invokeLater(task);
		return task.get(60, TimeUnit.SECONDS);
	}

	/**
	 * Starts the program as Launcher does, once for all the tests of a run, with its workspace in
	 * the folder, and returns its App once the main window shows.
	 */
	public static App start(File workspace) throws Exception
	{
		Session.instance().getGlobalMap().put(Session.GLOBAL_WORKDIR, workspace.getPath());
		new File(Locations.getGamesLocation()).mkdirs();
		Session.instance().put(Session.GLOBAL_EULA, false);

		if(!started)
		{
			started = true;
			SW.main(Splash.displaySplashFirstTime(Loader.getResource("res/global/splash.png")));
		}

		for(int i = 0; i < 600 && !onEventThread(() -> showing()); i++)
		{
			Thread.sleep(100);
		}

		return onEventThread(() -> SW.get().getApp());
	}

	private static boolean showing()
	{
		for(Window w : Window.getWindows())
		{
			if(w instanceof SW && w.isShowing())
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Presses, in each dialog showing, the buttons with the texts of the keys.
	 */
	public static void press(String... keys)
	{
		for(Window w : Window.getWindows())
		{
			if(w.isShowing() && w instanceof JDialog)
			{
				for(String key : keys)
				{
					press(w, LanguagePack.get().get(key));
				}
			}
		}
	}

	private static void press(Container c, String text)
	{
		for(Component child : c.getComponents())
		{
			if(child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
			{
				((AbstractButton) child).doClick();
			}

			else if(child instanceof Container)
			{
				press((Container) child, text);
			}
		}
	}

	/**
	 * Opens the game through the program and waits until it is open.
	 */
	public static Game open(App app, String name) throws Exception
	{
		onEventThread(() ->
		{
			app.tryOpenGame(name);
			return null;
		});

		// The program enables closing the game at the end of opening it.
		for(int i = 0; i < 300 && !onEventThread(() -> Actions.getAction("menu.file.close").isEnabled()); i++)
		{
			Thread.sleep(100);
		}

		return Game.getGame();
	}

	/**
	 * Saves a new, empty game of the name and opens it through the program.
	 */
	public static Game openNew(App app, String name) throws Exception
	{
		MasterWriter.saveGame(new HashSet<CalleraDoc>(), false, GameTest.newGame(name), null);
		Game.setCurrentGame(null);
		return open(app, name);
	}

	@After
	public void closeGame() throws Exception
	{
		onEventThread(() ->
		{
			SW.get().getApp().closeGame();
			return null;
		});
	}

	/**
	 * A sound file dropped from the system onto the window becomes a sound of the open game,
	 * named after the file, with the file's bytes as its OGG sound, open in its editor.
	 */
	@Test
	public void droppedSoundBecomesASound() throws Exception
	{
		App app = start(tmp.getRoot());
		File boom = tmp.newFile("boom.ogg");
		FileUtils.writeByteArrayToFile(boom, new byte[] { 'O', 'g', 'g', 'S', 0, 2, 0, 0 });
		Game game = openNew(app, "Dropping");

		onEventThread(() ->
		{
			SW.get().handleDrop(SW.get().getContentPane(), new File[] { boom });
			return null;
		});

		ISoundClip sound = null;

		for(int i = 0; i < 300 && sound == null; i++)
		{
			Thread.sleep(100);
			sound = onEventThread(() ->
			{
				for(Resource r : game.getResources().getResources())
				{
					if(r instanceof ISoundClip && r.getName().equals("boom"))
					{
						return (ISoundClip) r;
					}
				}

				return null;
			});
		}

		assertNotNull(sound);
		assertArrayEquals(FileUtils.readFileToByteArray(boom), sound.getBytesOGG());
		assertNotNull(SW.get().getWorkspace().getDocumentForResource(sound));
	}

	/**
	 * A platform position stored while HTML5 and Cppia were listed (Android, the last of six) lies
	 * past the end of the list once both are off: the toolbar is built as at start all the same,
	 * with a platform of the list chosen.
	 */
	@Test
	public void storedPlatformPastTheListIsIgnored() throws Exception
	{
		start(tmp.getRoot());
		Session.instance().put(Session.HTML5_ENABLED, false);
		Session.instance().put(Session.CPPIA_ENABLED, false);
		Session.instance().put(Session.CURR_PLATFORM, 5);

		ApplicationToolbar toolbar = onEventThread(() -> new ApplicationToolbar());
		assertTrue(toolbar.getPreviewPlatformIndex() >= 0);
	}

	/**
	 * A dropped sound whose name is taken gets a suffix, and a suffixed name that is taken too is
	 * suffixed again, so no two sounds share a name.
	 */
	@Test
	public void droppedSoundNeverTakesATakenName() throws Exception
	{
		App app = start(tmp.getRoot());
		File boom0 = tmp.newFile("boom-0.ogg");
		File boom = tmp.newFile("boom.ogg");
		FileUtils.writeByteArrayToFile(boom0, new byte[] { 'O', 'g', 'g', 'S', 0, 2, 0, 0 });
		FileUtils.copyFile(boom0, boom);
		Game game = openNew(app, "Clashing");

		for(File f : new File[] { boom0, boom, boom })
		{
			int sounds = game.getAllSounds().size();

			onEventThread(() ->
			{
				app.showGameCenter();
				SW.get().handleDrop(SW.get().getContentPane(), new File[] { f });
				return null;
			});

			StandInRule.await(() -> onEventThread(() -> game.getAllSounds().size() > sounds));
		}

		HashSet<String> names = new HashSet<String>();

		for(ISoundClip sound : game.getAllSounds())
		{
			assertTrue(sound.getName(), names.add(sound.getName()));
		}

		assertEquals(3, names.size());
	}
}
