/*
 * Builds and runs the editor panel for one scene. The constructor creates the main canvas page, a
 * behavior page, a physics page and an events page that wraps a SnippetDesigner. It also looks up
 * or creates the scene's own event snippet. Title bar, tab buttons and bottom bar are added later
 * on the event thread. Each page switch goes through switchToPage, which swaps the centre view and
 * rebuilds the application's Edit and View menus from currPage. save and close walk all pages in a
 * fixed order, and close needs init(AbstractEditor) to have run first.
 */
package callera.sw.editors.scene;

import com.explodingpixels.macwidgets.HudWidgetFactory;
import com.jidesoft.docking.DockableHolderPanel;
import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import callera.core.engine.snippet.ISnippet;
import callera.core.lib.AbstractResource;
import callera.core.lib.Game;
import callera.core.lib.scene.SceneModel;
import callera.sw.SW;
import callera.sw.app.Menu;
import callera.sw.app.TaskManager;
import callera.sw.app.doc.AbstractEditor;
import callera.sw.app.doc.AbstractEditorComponent;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.app.modes.AppCapabilities;
import callera.sw.editors.game.GameSettingsDialog;
import callera.sw.editors.scene.dialogs.SceneProperties;
import callera.sw.editors.snippet.designer.Definition;
import callera.sw.editors.snippet.designer.SnippetDesigner;
import callera.sw.editors.snippet.designer.codebuilder.DesignModeCodeBuilder;
import callera.sw.io.write.resource.HXError;
import callera.sw.io.write.resource.SceneWriter;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;
import callera.sw.util.Fonts;
import callera.sw.util.Loader;
import callera.sw.util.UI;
import callera.sw.util.comp.TabGroupButton;
import callera.sw.util.comp.TabGroupButton2;

public final class SceneTab extends DockableHolderPanel implements AbstractEditorComponent, ActionListener
{
	private static final Logger log = Logger.getLogger(SceneTab.class);
	/**
	 * Shared localized strings; the same keys serve as menu labels and as the action commands that
	 * actionPerformed matches, so a key must resolve identically in both places.
	 */
	private static final LanguagePack lang = LanguagePack.get();

	/* ===================================================================== */
		
	private TabGroupButton main;
	/**
	 * The tab buttons are assigned only inside createTabPanel, which runs from the TitlePanel
	 * constructor on the event thread, so they are null until that deferred step has run.
	 */
	private TabGroupButton behavior;
	private TabGroupButton logic;
	private TabGroupButton2 properties;
	/**
	 * Stays null when atlases are disabled, because createTabPanel then never creates it;
	 * exportState checks for this.
	 */
	private TabGroupButton2 atlases;
	private TabGroupButton physics;
	private TabGroupButton2 testScene;	
	private TitlePanel titlePanel;
	
	/**
	 * Identity of the page now shown; mountMenu and mountViewMenu compare it with == against each
	 * page to choose which page-specific menu items to add.
	 */
	private JPanel currPage;
	private JPanel currView;
	private SceneMainPage mainPage;
	private SceneBehaviorPage behaviorPage;
	private PhysicsPage physicsPage;
	/**
	 * Shared with the main page, which receives it in its constructor; only switchToMain makes it
	 * visible.
	 */
	private BottomSceneBar bottomBar = new BottomSceneBar();

	private SceneEditor editor;
	
	/**
	 * The events page: the designer sits in CENTER, and setLogicBottomBar may place a bar in
	 * SOUTH.
	 */
	private JPanel sdWrapper;
	private SnippetDesigner sd;
	
	private CalleraDoc doc;
	private EditorSceneModel editorModel;
	/**
	 * The scene-specific events snippet; its ID is stored on the scene model so later openings
	 * find the same snippet.
	 */
	private ISnippet eventSnippet;
	
	/* ===================================================================== */
		
	public SceneTab(final CalleraDoc doc, SW parent, SceneModel model)
	{		
		super(parent);
		this.doc = doc;
		init(parent, model);
	}
	
	/**
	 * Casts to SceneEditor, so any other editor type throws ClassCastException; close calls
	 * editor.dispose(), so this must have run before close.
	 */
	public void init(AbstractEditor editor)
	{
		this.editor = (SceneEditor) editor;
		mainPage.init(editor);
	}
	
