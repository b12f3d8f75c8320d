/*
 * Builds the scene editor's side panel that shows and edits whatever is selected on the canvas.
 * refresh picks the view from the selection's kind. No selection or a tile selection shows a
 * prompt, and a group of two or more objects shows a notice. A joint gets its joint editor
 * sections, and an actor or region gets a property form; actors also get a pane of behavior
 * sheets. Text edits go through verifyText and are applied to the selection at once, while the
 * combo boxes, snippet actions and customize checkbox go through actionPerformed and
 * itemStateChanged. Joint editor and sheet values are written back only by saveInstanceData, which
 * setCurrentSelection runs before switching selections.
 */
package callera.sw.editors.scene.inspector;

import com.explodingpixels.macwidgets.MacIcons;
import com.jidesoft.combobox.ColorComboBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.plaf.basic.BasicComboBoxUI;

import org.apache.log4j.Logger;

import callera.core.engine.actor.ActorGroup;
import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.SnippetInstance;
import callera.core.lib.Game;
import callera.core.lib.actor.ActorInstance;
import callera.core.lib.scene.LayerBase;
import callera.core.lib.scene.Region;
import callera.core.lib.scene.TerrainRegion;
import callera.sw.SW;
import callera.sw.actions.Actions;
import callera.sw.actions.SAction;
import callera.sw.editors.behavior.SnippetChooser;
import callera.sw.editors.behavior.SnippetSheet;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.scene.Layer;
import callera.sw.editors.scene.joints.HingeJointEditor;
import callera.sw.editors.scene.joints.SlidingJointEditor;
import callera.sw.editors.scene.joints.StickJointEditor;
import callera.sw.editors.scene.regions.RegionSelection;
import callera.sw.editors.scene.regions.TerrainRegionSelection;
import callera.sw.editors.scene.select.ActorSelection;
import callera.sw.editors.scene.select.GroupSelection;
import callera.sw.editors.scene.select.JointSelection;
import callera.sw.editors.scene.select.Selection;
import callera.sw.editors.scene.select.TileSelection;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.HTML;
import callera.sw.util.Loader;
import callera.sw.util.UI;
import callera.sw.util.VerificationHelper;
import callera.sw.util.comp.HorizontalStrut;
import callera.sw.util.comp.CalleraComboBoxUI;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.comp.text.FieldVerifier;
import callera.sw.util.dg.DialogPanel;
import callera.thirdparty.org.jbox2d.collision.CircleDef;
import callera.thirdparty.org.jbox2d.collision.PolygonDef;
import callera.thirdparty.org.jbox2d.collision.ShapeDef;
import callera.thirdparty.org.jbox2d.dynamics.joints.DistanceJointDef;
import callera.thirdparty.org.jbox2d.dynamics.joints.PrismaticJointDef;
import callera.thirdparty.org.jbox2d.dynamics.joints.RevoluteJointDef;

/**
 * The pane is the FieldVerifier for every AutoVerifyField it creates, the ActionListener for its
 * three combo boxes and two snippet actions, and the ItemListener for the customize pane's enable
 * box, so all edits arrive through these three callbacks.
 */
@SuppressWarnings("serial")
public class InspectorPane extends JPanel implements FieldVerifier, ActionListener, ItemListener
{
	private static final Logger log = Logger.getLogger(InspectorPane.class);
	private static final LanguagePack lang = LanguagePack.get();
	
	/** Title bar actions of the customize pane. */
	private final SAction addSnippet;
	/**
	 * Both actions are copies taken from the shared action registry with this pane as listener;
	 * itemStateChanged enables or disables them together with the customize pane.
	 */
	private final SAction resetSnippet;
	
	/* === GLOBAL VARIABLES === */

	private EditorSceneModel editorModel;
	
	/**
	 * The scroller wraps panel and is what refresh puts in the center of the pane for an editable
	 * selection.
	 */
	private final JScrollPane scroller;
	/**
	 * Vertical box that holds the collapsible sections; it is emptied and refilled whenever a
	 * different selection is inspected.
	 */
	private final JPanel panel;
	/**
	 * Built once and reused for every actor; createCustomPane only replaces its contents. Its
	 * enable box mirrors the actor's customized flag.
	 */
	private final CollapsiblePane custom;

	//Properties
	private final AutoVerifyField nameField;
	/**
	 * Reads its entries live from the editor model's tile layers through LayerComboBoxModel.
	 */
	private final JComboBox<Layer> layerChooser;
	private final JComboBox<ActorGroup> groupChooser;
	/**
	 * Shown only for regions that carry a color; a change is applied in actionPerformed.
	 */
	private final ColorComboBox colorChooser;

	//Joint Editors
	private StickJointEditor stickEditor;
	/**
	 * Only the editor matching the inspected joint's type is rebuilt by createJointPropertyPanes,
	 * and saveInstanceData reads from that one, so a joint must be refreshed before its values are
	 * saved.
	 */
	private SlidingJointEditor slideEditor;
	private HingeJointEditor hingeEditor;

	//Position/scale/size fields
	private AutoVerifyField xField;
	private AutoVerifyField yField;
	private AutoVerifyField widthField;
	private AutoVerifyField heightField;
	/**
	 * Shows twice the radius of a circle shape; verifyText halves the typed value back into the
	 * radius.
	 */
	private AutoVerifyField diameterField;
	
	private AutoVerifyField scaleXField;
	private AutoVerifyField scaleYField;
	
	/**
	 * Steps by 1 with the arrow keys and wraps around between 0 and 360.
	 */
	private AutoVerifyField angleField;
	
	/** Editors for each snippet instance in the actor (behaviors). */
	private final HashMap<SnippetInstance, SnippetSheet> editors = new HashMap<SnippetInstance, SnippetSheet>();
	
