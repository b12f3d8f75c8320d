/*
 * Checks that behaviour 12 and event 3 give an event context named "[e]12-3", that the same ids
 * give back the same object, and that it reports its ids and kind.
 */
package callera.sw.editors.snippet.designer;

import static org.junit.Assert.*;

import org.junit.Test;

public class ContextTest
{
	@Test
	public void eventContextNamesCarryBehaviorAndEventIds()
	{
		Context event = Context.getEvent(12, 3);
		assertEquals("[e]12-3", event.getName());
		assertSame(event, Context.getEvent(12, 3));
		assertTrue(event.isEvent());
		assertFalse(event.isBehavior());
		assertEquals(12, event.getBehaviorID());
		assertEquals(3, event.getEventID());
		assertEquals(7, Context.getBehavior(7).getBehaviorID());
	}
}
