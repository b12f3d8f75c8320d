/*
 * Builds the editor tab for one background resource. A gradient title bar shows the resource name,
 * two grouped toggle buttons that swap a main page or a property page into a shared center panel,
 * and an attach button that adds the background to a scene the user picks. Every page switch
 * rebuilds the application's Edit and View menus, and the View menu gets two accelerated items
 * that call back into actionPerformed. The visible page is exported and imported as the string
 * "main" or "props". close disposes both pages and the model's scaled images, then nulls those
 * fields.
 */
package callera.sw.editors.background;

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

import callera.core.lib.AbstractResource;
import callera.core.lib.scene.SceneModel;
import callera.sw.SW;
import callera.sw.app.App;
import callera.sw.app.Menu;
import callera.sw.app.TaskManager;
import callera.sw.app.callbacks.AppCallback;
import callera.sw.app.doc.AbstractEditor;
import callera.sw.app.doc.AbstractEditorComponent;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.data.EditableBackground;
import callera.sw.editors.scene.SceneEditor;
import callera.sw.editors.scene.SceneTab;
import callera.sw.editors.snippet.vars.SceneChooser;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Fonts;
import callera.sw.util.UI;
import callera.sw.util.comp.TabGroupButton;
import callera.sw.util.comp.TabGroupButton2;

@SuppressWarnings("serial")
public class BackgroundTab extends JPanel implements AbstractEditorComponent, ActionListener
{
	private static final LanguagePack lang = LanguagePack.get();
		
	private BackgroundEditor editor;
	private final CalleraDoc doc;	
	
	private TabGroupButton main;
	private TabGroupButton properties;
	
	private TabGroupButton2 attach; 
	
	private TitlePanel titlePanel;
	private final JPanel currView;
	private BackgroundPage mainPage;
	private PropertyPage propertyPage;
		
	private EditableBackground model;
	
	public BackgroundTab(CalleraDoc doc, final EditableBackground b)
	{
		this.model = b;
		this.doc = doc;
		
		// Scaled images are loaded up front; close releases them through
		// model.getAnimation().disposeScales().
		model.loadScaledImages();
		
		currView = new JPanel();
		currView.setLayout(new BorderLayout());
		currView.setOpaque(false);
		
		setLayout(new BorderLayout());
		
		propertyPage = new PropertyPage(this, b);		
		mainPage = new BackgroundPage(this, b);
		
		// Adding the children is deferred to a later event-dispatch turn. TitlePanel builds the
		// tab buttons and calls flipToMain, so both pages must already exist. Until this runs,
		// titlePanel is null and rename would throw.
		SwingUtilities.invokeLater(new Runnable()
		{ 		
			public void run() 
			{ 									
				add(currView, BorderLayout.CENTER);
				add(titlePanel = new TitlePanel(b.getName()), BorderLayout.NORTH);
			}
		});
	}
	
	@Override
	public void init(AbstractEditor editor)
	{	
		// The editor must be a BackgroundEditor, or this cast throws ClassCastException.
		this.editor = (BackgroundEditor) editor;
	}
	
	public JPanel createTabPanel() 
	{
		JPanel panel = new JPanel();
		panel.setOpaque(false);
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(4, 0, 6, 0));
		
		// The group makes main and properties mutually exclusive, which lets exportState decide
		// the page from main.isSelected alone.
		ButtonGroup group = new ButtonGroup();
		
		panel.add(main = UI.addButton(1, lang.get("bg.top.main"), panel, group));
		panel.add(properties = UI.addButton(3, lang.get("bg.top.properties"), panel, group));
				
		panel.add(Box.createHorizontalGlue());
		
