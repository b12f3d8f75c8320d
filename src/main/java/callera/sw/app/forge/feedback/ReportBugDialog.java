/*
 * Shows a dialog for reporting a bug against one online resource, wrapping a ReportBugSheet with
 * Submit and Cancel buttons. The sheet controls whether the Submit button is enabled, so
 * createButtonPanel must have set okButton before createContentPanel hands it over. Submit asks
 * the sheet to send the report and then hides the dialog, while Cancel only hides it.
 */
package callera.sw.app.forge.feedback;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

import callera.sw.app.forge.OnlineResource;
import callera.sw.loc.LanguagePack;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.dg.CalleraDialog;

@SuppressWarnings("serial")
public final class ReportBugDialog extends CalleraDialog
{
	private static final LanguagePack lang = LanguagePack.get();
	
	private static final int WIDTH = 520, HEIGHT = 410;
	
	private AbstractButton okButton;	
	private ReportBugSheet panel;
	private final OnlineResource r;

	public ReportBugDialog(JFrame owner, OnlineResource r) 
	{
		super(owner, lang.get("forge.bug.title", new String[] {r.getName()}), WIDTH, HEIGHT, false);
		// r is assigned before the content panel is built because the sheet reads the resource's
		// name, ID and author when it submits.
		this.r = r;
		add(createContentPanel(), BorderLayout.CENTER);
		setVisible(true);
	}
	
	@Override
	public JComponent createContentPanel() 
	{
		// okButton must be non-null here, since the sheet disables it in its constructor and
		// re-enables it as the fields change.
		panel = new ReportBugSheet(okButton, r);
		return panel;
	}

	@Override
	public JPanel createButtonPanel() 
	{		
		/*=================================*
		 * Initialization
		 *=================================*/
		
		okButton = new GroupButton(0);		
		JButton cancelButton = new GroupButton(0);
		
		/*=================================*
		 * Actions
		 *=================================*/
		
		okButton.setAction(new AbstractAction(lang.get("globals.submit"))
		{
			public void actionPerformed(ActionEvent e) 
			{
				// The upload finishes before the dialog hides, and the sheet shows its own success
				// or failure message.
				panel.submit();
				setVisible(false);
			}
		});
		
		cancelButton.setAction(new AbstractAction(lang.get("globals.cancel"))
		{
			public void actionPerformed(ActionEvent e) 
			{
				cancel();
			}
		});	
		
		/*=================================*
		 * Layout
		 *=================================*/
		
		return ButtonBarFactory.createButtonBar(this, new AbstractButton[] 
		{
			okButton,
			cancelButton
		}, 
		0);
	}
	
	@Override
	public void cancel()
	{
		setVisible(false);
	}
}