	//State
	private Selection currentSelection, lastInspectedSelection;
	/**
	 * Shape of the selected region or terrain region, null for other selections; width, height and
	 * diameter edits change this object directly.
	 */
	private ShapeDef currentShape;
	
	// Whether we are planning to change text.
	private boolean ignoreSetText = false;
	
	/**
	 * The order matters: the fields and combo boxes must exist before refresh, and refresh runs
	 * last with no selection so the pane starts on the prompt.
	 */
	public InspectorPane(EditorSceneModel editorModel)
	{
		this.editorModel = editorModel;	
		editorModel.setInspector(this);
		currentSelection = null;
		
		// The enable box of this pane is wired to itemStateChanged, which keeps the actor's
		// customized flag in step with it.
		custom = new CollapsiblePane(lang.get("globals.customize"), true);
		custom.addEnableBoxListener(this);
		
		addSnippet = Actions.getAction("actor.snippet.instance.add").getCopy();
		addSnippet.setListener(this);
		
		resetSnippet = Actions.getAction("actor.snippet.instance.reset").getCopy();
		resetSnippet.setListener(this);
		
		// Margins, fill, border and text are removed so that only the icon shows in the title bar;
		// the reset button below gets the same treatment.
		final JButton addButton = new JButton();
		addButton.setAction(addSnippet);
		addButton.setMargin(new Insets(0, 0, 0, 0));
		addButton.setContentAreaFilled(false);
		addButton.setBorderPainted(false);
		addButton.setIcon(MacIcons.PLUS);
		addButton.setText("");
		
		final JButton resetButton = new JButton();
		resetButton.setAction(resetSnippet);
		resetButton.setIcon(Loader.loadPunchIcon("res/snippet/reset_small.png"));
		resetButton.setMargin(new Insets(0, 0, 0, 0));
		resetButton.setContentAreaFilled(false);
		resetButton.setBorderPainted(false);
		resetButton.setText("");
		
		// The glue pushes the reset and add buttons to the right end of the title bar, and the
		// struts set the gaps between them.
		custom.addToTitleBar(Box.createHorizontalGlue());
		custom.addToTitleBar(new HorizontalStrut(20));
		custom.addToTitleBar(resetButton);
		custom.addToTitleBar(Box.createHorizontalStrut(2));
		custom.addToTitleBar(new HorizontalStrut(20));
		custom.addToTitleBar(addButton);

		// Position and size fields step by 1 and drop fractions when stepped, so pressing up in
		// "3.7" gives "4".
		xField = createNumberField(1, true);
		yField = createNumberField(1, true);
		widthField = createNumberField(1, true);
		heightField = createNumberField(1, true);

		// Scale fields step by 0.05 and keep fractions.
		scaleXField = createNumberField(0.05f, false);
		scaleYField = createNumberField(0.05f, false);

		// Wraps between 0 and 360: pressing down at 0 gives -1, which is below 0 and so becomes
		// 360; pressing up at 360 gives 361 and becomes 0.
		angleField = createNumberField(1, false, true, 0, 360);
		
		diameterField = createNumberField(1, true);

		nameField = new AutoVerifyField(this, "");
		nameField.setOpaque(false);

		layerChooser = new JComboBox<Layer>(new LayerComboBoxModel());
		groupChooser = new JComboBox<ActorGroup>(new GroupComboBoxModel());	
		colorChooser = new ColorComboBox();

		// The UI from CalleraComboBoxUI is cast to BasicComboBoxUI before it is installed on both
		// choosers.
		layerChooser.setUI((BasicComboBoxUI) CalleraComboBoxUI.createUI(layerChooser, 0));
		groupChooser.setUI((BasicComboBoxUI) CalleraComboBoxUI.createUI(groupChooser, 0));

		// Hides the color's text value and the drop-down button so the combo shows only the
		// swatch.
		colorChooser.setColorValueVisible(false);
		colorChooser.setButtonVisible(false);
		colorChooser.addActionListener(this);
		groupChooser.addActionListener(this);
		layerChooser.addActionListener(this);

		// LockedScrollPane follows the viewport's width, so together with the NEVER policy below,
		// content wraps to the pane's width and scrolls only vertically.
		panel = new LockedScrollPane();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBackground(Theme.DARK_BG_COLOR);
		
		scroller = UI.createScrollPane(panel);
		scroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		scroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scroller.getViewport().setOpaque(true);
		scroller.getViewport().setBackground(Theme.DARK_BG_COLOR);
		
		setBackground(Theme.DARK_BG_COLOR);
		
		refresh();
	}
	
