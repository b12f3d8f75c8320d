/*
 * Builds an editable form for one snippet instance's variables and writes the edited values back
 * into that instance. It is built either as a full, scrolling sheet or as a compact inline panel.
 * Either builder walks the snippet's variables through createVariableField, which picks a widget
 * by attribute type, pre-fills it from the template instance that has the same snippet ID, and
 * records it in toSave under the variable ID. Text fields are also recorded for verify and
 * verifyText. save turns each recorded widget into a stored value, onDeleteResource clears widgets
 * that point at a deleted resource, and dispose releases references and actions.
 */
package callera.sw.editors.behavior;

import com.jidesoft.combobox.ColorComboBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicComboBoxUI;

import org.apache.log4j.Logger;

import callera.core.api.Animation;
import callera.core.api.Reference;
import callera.core.engine.actor.ActorGroup;
import callera.core.engine.actor.IActorType;
import callera.core.engine.input.IControl;
import callera.core.engine.snippet.GameAttribute;
import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.IVariable;
import callera.core.engine.snippet.SnippetInstance;
import callera.core.engine.sound.ISoundClip;
import callera.core.lib.AbstractResource;
import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.core.lib.actor.ActorInstance;
import callera.core.lib.io.read.ActorTypeReader;
import callera.core.lib.scene.SceneModel;
import callera.sw.SW;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.data.EditableAnimation;
import callera.sw.data.EditableFont;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.scene.ScrollbarListener;
import callera.sw.editors.scene.regions.RegionSelection;
import callera.sw.editors.scene.regions.TerrainRegionSelection;
import callera.sw.editors.scene.select.ActorSelection;
import callera.sw.editors.scene.select.JointSelection;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Fonts;
import callera.sw.util.HTML;
import callera.sw.util.Loader;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.VerificationHelper;
import callera.sw.util.comp.CapsuleButton;
import callera.sw.util.comp.DecoratedPanel;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.RoundedPanel;
import callera.sw.util.comp.CalleraComboBoxUI;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.comp.text.FieldVerifier;
import callera.sw.util.dg.DialogPanel;

/**
 * Acts as the FieldVerifier passed to every AutoVerifyField created in addField, so verifyText
 * here supplies the per-field check. verify and save work only on widgets registered while the
 * sheet was built.
 */
public class SnippetSheet extends JPanel implements FieldVerifier
{
	private static final Logger log = Logger.getLogger(SnippetSheet.class); 	
	private static final LanguagePack lang = LanguagePack.get();
	
	/**
	 * Both icons are loaded once and shared by every sheet.
	 */
	private static final ImageIcon slashIcon = Loader.loadIcon("res/common/slash-big.png");
	private static final ImageIcon downArrowIcon = Loader.loadIcon("res/common/compact-chooser.png");
	/**
	 * Used as the image width and height in compact action buttons, and as the strip at a compact
	 * button's right edge where the down arrow is painted.
	 */
	private static final int COMPACT_IMG_SIZE = 10;
	
	private EditorSceneModel sceneModel;
	private IActorType actorInstanceType;
	private SnippetList list;
	private JFrame parentFrame;

	/**
	 * The instance being edited. The builders read its snippet's variables, and save writes each
	 * value into it with setValue.
	 */
	private SnippetInstance snippet;
	/**
	 * Keyed by snippet ID and looked up with snippet.getSnippet().getID(). A hit supplies the
	 * starting value of each widget. On a miss most widgets keep the variable's own default, while
	 * addField falls back to the edited instance's value.
	 */
	private Map<Integer, SnippetInstance> snippetTemplates;
	
	/**
	 * Holds only text fields that are neither hidden nor ignored, and verify checks only these.
	 */
	private final ArrayList<AutoVerifyField> autofields;
	/**
	 * Maps each text field back to its variable so verifyText can find the type. Hidden and
	 * ignored fields are included too.
	 */
	private final Map<JTextField, IVariable> fields;
	/**
	 * One widget per variable ID, and a later put for the same ID replaces the earlier one. save,
	 * onDeleteResource and dispose all walk this map, and dispose sets it to null, so neither of
	 * the other two may run after dispose.
	 */
	private Map<Integer, JComponent> toSave;
	/**
	 * Error label per text field, updated by verifyText. In compact mode the label is never placed
	 * in the panel but is still updated.
	 */
	private final Map<JTextField, JLabel> errorLabels;
	
	private CalleraDoc doc;
	
	/**
	 * Counts the variables that get a visible row: each createVariableField call adds one and
	 * takes it back for a skipped variable. A value of zero or less makes the builders show the
	 * no-fields text.
	 */
	private int count = 0;
	/**
	 * Decides whether the open-in-editor button is shown. For an actor snippet it also makes
	 * actor, joint and region variables show an info label instead of a picker.
	 */
	private final boolean showButtons;
	private final boolean compact;
	
	/**
	 * Both icons are set only by createCenter, so they exist only for a full sheet.
	 */
	private ImageIcon normalIcon;
	private ImageIcon disabledIcon;
	
	//Compact Mode Only
	private JCheckBox snipEnableBox;
	
	/**
	 * All collaborators are assigned before the UI is built, because the builders read snippet,
	 * snippetTemplates, sceneModel, doc, compact and showButtons. Compact mode adds the panel
	 * directly and transparently. Full mode wraps the panel in a scroll pane.
	 */
	public SnippetSheet
	(
		SnippetList list, 
		JFrame parent, 
		CalleraDoc doc, 
		SnippetInstance snippet, 
		Map<Integer, SnippetInstance> snippetTemplates,
		EditorSceneModel sceneModel,
		IActorType actorInstanceType,
		boolean showButtons,
		boolean compact
	)
	{	
		this.list = list;
		this.doc = doc;
		this.parentFrame = parent;
		
		this.snippet = snippet;
		this.snippetTemplates = snippetTemplates;
		this.sceneModel = sceneModel;
		this.actorInstanceType = actorInstanceType;
		
		this.showButtons = showButtons;
		this.compact = compact;
		
		// These collections must exist before either builder runs, since createVariableField and
		// addField fill them.
		autofields = new ArrayList<AutoVerifyField>();
		fields = new HashMap<JTextField, IVariable>();		
		toSave = new HashMap<Integer, JComponent>();
		errorLabels = new HashMap<JTextField, JLabel>();
		
		setLayout(new BorderLayout());
		
		if(compact)
		{
			setOpaque(false);
			JPanel center = createCompactCenter();
			add(center, BorderLayout.CENTER);
			
			center.revalidate();
			center.repaint();
		}
		
		else
		{
			JPanel center = createCenter();
			JScrollPane scroller = UI.createScrollPane(center);
			
			// The same listener receives adjustment and mouse-wheel events from both scroll bars
			// of the full sheet.
			ScrollbarListener scrollListener = new ScrollbarListener(center);
			scroller.getHorizontalScrollBar().addAdjustmentListener(scrollListener);
			scroller.getVerticalScrollBar().addAdjustmentListener(scrollListener);
			scroller.getHorizontalScrollBar().addMouseWheelListener(scrollListener);
			scroller.getVerticalScrollBar().addMouseWheelListener(scrollListener);
			
			add(scroller, BorderLayout.CENTER);
			
			center.revalidate();
			center.repaint();
		}
	}
	
	/**
	 * Drops the sheet's references so the editor objects can be released. It disposes the verified
	 * fields, detaches and disposes the actor-type and actor actions on saved buttons, and clears
	 * the maps.
	 */
	public void dispose()
	{
		sceneModel = null;
		actorInstanceType = null;
		parentFrame = null;
		
		snippet = null;
		snippetTemplates = null;
		
		sceneModel = null;
		actorInstanceType = null;
		list = null;

		// Only fields that are editable and not ignored are in autofields, so hidden or ignored
		// fields are not disposed here.
		for(AutoVerifyField f : autofields)
			f.dispose();
		
		fields.clear();
		
		for(Map.Entry<Integer, JComponent> e : toSave.entrySet())
		{
			JComponent c = e.getValue();
			
			if(c instanceof JButton)
			{	
				JButton button = (JButton) c;
				
				// setAction(null) unhooks the disposed action from its button, so the button no
				// longer refers to the action.
				if(button.getAction() instanceof ActorTypeAction)
				{
					ActorTypeAction a = (ActorTypeAction) button.getAction();
					a.dispose();
					button.setAction(null);
				}
				
				else if(button.getAction() instanceof ActorAction)
				{
					ActorAction a = (ActorAction) button.getAction();
					a.dispose();
					button.setAction(null);
				}
			}
		}
		
		toSave.clear();
		toSave = null;
		
		doc = null;
	}
	
