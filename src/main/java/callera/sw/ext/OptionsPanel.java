package callera.sw.ext;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * The panel an extension returns from onOptions(), shown in the options dialog. The dialog hands
 * it the save button (so the panel can disable it while its input is invalid) and tells it when
 * it is shown and how it was closed.
 */
@SuppressWarnings("serial")
public abstract class OptionsPanel extends JPanel
{
	protected JButton saveButton;
	
	public void setSaveButton(JButton saveButton)
	{
		this.saveButton = saveButton;
	}
	
	/** Called before the dialog is made visible. */
	public abstract void onShown();
	
	/** Called when Save is pressed, before the extension's properties are written. */
	public abstract void onPressedOK();
	
	/** Called when Cancel is pressed or the dialog is closed. */
	public abstract void onPressedCancel();
}