	/**
	 * Rebuilds the pane's top-level content from currentSelection; it always starts from removeAll
	 * and ends with revalidate and repaint.
	 */
	public void refresh()
	{
		removeAll();
		
		// Tile selections have nothing to inspect and get the same prompt as an empty selection.
		if(currentSelection == null || currentSelection instanceof TileSelection)
		{
			JLabel l = new JLabel(lang.get("tools.inspector.select"), JLabel.CENTER);
			l.setForeground(Theme.TEXT_COLOR);
			l.setOpaque(true);
			l.setBackground(Theme.DARK_BG_COLOR);
			l.setIcon(Loader.loadIcon("res/toolbox/select.png"));
			l.setIconTextGap(8);
			l.setHorizontalTextPosition(JLabel.CENTER);
			l.setVerticalTextPosition(JLabel.BOTTOM);

			setLayout(new BorderLayout());
			add(l, BorderLayout.CENTER);
		}
		else if(currentSelection instanceof GroupSelection)
		{
			final GroupSelection sel = (GroupSelection) currentSelection;
			// An empty group is treated as no selection, and a single-object group is replaced by
			// its only object. For example, a group holding one actor becomes that ActorSelection,
			// and the recursive call takes the actor branch.
			if(sel.getNumObjects() == 0)
			{
				currentSelection = null;
				refresh();
				return;
			}
			else if(sel.getNumObjects() == 1)
			{
				log.debug("Inspecting Group...");
				currentSelection = sel.getObjects().get(0);
				refresh();
				return;
			}
			else
			{
				// The localized text is centered and wrapped as HTML so that a long message fits
				// the panel's width.
				final JLabel l = new JLabel(new HTML(lang.get("tools.inspector.select.multi")).center().wrap(), JLabel.CENTER);
				l.setForeground(Theme.TEXT_COLOR);
				l.setOpaque(true);
				l.setBackground(Theme.DARK_BG_COLOR);
				l.setIcon(Loader.loadIcon("res/toolbox/select.png"));
				l.setIconTextGap(8);
				l.setHorizontalTextPosition(JLabel.CENTER);
				l.setVerticalTextPosition(JLabel.BOTTOM);

				setLayout(new BorderLayout());
				add(l, BorderLayout.CENTER);
			}
		}
		else
		{
			// Re-inspecting the same object keeps the widgets already built and only rewrites the
			// values that can change from the canvas: position, scale, angle and layer. Joints
			// have no position fields, so they are skipped.
			if (lastInspectedSelection != null && currentSelection == lastInspectedSelection)
			{
				// While this flag is set, verifyText accepts text without applying it, so values
				// written here are not fed back into the selection or mark the document dirty.
				ignoreSetText = true;

				if(!(currentSelection instanceof JointSelection))
				{
					xField.setText(String.valueOf(currentSelection.getX()));
					yField.setText(String.valueOf(currentSelection.getY()));
				}

				if (currentSelection instanceof ActorSelection)
				{
					scaleXField.setText(String.valueOf(currentSelection.getScaleX()));
					scaleYField.setText(String.valueOf(currentSelection.getScaleY()));
					angleField.setText(String.valueOf(currentSelection.getAngle()));
					layerChooser.setSelectedItem(editorModel.getLayer(currentSelection.getLayerID()));
				}

				ignoreSetText = false;
				setLayout(new BorderLayout());
				add(scroller, BorderLayout.CENTER);
			}
			else
			{
				// A different selection gets a fresh set of sections.
				panel.removeAll();
				
				ignoreSetText = true;

				if(currentSelection instanceof JointSelection)
				{
					// The joint branch records the selection here because createJointPropertyPanes
					// does not; createPropertyPane records it itself.
					lastInspectedSelection = currentSelection;
					createJointPropertyPanes();
				}
				else if(currentSelection instanceof ActorSelection)
				{
					createPropertyPane();
					// The behavior pane is added after the property section, so it appears below
					// it.
					createCustomPane();
				}
				else
					createPropertyPane();
					
				ignoreSetText = false;
				
				setLayout(new BorderLayout());
				add(scroller, BorderLayout.CENTER);
			}
		}

		// Both calls are needed after removeAll and add so that the new children are laid out and
		// drawn.
		revalidate();
		repaint();
	}
	
