package callera.sw.util.dg;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

import org.apache.log4j.Logger;

import callera.sw.SW;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.loc.Mnemonic;
import callera.sw.util.HTML;
import callera.sw.util.Loader;
import callera.sw.util.Util;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;

/**
 * A message with an OK button, and optionally a button that generates the logs. The static
 * methods show one and return when it is closed; from another thread they wait for the event
 * thread to show it.
 */
@SuppressWarnings("serial")
public final class MessageDialog extends CalleraDialog
{
	private static final Logger log = Logger.getLogger(MessageDialog.class);
	private static final LanguagePack lang = LanguagePack.get();

	private static final int WIDTH = 500;
	private static final int HEIGHT = 170;
	/** The space the icon, its gap and the borders take from the text's width. */
	private static final int TEXT_INSET = 20 + 48 + 25 + 20;

	private final String msg;
	private final String smallMsg;
	private final Icon icon;
	private JLabel label;
	private JButton okButton;
	private JButton logsButton;

	private MessageDialog(String title, String msg, String smallMsg, Icon icon, boolean showLogsButton)
	{
		super(SW.get(), title, WIDTH, Util.isLinux() ? HEIGHT + 20 : HEIGHT, false);

		if(!Util.isMacOSX())
		{
			setBackground(Theme.EDITOR_BG_COLOR);
		}

		this.msg = msg;
		this.smallMsg = smallMsg;
		this.icon = icon;
		add(createContentPanel(), BorderLayout.CENTER);

		// Long texts wrap at the dialog's width; the dialog grows to show all of them.
		View v = (View) label.getClientProperty(BasicHTML.propertyKey);

		if(v != null)
		{
			v.setSize(WIDTH - TEXT_INSET, 0);
			int needed = (int) v.getPreferredSpan(View.Y_AXIS) + 40 + buttonPanel.getPreferredSize().height + 40;
			setSize(WIDTH, Math.max(getHeight(), needed));
			setLocationRelativeTo(getOwner());
		}

		logsButton.setVisible(showLogsButton);
		getRootPane().setDefaultButton(okButton);
	}

	@Override
	public JComponent createContentPanel()
	{
		// Line breaks in the text are kept.
		String small = smallMsg.replace("\n", "<br>");
		label = new JLabel(msg.isEmpty() ? HTML.wrap(small) : HTML.wrap(new HTML(msg).biggerFont().bold() + "<br><br>" + small));
		label.setForeground(Theme.TEXT_COLOR);
		label.setIcon(icon);
		label.setIconTextGap(25);
		label.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

		JPanel panel = new JPanel(new BorderLayout());
		panel.setBackground(Theme.LIGHT_BG_COLOR);
		panel.add(label, BorderLayout.CENTER);
		return panel;
	}

	/**
	 * A button that generates the logs.
	 */
	static JButton createLogsButton()
	{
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
		return logsButton;
	}

	@Override
	public JPanel createButtonPanel()
	{
		okButton = createOkButton();
		logsButton = createLogsButton();
		return ButtonBarFactory.createButtonBar(this, new JButton[]{logsButton, okButton}, 1);
	}

	@Override
	public void cancel()
	{
		setVisible(false);
		dispose();
	}

	private static void show(final String title, final String msg, final String smallMsg, final Icon icon, final boolean logs)
	{
		Runnable r = () -> new MessageDialog(title, msg, smallMsg, icon, logs).setVisible(true);

		if(SwingUtilities.isEventDispatchThread())
		{
			r.run();
			return;
		}

		try
		{
			SwingUtilities.invokeAndWait(r);
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * The title heads the message.
	 */
	public static void showGenericDialog(String title, String msg)
	{
		show(title, title, msg, Loader.loadIcon("res/global/icon48.png"), false);
	}

	public static void showGenericDialog(String title, String msg, String smallMsg)
	{
		show(title, msg, smallMsg, Loader.loadIcon("res/global/icon48.png"), false);
	}

	public static void showWarningDialog(String title, String msg)
	{
		show(title, title, msg, Loader.getWarningIcon(), false);
	}

	public static void showErrorDialog(String title, String msg)
	{
		showErrorDialog(title, msg, false);
	}

	/**
	 * @param showGenerateLogsButton whether the user is offered to generate the logs
	 */
	public static void showErrorDialog(String title, String msg, boolean showGenerateLogsButton)
	{
		show(title, title, msg, Loader.getWarningIcon(), showGenerateLogsButton);
	}
}
