package callera.sw.app.center;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

import com.explodingpixels.macwidgets.SourceListItem;

import callera.core.engine.snippet.ISnippet;
import callera.core.lib.AbstractResource;
import callera.core.lib.Folder;
import callera.core.lib.Game;
import callera.core.lib.Pack;
import callera.core.lib.ResourceType;
import callera.core.lib.ResourceTypes;
import callera.sw.SW;
import callera.sw.app.center.snippet.SnippetPage;
import callera.sw.data.EditableSprite;
import callera.sw.ext.BaseExtension;

/**
 * The game's dashboard: the library down the left, and the page chosen in it: one page per
 * resource type, one per kind of behaviour, one per pack, or an extension's page. Pages are built
 * when first shown.
 */
@SuppressWarnings("serial")
public final class GameCenter extends JPanel
{
	private final JPanel viewport;
	private final GameLibrary library;
	private JComponent current;
	
	private final Map<ResourceType, AbstractPage<?>> pages = new HashMap<ResourceType, AbstractPage<?>>();
	private final Map<SnippetPage.Type, SnippetPage> snippetPages = new EnumMap<SnippetPage.Type, SnippetPage>(SnippetPage.Type.class);
	private final Map<Integer, PackPage> packPages = new HashMap<Integer, PackPage>();
	
	public GameCenter()
	{
		setLayout(new BorderLayout());
		
		viewport = new JPanel(new BorderLayout());
		add(viewport, BorderLayout.CENTER);
		
		// The library shows the scenes page as it is built, so the viewport must exist first.
		library = new GameLibrary(this);
		add(library, BorderLayout.WEST);
	}
	
	/**
	 * While the dashboard is in the window, its game is the window's opened game (the one files
	 * dropped from the system go to).
	 */
	@Override
	public void addNotify()
	{
		super.addNotify();
		SW.get().setOpenedGame(Game.getGame());
	}
	
	@Override
	public void removeNotify()
	{
		super.removeNotify();
		SW.get().setOpenedGame(null);
	}
	
	public GameLibrary getLibrary()
	{
		return library;
	}
	
	//==========================================================
	// Pages
	//==========================================================
	
	private AbstractPage<?> page(ResourceType type)
	{
		AbstractPage<?> page = pages.get(type);
		
		if(page == null)
		{
			if(type == ResourceTypes.actor) page = new ActorPage();
			else if(type == ResourceTypes.background) page = new BackgroundPage();
			else if(type == ResourceTypes.font) page = new FontPage();
			else if(type == ResourceTypes.scene) page = new ScenePage();
			else if(type == ResourceTypes.sound) page = new SoundPage();
			else if(type == ResourceTypes.tileset) page = new TilesetPage();
			else return getSnippetPage();
			
			pages.put(type, page);
		}
		
		return page;
	}
	
	private SnippetPage snippetPage(SnippetPage.Type type)
	{
		SnippetPage page = snippetPages.get(type);
		
		if(page == null)
		{
			page = new SnippetPage(type);
			snippetPages.put(type, page);
		}
		
		return page;
	}
	
	/**
	 * Every page built so far, pack pages last.
	 */
	private List<AbstractPage<?>> builtPages()
	{
		List<AbstractPage<?>> list = new ArrayList<AbstractPage<?>>(pages.values());
		list.addAll(snippetPages.values());
		list.addAll(packPages.values());
		return list;
	}
	
	public ActorPage getActorPage()
	{
		return (ActorPage) page(ResourceTypes.actor);
	}
	
	public BackgroundPage getBackgroundPage()
	{
		return (BackgroundPage) page(ResourceTypes.background);
	}
	
	public FontPage getFontPage()
	{
		return (FontPage) page(ResourceTypes.font);
	}
	
	public ScenePage getScenePage()
	{
		return (ScenePage) page(ResourceTypes.scene);
	}
	
	public SoundPage getSoundPage()
	{
		return (SoundPage) page(ResourceTypes.sound);
	}
	
	public TilesetPage getTilesetPage()
	{
		return (TilesetPage) page(ResourceTypes.tileset);
	}
	
	/**
	 * The behaviour page being shown, or else the actor behaviours page.
	 */
	public SnippetPage getSnippetPage()
	{
		return current instanceof SnippetPage ? (SnippetPage) current : snippetPage(SnippetPage.Type.ACTOR);
	}
	
	/**
	 * The page of a pack, built anew when the pack has none or its ID now belongs to another pack.
	 */
	public PackPage getPackPage(Pack p)
	{
		PackPage page = packPages.get(p.getID());
		
		if(page == null || page.getPack() != p)
		{
			page = new PackPage(p);
			packPages.put(p.getID(), page);
		}
		
		return page;
	}
	
	/**
	 * The page for a dropped resource's type ("actor", "scene", "snippet"...); null for any other.
	 */
	public AbstractPage<?> getPageByTag(String tag)
	{
		ResourceType type = ResourceTypes.getTypeByName(tag);
		return type == null ? null : page(type);
	}
	
	/**
	 * The page shown, or null while an extension's page is shown.
	 */
	public AbstractPage<?> getCurrentPage()
	{
		return current instanceof AbstractPage ? (AbstractPage<?>) current : null;
	}
	
	public boolean isActorSnippetPageActive()
	{
		return current != null && current == snippetPages.get(SnippetPage.Type.ACTOR);
	}
	
	public boolean isSceneSnippetPageActive()
	{
		return current != null && current == snippetPages.get(SnippetPage.Type.SCENE);
	}
	
	public boolean isCodeSnippetPageActive()
	{
		return current != null && current == snippetPages.get(SnippetPage.Type.CODE);
	}
	
	//==========================================================
	// Switching
	//==========================================================
	
