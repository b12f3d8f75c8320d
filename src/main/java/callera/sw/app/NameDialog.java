package callera.sw.app;

import java.awt.BorderLayout;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.comp.text.FieldVerifier;
import callera.sw.util.dg.CalleraDialog;
import callera.sw.util.dg.DialogPanel;

/**
 * Asks for a name in one field, checked as it is typed, with OK and Cancel. The subclass sets its
 * own fields, then calls open; OK with a valid name hands it, trimmed, to ok.
 */
abstract class NameDialog extends CalleraDialog implements FieldVerifier
{
	private static final LanguagePack lang = LanguagePack.get();
	
	protected AbstractButton okButton;
	protected AutoVerifyField nameField;
	
	protected NameDialog(JFrame owner, String title)
	{
		super(owner, title, 300, 150, false);
	}
	
	/**
	 * The text of the OK button.
	 */
	protected abstract String okText();
	
	/**
	 * Takes the name entered and closes the dialog.
	 */
	protected abstract void ok(String name);
	
	/**
	 * Adds the field, holding name and showing warning while what it holds is not valid, and shows
	 * the dialog until it closes.
	 */
	protected void open(String warning, String name)
	{
		nameField = new AutoVerifyField(this, warning);
		nameField.setText(name);
		add(createContentPanel(), BorderLayout.CENTER);
		setVisible(true);
	}
	
	@Override
	public JComponent createContentPanel()
	{
		DialogPanel panel = new DialogPanel(Theme.LIGHT_BG_COLOR);
		panel.addTextField(lang.get("att.name"), nameField);
		
		panel.finishBlock();
		panel.addVerticalGlue();
		
		return panel;
	}
	
	@Override
	public JPanel createButtonPanel()
	{
		okButton = new GroupButton(0);
		return ButtonBarFactory.createButtonBar(this, okCancelButtons(okButton, okText(), () ->
		{
			if(nameField.verify())
			{
				ok(nameField.getText().trim());
			}
		}), 0);
	}
}
