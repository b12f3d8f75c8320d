/*
 * Sidebar panel that lists resource kinds, snippet kinds with one sub-item per snippet folder,
 * resource packs and extension add-ons in a dark-themed SourceList. Selecting an item tells the
 * GameCenter which page to show. init builds the model and lookup maps, refreshFolders and
 * refreshResourcePacks rebuild the folder and pack items together with those maps, and
 * refreshCounts recomputes every counter badge from Game state and also prunes folder items that
 * end up empty. The maps link items to folder and pack IDs by item identity, so they must be
 * rebuilt whenever their items are replaced.
 */
package callera.sw.app.center;

import com.explodingpixels.macwidgets.SourceList;
import com.explodingpixels.macwidgets.SourceListCategory;
import com.explodingpixels.macwidgets.SourceListClickListener;
import com.explodingpixels.macwidgets.SourceListContextMenuProvider;
import com.explodingpixels.macwidgets.SourceListDarkColorScheme;
import com.explodingpixels.macwidgets.SourceListItem;
import com.explodingpixels.macwidgets.SourceListModel;
import com.explodingpixels.macwidgets.SourceListSelectionListener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.apache.log4j.Logger;

import callera.core.engine.snippet.ISnippet;
import callera.core.lib.AbstractResource;
import callera.core.lib.Folder;
import callera.core.lib.Game;
import callera.core.lib.Pack;
import callera.core.lib.ResourceTypes;
import callera.sw.SW;
import callera.sw.app.modes.AppCapabilities;
import callera.sw.app.notice.RemoveEvent;
import callera.sw.data.EditableFont;
import callera.sw.data.EditableTileset;
import callera.sw.ext.BaseExtension;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Locations;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.gfx.ImageUtil;

public final class GameLibrary extends JPanel implements SourceListSelectionListener, SourceListClickListener
{
	private static final Logger log = Logger.getLogger(GameLibrary.class);
	private static final LanguagePack lang = LanguagePack.get();
	
	/**
	 * Extension and pack icons are downsized to 16 pixels.
	 */
	private static final int ICON_SIZE = 16;
	/**
	 * Only the width matters here; the preferred height of 1 is nominal.
	 */
	private static final int LIBRARY_WIDTH = 210;

	private SourceListModel model;
	private SourceList sourceList;	
	private SourceListItem actorItem;
	private SourceListItem backgroundItem;
	private SourceListItem fontItem;
	private SourceListItem sceneItem;
	private SourceListItem soundItem;
	private SourceListItem tilesetItem;
	private SourceListItem asnippetItem; 
	private SourceListItem ssnippetItem; 
	private SourceListItem csnippetItem;
	private SourceListItem groupItem;
	
	private SourceListCategory ext;
	private SourceListCategory packs;
	private SourceListCategory logic;
	
	/**
	 * Created only when editor extensions are enabled.
	 */
	private HashMap<SourceListItem, BaseExtension> addonMap;
	/**
	 * Pack item to pack ID; reversePackMap holds the inverse, one item per pack.
	 */
	private HashMap<SourceListItem, Integer> packMap;
	private HashMap<Integer, SourceListItem> reversePackMap;
	/**
	 * Each folder has three items, one under each snippet kind, and all three map to the same
	 * folder ID.
	 */
	private HashMap<SourceListItem, Integer> folderMap;
	/**
	 * Folder ID to its items, always in the order actor, scene, code; refreshCounts picks by index
	 * 0, 1 or 2.
	 */
	private HashMap<Integer, ArrayList<SourceListItem>> reverseFolderMap;
	
	private final GameCenter gameCenter;
	