		// The attach button stays outside the group, so pressing it never changes which page is
		// selected.
		panel.add(attach = UI.addButton2(0, lang.get("bg.top.attach"), panel));
		attach.switchToGreenTheme();
		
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
				switchToProperty();
			}			
		});
		
		attach.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) 
			{
				attach(model);
			}			
		});
		
		// Selecting main here also mounts the menus for the first time, because switchToPage
		// rebuilds them.
		flipToMain();			
		
		return panel;
	}
	
	/**
	 * The chooser is wrapped in preShowDialog and postShowDialog. If no scene is chosen, nothing
	 * happens. Otherwise the scene is opened, and the callback adds the background once opening
	 * finishes.
	 */
	public static void attach(EditableBackground bg)
	{					
		TaskManager.preShowDialog();
		SceneModel scene = chooseScene();
		
		if(scene != null)
		{			
			SW.get().getWorkspace().openResource(scene, false, new AttachCallback(bg, scene, SW.get().getApp()));
		}
		
		TaskManager.postShowDialog();		
	}
	
	private static final class AttachCallback extends AppCallback
	{
		private final AbstractResource r;
		private final EditableBackground model;
		
		public AttachCallback(EditableBackground model, AbstractResource r, App app)
		{
			super(app);
			this.r = r;
			this.model = model;
		}
		
		@Override
		public void callWhenDone(boolean status)
		{
			// The status flag is ignored. The background is added only if the workspace now holds
			// a document for the scene, and the cast chain assumes a scene editor and tab.
			SceneModel scene = (SceneModel) r; 
			CalleraDoc doc = SW.get().getWorkspace().getDocumentForResource(scene);
		
			if(doc != null)
			{
				SceneEditor editor = (SceneEditor) doc.getResourceEditor();
				SceneTab tab = (SceneTab) editor.getEditorComponent();	
				tab.getCanvas().getModel().addBackground(model);
			}
		}		
	};	
	
	private static SceneModel chooseScene()
	{
		// The chosen scene is read before dispose, so the result survives the dialog being torn
		// down.
		SceneChooser chooser = new SceneChooser(null);
		SceneModel result = chooser.getChosenScene();		
		chooser.dispose();
		return result;
	}
	
	public void switchToMain()
	{
		switchToPage(mainPage);
	}	
	
	public void switchToProperty()
	{
		switchToPage(propertyPage);
	}
	
	public void switchToPage(JPanel page)
	{
		// removeAll and add change the layout without repainting it, so revalidate and repaint are
		// needed for the new page to appear.
		currView.removeAll();
		currView.add(page, BorderLayout.CENTER);
		currView.revalidate();
		currView.repaint();
		
		// Each menu is unmounted before this tab's entries are added. The View menu is also
		// repopulated first, so repeated switches don't stack duplicate items.
		SW.get().getApp().unmountEditMenu();
		mountMenu(SW.get().getApp().getEditMenu());

		SW.get().getApp().unmountViewMenu();
		SW.get().getApp().populateViewMenu(SW.get().getApp().getViewMenu());
		mountViewMenu(SW.get().getApp().getViewMenu());
	}	
	
	@SuppressWarnings("serial")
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
			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0), BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.BORDER_COLOR)));
			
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
		mainPage.save();		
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
		editMenu.addSeparator();
		
		createMenuItem(lang.get("font.view.main"), KeyEvent.VK_1, editMenu);
		createMenuItem(lang.get("font.view.props"), KeyEvent.VK_2, editMenu);
	}
	
	private void createMenuItem(String text, int code, JMenu editMenu)
	{
		JMenuItem m = new JMenuItem(text);
		Menu.setAccelerator(m, code, false);
		// Both items share this tab as their listener. actionPerformed tells them apart by their
		// localized text, which serves as the action command.
		m.addActionListener(this);
		editMenu.add(m);		
	}
	
	@Override
	public void actionPerformed(ActionEvent e) 
	{
		String s = e.getActionCommand();
		
		// The menu path selects the matching button first, so the toggle group stays in step with
		// the page shown.
		if(s.equals(lang.get("font.view.main")))
		{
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
	 * The name is stored in the model before the workspace tab refreshes and the document is
	 * marked dirty, so both see the new name.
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
		// After close, mainPage is null, so this does nothing.
		if(mainPage != null)
		{
			main.setSelected(true);
			switchToMain();
		}
	}
	
	@Override
	public void close() 
	{ 
		// The pages are disposed before the model's scales are freed, then all three references
		// are cleared.
		removeAll();
		mainPage.dispose();
		propertyPage.dispose();
		
		model.getAnimation().disposeScales();
		model = null;

		mainPage = null;
		propertyPage = null;
	}
	
	public void flipToProps()
	{
		properties.setSelected(true);
		switchToProperty();
	}
	
	@Override
	public String exportState()
	{
		return (main.isSelected() ? "main" : "props");
	}
	
	@Override
	public void importState(String state)
	{
		// Any state other than "main", including unknown strings, opens the property page. A null
		// state throws NullPointerException.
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
