/*
 * Shows the snippet instances attached to an actor or scene as a SourceList, grouped into
 * categories by the snippet's parent folder. Three maps must stay in step: workingModel (ID to
 * instance, supplied by the caller), items (list item to instance) and categories (folder to
 * category). The parent page's editor map holds one SnippetSheet for each listed instance. refresh
 * rebuilds all of them later on the Swing event thread, while addSnippet and removeSnippet patch
 * them in place. Each selection change goes through sourceListItemSelected to
 * parentEditor.switchEditor and the somethingSelected/nothingSelected hooks.
 */
package callera.sw.editors.behavior;

import com.explodingpixels.macwidgets.SourceList;
import com.explodingpixels.macwidgets.SourceListCategory;
import com.explodingpixels.macwidgets.SourceListDarkColorScheme;
import com.explodingpixels.macwidgets.SourceListItem;
import com.explodingpixels.macwidgets.SourceListModel;
import com.explodingpixels.macwidgets.SourceListSelectionListener;

import java.awt.BorderLayout;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import callera.core.engine.actor.IActorType;
import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.SnippetInstance;
import callera.core.lib.Folder;
import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.actions.Actions;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Loader;
import callera.sw.util.gfx.ImageUtil;

@SuppressWarnings("serial")
public final class SnippetList extends JPanel implements SourceListSelectionListener
{	
	/* Variables ============================================================================== */
	
	private static final Logger log = Logger.getLogger(SnippetList.class);	
	private static final LanguagePack lang = LanguagePack.get();
	
	/**
	 * The scene model and actor type are only passed on to each SnippetSheet.
	 */
	private EditorSceneModel sceneModel;
	private IActorType actorInstanceType;
	
	private AbstractBehaviorPage parentEditor;
	
	/** Maps IDs to SnippetInstances. */
	private final Map<Integer, SnippetInstance> workingModel;
	/**
	 * Replaced by a new model on every refresh, together with sourceList.
	 */
	private SourceListModel model;
	private SourceList sourceList;
	/**
	 * The last item the SourceList reported as selected; only setButtonStates (when the list is
	 * empty) and dispose clear it.
	 */
	private SourceListItem selectedValue;
	
	/**
	 * Instances whose snippet has no parent folder are filed under def.
	 */
	private final Map<Folder, SourceListCategory> categories;
	private final Map<SourceListItem, SnippetInstance> items;
	
	private final boolean showButtons;
	/**
	 * Drawn over the icon of any instance that is disabled.
	 */
	private final Image slash;
	
	private final Folder def = Folder.createNewFolder(lang.get("globals.default"), "", "", -2);
	
	/* Creation Methods ======================================================================= */
		
