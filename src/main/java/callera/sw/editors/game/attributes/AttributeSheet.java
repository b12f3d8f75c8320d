package callera.sw.editors.game.attributes;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import callera.core.engine.snippet.GameAttribute;
import callera.core.lib.AttributeCategory;
import callera.core.lib.Game;
import callera.core.lib.io.read.ActorTypeReader.ListElement;
import callera.core.lib.io.read.ActorTypeReader.MapElement;
import callera.sw.SW;
import callera.sw.editors.behavior.ListEditor;
import callera.sw.editors.behavior.MapEditor;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Util;
import callera.sw.util.VerificationHelper;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.comp.text.FieldVerifier;
import callera.sw.util.dg.DialogPanel;

/**
 * Editor for one game attribute: its name, its category, its initial value and, while it is new,
 * its type. The name and value reach the attribute in commitChanges; a category picked applies at
 * once, so the page's tree can move the entry. It enables or disables the given button to match
 * its checks.
 */
@SuppressWarnings("serial")
public class AttributeSheet extends JPanel implements FieldVerifier
{
	private static final LanguagePack lang = LanguagePack.get();
	
	/** The types a game attribute can have. */
	private static final AttributeType[] TYPES = {AttributeType.NUMBER, AttributeType.TEXT, AttributeType.BOOLEAN, AttributeType.LIST, AttributeType.MAP};
	
	private final AttributesPage parentPanel;
	private final boolean isNew;
	private final GameAttribute model;
	private final AbstractButton button;
	
	private AutoVerifyField nameField;
	private JComboBox<String> typeField;
	private JComboBox<AttributeCategory> categoryField;
	private JPanel valuePanel;
	private AutoVerifyField valueField;
	private JCheckBox booleanField;
	/** The list or map being edited, a copy of the attribute's until commitChanges. */
	private ArrayList<Object> listValue;
	
	/** True while the category list is rebuilt, so the rebuild doesn't count as a pick. */
	private boolean updating;
	
	public AttributeSheet(AttributesPage parentPanel, boolean isNew, GameAttribute attribute, AbstractButton button)
	{
		this(parentPanel, isNew, attribute, button, Theme.EDITOR_BG_COLOR);
	}
	
	public AttributeSheet(AttributesPage parentPanel, boolean isNew, GameAttribute attribute, AbstractButton button, Color backgroundColor)
	{
		this.parentPanel = parentPanel;
		this.isNew = isNew;
		this.model = attribute;
		// The tree passes null; the placeholder lets the checks always call setEnabled.
		this.button = button == null ? new GroupButton(0) : button;
		
		setLayout(new FlowLayout(FlowLayout.LEFT));
		setBackground(backgroundColor);
		
		DialogPanel panel = new DialogPanel(backgroundColor);
		
		nameField = new AutoVerifyField(this, "");
		nameField.setText(model.getName());
		panel.addTextField(lang.get("att.name"), nameField);
		
		String[] typeNames = new String[TYPES.length];
		
		for(int i = 0; i < TYPES.length; i++)
		{
			typeNames[i] = TYPES[i].getDisplayName();
		}
		
		typeField = new JComboBox<String>(typeNames);
		typeField.setSelectedIndex(Math.max(0, Arrays.asList(TYPES).indexOf(model.getType())));
		// The blocks made for an attribute depend on its type, so it is only chosen once.
		typeField.setEnabled(isNew);
		typeField.addActionListener(e -> showValue(getType(), defaultValue(getType())));
		panel.addDropdown(lang.get("att.type"), typeField);
		
		categoryField = new JComboBox<AttributeCategory>();
		categoryField.addActionListener(e -> categoryPicked());
		JButton newCategory = new JButton(lang.get("att.category.new"));
		newCategory.addActionListener(e -> createCategory());
		panel.addDropdownButtonCombo(lang.get("att.category"), categoryField, newCategory);
		
		valuePanel = new JPanel(new BorderLayout());
		valuePanel.setOpaque(false);
		panel.addGenericRow(lang.get("att.value"), valuePanel);
		
		panel.finishBlock();
		panel.addVerticalGlue();
		add(panel);
		
		refresh();
		showValue(getType(), model.getValue());
	}
	
	private AttributeType getType()
	{
		return TYPES[typeField.getSelectedIndex()];
	}
	
	/**
	 * The initial value a new attribute of the type starts with.
	 */
	private static Object defaultValue(AttributeType type)
	{
		switch(type)
		{
			case NUMBER:
				return 0f;
			case BOOLEAN:
				return false;
			case LIST:
			case MAP:
				return new ArrayList<Object>();
			default:
				return "";
		}
	}
	
