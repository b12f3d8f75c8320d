package callera.sw.editors.snippet;

import java.awt.Frame;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import callera.sw.loc.LanguagePack;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.dg.CalleraDialog;

/**
 * A modal dialog with OK and Cancel, shown by {@link #open()} until it closes. Its result is 2
 * when cancelled, else 0.
 */
@SuppressWarnings("serial")
public abstract class OkCancelDialog extends CalleraDialog
{
	private static final LanguagePack lang = LanguagePack.get();

	protected AbstractButton okButton;
	private int result;

	protected OkCancelDialog(Frame owner, String title, int width, int height, boolean resizable)
	{
		super(owner, title, width, height, false, resizable);
	}

	/**
	 * Takes what was entered; false keeps the dialog open.
	 */
	protected abstract boolean ok();

	/**
	 * Adds the content and shows the dialog until it closes.
	 */
	protected void open()
	{
		add(createContentPanel());
		setVisible(true);
	}

	@Override
	public JPanel createButtonPanel()
	{
		okButton = new GroupButton(SwingConstants.CENTER);
		return ButtonBarFactory.createButtonBar(this, okCancelButtons(okButton, lang.get("globals.ok"), () ->
		{
			if(ok())
			{
				setVisible(false);
			}
		}), SwingConstants.CENTER);
	}

	@Override
	public void cancel()
	{
		result = 2;
		setVisible(false);
	}

	public int getResult()
	{
		return result;
	}
}