	/**
	 * Fills panel with one properties section whose rows depend on the selection. The name and
	 * position rows always appear. Actors add layer, angle and scale; circle shapes add diameter;
	 * box shapes add size; regions with a color add the color row; terrain regions add the group
	 * row.
	 */
	public void createPropertyPane()
	{
		panel.removeAll();	
		lastInspectedSelection = currentSelection;

		final CollapsiblePane props = new CollapsiblePane(lang.get("globals.properties"), false);
		props.getTitleBar().setBorder(BorderFactory.createMatteBorder(0, 0, 0, 0, Theme.BORDER_COLOR));
		int defSpacing = 5;

		// Stays -1 unless a terrain region supplies its group ID.
		int terrainGroup = -1;

		final DialogPanel fPanel = new DialogPanel(Theme.DARK_BG_COLOR);
		// These stay at their defaults, and currentShape stays null, for anything that is not a
		// region or terrain region, which leaves out the diameter, size and color rows.
		String shapeType = "";
		Color color = null;
		currentShape = null;
		fPanel.enableCompactMode();

		nameField.setText(EditorSceneModel.getSelectionName(currentSelection));
		fPanel.addCompactComponent(lang.get("globals.name"), null, nameField, 10, defSpacing, true, false);

		if(currentSelection instanceof ActorSelection)
		{
			final ActorInstance actor = ((ActorSelection) currentSelection).getActor();
			// The layer ID is resolved through the editor model so that the chooser can select the
			// matching Layer object.
			final Layer layer = (Layer) editorModel.getLayer(actor.getLayerID());
			layerChooser.setSelectedItem(layer);

			fPanel.startRow();
			fPanel.addCompactComponent(lang.get("globals.layer"), null, layerChooser, 10, defSpacing, true, false);
		}

		if(currentSelection instanceof RegionSelection)
		{
			final Region r = ((RegionSelection) currentSelection).getRegion();
			currentShape = r.getShape();
			shapeType = r.getType();
			color = r.getColor();
		}
		else if(currentSelection instanceof TerrainRegionSelection)
		{
			final TerrainRegion tr = ((TerrainRegionSelection) currentSelection).getTerrainRegion();
			currentShape = tr.getShape();
			shapeType = tr.getType();
			terrainGroup = tr.getGroupID();
		}

		// Actors get an angle row; otherwise a circle shape gets a diameter row showing the radius
		// times two, so a radius of 16 shows as 32.
		if(currentSelection instanceof ActorSelection)
		{
			angleField.setText(String.valueOf(currentSelection.getAngle()));
			fPanel.startRow();
			fPanel.addCompactComponent(lang.get("globals.angle"), null, angleField, 10, defSpacing, true, false);
		}
		else if(currentShape != null && shapeType.equals("circle"))
		{
			diameterField.setText(String.valueOf(((CircleDef) currentShape).radius * 2));
			fPanel.startRow();
			fPanel.addCompactComponent(lang.get("globals.diameter"), null, diameterField, 10, defSpacing, true, false);
		}

		// Only the region branch sets color, so terrain regions never get a color row.
		if(color != null)
		{
			colorChooser.setSelectedColor(color);
			colorChooser.setBackground(Theme.DARK_BG_COLOR);
			colorChooser.setBorder(BorderFactory.createEmptyBorder());

			fPanel.startRow();
			fPanel.addCompactComponent(lang.get("globals.color"), null, colorChooser, 10, defSpacing, false, false);
		}

		if(currentSelection instanceof TerrainRegionSelection)
		{
			// The terrain region's group ID is looked up in the game's actor group map to pick the
			// chooser's entry.
			final ActorGroup group = Game.getGame().getActorGroups().get(terrainGroup);
			groupChooser.setSelectedItem(group);

			fPanel.startRow();
			fPanel.addCompactComponent(lang.get("globals.group"), null, groupChooser, 10, defSpacing, true, false);
		}
		
		// Position is filled for every selection that reaches this method, which excludes joints.
		xField.setText(String.valueOf(currentSelection.getX()));
		yField.setText(String.valueOf(currentSelection.getY()));
		fPanel.startGroupRow(lang.get("globals.position"), 4);
		fPanel.addCompactComponent("X", null, xField, 10, defSpacing, true, true);
		fPanel.addCompactComponent("Y", null, yField, 10, defSpacing, true, true);
		
		if(currentSelection instanceof ActorSelection)
		{
			scaleXField.setText(String.valueOf(currentSelection.getScaleX()));
			scaleYField.setText(String.valueOf(currentSelection.getScaleY()));
			fPanel.startGroupRow(lang.get("globals.scale"), 4);
			fPanel.addCompactComponent("X", null, scaleXField, 10, defSpacing, true, true);
			fPanel.addCompactComponent("Y", null, scaleYField, 10, defSpacing, true, true);
		}

		// Box shapes show the PolygonDef's width and height; verifyText halves them again when
		// they are edited.
		if(currentShape != null && shapeType.equals("box"))
		{
			widthField.setText(String.valueOf(((PolygonDef) currentShape).getWidth()));
			heightField.setText(String.valueOf(((PolygonDef) currentShape).getHeight()));
			fPanel.startGroupRow(lang.get("globals.size"), 4);
			fPanel.addCompactComponent("W", null, widthField, 10, defSpacing, true, true);
			fPanel.addCompactComponent("H", null, heightField, 10, defSpacing, true, true);
		}

		// The block is closed before it goes into the collapsible section, and that section is
		// appended to panel.
		fPanel.finishBlock(10, 0, true);
		props.addCollapsiblePanel(fPanel);
		panel.add(props);
	}
	
	/**
	 * Builds the sections for the three handled joint types, creating a new editor each time that
	 * replaces the previous one. A joint of any other type adds no sections.
	 */
	public void createJointPropertyPanes()
	{		
		final JointSelection j = (JointSelection) currentSelection;
		
		if(j.joint instanceof DistanceJointDef)
		{				
			final CollapsiblePane props = new CollapsiblePane(lang.get("globals.properties"), false);
			props.getTitleBar().setBorder(BorderFactory.createMatteBorder(0, 0, 0, 0, Theme.BORDER_COLOR));
			final CollapsiblePane advs = new CollapsiblePane(lang.get("globals.advanced"), false);

			// Distance joints use the stick editor, which has a general section and an advanced
			// section.
			stickEditor = new StickJointEditor((DistanceJointDef) j.joint);
			
			props.addCollapsiblePanel(stickEditor.createGeneralPanel());
			advs.addCollapsiblePanel(stickEditor.createAdvancedPanel());

			panel.add(props);
			panel.add(advs);
		}
		
		else if(j.joint instanceof RevoluteJointDef)
		{				
			final CollapsiblePane props = new CollapsiblePane(lang.get("globals.properties"), false);
			props.getTitleBar().setBorder(BorderFactory.createMatteBorder(0, 0, 0, 0, Theme.BORDER_COLOR));
			final CollapsiblePane limits = new CollapsiblePane(lang.get("globals.limits"), false);
			final CollapsiblePane motor = new CollapsiblePane(lang.get("globals.motor"), false);

			// Revolute joints use the hinge editor, which has general, limits and motor sections.
			hingeEditor = new HingeJointEditor((RevoluteJointDef) j.joint);
			
			props.addCollapsiblePanel(hingeEditor.createGeneralPanel());
			limits.addCollapsiblePanel(hingeEditor.createLimitsPanel());
			motor.addCollapsiblePanel(hingeEditor.createMotorPanel());

			panel.add(props);
			panel.add(limits);
			panel.add(motor);
		}
		
		else if(j.joint instanceof PrismaticJointDef)
		{			
			final CollapsiblePane props = new CollapsiblePane(lang.get("globals.properties"), false);
			props.getTitleBar().setBorder(BorderFactory.createMatteBorder(0, 0, 0, 0, Theme.BORDER_COLOR));
			final CollapsiblePane limits = new CollapsiblePane(lang.get("globals.limits"), false);
			final CollapsiblePane motor = new CollapsiblePane(lang.get("globals.motor"), false);
			final CollapsiblePane direction = new CollapsiblePane(lang.get("globals.direction"), false);
			
			// Prismatic joints use the sliding editor, which adds a direction section to the hinge
			// editor's three.
			slideEditor = new SlidingJointEditor((PrismaticJointDef) j.joint);

			props.addCollapsiblePanel(slideEditor.createGeneralPanel());
			limits.addCollapsiblePanel(slideEditor.createLimitsPanel());
			motor.addCollapsiblePanel(slideEditor.createMotorPanel());
			direction.addCollapsiblePanel(slideEditor.createDirectionPanel());

			panel.add(props);
			panel.add(limits);
			panel.add(motor);
			panel.add(direction);
		}
	}
	