	public SnippetList
	(
		EditorSceneModel model, IActorType actorInstanceType, 
		Map<Integer, SnippetInstance> workingModel, AbstractBehaviorPage parent,
		boolean showButtons
	) 
	{
		this.sceneModel = model;
		this.actorInstanceType = actorInstanceType;
		this.parentEditor = parent;
		this.workingModel = workingModel;
		this.showButtons = showButtons;
		
		// Converted once to a BufferedImage so that createIcon can reuse it for every item.
		ImageIcon icon = Loader.loadIcon("res/common/slash.png");
		slash = ImageUtil.getBufferedImage(icon.getImage());
		
		categories = new HashMap<Folder, SourceListCategory>();
		items = new HashMap<SourceListItem, SnippetInstance>();

		setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Theme.BORDER_COLOR));
		
		// WHEN_FOCUSED means the Delete key works only while this panel itself has focus.
		registerKeyboardAction(new AbstractAction() 
		{
			public void actionPerformed(ActionEvent e)
			{
				removeSelectedSnippet();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), WHEN_FOCUSED);
		
		// refresh is deferred, so model and sourceList stay null until the event queue runs it;
		// addSnippet, removeSnippet and dispose need it to have run.
		refresh();
	}
	
	public void dispose()
	{
		removeAll();
		
		sceneModel = null;
		actorInstanceType = null;
		parentEditor = null;
		model = null;
		
		sourceList.dispose();
		sourceList = null;
		selectedValue = null;
				
		categories.clear();	
		items.clear();
	}
	
	/**
	 * Matches by identity and recolours only the first item found, for example adding or removing
	 * the slash after the instance's enabled state changes.
	 */
	public void refreshItem(SnippetInstance snippet)
	{
		for(Map.Entry<SourceListItem, SnippetInstance> entry : items.entrySet())
		{
			if(entry.getValue() == snippet)
			{
				var item = entry.getKey();
				item.setIcon(createIcon(snippet));
				return;
			}
		}
	}
	
	public void refresh() 
	{	
		final SnippetList thisRef = this;
		
		SwingUtilities.invokeLater(new Runnable() {
			
			public void run() 
			{
				removeAll();
			
				model = new SourceListModel();
				sourceList = new SourceList(thisRef.model);
				sourceList.useIAppStyleScrollBars();
				sourceList.setColorScheme(new SourceListDarkColorScheme());
				sourceList.addSourceListSelectionListener(thisRef);
				
				setLayout(new BorderLayout());
				add(sourceList.getComponent(), BorderLayout.CENTER);
				
				items.clear();
				categories.clear();		
				// The editors are rebuilt below by internalAdd, one per instance that gets listed.
				parentEditor.getEditors().clear();
		
				ArrayList<SnippetInstance> snippets = new ArrayList<SnippetInstance>(workingModel.values());
				
				/* Remove any NULL entries BEFORE we sort by category name */			
				for(int i = 0; i < snippets.size(); i++)
				{
					SnippetInstance s = snippets.get(i);
					
					// Filtering comes before the sort because the comparator reads getSnippet();
					// i-- re-checks the element that moves into the freed index.
					if(s == null || s.getSnippet() == null || Game.getGame().getSnippetList().get(s.getSnippet().getID()) == null)
					{
						snippets.remove(i--);
					}
				}
				 
				// Categories are created in the order they are first met, so this sort also sets
				// their order.
				Collections.sort(snippets, SnippetInstance.categoryNameComparator);
				
				for(SnippetInstance s : snippets)
				{
					internalAdd(s);
				}
				
				refreshButtonStates();
				// When items exist, this selects the first item of the first category and enables
				// the delete and open actions.
				setButtonStates();
				
				// Passes the instance mapped to selectedValue, or null when no current item maps
				// to it.
				parentEditor.switchEditor(items.get(selectedValue));	
				
				repaint();
			}
		});					
	}
	
	/**
	 * Returns null and adds nothing for a null instance, a snippet the game's snippet list doesn't
	 * hold, or an attached event; such instances stay in workingModel anyway.
	 */
	private SourceListItem internalAdd(SnippetInstance s)
	{						
		if(s == null)
		{
			return null;
		}
		
		if(s.getSnippet() == null || Game.getGame().getSnippetList().get(s.getSnippet().getID()) == null)
		{
			return null;
		}
		
		//Attached-event snippets aren't listed here
		if(s.getSnippet().isAttachedEvent())
		{
			return null;
		}
	
		parentEditor.getEditors().put(s, new SnippetSheet(this, SW.get(), parentEditor.getDocument(), s, workingModel, sceneModel, actorInstanceType, showButtons, false));
		
		Folder f = s.getSnippet().getParentFolder();
		
		SourceListCategory category = categories.get(f);		
		
		// The lookup above used the null folder, so it is repeated with def.
		if(f == null)
		{
			f = def;
			category = categories.get(f);
		}
	
		if(category == null)
		{
			category = new SourceListCategory(f.getName());
			categories.put(f, category);
			
			model.addCategory(category);
		}
							
		SourceListItem sourceListItem = createItem(s);
	
		items.put(sourceListItem, s);
		
		model.addItemToCategory(sourceListItem, category);
		
		return sourceListItem;
	}
	
	/**
	 * Builds a 16x16 ARGB icon from the snippet's own icon, or the default snippet icon, plus the
	 * slash overlay when the instance is disabled.
	 */
	public ImageIcon createIcon(SnippetInstance s)
	{
		Image img = s.getSnippet().getIcon();
		
		if(img == null)
		{
			img = Loader.loadIcon("res/snippet/icon.png").getImage();
		}
		
		img = ImageUtil.downsize(img, 16);
		
		BufferedImage bufferedImage = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bufferedImage.createGraphics();
		
		g.drawImage(img, 0, 0, null);
		
		if(!s.isEnabled())
		{
			g.drawImage(slash, 0, 0, null);
		}
		
		g.dispose();
		
		return new ImageIcon(bufferedImage);
	}
	
	public SourceListItem createItem(SnippetInstance s)
	{
		return new SourceListItem(s.getSnippet().getName(), createIcon(s));
	}
	
	/* Return the data model behind this list. */
	public SourceListModel getSnippetListModel()
	{
		return model;
	}
	
	public SnippetInstance getSelectedValue()
	{
		if(selectedValue == null)
		{
			return null;
		}
		
		return items.get(selectedValue);
	}
	
	/**
	 * A duplicate is detected by comparing item text with the snippet's name; the existing item is
	 * then selected and nothing is added.
	 */
	public void addSnippet(ISnippet s)
	{	
		for(var c : model.getCategories())
		{
			for(var item : c.getItems())
			{
				if(item.getText().equals(s.getName()))
				{
					log.debug(s.getName() + " is already attached to actor/scene.");
					sourceList.setSelectedItem(item);
					return;
				}
			}
		}
		
		log.debug("Adding " + s.getName() + " to actor/scene.");
		
		int ID = s.getID();
		var snip = new SnippetInstance(s);
		// Keyed by the snippet's ID, so any earlier instance with that ID in workingModel is
		// replaced.
		workingModel.put(ID, snip);
		
		var item = internalAdd(snip);
		sourceList.setSelectedItem(item);
	}
	
	/**
	 * Removes only the first instance, in the map's iteration order, whose snippet has the same
	 * class name.
	 */
	public void removeSnippetOfType(ISnippet s)
	{
		SnippetInstance toRemove = null;
		
		for(SnippetInstance snip : workingModel.values())
		{
			if(s.getClassname().equals(snip.getSnippet().getClassname())) 
			{		
				toRemove = snip;
				break;
			}
		}
		
		if(toRemove != null)
		{
			removeSnippet(toRemove);
		}
	}
	
	public void removeSnippet(SnippetInstance s)
	{
		/* Take the snippet off of our editor's 'workingModel'... */
		var iter = workingModel.entrySet().iterator();
		
		// Removing through the iterator drops every entry equal to s while the loop is running.
		while(iter.hasNext())
		{
			var snip = iter.next();
			
			if(s.equals(snip.getValue())) 
			{		
				iter.remove();
			}
		}
		
		/* ...and off of our JList's data model. */
		var snip = s.getSnippet();
		
		// The list side acts on the item listed for s and the folder of its snippet.
		SourceListItem toRemove = null;
		for(Map.Entry<SourceListItem, SnippetInstance> entry : items.entrySet())
		{
			if(s.equals(entry.getValue()))
			{
				toRemove = entry.getKey();
			}
		}
		// Uses the same category lookup as internalAdd: the parent folder first, then def.
		var cat = categories.get(snip.getParentFolder());			
		
		if(cat == null)
		{
			cat = categories.get(def);
		}
		
		if(cat != null && toRemove != null)
		{
			model.removeItemFromCategory(toRemove, cat);
		}
		
		parentEditor.removeEditor(s);
		
		// An emptied category is dropped from both the map and the model, under whichever key it
		// was stored by.
		if(cat != null && cat.getItemCount() == 0)
		{
			if(cat == categories.get(def))
			{
				categories.remove(def);
			}
			
			else 
			{
				categories.remove(snip.getParentFolder());
			}
			
			model.removeCategory(cat);
		}

		items.remove(toRemove);		
		refreshButtonStates();
		setButtonStates();		
		// If the removed item was selected, getSelectedValue now returns null and the editor is
		// switched to null.
		parentEditor.switchEditor(getSelectedValue());
	}
	
	public void removeSelectedSnippet()
	{
		if(getSelectedValue() != null)
		{
			removeSnippet(getSelectedValue());
		}
	}
	
	/**
	 * Needs a current selection; the snippet is opened through the workspace.
	 */
	public void openSelectedSnippet()
	{
		var snip = getSelectedValue();
		
		SW.get().getWorkspace().openResource(snip.getSnippet(), false);
	}
	
	public void refreshButtonStates()
	{
		// Checks the SourceList's own selection, not selectedValue.
		if(!items.isEmpty() && sourceList.getSelectedItem() != null)
		{
			parentEditor.somethingSelected();
		}
		
		else
		{
			parentEditor.nothingSelected();
		}
	}
	
	/**
	 * Enables the delete and open actions only while at least one item is listed.
	 */
	private void setButtonStates()
	{
		if(!items.isEmpty())
		{			
			sourceList.setSelectedItem(model.getCategories().get(0).getItems().get(0));
			
			Actions.getAction("scene.snippet.instance.delete").setEnabled(true);		
			Actions.getAction("scene.snippet.instance.open").setEnabled(true);			
		}
				
		else
		{	
			selectedValue = null;
			
			Actions.getAction("scene.snippet.instance.delete").setEnabled(false);
			Actions.getAction("scene.snippet.instance.open").setEnabled(false);
		}
	}	
	
	@Override
	public void sourceListItemSelected(SourceListItem item)
	{
		// Every selection change updates the parent's selection hooks and shows the editor of the
		// selected instance.
		selectedValue = item;
		refreshButtonStates();
		parentEditor.switchEditor(getSelectedValue());
	}
}
