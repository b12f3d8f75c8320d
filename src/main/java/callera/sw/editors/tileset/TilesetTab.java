/*
 * Shows one EditableTileset in a tab that swaps a tileset page and a property page inside a
 * central panel. The constructor loads the model's scaled images and builds both pages, then
 * defers layout and the title bar to the event queue. The title bar creates the two toggle buttons
 * through createTabPanel, which starts on the main page. Each page switch rebuilds the
 * application's edit and view menus. The title buttons and the view-menu items lead to the same
 * switch methods. exportState and importState save and restore which button is selected, and close
 * releases the scaled images.
 */
package callera.sw.editors.tileset;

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
import callera.sw.data.EditableTileset;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Fonts;
import callera.sw.util.UI;
import callera.sw.util.comp.TabGroupButton;

//Contains the Properties and Tiles editors give ways to view aspects of a
//Tileset.
public class TilesetTab extends JPanel implements AbstractEditorComponent, ActionListener
{
	private static final LanguagePack lang = LanguagePack.get();
	
	private TilesetEditor editor;
	private final CalleraDoc doc;
	
	private TabGroupButton main, properties;
	private TitlePanel titlePanel;
	
	/**
	 * Holds exactly one page at a time, because switchToPage empties it before adding the new
	 * page.
	 */
	private final JPanel currView;
	
	//These contain the Swing GUI components.
	private final TilesetPage mainPage;
	private final PropertyPage propertyPage;
	
	private final EditableTileset model;
	
	private boolean closeAfterOpening;
	
	public TilesetTab(CalleraDoc doc, EditableTileset t)
	{
		model = t;
		this.doc = doc;
		// Paired with disposeScaledImages in close, which is the only release of these images
		// here.
		model.loadScaledImages();
		
		currView = new JPanel();
		currView.setLayout(new BorderLayout());
		currView.setOpaque(false);
		
		mainPage = new TilesetPage(this, t);
		propertyPage = new PropertyPage(this, t);
		
		// Layout, title panel and buttons are built later on the event thread. Until this runs,
		// main, properties and titlePanel are null, so anything that reads them must wait.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				setLayout(new BorderLayout());
				add(currView, BorderLayout.CENTER);
				
				add(titlePanel = new TitlePanel(model.getName()), BorderLayout.NORTH);

				// Runs after the title panel is built, so the document is marked clean once the
				// tab's setup is done.
				doc.markAsClean();
				
				// A frames-across value of -1 is taken as a tileset with no sheet layout yet: both
				// frame counts are zeroed before the main page's sheet import runs.
				if(t.getFramesAcross() == -1)
				{
					t.setFramesAcross(0);
					t.setFramesDown(0);
					mainPage.importSheet(true);
				}
			}
		});	
	}
	
	public boolean closeAfterOpen()
	{
		return closeAfterOpening;
	}
	
	@Override
	public void init(AbstractEditor ew)
	{
		this.editor = (TilesetEditor) ew;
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
		// saveToMemory is not consulted; only the property page writes back.
		propertyPage.save();
	}

	@Override
	public void mountMenu(JMenu editMenu)
	{
		mainPage.mountMenu(editMenu);
	}
	
	@Override
	public void mountViewMenu(JMenu editMenu)
	{
		// The localized labels also serve as action commands, which actionPerformed matches
		// against the same language keys.
		editMenu.addSeparator();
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
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		String s = e.getActionCommand();
		
		// Matching is by label text, so the two view labels must stay distinct in every language
		// pack.
		if(s.equals(lang.get("font.view.main")))
		{
			// The button is selected first so that exportState, which reads main.isSelected(),
			// agrees with the page shown.
			main.setSelected(true);
			switchToMain();
		}
		else if(s.equals(lang.get("font.view.props")))
		{
			properties.setSelected(true);
			flipToProps();
		}		
	}
	
	/**
	 * Called from the TitlePanel constructor. It assigns main and properties, and the ButtonGroup
	 * keeps only one of them selected. flipToMain at the end also mounts the menus for the first
	 * time.
	 */
	public JPanel createTabPanel()
	{
		JPanel panel = new JPanel();
		panel.setOpaque(false);
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(4, 0, 6, 0));
		
		ButtonGroup group = new ButtonGroup();
		
		panel.add(main = UI.addButton(1, lang.get("tset.top.tileset"), panel, group));
		panel.add(properties = UI.addButton(3, lang.get("tset.top.properties"), panel, group));
				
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
		
		//Flip to Tiles Editor by default
		flipToMain();
		
		return panel;
	}
	
	public void switchToMain()
	{
		switchToPage(mainPage);
	}
	
	public void switchToProperty()
	{
		switchToPage(propertyPage);
	}
	
	/**
	 * revalidate and repaint are needed after removeAll/add for the swap to appear. The edit menu
	 * is always refilled from mainPage, whichever page is shown. The view menu is cleared,
	 * refilled by the application, and then gets this tab's two items appended.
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
	
	/**
	 * Not static, because its constructor calls the outer tab's createTabPanel. It is a gradient
	 * bar with the name on the left and the tab buttons centred between two glues.
	 */
	private final class TitlePanel extends PaintPanel
	{	
		public JLabel nameLabel;
		
		public TitlePanel(String name)
		{
			setVertical(true);
			setStartColor(Theme.COMMAND_BAR_START);
			setEndColor(Theme.COMMAND_BAR_END);
			
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));	
			// In BorderLayout.NORTH the width is stretched, so only the 35-pixel height takes
			// effect.
			setPreferredSize(new Dimension(1, 35));
			setBorder(
					BorderFactory.createCompoundBorder(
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
			add(Box.createHorizontalGlue());
			add(Box.createHorizontalStrut(8));
		}
		
	}
	
	/**
	 * Needs titlePanel, so it must run after the deferred setup. The workspace tab is refreshed
	 * and the document is marked dirty before the title label changes.
	 */
	public void rename(String newName)
	{
		model.setName(newName);
		SW.get().getWorkspace().refreshCurrentTab();
        getDocument().markAsDirty();
		titlePanel.nameLabel.setText(newName);
	}
	
	public void flipToMain()
	{
		if(mainPage != null)
		{
			main.setSelected(true);
			switchToMain();
		}
	}
	
	@Override
	public void close()
	{
		model.disposeScaledImages();
	}

	public void flipToProps()
	{
		properties.setSelected(true);
		switchToProperty();
	}
	
	@Override
	public String exportState() 
	{
		// Any state other than a selected main button is reported as "props".
		return (main.isSelected()) ? "main" : "props";
	}

	@Override
	public void importState(String state) 
	{
		// Any string other than "main", including an unknown one, shows the properties page; a
		// null state throws NullPointerException.
		if(state.equals("main"))
		{
			flipToMain();
		}
		//Use properties as default
		else
		{
			flipToProps();
		}
	}
}
