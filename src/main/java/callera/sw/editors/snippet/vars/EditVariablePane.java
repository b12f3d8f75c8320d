/*
 * Builds the Swing editor for one snippet variable: a general page with internal name, display
 * name, description, an optional hidden flag and a value editor picked by the variable's
 * AttributeType, plus a dropdown-data page for INT, NUMBER and TEXT variables, reached through a
 * tab bar. Listeners and verifyText write each edit straight into the IVariable, then call
 * markAsDirty, which reaches the owning VariablePane only after the constructor has finished.
 * commitChanges copies every field into the model again in one pass. The constructor order
 * matters: the toolbar panel must exist before initToolbar fills it, and the viewport must exist
 * before a page is shown.
 */
package callera.sw.editors.snippet.vars;

import com.jidesoft.combobox.ColorComboBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import callera.core.engine.actor.IActorType;
import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.IVariable;
import callera.core.engine.sound.ISoundClip;
import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.data.EditableAnimation;
import callera.sw.data.EditableSprite;
import callera.sw.editors.behavior.ListEditor;
import callera.sw.editors.behavior.MapEditor;
import callera.sw.editors.scene.SceneTab;
import callera.sw.editors.snippet.SnippetDesignTab;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.editors.snippet.designer.SnippetDesigner;
import callera.sw.editors.snippet.designer.palette.SubcategoryButton;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.HTML;
import callera.sw.util.Loader;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.VerificationHelper;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.RoundedPanel;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.comp.text.FieldVerifier;
import callera.sw.util.dg.DialogPanel;
import callera.sw.util.gfx.ImageUtil;

/**
 * Acts as the FieldVerifier for its own AutoVerifyFields, so their checks come back to verifyText,
 * and as the ActionListener for the subcategory tab buttons.
 */
public final class EditVariablePane extends JPanel implements FieldVerifier, ActionListener
{	
	/**
	 * Localized strings here also serve as tab identities: actionPerformed matches action commands
	 * against these same labels.
	 */
	private static final LanguagePack lang = LanguagePack.get();

	private final ISnippet parent;
	
	private final IVariable model;
	
	//Fields
	private AutoVerifyField textfield;
	/**
	 * Only the editor field matching the variable's type is created, and the others stay null. The
	 * boolean value is read from trueButton alone, so the false button's listener also stores
	 * trueButton.isSelected().
	 */
	private JRadioButton trueButton;
	private ColorComboBox color;
	private JComboBox<Object> sounds;
	private JLabel imageLabel;
	private ListEditor listEditor;
	private MapEditor mapEditor;
	
	private AutoVerifyField internalNameField;
	private AutoVerifyField displayNameField;
	private JTextArea descriptionField;
	private JCheckBox hidden;

	/**
	 * Holds exactly one page at a time, general or dropdown, and switchToPanel swaps it.
	 */
	private final JPanel viewport;
	private final JPanel general;
	/**
	 * Built only by initDropdownPage for INT, NUMBER and TEXT types; for other types it stays null
	 * and no tab leads to it.
	 */
	private JPanel dropdown;
	
	private JPanel toolbarPanel;
	
	private final VariablePane pane;
	
	/**
	 * Null when there is no dropdown page; commitChanges checks for this before reading it.
	 */
	private JTextArea dropdownField;
		
	/**
	 * Stays false while fields are filled and first verified, so markAsDirty calls made during
	 * construction are dropped and do not flag the pane.
	 */
	private boolean loaded = false;
	