	private void init(final SW parent, final SceneModel model)
	{
		this.setLayout(new BorderLayout());
		
		currView = new JPanel();
		currView.setLayout(new BorderLayout());
		currView.setOpaque(false);
		
		// mainPage must be built first, since getCanvas reads from it; editorModel is then needed
		// by createSSEvent, which reads the scene ID from it.
		mainPage = new SceneMainPage(this, bottomBar, doc, parent, model);
		editorModel = getCanvas().getModel();
		
		// Lookup (or create) the scene specific event
		eventSnippet = Game.getGame().getSnippetList().get(model.getEventSnippetID());
		
		// A null lookup means the model's stored ID names no snippet in the game's list, for
		// example on first open.
		if(eventSnippet == null)
		{
			// Remove any unlinked scene specific snippets with this scene's name before creating a new one
			ISnippet oldCatch;
			
			// Removes every leftover snippet named SceneEvents_<sceneID>, such as SceneEvents_3
			// for scene 3, one per pass, because the new snippet reuses that class name; the loop
			// stops only once the name lookup returns null.
			while((oldCatch = Game.getGame().getSnippetWithName("SceneEvents_" + model.getID())) != null)
			{
				Game.getGame().getSnippetList().remove(oldCatch.getID());
			}
			
			eventSnippet = createSSEvent();
			// Links the new snippet to the scene so the lookup above succeeds next time.
			model.setEventSnippetID(eventSnippet.getID());
		}
		
		SW.get().getWorkspace().preloadSnippet(null, eventSnippet);
		
		sdWrapper = new JPanel();
		sdWrapper.setLayout(new BorderLayout());
    	sd = new SnippetDesigner(this, eventSnippet, eventSnippet.getUserData());
    	sdWrapper.add(sd, BorderLayout.CENTER);
    	loadSnippet();

		// invokeAndWait blocks until the page is built, so behaviorPage is set when this returns;
		// if the call is interrupted or the constructor throws, the error is only logged and
		// behaviorPage may stay null.
		if (SwingUtilities.isEventDispatchThread())
		{
			// running on Event Thread, no need for invokeAndWait
			behaviorPage = new SceneBehaviorPage(editorModel, doc);
		}
		else
		{
			try {
				SwingUtilities.invokeAndWait(new Runnable() {

					public void run() {
						behaviorPage = new SceneBehaviorPage(editorModel, doc);
					}
				});
			} catch (InvocationTargetException e) {
				log.error(e.getMessage(), e);
			} catch (InterruptedException e) {
				log.error(e.getMessage(), e);
			}
		}
		
		physicsPage = new PhysicsPage(this, getCanvas().getModel());
		
		// Adding the title panel runs createTabPanel, which creates the buttons and calls
		// flipToMain; that shows the main page and mounts the menus, all after the constructor has
		// returned.
		SwingUtilities.invokeLater(new Runnable(){ public void run() { 
			add(currView, BorderLayout.CENTER);
			add(titlePanel = new TitlePanel(model.getName()), BorderLayout.NORTH);
			add(bottomBar, BorderLayout.SOUTH);
		}});
	}
	
	public Designer getCanvas()
	{
		return mainPage.getCanvas();
	}
	
	public CalleraDoc getDocument()
	{
		return doc;
	}
	
	public AbstractEditor getEditor()
	{
	    return editor;
	}
	
	public ISnippet getEventSnippet()
	{
	    return eventSnippet;
	}
	
	public SnippetDesigner getSnippetDesigner()
	{
	    return sd;
	}
	
	public String getSource()
	{
	    return sd.getText();
	}
	
	/* ===================================================================== */
	
	//Saving
	
	public void save(boolean saveToMemory)
	{
		// Order is snippet, physics, behavior, inspector instance data, then the thumbnail and the
		// scene file written from the canvas model.
		Designer d = getCanvas();
		
		saveSnippet();		
		physicsPage.save();
		
		behaviorPage.save();		
		d.getModel().getInspector().saveInstanceData();
		
		SceneWriter.saveThumbnailToDisk(Game.getGame(), d);
		SceneWriter.write(d.getModel(), Game.getGame());	    
	}
	
