/*
 * Shows every actor group, sorted by name, in a single-category source list and keeps the page's
 * sheet map in step with it. refresh rebuilds the list and, through internalAdd, a fresh
 * CollisionGroupSheet per group in the page's editor map, while items maps each list entry back to
 * its group. Selecting an entry records it, updates the page's remove button and switches the page
 * to that group's sheet. The context menu on an entry offers removal, which goes through the
 * page's confirming delete.
 */
package callera.sw.editors.game.cgroups;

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
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

import callera.core.engine.actor.ActorGroup;
import callera.core.lib.Game;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.VerificationHelper;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.text.FieldVerifier;

@SuppressWarnings("serial")
public class CollisionGroupTree extends JPanel implements SourceListSelectionListener, FieldVerifier
{
	private static final Logger log = Logger.getLogger(CollisionGroupTree.class);
	private static final LanguagePack lang = LanguagePack.get();
	
	private SourceListModel model;
	private SourceList sourceList;
	private SourceListItem selectedValue;
	private SourceListCategory mainCategory;

	/**
	 * Maps each list entry to its group; rebuilt on every refresh, so entries from an earlier
	 * refresh no longer resolve.
	 */
	private final HashMap<SourceListItem, ActorGroup> items;
	private final CollisionGroupsPage parentEditor;
	
	private GroupButton button;
	
	private final SourceListContextMenuProvider menuProvider;
	
	public CollisionGroupTree(CollisionGroupsPage parentEditor)
	{
		this.parentEditor = parentEditor;

		items = new HashMap<SourceListItem, ActorGroup>();
		setLayout(new BorderLayout());

		setBorder(BorderFactory.createMatteBorder(0, 1, 0, 1, Theme.BORDER_COLOR));
		setPreferredSize(new Dimension(200, 1));
		
		menuProvider = new SourceListContextMenuProvider()
		{	
			public JPopupMenu createContextMenu()
			{
				return null;
			}
			
			public JPopupMenu createContextMenu(SourceListItem item)
			{
				// Only entries in items get a menu; its remove item is disabled for default
				// groups, and choosing it hands the group to the page's delete, which asks for
				// confirmation.
				if(items.containsKey(item))
				{
					JPopupMenu m = new JPopupMenu();
					final ActorGroup g = items.get(item);
					
					JMenuItem menuItem = new JMenuItem();
					menuItem.setText(lang.get("globals.remove.item", new String[] { item.getText() }));
					m.add(menuItem);

					menuItem.setEnabled(!g.isDefault());					
					menuItem.addActionListener(new ActionListener()
					{	
						public void actionPerformed(ActionEvent e)
						{
							parentEditor.delete(g);
						}
					});
					
					return m;
				}
				
				return null;
			}
			
			public JPopupMenu createContextMenu(SourceListCategory category)
			{
				return null;
			}
		};		

		// Runs last because refresh installs menuProvider, which must already be assigned.
		refresh();
	}
	
	public void refresh()
	{
		removeAll();
		
		model = new SourceListModel();
		sourceList = new SourceList(model);
		sourceList.useIAppStyleScrollBars();
		sourceList.setColorScheme(new SourceListDarkColorScheme());
		sourceList.addSourceListSelectionListener(this);
		
		mainCategory = new SourceListCategory(lang.get("library.groups"));
		model.addCategory(mainCategory);
		
		add(sourceList.getComponent(), BorderLayout.CENTER);
		
		items.clear();
		// Clearing the page's editor map drops every existing sheet; the new sheets take their
		// selections from the page model lists only.
		parentEditor.getEditors().clear();
		
		for(ActorGroup a : Util.sortForward(Game.getGame().getActorGroups().values(), ActorGroup.defaultNameComparator))
		{
			internalAdd(a);
		}

		refreshButtonStates();
		
		// selectedValue still holds whatever the selection listener last recorded; an entry from
		// before this refresh is no longer in items, so the page then falls back to its default
		// panel.
		parentEditor.switchEditor(items.get(selectedValue));
	
		sourceList.setSourceListContextMenuProvider(menuProvider);
		
		revalidate();
		repaint();
	}	
	
	public SourceListItem internalAdd(final ActorGroup a)
	{	
		log.debug("Loading actor group into tree: " + a.getName());
					
		// Sheets are built here with isNew false, so their collision buttons edit the page model
		// directly.
		parentEditor.getEditors().put(a, new CollisionGroupSheet(parentEditor, false, a, null));
		
		SourceListItem item = 
			UI.createItem(a.isDefault() ? "lock" : "group", a.getName());			
		
		items.put(item, a);
		model.addItemToCategory(item, mainCategory);
	
		// Each added entry becomes the selection, so after a full refresh the last group in sorted
		// order is the one selected.
		sourceList.setSelectedItem(item);
		return item;		
	}
	
	@Override
	public void sourceListItemSelected(SourceListItem item)
	{	
		selectedValue = item;
		refreshButtonStates();
		parentEditor.switchEditor(getSelectedValue());
	}
	
	/**
	 * With no entries or no selection the remove button is disabled; otherwise it is enabled only
	 * for non-default groups.
	 */
	public void refreshButtonStates()
	{
		if(items.isEmpty() || sourceList.getSelectedItem() == null)
		{
			parentEditor.nothingSelected();
			return;
		}
		
		ActorGroup g = getSelectedValue();
		parentEditor.somethingSelected(!g.isDefault());

	}	
	
	public ActorGroup getSelectedValue()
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
	
		model.removeItemFromCategory(item, mainCategory);
		parentEditor.switchEditor(null);
	}		
	
	/**
	 * Does nothing while no entry is selected; otherwise finds the entry whose group is the same
	 * object as a, takes it out of the category and clears the page's editor area.
	 */
	public void removeItem(final ActorGroup a)
	{
		if(selectedValue == null)
		{
			return;
		}
		
		model.removeItemFromCategory(items.entrySet().stream().filter(e -> e.getValue() == a).findFirst().get().getKey(), mainCategory);
		parentEditor.switchEditor(null);
	}	
	
	@Override
	public boolean verifyText(JTextField field, String text)
	{
		// Only checks that the text is non-empty; the button, when set, follows the result.
		boolean result = !VerificationHelper.isNullOrEmpty(text);
		
		if(button != null)
		{
			button.setEnabled(result);
		}
		
		return result;
	}

}