	/**
	 * Returns the snippet definition, as opposed to getInstance, which returns the per-object
	 * instance with its values.
	 */
	public ISnippet getSnippet()
	{
		return snippet.getSnippet();
	}
	
	public SnippetInstance getInstance()
	{
		return snippet;
	}
	
	/**
	 * snipEnableBox is assigned only by createCompactCenter, so this call is meaningful only for a
	 * compact sheet. The checkbox is never written back here; callers must read it through this
	 * method.
	 */
	public boolean isSnippetEnabled()
	{
		return snipEnableBox.isSelected();
	}
	
	/**
	 * Lays out the full sheet. The top row holds the name and description with the snippet icon,
	 * plus the edit and enable buttons. Below it sits a decorated block with one row per visible
	 * variable. Its fields are verified once, and the preferred width is pinned.
	 */
	private JPanel createCenter()
	{	
		DialogPanel panel = new DialogPanel(Theme.LIGHT_BG_COLOR);
		panel.setBackground(Theme.LIGHT_BG_COLOR);
		
		JPanel topRow = new JPanel();
		topRow.setOpaque(false);
		topRow.setLayout(new BorderLayout());
		
		final JLabel iconLabel;
		
		// The HTML puts the name in a larger bold font, then a blank line, then the description.
		JLabel desc = new JLabel(HTML.wrap
		(
			new HTML(snippet.getSnippet().getName()).biggerFont().bold() + 
			"<br>" + 
			"<br>" + 
			snippet.getSnippet().getDescription()
		));
		
		desc.setForeground(Theme.TEXT_COLOR);
		
		normalIcon = new ImageIcon(snippet.getSnippet().getIcon());
		
		// An icon with zero or negative width or height counts as not loaded. The default is
		// written back with setIcon, so the drawImage call below and any later user of the snippet
		// see the default image.
		if(normalIcon.getIconWidth() <= 0 || normalIcon.getIconHeight() <= 0)
		{
			log.warn("Could not load Snippet Icon. Using default.");
			normalIcon = Loader.loadIcon("res/snippet/icon.png");
			snippet.getSnippet().setIcon(normalIcon.getImage());
		}
		
		desc.setIcon(normalIcon);
		desc.setIconTextGap(20);
		iconLabel = desc;
		
		// The disabled icon copies the icon and overlays the slash image, offset 24 pixels up and
		// left of the icon's center. For a 64x64 icon the slash is drawn at (8, 8).
		BufferedImage bufferedImage = new BufferedImage(normalIcon.getIconWidth(), normalIcon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bufferedImage.createGraphics();
		g.drawImage(snippet.getSnippet().getIcon(), 0, 0, null);
		g.drawImage(slashIcon.getImage(), normalIcon.getIconWidth() / 2 - 24, normalIcon.getIconHeight() / 2 - 24, null);
		g.dispose();
		
		disabledIcon = new ImageIcon(bufferedImage);
		
		if(!snippet.isEnabled())
		{
			desc.setIcon(disabledIcon);
		}
		
		CapsuleButton editButton = new CapsuleButton();
		editButton.setText(lang.get("actor.snippet.instance.open"));
		// The snippet is looked up again by ID in the game's snippet list, so the workspace opens
		// the registered entry rather than the object the instance holds.
		editButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				ISnippet toOpen = snippet.getSnippet();
				toOpen = (ISnippet) Game.getGame().getSnippetList().get(toOpen.getID());
				SW.get().getWorkspace().openResource(toOpen, false);
			}
		});
		
		final CapsuleButton toggleButton = new CapsuleButton();
			
		// Label and theme show the action a click would take: an enabled snippet shows disable on
		// red, a disabled one shows enable on green.
		if(snippet.isEnabled())
		{
			toggleButton.setText(lang.get("actor.snippet.instance.disable"));
			toggleButton.useRedTheme();
		}
		
		else
		{
			toggleButton.setText(lang.get("actor.snippet.instance.enable"));
			toggleButton.useGreenTheme();
		}
		
		// Each click flips the instance's enabled flag, marks the document dirty, swaps the icon
		// in the top label, and refreshes the list entry. The list may be null, so that call is
		// guarded.
		toggleButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if(snippet.isEnabled())
				{
					toggleButton.useGreenTheme();
					toggleButton.setText(lang.get("actor.snippet.instance.enable"));
					snippet.setEnabled(false);
					doc.markAsDirty();
					iconLabel.setIcon(disabledIcon);
					
					if(list != null)
					{
						list.refreshItem(snippet);
					}
				}
				
				else
				{
					toggleButton.setTheme(Theme.RED_START, Theme.RED_END);
					toggleButton.setText(lang.get("actor.snippet.instance.disable"));
					snippet.setEnabled(true);
					doc.markAsDirty();
					iconLabel.setIcon(normalIcon);
					
					if(list != null)
					{
						list.refreshItem(snippet);
					}
				}
			}
		});
		
		JPanel editButtonWrapper = new JPanel();
		editButtonWrapper.setOpaque(false);
		editButtonWrapper.setLayout(new FlowLayout());
		
		// showButtons hides only the edit button; the enable toggle is always added.
		if(showButtons)
		{
			editButtonWrapper.add(editButton);
			editButtonWrapper.add(Box.createHorizontalStrut(5));
		}
		
		editButtonWrapper.add(toggleButton);
		
		topRow.add(desc, BorderLayout.CENTER);
		topRow.add(editButtonWrapper, BorderLayout.EAST);
		panel.addGenericRow(topRow);
		
		Color c = Theme.EDITOR_BG_COLOR;
		
		DialogPanel varPanel = new DialogPanel(c);
		varPanel.setBackground(c);
		
		JPanel varwrapper = new DecoratedPanel();
		varwrapper.setBackground(c);
		varwrapper.setLayout(new BorderLayout());
		varwrapper.add(varPanel, BorderLayout.CENTER);
		
		desc = new JLabel(new HTML(lang.get("actor.snippet.fields")).biggerFont().bold().wrap());
		desc.setForeground(Theme.TEXT_COLOR);
		varPanel.addGenericRow(desc);
		varPanel.finishBlock();
		
		// Rows appear in the order Util.sortBackward returns. count is reset by nothing here, so
		// it starts from its field value of zero.
		for(IVariable v : Util.sortBackward(snippet.getSnippet().getVariables().values()))
		{
			createVariableField(v, varPanel);
		}
		
		log.debug("Field Count: " + count);
		
		// A count of zero or less means every variable was hidden or skipped by type.
		if(count <= 0)
		{
			JPanel noFields = new JPanel();
			noFields.setOpaque(false);
			noFields.setLayout(new BorderLayout());
			JLabel noFieldsLabel = new JLabel(lang.get("actor.snippet.fields.none"));
			noFieldsLabel.setForeground(Theme.TEXT_COLOR);
			noFields.add(noFieldsLabel);
			varPanel.addGenericRow(noFields);
		}
		
		varPanel.finishBlock(0, 2, true);
		panel.finishBlock();
		
		panel.addGenericRow(varwrapper);
		
		// The outer block is closed with different arguments on Windows, on Linux and on other
		// systems.
		if(Util.isWindows())
		{
			panel.finishBlock(50, 0, true);
		}
		else if(Util.isLinux())
		{
			panel.finishBlock(100, 0, true);
		}
		else
		{
			panel.finishBlock();
		}
		
		panel.finishBlock();
		panel.addFinalRow(new JLabel());
		// Runs once after every field exists, so the initial values are checked and error labels
		// are set. The result is not used here.
		verify();
		
		panel.revalidate();
		
		// revalidate comes first so the layout's preferred height is current. Only the width is
		// forced to 500.
		panel.setPreferredSize(new Dimension(500, panel.getPreferredSize().height));

		return panel;
	}
	
	/**
	 * Lays out the compact panel. The top row holds the enable checkbox, the name with the
	 * description as tooltip, and a remove button, followed by one compact row per visible
	 * variable.
	 */
	private JPanel createCompactCenter()
	{
		DialogPanel panel = new DialogPanel(Theme.DARK_BG_COLOR);
		panel.setBackground(Theme.DARK_BG_COLOR);
		panel.enableCompactMode();
		
		JPanel topRow = new JPanel();
		topRow.setOpaque(false);
		topRow.setLayout(new BoxLayout(topRow, BoxLayout.X_AXIS));
		
		JLabel snipName = new JLabel(snippet.getSnippet().getName());
		snipName.setFont(Fonts.getSmallBoldFont());
		snipName.setForeground(Theme.TEXT_COLOR);
		snipName.setToolTipText(snippet.getSnippet().getDescription());
		
		snipEnableBox = new JCheckBox();
		snipEnableBox.setMargin(new Insets(0, 0, 0, 0));
		snipEnableBox.setBorder(BorderFactory.createEmptyBorder());
		snipEnableBox.setBackground(Theme.DARK_BG_COLOR);
		snipEnableBox.setOpaque(false);
		// The checkbox starts from the instance's flag, but no listener writes it back. Its state
		// is read through isSnippetEnabled.
		snipEnableBox.setSelected(snippet.isEnabled());
		snipEnableBox.setSelectedIcon(Loader.loadIcon("res/common/check_yes.png"));
		snipEnableBox.setIcon(Loader.loadIcon("res/common/check_no.png"));
		DialogPanel.lockComponentSize(snipEnableBox, 16, 16, 16);
	
		JButton removeButton = new JButton();
		removeButton.setBorder(BorderFactory.createEmptyBorder());
		removeButton.setOpaque(false);
		removeButton.setContentAreaFilled(false);
		removeButton.setBorderPainted(false);
		removeButton.setIcon(Loader.loadIcon("res/common/close-overlay-small.png"));
		removeButton.setRolloverIcon(Loader.loadIcon("res/common/close-overlay-small-hover.png"));
		removeButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The remove button needs a non-null sceneModel with an inspector for a compact
				// sheet.
				sceneModel.getInspector().removeSnippetInstance(snippet);
			}
		});
		
		topRow.add(snipEnableBox);
		topRow.add(Box.createHorizontalStrut(5));
		topRow.add(snipName);
		topRow.add(Box.createHorizontalGlue());
		topRow.add(removeButton);
				
		panel.addCompactComponent(null, null, topRow, 0, 8, true, true);		
		panel.finishBlock(0, 0, true);
		
		for(IVariable v : Util.sortBackward(snippet.getSnippet().getVariables().values()))
		{
			createVariableField(v, panel);
		}
		
		log.debug("Field Count: " + count);
		
		if(count <= 0)
		{
			JLabel noFieldsLabel = new JLabel(lang.get("actor.snippet.fields.none.short"));
			noFieldsLabel.setForeground(Theme.TEXT_COLOR);
			
			panel.addCompactComponent(null, null, noFieldsLabel, 0, 5, true, false);
		}
		
		panel.finishBlock();
		verify();
		
		panel.revalidate();
		
		return panel;
	}
	
	/**
	 * Builds the widget for one variable and registers it in toSave. added and count affect only
	 * the no-fields check and the description rows. The type branches below still run for every
	 * variable, so a hidden variable gets a disabled, unplaced widget that save still stores.
	 */
	private void createVariableField(IVariable v, DialogPanel panel)
	{	
		count++;
		
		boolean hidden = v.isHidden();
		boolean madeDropdown = false;
		boolean added = true;	

		AttributeType type = v.getType();

		// A hidden variable never counts as a visible row.
		if(hidden)
		{
			count--;
			added = false;
		}
		
		else
		{
			// In full mode an actor snippet does not count its actor, region and joint variables,
			// and a scene snippet does not count its animation variables. The scene check is
			// reached only when the actor full-mode condition is false.
			if(snippet.getSnippet().isActor() && !compact)
			{
				if(type == AttributeType.ACTOR)
				{
					count--;
					added = false;
				}
				
				else if(type == AttributeType.REGION)
				{
					count--;
					added = false;
				}

				else if(type == AttributeType.JOINT)
				{
					count--;
					added = false;
				}
			}
			
			else if(snippet.getSnippet().isScene())
			{
				if(type == AttributeType.ANIMATION)
				{
					count--;
					added = false;
				}				
			}
			
			// No type branch below handles FILTER, so these variables get no widget at all.
			if(type == AttributeType.FILTER)
			{
				count--;
				added = false;
			}
		}
		
		// A NullPointerException anywhere in the branches is logged and ends this variable. Any
		// rows already added for it stay in the panel.
		try
		{
			String dropdownData = v.getDropdownData();
			int dropdownWidth = compact ? 100 : 200;
			
			// Non-blank dropdown data always gives a combo box, because makeDropdown returns true.
			// The 125-wide text field is used only when the data is null or blank.
			if(type == AttributeType.NUMBER)
			{
				if(dropdownData != null && !dropdownData.trim().isEmpty())
				{
					madeDropdown = makeDropdown(panel, v, hidden, dropdownData);
				}
				
				if(!madeDropdown)
				{
					addField(v, panel, hidden, false, 125);
				}
			}
			
			else if(type == AttributeType.INT)
			{
				if(dropdownData != null && !dropdownData.trim().isEmpty())
				{
					madeDropdown = makeDropdown(panel, v, hidden, dropdownData);
				}
				
				if(!madeDropdown)
				{
					addField(v, panel, hidden, false, 125);
				}
			}
			
			else if(type == AttributeType.TEXT)
			{
				// Text gets a 400-wide field. Unlike numbers, it is never rejected by verifyText.
				if(dropdownData != null && !dropdownData.trim().isEmpty())
				{
					madeDropdown = makeDropdown(panel, v, hidden, dropdownData);
				}
				
				if(!madeDropdown)
				{
					addField(v, panel, hidden, false, 400);
				}				
			}
			
			else if(type == AttributeType.BOOLEAN)
			{
				// parseBoolean gives true only for "true", ignoring case, and false for null. The
				// template value is cast to String, so templates must store booleans as text.
				JCheckBox check = new JCheckBox();
				
				if(hidden)
				{
					check.setEnabled(false);
				}
				
				else
				{
					if(compact)
					{
						panel.startRow();
						panel.addCompactComponent(v.getDisplayName(), v.getDescription(), check, 5, 5, true, false);
					}
					
					else
					{
						panel.addCheckbox(v.getDisplayName(), check);
					}
				}
				
				boolean selected = Boolean.parseBoolean(v.getValue());
				check.setSelected(selected);
				
				//Fill
				SnippetInstance s = snippetTemplates.get(snippet.getSnippet().getID());
				
				if(s != null)
				{
					Object value = s.getValue(v.getID());
					
					if(value != null)
					{
						check.setSelected(Boolean.parseBoolean((String) value));
					}
				}
				
				toSave.put(v.getID(), check);
				check.addActionListener(markDirtyAction());
			}
			
			else if(type == AttributeType.ACTOR || type == AttributeType.JOINT || type == AttributeType.REGION)
			{
				// The variable named "actor" in an actor snippet is fixed to "thisactor" and kept
				// as a hidden, ignored text field. It is never shown or verified, but save still
				// stores its text.
				if(v.getName().equals("actor") && snippet.getSnippet().isActor())
				{
					v.setValue("thisactor");
					addField(v, panel, true, true, 125);
				}
				
				else if(hidden || (snippet.getSnippet().isActor() && showButtons))
				{
					// This branch serves a hidden variable, or an actor snippet shown with
					// buttons. A visible variable gets only an info label, which is not put in
					// toSave, so save stores nothing for it. A hidden one gets a disabled text
					// field instead.
					if(!hidden)
					{
						JLabel l = new JLabel(lang.get("actor.snippet.instance.info"));
						l.setForeground(Theme.TEXT_COLOR);
						panel.addGenericRow(v.getDisplayName(), l);
					}
					
					else
					{
						addField(v, panel, true, false, 125);
					}
				}
				
				else
				{
					// The enclosing condition guarantees the type is actor, joint or region, so
					// one factory method always runs and act is not null below.
					JPanel typePanel = null;
					ActorAction act = null;
					
					if(type == AttributeType.ACTOR)
					{
						act = ActorAction.createActorAction(parentFrame, null, 90, 60, 0);
					}
					
					else if(type == AttributeType.JOINT) 
					{
						act = ActorAction.createJointAction(parentFrame, null, 90, 60, 0);
					}
					
					else if(type == AttributeType.REGION)
					{
						act = ActorAction.createRegionAction(parentFrame, null, 90, 60, 0);
					}
					
					// Compact mode builds a small button through addCompactVariableButton. Full
					// mode builds a preview panel: 100x80 for actors, 100x20 for joints and
					// regions.
					if(compact)
					{
						act.setCompact(true);
						act.setImageSize(COMPACT_IMG_SIZE, COMPACT_IMG_SIZE);
						addCompactVariableButton(v, act, panel);
					}
					
					else
					{
						if(type == AttributeType.ACTOR)
						{
							typePanel = createVariablePanel(v, act, 100, 80);
						}
						
						else
						{
							typePanel = createVariablePanel(v, act, 100, 20);
						}
					}
					
					// A hidden variable's panel is built but not placed, and its button is still
					// in toSave.
					if(!hidden && !compact)
					{
						panel.addGenericRow(v.getDisplayName(), typePanel);
					}
					
					//Fill
					SnippetInstance s = snippetTemplates.get(snippet.getSnippet().getID());
					
					// The template value may be an Integer ID or a String. A String is parsed with
					// a fallback of 0: "12" gives 12 and "abc" gives 0. The ID is then resolved
					// through sceneModel according to the type, and any other value type refreshes
					// with null.
					if(s != null)
					{
						Object value = s.getValue(v.getID());
						
						if(value instanceof String)
						{
							value = Util.parseInt((String) value, 0);
						}
						
						if(value instanceof Integer)
						{
							int ID = (Integer) value;
							
							if(type == AttributeType.ACTOR)
							{
								act.refresh(sceneModel.getActor(ID));
							}
							
							else if(type == AttributeType.JOINT) 
							{
								act.refresh(sceneModel.getJointSelection(ID));
							}
							
							else if(type == AttributeType.REGION)
							{
								act.refresh(sceneModel.getRegionSelection(ID));
							}
						}
						
						else
						{
							act.refresh(null);
						}
					}
				}
			}
			
			else if(type == AttributeType.COLOR)
			{
				// The default comes from the variable's real value cast to Color. A template
				// String is parsed as RGBA, with black as the fallback when parsing fails.
				ColorComboBox color = new ColorComboBox();
				
				if(hidden)
				{
					color.setEditable(false);
					color.setEnabled(false);
				}
				
				else
				{
					if(compact)
					{
						panel.startRow();
						panel.addCompactComponent(v.getDisplayName(), v.getDescription(), color, 5, 5, false, false);
					}
					
					else
					{
						panel.addColorPicker(v.getDisplayName(), color);
					}
				}
				
				color.setSelectedColor((Color) v.getRealValue());
				
				//Fill
				SnippetInstance s = snippetTemplates.get(snippet.getSnippet().getID());
				
				if(s != null)
				{
					Object value = s.getValue(v.getID());
					
					if(value instanceof String)
					{
						value = Util.parseRGBAColor((String) value, Color.BLACK);
					}
					
					if(value != null)
					{
						color.setSelectedColor((Color) value);
					}
				}
				
				toSave.put(v.getID(), color);
				
				color.addActionListener(markDirtyAction());
			}
			
			else if(type == AttributeType.SOUND)
			{
				// remakeSoundDropdown puts the no-sound placeholder at index 0, so resetting to
				// index 0 always means no sound.
				JComboBox<Object> c = new JComboBox<>();
				
				if(compact)
				{
					c.setUI((BasicComboBoxUI) CalleraComboBoxUI.createUI(c, 0));
				}
				
				remakeSoundDropdown(c, v);
				
				if(hidden)
				{
					c.setEditable(false);
					c.setEnabled(false);
				}
				
				else
				{
					if(compact)
					{
						panel.startRow();
						panel.addCompactComponent(v.getDisplayName(), v.getDescription(), c, 5, 5, true, false);
					}
					
					else
					{
						panel.addDropdown(v.getDisplayName(), c, dropdownWidth);
					}
				}
				
				//Fill
				SnippetInstance s = snippetTemplates.get(snippet.getSnippet().getID());
				
				if(s != null)
				{
					Object value = s.getValue(v.getID());
					
					if(value instanceof String)
					{
						Reference r = Reference.createReference((String) value);
						// The stored String is a reference. Its ID is resolved to the game's
						// resource, and if that resource is not among the items the selection
						// stays unchanged.
						c.setSelectedItem(Game.getGame().getResource(r.getID()));
					}
					
					else
					{
						c.setSelectedIndex(0); // reset to NO-SOUND
					}
				}
				
				toSave.put(v.getID(), c);
				
				// Any selection change, including the placeholder, marks the document dirty.
				c.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						doc.markAsDirty();
					}
				});
			}
			
			else if(type == AttributeType.FONT)
			{
				// Follows the same steps as the sound dropdown, with the no-font placeholder at
				// index 0.
				JComboBox<Object> c = new JComboBox<>();
				
				if(compact)
				{
					c.setUI((BasicComboBoxUI) CalleraComboBoxUI.createUI(c, 0));
				}
				
				remakeFontDropdown(c, v);
				
				if(hidden)
				{
					c.setEditable(false);
					c.setEnabled(false);
				}
				
				else
				{
					if(compact)
					{
						panel.startRow();
						panel.addCompactComponent(v.getDisplayName(), v.getDescription(), c, 5, 5, true, false);
					}
					
					else
					{
						panel.addDropdown(v.getDisplayName(), c, dropdownWidth);
					}
				}
				
				//Fill
				SnippetInstance s = snippetTemplates.get(snippet.getSnippet().getID());
				
				if(s != null)
				{
					Object value = s.getValue(v.getID());
					
					if(value instanceof String)
					{
						Reference r = Reference.createReference((String) value);
						c.setSelectedItem(Game.getGame().getResource(r.getID()));
					}
					
					else
					{
						c.setSelectedIndex(0); // reset to NO-FONT
					}
				}
				
				toSave.put(v.getID(), c);
				
				c.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						doc.markAsDirty();
					}
				});
			}
			
			else if(type == AttributeType.ACTORGROUP)
			{
				// Group combos have no placeholder entry, so index 0 is simply the first actor
				// group.
				JComboBox<Object> c = new JComboBox<>();
				
				if(compact)
				{
					c.setUI((BasicComboBoxUI) CalleraComboBoxUI.createUI(c, 0));
				}
				
				remakeGroupDropdown(c, v);
				
				if(hidden)
				{
					c.setEditable(false);
					c.setEnabled(false);
				}
				
				else
				{
					if(compact)
					{
						panel.startRow();
						panel.addCompactComponent(v.getDisplayName(), v.getDescription(), c, 5, 5, true, false);
					}
					
					else
					{
						panel.addDropdown(v.getDisplayName(), c, dropdownWidth);
					}
				}
				
				//Fill
				SnippetInstance s = snippetTemplates.get(snippet.getSnippet().getID());
				
				if(s != null)
				{
					Object value = s.getValue(v.getID());
					
					// A value of null or the text "null" resets the selection. Otherwise "5"
					// becomes Integer 5 and picks the group stored under key 5. A value that is
					// not numeric selects index 0 before the lookup is tried with the original
					// value.
					if(value != null && !value.equals("null"))
					{
						try
						{
							value = Integer.valueOf(value.toString());
						}
						
						catch(NumberFormatException e)
						{
							c.setSelectedIndex(0);
						}
						
						ActorGroup group = (ActorGroup) Game.getGame().getActorGroups().get(value);
						
						if(group != null)
						{
							c.setSelectedItem(group);
						}
						
						else
						{
							c.setSelectedIndex(0); // reset to first item
						}					
					}
					
					else
					{
						c.setSelectedIndex(0); // reset
					}
				}
				
				toSave.put(v.getID(), c);
				
				c.addActionListener(markDirtyAction());
			}
			
			else if(type == AttributeType.GAME_ATTRIBUTE)
			{
				// Game attribute combos list GameAttribute objects, which save stores by name.
				JComboBox<Object> c = new JComboBox<>();
				
				if(compact)
				{
					c.setUI((BasicComboBoxUI) CalleraComboBoxUI.createUI(c, 0));
				}
				
				remakeGameAttributeDropdown(c, v);
				
				if(hidden)
				{
					c.setEditable(false);
					c.setEnabled(false);
				}
				
				else
				{
					if(compact)
					{
						panel.startRow();
						panel.addCompactComponent(v.getDisplayName(), v.getDescription(), c, 5, 5, true, false);
					}
					
					else
					{
						panel.addDropdown(v.getDisplayName(), c, dropdownWidth);
					}
				}
				
				//Fill
				SnippetInstance s = snippetTemplates.get(snippet.getSnippet().getID());
				
				if(s != null)
				{
					Object value = s.getValue(v.getID());
					
					// A template String is matched by attribute name, and if several attributes
					// share a name the last match stays selected. Any other value type selects
					// index 0 only when the list has items.
					if(value instanceof String)
					{
						for(GameAttribute a : Game.getGame().getAttributes().values())
						{
							if(a.getName().equals(value))
							{
								c.setSelectedItem(a);
							}
						}
					}
					
					else
					{
						if(c.getModel().getSize() > 0)
						{
							c.setSelectedIndex(0); // reset to first item
						}
					}
				}
				
				toSave.put(v.getID(), c);
				
				c.addActionListener(markDirtyAction());
			}
			
			else if(type == AttributeType.CONTROL)
			{
				// Control combos hold plain name Strings after the no-control placeholder, so a
				// stored name is selected by equality.
				JComboBox<Object> c = new JComboBox<>();
				
				if(compact)
				{
					c.setUI((BasicComboBoxUI) CalleraComboBoxUI.createUI(c, 0));
				}
				
				remakeControlDropdown(c, v);
				
				if(hidden)
				{
					c.setEditable(false);
					c.setEnabled(false);
				}
				
				else
				{
					if(compact)
					{				
						panel.startRow();
						panel.addCompactComponent(v.getDisplayName(), v.getDescription(), c, 5, 5, true, false);
					}
					
					else
					{
						panel.addDropdown(v.getDisplayName(), c, dropdownWidth);
					}
				}
					
				//Fill
				SnippetInstance s = snippetTemplates.get(snippet.getSnippet().getID());
				if(s != null)
				{
					Object value = s.getValue(v.getID()); 
					if(value != null)
						c.setSelectedItem(value.toString());
					else
						c.setSelectedIndex(0); // reset to first item
				}
				
				toSave.put(v.getID(), c);
				c.addActionListener(markDirtyAction());
			}
			
			else if(type == AttributeType.ACTORTYPE)
			{
				// In compact mode a hidden variable makes addCompactVariableButton do nothing, so
				// no widget is saved for it.
				JPanel typePanel = null;
				ActorTypeAction act;
				
				if(compact)
				{
					act = new ActorTypeAction(null, COMPACT_IMG_SIZE, COMPACT_IMG_SIZE, 0, compact);
					addCompactVariableButton(v, act, panel);
				}
				
				else
				{
					act = new ActorTypeAction(null, 90, 60, 0, compact);
					typePanel = createVariablePanel(v, act, 100, 80);
				}
				
				//Fill
				SnippetInstance s = snippetTemplates.get(snippet.getSnippet().getID());
				
				if(s != null)
				{	
					Object value = s.getValue(v.getID());
					
					// A stored String is a reference resolved to the game resource by ID. Without
					// one, the variable's own real value is shown.
					if(value instanceof String)
					{
						Reference r = Reference.createReference((String) value);
						act.refresh(Game.getGame().getResource(r.getID()));
					}
					
					else
					{
						act.refresh(v.getRealValue());
					}
				}
				
				if(!hidden && !compact)
				{
					panel.addGenericRow(v.getDisplayName(), typePanel);
				}
			}
			
			else if(type == AttributeType.SCENE)
			{
				JPanel typePanel = null;
				SceneAction act;
				
				if(compact)
				{
					act = new SceneAction(null, COMPACT_IMG_SIZE, COMPACT_IMG_SIZE, 0, compact);
					addCompactVariableButton(v, act, panel);
				}
				
				else
				{
					act = new SceneAction(null, 88, 66, 0, compact);
					typePanel = createVariablePanel(v, act, 120, 90);
				}
				
				//Fill
				SnippetInstance s = snippetTemplates.get(snippet.getSnippet().getID());
				
				// A non-empty String or an Integer is treated as a scene ID. Anything else,
				// including an empty String, falls back to the variable's real value.
				if(s != null)
				{
					Object value = s.getValue(v.getID());
					
					if(value instanceof String && !((String) value).isEmpty())
					{
						act.refresh(Game.getGame().getScene(Integer.parseInt((String) value)));
					}
					
					else if(value instanceof Integer)
					{
						act.refresh(Game.getGame().getScene((Integer) value));
					}
					
					else
					{
						act.refresh(v.getRealValue());
					}
				}
				
				if(!hidden && !compact)
				{
					panel.addGenericRow(v.getDisplayName(), typePanel);
				}
			}
			
			else if(type == AttributeType.ANIMATION)
			{
				JPanel typePanel = null;
				AnimationAction act;
				
				// Animations are listed for the document's own actor type when the document edits
				// one. Otherwise the actor type passed to the constructor is used.
				if(doc.getResource() instanceof IActorType)
				{
					act = new AnimationAction(null, (IActorType) doc.getResource(), compact);
				}
				
				else
				{
					act = new AnimationAction(null, actorInstanceType, compact);
				}
				
				if(compact)
				{
					act.setImageSize(COMPACT_IMG_SIZE, COMPACT_IMG_SIZE);
					addCompactVariableButton(v, act, panel);
				}
				
				else
				{
					typePanel = createVariablePanel(v, act, 100, 80);
				}
				
				//Fill
				SnippetInstance s = snippetTemplates.get(snippet.getSnippet().getID());
				
				if(s != null)
				{
					Object value = s.getValue(v.getID());
					
					// Animation objects are reduced to their name, and any other non-null value is
					// cast to String. The action always receives a name.
					if(value != null)
					{
						if(value instanceof Animation)
						{
							value = ((Animation) value).getName();
						}
						
						String animationName = (String) value;
						act.refresh(animationName);
					}
					
					else
					{
						if(v.getRealValue() instanceof Animation)
						{
							act.refresh(((Animation) v.getRealValue()).getName());
						}
						
						else
						{
							act.refresh((String) v.getRealValue());
						}
					}
				}
				
				// In full mode the panel is placed only for a visible variable of an actor
				// snippet; other cases leave it disabled and unplaced. In compact mode the button
				// was already placed by addCompactVariableButton.
				if(compact || (hidden || !snippet.getSnippet().isActor()))
				{
					if(!compact)
					{
						typePanel.setEnabled(false);
					}
				}
				
				else
				{
					panel.addGenericRow(v.getDisplayName(), typePanel);
				}				
			}
			
			else if(type == AttributeType.LIST)
			{
				//Fill
				SnippetInstance s = snippetTemplates.get(snippet.getSnippet().getID());
				
				ArrayList<ActorTypeReader.ListElement> value;
				
				// A template ArrayList is handed to the editor as is. Any other template value is
				// replaced by a new list copied from the variable's real value. With no template
				// the editor starts empty.
				if(s != null)
				{
					Object arr = s.getValue(v.getID());
					
					if(arr instanceof ArrayList)
					{
						@SuppressWarnings("unchecked")
						ArrayList<ActorTypeReader.ListElement> list = (ArrayList<ActorTypeReader.ListElement>) arr;
						value = list;
					}
					
					else
					{
						@SuppressWarnings("unchecked")
						ArrayList<ActorTypeReader.ListElement> list = new ArrayList<ActorTypeReader.ListElement>((ArrayList<ActorTypeReader.ListElement>) v.getRealValue());
						value = list;
					}
				}
				
				else
				{
					value = new ArrayList<ActorTypeReader.ListElement>();
				}
				
				ListEditor listEditor = new ListEditor(value, doc);
				
				// Hidden list editors are never placed but stay in toSave, so their model is still
				// saved.
				if(!hidden && !compact)
				{
					panel.addGenericRow(v.getDisplayName(), listEditor);
				}
				
				else
				{	
					if(!hidden)
					{
						panel.startRow();
						panel.addCompactComponent(v.getDisplayName(), v.getDescription(), listEditor, 5, 5, true, false);
					}
				}
				
				toSave.put(v.getID(), listEditor);
			}
			
			else if(type == AttributeType.MAP)
			{
				//Fill
				SnippetInstance s = snippetTemplates.get(snippet.getSnippet().getID());
				
				// Starts as an empty list, so a missing template gives an empty map editor.
				// Otherwise it is filled the same way as the list case.
				ArrayList<ActorTypeReader.MapElement> value = new ArrayList<ActorTypeReader.MapElement>();
				
				if(s != null)
				{
					Object arr = s.getValue(v.getID());
					
					if(arr instanceof ArrayList)
					{
						@SuppressWarnings("unchecked")
						ArrayList<ActorTypeReader.MapElement> list = (ArrayList<ActorTypeReader.MapElement>) arr;
						value = list;
					}
					
					else
					{
						@SuppressWarnings("unchecked")
						ArrayList<ActorTypeReader.MapElement> list = new ArrayList<ActorTypeReader.MapElement>((ArrayList<ActorTypeReader.MapElement>) v.getRealValue());
						value = list;
					}
				}
				
				MapEditor mapEditor = new MapEditor(value, doc);
				
				if(!hidden && !compact)
				{
					panel.addGenericRow(v.getDisplayName(), mapEditor);
				}
				
				else
				{
					if(!hidden)
					{
						panel.startRow();
						panel.addCompactComponent(v.getDisplayName(), v.getDescription(), mapEditor, 5, 5, true, false);
					}
				}
				
				toSave.put(v.getID(), mapEditor);
			}
			
			//Description
			if(added && !compact)
			{
				if(!v.isHidden() && v.getDescription() != null && !v.getDescription().trim().isEmpty())
				{
					JLabel l = new JLabel(HTML.wrap(v.getDescription()));
					l.setForeground(Theme.TEXT_COLOR.darker());
					l.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));
					
					panel.addGenericRow("", l);
					
					//Blank
					panel.addGenericRow("", new JLabel());
				}
				
				if(!v.isHidden())
				{
					JPanel l = new JPanel();
					l.setOpaque(false);
					l.setPreferredSize(new Dimension(1, 20));
					
					panel.addGenericRow("", l);
				}
			}
		}
		
		catch(NullPointerException e)
		{
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Compact picker for reference-like variables: a transparent button driven by the action, with
	 * a child label that the action updates. Hidden variables get nothing, not even a toSave
	 * entry.
	 */
	private void addCompactVariableButton(IVariable v, AbstractAction act, DialogPanel panel)
	{
		if(!v.isHidden())
		{
			JLabel imageLabel = new JLabel();
			imageLabel.setOpaque(false);
			imageLabel.setForeground(Theme.TEXT_COLOR);
			imageLabel.setHorizontalAlignment(SwingConstants.LEFT);
			imageLabel.setVerticalAlignment(SwingConstants.CENTER);
			imageLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
			imageLabel.setVerticalTextPosition(SwingConstants.CENTER);
			
			JButton button = new JButton()
			{
				@Override
				public void paintComponent(Graphics g)
				{
					super.paintComponent(g);
					
					// The arrow is drawn COMPACT_IMG_SIZE pixels in from the right edge. On an
					// 80-pixel-wide button it starts at x = 70.
					g.drawImage(downArrowIcon.getImage(), getWidth() - COMPACT_IMG_SIZE, 0, null);
				}
			};
			
			button.setContentAreaFilled(false);
			button.setBorderPainted(false);
			button.setOpaque(false);
			
			button.setAction(act);
			// setAction copies the action's properties, including its name, onto the button. The
			// text is cleared afterwards so only the child label shows content.
			button.setText("");
			button.addActionListener(markDirtyAction());
			
			if(Util.isMacOSX())
			{
				button.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 13));
				button.setMargin(new Insets(0, 0, 0, 0));
			}
			
			else
			{
				button.setMargin(new Insets(0, 3, 0, 0));
			}
			
			button.add(imageLabel);
			
			panel.startRow();
			panel.addCompactComponent(v.getDisplayName(), v.getDescription(), button, 5, 5, true, false);
			toSave.put(v.getID(), button);
			
			// The label is handed to the action through whichever of these three types matches
			// first, checked in this order.
			if(act instanceof MyAbstractAction)
				((MyAbstractAction) act).setImageLabel(imageLabel);
			else if(act instanceof AnimationAction)
				((AnimationAction) act).setImageLabel(imageLabel);
			else if(act instanceof ActorAction)
				((ActorAction) act).setImageLabel(imageLabel);
		}
	}
	
	/**
	 * Builds a fixed-size preview box next to a button driven by the action. Preferred, minimum
	 * and maximum sizes are equal so the box layout cannot stretch it. The button, not the panel,
	 * is registered in toSave, which is why save and onDeleteResource inspect button actions.
	 */
	private JPanel createVariablePanel(IVariable v, AbstractAction act, int width, int height)
	{
		JLabel imageLabel = new JLabel();
		imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
		imageLabel.setVerticalAlignment(SwingConstants.CENTER);
		imageLabel.setHorizontalTextPosition(SwingConstants.CENTER);
	    imageLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
	    imageLabel.setForeground(Theme.TEXT_COLOR);	
		
		RoundedPanel spriteImage = new RoundedPanel(0);
		spriteImage.setLayout(new BorderLayout());
		spriteImage.setBackground(Theme.LIGHT_BG_COLOR);
		spriteImage.setPreferredSize(new Dimension(width, height));
		spriteImage.setMinimumSize(new Dimension(width, height));
		spriteImage.setMaximumSize(new Dimension(width, height));
		spriteImage.add(imageLabel, BorderLayout.CENTER);
		
		GroupButton button = new GroupButton(4);
		button.disableEtching();

		button.setAction(act);
		button.addActionListener(markDirtyAction());
		
		JPanel typePanel = new JPanel();
		typePanel.setOpaque(false);
		typePanel.setLayout(new BoxLayout(typePanel, BoxLayout.X_AXIS));

		typePanel.add(spriteImage);
		typePanel.add(Box.createHorizontalStrut(10));
		typePanel.add(button);
		typePanel.setEnabled(!v.isHidden());
		
		toSave.put(v.getID(), button);
		
		if(act instanceof MyAbstractAction)
			((MyAbstractAction) act).setImageLabel(imageLabel);
		else if(act instanceof AnimationAction)
			((AnimationAction) act).setImageLabel(imageLabel);
		else if(act instanceof ActorAction)
			((ActorAction) act).setImageLabel(imageLabel);
		
		return typePanel;
	}
	
	/**
	 * Creates a new listener on each call, and each one reads doc when the event fires.
	 */
	private ActionListener markDirtyAction()
	{
		return new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				doc.markAsDirty();
			}
		};
	}
	
	/**
	 * Combo item that shows name but is saved as value. For a data line "Fast=2" the list shows
	 * "Fast" and save stores "2".
	 */
	private static final class Duple
	{
		public String name;
		public String value;
		
		public Duple(String name, String value)
		{
			this.name = name;
			this.value = value;
		}
		
		@Override
		public String toString()
		{
			return name;
		}
		
		public String getValue()
		{
			return value;
		}
	}

	/**
	 * Builds a combo box from dropdown data and always returns true, even when no line parses. A
	 * template value selects the entry whose value is equal to it.
	 */
	private boolean makeDropdown(DialogPanel panel, IVariable v, boolean hidden, String dropdownData) 
	{
		JComboBox<Object> c = new JComboBox<>();
		
		if(compact)
		{
			c.setUI((BasicComboBoxUI) CalleraComboBoxUI.createUI(c, 0));
		}
		
		SnippetInstance s = snippetTemplates.get(snippet.getSnippet().getID()); 
		Object selectedValue = null;
		
		if(s != null)
		{
			selectedValue = s.getValue(v.getID());
			log.debug("Selected value for attribute \"" + v.getDisplayName() + "\": " + selectedValue);
		}
		
		Duple toSelect = null;
		int width = compact ? 100 : 200;
		
		// The marker "{GAME ATTRIBUTES}" on a text variable lists every game attribute name, using
		// the name as both label and value.
		if(v.getType() == AttributeType.TEXT && dropdownData.equals("{GAME ATTRIBUTES}"))
		{
			for(GameAttribute att : Game.getGame().getAttributes().values())
			{
				Duple d = new Duple(att.getName(), att.getName());
				
				if(selectedValue != null && selectedValue.equals(d.value))
				{
					toSelect = d;
				}
				
				c.addItem(d);
			}
		}
		
		else
		{
			String[] lines = dropdownData.split("\n");
			
			for(String line : lines)
			{
				// The split happens at the first '=' only. "Mode=a=b" gives name "Mode" and value
				// "a=b"; a line with no '=' is logged and skipped.
				String[] split = line.split("=", 2);
				
				if(split.length != 2)
				{
					log.warn
					(
						"Could not parse dropdown data for attribute \"" 
						+ v.getDisplayName() 
						+ "\"" 
						+ " in behavior \"" 
						+ snippet.getSnippet().getName()
						+ "\"" 
						+ ", line \"" 
						+ line
						+ "\". Should be of format \"name=value\"."
					);
				}
				
				else
				{
					String name = split[0];
					String value = split[1];
					
					Duple d = new Duple(name, value);
					
					if(selectedValue != null && selectedValue.equals(value))
					{
						toSelect = d;
					}
					
					c.addItem(d);
				}
			}
		}
		
		if(hidden)
		{
			c.setEditable(false);
			c.setEnabled(false);
		}
		
		else
		{
			if(compact)
			{
				panel.startRow();
				panel.addCompactComponent(v.getDisplayName(), v.getDescription(), c, 5, 5, true, false);
			}
			
			else
			{
				panel.addDropdown(v.getDisplayName(), c, width);
			}
		}

		// When nothing matched, toSelect is null and the combo ends with no selection. save then
		// stores the null reference for it.
		c.setSelectedItem(toSelect);

		toSave.put(v.getID(), c);
		
		c.addActionListener(markDirtyAction());
		return true;
	}
	
	/**
	 * Static so onDeleteResource can rebuild a combo. The placeholder is added and selected first,
	 * then every sound clip, selecting the one whose ID matches the variable's clip. A null
	 * variable leaves the placeholder selected.
	 */
	private static void remakeSoundDropdown(JComboBox<Object> c, IVariable v) 
	{
		c.addItem(lang.get("sb.var.edit.nosound"));
		c.setSelectedIndex(0);
		
		ISoundClip selected = null;
		
		if(v != null)
		{
			if(v.getRealValue() instanceof ISoundClip)
			{
				selected = (ISoundClip) v.getRealValue();
			}
		}		
		
		for(ISoundClip sound : Game.getGame().getResourcesOfType(ISoundClip.class))
		{
			c.addItem(sound);
			
			if(selected != null)
			{
				if(selected.getID() == sound.getID())
				{
					c.setSelectedItem(sound);
				}
			}
		}
	}
	
	private static void remakeFontDropdown(JComboBox<Object> c, IVariable v)
	{
		c.addItem(lang.get("sb.var.edit.nofont"));
		c.setSelectedIndex(0);
				
		EditableFont selected = null;
		
		if(v != null)
		{
			// The real value is cast to EditableFont without a type check.
			selected = (EditableFont) v.getRealValue();
		}		
		
		for(EditableFont font : Game.getGame().getResourcesOfType(EditableFont.class))
		{
			c.addItem(font);
			
			if(selected != null)
			{
				if(selected.getID() == font.getID())
				{
					c.setSelectedItem(font);
				}
			}
		}
	}
	
	/**
	 * With no placeholder, the first group added becomes the selection unless a group with the
	 * variable's ID appears later.
	 */
	private static void remakeGroupDropdown(JComboBox<Object> c, IVariable v)
	{
		ActorGroup selected = null;
		
		if(v != null)
		{
			selected = (ActorGroup) v.getRealValue();
		}
		
		for(ActorGroup actorGroup : Game.getGame().getActorGroups().values())
		{
			c.addItem(actorGroup);
			
			if(selected != null)
			{
				if(selected.getID() == actorGroup.getID())
				{
					c.setSelectedItem(actorGroup);
				}
			}
		}
		
	}
	
	private static void remakeGameAttributeDropdown(JComboBox<Object> c, IVariable v)
	{
		GameAttribute selected = null;
		
		if(v != null)
		{
			selected = (GameAttribute) v.getRealValue();
		}
		
		for(GameAttribute gameAttribute : Game.getGame().getAttributes().values())
		{
			c.addItem(gameAttribute);
			
			if(selected != null)
			{
				if(selected.getID() == gameAttribute.getID())
				{
					c.setSelectedItem(gameAttribute);
				}
			}
		}
		
	}
	
	/**
	 * Names go into a HashSet, so duplicates appear once, in no fixed order. The placeholder is
	 * added first and stays selected unless a listed name equals the variable's value.
	 */
	private static void remakeControlDropdown(JComboBox<Object> c, IVariable v)
	{	
		Set<String> list = new HashSet<String>();
		
		for (IControl control : Game.getGame().getNewController().values())
			list.add(control.getName());

		String selected = v.getValue();
		
		c.addItem(lang.get("sb.var.edit.nocontrol"));
		
		if(v.getValue() == null || v.getValue().isEmpty())	//Select "No control" as default item if dropdown previously empty
		{	
			c.setSelectedIndex(0);
		}
		
		for(String controlName: list)
		{
			c.addItem(controlName);
			
			if(selected != null)
			{
				if(selected.equals(controlName))
				{	
					c.setSelectedItem(controlName);
				}
			}
		}
	}
	
	/**
	 * Builds a verified text field. In compact mode the width is forced to 100 and an inline error
	 * message is given. In full mode the error text goes to a separate label and the icon is
	 * turned off. The field is registered in fields, errorLabels and toSave, and in autofields
	 * only when it is neither hidden nor ignored.
	 */
	private void addField(IVariable v, DialogPanel panel, boolean hidden, boolean ignore, int desiredWidth)
	{
		try
		{
			JLabel errLabel = new JLabel();
			errLabel.setForeground(Color.white.darker());
			
			AutoVerifyField field;
			
			if(compact)
			{				
				desiredWidth = 100;
			
				if(v.getType() == AttributeType.NUMBER)
				{
					field = new AutoVerifyField(this, lang.get("sb.error.number"));
				}
				
				else
				{
					field = new AutoVerifyField(this, lang.get("sb.error.text"));
				}
			}
			
			else
			{
				field = new AutoVerifyField(this, "");
				field.disableErrorIcon();
			}
			
			if(hidden)
			{
				field.getTextField().setEditable(false);
				field.getTextField().setEnabled(false);
			}
			
			else
			{
				if(compact)
				{
					panel.startRow();
					panel.addCompactComponent(v.getDisplayName(), v.getDescription(), field, 5, 5, true, false);
				}
				
				else
				{
					panel.addTextFieldRestrictedWidth(v.getDisplayName(), field, errLabel, null, desiredWidth);
				}
			}
			
			fields.put(field.getTextField(), v);
			
			if(!ignore && !hidden)
			{
				autofields.add(field);
			}
			
			toSave.put(v.getID(), field.getTextField());
			errorLabels.put(field.getTextField(), errLabel);			
			// The text starts from the variable's value, is replaced by a template value when one
			// exists, and otherwise by the instance's own stored value. Both of those values are
			// cast to String.
			field.setText(v.getValue());
			
			//Fill
			SnippetInstance s = snippetTemplates.get(snippet.getSnippet().getID());
			
			if(s != null)
			{
				Object value = s.getValue(v.getID());
				
				if(value != null)
				{
					field.setText((String) value);
				}
			}
			
			else
			{
				Object value = snippet.getValue(v.getID());
				
				if(value != null)
				{
					field.setText((String) value);
				}
			}
			
			// The listener is attached after the initial setText calls, so filling the field does
			// not mark the document dirty. Attribute-only changes are ignored.
			field.getTextField().getDocument().addDocumentListener(new DocumentListener()
			{
				public void insertUpdate(DocumentEvent e) 
				{	
					doc.markAsDirty();
				}
	
				public void removeUpdate(DocumentEvent e) 
				{	
					doc.markAsDirty();
				}
	
				public void changedUpdate(DocumentEvent e) 
				{
				}
			});
		}
		
		catch(NullPointerException e)
		{
			log.error(e.getMessage(), e);
		}		
	}
	
	/**
	 * Stops at the first failing field and logs its text. An empty autofields list always passes.
	 */
	public boolean verify()
	{
		for(AutoVerifyField field : autofields)
		{
			boolean result = field.verify();
			
			if(!result)
			{
				log.error("Bad Field contains: " + field.getText());
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Unknown fields, hidden variables and text variables always pass. Other types are trimmed,
	 * and empty text sets a required-style message chosen by type. Integers and numbers must
	 * parse, and success clears the label. For an INT field, "   " becomes "" and fails with the
	 * integer message.
	 */
	public boolean verifyText(JTextField field, String text) 
	{
		IVariable v = fields.get(field);
		
		if(v == null || v.isHidden())
		{
			return true;
		}
		
		if(v.getType() == AttributeType.TEXT)
		{
			return true;
		}
		
		if(text != null)
		{
			text = text.trim();
		}
		
		if(VerificationHelper.isNullOrEmpty(text))
		{
			if(v.getType() == AttributeType.INT)
			{
				VerificationHelper.refreshErrorLabel(errorLabels.get(field), lang.get("sb.error.integer"), VerificationHelper.LabelType.REQUIRED);
			}
			
			else if(v.getType() == AttributeType.NUMBER)
			{
				VerificationHelper.refreshErrorLabel(errorLabels.get(field), lang.get("sb.error.number"), VerificationHelper.LabelType.REQUIRED);
			}
			
			else
			{
				VerificationHelper.refreshErrorLabel(errorLabels.get(field), lang.get("sb.error.text"), VerificationHelper.LabelType.REQUIRED);
			}
			
			return false;
		}
		
		if(v.getType() == AttributeType.INT)
		{
			if(!VerificationHelper.isInteger(text))
			{
				VerificationHelper.refreshErrorLabel(errorLabels.get(field), lang.get("sb.error.integer"), VerificationHelper.LabelType.ERROR);
				return false;
			}
			
			VerificationHelper.refreshErrorLabel(errorLabels.get(field), "", VerificationHelper.LabelType.OK);
		}
		
		else if(v.getType() == AttributeType.NUMBER)
		{
			if(!VerificationHelper.isFloat(text))
			{
				VerificationHelper.refreshErrorLabel(errorLabels.get(field), lang.get("sb.error.number"), VerificationHelper.LabelType.ERROR);
				return false;
			}
			
			VerificationHelper.refreshErrorLabel(errorLabels.get(field), "", VerificationHelper.LabelType.OK);
		}
		
		return true;
	}

	/**
	 * Writes nothing unless verify passes. Each widget is then converted by its class, with
	 * c.toString() as the fallback, and written with setValue under its variable ID. Each key is
	 * written on its own, so the map's iteration order does not matter.
	 */
	public boolean save()
	{
		log.debug("Saving Snippet: " + snippet.getSnippet().getName());
		
		if(verify())
		{
			for(Map.Entry<Integer, JComponent> e : toSave.entrySet())
			{
				JComponent c = e.getValue();
				Object val = c.toString();
				
				if(c instanceof JTextField)
				{
					val = ((JTextField) c).getText();
				}
				
				else if(c instanceof ListEditor)
				{
					ListEditor editor = ((ListEditor) c);
					val = editor.getModel();
				}
				
				else if(c instanceof MapEditor)
				{
					MapEditor editor = ((MapEditor) c);
					val = editor.getModel();
				}
				
				else if(c instanceof JCheckBox)
				{
					val = String.valueOf(((JCheckBox) c).isSelected());
				}
				
				else if(c instanceof ColorComboBox)
				{
					// This case comes before the generic JComboBox case, so a color combo is
					// stored as the selected Color object.
					val = ((ColorComboBox) c).getSelectedColor();
				}
				
				else if(c instanceof JComboBox)
				{
					Object value = ((JComboBox<?>) c).getSelectedItem();
					
					log.debug("Value: " + value);
					
					// Duple entries store their value, resources their reference string, groups
					// their ID, and attributes their name. Plain Strings, such as control names
					// and the placeholder entries, are stored unchanged, and anything else,
					// including null, becomes the null reference.
					if(value instanceof Duple)
					{
						val = ((Duple) value).getValue();
					}
					
					else if(value instanceof Resource)
					{
						val = ((Resource) value).getReferenceCopy().toString();
					}
					
					else if(value instanceof ActorGroup)
					{
						val = ((ActorGroup) value).getID();
					}
					
					else if(value instanceof GameAttribute)
					{
						val = ((GameAttribute) value).getName();
					}
					
					else if(value instanceof String)
					{
						val = value;
					}
					
					else
					{
						val = Reference.getNullReference();
					}
				}
				
				else if(c instanceof JButton)
				{
					// Button values come from the attached action: a reference string or the null
					// reference for actor types, a name or "" for animations, and an ID or -1 for
					// scenes.
					JButton button = (JButton) c;
					
					if(button.getAction() instanceof ActorTypeAction)
					{
						ActorTypeAction a = (ActorTypeAction) button.getAction();
						IActorType value = a.getModel();
						
						val = value != null ? value.getReferenceCopy().toString() : Reference.getNullReference();
					}
					
					else if(button.getAction() instanceof AnimationAction)
					{
						AnimationAction a = (AnimationAction) button.getAction();
						EditableAnimation value = a.getChosenAnimation();
						
						val = value != null ? value.getName() : "";
					}
					
					else if(button.getAction() instanceof SceneAction)
					{
						SceneAction a = (SceneAction) button.getAction();
						SceneModel value = a.getChosenScene();
						
						val = value != null ? value.getID() : -1;
					}
					
					else if(button.getAction() instanceof ActorAction)
					{
						ActorAction a = (ActorAction) button.getAction();

						// Starts at -1, so an actor action without a recognized selection model
						// stores -1. Otherwise the ID of the selected actor, joint, region or
						// terrain region is stored.
						val = -1;
						
						if(a.model instanceof ActorSelection)
						{
							ActorSelection value = (ActorSelection) a.model;
							val = value.getActor().getID();
						}
						
						else if(a.model instanceof JointSelection)
						{
							JointSelection value = (JointSelection) a.model;
							val = value.getJoint().ID;
						}
						
						else if(a.model instanceof RegionSelection)
						{
							RegionSelection value = (RegionSelection) a.model;
							val = value.getRegion().getID();
						}
						
						else if(a.model instanceof TerrainRegionSelection)
						{
							TerrainRegionSelection value = (TerrainRegionSelection) a.model;
							val = value.getTerrainRegion().getID();
						}
					}
					
					else
					{
						val = -1;
					}
				}
				
				snippet.setValue(e.getKey(), val);
				log.debug("Instance Value: " + val);
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Clears widgets that refer to the deleted resource, matched by ID, and marks the document
	 * dirty only when something changed. A null resource is ignored.
	 */
	public void onDeleteResource(AbstractResource resource)
	{
		if(resource == null)
		{
			return;
		}
		
		for(Map.Entry<Integer, JComponent> e : toSave.entrySet())
		{
			JComponent c = e.getValue();
			
			if(c instanceof JComboBox)
			{
				@SuppressWarnings("unchecked")
				JComboBox<Object> comboBox = (JComboBox<Object>) c;
				
				Object value = comboBox.getSelectedItem();
				
				if(value instanceof Resource)
				{
					if(((Resource) value).getID() == resource.getID())
					{
						// The remake methods only append items, so the old items must be removed
						// first.
						comboBox.removeAllItems();
						
						// A font selection is rebuilt as a font list and every other resource
						// combo as a sound list. The variable is passed as null, so the
						// placeholder ends up selected.
						if(value instanceof EditableFont)
							remakeFontDropdown(comboBox, null);
						else
							remakeSoundDropdown(comboBox, null);
						doc.markAsDirty();
					}
				}
			}
			
			else if(c instanceof JButton)
			{
				JButton button = (JButton) c;
				
				if(button.getAction() instanceof ActorTypeAction)
				{
					ActorTypeAction a = (ActorTypeAction) button.getAction();
					IActorType value = a.getModel();
					
					// An actor-type action whose model has the deleted ID is disposed, while its
					// button stays in toSave.
					if(value != null)
					{
						if(value.getID() == resource.getID())
						{
							a.dispose();
							doc.markAsDirty();
						}
					}
				}
				
				else if(button.getAction() instanceof ActorAction)
				{
					ActorAction a = (ActorAction) button.getAction();

					// Only actor selections are checked. The model is cleared when the selected
					// actor's type is the one being deleted, so save then stores -1 for it.
					if(a.model instanceof ActorSelection)
					{
						ActorSelection value = (ActorSelection) a.model;
						ActorInstance ai = value.getActor();
						IActorType type = ai.getActorType();

						if(type.getID() == resource.getID())
						{
							a.model = null;
							doc.markAsDirty();
						}
					}
				}
			}
		}
	}
}
