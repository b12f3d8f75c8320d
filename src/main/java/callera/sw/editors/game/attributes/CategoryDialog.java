package callera.sw.editors.game.attributes;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

import callera.core.lib.AttributeCategory;
import callera.core.lib.Game;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.comp.text.FieldVerifier;
import callera.sw.util.dg.CalleraDialog;
import callera.sw.util.dg.DialogPanel;

/**
 * Asks for the name of an attribute category, new or being renamed, and gives it to the category
 * on OK. Shown at once; modal.
 */
@SuppressWarnings("serial")
public class CategoryDialog extends CalleraDialog implements FieldVerifier
{
	private static final LanguagePack lang = LanguagePack.get();
	
	private final AttributeCategory category;
	private AutoVerifyField nameField;
	private JButton okButton;
	private boolean confirmed;
	
	public CategoryDialog(JFrame owner, AttributeCategory category)
	{
		super(owner, lang.get("att.category"), 400, 150, false);
		this.category = category;
		
		add(createContentPanel(), BorderLayout.CENTER);
		nameField.setText(category.getName());
		nameField.verify();
		setVisible(true);
	}
	
	/**
	 * The category, renamed, if OK was pressed; null if the dialog was cancelled.
	 */
	public AttributeCategory getResult()
	{
		return confirmed ? category : null;
	}
	
	@Override
	public JComponent createContentPanel()
	{
		DialogPanel panel = new DialogPanel(Theme.LIGHT_BG_COLOR);
		nameField = new AutoVerifyField(this, "");
		panel.addTextField(lang.get("att.name"), nameField);
		panel.finishBlock();
		return panel;
	}
	
	@Override
	public JPanel createButtonPanel()
	{
		okButton = new GroupButton(0);
		return ButtonBarFactory.createButtonBar(this, okCancelButtons(okButton, lang.get("globals.ok"), () ->
		{
			if(nameField.verify())
			{
				category.setName(nameField.getText().trim());
				confirmed = true;
				setVisible(false);
			}
		}), 0);
	}
	
	@Override
	public void cancel()
	{
		setVisible(false);
	}
	
	/**
	 * The name must be non-empty once trimmed and not used by another category.
	 */
	@Override
	public boolean verifyText(JTextField field, String text)
	{
		text = text.trim();
		boolean result = !text.isEmpty();
		
		for(AttributeCategory c : Game.getGame().getAttributeCategories().values())
		{
			if(c.getID() != category.getID() && c.getName().equalsIgnoreCase(text))
			{
				result = false;
			}
		}
		
		nameField.setState(result);
		okButton.setEnabled(result);
		return result;
	}
}