	public void saveSnippet()
	{
		// Flushes the designer before its text is read, so the captured text includes the latest
		// edits.
		sd.save();		
		String s=sd.getText();	
		// Runs the code builder before the new text is stored as user data; the snippet is then
		// preloaded again with the stored text.
		loadSnippet();
	    eventSnippet.setUserData(s);
		SW.get().getWorkspace().preloadSnippet(null, eventSnippet);
	}
	
	public void loadSnippet()
	{		
	    // Runs the design-mode code builder over the snippet; the string it returns is not kept
	    // here.
	    DesignModeCodeBuilder codeBuilder = new DesignModeCodeBuilder();		
    	codeBuilder.writeToString(eventSnippet);
	}
	
	/* ===================================================================== */
	
	//Menus
	
	public void mountMenu(JMenu menu)
	{
		// Page-specific items come first; the physics page adds none, so only the separator and
		// the test item follow it.
		if(currPage == mainPage)
		{
			mainPage.getCanvas().mountMenu(menu);
		}
		
		else if(currPage == behaviorPage)
		{
			behaviorPage.mountMenu(menu);		
		}
		
		else if(currPage == sdWrapper)
		{
			sd.mountMenu(menu);
		}
		
		menu.addSeparator();
		
		JMenuItem m = new JMenuItem(lang.get("scene.top.test"));
		// The command equals the localized label, which is exactly what actionPerformed compares
		// against.
		m.setActionCommand(lang.get("scene.top.test"));
		// Enter is the accelerator for testing the scene.
		Menu.setAccelerator(m, KeyEvent.VK_ENTER, true);
		m.addActionListener(this);
		menu.add(m);
	}
	
	public void mountViewMenu(JMenu menu)
	{		
		menu.addSeparator();
		
		// These items set no action command; an AbstractButton then reports its text as the
		// command, so actionPerformed matches the same localized labels.
		createMenuItem(lang.get("font.view.main"), KeyEvent.VK_1, menu);
		createMenuItem(lang.get("actor.view.behavior"), KeyEvent.VK_2, menu);
		createMenuItem(lang.get("actor.view.events"), KeyEvent.VK_3, menu);
		createMenuItem(lang.get("actor.view.physics"), KeyEvent.VK_4, menu);
		createMenuItem(lang.get("font.view.props"), KeyEvent.VK_5, menu);
		
		// Key 6 exists only when atlases are enabled, mirroring the atlases tab button.
		if(AppCapabilities.get().atlasesEnabled())
		{
			createMenuItem(lang.get("scene.view.atlases"), KeyEvent.VK_6, menu);
		}
		
		if(currPage == mainPage)
		{
			mainPage.mountViewMenu(menu);
		}
		
		else if(currPage == sdWrapper)
		{
			sd.mountViewMenu(menu);
		}
	}
	
	private void createMenuItem(String text, int code, JMenu editMenu)
	{
		JMenuItem m = new JMenuItem(text);
		Menu.setAccelerator(m, code, false);	
		m.addActionListener(this);
		editMenu.add(m);
	}
	
	/* ===================================================================== */
	
	public void actionPerformed(ActionEvent e)
	{
		// Checks run in order and the first label that matches wins; a command matching no label
		// does nothing.
		String s=e.getActionCommand();
		
		if(s.equals(lang.get("scene.top.test")))
		{
			testScene();
		}
		else if(s.equals(lang.get("font.view.main")))
		{
			flipToMain();
		}
		else if(s.equals(lang.get("actor.view.behavior")))
		{
			flipToBehavior();
		}
		else if(s.equals(lang.get("actor.view.events")))
		{
			flipToLogic();
		}
		else if(s.equals(lang.get("actor.view.physics")))
		{
			flipToPhysics();
		}
		else if(s.equals(lang.get("scene.view.atlases")))
		{
			flipToAtlases();
		}
		else if(s.equals(lang.get("font.view.props")))
		{
			flipToProps();
		}
	}
	
	/* ===================================================================== */
	
	public JPanel createTabPanel()
	{
		JPanel panel = new JPanel();
		panel.setOpaque(false);		
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(4, 0, 6, 0));
		
		// Only main, behavior, logic and physics join this group, so exactly one of them is
		// selected; the addButton2 buttons get a null group.
		ButtonGroup group = new ButtonGroup();
		
