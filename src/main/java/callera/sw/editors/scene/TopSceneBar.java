/*
 * A Swing toolbar for the scene editor. It holds two exclusive toggle groups (layer mode and
 * working mode), view toggles (screen bounds, grid, auto-snap, animation, effects), and buttons
 * for capture, grid editing, scene properties and snippets. Every control reports to this bar's
 * actionPerformed, which forwards the choice to the Designer given by setCanvas. Menu items are
 * made from the toggles in the constructor, put into their own button groups, and later placed
 * into host menus by mountMenu and mountViewMenu. AppCapabilities decides whether the joints and
 * terrain-region controls are shown in the bar and in the menus.
 */
package callera.sw.editors.scene;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.actions.Actions;
import callera.sw.actions.SAction;
import callera.sw.app.Menu;
import callera.sw.app.TaskManager;
import callera.sw.app.modes.AppCapabilities;
import callera.sw.editors.scene.dialogs.GridProperties;
import callera.sw.editors.scene.dialogs.SceneProperties;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Loader;
import callera.sw.util.MenuHelper;
import callera.sw.util.UI;
import callera.sw.util.comp.GroupButton;
import callera.thirdparty.misc.gfx.PunchIconFactory;

@SuppressWarnings("serial")
public final class TopSceneBar extends JPanel implements ActionListener
{	
	private static final Logger log = Logger.getLogger(TopSceneBar.class);
	/**
	 * Every label and tooltip in the bar is looked up through this pack by key; tooltips with a
	 * show/hide or play/pause word get that word as a format argument.
	 */
	private static final LanguagePack lang = LanguagePack.get();
		
	private final JLabel layerLabel;
	private final JLabel modeLabel;
		
	private final AbstractButton props;
	private final AbstractButton snippets;
	private final JToggleButton oneLayer;
	private final JToggleButton allLayers;
	private final JToggleButton allTypes;
	private final JToggleButton tiles;
	private final JToggleButton actors;
	private final JToggleButton joints;
	/**
	 * Assigned exactly once in the constructor, in one of two branches whose group position
	 * depends on whether terrain regions are enabled.
	 */
	private JToggleButton regions;
	private final JToggleButton terrainRegions;
	private final GroupButton capture;
	private final JToggleButton screenBounds;
	private final JToggleButton grid;
	private final GroupButton gridEdit;
	private final JToggleButton autoSnap;
	private final JToggleButton effects;
	private final JToggleButton anim;
	
	/**
	 * Menu counterparts of the toolbar controls, made in the constructor and given out only
	 * through mountMenu and mountViewMenu.
	 */
	private final JRadioButtonMenuItem oneLayerM;
	private final JRadioButtonMenuItem allLayersM;
	private final JRadioButtonMenuItem allTypesM;
	private final JRadioButtonMenuItem tilesM;
	private final JRadioButtonMenuItem actorsM;
	private final JRadioButtonMenuItem jointsM;
	private final JRadioButtonMenuItem regionsM;
	private final JRadioButtonMenuItem terrainRegionsM;
	private final JMenuItem captureM;
	private final JMenuItem animM;
	private final JMenuItem effectsM;
	private final JMenuItem screenBoundsM;
	private final JMenuItem gridM;
	private final JMenuItem gridEditM;
	
	/**
	 * Replaces the button's icon with a punched version of the action's icon; the action icon must
	 * be an ImageIcon or the cast throws ClassCastException.
	 */
	private static void createPunchIcon(JToggleButton button, SAction action)
	{
		button.setIcon(PunchIconFactory.createPunchedIcon(((ImageIcon) action.getIcon()).getImage(), 2));
	}
	
	private static void createPunchIcon(JToggleButton button, ImageIcon icon)
	{
		button.setIcon(PunchIconFactory.createPunchedIcon(icon.getImage(), 2));
	}
	
