/*
 * Publishes three resources through the rule and reads them back through OnlinePageListModel. It
 * checks the fields read from the store's reply and the order of an actor listing sorted "new". It
 * also checks that searchOnce narrows the listing, while a later refresh brings back all three.
 */
package callera.sw.app.forge;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;

import callera.standin.StandInRule;
import callera.sw.util.Util;

public class OnlinePageListModelTest
{
	@Rule
	public StandInRule standIn = new StandInRule();
	
	/**
	 * A listing reads each resource element of the store's reply, of the kind asked for, newest
	 * first; a search lists only the matches, and only once.
	 */
	@Test
	public void listingAndSearchShowWhatWasShared() throws Exception
	{
		// The last argument becomes the dependency list: "3,4" reads as {3, 4}, and an empty
		// string gives no dependencies.
		standIn.publish("Hero", "actor", "Jumps & runs", "3,4");
		standIn.publish("Sky", "background", "Blue", "");
		standIn.publish("Villain", "actor", "Hides", "");
		
		OnlinePageListModel actors = new OnlinePageListModel("actor", false, "new", false, null);
		actors.refresh();
		assertEquals(2, actors.getSize());
		// Villain was published after Hero, so under "new" it sits at index 0 and Hero at index 1.
		OnlineResource hero = actors.getElementAt(1);
		assertEquals("Villain", actors.getElementAt(0).getName());
		assertEquals("Hero", hero.getName());
		assertEquals("alice", hero.getAuthorName());
		assertEquals("Jumps & runs", hero.getDescription());
		assertArrayEquals(new int[] {3, 4}, hero.getDependencies());
		assertEquals("actor", hero.getType());
		assertTrue(hero.isMine() && hero.hasThumbnail() && !hero.isPrivate() && !hero.isFeatured() && !hero.hasSWF());
		assertTrue(Util.convertDateToTimestamp(hero.getDate()) > 0);
		
		OnlinePageListModel all = new OnlinePageListModel("home", false, null, false, null);
		all.searchOnce("sky");
		assertEquals(1, all.getSize());
		assertEquals("background", all.getElementAt(0).getType());
		// The search does not carry over, so refreshing the "home" listing shows all three
		// resources again.
		all.refresh();
		assertEquals(3, all.getSize());
	}
}