	/**
	 * Rebuilds the behavior sheets for the selected actor. Old sheets are disposed first, and
	 * every shown instance gets a new sheet, recorded in editors for saveInstanceData. The pane is
	 * then appended to panel; if it is already there, Swing moves it to the end instead of adding
	 * it twice.
	 */
	public void createCustomPane()
	{
		custom.clearCollapsiblePanel();
		for(SnippetSheet sheet : editors.values())
			sheet.dispose();
		editors.clear();
		
		final ActorInstance ai = ((ActorSelection) currentSelection).getActor();
		
		// Attach an instance of the actor type's event snippet when the actor has none.
		boolean isFirst = true;
		// An instance already stored under the event snippet's ID is kept with its values.
		int sid = ai.getActorType().getEventSnippetID();
		// A new SnippetInstance is built on every call but is dropped when the event snippet's ID
		// already has an entry.
		ISnippet events = Game.getGame().getSnippetList().get(sid);
		SnippetInstance si = new SnippetInstance(events);
		ai.getSnippets().putIfAbsent(sid, si);
		
		for(SnippetInstance inst : ai.getSnippets().values())
		{
			// Skips null entries, instances with no snippet, and instances whose snippet ID is no
			// longer in the game's snippet list.
			if(inst == null || inst.getSnippet() == null || Game.getGame().getSnippetList().get(inst.getSnippet().getID()) == null)
				continue;
			
			ISnippet s = inst.getSnippet();
			// Attached event snippets stay in the actor's map but get no sheet.
			if(s.isAttachedEvent())
				continue;
			
			// Each sheet edits its instance inside the actor's own snippet map.
			SnippetSheet sheet = new SnippetSheet(null, SW.get(),
					editorModel.getCanvas().getTab().getDocument(),
					inst, ai.getSnippets(), editorModel,
					ai.getActorType(), false, true);
			
			// Every sheet after the first gets a top border and a 5-pixel gap to separate it from
			// the one above.
			if(!isFirst)
			{
				sheet.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.BORDER_COLOR));
				sheet.add(Box.createVerticalStrut(5), BorderLayout.NORTH);
			}
			
