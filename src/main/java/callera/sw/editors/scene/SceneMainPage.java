/*
 * Builds the scene designer page as a docking panel. Its workspace holds the scrolling Designer
 * canvas with a tool bar and a top bar, and four dockable side frames around it hold the palette,
 * layers, inventory and inspector. The constructor creates the palette first, then initDesigner
 * builds the canvas and panes, then init places them in the docking manager. The docking
 * arrangement is stored under one profile key, written by save and reloaded by resetLayout. Items
 * in the Windows menu call back into actionPerformed, which matches their text against localized
 * labels to choose the frame to show.
 */
package callera.sw.editors.scene;

import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.DockableHolderPanel;
import com.jidesoft.docking.DockingManager;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;

import callera.core.lib.scene.SceneModel;
import callera.sw.SW;
import callera.sw.actions.Actions;
import callera.sw.actions.SAction;
import callera.sw.app.doc.AbstractEditor;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.editors.scene.inspector.InspectorPane;
import callera.sw.editors.scene.inventory.InventoryPane;
import callera.sw.editors.scene.layers.LayerPane;
import callera.sw.editors.scene.palette.ScenePalette;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Loader;
import callera.sw.util.Locations;
import callera.sw.util.MenuHelper;
import callera.sw.util.UI;
import callera.sw.util.Util;

public final class SceneMainPage extends DockableHolderPanel implements ActionListener
{
	private static final LanguagePack lang = LanguagePack.get();

	private Designer canvas;
	private SceneModel model;	
	private JScrollPane scrollPane;

	/**
	 * Base sizes for the side frames: the palette is 241 by 220 (100 * 2 + 20) and the inspector
	 * is 291 (241 + 50) by 100.
	 */
	private static final int SIDE_WIDTH = 241;
	private static final int FRAME_HEIGHT = 100;
	
	/**
	 * Initial dock indexes: the palette and inspector share index 1, the layers and inventory
	 * share index 2. setInitBounds also takes these values as its width and height.
	 */
	private static final int TOP_RIGHT = 1;
	private static final int BOTTOM_RIGHT = 2;

	/**
	 * Used as both the docking profile key and the layout name, so save, load and reset all read
	 * and write the same stored layout.
	 */
	private static final String LAYOUT_KEY = "scenedesigner";

	private DockingManager dm;

	/**
	 * Created as field initializers, so they exist before the constructor body calls initDesigner,
	 * which hands them to the Designer.
	 */
	private Tools toolbar = new Tools();
	private TopSceneBar topbar = new TopSceneBar();
	private BottomSceneBar bottombar;
	
	private DockableFrame paletteFrame;
	private DockableFrame layerFrame;
	private DockableFrame inventoryFrame;
	private DockableFrame inspectorFrame;
	
	private ScenePalette palette;
	private LayerPane layerPane;
	private InventoryPane inventoryPane;
	private InspectorPane inspectorPane;
	
	private JMenuItem showPaletteM;
	private JMenuItem showLayerM;
	private JMenuItem showInventoryM;
	private JMenuItem showInspectorM;
	
	private SceneEditor editor;
	private CalleraDoc doc;
	private SceneTab tab;
	
	private SAction resetAction;

	public SceneMainPage(SceneTab tab, BottomSceneBar bottombar, CalleraDoc doc, SW parent, SceneModel model)
	{
		super(parent);

		this.tab = tab;
		this.bottombar = bottombar;
		this.doc = doc;
		this.model = model;
		
		// Must come before initDesigner, because the Designer constructor receives the palette.
		palette = new ScenePalette(this, model);
		
		// initDesigner must run first: init adds scrollPane to the workspace and initModules
		// passes layerPane, inventoryPane and inspectorPane to createModule, and all of these are
		// still null until initDesigner sets them.
		initDesigner();
		init();
	}
	
	////////////
	
	public void init(AbstractEditor editor)
	{
		// The cast throws ClassCastException for any other editor type. Until this method is
		// called, getEditor returns null.
		this.editor = (SceneEditor) editor;
	}
	
	private void init()
	{		
		setLayout(new BorderLayout());

		setBorder(
				BorderFactory.createCompoundBorder
				(
						BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.BG_COLOR),
						BorderFactory.createEmptyBorder(8, 8, 8, 8)
				)
		);
		
		////////
		

