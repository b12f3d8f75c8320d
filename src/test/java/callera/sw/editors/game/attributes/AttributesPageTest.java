/*
 * Exercises the attributes page on a fixture game that has category 5, "Stats", holding the
 * attribute "Score". An attribute is created through a dialog the fixture answers, then renamed
 * and saved. The category is removed through the tree's context menu, which is reached by reading
 * private tree fields through reflection. Score is then deleted while the new attribute is
 * selected, and the tree rows that remain are checked.
 */
package callera.sw.editors.game.attributes;

import static callera.sw.editors.game.SettingsFixture.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Map;

import javax.swing.JMenuItem;
import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;

import com.explodingpixels.macwidgets.SourceListCategory;
import com.explodingpixels.macwidgets.SourceListContextMenuProvider;

import callera.core.engine.snippet.GameAttribute;
import callera.core.lib.AttributeCategory;
import callera.core.lib.Game;
import callera.sw.editors.game.SettingsFixture;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.loc.LanguagePack;

public class AttributesPageTest
{
	private static final LanguagePack lang = LanguagePack.get();
	
	@Rule
	public SettingsFixture f = new SettingsFixture();
	
	/**
	 * An attribute made in the dialog is kept with its name and value, and a rename is saved;
	 * removing a category files its attributes under the default one; deleting an attribute that
	 * isn't selected removes its own row.
	 */
	@Test
	public void createRenameAndRemove() throws Exception
	{
		edt(() ->
		{
			Game g = f.game;
			// Category id 5 is the id the context menu lookup below uses; Score is attribute 1
			// filed in it.
			g.getAttributeCategories().put(5, new AttributeCategory(5, "Stats"));
			GameAttribute score = new GameAttribute(1, 5, "Score", AttributeType.NUMBER, 0f);
			g.addAttribute(score);
			AttributesPage page = new AttributesPage();
			
			// The answer is queued before addAddon because the dialog opens during that call; the
			// first two fields take the name and the value.
			f.answer(d ->
			{
				find(d, JTextField.class, 0).setText("Lives");
				find(d, JTextField.class, 1).setText("3");
				press(d, lang.get("globals.ok"));
			});
			page.addAddon("");
			GameAttribute lives = page.getCurrentEditor().getAttribute();
			// The value typed as "3" is stored as the float 3f.
			assertEquals(3f, g.getAttributes().get(lives.getID()).getValue());
			find(page.getCurrentEditor(), JTextField.class, 0).setText("Lives Left");
			// The rename typed into the editor reaches the attribute only on save.
			page.save();
			assertEquals("Lives Left", lives.getName());
			
			try
			{
				AttributeTree tree = find(page, AttributeTree.class, 0);
				// Both fields are private; categories maps category id to its tree node, so get(5)
				// yields the Stats node, and item 2 of its context menu removes it.
				Field menus = AttributeTree.class.getDeclaredField("menuProvider");
				Field categories = AttributeTree.class.getDeclaredField("categories");
				menus.setAccessible(true);
				categories.setAccessible(true);
				SourceListCategory stats = ((Map<?, SourceListCategory>) categories.get(tree)).get(5);
				((JMenuItem) ((SourceListContextMenuProvider) menus.get(tree)).createContextMenu(stats).getComponent(2)).doClick();
			}
			catch(ReflectiveOperationException e)
			{
				// Any reflection failure fails the test instead of being ignored.
				throw new AssertionError(e);
			}
			
			assertFalse(g.getAttributeCategories().containsKey(5));
			// Score's category becomes -1, the default category.
			assertEquals(-1, score.getCategoryID());
			
			select(page, "Lives Left");
			// The confirmation dialog is answered by pressing Remove.
			f.answer(d -> press(d, lang.get("globals.remove")));
			page.delete(score);
			// Stats and Score are gone, and the selected row did not take Score's place in the
			// deletion.
			assertEquals("Default, Lives Left", rows(page));
			assertFalse(g.getAttributes().containsKey(score.getID()));
		});
	}
}