			editors.put(inst, sheet);
			custom.addCollapsiblePanel(sheet, 3);
			isFirst = false;
		}
		// The pane's enabled state follows the actor's customized flag, which saveInstanceData and
		// itemStateChanged write back.
		custom.setPanelEnabled(ai.isCustomized());
		panel.add(custom);
	}
	
	/* === HELPER FUNCTIONS === */
	
	private AutoVerifyField createNumberField(float step, boolean whole)
	{
		// Without wrapping, the two limits are never read, so the 0 values have no effect.
		return createNumberField(step, whole, false, 0, 0);
	}
	
	/** Creates a field whose value can be stepped with the up and down arrow keys. */
	private AutoVerifyField createNumberField(final float step, final boolean whole, final boolean wrap, final int downLimit, final int upLimit)
	{
		// Its verifier is this pane, so every change runs through verifyText.
		final AutoVerifyField field = new AutoVerifyField(this, "");
		field.setOpaque(false);
		
		// Down arrow: parses the text, subtracts step, and wraps to upLimit when wrapping is on
		// and the result drops below downLimit. Whole fields are truncated with an int cast, so
		// "2.5" with step 1 gives "1". Text that is not a number leaves the field unchanged and is
		// only logged.
		field.getTextField().registerKeyboardAction(new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					float num = Float.parseFloat(field.getText());
					num -= step;
					if (wrap && num < downLimit)
						num = upLimit;

					if (whole)
						field.setText(String.valueOf((int) num));
					else
						field.setText(String.valueOf(num));
				}
				catch (NumberFormatException ex)
				{
					log.debug("Ignore", ex);
				}
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), JComponent.WHEN_FOCUSED);
		
		// Up arrow mirrors the down arrow, wrapping to downLimit above upLimit. For example, scale
		// "1.0" with step 0.05 becomes "1.05".
		field.getTextField().registerKeyboardAction(new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					float num = Float.parseFloat(field.getText());
					num += step;
					if (wrap && num > upLimit)
						num = downLimit;

					if (whole)
						field.setText(String.valueOf((int) num));
					else
						field.setText(String.valueOf(num));
				}
				catch (NumberFormatException ex)
				{
					log.debug("Ignore", ex);
				}
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), JComponent.WHEN_FOCUSED);

		return field;
	}
	
	/**
	 * Convert basic scene information into a bounding box.
	 */
	private Rectangle getSceneLimits()
	{
		// Starts from the scene's size at the origin and widens each edge value separately with
		// every tile Layer's bucket rectangle. For example, a 640x480 scene with a bucket of (-32,
		// 0, 704, 480) gives (-32, 0, 704, 480). Rectangle.contains then accepts x from -32 up to
		// 671.
		Rectangle limits = new Rectangle(0, 0, editorModel.getWidth(), editorModel.getHeight());
		for(LayerBase l : editorModel.getLayers())
		{
			if(l instanceof Layer)
			{
				final Rectangle layerLim = ((Layer) l).getBucketDimensions();
				limits.x = Math.min(limits.x, layerLim.x);
				limits.y = Math.min(limits.y, layerLim.y);
				limits.width = Math.max(limits.width, layerLim.width);
				limits.height = Math.max(limits.height, layerLim.height);
			}
		}
		return limits;
	}
	
	public void removeSnippetInstance(SnippetInstance inst)
	{
		// Asks for confirmation with the snippet's name filled into the prompt; nothing changes
		// unless the answer is yes.
		if (UI.showYesNoPrompt(lang.get("globals.confirmdelete", new String[] { inst.getSnippet().getName()}), "", lang.get("globals.remove"), lang.get("globals.noremove")) == UI.Choice.YES)
		{
			final ActorInstance ai = ((ActorSelection) currentSelection).getActor();
			// The entry set is walked with an explicit iterator so that matching entries can be
			// removed during the walk; every entry whose value equals inst is removed, whatever
			// its key.
			final Iterator<Map.Entry<Integer, SnippetInstance>> iter = ai.getSnippets().entrySet().iterator();
			while(iter.hasNext())
			{
				final Map.Entry<Integer, SnippetInstance> snip = iter.next();
				if(inst.equals(snip.getValue()))
					iter.remove();
			}
			
			// The pane is taken out and then rebuilt by createCustomPane, which appends it at the
			// end of panel again.
			panel.remove(custom);
			createCustomPane();
		}
	}
	
	/* === EVENT HANDLERS === */

	/* FieldVerifier
	 * ========================================================================
	 */

	@Override
	public boolean verifyText(JTextField field, String text)
	{
		// Text set while the pane fills its fields is accepted without being applied.
		if(ignoreSetText)
			return true;
		
		// Empty text is rejected for every field, the name included.
		if (VerificationHelper.isNullOrEmpty(text))
			return false;

		// Any non-empty name is accepted, and the model's information for the selection is
		// updated.
		if(field == nameField.getTextField())
		{
			EditorSceneModel.setSelectionName(currentSelection, text);
			editorModel.updateInformation(currentSelection);
			markAsDirty();
			return true;
		}
		
		// The remaining fields all need text that parses as a float; limits is recomputed on each
		// call.
		if (!VerificationHelper.isFloat(text))
			return false;

		final Rectangle limits = getSceneLimits();

		// Both fields are read again and parsed as ints, so "10.5" passes the float check but
		// fails here and is rejected. The values become half-extents: W 64 and H 32 give
		// setAsBox(32, 16). Each half must be at least 1 and no larger than the scene limits'
		// width or height.
		if(field == widthField.getTextField() || field == heightField.getTextField())
		{
			try
			{
				final float w = Integer.parseInt(widthField.getText()) / 2f;
				final float h = Integer.parseInt(heightField.getText()) / 2f;
				
				// TODO: What limits make sense?
				if(w < 1 || h < 1 || w > limits.width || h > limits.height)
					return false;
				
				((PolygonDef) currentShape).setAsBox(w, h);
				// Bounds are recalculated after the shape changes, so the repaint covers the new
				// size.
				currentSelection.calculateBounds();
				
				editorModel.getCanvas().repaintBounds(currentSelection.getBounds());
			}
			catch(NumberFormatException e)
			{
				return false;
			}
		}
		
		else if(field == xField.getTextField() || field == yField.getTextField())
		{			
			try
			{
				// Both coordinates must be ints inside the scene limits. With limits (0, 0, 640,
				// 480), the point (100, -5) is rejected.
				final int x = Integer.parseInt(xField.getText());
				final int y = Integer.parseInt(yField.getText());
								
				if(!limits.contains(x, y))
					return false;
				
				currentSelection.setLocation(editorModel, x, y);
				currentSelection.calculateBounds();
					
				editorModel.getCanvas().repaint();
			}
			catch(NumberFormatException e)
			{
				return false;
			}
		}
		
		else if(field == scaleXField.getTextField() || field == scaleYField.getTextField())
		{
			try
			{
				// Both scales must be at least 0.1, and their upper bound is checked against the
				// limits' width and height.
				final float scaleX = Float.parseFloat(scaleXField.getText());
				final float scaleY = Float.parseFloat(scaleYField.getText());
				
				if(scaleX < 0.1 || scaleY < 0.1 || scaleX > limits.width || scaleY > limits.height)
					return false;
				
				((ActorSelection) currentSelection).getActor().setScaleX(scaleX);
				((ActorSelection) currentSelection).getActor().setScaleY(scaleY);
				
				editorModel.getCanvas().repaintWithTolerance(currentSelection.getArea().getBounds());
			}
			catch(NumberFormatException e)
			{
				return false;
			}
		}
		
		else if (field == angleField.getTextField())
		{
			try
			{
				// The angle is parsed from the typed text and must lie in 0 to 360 inclusive.
				final float angle = Float.parseFloat(text);
				
				if (angle < 0 || angle > 360)
					return false;

				((ActorSelection) currentSelection).getActor().setAngle(angle);
				
				editorModel.getCanvas().repaintWithTolerance(currentSelection.getBounds());
			}
			catch (NumberFormatException e)
			{
				return false;
			}
		}
		else if (field == diameterField.getTextField())
		{
			try
			{
				// The typed diameter is halved into the circle's radius, so "30" sets a radius of
				// 15.
				final float radius = Float.parseFloat(diameterField.getText()) / 2;
				
				((CircleDef) currentShape).radius = radius;
				currentSelection.calculateBounds();
				
				editorModel.getCanvas().repaintBounds(currentSelection.getBounds());
			}
			catch(NumberFormatException e)
			{
				return false;
			}
		}

		// Every accepted edit other than a name edit reaches this point and marks the document
		// changed.
		markAsDirty();
		
		return true;
	}
	
	/** Select a new object and refresh the inspector. */
	public void setCurrentSelection(Selection sel)
	{
		// Saving runs before currentSelection changes, so sheet and joint editor values are
		// written to the selection they belong to.
		saveInstanceData();
		this.currentSelection = sel;
		refresh();
	}
	
	/** Saves our components back to the stored data. */
	public void saveInstanceData()
	{
		// For actors, saving copies the customized flag and then handles each sheet in turn. It
		// stops at the first sheet that fails verify or save, leaving the remaining sheets, in the
		// HashMap's order, unsaved.
		if(currentSelection instanceof ActorSelection)
		{
			final ActorInstance ai = ((ActorSelection) currentSelection).getActor();
			ai.setCustomized(custom.isPanelEnabled());
			
			for(SnippetSheet s : editors.values())
			{
				// The enabled flag is copied before verification, so even a sheet that fails
				// verification keeps the flag shown in the pane.
				s.getInstance().setEnabled(s.isSnippetEnabled());
				if(!s.verify())
				{
					log.debug("Behavior Page has Bad Data. Snippet: " + s.getSnippet().getName());
					return;
				}
				
				if(!s.save())
				{
					log.debug("Cannot Save Snippet Data: " + s);
					return;
				}
			}
		}
		else if(currentSelection instanceof JointSelection)
		{	
			// Joint values are copied field by field from the editor built for this joint type
			// into the joint definition.
			final JointSelection j = (JointSelection) currentSelection;
			if(j.joint instanceof DistanceJointDef)
			{
				final DistanceJointDef def = (DistanceJointDef) j.joint;
				
				def.name = stickEditor.getJointName();
				def.collideConnected = stickEditor.getCollideConnected();
				
				def.dampingRatio = stickEditor.getDampingRatio();
				def.frequencyHz = stickEditor.getFrequencyHz();
			}
			
			else if(j.joint instanceof RevoluteJointDef)
			{
				final RevoluteJointDef def = (RevoluteJointDef) j.joint;
			
				def.name = hingeEditor.getJointName();
				def.collideConnected = hingeEditor.getCollideConnected();
				
				def.enableLimit = hingeEditor.getEnableLimit();
				def.upperAngle = hingeEditor.getUpperAngle();
				def.lowerAngle = hingeEditor.getLowerAngle();
				
				def.enableMotor = hingeEditor.getEnableMotor();
				def.maxMotorTorque = hingeEditor.getMotorTorque();
				def.motorSpeed = hingeEditor.getMotorSpeed();
			}
			
			else if(j.joint instanceof PrismaticJointDef)
			{
				final PrismaticJointDef def = (PrismaticJointDef) j.joint;
				
				def.name = slideEditor.getJointName();
				def.collideConnected = slideEditor.getCollideConnected();
				
				def.enableLimit = slideEditor.getEnableLimit();
				def.upperTranslation = slideEditor.getUpper();
				def.lowerTranslation = slideEditor.getLower();
				
				def.enableMotor = slideEditor.getEnableMotor();
				def.maxMotorForce = slideEditor.getMotorForce();
				def.motorSpeed = slideEditor.getMotorSpeed();
				
				// The sliding editor's direction is written into the joint's localAxis1.
				def.localAxis1.x = slideEditor.getXDir();
				def.localAxis1.y = slideEditor.getYDir();
			}
			
			// Joint changes reach the model's information only through this call, which covers all
			// three joint types.
			this.editorModel.updateInformation(j);
		}
	}
	
	public void markAsDirty()
	{
		// Marks the document that owns the editor's canvas as having unsaved changes.
		this.editorModel.getCanvas().getDocument().markAsDirty();
	}
	
	public void addAddon()
	{
		// The chooser's result is null when nothing was picked; in that case only dispose runs.
		final SnippetChooser chooser = new SnippetChooser(true);
		ISnippet snippet = chooser.getResult();

		if (snippet != null)
		{
			// Sheet edits are saved first because createCustomPane disposes the current sheets.
			saveInstanceData();
			final ActorInstance ai = ((ActorSelection) currentSelection).getActor();
			final int ID = snippet.getID();
			// Each snippet ID can be attached only once; a repeat is logged and ignored.
			if(ai.getSnippets().get(ID) != null)
			{
				log.debug(snippet.getName() + " is already attached to actor/scene.");
				chooser.dispose();
				return;
			}
			
			log.debug("Adding " + snippet.getName() + " to actor/scene.");
			SnippetInstance inst = new SnippetInstance(snippet);
			// The instance is keyed by its snippet's ID, and the sheets are rebuilt to include it.
			ai.getSnippets().put(ID, inst);
			createCustomPane();
			markAsDirty();
		}

		chooser.dispose();
	}
	
	/**
	 * Horizontal scrolling is prohibited. Good for controlling space.
	 */
	private static final class LockedScrollPane extends JPanel implements Scrollable
	{
		@Override
		public Dimension getPreferredScrollableViewportSize()
		{
			// The viewport asks for the panel's own preferred size.
			return getPreferredSize();
		}

		@Override
		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
		{
			// Paging scrolls by a fixed 10 pixels.
			return 10;
		}

		@Override
		public boolean getScrollableTracksViewportHeight()
		{
			// The height does not follow the viewport, so a taller panel scrolls vertically.
			return false;
		}
		
		@Override
		public boolean getScrollableTracksViewportWidth()
		{
			// The width follows the viewport, which is what rules out horizontal scrolling.
			return true;
		}
		
		@Override
		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
		{
			// Each arrow click or wheel step scrolls by one pixel.
			return 1;
		}
	}
	
	/**
	 * ActionListener for properties editor.
	 */
	public void actionPerformed(final ActionEvent e)
	{
		// Events are dispatched by their source for the three choosers; otherwise the command
		// string is compared with the localized action names.
		final String msg = e.getActionCommand();
		
		if(e.getSource() == colorChooser)
		{
			// The new color is applied only when it differs from the region's current color, and
			// the canvas is then notified through regionSelected.
			final Color c = colorChooser.getSelectedColor();
			final Region r = ((RegionSelection) currentSelection).getRegion();
			
			if(!(r.getColor().equals(c)))
			{
				r.setColor(c);
				this.editorModel.getCanvas().regionSelected((RegionSelection) currentSelection);
				markAsDirty();
			}
		}
		else if(e.getSource() == groupChooser)
		{
			// The terrain region takes the selected group's ID with no comparison against its
			// current group.
			final ActorGroup group = (ActorGroup) groupChooser.getSelectedItem();
			(((TerrainRegionSelection) currentSelection).getTerrainRegion()).setGroupID(group.getID());
			markAsDirty();
		}
		else if(e.getSource() == layerChooser)
		{
			final Layer l = (Layer) layerChooser.getSelectedItem();
			final ActorInstance ai = ((ActorSelection) currentSelection).getActor();
			// Only a layer different from the actor's current one triggers switchLayer, which is
			// passed the canvas's undo factory.
			if(ai.getLayerID() != l.getID())
			{
				((ActorSelection) currentSelection).switchLayer(l.getID(), editorModel.getCanvas().getUndoFactory(), editorModel);
				editorModel.getCanvas().repaint();
			}
			
		}
		else if(msg.equals(lang.get("actor.snippet.instance.reset")))
		{
			// Sheet edits are saved before the actor's snippet values are reset.
			saveInstanceData();
			final ActorInstance ai = ((ActorSelection) currentSelection).getActor();
			ai.resetSnippetValues();
			// After the reset, the sheets are rebuilt so the pane shows the actor's values.
			createCustomPane();
			markAsDirty();
		}
		
		else if(msg.equals(lang.get("actor.snippet.instance.add")))
		{
			addAddon();
		}
	}
	
	@Override
	public void itemStateChanged(ItemEvent e)
	{
		// Keeps the add and reset actions and the actor's customized flag in step with the
		// customize pane's enable box.
		if(custom != null && e.getSource() == custom.getEnableBox())
		{
			resetSnippet.setEnabled(custom.isPanelEnabled());
			addSnippet.setEnabled(custom.isPanelEnabled());
			
			final ActorInstance ai = ((ActorSelection) currentSelection).getActor();
			ai.setCustomized(custom.isPanelEnabled());
			editorModel.updateInformation(currentSelection);
		}
	}
	
	/* === CLEANUP === */
	
	public void dispose()
	{
		// Detaches the pane from its listeners, disposes every field and sheet, and drops its
		// references; the pane cannot be refreshed or edited afterwards.
		this.removeAll();
		panel.removeAll();
		
		custom.removeEnableBoxListener(this);
		custom.dispose();
		
		colorChooser.removeActionListener(this);
		groupChooser.removeActionListener(this);
		layerChooser.removeActionListener(this);
		
		addSnippet.removeListener(this);
		resetSnippet.removeListener(this);
		
		xField.dispose();
		yField.dispose();
		widthField.dispose();
		heightField.dispose();
		diameterField.dispose();
		scaleXField.dispose();
		scaleYField.dispose();
		angleField.dispose();
		nameField.dispose();

		for(SnippetSheet sheet : editors.values())
			sheet.dispose();
	
		editors.clear();
		
		editorModel = null;
		currentSelection = lastInspectedSelection = null;
		stickEditor = null;
		slideEditor = null;
		hingeEditor = null;
		xField = yField = scaleXField = scaleYField = widthField = heightField = angleField = diameterField = null;
	}
	
	/* === HELPER CLASSES === */

	private final class LayerComboBoxModel extends DefaultComboBoxModel<Layer>
	{
		@Override
		public Layer getElementAt(int index)
		{
			// The list is fetched from the model on every call, so the chooser always reflects the
			// current tile layers.
			final List<Layer> layers = editorModel.getTileLayers();
			if(index >= 0 && index < layers.size())
				return layers.get(index);
			
			// An index out of range is logged and yields null.
			log.error("Index out of bounds in " + LayerComboBoxModel.class.getSimpleName() + ".");
			return null;
		}
		
		@Override
		public int getSize()
		{
			return editorModel.getTileLayers().size();
		}
	}
	
	/**
	 * Static, so it reads groups from the global game instead of from the pane's state.
	 */
	private static final class GroupComboBoxModel extends DefaultComboBoxModel<ActorGroup>
	{
		@Override
		public ActorGroup getElementAt(int index)
		{
			final Collection<ActorGroup> groups = Game.getGame().getActorGroups().values();
			// The map's values are copied into an array on each call, so the indices follow the
			// map's iteration order.
			final ActorGroup[] groupArray = groups.toArray(new ActorGroup[groups.size()]);
			
			if(index >= 0 && index < groupArray.length)
				return groupArray[index];
			
			log.error("Index out of bounds in " + GroupComboBoxModel.class.getSimpleName() + ".");
			return null;
		}
		
		@Override
		public int getSize()
		{
			// The size is read from the same map on every call, so it matches getElementAt.
			return Game.getGame().getActorGroups().size();
		}
	}
}
