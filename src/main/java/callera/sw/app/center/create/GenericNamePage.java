/*
 * Each edit of the name field comes back to verifyText, because the page passes itself to the
 * field as its verifier. That check rewrites the message under the field, sets the field's state,
 * and turns the dialog's shared OK button on or off. The constructor runs one check before the
 * form is shown, and create hands back the field's text unchanged.
 */
package callera.sw.app.center.create;

import java.awt.BorderLayout;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import callera.core.lib.Game;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.VerificationHelper;
import callera.sw.util.VerificationHelper.LabelType;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.comp.text.FieldVerifier;
import callera.sw.util.dg.DialogPanel;

/**
 * The Create New form that asks only for a name. The name must be letters, digits, underscores
 * and inner spaces, and no resource of the game may have it; OK is enabled only then.
 */
@SuppressWarnings("serial")
public class GenericNamePage extends JPanel implements CreateNewPage, FieldVerifier
{
	private static final LanguagePack lang = LanguagePack.get();
	
	private final AbstractButton okButton;
	private final AutoVerifyField nameField;
	private final JLabel errorLabel;
	
	public GenericNamePage(AbstractButton okButton)
	{
		super(new BorderLayout());
		this.okButton = okButton;
		setOpaque(false);
		
		errorLabel = new JLabel();
		errorLabel.setForeground(Theme.TEXT_COLOR.darker());
		errorLabel.setIconTextGap(8);
		
		nameField = new AutoVerifyField(16, this, "");
		nameField.disableErrorIcon();
		
		DialogPanel panel = new DialogPanel(Theme.LIGHT_BG_COLOR);
		panel.addHeader(lang.get("sb.new.props"));
		panel.addTextField(lang.get("globals.name"), nameField, errorLabel, 175);
		panel.finishBlock();
		add(panel, BorderLayout.NORTH);
		
		// Checks the empty starting text once, so the message and the OK button match the field
		// before the user types.
		nameField.verify();
	}
	
	@Override
	public boolean verifyText(JTextField field, String text)
	{
		boolean empty = VerificationHelper.isNullOrEmpty(text);
		boolean valid = VerificationHelper.isAlphanumericUnderscoreSpace(text);
		// A name is looked up among the game's resources only if it passes the character check.
		boolean taken = valid && Game.getGame().hasResourceWithName(text);
		
		// Only one message shows, chosen in this order: blank, then bad characters, then a name
		// already in use.
		if(empty)
		{
			VerificationHelper.refreshErrorLabel(errorLabel, lang.get("actor.warning.blank"), LabelType.REQUIRED);
		}
		
		else if(!valid)
		{
			VerificationHelper.refreshErrorLabel(errorLabel, lang.get("actor.warning.name.invalid"), LabelType.ERROR);
		}
		
		else if(taken)
		{
			VerificationHelper.refreshErrorLabel(errorLabel, lang.get("actor.warning.name"), LabelType.ERROR);
		}
		
		else
		{
			VerificationHelper.refreshErrorLabel(errorLabel, lang.get("globals.ok"), LabelType.OK);
		}
		
		boolean ok = valid && !taken;
		nameField.setState(ok);
		okButton.setEnabled(ok);
		
		return ok;
	}
	
	/**
	 * The name entered.
	 */
	@Override
	public Object create()
	{
		return nameField.getText();
	}
	
	@Override
	public void assignFocus()
	{
		// Focus goes to the inner text field, the part that takes typing.
		nameField.getTextField().requestFocusInWindow();
	}
}
