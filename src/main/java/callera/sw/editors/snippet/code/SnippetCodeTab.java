/*
 * Shows a snippet's code page: a title bar with the snippet name and page buttons above a content
 * area holding a SnippetPanel. Text retrieval, saving and Edit menu items are passed through to
 * that panel. Each page switch rebuilds the application's Edit and View menus. The properties
 * dialog opens from a title bar button or a View menu shortcut. The title bar is built later on
 * the Swing event thread, so the button fields stay null until that deferred task runs.
 */
package callera.sw.editors.snippet.code;

import com.explodingpixels.macwidgets.HudWidgetFactory;
import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

import callera.core.engine.snippet.ISnippet;
import callera.sw.SW;
import callera.sw.app.Menu;
import callera.sw.app.TaskManager;
import callera.sw.app.doc.AbstractEditor;
import callera.sw.app.doc.AbstractEditorComponent;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.editors.snippet.SnippetDesignTab;
import callera.sw.editors.snippet.SnippetPropertiesDialog;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Fonts;
import callera.sw.util.UI;
import callera.sw.util.comp.TabGroupButton;
import callera.sw.util.comp.TabGroupButton2;

public class SnippetCodeTab extends JPanel implements AbstractEditorComponent, ActionListener
{	
	private static final LanguagePack lang = LanguagePack.get();
	
	private SnippetCodeEditor editor;
	private CalleraDoc doc;	
	private SnippetPanel sd;	
	private ISnippet model;

	//buttons
	private TabGroupButton main;	
	private TabGroupButton2 properties;		
	private TabGroupButton2 attach;
	
	/**
	 * Holds whichever page is showing; switchToPage swaps its single child.
	 */
	private JPanel currView;
		