		panel.add(main = 		UI.addButton(1, lang.get("scene.top.main"), panel, group));
		panel.add(behavior = 	UI.addButton(2, lang.get("scene.top.behavior"), panel, group));
		panel.add(logic =	 	UI.addButton(2, lang.get("globals.events"), panel, group));
		panel.add(physics = 	UI.addButton(2, lang.get("scene.top.physics"), panel, group));

		if(AppCapabilities.get().atlasesEnabled())
		{
			panel.add(atlases = 	UI.addButton2(2, lang.get("scene.top.atlases"), panel, null));
		}
		
		panel.add(properties =  UI.addButton2(3, lang.get("scene.top.properties"), panel, null));
		
		// Glue pushes the test button to the right edge.
		panel.add(Box.createHorizontalGlue());
		
		panel.add(testScene =  	UI.addButton2(0, lang.get("scene.top.test"), panel, null));		
		testScene.switchToGreenTheme();
		
		// The click already selected the button, so the switch methods are told not to select it
		// again.
		main.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				switchToMain(false);
			}
		});
		
		behavior.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				switchToBehavior(false);
			}
		});
		
		logic.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				switchToLogic(false);
			}
		});
		
		physics.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				switchToPhysics();
			}
		});
		
		if(atlases != null)
		{
			atlases.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					showAtlasManager();
				}
			});
		}
		
		properties.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				showScenePropertiesDialog();
			}
		});
		
		testScene.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				testScene();
			}
		});
		
		// Selects Main when the panel is built; main is assigned by now, so the guard in
		// flipToMain passes.
		flipToMain();
		return panel;
	}
	
	private void testScene()
	{
	    String plaf = SW.get().getToolbar().getPreviewPlatform();
	    // Runs the scene by its ID on the platform chosen in the toolbar's preview setting.
	    SW.get().getApp().runGenericHX(plaf, getCanvas().getModel().getModel().getID(), false);
	}

	private void showAtlasManager()
	{
		// Wraps the dialog in the TaskManager pre and post calls, as showScenePropertiesDialog
		// does.
		TaskManager.preShowDialog();
		GameSettingsDialog.getAtlasPage().showScene(editorModel.getModel());
		SW.get().getApp().showGameSettings(lang.get("library.atlas"));
		TaskManager.postShowDialog();
	}

	private void showScenePropertiesDialog()
	{
	    TaskManager.preShowDialog();
		// Names are trimmed before comparing, so "Level 1 " edited to "Level 1" counts as
		// unchanged and rename is skipped.
		String oldName = getCanvas().getModel().getModel().getName().trim();
	    int result = SceneProperties.showEditSceneDialog(Game.getGame(), getCanvas().getModel(), SW.get());
	    // Only a result of 0 applies follow-up work; even with the same name, the tab is refreshed
	    // and the document is marked dirty.
	    if(result == 0)
	    {
	        String newName = getCanvas().getModel().getModel().getName().trim();
	        if(!oldName.equals(newName))
	        {
	            rename(newName);
	        }
	        
	        SW.get().getWorkspace().refreshCurrentTab();
	        SW.get().getWorkspace().getCurrentDocument().markAsDirty();
	    }
	    TaskManager.postShowDialog();
	}
	
	public void switchToMain(boolean switchButton)
	{		
		switchToPage(mainPage);
		bottomBar.setVisible(true);
		
		// Pass true when switching from code rather than a click, so the tab button follows the
		// page.
		if(switchButton)
		{
			main.setSelected(true);
		}
	}
	
	public void switchToBehavior(boolean switchButton)
	{
		switchToPage(behaviorPage);
		bottomBar.setVisible(false);
		
		if(switchButton)
		{
			behavior.setSelected(true);
		}
	}
	
	public void switchToLogic(boolean switchButton)
	{
		switchToPage(sdWrapper);
		bottomBar.setVisible(false);
		
		if(switchButton)
		{
			logic.setSelected(true);
		}
	}
	
	/**
	 * Opens the game settings atlas page for this scene instead of changing the centre view, so
	 * currPage is left unchanged.
	 */
	public void switchToAtlases()
	{
		showAtlasManager();
	}
	
	public void switchToProperty()
	{
		showScenePropertiesDialog();
	}
	
	public void switchToPhysics()
	{
		switchToPage(physicsPage);		
		bottomBar.setVisible(false);
	}
	
	/**
	 * revalidate and repaint are needed after removeAll and add, or the old page stays painted.
	 */
	public void switchToPage(JPanel page)
	{
		currPage = page;
		currView.removeAll();
		currView.add(page, BorderLayout.CENTER);
		currView.revalidate();
		currView.repaint();
		
		// Each menu is emptied, refilled with the application's base items and then given this
		// scene's items for the new page; the edit menu is remounted before the view menu.
		SW.get().getApp().unmountEditMenu();
		mountMenu(SW.get().getApp().getEditMenu());
		SW.get().getApp().unmountViewMenu();
		SW.get().getApp().populateViewMenu(SW.get().getApp().getViewMenu());
		mountViewMenu(SW.get().getApp().getViewMenu());
	}

	/* ===================================================================== */
	
	private final class TitlePanel extends PaintPanel 
	{
	    /**
	     * Public so rename can update the title text directly.
	     */
	    public JLabel nameLabel;
	    
        public TitlePanel(final String name) 
        {	
        	setVertical(true);
        	setStartColor(Theme.COMMAND_BAR_START);
        	setEndColor(Theme.COMMAND_BAR_END);  

        	setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        	
        	// Height is fixed at 35; the width of 1 is replaced because BorderLayout stretches
        	// NORTH to the panel's width.
        	setPreferredSize(new Dimension(1, 35));
        	setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0), BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.BORDER_COLOR)));
        	nameLabel = HudWidgetFactory.createHudLabel(name);
        	nameLabel.setForeground(Theme.TEXT_COLOR);
        	nameLabel.setFont(Fonts.getTitleBoldFont());
        					
        	add(Box.createHorizontalStrut(6));
        					
        	add(nameLabel);        	        	
        	add(Box.createHorizontalGlue());
			
			// This call assigns all tab button fields, so they exist once a TitlePanel has been
			// built.
			JPanel tabPanel = createTabPanel();
			add(tabPanel);        	
        	add(Box.createHorizontalStrut(8));
		}
    }
	
	/* ===================================================================== */
		
	public void flipToMain()
	{
		// Guards the window before the deferred title panel has created the buttons.
		if(main != null)
		{
			main.setSelected(true);
			switchToMain(false);
		}
	}
	
	public void rename(String newName)
	{
		getCanvas().getModel().getModel().setName(newName);
		SW.get().getWorkspace().refreshCurrentTab();
		getDocument().markAsDirty();
		// Needs titlePanel, which exists only after the deferred setup in init has run.
		titlePanel.nameLabel.setText(newName);
	}
	
	public void onDeleteResource(AbstractResource resource)
	{
		behaviorPage.onDeleteResource(resource);
	}
	
	public void onCancelNewSceneSpecificSnippet(ISnippet snip)
	{
		behaviorPage.onCancelNewSceneSpecificSnippet(snip);
	}
	
	public void close()
	{
	    // Saves the main page before anything is disposed, because it still reads live components.
	    mainPage.save();
	    
	    this.removeAll();
	    
	    mainPage.dispose();
		behaviorPage.dispose();
		physicsPage.dispose();
		
		editor.dispose();
		sd.close();
	    bottomBar.removeAll();
	    sdWrapper.removeAll();
	    currView.removeAll();
	    
	    // Clearing the fields releases pages, designer and snippet from this panel once it is
	    // closed; any later call then fails on null.
	    mainPage = null;
	    behaviorPage = null;
	    physicsPage = null;
	    editor = null;
	    doc = null;
	    sd = null;
	    eventSnippet = null;
	    main = null;
	    behavior = null;
	    atlases = null;
	    properties = null;
	    physics = null;
	    testScene = null;
	    bottomBar = null;
	    currView = null;
	    currPage = null;
	    titlePanel = null;
	}
	
	public SceneBehaviorPage getBehaviorPage()
	{
		return behaviorPage;
	}
	
	/**
	 * Unlike flipToMain there is no null check, so this and the other flip methods need the
	 * buttons to exist.
	 */
	public void flipToBehavior()
	{
		behavior.setSelected(true);
		switchToBehavior(false);
	}
	
	public void flipToLogic()
	{
		logic.setSelected(true);
		switchToLogic(false);
	}
	
	public void flipToPhysics()
	{
		physics.setSelected(true);
		switchToPhysics();
	}
	
	public void flipToAtlases()
	{
		switchToAtlases();
	}
	
	public void flipToProps()
	{
		switchToProperty();
	}

	public String exportState() 
	{
		// The first selected button wins, in this order; with nothing selected the result is an
		// empty string.
		if(main.isSelected())
		{
			return "main";
		}
		
		else if(behavior.isSelected())
		{
			return "behavior";
		}
		
		else if(physics.isSelected())
		{
			return "physics";
		}
		
		else if(atlases == null ? false : atlases.isSelected())
		{
			return "atlases";
		}
		
		else if(properties.isSelected())
		{
			return "props";
		}
		
		else if(logic.isSelected())
		{
			return "logic";
		}
		
		return "";
	}
	
	public void importState(String state) 
	{
		// Reverses exportState; "atlases" and "props" open dialogs rather than switch pages, and
		// any other string, including "", does nothing.
		if(state.equals("main"))
		{
			flipToMain();
		}
		
		else if(state.equals("behavior"))
		{
			flipToBehavior();
		}
		
		else if(state.equals("physics"))
		{
			flipToPhysics();
		}
		
		else if(state.equals("atlases"))
		{
			flipToAtlases();
		}
		
		else if(state.equals("props"))
		{
			flipToProps();
		}
		
		else if(state.equals("logic"))
		{
			flipToLogic();
		}
	}
	
	public void setLogicBottomBar(JComponent logicBottomBar)
	{
		// BorderLayout keeps one component per region, so a second call replaces the previous bar.
		sdWrapper.add(logicBottomBar, BorderLayout.SOUTH);
	}
	
	// Creates a scene specific event
	private ISnippet createSSEvent()
	{
		// Creates and registers the scene's event snippet. It writes snippets/<ID>.png and
		// snippets/SceneEvents_<sceneID>.design, for example snippets/SceneEvents_3.design for
		// scene 3. On IOException it still registers and returns the snippet, so the scene's link
		// to its ID stays valid.
		ISnippet s = null;
		try
	    {      
			// The snippet takes the game's next free ID, while its class and design file are named
			// after the scene.
			int ID = Game.getGame().getNextSnippetID();
			int sceneID = editorModel.getModel().getID();

			ISnippet.SnippetType stype = ISnippet.SnippetType.SCENE;
	        String template = "res/snippet/design-base-scene";
	        
	        String shortClassName = "SceneEvents_" + sceneID;
	        String className = "scripts." + shortClassName;
	        String packageName = "scripts.";
	    
			s = new ISnippet(ID, shortClassName, className, -1, lang.get("scene.spec.event"), false, -1, 0, stype, true,
					sceneID, true, false, packageName);
			
			s.setAttachedEvent(true);
			s.setSceneID(editorModel.getModel().getID());
			
	        // The icon file is named by the numeric snippet ID, e.g. snippets/12.png, unlike the
	        // design file, which uses the class name.
	        String url = "snippets/" + ID + ".png";
	        
	        ImageIcon icon = Loader.loadIcon("res/snippet/icon.png");
	        s.setIcon(icon.getImage());
	        byte[] bytes = FileHelper.readImageToByteArray(icon.getImage(), "png");
	        FileHelper.writeToGameFile(Game.getGame(), url, bytes);
	        
	        String design = Loader.getResourceAsString(template);
	        FileHelper.writeToGameFile(Game.getGame(), "snippets/" + shortClassName + ".design", design.getBytes());
	        
	        // The snippet is registered once both files are written; the catch below registers
	        // it when writing fails.
	        Game.getGame().getSnippetList().put(ID, s);
	        
	        doc.markAsDirty();
	        return s;
	    }
	    catch(IOException ex)
	    {
	        log.error(ex.getMessage(), ex);
	        Game.getGame().getSnippetList().put(s.getID(), s);
	        doc.markAsDirty();
	    }
		
		return s;
	}
	
	public void highlightDesignModeErrors(List<HXError> errorOutput) 
	{
		// Switches to the events page first so the highlighted designer is visible.
		flipToLogic();
		sd.highlightDesignModeErrors(errorOutput);
	}
	
	public void highlightDefinition(Definition def)
	{
		flipToLogic();
		sd.highlightDefinition(def);
	}
}
