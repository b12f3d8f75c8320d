package callera.sw.app;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.VerificationHelper;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.comp.text.FieldVerifier;
import callera.sw.util.dg.CalleraDialog;
import callera.sw.util.dg.DialogPanel;

/**
 * Asks for the name to save the game under. The name of an existing game is allowed; the caller
 * asks whether to replace it.
 */
public final class RenameGameDialog extends CalleraDialog implements FieldVerifier
{
	private static final LanguagePack lang = LanguagePack.get();
	
	private static final int WIDTH = 300;
	private static final int HEIGHT = 150;
	
	private final String name;
	private String result;
	
	private AbstractButton okButton;
	private AutoVerifyField nameField;
	
	private RenameGameDialog(JFrame owner, String name)
	{
		super(owner, lang.get("menu.file.saveas"), WIDTH, HEIGHT, false);
		
		this.name = name;
		result = name;
		
		add(createContentPanel(), BorderLayout.CENTER);
		setVisible(true);
	}
	
	/**
	 * Shows the dialog and returns the trimmed name entered, or the given name if it was
	 * cancelled.
	 */
	public static String show(JFrame owner, String name)
	{
		RenameGameDialog dialog = new RenameGameDialog(owner, name);
		dialog.dispose();
		return dialog.result;
	}
	
	@Override
	public JComponent createContentPanel()
	{
		DialogPanel panel = new DialogPanel(Theme.EDITOR_BG_COLOR);
		
		nameField = new AutoVerifyField(this, lang.get("actor.warning.name.invalid"));
		nameField.setText(name);
		panel.addTextField(lang.get("att.name"), nameField);
		
		panel.finishBlock();
		panel.addVerticalGlue();
		
		return panel;
	}
	
	@Override
	public JPanel createButtonPanel()
	{
		okButton = new GroupButton(0);
		GroupButton cancelButton = new GroupButton(0);
		
		okButton.setAction(new AbstractAction(lang.get("globals.save"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if(nameField.verify())
				{
					result = nameField.getText().trim();
					setVisible(false);
				}
			}
		});
		
		cancelButton.setAction(new AbstractAction(lang.get("globals.cancel"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				cancel();
			}
		});
		
		return ButtonBarFactory.createButtonBar(this, new AbstractButton[] { okButton, cancelButton }, 0);
	}
	
	@Override
	public void cancel()
	{
		result = name;
		setVisible(false);
	}
	
	@Override
	public boolean verifyText(JTextField field, String text)
	{
		boolean ok = !text.trim().isEmpty() && VerificationHelper.isValidGameName(text.trim());
		okButton.setEnabled(ok);
		return ok;
	}
}
