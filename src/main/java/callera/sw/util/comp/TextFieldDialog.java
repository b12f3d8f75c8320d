/*
 * Puts a text field and an OK/Cancel bar built by ButtonBarFactory into a modal JDialog. The OK
 * action copies the field's text into result and disposes the dialog. Cancel only disposes it, so
 * result keeps its initial null.
 */
package callera.sw.util.comp;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;

import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;

/**
 * A modal dialog that edits one line of text. The constructor shows it and returns once it is
 * closed; getString then gives the text, or null if it was cancelled.
 */
public class TextFieldDialog extends JDialog
{
	private static final LanguagePack lang = LanguagePack.get();
	
	private final JTextField field;
	private String result = null;
	
	public TextFieldDialog(Frame owner, String text, String title)
	{
		// The true flag makes the dialog modal, so the setVisible(true) at the end of the
		// constructor blocks until one of the actions disposes the window.
		super(owner, title, true);
		
		field = new JTextField(text, 30);
		
		JPanel content = new JPanel(new BorderLayout());
		content.setBackground(Theme.LIGHT_BG_COLOR);
		content.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		content.add(field, BorderLayout.CENTER);
		
		GroupButton ok = new GroupButton(0);
		ok.setAction(new AbstractAction(lang.get("globals.ok"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The text is stored before dispose() so that it is already set when the blocked
				// constructor returns to the caller.
				result = field.getText();
				dispose();
			}
		});
		
		GroupButton cancel = new GroupButton(0);
		cancel.setAction(new AbstractAction(lang.get("globals.cancel"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		});
		
		add(content, BorderLayout.CENTER);
		add(ButtonBarFactory.createButtonBar(this, new GroupButton[] {ok, cancel}, 0), BorderLayout.SOUTH);
		
		// pack() has to come first so that setLocationRelativeTo centres the dialog using its
		// final size.
		pack();
		setLocationRelativeTo(owner);
		setVisible(true);
	}
	
	public String getString()
	{
		return result;
	}
}
