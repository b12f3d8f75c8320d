/*
 * Lets the user pick one snippet from a SnippetPage shown inside a dialog and keeps that pick for
 * the caller. The constructor builds an actor or scene page, hands this dialog to it and shows
 * itself straight away. The Choose button runs ok(), which stores the page's selection in chosen.
 * Cancel clears chosen. The caller then reads getResult(). The OK button exists only after
 * createButtonPanel has run, so enableButton and disableButton depend on that.
 */
package callera.sw.editors.behavior;

import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import callera.core.engine.snippet.ISnippet;
import callera.sw.SW;
import callera.sw.app.App;
import callera.sw.app.center.snippet.SnippetPage;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.dg.CalleraDialog;

@SuppressWarnings("serial")
public final class SnippetChooser extends CalleraDialog implements ActionListener 
{	
	private static final LanguagePack lang = LanguagePack.get();
	
	private static final int WIDTH = 970;
	private static final int HEIGHT = 590;
	
	private SnippetPage normalPage;
	private JButton okButton;
	
	private ISnippet chosen;	
	
	/**
	 * isActor picks between the ACTOR and SCENE kinds of page; both are built with the same true
	 * flag.
	 */
	public SnippetChooser(boolean isActor)
	{		
		super(SW.get(), lang.get("actor.snippets"), WIDTH, HEIGHT, false);	
			
		if(!Util.isMacOSX())
		{
			setBackground(Theme.EDITOR_BG_COLOR);
		}
		
		if(isActor)
		{
			normalPage = new SnippetPage(SnippetPage.Type.ACTOR, true);
		}
		
		else
		{
			normalPage = new SnippetPage(SnippetPage.Type.SCENE, true);
		}
		
		JPanel wrapper = new JPanel();
		wrapper.setOpaque(false);
		wrapper.setLayout(new BorderLayout());
		
		add(wrapper, BorderLayout.CENTER);
			
		wrapper.add(normalPage, BorderLayout.CENTER);
		
		// The page gets this dialog only after it has been placed in the wrapper.
		normalPage.mountSnippetChooser(this);
		
		setVisible(true);
	}
	
	@Override
	public JPanel createContentPanel()
	{		
		return new JPanel();
	}
	
	public JPanel createTopBar()
	{
		// Both buttons share one ButtonGroup, so only one can be selected at a time; the "normal"
		// one starts selected.
		PaintPanel buttonPanel = UI.createLightButtonPanel1();
		ButtonGroup group = new ButtonGroup();
				
		AbstractButton b;
		
		b = UI.addMacPreferencesButton
		(
			"behavior.choose.normal", buttonPanel, group, 
			"res/dialogs/behavior/choose-normal.png", this
		);
		b.setSelected(true);
		
		UI.addMacPreferencesButton
		(
			"behavior.choose.online", buttonPanel, group, 
			"res/dialogs/behavior/choose-online.png", this
		);
		
		return buttonPanel;
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
	}	
	
	@Override
	public JPanel createButtonPanel()
	{
		// Kept in a field so that enableButton and disableButton can switch it later.
		okButton = new GroupButton(SwingConstants.CENTER);
		okButton.setAction(new AbstractAction(lang.get("globals.choose"))
		{	
			public void actionPerformed(ActionEvent e)
			{
				ok();
				setVisible(false);
			}
		});
			
		AbstractButton cancelButton = new GroupButton(SwingConstants.CENTER);
		cancelButton.setAction(new AbstractAction(lang.get("globals.cancel"))
		{
			public void actionPerformed(ActionEvent e)
			{
				cancel();
			}
		});	
		
		return ButtonBarFactory.createButtonBar(this, new AbstractButton[]{okButton, cancelButton}, SwingConstants.CENTER);
	}
	
	@Override
	public void cancel()
	{
		// Clearing chosen makes getResult return null whenever the dialog is dismissed this way.
		chosen = null;			
		setVisible(false);
	}
	
	public ISnippet getResult()
	{
		return chosen;
	}	
	
	public void enableButton()
	{
		okButton.setEnabled(true);
	}
	
	public void disableButton()
	{
		okButton.setEnabled(false);
	}
	
	public void ok()
	{
		// A File selection is first handed to App.dropInResource; the page's selected value is
		// then read as the chosen snippet.
		if(normalPage.getList().getSelectedValue() instanceof File)
		{
			App.dropInResource((File) normalPage.getList().getSelectedValue(), false);
		}
	
		// The page's value must be an ISnippet or null for this cast to work.
		chosen = (ISnippet) normalPage.getSelectedValue();
		setVisible(false);
	}	
	
	@Override
	public void dispose()
	{
		// The page is disposed first, then the references are dropped; getResult returns null
		// after this.
		normalPage.dispose();
		
		okButton = null;
		normalPage = null;		
		
		chosen = null;				
		
		super.dispose();
	}
}
