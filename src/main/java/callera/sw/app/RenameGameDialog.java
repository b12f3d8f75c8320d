package callera.sw.app;

import javax.swing.JFrame;
import javax.swing.JTextField;

import callera.sw.loc.LanguagePack;
import callera.sw.util.VerificationHelper;

/**
 * Asks for the name to save the game under. The name of an existing game is allowed; the caller
 * asks whether to replace it.
 */
public final class RenameGameDialog extends NameDialog
{
	private static final LanguagePack lang = LanguagePack.get();
	
	private final String name;
	private String result;
	
	private RenameGameDialog(JFrame owner, String name)
	{
		super(owner, lang.get("menu.file.saveas"));
		
		this.name = name;
		result = name;
		
		open(lang.get("actor.warning.name.invalid"), name);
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
	protected String okText()
	{
		return lang.get("globals.save");
	}
	
	@Override
	protected void ok(String name)
	{
		result = name;
		setVisible(false);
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