	/**
	 * Puts the editor for a value of the type, filled with the value, in the value row.
	 */
	@SuppressWarnings("unchecked")
	private void showValue(AttributeType type, Object value)
	{
		valuePanel.removeAll();
		valueField = null;
		booleanField = null;
		listValue = null;
		
		if(type == AttributeType.BOOLEAN)
		{
			booleanField = new JCheckBox();
			booleanField.setOpaque(false);
			booleanField.setSelected(Boolean.TRUE.equals(value));
			valuePanel.add(booleanField, BorderLayout.WEST);
		}
		
		else if(type == AttributeType.LIST || type == AttributeType.MAP)
		{
			// The editors change their elements in place, so they get copies.
			listValue = new ArrayList<Object>();
			
			for(Object o : (ArrayList<Object>) value)
			{
				listValue.add(o instanceof MapElement 
					? new MapElement(((MapElement) o).key, ((MapElement) o).value, ((MapElement) o).type)
					: new ListElement(((ListElement) o).value, ((ListElement) o).type));
			}
			
			ArrayList<?> edited = listValue;
			valuePanel.add(type == AttributeType.LIST 
				? new ListEditor((ArrayList<ListElement>) edited, null) 
				: new MapEditor((ArrayList<MapElement>) edited, null), BorderLayout.CENTER);
		}
		
		else
		{
			valueField = new AutoVerifyField(this, "");
			valueField.setText(String.valueOf(value));
			valuePanel.add(valueField, BorderLayout.CENTER);
		}
		
		verify();
		valuePanel.revalidate();
		valuePanel.repaint();
	}
	
	private Object getValue()
	{
		if(booleanField != null)
		{
			return booleanField.isSelected();
		}
		
		if(listValue != null)
		{
			return listValue;
		}
		
		return getType() == AttributeType.NUMBER ? (Object) Float.parseFloat(valueField.getText().trim()) : valueField.getText();
	}
	
	/**
	 * Rebuilds the category list from the game, selecting the attribute's category. Called after
	 * categories are renamed or removed.
	 */
	public void refresh()
	{
		updating = true;
		categoryField.removeAllItems();
		
		for(AttributeCategory c : Util.sortForward(Game.getGame().getAttributeCategories().values(), (a, b) -> a.getName().compareToIgnoreCase(b.getName())))
		{
			categoryField.addItem(c);
		}
		
		categoryField.setSelectedItem(Game.getGame().getAttributeCategories().get(model.getCategoryID()));
		updating = false;
	}
	
	/**
	 * Files the attribute under the category picked, and moves its entry in the tree.
	 */
	private void categoryPicked()
	{
		AttributeCategory c = (AttributeCategory) categoryField.getSelectedItem();
		
		if(updating || c == null || c.getID() == model.getCategoryID())
		{
			return;
		}
		
		int oldCat = model.getCategoryID();
		model.setCategoryID(c.getID());
		
		if(parentPanel != null && !isNew)
		{
			parentPanel.refreshItem(oldCat, model);
		}
	}
	
	/**
	 * Asks for the name of a new category, adds it to the game and picks it.
	 */
	private void createCategory()
	{
		HashMap<Integer, AttributeCategory> categories = Game.getGame().getAttributeCategories();
		AttributeCategory c = new CategoryDialog(SW.get(), new AttributeCategory(Util.nextID(categories), "")).getResult();
		
		if(c != null)
		{
			categories.put(c.getID(), c);
			refresh();
			categoryField.setSelectedItem(c);
		}
	}
	
	public boolean verify()
	{
		return nameField.verify() && (valueField == null || valueField.verify());
	}
	
	/**
	 * The name must be non-empty once trimmed and not used by another attribute.
	 */
	private boolean nameOk(String text)
	{
		text = text.trim();
		
		for(GameAttribute a : Game.getGame().getAttributes().values())
		{
			if(a != model && a.getName().equalsIgnoreCase(text))
			{
				return false;
			}
		}
		
		return !text.isEmpty();
	}
	
	/**
	 * A number value must read as a number; any text is a text value.
	 */
	private boolean valueOk(String text)
	{
		return getType() != AttributeType.NUMBER || VerificationHelper.isFloat(text.trim());
	}
	
	/**
	 * Checks the name or the value field, and enables the button when both pass.
	 */
	@Override
	public boolean verifyText(JTextField field, String text)
	{
		boolean isValue = valueField != null && field == valueField.getTextField();
		boolean result = isValue ? valueOk(text) : nameOk(text);
		(isValue ? valueField : nameField).setState(result);
		button.setEnabled(result && (isValue ? nameOk(nameField.getText()) : valueField == null || valueOk(valueField.getText())));
		return result;
	}
	
	public void commitChanges()
	{
		if(!verify())
		{
			return;
		}
		
		model.setName(nameField.getText().trim());
		model.setType(getType());
		model.setValue(getValue());
	}
	
	public GameAttribute getAttribute()
	{
		return model;
	}
}