	/**
	 * Builds every control, groups the exclusive ones, lays them out left to right, then makes the
	 * menu items and their accelerators; the menu items are made last so the toggles they come
	 * from already exist.
	 */
	public TopSceneBar()
	{	
		setBorder(BorderFactory.createEmptyBorder());
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		
		layerLabel = new JLabel(lang.get("scene.mode.layer"));
		modeLabel = new JLabel(lang.get("scene.mode.working"));
		
		// The leading integer is passed to the group-button factory; in each run of adjacent
		// buttons the first gets 1, inner ones 2 and the last 3, while stand-alone buttons get 0.
		props = UI.createGroupButton(1, Actions.getAction("tools.sprops"), lang.get("tools.sprops"));
		snippets = UI.createGroupButton(3, Actions.getAction("tools.snippets"), lang.get("tools.snippets"));
		props.addActionListener(this);
		snippets.addActionListener(this);
		
		oneLayer = UI.createGroupToggleButton(1, Actions.getAction("tools.onelayer"), lang.get("tools.onelayer"));
		allLayers = UI.createGroupToggleButton(3, Actions.getAction("tools.alllayers"), lang.get("tools.alllayers"));
		// Text is cleared after creation so only the action's icon shows in the bar, while the
		// text passed to the factory stays available elsewhere.
		oneLayer.setText("");
		allLayers.setText("");
		oneLayer.addActionListener(this);
		allLayers.addActionListener(this);
		// All layers is the starting layer mode; this must agree with the Designer's own default
		// because setSelected does not send an ActionEvent, so the canvas is not told here.
		oneLayer.setSelected(false);
		allLayers.setSelected(true);
		
		allTypes = UI.createGroupToggleButton(1, Actions.getAction("tools.all"), lang.get("tools.all"));
		tiles = UI.createGroupToggleButton(2, Actions.getAction("tools.tiles"), lang.get("tools.tiles"));
		actors = UI.createGroupToggleButton(2, Actions.getAction("tools.actors"), lang.get("tools.actors"));
		joints = UI.createGroupToggleButton(2, Actions.getAction("tools.joints"), lang.get("tools.joints"));
		
		// Regions gets 3 when it is the last visible button of its run, and 2 when a
		// terrain-regions button follows it.
		if(!AppCapabilities.get().sceneCustomTerrainEnabled())
		{
			regions = UI.createGroupToggleButton(3, Actions.getAction("tools.regions"), lang.get("tools.regions"));
		}
		
		else
		{
			regions = UI.createGroupToggleButton(2, Actions.getAction("tools.regions"), lang.get("tools.regions"));
		}
		
		// Terrain regions is created even when the capability is off, because the button group,
		// the menu item and the accelerators below all refer to it.
		terrainRegions = UI.createGroupToggleButton(3, Actions.getAction("tools.terrain.regions"), lang.get("tools.terrain.regions"));
		allTypes.setText("");
		tiles.setText("");
		actors.setText("");
		joints.setText("");
		regions.setText("");
		terrainRegions.setText("");
		allTypes.addActionListener(this);
		tiles.addActionListener(this);
		actors.addActionListener(this);
		joints.addActionListener(this);
		regions.addActionListener(this);
		terrainRegions.addActionListener(this);
		allTypes.setSelected(true);
		tiles.setSelected(false);
		actors.setSelected(false);
		joints.setSelected(false);
		regions.setSelected(false);
		terrainRegions.setSelected(false);
		
		// Setting minimum, preferred and maximum to the same 30x23 size stops BoxLayout from
		// stretching the capture button across the bar.
		Dimension d = new Dimension(30, 23);
		capture = new GroupButton(0);
		capture.setAction(Actions.getAction("tools.capture"));
		capture.setText("");
		capture.addActionListener(this);
		capture.setTargetHeight(23);
		capture.setMargin(new Insets(0, 0, 0, 0));
		capture.setMinimumSize(d);
		capture.setPreferredSize(d);
		capture.setMaximumSize(d);
		
		screenBounds = UI.createGroupToggleButton(1, Actions.getAction("tools.screen"), lang.get("tools.screen"));
		screenBounds.setText("");
		screenBounds.addActionListener(this);
		screenBounds.setSelected(false);
		// The factory sets the plain action icon; this swaps in the punched one.
		createPunchIcon(screenBounds, Actions.getAction("tools.screen"));
		// Starts with the "show" wording because the toggle starts unselected; actionPerformed
		// switches it to "hide" when selected.
		screenBounds.setToolTipText(lang.get("bar.screen", new String[] { lang.get("show") }));
		
		grid = UI.createGroupToggleButton(3, Actions.getAction("tools.grid"), lang.get("tools.grid"));
		grid.setText("");
		grid.addActionListener(this);
		grid.setSelected(false);
		createPunchIcon(grid, Actions.getAction("tools.grid"));
		grid.setToolTipText(lang.get("bar.grid", new String[] { lang.get("show") }));

		// The grid-edit button is pinned to 25x21 in the same way as capture.
		d = new Dimension(25, 21);
		gridEdit = new GroupButton(0);
		gridEdit.setAction(Actions.getAction("tools.grid.edit"));
		gridEdit.setText("");
		gridEdit.addActionListener(this);
		gridEdit.setTargetHeight(21);
		gridEdit.setMargin(new Insets(0, 0, 0, 0));
		gridEdit.setMinimumSize(d);
		gridEdit.setPreferredSize(d);
		gridEdit.setMaximumSize(d);
		
		autoSnap = UI.createGroupToggleButton(0, Actions.getAction("tools.autoSnap"), lang.get("tools.autoSnap"));
		autoSnap.setText("");
		autoSnap.addActionListener(this);
		autoSnap.setSelected(false);
		autoSnap.setToolTipText(lang.get("bar.autoSnap", new String[] { lang.get("show") }));
		
		effects = UI.createGroupToggleButton(0, Actions.getAction("tools.effects"), lang.get("tools.effects"));
		effects.setText("");
		effects.addActionListener(this);
		effects.setSelected(false);
		effects.setToolTipText(lang.get("tools.effects"));
		
		// The play/pause button shows a custom icon instead of the action's icon.
		anim = UI.createGroupToggleButton(0, Actions.getAction("tools.anim"), lang.get("tools.anim"));
		anim.setText("");
		anim.addActionListener(this);
		anim.setSelected(false);
		// The play icon matches the unselected state; actionPerformed swaps in the pause icon when
		// animation is on.
		createPunchIcon(anim, Loader.loadIcon("res/common/play.png"));
		anim.setToolTipText(lang.get("bar.anim", new String[] { lang.get("globals.play") }));
		
		// Button groups make each mode exclusive: selecting one button deselects the others in its
		// group.
		ButtonGroup group = new ButtonGroup();
		group.add(oneLayer);
		group.add(allLayers);
		
		ButtonGroup group2 = new ButtonGroup();
		group2.add(allTypes);
		group2.add(tiles);
		group2.add(actors);
		group2.add(joints);
		group2.add(regions);
		group2.add(terrainRegions);
		
		// Left side shows the layer-mode label and toggles, then the working-mode label and
		// toggles; spacing pairs add 16 pixels between sections.
		addSpacing();
		add(layerLabel);
		addSpacing();
			
		add(oneLayer);
		add(allLayers);
		
		addSpacing();
		addSpacing();
		add(modeLabel);
		addSpacing();
		
		add(allTypes);
		add(tiles);
		add(actors);
		
		// Joints still belongs to the button group when it is not added, so it can still be
		// selected through switchToJoints or its menu item.
		if (AppCapabilities.get().sceneJointsEnabled())
		{
			add(joints);	
		}
		add(regions);
		if (AppCapabilities.get().sceneCustomTerrainEnabled())
		{
			add(terrainRegions);
		}

		// Horizontal glue takes all extra width, pushing capture and the view toggles to the right
		// edge.
		add(Box.createHorizontalGlue());
		
		add(capture);
		addSpacing();
		add(screenBounds);
		add(grid);
		addSpacing();
		add(gridEdit);
		addSpacing();
		add(autoSnap);
		addSpacing();
		add(anim);		
		addPadding();
		add(effects);
		
		addPadding();
			
		// Create menu versions of these
		group = new ButtonGroup();
		// The menu items get their own button groups so that exactly one menu item per mode is
		// checked, alongside the toolbar groups.
		group.add(oneLayerM = MenuHelper.createBoundRadioMenuItem(oneLayer));
		group.add(allLayersM = MenuHelper.createBoundRadioMenuItem(allLayers));
		
		group2 = new ButtonGroup();
		group2.add(allTypesM = MenuHelper.createBoundRadioMenuItem(allTypes));
		group2.add(tilesM = MenuHelper.createBoundRadioMenuItem(tiles));
		group2.add(actorsM = MenuHelper.createBoundRadioMenuItem(actors));
		group2.add(jointsM = MenuHelper.createBoundRadioMenuItem(joints));
		group2.add(regionsM = MenuHelper.createBoundRadioMenuItem(regions));
		group2.add(terrainRegionsM = MenuHelper.createBoundRadioMenuItem(terrainRegions));
		
		captureM = MenuHelper.createBoundMenuItem(capture);
		animM = MenuHelper.createBoundMenuItem(anim);
		effectsM = MenuHelper.createBoundMenuItem(effects);
		screenBoundsM = MenuHelper.createBoundMenuItem(screenBounds);
		gridM = MenuHelper.createBoundMenuItem(grid);
		gridEditM = MenuHelper.createBoundMenuItem(gridEdit);
		// Capture gets T here; enableAccelerators and disableAccelerators never touch captureM, so
		// this shortcut stays in place.
		Menu.setAccelerator(captureM, KeyEvent.VK_T, false);
		
		enableAccelerators();
	
	}

