/*
 * Holds the atlas settings for the game as a whole. The two checkboxes start from the game's
 * defaults for new scenes and write back only when save() runs. The two buttons act at once
 * through the page's scene manager, setting for every existing scene whether it keeps its atlases
 * loaded, whether or not save() is ever called.
 */
package callera.sw.editors.game.atlas;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import callera.core.lib.Game;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.dg.DialogPanel;

/**
 * The atlas settings of the whole game: what new scenes start with (kept in the game on save()),
 * and buttons that set whether every existing scene keeps its atlases loaded.
 */
@SuppressWarnings("serial")
public class AtlasPreferencesPage extends JPanel
{
	private static final LanguagePack lang = LanguagePack.get();
	
	private final JCheckBox bindingField = new JCheckBox();
	private final JCheckBox bindAllField = new JCheckBox();
	
	public AtlasPreferencesPage(final AtlasPage page)
	{
		super(new BorderLayout());
		
		DialogPanel panel = new DialogPanel(Theme.EDITOR_BG_COLOR);
		panel.addHeader(lang.get("atlas.prefs.new"));
		// The boxes read the game's values once, when the page is built, so later changes to the
		// game are not shown here.
		bindingField.setSelected(Game.getGame().atlasBindingDefault);
		panel.addCheckbox(lang.get("atlas.prefs.binding"), bindingField);
		bindAllField.setSelected(Game.getGame().bindAllAtlasesDefault);
		panel.addCheckbox(lang.get("atlas.prefs.bindall"), bindAllField);
		panel.finishBlock();
		
		panel.addHeader(lang.get("atlas.prefs.scenes"));
		JButton retainAll = new JButton(lang.get("atlas.prefs.retainall"));
		// This takes effect immediately rather than waiting for save().
		retainAll.addActionListener(e -> page.getSceneManager().setAllScenesRetainAtlases(true));
		panel.addButton("", retainAll);
		JButton retainNone = new JButton(lang.get("atlas.prefs.retainnone"));
		retainNone.addActionListener(e -> page.getSceneManager().setAllScenesRetainAtlases(false));
		panel.addButton("", retainNone);
		panel.finishBlock();
		panel.addVerticalGlue();
		
		add(panel, BorderLayout.CENTER);
	}
	
	/**
	 * Copies both boxes into the game's defaults for new scenes; scenes that already exist are not
	 * changed.
	 */
	public void save()
	{
		Game.getGame().atlasBindingDefault = bindingField.isSelected();
		Game.getGame().bindAllAtlasesDefault = bindAllField.isSelected();
	}
}
