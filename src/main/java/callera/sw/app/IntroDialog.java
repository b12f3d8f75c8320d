/*
 * Fills the two hooks CalleraDialog asks for: createContentPanel gives a header and one wrapped
 * line of text, and createButtonPanel gives a start button and a done button. Start closes the
 * dialog and then asks App to show the crash course; done goes through cancel, which only closes
 * it.
 */
package callera.sw.app;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.HTML;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.dg.CalleraDialog;
import callera.sw.util.dg.DialogPanel;

/**
 * The getting started dialog: it points a new user to the crash course. The constructor shows it
 * and returns once it is closed.
 */
public final class IntroDialog extends CalleraDialog
{
	private static final LanguagePack lang = LanguagePack.get();
	
	private static final int WIDTH = 420;
	private static final int HEIGHT = 220;
	
	public IntroDialog(JFrame owner)
	{
		super(owner, lang.get("sb.help.crashcourse"), WIDTH, HEIGHT);
		setVisible(true);
	}
	
	@Override
	public JComponent createContentPanel()
	{
		DialogPanel panel = new DialogPanel(Theme.LIGHT_BG_COLOR);
		panel.addHeader(lang.get("welcome.cc.panel.title"));
		
		JLabel l = new JLabel(HTML.wrap("New here? The crash course walks you through making your first game: "
			+ "creating actors and scenes, and giving them behaviors."));
		l.setForeground(Theme.TEXT_COLOR);
		panel.addGenericRow(l);
		
		panel.finishBlock();
		panel.addVerticalGlue();
		
		return panel;
	}
	
	@Override
	public JPanel createButtonPanel()
	{
		GroupButton startButton = new GroupButton(0);
		GroupButton closeButton = new GroupButton(0);
		
		startButton.setAction(new AbstractAction(lang.get("welcome.cc.panel.start"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Disposed first, so this dialog is gone before the crash course appears.
				dispose();
				App.showCrashCourse();
			}
		});
		
		closeButton.setAction(new AbstractAction(lang.get("globals.done"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Done shares the cancel path, so the button and any other cancel close the dialog
				// the same way.
				cancel();
			}
		});
		
		return ButtonBarFactory.createButtonBar(this, new AbstractButton[] { startButton, closeButton }, 0);
	}
	
	@Override
	public void cancel()
	{
		// Closing keeps nothing and starts nothing, so a closed dialog leaves the app as it was.
		dispose();
	}
}
