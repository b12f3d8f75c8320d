package callera.sw.editors.game.atlas;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import callera.core.lib.Atlas;
import callera.core.lib.Game;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.comp.text.FieldVerifier;
import callera.sw.util.dg.DialogPanel;

/**
 * The main page's editor for one atlas: its name, how many resources it holds and the memory and
 * disk space they take at the page's chosen scale. The name reaches the atlas in commitChanges.
 */
@SuppressWarnings("serial")
public class AtlasEditor extends JPanel implements FieldVerifier
{
	private static final LanguagePack lang = LanguagePack.get();
	
	private final AtlasPage page;
	private final Atlas atlas;
	private final AutoVerifyField nameField;
	private final JLabel countLabel = label("");
	private final JLabel memoryLabel = label("");
	private final JLabel diskLabel = label("");
	
	public AtlasEditor(AtlasPage page, int atlasID)
	{
		super(new BorderLayout());
		this.page = page;
		this.atlas = Game.getGame().getAtlas(atlasID);
		
		DialogPanel panel = new DialogPanel(Theme.EDITOR_BG_COLOR);
		panel.addGenericRow(lang.get("atlas.scene.head.anum"), label(String.valueOf(atlasID)));
		nameField = new AutoVerifyField(this, "");
		panel.addTextField(lang.get("atlas.scene.head.aname"), nameField);
		panel.addGenericRow(lang.get("atlas.editor.count"), countLabel);
		panel.addGenericRow(lang.get("atlas.scene.head.mem"), memoryLabel);
		panel.addGenericRow(lang.get("atlas.editor.disk"), diskLabel);
		panel.finishBlock();
		panel.addVerticalGlue();
		add(panel, BorderLayout.CENTER);
		
		// The figures are filled in by updateMemoryLabels when the page shows this editor.
		nameField.setText(atlas.getName());
	}
	
	private static JLabel label(String text)
	{
		JLabel l = new JLabel(text);
		l.setForeground(Theme.TEXT_COLOR);
		return l;
	}
	
	/**
	 * Shows the atlas's current name and figures.
	 */
	public void refresh()
	{
		nameField.setText(atlas.getName());
		updateMemoryLabels();
	}
	
	/**
	 * The settings pages outlive the dialog, so the figures are brought up to date each time the
	 * editor is shown in a new one.
	 */
	@Override
	public void addNotify()
	{
		super.addNotify();
		updateMemoryLabels();
	}
	
	/**
	 * Recounts the atlas's resources and shows their memory and disk use at the chosen scale.
	 */
	public void updateMemoryLabels()
	{
		countLabel.setText(String.valueOf(Game.getGame().getResourcesForAtlas(atlas.getAtlasID()).size()));
		memoryLabel.setText(AtlasPage.formatMemory(atlas.getSpaceUsage(false)));
		diskLabel.setText(AtlasPage.formatMemory(atlas.getSpaceUsage(true)));
	}
	
	/**
	 * A name must be non-empty once trimmed and unchanged or not used by another atlas.
	 */
	@Override
	public boolean verifyText(JTextField field, String text)
	{
		text = text.trim();
		boolean result = !text.isEmpty() && (text.equals(atlas.getName()) || !page.getAtlasNames().contains(text));
		nameField.setState(result);
		return result;
	}
	
	public void commitChanges()
	{
		if(nameField.verify())
		{
			atlas.setName(nameField.getText().trim());
		}
	}
}
