package callera.sw.editors.game;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import callera.core.lib.Game;
import callera.core.lib.GameTest;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.actions.Actions;

/**
 * A new game in a workspace of the test's own, with the main window and its actions built, as
 * the game settings pages expect. Each dialog the program opens is handed to the next answer
 * queued, and closed after it (or at once when there is none).
 */
public class SettingsFixture extends ExternalResource
{
	public final TemporaryFolder tmp = new TemporaryFolder();
	public Game game;
	private final Queue<Consumer<Dialog>> answers = new ConcurrentLinkedQueue<Consumer<Dialog>>();
	
	private final AWTEventListener answerer = e ->
	{
		if(e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof Dialog)
		{
			Dialog d = (Dialog) e.getSource();
			Consumer<Dialog> answer = answers.poll();
			SwingUtilities.invokeLater(() ->
			{
				if(answer == null)
				{
					d.dispose();
				}
				else
				{
					try
					{
						answer.accept(d);
					}
					finally
					{
						// An answer that failed or left the dialog open must not block the test.
						d.dispose();
					}
				}
			});
		}
	};
	
	@Override
	protected void before() throws Throwable
	{
		tmp.create();
		Session.instance().getGlobalMap().put(Session.GLOBAL_WORKDIR, tmp.getRoot().getPath());
		Toolkit.getDefaultToolkit().addAWTEventListener(answerer, AWTEvent.WINDOW_EVENT_MASK);
		edt(() ->
		{
			SW.get();
			
			if(Actions.getAction("general.pages.main") == null)
			{
				Actions.loadActions();
			}
			
			GameSettingsDialog.reset();
			game = GameTest.newGame("Settings");
			game.loadNew();
		});
	}
	
	@Override
	protected void after()
	{
		Toolkit.getDefaultToolkit().removeAWTEventListener(answerer);
		Game.setCurrentGame(null);
		tmp.delete();
	}
	
	/**
	 * The next dialog opened goes to the answer.
	 */
	public void answer(Consumer<Dialog> answer)
	{
		answers.add(answer);
	}
	
	public static void edt(Runnable r) throws Exception
	{
		SwingUtilities.invokeAndWait(r);
	}
	
	/**
	 * The index-th component of the class inside c, depth first.
	 */
	public static <T> T find(Container c, Class<T> type, int index)
	{
		int[] left = {index};
		return type.cast(find(c, type, left));
	}
	
	private static Component find(Container c, Class<?> type, int[] left)
	{
		for(Component child : c.getComponents())
		{
			if(type.isInstance(child) && left[0]-- == 0)
			{
				return child;
			}
			
			if(child instanceof Container)
			{
				Component found = find((Container) child, type, left);
				
				if(found != null)
				{
					return found;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Clicks the first button inside c with the text.
	 */
	public static void press(Container c, String text)
	{
		for(int i = 0; find(c, AbstractButton.class, i) != null; i++)
		{
			if(text.equals(find(c, AbstractButton.class, i).getText()))
			{
				find(c, AbstractButton.class, i).doClick();
				return;
			}
		}
		
		throw new AssertionError("No button " + text);
	}
	
	/**
	 * The rows of the first tree inside c, as shown.
	 */
	public static String rows(Container c)
	{
		JTree tree = find(c, JTree.class, 0);
		StringBuilder s = new StringBuilder();
		
		for(int i = 0; i < tree.getRowCount(); i++)
		{
			s.append(i == 0 ? "" : ", ").append(tree.getPathForRow(i).getLastPathComponent());
		}
		
		return s.toString();
	}
	
	/**
	 * Selects the row of the first tree inside c that shows the text.
	 */
	public static void select(Container c, String text)
	{
		JTree tree = find(c, JTree.class, 0);
		
		for(int i = 0; i < tree.getRowCount(); i++)
		{
			if(text.equals(String.valueOf(tree.getPathForRow(i).getLastPathComponent())))
			{
				tree.setSelectionRow(i);
			}
		}
	}
}
