/*
 * Exercises the collision groups page: the game starts with group 9, "Enemies", paired with the
 * player group. A new group, "Bats", is made through a dialog the fixture answers, and then paired
 * with Tiles through the Tiles editor. Enemies is deleted while Tiles is selected, and saving must
 * keep Bats and its pair while dropping Enemies and its pairs.
 */
package callera.sw.editors.game.cgroups;

import static callera.sw.editors.game.SettingsFixture.*;
import static org.junit.Assert.*;

import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;

import callera.core.engine.actor.ActorGroup;
import callera.core.engine.actor.CollisionGroup;
import callera.core.lib.Game;
import callera.sw.editors.game.SettingsFixture;
import callera.sw.loc.LanguagePack;

public class CollisionGroupsPageTest
{
	private static final LanguagePack lang = LanguagePack.get();
	
	@Rule
	public SettingsFixture f = new SettingsFixture();
	
	/**
	 * A group made in the dialog and set to collide with Tiles is saved as a pair; deleting a
	 * group that isn't selected removes its own row, and saving drops the pairs it had.
	 */
	@Test
	public void createCollideAndDelete() throws Exception
	{
		edt(() ->
		{
			Game g = f.game;
			ActorGroup enemies = new ActorGroup(9, "Enemies", "");
			g.addGroup(enemies);
			// This Enemies and Players pair must be gone after the save.
			g.addCollisionGroup(new CollisionGroup(enemies.getID(), ActorGroup.PLAYER_GROUP.getID()));
			CollisionGroupsPage page = new CollisionGroupsPage();
			
			f.answer(d ->
			{
				find(d, JTextField.class, 0).setText("Bats");
				press(d, lang.get("globals.ok"));
			});
			page.addAddon("");
			ActorGroup bats = page.getCurrentEditor().getGroup();
			// Pressing the button labelled Bats in the Tiles editor marks Tiles and Bats to
			// collide.
			press(page.getEditors().get(ActorGroup.TILE_GROUP), "Bats");
			
			select(page, "Tiles");
			// The confirmation dialog is answered by pressing Remove.
			f.answer(d -> press(d, lang.get("globals.remove")));
			page.delete(enemies);
			// Tiles stays listed even though it was selected, and Enemies is gone.
			assertEquals("Groups, Actors, Doodads, Players, Regions, Tiles, Bats", rows(page));
			
			page.save();
			assertEquals("Bats", g.getActorGroups().get(bats.getID()).getName());
			assertFalse(g.getActorGroups().containsKey(enemies.getID()));
			assertTrue(g.containsCollisionGroup(new CollisionGroup(ActorGroup.TILE_GROUP.getID(), bats.getID())));
			// With the Enemies pair dropped, two pairs remain, and Tiles with Bats is one of them.
			assertEquals(2, g.getCollisionGroups().size());
		});
	}
}
