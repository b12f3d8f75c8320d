/*
 * Lets the user type an extension repository URL and adds it to the application's
 * ExtensionRepositoryManager. Pressing OK first rejects a URL that is already a key in the
 * manager's repository map. It then checks the URL against the server. Only if that check passes
 * does it store a new ExtensionRepository, persist the repository list and hide the dialog. Cancel
 * just hides it.
 */
package callera.sw.ext.net;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import callera.sw.SW;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Util;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.dg.DialogPanel;
import callera.sw.util.dg.MessageDialog;
import callera.sw.util.dg.CalleraDialog;

@SuppressWarnings("serial")
public class AddRepositoryDialog extends CalleraDialog
{
	private final static LanguagePack lang = LanguagePack.get();

	/**
	 * Assigned in createContentPanel and read by the OK action on each press.
	 */
	private JTextField repoField;
	
	public AddRepositoryDialog()
	{
		super(SW.get(), "Add Repository", 500, 200);
		// The dialog shows itself as soon as it is constructed, so callers only need to
		// instantiate it.
		setVisible(true);
	}

	@Override
	public void cancel()
	{
		setVisible(false);
	}

	@Override
	public JComponent createContentPanel()
	{
		DialogPanel options = new DialogPanel(Theme.EDITOR_BG_COLOR);

		options.addTextField("New Repository", repoField = new JTextField());

		options.finishBlock();
		
		return options;
	}

	@Override
	public JPanel createButtonPanel()
	{
		GroupButton okButton = new GroupButton(0);
		GroupButton cancelButton = new GroupButton(0);

		okButton.setAction(new AbstractAction(lang.get("globals.ok"))
		{
			// Looked up once, when the action object is created, and not again on each click.
			final ExtensionRepositoryManager repoManager = SW.get().getExtensionRepositoryManager();
			
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				String url = repoField.getText();

				// Duplicates are found by exact string match on the map key. A URL that differs
				// only by a trailing slash therefore counts as new.
				if (repoManager.getRepositories().containsKey(url))
				{
					MessageDialog.showWarningDialog("Duplicate Extension Repository", url + " is already added as a Callera extension repository.");
				}
				else if(ExtensionRepository.verifyUrl(url))
				{
					// Reached only when verifyUrl succeeded. Saving right after the put keeps the
					// stored list in step with the map.
					repoManager.getRepositories().put(url, new ExtensionRepository(url));
					repoManager.saveRepositoryStatus();
					setVisible(false);
				}
				else
				{
					MessageDialog.showWarningDialog("Invalid Extension Repository", url + " is currently inaccessible or is not a Callera extension repository.");
				}
			}
		});

		cancelButton.setAction(new AbstractAction(lang.get("globals.cancel"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				setVisible(false);
			}
		});

		// On macOS and Linux OK goes last, elsewhere first. The last argument is okButton's index
		// in each array.
		if(Util.isMacOSX() || Util.isLinux())
		{
			JButton[] buttons = new JButton[] { cancelButton, okButton };
			return ButtonBarFactory.createButtonBar(this, buttons, 1);
		}
		else
		{
			JButton[] buttons = new JButton[] { okButton, cancelButton };
			return ButtonBarFactory.createButtonBar(this, buttons, 0);
		}
	}
}
