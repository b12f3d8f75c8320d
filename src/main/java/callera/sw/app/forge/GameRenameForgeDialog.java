/*
 * A rename dialog that asks for a new game name and shows itself as soon as it is constructed. The
 * name field checks its text through verifyText. That check enables the rename button only for a
 * non-empty name made of letters, digits, underscores and spaces that no listed game already uses.
 * The rename button hides the dialog only when the name passes. Cancel hides it and records the
 * cancellation, which callers read through canceled before using getResult.
 */
package callera.sw.app.forge;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import callera.sw.app.lists.game.GameListModel;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.HTML;
import callera.sw.util.VerificationHelper;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.comp.text.FieldVerifier;
import callera.sw.util.dg.DialogPanel;
import callera.sw.util.dg.CalleraDialog;

public final class GameRenameForgeDialog extends CalleraDialog implements FieldVerifier
{
	private static final LanguagePack lang = LanguagePack.get();

	private static final int WIDTH = 300;
	private static final int HEIGHT = 175;

	private AbstractButton okButton;
	private AutoVerifyField nameField;

	/**
	 * Set only by cancel, so a dialog closed through the rename button reports false.
	 */
	private boolean canceled = false;

	private final String name;

	public GameRenameForgeDialog(JFrame owner, String name)
	{
		super(owner, lang.get("globals.rename"), GameRenameForgeDialog.WIDTH, GameRenameForgeDialog.HEIGHT, false);

		this.name = name;

		add(createContentPanel(), BorderLayout.CENTER);
		setVisible(true);
	}

	public boolean canceled()
	{
		return canceled;
	}

	public String getResult()
	{
		// Returns the field text even after a cancel, so check canceled first.
		return nameField.getText();
	}

	@Override
	public JComponent createContentPanel()
	{
		DialogPanel panel = new DialogPanel(Theme.EDITOR_BG_COLOR);

		this.nameField = new AutoVerifyField(this, "");

		panel.addTextField(lang.get("att.name"), nameField);

		// The hint is filled with the name passed to the constructor and wrapped in HTML for the
		// label.
		JLabel l = new JLabel(HTML.wrap(lang.get("globals.replace.game.i2", new String[]{name})));
		l.setForeground(Theme.TEXT_COLOR.darker());
		panel.addGenericRow("", l);

		panel.finishBlock();
		panel.addVerticalGlue();

		// Runs the check once on the empty field so that the rename button's enabled state matches
		// the starting text.
		verify();

		return panel;
	}

	@Override
	public JPanel createButtonPanel()
	{
		okButton = new GroupButton(0);
		JButton cancelButton = new GroupButton(0);

		okButton.setAction(new AbstractAction(lang.get("globals.rename"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if(verify())
				{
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
		canceled = true;
		setVisible(false);
	}

	private boolean verify()
	{
		if(!nameField.verify())
		{
			return false;
		}

		return true;
	}

	@Override
	public boolean verifyText(JTextField field, String text)
	{
		// Both text checks run before the lookup, which builds a new GameListModel on each call.
		// For example, an empty text fails at the first check, and a name with a hyphen fails at
		// the second, so neither reaches the game list.
		boolean result = !VerificationHelper.isNullOrEmpty(text) && VerificationHelper.isAlphanumericUnderscoreSpace(text) && !new GameListModel(true).contains(text);

		okButton.setEnabled(result);

		return result;
	}
}
