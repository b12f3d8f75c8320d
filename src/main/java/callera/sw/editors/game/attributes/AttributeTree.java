/*
 * Shows the game's attribute categories and attributes as an alphabetically sorted sidebar list,
 * and keeps it in step with the AttributesPage that owns it. refresh rebuilds everything from the
 * game's category and attribute tables, while internalAdd, addCategory and refreshItem change the
 * list in place. All of these keep the two maps (category ID to list category, list row to
 * attribute) matched with what the model shows. A selection sets selectedValue, toggles the page's
 * remove button and swaps in that attribute's editor sheet. Sorted insertion works by reaching
 * into the list library's private fields and methods through reflection.
 */
package callera.sw.editors.game.attributes;

import com.explodingpixels.macwidgets.SourceList;
import com.explodingpixels.macwidgets.SourceListCategory;
import com.explodingpixels.macwidgets.SourceListContextMenuProvider;
import com.explodingpixels.macwidgets.SourceListDarkColorScheme;
import com.explodingpixels.macwidgets.SourceListItem;
import com.explodingpixels.macwidgets.SourceListModel;
import com.explodingpixels.macwidgets.SourceListSelectionListener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

import callera.core.engine.snippet.GameAttribute;
import callera.core.lib.AttributeCategory;
import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.app.TaskManager;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.UI;
import callera.sw.util.VerificationHelper;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.text.FieldVerifier;

@SuppressWarnings("serial")
public class AttributeTree extends JPanel implements SourceListSelectionListener, FieldVerifier
{
	private static final Logger log = Logger.getLogger(AttributeTree.class);
	
	private static final LanguagePack lang = LanguagePack.get();

	private SourceListModel model;
	private SourceList sourceList;
	/**
	 * Last row reported by sourceListItemSelected; getSelectedValue and refresh resolve it to an
	 * attribute through items.
	 */
	private SourceListItem selectedValue;
	
	//Maps category IDs to list categories.
    private final HashMap<Integer, SourceListCategory> categories;
    
    /**
     * Maps each list row to the attribute it shows; internalAdd fills it and refresh clears it.
     */
    private final HashMap<SourceListItem, GameAttribute> items;
    
    private final AttributesPage parentEditor;
    
    private GroupButton button;
    
    /**
     * Built once here, then attached again to each new SourceList that refresh creates.
     */
    private final SourceListContextMenuProvider menuProvider;
	
	public AttributeTree(final AttributesPage parentEditor)
	{	
		// The maps must exist before refresh runs at the end of the constructor, because refresh
		// clears and refills them.
		this.parentEditor = parentEditor;
		categories = new HashMap<Integer, SourceListCategory>();
		items = new HashMap<SourceListItem, GameAttribute>();
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createMatteBorder(0, 1, 0, 1, Theme.BORDER_COLOR));			
		// Width 280 is the preferred sidebar width; the height of 1 is stretched by the page's
		// BorderLayout.
		setPreferredSize(new Dimension(280, 1));
		
