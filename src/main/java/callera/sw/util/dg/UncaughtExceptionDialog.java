package callera.sw.util.dg;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;

import callera.sw.SW;
import callera.sw.loc.Mnemonic;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;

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
		JButton okButton = new GroupButton(0);
		okButton.setAction(new AbstractAction(lang.get("globals.ok"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				cancel();
			}
		});

		String logsText = lang.get("menu.file.logs");
		Mnemonic m = Mnemonic.getMnemonic(logsText);

		JButton logsButton = new GroupButton(0);
		logsButton.setAction(new AbstractAction(m == null ? logsText : m.value)
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				SW.get().getApp().generateLogs();
			}
		});

		getRootPane().setDefaultButton(okButton);
		return ButtonBarFactory.createButtonBar(this, new JButton[]{logsButton, okButton}, 1);
	}
}