	public EditVariablePane(VariablePane pane, IVariable model, ISnippet parent)
	{
		this.model = model;
		this.parent = parent;
		this.pane = pane;
		
		setLayout(new BorderLayout());
		
		// createToolbar must run before initToolbar, because initToolbar adds the tab pane into
		// toolbarPanel and also builds the dropdown page.
		createToolbar();
		add(toolbarPanel, BorderLayout.NORTH);
		initToolbar();
		
		// The general page is built before the viewport exists; switchToGeneral below needs both.
		general = createEditPanel();
		
		viewport = new JPanel();
		viewport.setLayout(new BorderLayout());

		//No right or left border in design mode.
		if(parent.isDesignMode())
		{
			setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.BORDER_COLOR));
		}
		else
		{
			setBorder(BorderFactory.createMatteBorder(1, 1, 0, 1, Theme.BORDER_COLOR));
		}
		
		add(viewport, BorderLayout.CENTER);
		
		// Show the general page first, matching the first tab button that initToolbar selects.
		switchToGeneral();
		
		// Runs every field check once so fields with invalid stored values show their error state
		// immediately.
		verify();
		
		loaded = true;
	}
	
	/**
	 * Forwards to the owning pane only after construction; earlier calls are ignored.
	 */
	public void markAsDirty()
	{
		if(loaded)
		{
			pane.markAsDirty();
		}
	}
	
	public void updateTable()
	{
		pane.updateTable();
	}

	/**
	 * Re-syncs the hidden checkbox from the model; the checkbox is null for attached events, so
	 * nothing happens then.
	 */
	public void refresh()
	{
		if(hidden != null)
		{
			hidden.setSelected(model.isHidden());
		}
	}
	
	/**
	 * Writes the checkbox state into the model, then marks dirty and refreshes the pane's table so
	 * the change shows there.
	 */
	private class HiddenListener implements ActionListener
	{							
		@Override
		public void actionPerformed(ActionEvent e)
		{
			model.setHidden(hidden.isSelected());
			markAsDirty();
			updateTable();
		}
	}
	
	public JPanel createToolbar()
	{
		toolbarPanel = new JPanel();
		toolbarPanel.setOpaque(false);
		toolbarPanel.setLayout(new BoxLayout(toolbarPanel, BoxLayout.X_AXIS));
		
		return toolbarPanel;
	}
	
	/**
	 * Starts with a single General tab and adds a Dropdown tab for INT, NUMBER and TEXT. Button
	 * style encodes position: a lone tab gets 0, the first of several gets 1, the last gets 3, and
	 * any middle one gets 2. With two tabs, that gives styles 1 and 3. The tab bar is added only
	 * when there is more than one tab.
	 */
	public void initToolbar()
	{
		String[] subcategories = new String[]{lang.get("sb.var.cat.general")};
		
		if(model.getType() == AttributeType.INT 
		|| model.getType() == AttributeType.NUMBER 
		|| model.getType() == AttributeType.TEXT)
		{
			subcategories = new String[]
			{
				lang.get("sb.var.cat.general"), 
				lang.get("sb.var.cat.dropdown")
			};
			
			initDropdownPage();
		}
		
		JPanel tabPane = new JPanel();
		tabPane.setBackground(Theme.LIGHT_BG_COLOR);
		tabPane.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
		tabPane.setLayout(new GridLayout(1, 3));
		
		ButtonGroup group = new ButtonGroup();
						
		for(int i = 0; i < subcategories.length; i++)
		{
			int style;
			
			if(i == 0 )
			{
				if(subcategories.length == 1)
				{
					style = 0;
				}
				
				else
				{
					style = 1;
				}
			}
			
			else if(i == subcategories.length - 1)
			{
				style = 3;
			}
			
			else
			{
				style = 2;
			}
			
			SubcategoryButton toAdd = new SubcategoryButton(style, null, subcategories[i], null);
			toAdd.addActionListener(this);
			toAdd.switchToBigBlueTheme();			
			tabPane.add(toAdd);
			group.add(toAdd);
			toAdd.setIconTextGap(8);
			
			if(i == 0)
			{
				toAdd.setSelected(true);
			}
		}
		
		if(subcategories.length > 1)
		{
			toolbarPanel.add(tabPane);
		}
	}
	
	/**
	 * Compares the event's action command against the localized tab labels; a command matching
	 * neither label does nothing.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		if(e.getActionCommand().equals(lang.get("sb.var.cat.general")))
		{
			switchToGeneral();
		}
		
		else if(e.getActionCommand().equals(lang.get("sb.var.cat.dropdown")))
		{
			switchToDropdown();
		}
	}
	
	public void switchToGeneral()
	{
		switchToPanel(general);
	}
	
	public void switchToDropdown()
	{
		switchToPanel(dropdown);
	}
	
	/**
	 * Wraps the page in a new scroll pane on every switch. The preferred width of 1 lets
	 * BorderLayout stretch it, and the height is 250. revalidate and repaint are needed after
	 * removeAll so the swap appears on screen.
	 */
	private void switchToPanel(JPanel p)
	{
		viewport.removeAll();
		JScrollPane scroller = UI.createScrollPane(p);
		scroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		scroller.setPreferredSize(new Dimension(1, 250));
		viewport.add(scroller, BorderLayout.CENTER);			
		viewport.revalidate();
		viewport.repaint();
	}
	
	/**
	 * The same three types that get a dropdown page in initToolbar and a verified text field in
	 * createEditPanel.
	 */
	private boolean isNormalEditor()
	{
		return 
		(
			model.getType() == AttributeType.INT 
			|| model.getType() == AttributeType.NUMBER 
			|| model.getType() == AttributeType.TEXT		
		);
	}

	private boolean isRadioEditor()
	{
		return model.getType() == AttributeType.BOOLEAN;
	}

	private boolean isColorEditor()
	{
		return model.getType() == AttributeType.COLOR;
	}
	
	private boolean isListEditor()
	{
		return model.getType() == AttributeType.LIST;
	}
	
	private boolean isMapEditor()
	{
		return model.getType() == AttributeType.MAP;
	}
	
	private boolean isActorTypeEditor()
	{
		return model.getType() == AttributeType.ACTORTYPE;
	}
	
	private boolean isSoundEditor()
	{
		return model.getType() == AttributeType.SOUND;
	}
	
	/**
	 * Every insert or removal copies the whole text into the model's dropdown data. changedUpdate
	 * is empty because attribute-only changes do not alter the text.
	 */
	public void initDropdownPage()
	{
		DialogPanel p = new DialogPanel(Theme.LIGHT_BG_COLOR);
		
		dropdownField = new JTextArea(8,3);
		dropdownField.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		dropdownField.setText(model.getDropdownData());
		dropdownField.setLineWrap(true);
		
		dropdownField.getDocument().addDocumentListener(
		new DocumentListener()
		{
			public void insertUpdate(DocumentEvent e)
			{
				model.setDropdownData(dropdownField.getText());
				markAsDirty();
			}
			
			public void removeUpdate(DocumentEvent e) 
			{
				model.setDropdownData(dropdownField.getText());
				markAsDirty();
			}
			
			public void changedUpdate(DocumentEvent e){}
		});
		
		JScrollPane scroll;
		scroll = UI.createScrollPane(dropdownField);
		scroll.setMinimumSize(new Dimension(100, 80));
		p.addGenericRow(lang.get("sb.var.drop.title"), scroll);
		p.finishBlock();
		
		JLabel l = new JLabel(HTML.wrap(lang.get("sb.var.drop.desc")));
		l.setForeground(Theme.TEXT_COLOR.darker());
		p.addGenericRow(l);
		p.finishBlock();
		
		dropdown = p;
	}
	
	/**
	 * Builds the general page. Header rows come first, then exactly one value editor chosen by
	 * type (none for unmatched types), then the hidden flag. Read-only rules and initial names are
	 * applied last, after the editors and verifiers are attached.
	 */
	public JPanel createEditPanel()
	{
		DialogPanel panel = new DialogPanel(Theme.LIGHT_BG_COLOR2);
		
		//Name
		internalNameField = new AutoVerifyField(10, this, lang.get("sb.var.error.name"));
		
		GroupButton renameButton = new GroupButton(4);			
		renameButton.disableEtching();
		renameButton.setText(lang.get("sb.var.header.aname"));
		renameButton.addActionListener(new ActionListener()								
		{	
			@Override
			public void actionPerformed(ActionEvent e)
			{						
				// Renaming asks for confirmation first, because accepting sets the trimmed name
				// and reloads the whole current document.
				if(UI.showYesCancelPrompt
				(
					lang.get("sb.var.refresh1"),
					lang.get("sb.var.refresh2"),
					lang.get("globals.continue"),
					lang.get("globals.cancel")
				)
				== UI.Choice.YES)
				{
					model.setName(internalNameField.getText().trim());						
					SW.get().getApp().reloadCurrentDocument();
				}
			}
		});
		
		// The rename button appears only in design mode; outside it, the plain text field is used
		// and the button is also hidden below.
		if(parent.isDesignMode())
		{
			panel.addTextFieldButtonCombo(lang.get("sb.var.header.name"), internalNameField, renameButton);
		}
		
		else
		{
			panel.addTextField(lang.get("sb.var.header.name"), internalNameField);
		}
		
		//Full Name
		displayNameField = new AutoVerifyField(this, lang.get("sb.var.error.name"));
		panel.addTextField(lang.get("sb.var.header.lname"), displayNameField);
		
		//Description
		{		
			descriptionField = new JTextArea(8,2);
			descriptionField.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			descriptionField.setText(model.getDescription());
			descriptionField.setLineWrap(true);
			descriptionField.setWrapStyleWord(true);
			
			descriptionField.getDocument().addDocumentListener(
			new DocumentListener()
			{
				public void insertUpdate(DocumentEvent e)
				{
					model.setDescription(descriptionField.getText());
					markAsDirty();
				}
				
				public void removeUpdate(DocumentEvent e) 
				{
					model.setDescription(descriptionField.getText());
					markAsDirty();
				}
				
				public void changedUpdate(DocumentEvent e){}
			});
			
			JScrollPane scroll;
			scroll = UI.createScrollPane(descriptionField);
			scroll.setMinimumSize(new Dimension(100, 60));
			scroll.setPreferredSize(new Dimension(100, 60));
			panel.addGenericRow(lang.get("sb.var.header.desc"), scroll);
		}
		
		//Data
		if(isNormalEditor())
		{
			// The error message includes the type's display name, so INT and NUMBER failures say
			// which kind of value was expected.
			textfield = new AutoVerifyField(this, lang.get("sb.var.error.val", new String[] { model.getType().getDisplayName() }));
			panel.addTextField(lang.get("sb.var.edit.val"), textfield);
			textfield.setText(model.getRealValue().toString());
		}
		
		else if(isRadioEditor())
		{
			JRadioButton t;
			JRadioButton f;			
			trueButton = t = new JRadioButton();
			f = new JRadioButton();
			String[] labels = {lang.get("globals.true"), lang.get("globals.false")};
			JRadioButton[] buttons = {t,f};
			
			panel.addRadioButtonRow(lang.get("sb.var.edit.val"), labels, buttons);
			
			if((Boolean) model.getRealValue())
			{
				t.setSelected(true);
			}
			else
			{
				f.setSelected(true);
			}
			
			// Both radio listeners store trueButton's state, so clicking either button records the
			// resulting boolean.
			t.addActionListener(new ActionListener()			
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					model.setRealValue(trueButton.isSelected());	
					markAsDirty();
				}
			});
			
			f.addActionListener(new ActionListener()			
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					model.setRealValue(trueButton.isSelected());
					markAsDirty();
				}
			});
		}
		
		else if(isListEditor())
		{
			// The editor receives the model's list object as a raw ArrayList; commitChanges later
			// stores listEditor.getModel() back as the value.
			ListEditor editor = new ListEditor((ArrayList) model.getRealValue(), null);
			listEditor = editor;
			panel.addGenericRow(lang.get("sb.var.edit.val"), listEditor);
		}
		
		else if(isMapEditor())
		{
			MapEditor editor = new MapEditor((ArrayList) model.getRealValue(), null);
			mapEditor = editor;
			panel.addGenericRow(lang.get("sb.var.edit.val"), mapEditor);
		}
		
		else if(isColorEditor())
		{
			color = new ColorComboBox();
			panel.addColorPicker(lang.get("sb.var.edit.val"), color);
			color.setSelectedColor((Color) model.getRealValue());
			
			color.addActionListener(new ActionListener()			
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					model.setRealValue(color.getSelectedColor());
					markAsDirty();
				}
			});
		}
		
		else if(isSoundEditor())
		{
			// Index 0 is a "no sound" entry that stands for a null value. Clips are matched to the
			// current value by ID rather than by identity, and the last match selects the item.
			sounds = new JComboBox();
			sounds.setLightWeightPopupEnabled(!Util.isMacOSX());
			
			ArrayList<ISoundClip> list = Game.getGame().getResourcesOfType(ISoundClip.class);
			sounds.addItem(lang.get("sb.var.edit.nosound"));
			sounds.setSelectedIndex(0);
			
			for(ISoundClip o : list)
			{
				sounds.addItem(o);
				
				ISoundClip clip = (ISoundClip) model.getRealValue();
				
				if(clip != null && clip.getID() == o.getID())
				{
					sounds.setSelectedItem(o);
				}
			}
			
			panel.addDropdown(lang.get("sb.var.edit.val"), sounds);
			
			sounds.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					Object val = sounds.getSelectedItem();
					
					// The placeholder entry at index 0 maps back to null instead of storing its
					// label text.
					if(sounds.getSelectedIndex() == 0)
					{
						val = null;
					}
					
					model.setRealValue(val);
					markAsDirty();
				}
			});
		}
		
		else if(isActorTypeEditor())
		{
			// Actor type values are shown as a fixed 100x80 preview of the type's sprite beside a
			// choose button. The value is written when a type is chosen, not in commitChanges.
			JPanel typePanel = new JPanel();
			typePanel.setOpaque(false);
			typePanel.setLayout(new BoxLayout(typePanel, BoxLayout.X_AXIS));				
			
			RoundedPanel spriteImage = new RoundedPanel(0);
			spriteImage.setLayout(new BorderLayout());
			spriteImage.setBackground(Theme.EDITOR_BG_COLOR);
			spriteImage.setPreferredSize(new Dimension(100, 80));				
			spriteImage.setMinimumSize(new Dimension(100, 80));
			spriteImage.setMaximumSize(new Dimension(100, 80));
			
			imageLabel = new JLabel();
			imageLabel.setHorizontalAlignment(SwingConstants.CENTER);				
			imageLabel.setVerticalAlignment(SwingConstants.CENTER);
			imageLabel.setHorizontalTextPosition(SwingConstants.CENTER);
			imageLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
			imageLabel.setForeground(Theme.TEXT_COLOR);			
			spriteImage.add(imageLabel, BorderLayout.CENTER);
			
			JButton button = new JButton();
			button.setAction(new AbstractAction(lang.get("actor.type.choose"))
			{				
				public void actionPerformed(ActionEvent e)
				{
					// A null choice leaves the stored value unchanged, but the preview is
					// refreshed either way.
					IActorType type = chooseType();										
					
					if(type != null)
					{
						model.setRealValue(type);
						markAsDirty();
					}
					
					refreshSprite();
				}			
			});
			
			typePanel.add(spriteImage);	
			typePanel.add(Box.createHorizontalStrut(10));
			typePanel.add(button);
			panel.addGenericRow(lang.get("sb.var.edit.val"), typePanel);
		}		
		
		// Attached events get no hidden checkbox, which is why refresh and commitChanges both test
		// hidden for null.
		if(!parent.isAttachedEvent())
		{
			hidden = new JCheckBox();
			hidden.setSelected(model.isHidden());
			hidden.addActionListener(new HiddenListener());
			
			JLabel tooltip = new JLabel(Loader.loadIcon("res/common/question.png"));			
			tooltip.setToolTipText(lang.get("sb.var.hidden.info"));

			panel.addCheckboxIconCombo(lang.get("sb.var.hidden"), "", hidden, tooltip);
		}
		
		panel.finishBlockNoFill();
		
		//Outside design mode, the declaration cannot be edited
		if(!parent.isDesignMode())
		{
			internalNameField.getTextField().setEditable(false);
			displayNameField.getTextField().setEditable(false);
			descriptionField.setEditable(false);
			renameButton.setVisible(false);
		}
				
		// Names are filled in after the verifiers are attached, so their validity is checked
		// against this variable and parent.
		internalNameField.setText(model.getName());
		displayNameField.setText(model.getDisplayName());
		
		if(isActorTypeEditor())
		{
			refreshSprite();
		}
		
		return panel;
	}
	
	/**
	 * Opens the chooser preset to the current actor type, reads its result, then disposes it
	 * before returning.
	 */
	private IActorType chooseType()
	{
		ActorChooser chooser = new ActorChooser((IActorType)model.getRealValue());
		IActorType result = chooser.getChosenActor();
		
		chooser.dispose();
		
		return result;
	}
	
	/**
	 * Returns early unless the value is an IActorType, so a null value leaves the label as it was.
	 * Otherwise it shows the default animation's first frame, downsized to 90 to fit the 100x80
	 * box, or the warning icon. The type's name appears as text only when a sprite exists.
	 */
	private void refreshSprite()
	{
		if(!(model.getRealValue() instanceof IActorType))
		{
			return;
		}
		
		IActorType t = (IActorType) model.getRealValue();

		if(t == null)
		{
			imageLabel.setIcon(Loader.getWarningIcon());
			return;
		}

		EditableSprite s = t.getSprite();
		
		if(s == null)
		{
			imageLabel.setIcon(Loader.getWarningIcon());
		}
		
		else 
		{
			EditableAnimation anim = s.getAnimation(s.getDefaultAnimation());
				
			if(anim != null && anim.getImage(0) != null)
			{
				Image img = anim.getImage(0);
				imageLabel.setIcon(new ImageIcon(ImageUtil.downsize(img, 90)));	
			}

			else
			{
				imageLabel.setIcon(Loader.getWarningIcon());
			}
			
			imageLabel.setText(t.getName());
		}
	}
	
	/**
	 * Trims the header texts and stores an empty dropdown string when no dropdown page exists. It
	 * keeps the model's hidden flag when there is no checkbox. Normal editors store the raw text,
	 * not a parsed number. Actor types are skipped here because the choose button has already
	 * stored them.
	 */
	public void commitChanges()
	{
		String variableName = internalNameField.getText().trim();
		String fullName = displayNameField.getText().trim();
		String description = descriptionField.getText().trim();
		String dropdownData = "";
		
		if(dropdownField != null)
		{
			dropdownData = dropdownField.getText().trim();
		}
		
		boolean isHidden = (hidden != null) ? hidden.isSelected() : model.isHidden();
		
		model.setName(variableName);
		model.setDisplayName(fullName);
		model.setDescription(description);
		model.setDropdownData(dropdownData);
		model.setHidden(isHidden);
		
		if(isNormalEditor())
		{
			model.setRealValue(textfield.getTextField().getText());
		}
		
		else if(isRadioEditor())
		{
			model.setRealValue(trueButton.isSelected());
		}
		
		else if(isColorEditor())
		{
			model.setRealValue(color.getSelectedColor());
		}
		
		else if(isListEditor())
		{
			model.setRealValue(listEditor.getModel());
		}
		
		else if(isMapEditor())
		{
			model.setRealValue(mapEditor.getModel());
		}
		
		else if(isSoundEditor())
		{
			Object val = sounds.getSelectedItem();
			
			if(sounds.getSelectedIndex() == 0)
			{
				val = null;
			}
			
			model.setRealValue(val);
		}
	}
	
	/**
	 * Each field's verify() runs before the && with ok, so every field is checked and shows its
	 * state even after an earlier one fails.
	 */
	private boolean verify()
	{
		boolean ok;
		ok = internalNameField.verify();
		ok = displayNameField.verify() && ok;
		
		if(textfield != null)
		{
			ok = textfield.verify() && ok;
		}	
		
		return ok;
	}
	
	/**
	 * Dispatches on which text field changed. The internal name must pass the helper check, be
	 * unused by other variables and not be "actor" or "wrapper". Re-entering the current name,
	 * e.g. "speed" while named "speed", passes even though containsVar reports it. The display
	 * name only needs non-blank text. The value field checks INT and NUMBER syntax, while TEXT
	 * always passes. Valid input is written to the model as trimmed text.
	 */
	@Override
	public boolean verifyText(JTextField field, String text) 
	{
		boolean result = true;

		if(internalNameField.getTextField().equals(field))
		{
			result = VerificationHelper.isValidAttributeInternalName(text);
			result = result && (!parent.containsVar(text) || text.equals(model.getName())); 
			
			//Forbidden to use reserved words.
			if(text.equals("actor") || text.equals("wrapper"))
			{
				result = false;
			}
			
			internalNameField.setState(result);
			
			if(result)
			{
				model.setName(text.trim());			
				markAsDirty();
			}
		}
		
		else if(displayNameField.getTextField().equals(field))
		{
			result = (!text.trim().isEmpty());
			displayNameField.setState(result);
			
			if(result)
			{
				model.setDisplayName(text.trim());
				markAsDirty();
				updateTable();
				
				// Both design tabs and scene tabs get the designer view refreshed so the new
				// display name shows there; other parent panels only get the table update.
				JPanel p = pane.getParentDocumentPanel();
				
				if(p != null)
				{
					if(p instanceof SnippetDesignTab)
					{
						SnippetDesigner.refreshVariable(parent, model);
					}

					else if(p instanceof SceneTab)
					{
						SnippetDesigner.refreshVariable(parent, model);
					}										
				}
			}
		}
		
		else
		{
			if(model.getType() == AttributeType.INT)
			{
				result = VerificationHelper.isInteger(text);
			}
			
			else if(model.getType() == AttributeType.NUMBER)
			{
				result = VerificationHelper.isFloat(text);
			}
		
			if(result)
			{
				model.setRealValue(text.trim());
				markAsDirty();
			}
		}
		
		return result;
	}
}
