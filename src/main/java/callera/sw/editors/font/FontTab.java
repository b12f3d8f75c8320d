/*
 * Shows one font in an editor tab: a title bar with the font name and page buttons on top, and a
 * centre area that holds one page at a time. The constructor builds the outline and property
 * pages. The title bar and centre area are added in a deferred Swing task. Building the title bar
 * also creates the page buttons and shows the first page. Every page switch replaces the centre
 * content and rebuilds the application's Edit and View menus. The model's prerendered flag decides
 * whether the outline page or the bitmap page counts as the main page, for showing, saving and
 * menus alike.
 */
package callera.sw.editors.font;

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

import callera.sw.SW;
import callera.sw.app.Menu;
import callera.sw.app.doc.AbstractEditor;
import callera.sw.app.doc.AbstractEditorComponent;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.data.EditableFont;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Fonts;
import callera.sw.util.UI;
import callera.sw.util.comp.TabGroupButton;
import callera.sw.util.comp.TabGroupButton2;

public class FontTab extends JPanel implements AbstractEditorComponent, ActionListener
{
	private static final LanguagePack lang = LanguagePack.get();

	/**
	 * Stays null until init is called by the owning editor.
	 */
	private FontEditor editor;
	private final CalleraDoc doc;

	private TabGroupButton main;
		
	private TabGroupButton properties;

	private TabGroupButton2 refresh;
	private TabGroupButton2 switchMode;
	
	private TitlePanel titlePanel;
	
	/**
	 * Host for exactly one page; switchToPage empties it and adds the new page as its only child.
	 */
	private final JPanel currView;

	private final FontPage mainPage;
	
	/**
	 * Null until switchToPrerendered builds it, so flipToMain checks for null before showing it.
	 */
	private BitmapFontPage altMainPage;
	
	private final PropertyPage propertyPage;
	
	private final EditableFont model;
	
	public FontTab(CalleraDoc doc, EditableFont font)
	{
		super();
		
		model = font;
		this.doc = doc;
		
		currView = new JPanel();
		currView.setLayout(new BorderLayout());
		currView.setOpaque(false);

		//View
		setLayout(new BorderLayout());
		
		propertyPage = new PropertyPage(this, font);
		mainPage = new FontPage(this, font);
		
		// Adding the title panel is deferred, so titlePanel, the page buttons and the first page
		// switch only exist once this task has run. The TitlePanel constructor calls
		// createTabPanel, which calls flipToMain and switchToPage, so currView and both pages must
		// already be assigned above.
		SwingUtilities.invokeLater(new Runnable()
		{			
			@Override
			public void run() 
			{
				add(currView, BorderLayout.CENTER);
				add(titlePanel = new TitlePanel(font.getName()), BorderLayout.NORTH);
			}			
		});
	}
	
	public void init(AbstractEditor editor)
	{
		// The cast throws ClassCastException if the editor is not a FontEditor.
		this.editor = (FontEditor) editor;
	}
	