	private void show(JComponent page)
	{
		current = page;
		viewport.removeAll();
		viewport.add(page, BorderLayout.CENTER);
		viewport.revalidate();
		viewport.repaint();
	}
	
	public void switchToActors()
	{
		show(getActorPage());
	}
	
	public void switchToBackgrounds()
	{
		show(getBackgroundPage());
	}
	
	public void switchToFonts()
	{
		show(getFontPage());
	}
	
	public void switchToScenes()
	{
		show(getScenePage());
	}
	
	public void switchToSounds()
	{
		show(getSoundPage());
	}
	
	public void switchToTilesets()
	{
		show(getTilesetPage());
	}
	
	/**
	 * folderName opens that folder of the page; null shows its top level.
	 */
	public void switchToActorSnippets(String folderName)
	{
		switchToSnippets(SnippetPage.Type.ACTOR, folderName);
	}
	
	public void switchToSceneSnippets(String folderName)
	{
		switchToSnippets(SnippetPage.Type.SCENE, folderName);
	}
	
	public void switchToCodeSnippets(String folderName)
	{
		switchToSnippets(SnippetPage.Type.CODE, folderName);
	}
	
	private void switchToSnippets(SnippetPage.Type type, String folderName)
	{
		SnippetPage page = snippetPage(type);
		show(page);
		page.selectFolderByName(folderName);
	}
	
	/**
	 * Shows the extension's page; an extension without one leaves the page as it is.
	 */
	public void switchToAddonPage(BaseExtension e)
	{
		JPanel page = e.onGameCenterActivate();
		
		if(page != null)
		{
			show(page);
		}
	}
	
	/**
	 * Shows the pack's page and selects the pack in the library.
	 */
	public void switchToPackPage(Pack p)
	{
		PackPage page = getPackPage(p);
		
		if(current != page)
		{
			show(page);
			SourceListItem item = library.getSourceListItemForPack(p);
			
			if(item != null)
			{
				library.getSourceList().setSelectedItem(item);
			}
		}
	}
	
	//==========================================================
	// Creating and refreshing
	//==========================================================
	
	/**
	 * Hands what the Create New dialog made (a name, a scene, a behaviour or a pack) to the page of
	 * its type, which creates the resource and opens it.
	 */
	public void create(Object result, Class<?> type)
	{
		if(type == Pack.class)
		{
			Pack p = (Pack) result;
			Game.getGame().addResourcePack(p);
			addPack(p);
			switchToPackPage(p);
		}
		
		else if(type == ISnippet.class)
		{
			ISnippet s = (ISnippet) result;
			snippetPage(s.isArbitrary() ? SnippetPage.Type.CODE : s.isActor() ? SnippetPage.Type.ACTOR : SnippetPage.Type.SCENE).create(s);
		}
		
		else
		{
			for(ResourceType t : ResourceTypes.getTypes())
			{
				if(t.getType() == type)
				{
					page(t).create(result);
				}
			}
		}
	}
	
	/**
	 * Gives a pack that the game has just got its page and library entry.
	 */
	public void addPack(Pack p)
	{
		packPages.put(p.getID(), new PackPage(p));
		library.refreshResourcePacks();
	}
	
	/**
	 * Lists the page's items afresh.
	 */
	public void refreshPage(AbstractPage<?> page)
	{
		page.getListModel().refresh();
		library.refreshCounts();
	}
	
	/**
	 * Lists afresh the pages that show the resource, with its picture made anew; null refreshes
	 * every page.
	 */
	public void refreshPage(AbstractResource r)
	{
		if(r != null)
		{
			SW.get().removeFromIconCache(r);
		}
		
		ResourceType type = null;
		
		if(r instanceof Folder)
		{
			type = ResourceTypes.getTypeByName(((Folder) r).getType());
		}
		
		else if(r instanceof EditableSprite)
		{
			type = ResourceTypes.actor;
		}
		
		else if(r != null)
		{
			for(ResourceType t : ResourceTypes.getTypes())
			{
				type = t.getType().isInstance(r) ? t : type;
			}
		}
		
		for(AbstractPage<?> page : builtPages())
		{
			boolean shows = page instanceof SnippetPage ? type == ResourceTypes.snippet : pages.get(type) == page;
			
			if(r == null || shows || page instanceof PackPage)
			{
				page.getListModel().refresh();
			}
		}
		
		library.refreshCounts();
	}
	
	public void refreshPackPage(Pack p)
	{
		PackPage page = packPages.get(p.getID());
		
		if(page != null)
		{
			refreshPage(page);
		}
	}
	
	public void refreshPackPages()
	{
		for(PackPage page : packPages.values())
		{
			page.getListModel().refresh();
		}
		
		library.refreshCounts();
	}
	
	public void refreshSnippetPages()
	{
		for(SnippetPage page : snippetPages.values())
		{
			page.getListModel().refresh();
		}
		
		library.refreshCounts();
	}
	
	/**
	 * Behaviour pages inside a folder that no longer exists go back to their top level.
	 */
	public void refreshSnippetFolders()
	{
		for(SnippetPage page : snippetPages.values())
		{
			Folder f = page.getCurrentFolder();
			page.refreshFolder(Game.getGame().getFolders().getAllFolders().contains(f) ? f : null);
		}
	}
	
	public void refreshSnippetCounts()
	{
		library.refreshCounts();
	}
	
	public void refreshCounts()
	{
		library.refreshCounts();
		
		for(AbstractPage<?> page : builtPages())
		{
			page.refreshCounts();
		}
	}
	
	/**
	 * Before the game is written: the library's counts are redone, which also takes behaviours out
	 * of folders that are gone, so that no stale folder is written.
	 */
	public void save()
	{
		library.refreshCounts();
	}
}
