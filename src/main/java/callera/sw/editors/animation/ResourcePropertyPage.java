package callera.sw.editors.animation;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.HTML;
import callera.sw.util.UI;
import callera.sw.util.VerificationHelper;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.comp.text.FieldVerifier;
import callera.sw.util.dg.DialogPanel;

/**
 * The Properties page the resource editors share: the name, renamed through the tab with the
 * Rename button, and the description, kept by save(). Subclasses add their own rows to panel and
 * then call finish().
 */
@SuppressWarnings("serial")
public abstract class ResourcePropertyPage extends JPanel implements FieldVerifier
{
	protected static final LanguagePack lang = LanguagePack.get();

	protected final DialogPanel panel = new DialogPanel(Theme.EDITOR_BG_COLOR);

	private final Resource model;
	private final AutoVerifyField nameField;
	private final JTextArea descriptionField;
	private final GroupButton renameButton;

	protected ResourcePropertyPage(Resource model, String title, Consumer<String> rename, Runnable markDirty)
	{
		this.model = model;

		setLayout(new BorderLayout());
		setBackground(Theme.EDITOR_BG_COLOR);
		setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.BORDER_COLOR));

		JLabel header = new JLabel(new HTML(title).biggerFont().bold().wrap());
		header.setForeground(Theme.TEXT_COLOR);
		panel.addGenericRow(header);
		panel.finishBlock();

		renameButton = new GroupButton(0);
		renameButton.disableEtching();
		renameButton.setText(lang.get("bg.rename"));
		renameButton.setEnabled(false);

		nameField = new AutoVerifyField(this, lang.get("actor.warning.blank"));
		nameField.setText(model.getName());
		panel.addTextFieldButtonCombo(lang.get("actor.name"), nameField, renameButton);

		renameButton.addActionListener(e ->
		{
			if(nameField.verify())
			{
				rename.accept(nameField.getText().trim());
				renameButton.setEnabled(false);
			}
		});

		descriptionField = new JTextArea(model.getDescription(), 5, 30);
		descriptionField.setLineWrap(true);
		descriptionField.setWrapStyleWord(true);
		descriptionField.getDocument().addDocumentListener(new DocumentListener()
		{
			public void insertUpdate(DocumentEvent e)
			{
				markDirty.run();
			}

			public void removeUpdate(DocumentEvent e)
			{
				markDirty.run();
			}

			public void changedUpdate(DocumentEvent e)
			{
			}
		});

		JScrollPane scroll = UI.createScrollPane(descriptionField);
		scroll.setMinimumSize(new Dimension(200, 80));
		panel.addGenericRow(lang.get("actor.description"), scroll);
		panel.finishBlock();
	}

	/**
	 * Ends the page: call after the subclass's rows.
	 */
	protected void finish()
	{
		panel.addFinalRow(new JLabel());
		add(panel, BorderLayout.CENTER);
	}

	/**
	 * A name must be non-blank and not used by another resource of the same kind. Rename is
	 * enabled only for a valid name that differs from the current one.
	 */
	public boolean verifyText(JTextField field, String text)
	{
		String name = text == null ? "" : text.trim();
		boolean ok = !VerificationHelper.isNullOrEmpty(name);

		if(ok && Game.getGame() != null)
		{
			for(Object r : Game.getGame().getResourcesOfType(model.getClass()))
			{
				ok = ok && (r == model || !((Resource) r).getName().equals(name));
			}
		}

		nameField.setState(ok);
		renameButton.setEnabled(ok && !name.equals(model.getName()));
		return ok;
	}

	public void save()
	{
		model.setDescription(descriptionField.getText());
	}
}
