package callera.sw.editors.snippet;

import javax.swing.JComponent;
import javax.swing.JFrame;

import callera.core.engine.snippet.ISnippet;
import callera.sw.loc.LanguagePack;

/**
 * Changes a behaviour's name, description, package and orders, shown as soon as it is made. Its
 * result is 0 when the changes were made, 2 when cancelled.
 */
@SuppressWarnings("serial")
public class SnippetPropertiesDialog extends OkCancelDialog
{
	private final SnippetPropertyPanel panel;
	private String name;

	public SnippetPropertiesDialog(JFrame owner, ISnippet model)
	{
		super(owner, LanguagePack.get().get("sb.mode.props"), 480, 520, false);
		panel = new SnippetPropertyPanel(model, okButton);
		name = model.getName();
		open();
	}

	@Override
	public JComponent createContentPanel()
	{
		return panel;
	}

	@Override
	protected boolean ok()
	{
		if(!panel.verify())
		{
			return false;
		}

		panel.commitChanges();
		name = panel.getNameField().getText().trim();
		return true;
	}

	/**
	 * The name given to the behaviour.
	 */
	public String getNameField()
	{
		return name;
	}

	@Override
	public void dispose()
	{
		panel.close();
		super.dispose();
	}
}