		UIManager.put("JideTabbedPane.tabInsets", new Insets(2, 5, 2, 5));
		// UIManager defaults are global, so these tab insets also affect JideTabbedPanes created
		// elsewhere after this point.
		UIManager.put("JideTabbedPane.tabAreaInsets", new Insets(0, 0, 0, 0));
		UIManager.put("JideTabbedPane.showIconOnTab", false);
		
	
		dm = getDockingManager();
		dm.setEasyTabDock(true);
		// Applied to every tabbed pane the docking manager creates when frames share a side. With
		// setHideOneTab(false), the tab strip stays visible even when only one frame is in the
		// pane.
		dm.setTabbedPaneCustomizer(new DockingManager.TabbedPaneCustomizer() 
		{
	        public void customize(final JideTabbedPane tabbedPane) 
	        {
	        	tabbedPane.setOpaque(false);
	        	tabbedPane.setBoldActiveTab(false);
	            tabbedPane.setShowTabButtons(false);
	            tabbedPane.setShowCloseButton(false);
	            tabbedPane.setHideOneTab(false);
	            tabbedPane.setUseDefaultShowCloseButtonOnTab(false);
	            tabbedPane.setShowCloseButtonOnTab(false);
	            tabbedPane.setShowCloseButtonOnSelectedTab(false);
	            	           
	            tabbedPane.setTabPlacement(JideTabbedPane.TOP); 
	            
	            tabbedPane.setShowIconsOnTab(false);
	        }
	    });
		
		dm.setUsePref(false);
		// Layout files are kept in the preferences directory under LAYOUT_KEY rather than in Java
		// preferences.
		dm.setLayoutDirectory(Locations.getPrefsDirectory());
		dm.setProfileKey(LAYOUT_KEY);
		dm.setOutlineMode(3);
		// Frames are added between beginLoadLayoutData and loadLayoutDataFrom, so the stored
		// layout is applied to the frames that initModules registers.
		dm.beginLoadLayoutData();
		dm.setInitSplitPriority(0);
		dm.setContinuousLayout(true);
		dm.setShowContextMenu(false);
		dm.setShowTitleBar(false);
		dm.getWorkspace().setLayout(new BorderLayout());
		// scrollPane was created in initDesigner and wraps the canvas.
		dm.getWorkspace().add(scrollPane, BorderLayout.CENTER);
		dm.getWorkspace().add(toolbar, BorderLayout.WEST);
		dm.getWorkspace().add(topbar, BorderLayout.NORTH);

		
		initModules();

		dm.setInitBounds(new Rectangle(getLocation().x, getLocation().y, TOP_RIGHT, BOTTOM_RIGHT));
		// The workspace refuses dockable frames, so the modules can only dock around the canvas
		// and never over it.
		dm.getWorkspace().setAcceptDockableFrame(false);
		dm.loadLayoutDataFrom(LAYOUT_KEY);

		dm.getWorkspace().setBackground(Theme.LIGHT_BG_COLOR);
		setBackground(Theme.LIGHT_BG_COLOR);
		

		////

		showPaletteM = new JMenuItem(lang.get("globals.show", new String[] {
				lang.get("mod.palette")
		}));
		showLayerM = new JMenuItem(lang.get("globals.show", new String[] {
				lang.get("mod.layers")
		}));
		showInventoryM = new JMenuItem(lang.get("globals.show", new String[] {
				lang.get("mod.inventory")
		}));
		showInspectorM = new JMenuItem(lang.get("globals.show", new String[] {
				lang.get("mod.inspector")
		}));
		
