package callera.sw.util.dg;

import javax.swing.JButton;
import javax.swing.JPanel;

import callera.sw.util.comp.ButtonBarFactory;

/**
 * Reports an unexpected problem: a message, the details (the stack trace) to copy, and buttons to
 * generate the logs or close. The constructor shows it.
 */
@SuppressWarnings("serial")
public final class UncaughtExceptionDialog extends MessageDialogWithTextArea
{
	/**
	 * @param details the text shown in the area, the problem's stack trace included
	 * @param e the problem
	 */
	public UncaughtExceptionDialog(String title, String msg, String details, Throwable e)
	{
		super(title, msg, "", details, true);
		setVisible(true);
	}

	@Override
	public JPanel createButtonPanel()
	{
		JButton okButton = createOkButton();
		JButton logsButton = MessageDialog.createLogsButton();

		getRootPane().setDefaultButton(okButton);
		return ButtonBarFactory.createButtonBar(this, new JButton[]{logsButton, okButton}, 1);
	}
}
