package callera.sw.editors.game.atlas;

import static callera.sw.editors.game.SettingsFixture.*;
import static org.junit.Assert.*;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;

import com.jidesoft.grid.QuickTableFilterField;

import callera.core.lib.Game;
import callera.sw.editors.game.SettingsFixture;
import callera.sw.io.write.resource.HXWriterTest;
import callera.sw.loc.LanguagePack;

public class AtlasPageTest
{
	private static final LanguagePack lang = LanguagePack.get();
	
	@Rule
	public SettingsFixture f = new SettingsFixture();
	
	/**
	 * An added atlas is renamed in its editor on save and offered on the resources page; the
	 * preferences are saved with it; a removed atlas is gone from both.
	 */
	@Test
	public void addRenameAndRemove() throws Exception
	{
		edt(() ->
		{
			Game g = f.game;
			AtlasPage page = new AtlasPage();
			page.addAtlas();
			find(page.getEditors().get(1), JTextField.class, 0).setText(" Level One ");
			page.actionPerformed(new ActionEvent(page, 0, lang.get("atlas.pages.prefs")));
			find(page, JCheckBox.class, 1).setSelected(false);
			page.save();
			assertEquals("Level One", g.getAtlas(1).getName());
			assertFalse(g.bindAllAtlasesDefault);
			page.actionPerformed(new ActionEvent(page, 0, lang.get("atlas.pages.resources")));
			JComboBox<?> moveTo = find(page, JComboBox.class, 1);
			assertSame(g.getAtlas(1), moveTo.getItemAt(1));
			
			page.removeAtlas(1);
			assertNull(g.getAtlas(1));
			assertEquals(1, moveTo.getItemCount());
		});
	}

	/**
	 * With the scene list filtered by name, selecting the first row shown makes the scene shown
	 * there primary, not the scene first in the game.
	 */
	@Test
	public void selectFilteredScene() throws Exception
	{
		edt(() ->
		{
			HXWriterTest.addScene(f.game, 0, "Alpha");
			HXWriterTest.addScene(f.game, 1, "Beta");
			AtlasPage page = new AtlasPage();
			page.actionPerformed(new ActionEvent(page, 0, lang.get("atlas.pages.scenes")));
			find(page, QuickTableFilterField.class, 0).getTextField().setText("b");
			AtlasSceneTable<?> scenes = find(page, AtlasSceneTable.class, 0);
			scenes.getSelectionModel().setSelectionInterval(0, 0);
			assertSame(f.game.getScene(1), page.getSceneManager().getPrimaryScene());
		});
	}
}
