/*
 * Builds the Swing editor for one actor type. The constructor makes sure a sprite and an event
 * snippet exist and builds five pages plus a wrapper around the snippet designer. It then defers
 * adding the title bar and view area to the event queue. Tab buttons, View menu items, importState
 * and the highlight methods all end in switchToPage, which swaps the page shown and rebuilds the
 * application's Edit and View menus. save writes the snippet and every page, then sizes the
 * sprite. close disposes pages and clears references, after which the tab cannot be used.
 */
package callera.sw.editors.actor;

import com.explodingpixels.macwidgets.HudWidgetFactory;
import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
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

import callera.core.api.Reference;
import callera.core.engine.actor.IActorType;
import callera.core.engine.snippet.ISnippet;
import callera.core.lib.AbstractResource;
import callera.core.lib.Game;
import callera.core.lib.scene.SceneModel;
import callera.sw.SW;
import callera.sw.app.App;
import callera.sw.app.Menu;
import callera.sw.app.TaskManager;
import callera.sw.app.callbacks.AppCallback;
import callera.sw.app.doc.AbstractEditor;
import callera.sw.app.doc.AbstractEditorComponent;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.data.EditableAnimation;
import callera.sw.data.EditableSprite;
import callera.sw.editors.actor.appearance.AnimationListModel;
import callera.sw.editors.actor.appearance.AppearancePage;
import callera.sw.editors.actor.behavior.BehaviorPage;
import callera.sw.editors.actor.collision.CollisionPage;
import callera.sw.editors.actor.phys.PhysicsPage;
import callera.sw.editors.scene.SceneEditor;
import callera.sw.editors.scene.SceneTab;
import callera.sw.editors.scene.Tools;
import callera.sw.editors.snippet.designer.Definition;
import callera.sw.editors.snippet.designer.SnippetDesigner;
import callera.sw.editors.snippet.designer.codebuilder.DesignModeCodeBuilder;
import callera.sw.editors.snippet.vars.SceneChooser;
import callera.sw.io.write.resource.HXError;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;
import callera.sw.util.Fonts;
import callera.sw.util.Loader;
import callera.sw.util.UI;
import callera.sw.util.comp.TabGroupButton;
import callera.sw.util.comp.TabGroupButton2;
import callera.sw.util.dg.MessageDialog;

public class ActorTab extends JPanel implements AbstractEditorComponent, ActionListener
{
	private static final Logger log = Logger.getLogger(ActorTab.class);
	private static final LanguagePack lang = LanguagePack.get();
	private static final String SHOW_PROPERTIES_PAGE = lang.get("font.view.props");
	private static final String SHOW_PHYSICS_PAGE = lang.get("actor.view.physics");
	private static final String SHOW_COLLISION_PAGE = lang.get("actor.view.collision");
	private static final String SHOW_EVENTS_PAGE = lang.get("actor.view.events");
	private static final String SHOW_BEHAVIOR_PAGE = lang.get("actor.view.behavior");
	private static final String SHOW_APPEARANCE_PAGE = lang.get("actor.view.appearance"); 
	
	private ActorEditor editor;
	private CalleraDoc doc;
	
	/**
	 * These buttons are created only in createTabPanel, which runs from the TitlePanel constructor
	 * inside the constructor's invokeLater block. Until then they are null, and every flip method
	 * except flipToAppearance, plus exportState and importState, would throw.
	 */
	private TabGroupButton appearance, behavior, logic, collision, physics, properties;
	private TabGroupButton2 attach;
	private TitlePanel titlePanel;
	
	/**
	 * currView holds exactly one child, the page shown. currPage remembers that page so mountMenu
	 * and mountViewMenu can choose entries by identity.
	 */
	private JPanel currView;
	private JPanel currPage;
	private final AppearancePage appearancePage;
	private final BehaviorPage behaviorPage;
	private final CollisionPage collisionPage;
	private final PhysicsPage physicsPage;
	private final PropertyPage propertyPage;
	
