package callera.sw.app.forge;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;

import callera.standin.StandInRule;
import callera.sw.loc.LanguagePack;

public class SingleResourcePageTest
{
	@Rule
	public StandInRule standIn = new StandInRule();
	
	private ForgeCenter center;
	
	/**
	 * A resource opened in the store centre shows its page; a comment added there is sent and
	 * shown, and a click on the third star rates it 3, a second click changing nothing.
	 */
	@Test
	public void commentAndRateOnTheResourcePage() throws Exception
	{
		int id = standIn.publish("Hero", "actor", "Jumps high", "");
		// Signs in before the centre is built, so the page is opened for a signed-in account.
		standIn.signIn("bob", "secret");
		
		SwingUtilities.invokeAndWait(() ->
		{
			center = new ForgeCenter(false);
			center.switchToPage(String.format("forge://resource/%s/", id));
		});
		// await keeps polling while the lambda returns null, that is, until the page has loaded
		// and become the current one.
		SingleResourcePage page = StandInRule.await(() -> center.getCurrentPage() instanceof SingleResourcePage ? (SingleResourcePage) center.getCurrentPage() : null);
		assertEquals("Hero", page.getResource().getName());
		
		SwingUtilities.invokeAndWait(() ->
		{
			StandInRule.find(page, JTextArea.class).setText("What a jump!");
			
			// Buttons are matched by their localized text, and every button with that text is
			// clicked.
			for(AbstractButton b : all(page, AbstractButton.class))
			{
				if(LanguagePack.get().get("share.comment.add").equals(b.getText()))
				{
					b.doClick();
				}
			}
			
			StarPicker stars = StandInRule.find(page, StarPicker.class);
			// The press lands at x 30, y 5 with a click count of 1, which the test takes as the
			// third star; the next press is at x 60.
			stars.dispatchEvent(new MouseEvent(stars, MouseEvent.MOUSE_PRESSED, 0, 0, 30, 5, 1, false));
			stars.dispatchEvent(new MouseEvent(stars, MouseEvent.MOUSE_PRESSED, 0, 0, 60, 5, 1, false));
			// The second click, on the fifth star, is too late: three stars, each after its strut.
			assertEquals(3, all(stars, Box.Filler.class).size());
		});
		
		// The new comment must show up in some label of the page; labels whose text is null are
		// skipped.
		SwingUtilities.invokeAndWait(() -> assertTrue(all(page, JLabel.class).stream().anyMatch(l -> l.getText() != null && l.getText().contains("What a jump!"))));
		// The rating reaches the store later, so its record is fetched again and again until it
		// shows one review.
		OnlineResource rated = StandInRule.await(() ->
		{
			OnlineResource r = new SingleResourceLoader(id).fetch();
			return r.getReviewCount() == 1 ? r : null;
		});
		// A delta of 0 demands exactly 3 from the single review.
		assertEquals(3, rated.getRating(), 0);
		assertEquals(1, rated.getCommentCount());
	}
	
	/**
	 * Enter in the search field on a resource page moves to the listing of its type, the page
	 * being switched on the event thread.
	 */
	@Test
	public void searchFromTheResourcePage() throws Exception
	{
		int id = standIn.publish("Hero", "actor", "Jumps high", "");
		List<Boolean> added = new CopyOnWriteArrayList<Boolean>();
		
		SwingUtilities.invokeAndWait(() ->
		{
			center = new ForgeCenter(false);
			center.switchToPage(String.format("forge://resource/%s/", id));
		});
		SingleResourcePage page = StandInRule.await(() -> center.getCurrentPage() instanceof SingleResourcePage ? (SingleResourcePage) center.getCurrentPage() : null);
		
		SwingUtilities.invokeAndWait(() ->
		{
			// Switching pages adds a component to this parent; the listener records, for each
			// addition, whether it ran on the event thread.
			page.getParent().addContainerListener(new ContainerAdapter()
			{
				@Override
				public void componentAdded(ContainerEvent e)
				{
					added.add(SwingUtilities.isEventDispatchThread());
				}
			});
			
			JTextField field = StandInRule.find(center, JTextField.class);
			field.setText("Hero");
			// Looks up the Enter binding in the WHEN_IN_FOCUSED_WINDOW map and invokes its action
			// directly, so no key event or focus is needed.
			Object key = field.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
			field.getActionMap().get(key).actionPerformed(new ActionEvent(field, ActionEvent.ACTION_PERFORMED, ""));
		});
		
		StandInRule.await(() -> center.getCurrentPage() instanceof OnlinePage);
		// Exactly one addition, made on the event thread; a second switch or an addition off the
		// event thread would change the list.
		assertEquals(Arrays.asList(true), added);
	}
	
	/**
	 * Searches depth-first below c, excluding c itself; a match that is also a Container is
	 * searched further, so nested matches are found too.
	 */
	private static <T> List<T> all(Container c, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		
		for(Component child : c.getComponents())
		{
			if(type.isInstance(child))
			{
				found.add(type.cast(child));
			}
			
			if(child instanceof Container)
			{
				found.addAll(all((Container) child, type));
			}
		}
		
		return found;
	}
}
