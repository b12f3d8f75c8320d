package callera.sw.util.dg;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import callera.sw.SW;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.HTML;
import callera.sw.util.Loader;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;

/**
 * Shows a yes/no/cancel prompt and records the choice in result. Like YesNoQuestionDialog, the
 * constructor makes the dialog visible before it returns; Yes is the default button.
 */
@SuppressWarnings("serial")
public final class YesNoCancelQuestionDialog extends CalleraDialog
{
	private static final LanguagePack lang = LanguagePack.get();

	private static final int WIDTH = 500;
	private static final int HEIGHT = 170;

	private UI.Choice result;

	private final String msg;
	private final String smallMsg;

	private JButton yesButton;
	private JButton noButton;
	private JButton cancelButton;

	/**
	 * @param buttonText the labels of Yes, No and Cancel, in that order
	 */
	public YesNoCancelQuestionDialog(String title, String msg, String smallMsg, String[] buttonText)
	{
		super(SW.get(), title, WIDTH, Util.isLinux() ? HEIGHT + 20 : HEIGHT, false);
		this.msg = msg;
		this.smallMsg = smallMsg;

		if(!Util.isMacOSX()) {setBackground(Theme.EDITOR_BG_COLOR);}

		add(createContentPanel(), BorderLayout.CENTER);

		yesButton.setText(buttonText[0]);
		noButton.setText(buttonText[1]);
		cancelButton.setText(buttonText[2]);
		getRootPane().setDefaultButton(yesButton);

		setVisible(true);
	}

	/**
	 * Null until a button or cancel() has run.
	 */
	public UI.Choice getResult()
	{
		return result;
	}

	@Override
	public JComponent createContentPanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBackground(Theme.LIGHT_BG_COLOR);

		JLabel label = new JLabel();

		if(!msg.isEmpty())
		{
			label.setText(HTML.wrap(new HTML(msg).biggerFont().bold() + "<br>" + "<br>" + smallMsg));
		}
		else
		{
			label.setText(HTML.wrap(smallMsg));
		}

		label.setForeground(Theme.TEXT_COLOR);
		label.setIcon(Loader.loadIcon("res/global/icon48.png"));
		label.setIconTextGap(25);
		label.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

		panel.add(label, BorderLayout.CENTER);
		return panel;
	}

	@Override
	public JPanel createButtonPanel()
	{
		yesButton = choiceButton(lang.get("globals.yes"), UI.Choice.YES);
		noButton = choiceButton(lang.get("globals.no"), UI.Choice.NO);
		cancelButton = choiceButton(lang.get("globals.cancel"), UI.Choice.CANCEL);

		// On macOS and Linux, No stands apart on the left and Yes comes last.
		if(Util.isMacOSX() || Util.isLinux())
		{
			return ButtonBarFactory.createButtonBar(this, new JButton[] {noButton, cancelButton, yesButton}, 1);
		}
		else
		{
			return ButtonBarFactory.createButtonBar(this, new JButton[] {yesButton, noButton, cancelButton}, 0);
		}
	}

	private JButton choiceButton(String text, final UI.Choice choice)
	{
		JButton b = new GroupButton(0);
		b.setAction(new AbstractAction(text)
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				result = choice;
				setVisible(false);
			}
		});
		return b;
	}

	/**
	 * Closing without a button records CANCEL.
	 */
	@Override
	public void cancel()
	{
		result = UI.Choice.CANCEL;
		setVisible(false);
	}
}