		menuProvider = new SourceListContextMenuProvider() 
		{
			@Override
			public JPopupMenu createContextMenu()
			{
				return null;
			}
	
			@Override
			public JPopupMenu createContextMenu(final SourceListItem item)
			{
				// Only rows created by internalAdd get a menu; removal goes through the page,
				// which asks for confirmation first.
				if(items.containsKey(item))
				{
					JPopupMenu m = new JPopupMenu();

					JMenuItem menuItem = new JMenuItem();
					menuItem.setText(lang.get("globals.remove.item", new String[] {item.getText()}));
					m.add(menuItem);

					menuItem.addActionListener(new ActionListener()
					{				
						 public void actionPerformed(ActionEvent e) 
						 {              	 
		            	 	removeItem(item);
		             	}                    
					});	
					
					return m;
				}
				
				return null;
			}
	
			@Override
			public JPopupMenu createContextMenu(final SourceListCategory category)
			{
				// The category is found by its display name, so if two categories share a name,
				// the first match in the game's table wins.
				final AttributeCategory cat = getCategoryForText(category.getText());
				
				//The default category (-1) can't be renamed or removed.
				if(cat == null || !categories.containsValue(category) || cat.getID() == -1)
				{
					return null;
				}
							
				JPopupMenu m = new JPopupMenu();
				
				JMenuItem menuItem = new JMenuItem();
				menuItem.setText(lang.get("globals.rename.item", new String[] {category.getText()}));
				m.add(menuItem);

				menuItem.addActionListener(new ActionListener()
				{				
					 public void actionPerformed(ActionEvent e) 
					 {
						 // The dialog edits cat directly, and its possibly new name is copied onto
						 // the list header after it closes; the header is not re-sorted.
						 TaskManager.preShowDialog();
			        	 new CategoryDialog(SW.get(), cat);
			        	 TaskManager.postShowDialog();
			        	 category.setText(cat.getName());
			        	 parentEditor.refreshAll();
		            }                    
				});
				
				m.addSeparator();
				
				menuItem = new JMenuItem();
				menuItem.setText(lang.get("globals.remove.item", new String[] {category.getText()}));
				m.add(menuItem);
				
				menuItem.addActionListener(new ActionListener()
				{				
					 public void actionPerformed(ActionEvent e) 
					 {
			        	 // Every attribute in the category is moved to the default ID -1 before
			        	 // the category leaves the model and the game table. The closing refresh
			        	 // then rebuilds the list, so those attributes show up under the default
			        	 // category.
			        	 categories.remove(cat.getID());
			        	 
			        	 for(SourceListItem item : category.getItems())
				         {
			        		items.get(item).setCategoryID(-1);
				         }
			        	 
			        	 model.removeCategory(category);
			        	 
			        	 Game.getGame().getAttributeCategories().remove(cat.getID());	        	 
			        	 
			        	 refresh();
			        	 parentEditor.refreshAll();
		             }                    
				});	
				
				return m;
			}
		};
		
