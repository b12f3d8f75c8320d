package callera.sw.app;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import callera.core.lib.Game;
import callera.core.lib.GameTest;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.app.callbacks.AppCallback;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Locations;
import callera.sw.util.dg.YesNoCancelQuestionDialog;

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

	@Before
	public void openNewGame()
	{
		Session.instance().getGlobalMap().put(Session.GLOBAL_WORKDIR, tmp.getRoot().getPath());
		GameTest.newGame("Prompted");
	}

	@After
	public void closeGame()
	{
		Game.setCurrentGame(null);
	}

	private static <T> T onEventThread(Callable<T> c) throws Exception
	{
		FutureTask<T> task = new FutureTask<T>(c);
		SwingUtilities.invokeLater(task);
		return task.get(60, TimeUnit.SECONDS);
	}

	/**
	 * Asks to save the game and presses the prompt's button with the given text.
	 */
	private Boolean answer(final App app, String key) throws Exception
	{
		final String text = LanguagePack.get().get(key);
		FutureTask<Boolean> prompt = new FutureTask<Boolean>(() -> app.trySaveGame(callback, ""));
		SwingUtilities.invokeLater(prompt);

		for(int i = 0; i < 300 && !prompt.isDone(); i++)
		{
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() ->
			{
				for(Window w : Window.getWindows())
				{
					if(w.isShowing() && w instanceof YesNoCancelQuestionDialog)
					{
						press(w, text);
					}
				}
			});
		}

		return prompt.get(1, TimeUnit.SECONDS);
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
	 * Cancel keeps the game open unsaved, Don't Save goes on without writing it, Save writes it and
	 * then goes on; with autosave on it is saved without a prompt.
	 */
	@Test
	public void savePromptChoices() throws Exception
	{
		App app = onEventThread(() -> SW.get().getApp());
		File gameXML = new File(Locations.getGameLocation("Prompted"), "game.xml");
		Session.instance().put("prefs.autosave", false);

		assertEquals(Boolean.FALSE, answer(app, "globals.cancel"));
		assertTrue(calls.isEmpty());

		assertEquals(Boolean.TRUE, answer(app, "globals.nosave"));
		assertEquals(Boolean.TRUE, calls.poll(10, TimeUnit.SECONDS));
		assertFalse(gameXML.exists());

		assertEquals(Boolean.TRUE, answer(app, "globals.save"));
		assertEquals(Boolean.TRUE, calls.poll(60, TimeUnit.SECONDS));
		assertTrue(gameXML.exists());

		FileUtils.writeStringToFile(gameXML, "stale", StandardCharsets.UTF_8);
		Session.instance().put("prefs.autosave", true);
		assertEquals(Boolean.TRUE, onEventThread(() -> app.trySaveGame(callback, "")));
		assertEquals(Boolean.TRUE, calls.poll(60, TimeUnit.SECONDS));
		assertNotEquals("stale", FileUtils.readFileToString(gameXML, StandardCharsets.UTF_8));
	}
}