	/**
	 * The constructor assigns the same objects to both names in each pair, so the pages edit the
	 * actor type and its sprite directly.
	 */
	private IActorType model, workingModel;
	private EditableSprite spriteModel, workingSpriteModel;
	
	/**
	 * The Events page: the snippet designer sits in the center, with an optional bottom bar added
	 * by setLogicBottomBar.
	 */
	private final JPanel sdWrapper;
	private SnippetDesigner sd;
	private ISnippet eventSnippet;
	
	public ActorTab(CalleraDoc doc, final IActorType actorType)
	{
		model = actorType;
		workingModel = actorType;

		// A missing sprite is reported to the user and replaced by an empty one under a fresh
		// resource ID, so every page below can assume a non-null sprite.
		if (actorType.getSprite() == null)
		{
			MessageDialog.showErrorDialog
			(
				"Missing sprite for actor \"" + actorType.getName() + "\"",
				"Falling back to an empty sprite."
			);
	
			int id = Game.getGame().getNextResourceID();
			EditableSprite sprite = new EditableSprite(Reference.createReference(id));
			actorType.setSprite(sprite);
		}
		
		spriteModel = actorType.getSprite();
		workingSpriteModel = spriteModel;
		// Pairs with disposeScales in close.
		spriteModel.loadScales();
		
		// doc must be assigned here, before createASEvent may run further down, because that
		// method marks the document dirty.
		this.doc = doc;
		
		setLayout(new BorderLayout());
		
		currView = new JPanel();
		currView.setLayout(new BorderLayout());
		currView.setOpaque(false);
		
		// Appearance and collision pages share one animation list model. init runs only after both
		// pages exist because it takes both.
		AnimationListModel listModel = new AnimationListModel(workingSpriteModel);
		this.appearancePage = new AppearancePage(this, workingSpriteModel, listModel);
		this.behaviorPage = new BehaviorPage(this, workingModel);
		this.physicsPage = new PhysicsPage(this, workingModel.getBody(), workingModel);
		this.collisionPage = new CollisionPage(this, workingSpriteModel, listModel);
		this.propertyPage = new PropertyPage(this, workingModel);
		listModel.init(this.appearancePage, this.collisionPage);
		
		eventSnippet = (ISnippet) Game.getGame().getSnippetList().get(model.getEventSnippetID());
		
		if(eventSnippet == null)
		{
			// Loops until no snippet named ActorEvents_<actor ID> remains, so any number of stale
			// duplicates is removed before a fresh one is created under the same name.
			ISnippet oldCatch;
			while((oldCatch = Game.getGame().getSnippetWithName("ActorEvents_" + model.getID())) != null)
			{
				Game.getGame().getSnippetList().remove(Integer.valueOf(oldCatch.getID()));
			}
			
			eventSnippet = createASEvent();
			model.setEventSnippetID(eventSnippet.getID());
		}
		
		//Preload the ASEvent
		SW.get().getWorkspace().preloadSnippet(null, eventSnippet);
		
		sdWrapper = new JPanel();
		sdWrapper.setLayout(new BorderLayout());
		
		sd = new SnippetDesigner(this, eventSnippet, eventSnippet.getUserData());
		sdWrapper.add(this.sd, BorderLayout.CENTER);
		
		loadSnippet();
		
		// Filling the lists and adding the title bar and view area are deferred to the event
		// queue. This means the buttons, titlePanel and visible content exist only once this
		// runnable has run.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				appearancePage.refreshList();
				collisionPage.refreshList();
				add(currView, BorderLayout.CENTER);
				add(titlePanel = new TitlePanel(actorType.getName()), BorderLayout.NORTH);
			}
		});
	}
		
	public JPanel createTabPanel()
	{
		JPanel panel = new JPanel();
		panel.setOpaque(false);
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(4, 0, 6, 0));
		
		ButtonGroup group = new ButtonGroup();
		
		// Page buttons share one ButtonGroup, so at most one is selected; exportState relies on
		// this.
		panel.add(appearance = UI.addButton(1, lang.get("actor.top.appearance"), panel, group));
		panel.add(behavior = UI.addButton(2, lang.get("actor.top.behavior"), panel, group));
		panel.add(logic = UI.addButton(2, lang.get("globals.events"), panel, group));
		panel.add(collision = UI.addButton(2, lang.get("actor.top.collision"), panel, group));
		panel.add(physics = UI.addButton(2, lang.get("actor.top.physics"), panel, group));
		panel.add(properties = UI.addButton(3, lang.get("actor.top.properties"), panel, group));
		
		panel.add(Box.createHorizontalGlue());

		// Attach is outside the group and pushed to the right edge by the glue before it; it opens
		// a scene rather than a page.
		panel.add(attach = UI.addButton2(0, lang.get("actor.top.attach"), panel));
		attach.switchToGreenTheme();
		
		appearance.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					switchToAppearance();
				}
			}
		);
		
		behavior.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					switchToBehavior(false);
				}
			}
		);
		
		logic.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					switchToLogic(false);
				}
			}
		);
		
		physics.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					switchToPhysics();
				}
			}
		);
		
		collision.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					switchToCollision();
				}
			}
		);
		
		properties.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					switchToProperty();
				}
			}
		);
	
	
		attach.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					ActorTab.attach(workingModel);
				}
			}
		);
		
		// The Appearance page is shown first; the appearance field is already set at this point,
		// so the guard in flipToAppearance passes.
		flipToAppearance();
		
		return panel;
	}
	
	/**
	 * The chooser dialog is bracketed by preShowDialog and postShowDialog, and postShowDialog runs
	 * whether or not a scene was chosen. A null result means nothing is opened.
	 */
	public static void attach(IActorType actorType)
	{
		TaskManager.preShowDialog();
		SceneModel scene = chooseScene();

		if(scene != null)
		{
			SW.get().getWorkspace().openResource(scene, false, new AttachCallback(actorType, scene, SW.get().getApp()));
		}
		
		TaskManager.postShowDialog();
	}
	
	/**
	 * Runs after the workspace has opened the chosen scene. If a document exists for it, the
	 * callback moves the scene editor to its main view with the pencil tool and the actor palette,
	 * with this actor selected.
	 */
	private static final class AttachCallback extends AppCallback 
	{
		private final AbstractResource r;
		private final IActorType model;
		
		public AttachCallback(IActorType model, AbstractResource r, App app) 
		{
			super(app);
			this.r = r;
			this.model = model;
		}

		public void callWhenDone(boolean status) 
		{
			SceneModel scene = (SceneModel) r;
			CalleraDoc doc = SW.get().getWorkspace().getDocumentForResource(scene);
				
			if(doc != null)
			{
				SceneEditor editor = (SceneEditor) doc.getResourceEditor();
				SceneTab tab = (SceneTab) editor.getEditorComponent();
				tab.switchToMain(true);
				tab.getCanvas().workWithActorsAndTiles();
				tab.getCanvas().useTool(Tools.Tool.PENCIL);
				tab.getCanvas().switchToActorPalette();
				tab.getCanvas().selectActorInPalette(model);
			}
		}
	}
	
	private static SceneModel chooseScene()
	{
		// The chooser is disposed once its result has been read.
		SceneChooser chooser = new SceneChooser(null);
		SceneModel result = chooser.getChosenScene();
		chooser.dispose();
		return result;
	}

	public void setLogicBottomBar(JComponent logicBottomBar)
	{
		this.sdWrapper.add(logicBottomBar, BorderLayout.SOUTH);
	}
	
	public void switchToAppearance()
	{
		switchToPage(appearancePage);
	}
	
	/**
	 * switchButton is true when the call does not come from the button itself, so the button's
	 * selection follows the page.
	 */
	public void switchToBehavior(boolean switchButton)
	{
		switchToPage(behaviorPage);
		
		if(switchButton)
		{
			behavior.setSelected(true);
		}
	}
	
	public void switchToLogic(boolean switchButton)
	{
		switchToPage(sdWrapper);
		
		if(switchButton)
		{
			logic.setSelected(true);
		}
	}

	public void switchToPhysics()
	{
		switchToPage(physicsPage);
	}
	
	public void switchToCollision()
	{
		switchToPage(collisionPage);
	}
	
	public void switchToProperty()
	{
		switchToPage(propertyPage);
	}

	/**
	 * Children change after the panel is shown, so revalidate and repaint are needed for the new
	 * page to be laid out and drawn.
	 */
	public void switchToPage(JPanel page)
	{		
		currPage = page;
		
		currView.removeAll();
		currView.add(page, BorderLayout.CENTER);
		currView.revalidate();
		currView.repaint();
		
		//Update Menu Bar
		SW.get().getApp().unmountEditMenu();
		mountMenu(SW.get().getApp().getEditMenu());

		SW.get().getApp().unmountViewMenu();
		SW.get().getApp().populateViewMenu(SW.get().getApp().getViewMenu());
		mountViewMenu(SW.get().getApp().getViewMenu());
	}
	
	/**
	 * Gradient header with the actor name on the left and the tab buttons on the right. Building
	 * it is what calls createTabPanel.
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
			setPreferredSize(new Dimension(1, 35));
			setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(2, 0, 0, 0),
				BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.BORDER_COLOR)));
		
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
		
		public void dispose()
		{
			nameLabel = null;
			removeAll();
			setVisible(false);
		}
	}
	
	public void init(AbstractEditor editor)
	{
		// The editor passed in must be an ActorEditor, or the cast throws.
		this.editor = (ActorEditor) editor;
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
		return this.sd;
	}
	
	public String getSource()
	{
		return this.sd.getText();
	}
	
	/**
	 * The snippet is saved first, then each page. The sprite size comes from frame 0 of the
	 * default animation, or 16x16 when that animation or image is missing. For example, a 32x48
	 * first frame gives a 32x48 sprite. Finally the workspace's working copy of the model is
	 * reset.
	 */
	public void save(boolean saveToMemory)
	{		
		saveSnippet();
		
		/*
		 * Save pages
		 */
		
		appearancePage.save();
		behaviorPage.save();
		physicsPage.save();
		collisionPage.save();
		propertyPage.save();
		
		int defAnim = workingSpriteModel.getDefaultAnimation();
		EditableAnimation anim = workingSpriteModel.getAnimation(defAnim);
		
		int width = 16;
		int height = 16;
		
		if(anim != null)
		{
			Image img = anim.getImage(0);
			
			if(img != null)
			{
				width = img.getWidth(null);
				height = img.getHeight(null);
			}
		}
		
		workingSpriteModel.setWidth(width);
		workingSpriteModel.setHeight(height);
		
		SW.get().getWorkspace().resetWorkingCopy(model);
	}
	
	public void saveSnippet()
	{
		// The designer saves first, so getText returns the current design. That text becomes the
		// snippet's user data before it is preloaded again.
		sd.save();
		String s = this.sd.getText();
		eventSnippet.setUserData(s);
		SW.get().getWorkspace().preloadSnippet(null, eventSnippet);
		loadSnippet();
	}
	
	public void loadSnippet()
	{
		// Runs the design-mode code builder over the event snippet; saveSnippet repeats it after
		// every save.
		DesignModeCodeBuilder b = new DesignModeCodeBuilder();
		
		b.writeToString(eventSnippet);
	}
	
	/**
	 * Exactly one branch applies, matched by identity with currPage. If none matches, the Edit
	 * menu gets nothing from this tab.
	 */
	public void mountMenu(JMenu editMenu)
	{
		if(currPage == appearancePage)
		{
			appearancePage.mountMenu(editMenu);
		}
		
		else if(currPage == behaviorPage)
		{
			behaviorPage.mountMenu(editMenu);
		}
		
		else if(currPage == physicsPage)
		{
			physicsPage.mountMenu(editMenu);
		}
		
		else if(currPage == collisionPage)
		{
			collisionPage.mountMenu(editMenu);
		}
		
		else if(currPage == propertyPage)
		{
			propertyPage.mountMenu(editMenu);
		}
	
		else if(currPage == sdWrapper)
		{
			sd.mountMenu(editMenu);
		}
	}
	
	public void mountViewMenu(JMenu editMenu)
	{
		/*
		 * View menu
		 */
		
		editMenu.addSeparator();
		
		// Accelerators 1 to 6 select the pages in button order. Extra designer items appear only
		// while the Events page is shown.
		createMenuItem(SHOW_APPEARANCE_PAGE, '1', editMenu);
		createMenuItem(SHOW_BEHAVIOR_PAGE, '2', editMenu);
		createMenuItem(SHOW_EVENTS_PAGE, '3', editMenu);
		createMenuItem(SHOW_COLLISION_PAGE, '4', editMenu);
		createMenuItem(SHOW_PHYSICS_PAGE, '5', editMenu);
		createMenuItem(SHOW_PROPERTIES_PAGE, '6', editMenu);
		
		if(currPage == sdWrapper)
		{
			sd.mountViewMenu(editMenu);
		}
	}
	
	private void createMenuItem(String text, int code, JMenu editMenu)
	{
		JMenuItem m = new JMenuItem(text);
		Menu.setAccelerator(m, code, false);
		m.addActionListener(this);
		editMenu.add(m);
	}
	
	/**
	 * A menu item's action command here is its label, so commands are matched against the same
	 * language-pack strings that created the items. If two labels resolved to the same text, the
	 * earlier branch would win.
	 */
	public void actionPerformed(ActionEvent e)
	{
		String s = e.getActionCommand();
		
		if(s.equals(SHOW_APPEARANCE_PAGE))
		{
			flipToAppearance();
		}
		
		else if(s.equals(SHOW_BEHAVIOR_PAGE))
		{
			flipToBehavior();
		}
		
		else if(s.equals(SHOW_EVENTS_PAGE))
		{
			flipToLogic();
		}
		
		else if(s.equals(SHOW_COLLISION_PAGE))
		{
			flipToCollision();
		}
		
		else if(s.equals(SHOW_PHYSICS_PAGE))
		{
			flipToPhysics();
		}
		
		else if(s.equals(SHOW_PROPERTIES_PAGE))
		{
			flipToProps();
		}
	}
	
	public void onDeleteResource(AbstractResource resource)
	{
		behaviorPage.onDeleteResource(resource);
	}

	public void onModifyGroup()
	{
		propertyPage.refresh();
	}	
	
	/**
	 * titlePanel exists only after the deferred constructor block has run. The document is marked
	 * dirty so the new name gets saved.
	 */
	public void rename(String newName)
	{
		model.setName(newName);
		SW.get().getWorkspace().refreshCurrentTab();
		getDocument().markAsDirty();
		titlePanel.nameLabel.setText(newName);
	}
	
	public CollisionPage getCollisionPage()
	{
		return collisionPage;
	}

	public AppearancePage getAppearancePage()
	{
		return appearancePage;
	}

	public BehaviorPage getBehaviorPage()
	{
		return behaviorPage;
	}
	
	public void flipToAppearance()
	{
		// Guards against being called before createTabPanel has created the buttons, when
		// appearance is still null.
		if(appearance != null)
		{
			appearance.setSelected(true);
			switchToAppearance();
		}
	}
	
	/**
	 * Order matters: designer and title bar go first, then pages are disposed, and the sprite's
	 * scales are released through spriteModel before that reference is cleared.
	 */
	public void close()
	{
		this.editor = null;
		this.doc = null;
		
		this.sd.close();
		
		titlePanel.dispose();
		
		this.currView = null;
		this.currPage = null;
		this.appearancePage.dispose();
		this.behaviorPage.dispose();
		this.collisionPage.dispose();
		this.physicsPage.dispose();
		this.propertyPage.dispose();
		
		spriteModel.disposeScales();
		
		this.model = null;
		this.workingModel = null;
		this.spriteModel = null;
		this.workingSpriteModel = null;	
		
		this.sd = null;
		
		removeAll();
		setVisible(false);
	}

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

	public void flipToCollision()
	{
		collision.setSelected(true);
		switchToCollision();
	}

	public void flipToPhysics()
	{
		physics.setSelected(true);
		switchToPhysics();
	}
	
	public void flipToProps()
	{
		properties.setSelected(true);
		switchToProperty();
	}

	@Override
	public String exportState()
	{
		// Returns the first selected button's key, checked in this order, or an empty string when
		// none is selected. importState accepts the same keys.
		if(appearance.isSelected())
		{
			return "appearance";
		}
		
		if(behavior.isSelected())
		{
			return "behavior";
		}
		
		if(collision.isSelected())
		{
			return "collision";
		}
		
		if(physics.isSelected())
		{
			return "physics";
		}
		
		if(properties.isSelected())
		{
			return "props";
		}
		
		if(logic.isSelected())
		{
			return "logic";
		}
		
		return "";
	}
	
	@Override
	public void importState(String state)
	{
		// state must not be null. An empty or unknown string leaves the current page unchanged.
		if(state.equals("appearance"))
		{
			flipToAppearance();
		}
		
		else if(state.equals("behavior"))
		{
			flipToBehavior();
		}
		
		else if(state.equals("collision"))
		{
			flipToCollision();
		}
		
		else if(state.equals("physics"))
		{
			flipToPhysics();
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

	/**
	 * Create the actor type's event snippet
	 */
	private ISnippet createASEvent()
	{
		ISnippet s = null;
		
		try
		{
			// The snippet gets the next free snippet ID and is named ActorEvents_<actor ID> in
			// package scripts. For example, actor 7 gives class scripts.ActorEvents_7. This is the
			// name the constructor searches for when removing stale copies.
			int ID = Game.getGame().getNextSnippetID();
			int actorID = model.getID();
			
			ISnippet.SnippetType stype = ISnippet.SnippetType.ACTOR;
			
			String template = "res/snippet/design-base";
			
			String shortClassName = "ActorEvents_" + actorID;
			String className = "scripts." + shortClassName;
			String packageName = "scripts.";
			
			s = new ISnippet(ID, shortClassName, className, -1, lang.get("actor.spec.event"), false, -1, 0, stype, false, -1, true, false, packageName);
			s.setAttachedEvent(true);
			
			// Two game files are written: the icon as snippets/<snippet ID>.png and the design
			// template as snippets/<short class name>.design.
			String url = "snippets/" + ID + ".png";
			ImageIcon icon = Loader.loadIcon("res/snippet/icon.png");
			s.setIcon(icon.getImage());
			byte[] bytes = FileHelper.readImageToByteArray(icon.getImage(), "png");
			FileHelper.writeToGameFile(Game.getGame(), url, bytes);
			
			String design = Loader.getResourceAsString(template);
			FileHelper.writeToGameFile(Game.getGame(), "snippets/" + shortClassName + ".design", design.getBytes());
			
			Game.getGame().getSnippetList().put(ID, s);
			
			doc.markAsDirty();
			
			return s;
		}
		
		catch(IOException ex)
		{
			// On an I/O failure the snippet is still registered if it was already constructed. If
			// the failure came before construction, s is still null and null is returned.
			log.error(ex.getMessage(), ex);
			
			if(s != null)
			{
				Game.getGame().getSnippetList().put(s.getID(), s);
				doc.markAsDirty();
			}
			
			return s;
		}
	}
	
	/**
	 * Both highlight methods flip to the Events page first so the designer is visible; they need
	 * the tab buttons to exist.
	 */
	public void highlightDesignModeErrors(List<HXError> errorOutput) 
	{
		flipToLogic();
		sd.highlightDesignModeErrors(errorOutput);
	}
	
	public void highlightDefinition(Definition def)
	{
		flipToLogic();
		sd.highlightDefinition(def);
	}	
}