		refresh();		
	}
	
	/**
	 * Method used to get a Category associated with the specified
	 * String.  Null will be returned if no Category matches the String.
	 */
	private static AttributeCategory getCategoryForText(String name)
	{
		for(AttributeCategory c : Game.getGame().getAttributeCategories().values())
		{
			if(name.equals(c.getName()))
			{
				return c;
			}
		}
		
		return null;
	}
	
	/**
	 * Moves the first row whose text equals the attribute's name from the list category for oldCat
	 * to the one for its current category ID, creating that category if needed. The row is
	 * reinserted in sorted order and selected. oldCat must already be present in categories.
	 */
	public void refreshItem(int oldCat, GameAttribute item)
	{
		SourceListCategory oldCategory = categories.get(oldCat);
		SourceListCategory newCategory = categories.get(item.getCategoryID());
		
		if(newCategory == null)
		{			
			newCategory = addCategory(item.getCategoryID());			
		}
		
		for(SourceListItem i : oldCategory.getItems())
		{
			if(i.getText().equals(item.getName()))
			{
				model.removeItemFromCategory(i, oldCategory);
				addItemToCategoryAndSort(model, newCategory, i);
				sourceList.setSelectedItem(i);
				break;
			}
		}
	}
	
	/**
	 * Rebuilds from scratch: a new model and list replace the old component, and the maps and the
	 * page's editor sheets are cleared. Categories are added before attributes so that internalAdd
	 * finds each attribute's category already present.
	 */
	public void refresh()
	{
		SourceListSelectionListener listener = this;
		removeAll();
				
		model = new SourceListModel();
		sourceList = new SourceList(model);
		sourceList.useIAppStyleScrollBars();
		sourceList.setColorScheme(new SourceListDarkColorScheme());
		sourceList.addSourceListSelectionListener(listener);
		add(sourceList.getComponent(), BorderLayout.CENTER);		
		items.clear();
		categories.clear();
		// Sheets are recreated one by one as internalAdd loads each attribute.
		parentEditor.getEditors().clear();
		
		for(AttributeCategory a : Game.getGame().getAttributeCategories().values())
		{
			addCategory(a.getID());
		}
		
		for(GameAttribute a : Game.getGame().getAttributes().values())
		{
			internalAdd(a);
		}
		
		refreshButtonStates();
		// Each internalAdd selects its own row, so the selection is left on the last attribute
		// loaded.
		parentEditor.switchEditor(items.get(selectedValue));
		
		sourceList.setSourceListContextMenuProvider(menuProvider);
	    
		revalidate();
		repaint();
	}
	
	/**
	 * Registers a fresh AttributeSheet with the page and then places a row for a. If no list
	 * category exists yet for its ID, one is created from the game's table. An unknown ID sends
	 * the attribute to the default category. For example, an attribute with ID 7 when the game has
	 * no category 7 is set to -1 and placed under the default category. A null attribute returns
	 * null with no effect.
	 */
	public SourceListItem internalAdd(GameAttribute a)
	{
		if(a == null)
		{
			return null;
		}
		
		log.debug("Loading attribute into tree: " + a.getName());
				
		parentEditor.getEditors().put(a, new AttributeSheet(parentEditor, false, a, null));
		
		int cid = a.getCategoryID();
		SourceListCategory category = categories.get(cid);
		
		if(category == null)
		{
			AttributeCategory cat = Game.getGame().getAttributeCategories().get(cid);
			
			//Unknown category: fall back to the default one.
			if(cat == null)
			{
				cat = Game.getGame().getAttributeCategories().get(-1);		
				// This changes the attribute itself, not just where it is shown.
				a.setCategoryID(-1);
				cid = -1;
				category = categories.get(cid);
			}
	
			if(category == null)
			{
				category = addCategory(cid);
			}
		}
		
		SourceListItem sourceListItem = UI.createItem("attribute", a.getName());
		items.put(sourceListItem, a);
			
		addItemToCategoryAndSort(model, category, sourceListItem);
		sourceList.setSelectedItem(sourceListItem);
		
		return sourceListItem;
	}
	
	public SourceListCategory addCategory(int categoryID)
	{
		// categoryID must exist in the game's category table, since its name is read from there.
		// The page's sheets are refreshed afterwards.
		SourceListCategory category = new SourceListCategory(Game.getGame().getAttributeCategories().get(categoryID).getName());
		categories.put(categoryID, category);
		addCategoryToModelAndSort(model, category);
		parentEditor.refreshAll();
		return category;
	}
	
	@Override
	public void sourceListItemSelected(SourceListItem item) 
	{
		this.selectedValue = item;		
		refreshButtonStates();
		
		parentEditor.switchEditor(getSelectedValue());
	}
	
	/**
	 * The remove button is enabled only when at least one attribute is loaded and the list has a
	 * selected row.
	 */
	public void refreshButtonStates()
	{
		if(items.isEmpty() || sourceList.getSelectedItem() == null)
		{
			parentEditor.nothingSelected();
		}
		
		else
		{
			parentEditor.somethingSelected();
		}
	}
	
	/**
	 * Returns null when nothing has been selected or when the row is not in items.
	 */
	public GameAttribute getSelectedValue() 
	{
		if(selectedValue == null)
		{
			return null;
		}
		
		return items.get(selectedValue);
	}
	
	public void removeItem(SourceListItem item)
	{
		if(item == null)
		{
			return;
		}
		
		// The page prompts for confirmation and, on yes, calls removeItem(GameAttribute).
		parentEditor.delete(items.get(item));
	}
	
	public void removeItem(GameAttribute a)
	{
		if(selectedValue == null)
		{
			return;
		}
		
		// Finds the row by identity with a, then removes it from the list category for a's current
		// ID; a must have a row, or get throws NoSuchElementException.
		model.removeItemFromCategory(items.entrySet().stream().filter(e -> e.getValue() == a).findFirst().get().getKey(), categories.get(a.getCategoryID()));	
		parentEditor.switchEditor(null);
	}
	
	@Override
	public boolean verifyText(JTextField field, String text)
	{
		// Text is valid when non-null and non-empty, and the result also sets the enabled state of
		// button when one is set.
		boolean result = !VerificationHelper.isNullOrEmpty(text);
		
		if(button != null)
		{
			button.setEnabled(result);
		}
		
		return result;
	}

	//Inserts the category in alphabetical order through the model's private members.
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void addCategoryToModelAndSort(SourceListModel model, SourceListCategory category)
	{
		// Inserts before the first category whose text sorts after the new one, ignoring case, or
		// appends otherwise. For example, with "Combat" and "Stats" present, adding "Items" goes
		// in at index 1. The added event then fires at that index so the view updates. If a
		// private member is missing, the error is only logged.
		try
		{
			Field categoriesField = SourceListModel.class.getDeclaredField("fCategories");
			categoriesField.setAccessible(true);
			List<SourceListCategory> categories = (List<SourceListCategory>) categoriesField.get(model);
			 
			int index = 0;
		
			boolean added = false;
			for (index = 0; index < categories.size(); index++)
			{
				// On equal text the new category goes after the existing one, because only a
				// strictly negative compare inserts.
				if(category.getText().compareToIgnoreCase(categories.get(index).getText()) < 0)
				{
					categories.add(index, category);
					added = true;
					break;
				}
			}
			
			if(!added)
			{
				categories.add(category);
				index = categories.size() - 1;
			}
			
			Method fireCategoryAddedMethod = SourceListModel.class.getDeclaredMethod("fireCategoryAdded", SourceListCategory.class, int.class);
			fireCategoryAddedMethod.setAccessible(true);
			fireCategoryAddedMethod.invoke(model, category, index);
		}
		catch(NoSuchFieldException e)
		{
			log.error(e.getMessage(), e);
		}
		catch(IllegalAccessException e)
		{
			log.error(e.getMessage(), e);
		}
		catch(NoSuchMethodException e)
		{
			log.error(e.getMessage(), e);
		}
		catch(InvocationTargetException e)
		{
			log.error(e.getMessage(), e);
		}
	}
	
	//Inserts the item in alphabetical order through the category's and model's private members.
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void addItemToCategoryAndSort(SourceListModel model, SourceListCategory category, SourceListItem item)
	{
		// Picks the first index whose item text sorts after the new one, ignoring case; the loop
		// ends at size to append. For example, with "Gold" and "Mana", adding "Health" gives index
		// 1. The private addItem inserts the item, the model's property listener is attached to
		// it, and an added event fires at that index.
		try
		{
			Field itemsField = SourceListCategory.class.getDeclaredField("fItems");
			itemsField.setAccessible(true);
			List<SourceListItem> items = (List<SourceListItem>) itemsField.get(category);
						
			int index;
			
			for(index = 0; index < items.size(); index++)
			{
				if(item.getText().compareToIgnoreCase(items.get(index).getText()) < 0)
				{
					break;
				}
			}
			
			Method addItemMethod = SourceListCategory.class.getDeclaredMethod("addItem", int.class, SourceListItem.class);
			addItemMethod.setAccessible(true);
			addItemMethod.invoke(category, index, item);
			
			Field fPropertyChangeListenerField = SourceListModel.class.getDeclaredField("fPropertyChangeListener");
			fPropertyChangeListenerField.setAccessible(true);
			PropertyChangeListener listener = (PropertyChangeListener)fPropertyChangeListenerField.get(model);
			// Attaching the model's listener lets the model receive the item's property changes.
			item.addPropertyChangeListener(listener);
			
			Method fireItemAddedToCategoryMethod = SourceListModel.class.getDeclaredMethod("fireItemAddedToCategory", SourceListItem.class, SourceListCategory.class, int.class);
			fireItemAddedToCategoryMethod.setAccessible(true);
			fireItemAddedToCategoryMethod.invoke(model, item, category, index);			
		}
		catch(NoSuchFieldException e)
		{
			log.error(e.getMessage(), e);
		}
		catch(IllegalAccessException e)
		{
			log.error(e.getMessage(), e);
		}
		catch(NoSuchMethodException e)
		{
			log.error(e.getMessage(), e);
		}
		catch(InvocationTargetException e)
		{
			log.error(e.getMessage(), e);
		}
	}
}