	/**
	 * Adds capture and the layer-mode and working-mode submenus to a host menu; joints and terrain
	 * regions are added only under the same capability checks as the toolbar.
	 */
	public void mountMenu(JMenu menu)
	{
		menu.addSeparator();
		menu.add(captureM);
		menu.addSeparator();
		
		JMenu layerModeMenu = new JMenu(lang.get("scene.mode.layer"));
		layerModeMenu.add(oneLayerM);
		layerModeMenu.add(allLayersM);
		menu.add(layerModeMenu);
		
		JMenu workingModeMenu = new JMenu(lang.get("scene.mode.working"));
		workingModeMenu.add(allTypesM);
		workingModeMenu.add(tilesM);
		workingModeMenu.add(actorsM);

		if (AppCapabilities.get().sceneJointsEnabled())
		{
			workingModeMenu.add(jointsM);
		}
		workingModeMenu.add(regionsM);
		if (AppCapabilities.get().sceneCustomTerrainEnabled())
		{
			workingModeMenu.add(terrainRegionsM);
		}
		menu.add(workingModeMenu);
	}
	
	/**
	 * Groups the view toggles under a submenu titled with the scene label, with animation and
	 * effects after a separator.
	 */
	public void mountViewMenu(JMenu menu)
	{
		JMenu sceneMenu = new JMenu(lang.get("menu.file.new.scene"));
		sceneMenu.add(screenBoundsM);
		sceneMenu.add(gridM);
		sceneMenu.add(gridEditM);
		sceneMenu.addSeparator();
		sceneMenu.add(animM);
		sceneMenu.add(effectsM);
		menu.add(sceneMenu);
	}
	/**
	 * Binds unmodified keys 1 to 8 to the mode items in group order, plus C for screen bounds and
	 * G for the grid; keys are set even on items the capability checks leave out of the menus.
	 */
	public void enableAccelerators()
	{
		oneLayerM.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1, 0));
		allLayersM.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2, 0));
		allTypesM.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_3, 0));
		tilesM.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_4, 0));
		actorsM.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_5, 0));
		jointsM.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_6, 0));
		regionsM.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_7, 0));
		terrainRegionsM.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_8, 0));
		screenBoundsM.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, 0));
		gridM.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, 0));
	}

	/**
	 * Clears the accelerators of twelve items, including anim and effects, so the bare keys become
	 * free for other use.
	 */
	public void disableAccelerators()
	{
		oneLayerM.setAccelerator(null);
		allLayersM.setAccelerator(null);
		allTypesM.setAccelerator(null);
		tilesM.setAccelerator(null);
		actorsM.setAccelerator(null);
		jointsM.setAccelerator(null);
		regionsM.setAccelerator(null);
		terrainRegionsM.setAccelerator(null);
		animM.setAccelerator(null);
		effectsM.setAccelerator(null);
		screenBoundsM.setAccelerator(null);
		gridM.setAccelerator(null);
	}
	
	/**
	 * Paints the bar background: a light fill, then a rounded rectangle twice the bar's height, so
	 * only its top corners fall inside the component. With h = 30 the shape spans y 0 to 60 and
	 * its rounded bottom is never shown.
	 */
	@Override protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);

		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		Rectangle rect = new Rectangle(0, 0, getSize().width, getSize().height);

		int x = rect.x;
		int y = rect.y;
		int w = rect.width;
		int h = rect.height;

		g.setColor(Theme.LIGHT_BG_COLOR);
		g.fillRect(x, y, w, h);
		
		g.setColor(Theme.BG_COLOR);
		g.fillRoundRect(x, 0, w, 2*h, 15, 15);
		// The gradient runs from the theme start colour at the top to mid grey at y = h; it is
		// filled 1 pixel in from each side so the BG_COLOR round rect shows as a thin edge.
		GradientPaint grad = new GradientPaint(x, y, Theme.BUTTON_BAR_START, x, h, new Color(180,180,180));
		((Graphics2D)g).setPaint(grad);
		((Graphics2D)g).fill(new Rectangle(x + 1, 0, w - 2, h * 2 - 2));

		g.setColor(Theme.BG_COLOR);
		// drawRect covers x 0 to w and y 0 to h, so its right and bottom lines lie one pixel past
		// the component and only the top and left edges appear.
		g.drawRect(0, 0, w, h);
		
		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
	}

	/**
	 * Padding is 6 pixels wide, spacing 8; both are 30 high, which keeps the BoxLayout bar at
	 * least 30 pixels tall.
	 */
	private void addPadding()
	{
		add(Box.createRigidArea(new Dimension(6, 30)));
	}
	
	private void addSpacing()
	{	
		add(Box.createRigidArea(new Dimension(8, 30)));
	}
	
	/**
	 * External listeners are attached only to the grid toggle, so they hear grid clicks along with
	 * this bar's own handler.
	 */
	public void addListener(ActionListener e)
	{
		grid.addActionListener(e);
	}
	
	public void removeListener(ActionListener e)
	{
		grid.removeActionListener(e);
	}
	
	/**
	 * Returns the same button as getGrid.
	 */
	public JToggleButton getGridButton()
	{
		return grid;
	}
	
	/**
	 * setSelected sends no ActionEvent, so each switch method tells the canvas directly; the
	 * button group deselects the previous mode.
	 */
	public void switchToActorsAndTiles()
	{
		allTypes.setSelected(true);
		canvas.workWithActorsAndTiles();
	}
	
	public void switchToJoints()
	{
		joints.setSelected(true);
		canvas.workWithJoints();
	}
	
	public void switchToRegions()
	{
		regions.setSelected(true);
		canvas.workWithRegions();
	}
	
	public void switchToTerrainRegions()
	{
		terrainRegions.setSelected(true);
		canvas.workWithTerrainRegions();
	}
	
	/**
	 * Enables or disables only the three general working modes; joints, regions and terrain
	 * regions have their own pairs below.
	 */
	public void enableNormal()
	{
		allTypes.setEnabled(true);
		tiles.setEnabled(true);
		actors.setEnabled(true);
	}
	
	public void disableNormal()
	{
		allTypes.setEnabled(false);
		tiles.setEnabled(false);
		actors.setEnabled(false);
	}
	
	public void enableJoints()
	{
		joints.setEnabled(true);
	}
	
	public void disableJoints()
	{
		joints.setEnabled(false);
	}
	
	public void enableRegions()
	{
		regions.setEnabled(true);
	}
	
	public void disableRegions()
	{
		regions.setEnabled(false);
	}
	
	public void enableTerrainRegions()
	{
		terrainRegions.setEnabled(true);
	}
	
	public void disableTerrainRegions()
	{
		terrainRegions.setEnabled(false);
	}
	
	/**
	 * Reads the toggle's state; the bar keeps no separate flag for it.
	 */
	public boolean showGrid()
	{
		return grid.isSelected();
	}
	
	public boolean showScreenBounds()
	{
		return screenBounds.isSelected();
	}

	/**
	 * Dispatches on the event source. Props and snippets are matched by identity before the type
	 * checks. Fixed-size group buttons are handled next, then toggles. Every branch except log
	 * output uses canvas, so setCanvas must have been called first.
	 */
	public void actionPerformed(ActionEvent e) 
	{	
		if(e.getSource().equals(props))
		{
			// The pre and post calls bracket the modal dialog.
			TaskManager.preShowDialog();
			
			int result = SceneProperties.showEditSceneDialog(
					Game.getGame(),
					canvas.getModel(), 
					SW.get());
							
			// Only a result of 0 refreshes the current tab and marks its document dirty; any other
			// result leaves the document untouched.
			if(result == 0)
			{
				SW.get().getWorkspace().refreshCurrentTab();
				SW.get().getWorkspace().getCurrentDocument().markAsDirty();
			}
			
			TaskManager.postShowDialog();
		}
		
		else if(e.getSource().equals(snippets))
		{
			TaskManager.preShowDialog();
			new SceneBehaviorPage(canvas.getModel(), canvas.getDocument());
			
			TaskManager.postShowDialog();
		}
		
		else if(e.getSource() instanceof GroupButton)
		{
			JButton button = (JButton) e.getSource();
			
			if(button.equals(capture))
			{
				// Capture runs at zoom 1.0 and then restores the zoom, so with a zoom of 0.5 the
				// scene is captured at full scale and the view returns to 0.5.
				float oldZoomScale = canvas.getZoomScale();
				canvas.setZoomScale(1.0f);
				canvas.captureFullScene();
				canvas.setZoomScale(oldZoomScale);
			}
			
			else if(button.equals(gridEdit))
			{				
				// getMousePosition returns null when the pointer is not over this bar, for example
				// when the click came from the View menu item. The dialog is then anchored below
				// the grid-edit button instead.
				Point p = getMousePosition();
				
				if(p == null)
				{
					// gridEdit's x and y are relative to this bar, its parent, so the fallback
					// point is in the same coordinates as getMousePosition and converts with this
					// bar below.
					p = new Point(gridEdit.getX(), gridEdit.getY() + gridEdit.getHeight());
				}
				
				SwingUtilities.convertPointToScreen(p, this);
				GridProperties.show(canvas.getModel(), p);
			}
		}
		
		else if(e.getSource() instanceof JToggleButton)
		{
			JToggleButton button = (JToggleButton) e.getSource();
			
			// Logs the action command of every toggle click.
			log.debug(e.getActionCommand());
			
			// The checks below are separate ifs rather than else-ifs; each button equals at most
			// one field, so only one block runs per event.
			if(button.equals(grid))
			{				
				if(button.isSelected())
				{
					button.setToolTipText(lang.get("bar.grid", new String[] { lang.get("hide") }));
				}
				
				else
				{
					button.setToolTipText(lang.get("bar.grid", new String[] { lang.get("show") }));
				}
			}
			
			if(button.equals(screenBounds))
			{	
				// Screen bounds only needs a repaint; the canvas reads the state through
				// showScreenBounds.
				canvas.repaint();
				
				if(button.isSelected())
				{
					button.setToolTipText(lang.get("bar.screen", new String[] { lang.get("hide") }));
				}
				
				else
				{
					button.setToolTipText(lang.get("bar.screen", new String[] { lang.get("show") }));
				}
			}
			
			if(button.equals(anim))
			{				
				canvas.repaint();
				
				if(button.isSelected())
				{
					button.setToolTipText(lang.get("bar.anim", new String[] { lang.get("globals.pause") }));
					// The icon is reloaded and punched again on every toggle.
					createPunchIcon(anim, Loader.loadIcon("res/common/pause.png"));
					canvas.setAnimationState(true);
				}
				
				else
				{
					button.setToolTipText(lang.get("bar.anim", new String[] { lang.get("globals.play") }));
					createPunchIcon(anim, Loader.loadIcon("res/common/play.png"));				
					canvas.setAnimationState(false);
				}
			}	
			
			if(button.equals(effects))
			{
				canvas.repaint();
				// Repaint is requested before the effects state is set.
				canvas.setEffectsState(button.isSelected());
			}
			
			if(button.equals(autoSnap))
			{
				// The snap controller is asked to refresh; it is not given the toggle's state
				// here.
				canvas.getSelectionController().refreshSnapToGrid();
			}
			
			if(button.equals(oneLayer))
			{
				// Layer-mode changes repaint the canvas, while the working-mode branches below
				// leave repainting to the canvas.
				canvas.workOnCurrentLayer();
				canvas.repaint();
			}
			
			if(button.equals(allLayers))
			{
				canvas.workOnAllLayers();
				canvas.repaint();
			}
			
			if(button.equals(allTypes))
			{
				canvas.workWithActorsAndTiles();
			}
			
			if(button.equals(tiles))
			{
				canvas.workWithTiles();
			}		
			
			if(button.equals(actors))
			{
				canvas.workWithActors();
			}
			
			if(button.equals(joints))
			{
				canvas.workWithJoints();
			}
			
			if(button.equals(regions))
			{
				canvas.workWithRegions();
			}
			
			if(button.equals(terrainRegions))
			{
				canvas.workWithTerrainRegions();
			}
		}
		
	}	
	
	/**
	 * Must be called before any control fires and before the switch methods are used, since they
	 * use canvas directly.
	 */
	public void setCanvas(Designer canvas)
	{
		this.canvas = canvas;
	}
	
	private Designer canvas;

	/**
	 * Removes all child components and drops the canvas; no handler or switch method may run after
	 * this, since canvas is then null.
	 */
	public void dispose() {
		removeAll();
		canvas = null;
	}	
	
	/**
	 * The getters hand out the live buttons, so a caller's changes to selection or enabled state
	 * show in the bar at once.
	 */
	public JToggleButton getOneLayer()
	{
		return oneLayer;
	}
	
	public JToggleButton getAllLayers()
	{
		return allLayers;
	}
	
	public JToggleButton getAllTypes()
	{
		return allTypes;
	}
	
	public JToggleButton getTiles()
	{
		return tiles;
	}
	
	public JToggleButton getActors()
	{
		return actors;
	}
	
	public JToggleButton getJoints()
	{
		return joints;
	}
	
	public JToggleButton getRegions()
	{
		return regions;
	}
	
	public JToggleButton getTerrainRegions()
	{
		return terrainRegions;
	}
	
	public GroupButton getCapture()
	{
		return capture;
	}
	
	public JToggleButton getAnim()
	{
		return anim;
	}
	
	public JToggleButton getEffects()
	{
		return effects;
	}
	
	public JToggleButton getAutoSnap()
	{
		return autoSnap;
	}
	
	public JToggleButton getScreenBounds()
	{
		return screenBounds;
	}
	
	public JToggleButton getGrid()
	{
		return grid;
	}
}
