package callera.sw.editors.game;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

import callera.sw.loc.LanguagePack;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.dg.CalleraDialog;

/**
 * Creates an item of the game: a new item's sheet with OK and Cancel. Shown at once; modal.
 * getResult() gives the item, not yet added to the game, or null if cancelled.
 */
@SuppressWarnings("serial")
public abstract class NewItemDialog<T> extends CalleraDialog
{
	private static final LanguagePack lang = LanguagePack.get();

	/** Made before the content, so the sheet can enable it. */
	protected JButton okButton;
	private T result;

	protected NewItemDialog(JFrame owner, String title, int height)
	{
		super(owner, title, 520, height, false);
		add(createContentPanel(), BorderLayout.CENTER);
		setVisible(true);
	}

	public T getResult()
	{
		return result;
	}

	/**
	 * Commits the sheet and gives its item, or null where the sheet does not verify.
	 */
	protected abstract T commit();

	@Override
	public JPanel createButtonPanel()
	{
		okButton = new GroupButton(0);
		return ButtonBarFactory.createButtonBar(this, okCancelButtons(okButton, lang.get("globals.ok"), () ->
		{
			result = commit();

			if(result != null)
			{
				setVisible(false);
			}
		}), 0);
	}

	@Override
	public void cancel()
	{
		result = null;
		setVisible(false);
	}
}