	public GameLibrary(GameCenter gameCenter)
	{
		this.gameCenter = gameCenter;
		
		// init must run first because it creates sourceList, which the next lines use.
		init();
		
		setLayout(new BorderLayout());
		add(sourceList.getComponent(), BorderLayout.CENTER);
		setOpaque(false);
		setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Theme.BORDER_COLOR));
		setPreferredSize(new Dimension(LIBRARY_WIDTH, 1));
		
		//Start by showing scenes
		sourceList.setSelectedItem(sceneItem);
		// Scenes is the page shown at startup.
		selectItem(sceneItem);
		
		refreshCounts();
		
		SourceListContextMenuProvider menuProvider = new SourceListContextMenuProvider()
		{
			public JPopupMenu createContextMenu()
			{
				return null;
			}

			// Only pack items get a menu (remove, share, export); every other item or category
			// gets null, meaning no menu.
			public JPopupMenu createContextMenu(final SourceListItem item)
			{
				if(packMap.containsKey(item))
				{
					JPopupMenu m = new JPopupMenu();
					
					JMenuItem menuItem = new JMenuItem();
					menuItem.setText(lang.get("globals.remove"));
					m.add(menuItem);
					menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							removePack(item);
						}	
					});
					menuItem = new JMenuItem();
					menuItem.setText(lang.get("library.menu.share.pack"));
					m.add(menuItem);
					menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							// The pack ID is looked up from packMap when clicked, not when the
							// menu is built.
							gameCenter.getPackPage(Game.getGame().getResourcePack(packMap.get(item))).share();
						}	
					});
					menuItem = new JMenuItem();
					menuItem.setText(lang.get("library.menu.export.pack"));
					m.add(menuItem);
					menuItem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							gameCenter.getPackPage(Game.getGame().getResourcePack(packMap.get(item))).export();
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
		sourceList.setSourceListContextMenuProvider(menuProvider);
	}
	
	private void removePack(SourceListItem item) 
	{
		Integer ID = packMap.get(item);
		if(ID != null)
		{
			// Three-way prompt: NO removes only the pack and keeps its resources; YES also removes
			// every resource and snippet it lists; cancel leaves everything unchanged.
			UI.Choice result = UI.showYesNoCancelPrompt(
				lang.get("globals.confirmdelete.pack.all", 
				new String[]{Game.getGame().getResourcePack(ID).getName()}),
				"",
				lang.get("globals.remove.resources"), 
				lang.get("globals.noremove.resources"), 
				lang.get("globals.cancel"));
			
			if(result == UI.Choice.NO)
			{
				Game.getGame().removeResourcePack(ID);
				refreshResourcePacks();
			}
			
			else if (result == UI.Choice.YES)
			{
				// The pack is fetched before removal so its resource and snippet lists are still
				// available afterwards.
				Pack p = Game.getGame().getResourcePack(ID);
				Game.getGame().removeResourcePack(ID);
				refreshResourcePacks();
				
				for(int i : p.getResourceList())
				{
					AbstractResource r = Game.getGame().getResource(i);
					
					if(r != null)
					{
						RemoveEvent evt = new RemoveEvent(r);
						SW.get().getWorkspace().broadcastEvent(evt);
					}

					// Each removed resource is also dropped from every other remaining pack.
					for(Pack pack : Game.getGame().getResourcePacks())
					{
						if(pack != p)
						{
							pack.remove(r);
						}	
					}
				}
				
				for(int i : p.getSnippetList())
				{
					// Snippet IDs from the pack index directly into the game's snippet list.
					AbstractResource r = (AbstractResource) Game.getGame().getSnippetList().get(i);
					
					if(r != null)
					{
						RemoveEvent evt = new RemoveEvent(r);
						SW.get().getWorkspace().broadcastEvent(evt);
					}

					for(Pack pack : Game.getGame().getResourcePacks())
					{
						if(pack != p)
						{
							pack.remove(r);
						}	
					}
				}
				
				refreshCounts();
				// The game center's own snippet counts are refreshed as well.
				SW.get().getApp().getGameCenter().refreshSnippetCounts();
			}
			else
			{
				return;
			}
			
			// The removed pack's item no longer exists, so selection falls back to Scenes.
			selectItem(sceneItem);
			sourceList.setSelectedItem(sceneItem);
		}
	}

	public void init()
	{
		model = new SourceListModel();
		// Titles are uppercased with Locale.ENGLISH only when the language is English, which keeps
		// the case mapping independent of the default locale.
		SourceListCategory library = new SourceListCategory(lang.usingEnglish() ? lang.get("library.resources").toUpperCase(Locale.ENGLISH) : lang.get("library.resources"));
		model.addCategory(library);
		model.addItemToCategory(actorItem = UI.createItem("actor", lang.get("library.actors")), library);
		model.addItemToCategory(backgroundItem = UI.createItem("background", lang.get("library.bgs")), library);
		model.addItemToCategory(fontItem = UI.createItem("font", lang.get("library.fonts")), library);
		model.addItemToCategory(sceneItem = UI.createItem("scene", lang.get("library.scenes")), library);
		model.addItemToCategory(soundItem = UI.createItem("sound", lang.get("library.sounds")), library);
		model.addItemToCategory(tilesetItem = UI.createItem("tileset", lang.get("library.tsets")), library);
		
		logic = new SourceListCategory(lang.usingEnglish() ? lang.get("library.snippets").toUpperCase(Locale.ENGLISH) : lang.get("library.snippets"));
		model.addCategory(logic);
		model.addItemToCategory(asnippetItem  = UI.createItem("actor", lang.get("library.asnippets")), logic);
		model.addItemToCategory(ssnippetItem = UI.createItem("scene", lang.get("library.ssnippets")), logic);
		model.addItemToCategory(csnippetItem = UI.createItem("code", lang.get("library.csnippets")), logic);
		
		folderMap = new HashMap<SourceListItem, Integer>();
		reverseFolderMap = new HashMap<Integer, ArrayList<SourceListItem>>();
		packMap = new HashMap<SourceListItem, Integer>();
		reversePackMap = new HashMap<Integer, SourceListItem>();
		// The maps have to exist before these calls, which fill them and replace the snippet
		// items.
		refreshFolders();
		refreshResourcePacks();
		
		ext = new SourceListCategory(lang.usingEnglish() ? lang.get("library.addons").toUpperCase(Locale.ENGLISH): lang.get("library.addons"));	

		// The ext category is always created but added only when extensions are enabled; otherwise
		// addonMap stays null and ext contains no items.
		if (AppCapabilities.get().editorExtensionsEnabled())
		{		
			model.addCategory(ext);
			addonMap = new HashMap<SourceListItem, BaseExtension>();
			
			for(BaseExtension e : SW.get().getExtensionManager().getActiveExtensions().values())
			{
				if(e.isInGameCenter())
				{
					SourceListItem item = new SourceListItem(e.getGameCenterName());
					
					if(e.getManifest().icon != null)
					{
						Image img = ((ImageIcon) e.getManifest().icon).getImage();
						// The manifest icon is assumed to be an ImageIcon.
						item.setIcon(new ImageIcon(ImageUtil.downsize(img, ICON_SIZE)));
					}
							
					model.addItemToCategory(item, ext);	
					// The extension keeps a handle on its own sidebar item.
					e.setGameCenterItem(item);
					addonMap.put(item, e);
				}
			}
		}		
		
		sourceList = new SourceList(model);
		sourceList.useIAppStyleScrollBars();
		sourceList.setColorScheme(new SourceListDarkColorScheme());
		sourceList.addSourceListSelectionListener(this);
		sourceList.addSourceListClickListener(this);
	}

	public void refreshFolders()
	{
		folderMap.clear();
		reverseFolderMap.clear();
		
		// The three snippet items are replaced with fresh ones, dropping any old folder children.
		// selectItem compares by identity, so the fields must point to the new items.
		model.removeItemFromCategory(asnippetItem, logic);
		model.removeItemFromCategory(ssnippetItem, logic);
		
		model.addItemToCategory(asnippetItem  = UI.createItem("actor", lang.get("library.asnippets")), logic);
		model.addItemToCategory(ssnippetItem = UI.createItem("scene", lang.get("library.ssnippets")), logic);
		
		model.removeItemFromCategory(csnippetItem, logic);
		model.addItemToCategory(csnippetItem = UI.createItem("code", lang.get("library.csnippets")), logic);
		
		// Each snippet folder, in the order Util.sortBackward returns, gets one child item under
		// each of the three snippet kinds.
		for (AbstractResource f : Util.sortBackward(Game.getGame().getFolders().getTypedFolders(ResourceTypes.snippet).values()))
		{
			SourceListItem aItem = UI.createFolderItem((Folder) f);
			SourceListItem sItem = UI.createFolderItem((Folder) f);
			
			model.addItemToItem(aItem, asnippetItem);
			model.addItemToItem(sItem, ssnippetItem);
			
			folderMap.put(aItem, f.getID());
			folderMap.put(sItem, f.getID());
			
			if (reverseFolderMap.get(f.getID()) == null)
			{
				reverseFolderMap.put(f.getID(), new ArrayList<SourceListItem>());
			}
			ArrayList<SourceListItem> fItemList = reverseFolderMap.get(f.getID());
			fItemList.add(aItem);
			// Added to the list in the order actor, scene, then code (below), which the indices in
			// refreshCounts rely on.
			fItemList.add(sItem);
			
			SourceListItem cItem = UI.createFolderItem((Folder) f);
			model.addItemToItem(cItem, csnippetItem);
			folderMap.put(cItem, f.getID());
			fItemList.add(cItem);
		}
		
		refreshCounts();
	}
	
    public void refreshResourcePacks()
    {
    	if(AppCapabilities.get().packsEnabled())
    	{
    		packMap.clear();
    		reversePackMap.clear();
    		
			if(packs != null)
			{
				model.removeCategory(packs);
			}
			
			packs = new SourceListCategory(lang.usingEnglish() ? lang.get("library.packs").toUpperCase(Locale.ENGLISH) : lang.get("library.packs"));
	
			// Index 2 places Packs after the Resources and Snippets categories added earlier.
			model.addCategory(packs, 2);
			
			for (AbstractResource p : Util.sortBackward(Game.getGame().getResourcePacks()))
			{
				SourceListItem item;
				model.addItemToCategory(item = createItem((Pack) p, p.getName()), packs);
				packMap.put(item, p.getID());
				reversePackMap.put(p.getID(), item);
			}
			
			refreshCounts();
    	}
	}
    
    /**
     * An exception stops the remaining updates; ConcurrentModificationException and
     * NullPointerException are logged at debug level rather than thrown.
     */
    public void refreshCounts()
    {
        try 
        {
        	actorItem.setCounterValue(Game.getGame().getAllActorTypes().size());
        	backgroundItem.setCounterValue(Game.getGame().getAllBackgrounds().size());
        	fontItem.setCounterValue(Game.getGame().getResourcesOfType(EditableFont.class).size());
        	sceneItem.setCounterValue(Game.getGame().getScenes().size());
        	asnippetItem.setCounterValue(Game.getGame().getActorSnippets().size());
        	ssnippetItem.setCounterValue(Game.getGame().getSceneSnippets().size());
        	csnippetItem.setCounterValue(Game.getGame().getArbitrarySnippets().size());
        	soundItem.setCounterValue(Game.getGame().getAllSounds().size());
        	tilesetItem.setCounterValue(Game.getGame().getResourcesOfType(EditableTileset.class).size());
        	
        	for(Pack p : Game.getGame().getResourcePacks())
        	{
        		SourceListItem item = reversePackMap.get(p.getID());
        		
        		if(item != null)
        		{
        			// The badge counts resources plus snippets, e.g. 3 resources and 2 snippets
        			// show 5.
        			item.setCounterValue(p.getResourceList().size() + p.getSnippetList().size());
        		}
        	}
        	
        	HashMap<SourceListItem, Integer> itemCounts = new HashMap<SourceListItem, Integer>();
        	
        	// Every folder item starts at zero, so folders with no snippets end up with a zero
        	// count.
        	for (SourceListItem item : folderMap.keySet())
		{
			item.setCounterValue(0);
			itemCounts.put(item, 0);
		}
        	
        	for (ISnippet s : Game.getGame().getSnippets())
		{
			ISnippet snip = s;
			
			Folder f;
			if ((f = snip.getParentFolder()) == null)
			{
				continue;
			}
			
			if (reverseFolderMap.get(f.getID()) == null)
			{
				// The snippet's folder has no items here, so the snippet is detached from it.
				snip.setParentFolder(null);
				continue;
			}
			
			boolean isActor = snip.isActor();
			boolean isArbitrary = snip.isArbitrary();
			SourceListItem item;
			
			// Folder items are stored as actor, scene, code
			if (isActor)
			{
				// Example: a folder with two actor snippets and one code snippet gives its actor
				// item 2, its code item 1 and its scene item 0.
				item = reverseFolderMap.get(f.getID()).get(0);
			}
			else if (isArbitrary)
			{
				item = reverseFolderMap.get(f.getID()).get(2);
			}
			else
			{
				item = reverseFolderMap.get(f.getID()).get(1);
			}
			
			if (item != null)
			{
				Integer ic = itemCounts.get(item);
				itemCounts.put(item, ++ic);
			}
		}
        	
        	for (SourceListItem item : folderMap.keySet())
		{
			item.setCounterValue(itemCounts.get(item));
			// Items left at zero are removed from their parent, so a folder shows only under the
			// kinds it holds snippets of. They stay in folderMap until refreshFolders rebuilds it.
			if (item.getCounterValue() == 0)
			{
				if (asnippetItem.containsItem(item))
				{
					model.removeItemFromItem(item, asnippetItem);
				}
				else if (ssnippetItem.containsItem(item))
				{
					model.removeItemFromItem(item, ssnippetItem);
				}
				else if(csnippetItem.containsItem(item))
				{
					model.removeItemFromItem(item, csnippetItem);
				}
			}
		}
        	
        }
        catch(ConcurrentModificationException e)
        {
        	log.debug(e.getMessage(), e);	
        }
        catch(NullPointerException e)
        {
        	log.debug(e.getMessage(), e);
        }
    }
    
    private static SourceListItem createItem(Pack p, String name)
    {
    	   // Looks for pack-<ID>.png in the current game location, e.g. pack-7.png for ID 7.
    	   File file = new File(Locations.getCurrentGameLocation() + "pack-" + p.getID() + ".png");
           boolean exists = file.exists() || p.getIcon() != null;
           if(exists)
           {
               try
               {
            	   	Image img;
            	    
            	   	// The pack's in-memory icon takes precedence over the file.
            	   	if(p.getIcon() == null)
            	   	{
            	   		img = ImageUtil.readImage(file);
            	   	}
            	   	else
            	   	{
            	   		img = p.getIcon();
            	   	}
                   
                   ImageIcon projectIcon = new ImageIcon(ImageUtil.downsize(img, ICON_SIZE));
                   return new SourceListItem(name, projectIcon);
               }
               catch(IOException e)
               {
            	   // A read failure is logged and falls through to the generic pack item.
            	   log.warn("Could not load icon for pack named " + p.getName(), e);
               }
           }
           
           return UI.createItem("pack", p.getName());
    }
	
	public void selectItem(SourceListItem item)
	{				
		// The fixed items are matched by identity, so only the current item objects match.
		if(item == actorItem)
		{
			gameCenter.switchToActors();
		}

		else if(item == sceneItem)
		{
			gameCenter.switchToScenes();
		}
		
		else if(item == backgroundItem)
		{
			gameCenter.switchToBackgrounds();
		}
			
		else if(item == fontItem)
		{
			gameCenter.switchToFonts();
		}
			
		else if(item == tilesetItem)
		{
			gameCenter.switchToTilesets();
		}
		else if(item == asnippetItem)
		{
			gameCenter.switchToActorSnippets(null);
		}
		else if(item == ssnippetItem)
		{
			gameCenter.switchToSceneSnippets(null);
		}
		else if(item == csnippetItem)
		{
			gameCenter.switchToCodeSnippets(null);
		}
		else if(item == soundItem)
		{
			gameCenter.switchToSounds();
		}
		else
		{
			if(item == null)
			{
				return;
			}
			
			if (ext.containsItem(item))
			{
				gameCenter.switchToAddonPage(addonMap.get(item));
				return;
			}
			
			// Folder items open the snippet page of their parent kind, filtered by the folder
			// item's text.
			if(folderMap.containsKey(item))
			{
				if (asnippetItem.containsItem(item))
				{
					gameCenter.switchToActorSnippets(item.getText());
				}
				else if (ssnippetItem.containsItem(item))
				{
					gameCenter.switchToSceneSnippets(item.getText());
				}
				else if (csnippetItem.containsItem(item))
				{
					gameCenter.switchToCodeSnippets(item.getText());
				}
				return;
			}
			
			// Any item not matched above is treated as a pack item.
			int packID = packMap.get(item);
			Pack p = Game.getGame().getResourcePack(packID);
			
			// The page switches only if the pack still exists in the game.
			if(p != null)
			{
				gameCenter.switchToPackPage(p);
			}	
		}		
	}
	   
	@Override
    public void sourceListItemSelected(SourceListItem item) {
        selectItem(item);
    }

	/**
	 * Clicks need no handling; selection goes through sourceListItemSelected.
	 */
	@Override
	public void sourceListItemClicked(SourceListItem item, Button button, int clickCount)
	{
	}

	@Override
	public void sourceListCategoryClicked(SourceListCategory category, Button button, int clickCount) 
	{
	}
	
	public void selectGroups()
	{
		sourceList.setSelectedItem(groupItem);
	}
	
	public SourceList getSourceList()
	{
		return sourceList;
	}
	
	public SourceListModel getSourceListModel()
	{
		return model;
	}
	
	public SourceListItem getSourceListItemForPack(Pack p)
	{
		// Returns null for a pack without an item, such as when packs are disabled.
		return reversePackMap.get(p.getID());
	}
}
