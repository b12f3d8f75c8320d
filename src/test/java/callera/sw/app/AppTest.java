package callera.sw.app;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import callera.core.api.Reference;
import callera.core.engine.actor.IActorType;
import callera.core.lib.Game;
import callera.core.lib.GameTest;
import callera.sw.SWTest;
import callera.sw.Session;
import callera.sw.app.callbacks.AppCallback;
import callera.sw.app.tasks.SaveGameTask;
import callera.sw.data.EditableSprite;
import callera.sw.util.Locations;

public class AppTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final LinkedBlockingQueue<Boolean> calls = new LinkedBlockingQueue<Boolean>();

	private final AppCallback callback = new AppCallback(null)
	{
		@Override
		public void callWhenDone(boolean status)
		{
			calls.add(status);
		}
	};

	private App app;

	@Before
	public void openNewGame() throws Exception
	{
		app = SWTest.start(tmp.getRoot());
		GameTest.newGame("Prompted");
	}

	/**
	 * A game the program opened is closed as the program closes it; one only made here is let go.
	 */
	@After
	public void closeGame() throws Exception
	{
		onEventThread(() ->
		{
			if(app.getGameCenter() != null)
			{
				app.closeGame();
			}

			Game.setCurrentGame(null);
			return null;
		});
	}

	private static <T> T onEventThread(Callable<T> c) throws Exception
	{
		return SWTest.onEventThread(c);
	}

	/**
	 * Asks to save the game and presses the prompt's button with the given text.
	 */
	private Boolean answer(String key) throws Exception
	{
		return pressing(() -> app.trySaveGame(callback, ""), key);
	}

	/**
	 * Runs the step on the event thread, pressing the buttons with the texts of the keys in the
	 * dialogs it shows, and returns its result.
	 */
	private static <T> T pressing(Callable<T> step, String... keys) throws Exception
	{
		FutureTask<T> task = new FutureTask<T>(step);
		SwingUtilities.invokeLater(task);

		for(int i = 0; i < 300 && !task.isDone(); i++)
		{
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> SWTest.press(keys));
		}

		return task.get(1, TimeUnit.SECONDS);
	}

	private void save() throws Exception
	{
		Session.instance().put("prefs.autosave", true);
		onEventThread(() -> app.trySaveGame(callback, ""));
		assertEquals(Boolean.TRUE, calls.poll(60, TimeUnit.SECONDS));
	}

	/**
	 * Cancel keeps the game open unsaved, Don't Save goes on without writing it, Save writes it and
	 * then goes on; with autosave on it is saved without a prompt.
	 */
	@Test
	public void savePromptChoices() throws Exception
	{
		File gameXML = new File(Locations.getGameLocation("Prompted"), "game.xml");
		Session.instance().put("prefs.autosave", false);

		assertEquals(Boolean.FALSE, answer("globals.cancel"));
		assertTrue(calls.isEmpty());

		assertEquals(Boolean.TRUE, answer("globals.nosave"));
		assertEquals(Boolean.TRUE, calls.poll(10, TimeUnit.SECONDS));
		assertFalse(gameXML.exists());

		assertEquals(Boolean.TRUE, answer("globals.save"));
		assertEquals(Boolean.TRUE, calls.poll(60, TimeUnit.SECONDS));
		assertTrue(gameXML.exists());

		FileUtils.writeStringToFile(gameXML, "stale", StandardCharsets.UTF_8);
		Session.instance().put("prefs.autosave", true);
		assertEquals(Boolean.TRUE, onEventThread(() -> app.trySaveGame(callback, "")));
		assertEquals(Boolean.TRUE, calls.poll(60, TimeUnit.SECONDS));
		assertNotEquals("stale", FileUtils.readFileToString(gameXML, StandardCharsets.UTF_8));
	}

	/**
	 * A saved game closes to the welcome centre and opens again with its resources, each actor
	 * type joined to its sprite.
	 */
	@Test
	public void savedGameReopensWithItsContent() throws Exception
	{
		Game game = Game.getGame();
		EditableSprite sprite = new EditableSprite(Reference.createReference(game.getNextResourceID()));
		sprite.setName("Hero");
		game.addResource(sprite);
		IActorType hero = IActorType.createNewActorType(game);
		hero.setName("Hero");
		hero.setSprite(sprite);
		game.addResource(hero);
		save();

		Game.setCurrentGame(null);
		SWTest.open(app, "Prompted");

		IActorType read = (IActorType) Game.getGame().getResource(hero.getID());
		assertNotSame(hero, read);
		assertEquals("Hero", read.getName());
		assertEquals(sprite.getID(), read.getSprite().getID());
	}

	/**
	 * Converts the game as the menu does, pressing on through its prompts, and waits for the save
	 * that the conversion starts in the background, which would otherwise go on into the next
	 * test's game of the same name.
	 */
	private void convertKit() throws Exception
	{
		pressing(() ->
		{
			app.convertKit();
			return null;
		}, "globals.continue", "globals.ok");

		for(int i = 0; i < 600 && saving(); i++)
		{
			Thread.sleep(100);
		}
	}

	private static boolean saving()
	{
		for(StackTraceElement[] stack : Thread.getAllStackTraces().values())
		{
			for(StackTraceElement e : stack)
			{
				if(e.getClassName().equals(SaveGameTask.class.getName()))
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * A game turns into a kit (kit.xml beside game.xml) and back, and cleaning removes the files
	 * of its folder that no resource uses.
	 */
	@Test
	public void kitConversionAndCleaning() throws Exception
	{
		save();
		File kitXML = new File(Locations.getGameLocation("Prompted"), "kit.xml");

		convertKit();
		assertTrue(kitXML.exists() && Game.getGame().isKit());

		convertKit();
		assertFalse(kitXML.exists() || Game.getGame().isKit());

		File stray = new File(Locations.getGameLocation("Prompted"), "resources" + File.separator + "99.png");
		FileUtils.writeStringToFile(stray, "", StandardCharsets.UTF_8);
		pressing(() ->
		{
			app.cleanupUnusedFiles();
			return null;
		}, "globals.continue", "globals.ok");
		assertFalse(stray.exists());
		assertTrue(new File(Locations.getGameLocation("Prompted"), "game.xml").exists());
	}

	/**
	 * A worker that hides the progress window as it ends leaves it hidden, even when it ends
	 * before run() returns: the task service is swapped here for one that runs it in place.
	 */
	@Test
	public void quickWorkerLeavesProgressHidden() throws Exception
	{
		JFrame owner = onEventThread(() -> new JFrame());
		TaskManager manager = onEventThread(() -> new TaskManager(owner));
		Field service = TaskManager.class.getDeclaredField("service");
		service.setAccessible(true);
		service.set(manager, new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>())
		{
			@Override
			public void execute(Runnable command)
			{
				command.run();
			}
		});

		manager.run(new SwingWorker<Integer, Void>()
		{
			@Override
			protected Integer doInBackground()
			{
				manager.hideProgress();
				return 0;
			}
		});

		assertFalse(onEventThread(() -> owner.getOwnedWindows()[0].isVisible()));
		onEventThread(() ->
		{
			owner.dispose();
			return null;
		});
	}
}
