/*
 * Shows a heading and smaller text beside an icon, above a read-only scrolling text, with one OK
 * button. The five-argument constructor only builds the dialog and never calls setVisible, so a
 * subclass can finish it and show it itself. The four-argument constructor builds it and then
 * shows it.
 */
package callera.sw.util.dg;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.JTextComponent;

import callera.sw.SW;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.HTML;
import callera.sw.util.Loader;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.comp.ButtonBarFactory;

/**
 * A message above a scrolling, selectable text (shown as HTML when it starts with "&lt;html&gt;"),
 * with an OK button.
 */
@SuppressWarnings("serial")
public class MessageDialogWithTextArea extends CalleraDialog
{
	protected static final LanguagePack lang = LanguagePack.get();

	private static final int WIDTH = 560;
	private static final int HEIGHT = 420;

	private final String msg;
	private final String smallMsg;
	private final String text;

	/**
	 * Builds the dialog and shows it; returns when it is closed.
	 */
	public MessageDialogWithTextArea(String title, String msg, String smallMsg, String text)
	{
		// Builds through the five-argument constructor, then shows it.
		this(title, msg, smallMsg, text, false);
		setVisible(true);
	}

	/**
	 * Builds the dialog; with showLater it is left to the caller (a subclass) to show it.
	 */
	public MessageDialogWithTextArea(String title, String msg, String smallMsg, String text, boolean showLater)
	{
		// On Linux the dialog is 20 pixels taller: 440 instead of 420.
		super(SW.get(), title, WIDTH, Util.isLinux() ? HEIGHT + 20 : HEIGHT, false, true);

		if(!Util.isMacOSX())
		{
			setBackground(Theme.EDITOR_BG_COLOR);
		}

		this.msg = msg;
		this.smallMsg = smallMsg;
		this.text = text;
		// The three fields must already be set here, because createContentPanel reads them.
		add(createContentPanel(), BorderLayout.CENTER);
	}

	@Override
	public JComponent createContentPanel()
	{
		// With an empty msg, only smallMsg appears. Otherwise msg becomes a bigger bold heading,
		// followed by a blank line and then smallMsg.
		JLabel label = new JLabel(msg.isEmpty() ? HTML.wrap(smallMsg) : HTML.wrap(new HTML(msg).biggerFont().bold() + "<br><br>" + smallMsg));
		label.setForeground(Theme.TEXT_COLOR);
		label.setIcon(Loader.loadIcon("res/global/icon48.png"));
		label.setIconTextGap(25);
		label.setBorder(BorderFactory.createEmptyBorder(20, 20, 10, 20));

		JTextComponent area;

		// HTML text is rendered in an editor pane. Any other text goes into a plain area that
		// wraps at word boundaries.
		if(BasicHTML.isHTMLString(text))
		{
			area = new JEditorPane("text/html", text);
		}
		else
		{
			JTextArea plain = new JTextArea(text);
			plain.setLineWrap(true);
			plain.setWrapStyleWord(true);
			area = plain;
		}

		area.setEditable(false);
		// Puts the caret at the start so the scroll pane opens at the top of the text.
		area.setCaretPosition(0);
		area.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		JPanel panel = new JPanel(new BorderLayout());
		panel.setBackground(Theme.LIGHT_BG_COLOR);
		panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
		panel.add(label, BorderLayout.NORTH);
		panel.add(UI.createScrollPane(area), BorderLayout.CENTER);
		return panel;
	}

	@Override
	public JPanel createButtonPanel()
	{
		return ButtonBarFactory.createButtonBar(this, new JButton[]{createOkButton()}, 0);
	}

	@Override
	public void cancel()
	{
		setVisible(false);
		dispose();
	}
}