		// No action command is set on these items, so Swing reports each item's text as its
		// command. actionPerformed depends on this and rebuilds the same localized strings to tell
		// the items apart.
		showPaletteM.addActionListener(this);
		showLayerM.addActionListener(this);
		showInventoryM.addActionListener(this);
		showInspectorM.addActionListener(this);
	}
	
	public void save()
	{
		dm.saveLayoutDataAs(LAYOUT_KEY);
	}
	
	public void resetLayout()
	{		
		// Uses the no-argument load instead of loadLayoutDataFrom(LAYOUT_KEY), then save
		// immediately writes the result over the stored layout.
		dm.loadLayoutData();
		save();
	}

	protected void paintComponent(Graphics gfx)
	{
		super.paintComponent(gfx);

		((Graphics2D) gfx).setRenderingHint(
				RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_OFF);

		// Covers the whole panel with the light theme colour after the superclass has painted.
		gfx.setColor(Theme.LIGHT_BG_COLOR);
		gfx.fillRect(0, 0, getSize().width, getSize().height);	
		
	}
	
	//All modules dock on the east side (side 4)
	private void initModules()
	{		
		// Frames with the same index stack together: layers with inventory, palette with
		// inspector. Only the inspector passes noBorder false and gets a border. Every call passes
		// autohide false.
		dm.addFrame(layerFrame = createModule("mod.layers", "res/main/layers.png", SIDE_WIDTH, FRAME_HEIGHT, 4, BOTTOM_RIGHT, false, layerPane, true));
		dm.addFrame(inventoryFrame = createModule("mod.inventory", "res/main/inventory.png", SIDE_WIDTH, FRAME_HEIGHT, 4, BOTTOM_RIGHT, false, inventoryPane, true));
		dm.addFrame(paletteFrame = createModule("mod.palette", "res/main/palette.png", SIDE_WIDTH, FRAME_HEIGHT * 2 + 20, 4, TOP_RIGHT, false, palette, true));
		dm.addFrame(inspectorFrame = createModule("mod.inspector", "res/main/inspector.png", SIDE_WIDTH + 50, FRAME_HEIGHT, 4, TOP_RIGHT, false, inspectorPane, false));
	}

	private void initDesigner()
	{
		// The Designer is wired to the shared tool, top and bottom bars, and topbar then gets a
		// reference back to the canvas.
		canvas = new Designer(this, model, palette, toolbar, topbar, bottombar);
		
		topbar.setCanvas(canvas);
		
		layerPane = new LayerPane(canvas);
		layerPane.revalidate();
		
		
		// These panes take canvas.getModel() rather than the model field directly.
		inventoryPane = new InventoryPane(canvas.getModel());
		inspectorPane = new InspectorPane(canvas.getModel());
		
		scrollPane = UI.createScrollPane(canvas);
		// The canvas receives both the scroll pane and its viewport.
		canvas.setScrollPane(scrollPane);
		canvas.setViewport(scrollPane.getViewport());
		
		scrollPane.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Theme.BG_COLOR));
		// The grey scroll pane background is applied on every platform except Mac OS X.
		if(!Util.isMacOSX())
		{
			scrollPane.setBackground(new Color(200, 200, 200));
		}
		
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		// One arrow click scrolls by one tile. For example, with a tile width of 32, each
		// horizontal step moves 32 pixels.
		scrollPane.getHorizontalScrollBar().setUnitIncrement(model.getTileWidth());
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.getVerticalScrollBar().setUnitIncrement(model.getTileHeight());
		
		// A single listener instance receives the adjustments from both scroll bars.
		AdjustmentListener scrollListener = new ScrollbarListener(canvas);
		scrollPane.getHorizontalScrollBar().addAdjustmentListener(scrollListener);
		scrollPane.getVerticalScrollBar().addAdjustmentListener(scrollListener);
				
		// Takes a copy of the registered action so this page can be its listener. actionPerformed
		// recognises it by the localized "sb.design.reset" text.
		resetAction = Actions.getAction("sb.design.reset").getCopy();
		resetAction.setListener(this);
	}

	private static DockableFrame createModule
	(
			String title, 
			String iconURL, 
			int width, 
			int height, 
			int side,
			int index,
			boolean autohide, 
			JComponent component,
			boolean noBorder
	)
	{
		// title is a localization key. The localized text is applied to all three titles below,
		// while the flipTo methods show frames by these same raw keys.
		DockableFrame frame = UI.createDockableFrame(title, Loader.getBlankIcon(), width, height);
		frame.setOpaque(false);
		frame.setBackground(Theme.LIGHT_BG_COLOR);
		frame.getContentPane().setBackground(Theme.LIGHT_BG_COLOR);		
		
		frame.getContext().setInitSide(side);
		frame.getContext().setInitIndex(index);
		
		frame.setTitle(lang.get(title));
		frame.setTabTitle(lang.get(title));
		frame.setSideTitle(lang.get(title));

		if(noBorder)
		{
			component.setBorder(BorderFactory.createEmptyBorder());
		}
		
		//Default to the Theme color
		else
		{
			component.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Theme.BORDER_COLOR));
		}
		
		if(autohide)
		{
			// Init mode 2 is set only when autohide is true, and initModules never passes true.
			frame.getContext().setInitMode(2);
		}

		//No title bar buttons
		frame.setAvailableButtons(0);
		
		frame.getContentPane().add(component);
		frame.setFloatable(false);
		frame.setHidable(false);
		frame.setShowTitleBar(false);
		
		// Minimum and preferred size are equal, so a frame starts at the size given and cannot be
		// shrunk below it.
		frame.setMinimumSize(new Dimension(width, height));
		frame.setPreferredSize(new Dimension(width, height));
		
		return frame;
	}

	//////////

	public void mountMenu(JMenu menu)
	{
		canvas.mountMenu(menu);
	}

	public void mountViewMenu(JMenu menu)
	{
		menu.addSeparator();
		
		// The same four items are reused on every mount. A Swing component has only one parent, so
		// mounting again moves them into the new Windows menu.
		JMenu windowsMenu = new JMenu("Windows");
		windowsMenu.add(showPaletteM);
		windowsMenu.add(showInspectorM);
		windowsMenu.add(showLayerM);
		windowsMenu.add(showInventoryM);
		menu.add(windowsMenu);

		canvas.mountViewMenu(menu);
		enableAccelerators();
				
		menu.addSeparator();
		menu.add(MenuHelper.createMenuItem(resetAction));
	}
	
	public void enableAccelerators()
	{
		showPaletteM.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, 0));
		showInspectorM.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, 0));
		showLayerM.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, 0));
		showInventoryM.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, 0));
	}	
	
	public void disableAccelerators()
	{
		showPaletteM.setAccelerator(null);
		showInspectorM.setAccelerator(null);
		showLayerM.setAccelerator(null);
		showInventoryM.setAccelerator(null);
	}
	
	//////////
	
	public void actionPerformed(ActionEvent e)
	{
		String s = e.getActionCommand();
		
		// The label is rebuilt from the same keys used when the menu items were created. Any
		// change to those keys must be made in both places, or the item will do nothing.
		if(s.equals(lang.get("globals.show", new String[] {lang.get("mod.palette")})))
		{
			dm.showFrame(paletteFrame.getKey(), false);
		}
		else if(s.equals(lang.get("globals.show", new String[] {lang.get("mod.layers")})))
		{
			dm.showFrame(layerFrame.getKey(), false);
		}
		
		else if(s.equals(lang.get("globals.show", new String[] {lang.get("mod.inspector")})))
		{
			dm.showFrame(inspectorFrame.getKey(), false);
		}
		
		else if(s.equals(lang.get("globals.show", new String[] {lang.get("mod.inventory")})))
		{
			dm.showFrame(inventoryFrame.getKey(), false);
		}
		
		else if(e.getActionCommand().equals(lang.get("sb.design.reset")))
		{
			resetLayout();
		}
	}
	
	//////////
	
	public void refreshTilePalette()
	{
		palette.refreshTiles();
	}
	
	public void refreshActorPalette()
	{
		palette.refreshActors();
	}
	
	public void repaintCurrentScene()
	{
		canvas.repaint();
	}

	public void flipToPalette()
	{
		// These show frames by raw key string, while actionPerformed uses the key taken from the
		// frame object.
		dm.showFrame("mod.palette");
	}
	
	public void flipToInspector()
	{
		dm.showFrame("mod.inspector");
	}

	public void flipToLayer()
	{
		dm.showFrame("mod.layers");
	}
	
	//////////
	
	public void dispose()
	{
		// After this call canvas, dm and most other fields are null. The getters then return null,
		// and methods that use canvas, dm or palette throw NullPointerException.
		removeAll();

		dm.dispose();

		canvas.dispose();
		topbar.dispose();
		toolbar.dispose();
		inventoryPane.dispose();
		inspectorPane.dispose();
		
		editor = null;
		canvas = null;
		dm = null;
		tab = null;
		topbar = null;
		bottombar = null;
		toolbar = null;
		doc = null;
		model = null;
		palette = null;
		layerPane = null;
		layerFrame = null;
		paletteFrame = null;
	}
	
	//////////

	public SceneTab getTab()
	{
		return tab;
	}

	public Designer getCanvas()
	{
		return canvas;
	}

	public CalleraDoc getDocument()
	{
		return doc;
	}

	public AbstractEditor getEditor()
	{
		return editor;
	}
}
