/*
 * Builds one radio button for each consecutive "forge.license.N" key in the language pack and
 * preselects the first. It then reports the index of whichever button is selected. OK and cancel
 * both just hide the dialog; only cancel sets the canceled flag.
 */
package callera.sw.app.forge;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.dg.CalleraDialog;
import callera.sw.util.dg.DialogPanel;

/**
 * Asks which licence to share a resource under. The constructor shows the dialog; callers read
 * canceled() and getChoice() afterwards. The choices are the language pack's "forge.license.N"
 * texts, N counting from 0, the number the store keeps.
 */
@SuppressWarnings("serial")
public final class LicenseDialog extends CalleraDialog
{
	private static final LanguagePack lang = LanguagePack.get();
	
	private static final int WIDTH = 420, HEIGHT = 300;
	
	/**
	 * Filled by createContentPanel; a button's index is the licence number it stands for.
	 */
	private JRadioButton[] buttons;
	private boolean canceled;
	
	public LicenseDialog(JFrame owner)
	{
		super(owner, lang.get("forge.license.title"), WIDTH, HEIGHT, false);
		add(createContentPanel(), BorderLayout.CENTER);
		setVisible(true);
	}
	
	public boolean canceled()
	{
		return canceled;
	}
	
	/**
	 * The number of the licence chosen.
	 */
	public int getChoice()
	{
		for(int i = 0; i < buttons.length; i++)
		{
			if(buttons[i].isSelected())
			{
				return i;
			}
		}
		
		// With no button selected, falls back to 0, the same licence that starts out selected.
		return 0;
	}
	
	@Override
	public JComponent createContentPanel()
	{
		int count = 0;
		
		// Counts up from 0 until the first missing key, so keys 0, 1, 2 and 4 give three choices
		// and licence 4 is never offered.
		while(lang.contains("forge.license." + count))
		{
			count++;
		}
		
		String[] labels = new String[count];
		buttons = new JRadioButton[count];
		
		for(int i = 0; i < count; i++)
		{
			labels[i] = lang.get("forge.license." + i);
			buttons[i] = new JRadioButton();
		}
		
		// Needs at least the key "forge.license.0", or the array is empty and this index is out of
		// range.
		buttons[0].setSelected(true);
		
		DialogPanel panel = new DialogPanel(Theme.EDITOR_BG_COLOR);
		panel.addHeader(lang.get("forge.license.choose"));
		panel.addVerticalRadioButtonRow(labels, buttons);
		panel.finishBlock();
		panel.addVerticalGlue();
		
		return panel;
	}
	
	@Override
	public JPanel createButtonPanel()
	{
		// The confirm button, labelled with the share text, only hides the dialog, leaving
		// canceled false.
		return ButtonBarFactory.createButtonBar(this, okCancelButtons(new GroupButton(0), lang.get("library.menu.share"), () -> setVisible(false)), 0);
	}
	
	@Override
	public void cancel()
	{
		canceled = true;
		setVisible(false);
	}
}
