/*
 * Builds three blocks on a DialogPanel, each tied to Session keys. The image and code editors each
 * get a default-or-custom chooser and a path row; the sound editor gets only a path row. Every
 * change goes through store, which puts the value into the session and saves it straight away.
 */
package callera.sw.prefs;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import callera.sw.Session;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.UI;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.dg.DialogPanel;

/**
 * Preferences page for the outside editors that images, sounds and code are opened in. Each
 * choice is stored and saved as soon as it is made.
 */
public class EditorsPage extends BaseOptionPage
{
	/**
	 * Resolved once, when the class is first loaded.
	 */
	private static final LanguagePack lang = LanguagePack.get();
	
	public EditorsPage(String name, Icon icon)
	{
		super(name, icon);
	}
	
	@Override
	public void initComponents()
	{
		super.initComponents();
		
		DialogPanel panel = new DialogPanel(Theme.LIGHT_BG_COLOR);
		
		panel.addHeader("Image Editor");
		addChooser(panel, Session.IMAGE_EDITOR, "Built-in (Pencyl)");
		addPath(panel, Session.IMAGE_EDITOR_PATH);
		panel.finishBlock();
		
		panel.startBlock();
		panel.addHeader("Sound Editor");
		// The sound editor has no chooser, so its path is stored directly under SOUND_EDITOR.
		addPath(panel, Session.SOUND_EDITOR);
		panel.finishBlock();
		
		panel.startBlock();
		panel.addHeader("Code Editor");
		addChooser(panel, Session.CODE_EDITOR, "System Default");
		addPath(panel, Session.CODE_EDITOR_PATH);
		panel.finishBlock();
		
		panel.addFinalRow(new JLabel());
		add(panel, BorderLayout.CENTER);
	}
	
	/**
	 * A choice between the default editor (0) and the one at the chosen path (1).
	 */
	private static void addChooser(DialogPanel panel, final String key, String defaultName)
	{
		final JComboBox<String> chooser = new JComboBox<String>(new String[] { defaultName, "Custom" });
		// The stored int is used directly as the index, so it has to be 0 or 1, or JComboBox
		// throws. The listener is added afterwards, so setting the initial selection does not
		// store it back.
		chooser.setSelectedIndex(Session.instance().fetchInt(key));
		chooser.addActionListener(e -> store(key, chooser.getSelectedIndex()));
		panel.addDropdown(lang.get("globals.choose"), chooser);
	}
	
	/**
	 * The editor's program, picked with a file chooser.
	 */
	private static void addPath(DialogPanel panel, final String key)
	{
		final AutoVerifyField field = new AutoVerifyField(null, "");
		field.setText(Session.instance().fetchString(key));
		// Read-only, so the path can only come from the file chooser.
		field.getTextField().setEditable(false);
		
		panel.addTextFieldButtonCombo(lang.get("globals.loc"), field, new JButton(new AbstractAction(lang.get("globals.choose2"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				File f = UI.showOpenFileChooser(lang.get("globals.choose"));
				
				// A cancelled chooser returns null, which leaves both the field and the stored
				// path unchanged.
				if(f != null)
				{
					field.setText(f.getAbsolutePath());
					store(key, f.getAbsolutePath());
				}
			}
		}));
	}
	
	private static void store(String key, Object value)
	{
		Session.instance().put(key, value);
		// The session is saved to disk after every single change rather than when the dialog
		// closes.
		Session.save();
	}
}