	public SnippetCodeTab(CalleraDoc doc, ISnippet snip)
	{	
		this.doc = doc;
		model = snip;
		
		currView = new JPanel();
		currView.setLayout(new BorderLayout());
		currView.setOpaque(false);
		
		setLayout(new BorderLayout());
		
		// The snippet's stored user data is passed in as the panel's starting content.
		sd = new SnippetPanel(this, snip, snip.getUserData());
		
		// The title bar and first page are added in a later event-thread task. createTabPanel runs
		// inside TitlePanel's constructor and assigns main, properties and attach, so those fields
		// are null until this task runs.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{						
				SnippetCodeTab.this.add(new TitlePanel(snip.getName()), BorderLayout.NORTH);
				SnippetCodeTab.this.add(currView, BorderLayout.CENTER);
				switchToMain();
			}
		});		
	}
		
	public void init(AbstractEditor editor)
	{		
		this.editor = (SnippetCodeEditor) editor;
	}
		
	public RSyntaxTextArea getCodeEditor()
	{
		return sd.getCodeEditor();
	}
	
	public CalleraDoc getDocument()
	{		
		return doc;
	}
	
	public AbstractEditor getEditor()
	{
		return editor;
	}
	
	public void save(boolean saveToMemory)
	{				
		String s = sd.getText();
		// The editor text is written back to the model before the variables pane is refreshed, so
		// the refresh works from the saved text.
		model.setUserData(s);	
		
		sd.refreshVariablesPane();
	}
	
	public String getSource()
	{
		return sd.getText();
	}
	
	public void mountMenu(JMenu editMenu)
	{
		sd.mountMenu(editMenu);
	}
	
	public void mountViewMenu(JMenu editMenu)
	{
		editMenu.addSeparator();
		
		// The localized text is also the item's action command, which actionPerformed compares
		// against the same keys.
		createMenuItem(lang.get("font.view.main"), KeyEvent.VK_1, editMenu);
		createMenuItem(lang.get("font.view.props"), KeyEvent.VK_2, editMenu);
	}
	
	private void createMenuItem(String text, int code, JMenu editMenu)
	{
		JMenuItem m = new JMenuItem(text);
		Menu.setAccelerator(m, code, false);
		
		m.addActionListener(this);
		editMenu.add(m);
	}
	
	/**
	 * Handles only the View menu items from createMenuItem, told apart by their text. Selecting
	 * main first keeps the title bar button in step with the page the menu shows.
	 */
	public void actionPerformed(ActionEvent e)
	{
		String s = e.getActionCommand();
		
		if(s.equals(lang.get("font.view.main")))
		{
			main.setSelected(true);
			switchToMain();
		}		
		
		else if(s.equals(lang.get("font.view.props")))
		{
			editProperties();
		}		
	}
	
	public String exportState()
	{
		return "";
	}
	
	public void importState(String state)
	{
	}
	
	public void close()
	{
		removeAll();
		currView.removeAll();
		sd.close();
		editor.dispose();
		
		// Each button is taken to have one listener, the one added in createTabPanel, found at
		// index 0.
		main.removeActionListener(main.getActionListeners()[0]);
		properties.removeActionListener(properties.getActionListeners()[0]);
		// attach exists only for non-arbitrary snippets, matching the condition under which
		// createTabPanel created it.
		if (model != null && !model.isArbitrary())
			attach.removeActionListener(attach.getActionListeners()[0]);
		
		sd = null;
		doc = null;
		model = null;
		editor = null;
		currView = null;
	}
	
	private final class TitlePanel extends PaintPanel
	{
		public JLabel nameLabel;		
				
		public TitlePanel(String name)
		{
			setVertical(true);
			setStartColor(Theme.COMMAND_BAR_START);
			setEndColor(Theme.COMMAND_BAR_END.brighter());
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			// Under BorderLayout.NORTH the width is stretched to fill, so only the 35-pixel height
			// takes effect.
			setPreferredSize(new Dimension(1, 35));
			setBorder(BorderFactory.createCompoundBorder
			(
				BorderFactory.createEmptyBorder(2, 0, 0, 0),				
				BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.BORDER_COLOR)
			));
			
			nameLabel = HudWidgetFactory.createHudLabel(name);
			nameLabel.setForeground(Theme.TEXT_COLOR);
			nameLabel.setFont(Fonts.getTitleBoldFont());
			add(Box.createHorizontalStrut(6));	
			add(nameLabel);	
			add(Box.createHorizontalGlue());
			
			JPanel tabPanel = createTabPanel();
			
			add(tabPanel);		
			add(Box.createHorizontalStrut(8));			
		}			
	}
	
	public JPanel createTabPanel()
	{
		JPanel panel = new JPanel();
		panel.setOpaque(false);
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(4,0,6,0));
				
		ButtonGroup group = new ButtonGroup();		
		
		////////////////////////////////////////////////////////////////
		
		panel.add(main = UI.addButton(1, lang.get("snip.page.main"), panel, group));
		panel.add(properties = UI.addButton2(3, lang.get("snip.page.properties"), panel, group));
		panel.add(Box.createHorizontalGlue());

		// Scene-specific snippets still get an attach button and listener, but the next check
		// leaves it off the panel.
		if(!model.isArbitrary())
		{
			attach = UI.addButton2(0, lang.get("snip.page.attach", new String[] {(model.isActor() ? lang.get("library.actor") : lang.get("library.scene"))}), panel, group);
			attach.switchToGreenTheme();
		}
		
		if(!model.isSceneSpecific() && !model.isArbitrary())
		{
			panel.add(attach);
		}
			
		////////////////////////////////////////////////////////////////
		
		main.addActionListener(new ActionListener()
		{	
			public void actionPerformed(ActionEvent e)
			{				
				switchToMain();
			}
		});
		
		properties.addActionListener(new ActionListener()
		{	
			public void actionPerformed(ActionEvent e)
			{				
				editProperties();
			}
		});

		if(!model.isArbitrary())
		{
			attach.addActionListener(new ActionListener()
			{	
				public void actionPerformed(ActionEvent e)
				{		
					SnippetDesignTab.attach(model);
				}
			});
		}	
		
		/////////////////////////////////////////////////////////////////
		
		main.setSelected(true);
		
		return panel;
	}
	
	private void editProperties()
	{
		TaskManager.preShowDialog();
		
		SnippetPropertiesDialog dg = new SnippetPropertiesDialog(SW.get(), model);
			
		int result = dg.getResult();
		
		// Only a result of 0 refreshes the workspace tab and marks the document dirty; any other
		// result discards without changes.
		if(result == 0)
		{
			SW.get().getWorkspace().refreshCurrentTab();
			doc.markAsDirty();
		}
		
		// The dialog is disposed and postShowDialog called whatever the result, balancing the
		// preShowDialog call above.
		dg.dispose();
		TaskManager.postShowDialog();
	}
	
	/**
	 * Each page switch also rebuilds the menus. The old Edit items are removed before the panel's
	 * are mounted. The View menu is repopulated before this tab's items are appended, so the
	 * separator and view shortcuts end up last.
	 */
	public void switchToPage(JPanel page)
	{	
		currView.removeAll();
		currView.add(page, BorderLayout.CENTER);
		currView.revalidate();
		currView.repaint();
		
		SW.get().getApp().unmountEditMenu();
		mountMenu(SW.get().getApp().getEditMenu());
		
		SW.get().getApp().unmountViewMenu();
		SW.get().getApp().populateViewMenu(SW.get().getApp().getViewMenu());
		mountViewMenu(SW.get().getApp().getViewMenu());
	}
	
	public void switchToMain()
	{
		switchToPage(sd);
	}
}