	public JPanel createTabPanel()
	{
		JPanel panel = new JPanel();
		panel.setOpaque(false);
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		
		panel.setBorder(BorderFactory.createEmptyBorder(4, 0, 6, 0));
		
		// Main and Properties are both built against this group, so selecting one button should
		// clear the other.
		ButtonGroup group = new ButtonGroup();		
		
		panel.add(main = UI.addButton(1, lang.get("font.top.main"), panel, group));
		panel.add(properties = UI.addButton(3, lang.get("font.top.properties"), panel, group));
		
		panel.add(Box.createHorizontalGlue());
		
		// Created but not added to the panel
		refresh = new TabGroupButton2(0, lang.get("font.top.refresh"));
		refresh.switchToGreenTheme();
		
		panel.add(switchMode = new TabGroupButton2(0, lang.get("font.top.switch")));
		switchMode.switchToGreenTheme();
		
		panel.add(Box.createHorizontalStrut(10));
		
		main.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				switchToMain();
			}		
		});
		
		properties.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				switchToProperty();
			}		
		});
		
		switchMode.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				switchToPrerendered();
			}		
		});
		
		// If the font is already prerendered, this call does nothing because altMainPage is still
		// null. The next block then builds the bitmap page and shows it.
		flipToMain();
		
		if(model.isPrerendered())
		{
			switchToPrerendered();
		}
		
		return panel;
	}
	
	public void switchToPrerendered()
	{
		// Hiding the button makes the switch one-way from the UI; nothing here turns the
		// prerendered flag back off.
		switchMode.setVisible(false);
		altMainPage = new BitmapFontPage(this, model);
		// The flag is set before flipToMain so that it, switchToMain, save and mountMenu all pick
		// the bitmap page.
		model.setPrerendered(true);
		flipToMain();
	}
			
	public void switchToMain()
	{
		if(model.isPrerendered())
		{
			switchToPage(altMainPage);
		}
		
		else
		{
			switchToPage(mainPage);
		}
	}
	
	public void switchToProperty()
	{
		switchToPage(propertyPage);
	}
	
	/**
	 * Menus are rebuilt on every switch. The old Edit items are removed before the main page
	 * mounts its own. The View menu is refilled with the application's items before this tab adds
	 * its page shortcuts.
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
	
	private final class TitlePanel extends PaintPanel 
	{
		public JLabel nameLabel;

		public TitlePanel(String name)
		{
			setVertical(true);
			
			setStartColor(Theme.COMMAND_BAR_START);
			setEndColor(Theme.COMMAND_BAR_END);

			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			setPreferredSize(new Dimension(1, 35));
			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0), 
					BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.BORDER_COLOR)));

			nameLabel = HudWidgetFactory.createHudLabel(name);
			nameLabel.setForeground(Theme.TEXT_COLOR);
			nameLabel.setFont(Fonts.getTitleBoldFont());

			add(Box.createHorizontalStrut(6));
			add(nameLabel);

			add(Box.createHorizontalGlue());

			// Building the tab panel here runs flipToMain, so the first page is shown as the title
			// bar is built.
			JPanel tabPanel = createTabPanel();
			add(tabPanel);
		}
	}

	@Override
	public CalleraDoc getDocument()
	{
		return doc;
	}
	
	@Override
	public AbstractEditor getEditor()
	{
		return editor;
	}
	
	@Override
	public void save(boolean saveToMemory)
	{
		// Only the main page for the current mode is saved; the property page is always saved.
		if(model.isPrerendered())
		{
			altMainPage.save();
		}
		
		else
		{
			mainPage.save();
		}
		
		propertyPage.save();
	}
	
	@Override
	public void mountMenu(JMenu editMenu)
	{
		// The menu comes from the main page for the current mode, even while the property page is
		// showing.
		if(model.isPrerendered())
		{
			altMainPage.mountMenu(editMenu);
		}
		
		else
		{
			mainPage.mountMenu(editMenu);
		}
	}
	
	@Override
	public void mountViewMenu(JMenu viewMenu)
	{		
		// Ctrl/Cmd-1 and 2 go through actionPerformed, which matches each item's text as its
		// action command.
		createMenuItem(lang.get("font.view.main"), KeyEvent.VK_1, viewMenu);
		createMenuItem(lang.get("font.view.props"), KeyEvent.VK_2, viewMenu);
	}	
	
	private void createMenuItem(String text, int code, JMenu menu)
	{
		JMenuItem menuItem = new JMenuItem(text);
		Menu.setAccelerator(menuItem, code, false);
		menuItem.addActionListener(this);
		menu.add(menuItem);
	}
	
	public void actionPerformed(ActionEvent e)
	{
		String command = e.getActionCommand();
		
		// A JMenuItem without an explicit action command reports its text, so the localized label
		// is the key here.
		if(command.equals(lang.get("font.view.main")))
		{
			main.setSelected(true);
			switchToMain();
		}
		
		else if(command.equals(lang.get("font.view.props")))
		{
			properties.setSelected(true);
			flipToProps();
		}
	}
	
	/**
	 * This touches titlePanel, so it must run after the deferred task in the constructor has
	 * created it.
	 */
	public void rename(String newName)
	{
		model.setName(newName);
		SW.get().getWorkspace().refreshCurrentTab();
		getDocument().markAsDirty();
		titlePanel.nameLabel.setText(newName);
	}
	
	/**
	 * Selects the Main button and shows the mode's main page, but only once that page exists;
	 * otherwise nothing happens.
	 */
	public void flipToMain()
	{
		if(model.isPrerendered())
		{
			if(altMainPage != null)
			{
				main.setSelected(true);
				switchToMain();
			}
		}
		
		else
		{
			if(mainPage != null)
			{
				main.setSelected(true);
				switchToMain();
			}
		}
	}
	
	public void close()
	{
		
	}

	public void flipToProps()
	{
		properties.setSelected(true);
		switchToProperty();
	}

	public String exportState() 
	{
		// The state is "main" or "props", judged from which page button is selected.
		return main.isSelected() ? "main" : "props";
	} 
	
	public void importState(String state)
	{
		// Any string other than "main" opens the property page; a null state throws
		// NullPointerException.
		if(state.equals("main"))
		{
			flipToMain();
		}
		
		else
		{
			flipToProps();
		}
	}
}
