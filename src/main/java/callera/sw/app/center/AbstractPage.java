/*
 * Base Swing panel for one library page: it shows a filterable list of game resources of a single
 * ResourceType and lets the user edit, rename, delete, create, duplicate, share, export and file
 * them into folders. Subclasses supply the list model and list component through getModel and
 * createList, which init wires to a search field, a title bar, an optional right-click popup and,
 * in chooser mode, a side source list of folders and pre-shipped library categories. Every toolbar
 * and popup action reports back to actionPerformed, which dispatches on the localized label text.
 * The current folder is shared state read by the breadcrumb, the up button, folder creation and
 * the placement of duplicates. Duplicate, share and export can first save the game; MyCallback
 * then finishes the work in callWhenDone once the save completes.
 */
package callera.sw.app.center;

import com.explodingpixels.macwidgets.HudWidgetFactory;
import com.explodingpixels.macwidgets.SourceList;
import com.explodingpixels.macwidgets.SourceListCategory;
import com.explodingpixels.macwidgets.SourceListClickListener;
import com.explodingpixels.macwidgets.SourceListItem;
import com.explodingpixels.macwidgets.SourceListModel;
import com.explodingpixels.macwidgets.SourceListSelectionListener;
import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.MenuElement;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import callera.core.engine.actor.IActorType;
import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.SnippetInstance;
import callera.core.engine.sound.ISoundClip;
import callera.core.lib.AbstractResource;
import callera.core.lib.Folder;
import callera.core.lib.Game;
import callera.core.lib.Pack;
import callera.core.lib.Resource;
import callera.core.lib.ResourceType;
import callera.core.lib.io.ResourceImporter;
import callera.core.lib.scene.SceneModel;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.actions.SAction;
import callera.sw.app.App;
import callera.sw.app.RenameResourceDialog;
import callera.sw.app.TaskManager;
import callera.sw.app.callbacks.AppCallback;
import callera.sw.app.center.create.FolderPropertiesDialog;
import callera.sw.app.center.snippet.SnippetPage;
import callera.sw.app.center.snippet.SourceListLightColorScheme;
import callera.sw.app.doc.Workspace;
import callera.sw.app.forge.ForgeDownloader;
import callera.sw.app.lists.AbstractList;
import callera.sw.app.lists.AbstractListModel;
import callera.sw.app.lists.ListListener;
import callera.sw.app.notice.CreateEvent;
import callera.sw.app.notice.RemoveEvent;
import callera.sw.app.tasks.CompositeShareTask;
import callera.sw.app.tasks.ShareTask;
import callera.sw.data.EditableAnimation;
import callera.sw.data.EditableBackground;
import callera.sw.data.EditableSprite;
import callera.sw.data.EditableTile;
import callera.sw.data.EditableTileset;
import callera.sw.editors.actor.ActorTab;
import callera.sw.editors.background.BackgroundTab;
import callera.sw.editors.scene.dialogs.ScenePropertiesPanel;
import callera.sw.editors.snippet.SnippetDesignTab;
import callera.sw.io.write.resource.SnippetsWriter;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;
import callera.sw.util.Fonts;
import callera.sw.util.Loader;
import callera.sw.util.Locations;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.comp.CapsuleButton;
import callera.sw.util.comp.GenQuickListFilterField;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.RoundedPanel;
import callera.sw.util.dg.MessageDialog;
import callera.sw.util.gfx.ImageUtil;

/**
 * T is the element type of the list model, and most code casts selections to AbstractResource. The
 * page registers itself as the listener for its own list, source list and actions, so every event
 * ends up in the methods of this class.
 */
public abstract class AbstractPage<T> extends JPanel implements ListListener, 
		ListSelectionListener, ActionListener, Page, SourceListSelectionListener, SourceListClickListener
{
	protected static final Logger log = Logger.getLogger(AbstractPage.class);
	/**
	 * The same strings label the actions and serve as their commands in actionPerformed, so two
	 * actions with equal localized text would both reach the first matching branch.
	 */
	protected static final LanguagePack lang = LanguagePack.get();
	
	/**
	 * Preferred width, in pixels, of the folder source list shown on the left in chooser mode.
	 */
	protected static final int LIBRARY_WIDTH = 198;
	
	/**
	 * Passed to the folder registry in getFolders, so the page lists only folders of its own
	 * resource kind.
	 */
	protected ResourceType type;
	
	protected AbstractList<T> list;
	protected GenQuickListFilterField<T> searchField;
	
	/**
	 * All these actions are built in init with the same id and this page as listener; only their
	 * label text tells them apart in actionPerformed.
	 */
	protected SAction edit;
	protected SAction rename;
	protected SAction create;
	protected SAction createFolder;
	protected SAction delete;
	/**
	 * Null checks guard this action in somethingSelected and nothingSelected; the base
	 * markDefault() does nothing, so a subclass must override it to give the action an effect.
	 */
	protected SAction markDefault; //TODO: Markable interface?
	protected SAction share;
	protected SAction export; 
	protected SAction addToLibrary;
	protected SAction duplicate;
	
	/**
	 * Offered only in the popup of the matching page subclass (actors, backgrounds, snippets) and
	 * dispatched to the tab classes' attach methods.
	 */
	protected SAction addActorToScene;
	protected SAction addBackgroundToScene;
	protected SAction addSnippetToActor;
	protected SAction addSnippetToScene;
	
	/**
	 * Set by createTitlePanel during init; refreshFolder and the nano branch of init dereference
	 * it, so it must exist before either runs.
	 */
	protected TitlePanel titlePanel;
	
	/**
	 * init casts this model to AbstractListModel to refresh it, and getListModel does the same, so
	 * subclasses must return an AbstractListModel from getModel.
	 */
	protected DefaultListModel<T> listModel;

	//TODO: Do we want to keep HUD style + source list? It'll need to be changed if so
	protected SourceListModel slModel;
	/**
	 * The source-list fields are only built in chooser mode and stay null otherwise; selectedAll
	 * checks sourceList for that reason.
	 */
	protected SourceList sourceList;
	protected SourceListCategory topCategory;
	protected SourceListCategory libraryCategory;
	/**
	 * Always the first item of topCategory; selectedAll compares against index 0 to detect it, and
	 * refreshCounterForAllItem sets its badge.
	 */
	protected SourceListItem allItem;

	protected boolean isChooser;
	protected boolean isNano;
	
	/**
	 * Null means the top level. It drives the breadcrumb text, the up button, whether a folder can
	 * be created, and the folder that duplicates are moved into.
	 */
	protected Folder currentFolder = null;
	/**
	 * Assigned by the TitlePanel constructor, which writes this outer field, so it is null until
	 * createTitlePanel has run.
	 */
	protected GroupButton up;

	/**
	 * Non-chooser page with popup menu, visible title bar and preview, not nano.
	 */
	public AbstractPage(ResourceType type)
	{
		this(type, false, false, false, true, false);
	}
	
	public AbstractPage(ResourceType type, boolean isChooser, boolean override, boolean hideTop)
	{
		this(type, isChooser, override, hideTop, true, false);
	}
	
	public AbstractPage(ResourceType type, boolean isChooser, boolean override, boolean hideTop, boolean showPopup, boolean isNano)
	{
		this(type, isChooser, override, hideTop, showPopup, isNano, false, false);
	}
	
	/**
	 * With override true, init is skipped and every field stays null; the subclass must call init
	 * itself, which lets the abstract getModel and createList run after the subclass's own fields
	 * are assigned.
	 */
	public AbstractPage(ResourceType type, boolean isChooser, boolean override, boolean hideTop, boolean showPopup, boolean isNano, boolean isActor, boolean isScene)
	{
		if(override)
		{
			return; //init() is left to be called later
		}
		
		init(type, isChooser, override, hideTop, showPopup, isNano, isActor, isScene);
	}
	
	/**
	 * Counts the game's snippets that are not attached events: actor snippets when this snippet
	 * page is in actor mode and scene snippets when it is in scene mode; a snippet that is both is
	 * counted twice if both modes are on. For example, 3 actor and 2 scene snippets on an
	 * actor-only page give 3. The cast requires this to be a SnippetPage whenever allItem exists.
	 */
	protected void refreshCounterForAllItem()
	{
		if (allItem != null)
		{
			int counter = 0;
			for (ISnippet s : Game.getGame().getSnippets())
			{
				if (!s.isAttachedEvent() && s.isActor() && ((SnippetPage)this).isActor())
				{
					counter++;
				}
				if (!s.isAttachedEvent() && s.isScene() && ((SnippetPage)this).isScene())
				{
					counter++;
				}
			}
			allItem.setCounterValue(counter);
		}
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void init(ResourceType type, boolean isChooser, boolean override, boolean hideTop, boolean showPopup, boolean isNano)
	{
		init(type, isChooser, override, hideTop, showPopup, isNano, false, false);
	}
	
	/**
	 * Builds the whole page. The flags are stored first because the title panel reads isChooser
	 * and the popup reads the page type. The list model is created before the search field that
	 * filters it, and the list before anything that attaches to it. The title panel is always
	 * built because refreshFolder needs it, even when it is not shown. The method ends with
	 * selectFirst and refreshButtonStates so the actions start enabled or disabled to match the
	 * initial selection.
	 */
	public void init(ResourceType type, boolean isChooser, boolean override, boolean hideTop, boolean showPopup, boolean isNano, boolean isActor, boolean isScene)
	{
		this.isNano = isNano;
		this.isChooser = isChooser;
		this.type = type;
		
		//EVENT HANDLING
		edit = new SAction("menu.gameedit", this, lang.get("library.menu.edit"));
		rename = new SAction("menu.gameedit", this, lang.get("library.menu.rename"));
		delete = new SAction("menu.gameedit", this, lang.get("library.menu.delete"));
		create = new SAction("menu.gameedit", this, lang.get("library.menu.create"));
		createFolder = new SAction("menu.gameedit", this, lang.get("library.menu.create.folder"));
		share = new SAction("menu.gameedit", this, lang.get("library.menu.share"));
		export = new SAction("menu.gameedit", this, lang.get("library.menu.export"));
		addToLibrary = new SAction("menu.gameedit", this, lang.get("library.menu.addbehavior"));
		markDefault = new SAction("menu.gameedit", this, lang.get("library.menu.default"));
		duplicate = new SAction("menu.gameedit", this, lang.get("library.menu.duplicate"));
		
		addActorToScene = new SAction("menu.gameedit", this, lang.get("library.menu.addactorscene"));
		addBackgroundToScene = new SAction("menu.gameedit", this, lang.get("library.menu.addbackgroundscene"));
		addSnippetToActor = new SAction("menu.gameedit", this, lang.get("library.menu.addsnippetactor"));
		addSnippetToScene = new SAction("menu.gameedit", this, lang.get("library.menu.addsnippetscene"));

		//LIST CREATION
		
		listModel = getModel();
		
		// The filter field wraps listModel and is handed to createList so the subclass can build
		// its list around the filtered view.
		searchField = new GenQuickListFilterField<T>(listModel);
		searchField.setMinimumSize(new Dimension(1, 20));
		
		//TODO: Placeholder text "...(resource)..." instead. Could use preference to put games/scenes elsewhere. Also maybe localize this
		
		searchField.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 8));
		searchField.setBackground(Theme.TEXT_COLOR);
		searchField.setOpaque(false);
		searchField.getTextField().setBackground(Theme.TEXT_COLOR);
		searchField.getTextField().setOpaque(false);
		searchField.getTextField().setForeground(Color.black);
		searchField.getTextField().setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		searchField.setFromStart(true);

		list = createList(searchField);
		list.setBackground(Theme.EDITOR_BG_COLOR);
		
		// Chooser mode: build a source list whose first category holds "all" followed by the
		// folders of this resource type, each with a count of matching snippets.
		if(isChooser)
		{
			slModel = new SourceListModel();
			topCategory = new SourceListCategory(lang.get("behavior.choose.fromgame"));
			slModel.addCategory(topCategory);
			
			sourceList = new SourceList(slModel);
			sourceList.useIAppStyleScrollBars();
			sourceList.setColorScheme(new SourceListLightColorScheme());			
			
			allItem = new SourceListItem(lang.get("library.snippets.all"), Loader.loadIcon("res/libraries/library.png"));
			slModel.addItemToCategory(allItem, topCategory);
			// Selected before the page registers as a listener further below, so this first
			// selection does not reach sourceListItemSelected.
			sourceList.setSelectedItem(topCategory.getItems().get(0));
			
			// Counts snippets per parent folder, skipping actor snippets unless isActor and scene
			// snippets unless isScene. For example, a folder holding two actor snippets and one
			// scene snippet gets 2 on an actor-only page. Snippets with no parent folder are not
			// counted.
			Map<Folder, Integer> map = new HashMap<Folder, Integer>();
			for (ISnippet s : Game.getGame().getSnippets())
			{
				ISnippet snip = s;
				if ((snip.isActor() && !isActor) || (snip.isScene() && !isScene))
				{
					continue;
				}
				Folder f = snip.getParentFolder();
				if (f != null)
				{
					if (!map.containsKey(f))
					{
						// A folder seen for the first time is seeded with 0 and then incremented,
						// so its first snippet gives a count of 1.
						map.put(f, 0);
					}
					map.put(f, map.get(f) + 1);
				}
			}
			
			// The folder values are copied into a list so they can be ordered with
			// Util.sortBackward before they become items.
			List<Folder> folders = new ArrayList<Folder>();
			for (Folder f : getFolders().values())
			{
				folders.add(f);
			}
			folders = Util.sortBackward(folders);
			for (Folder f : folders)
			{
				Image icon = f.getIcon();
				ImageIcon ico;
				// Folders without their own icon get the stock small folder icon; custom icons are
				// downsized to 16 pixels to fit a source list row.
				if (icon == null)
				{
					ico = Loader.loadIcon("res/libraries/folder-small.png");
				}
				else
				{
					ico = new ImageIcon(ImageUtil.downsize(icon, 16));
				}
				SourceListItem folderItem = new SourceListItem(f.getName(), ico);
				slModel.addItemToCategory(folderItem, topCategory);
				// A folder with no counted snippets is shown without a counter badge.
				if (map.containsKey(f))
				{
					folderItem.setCounterValue((int)map.get(f));
				}
			}
			
			// Only snippet pages show the pre-shipped library, and only when its directory exists
			// on disk; each subdirectory becomes one item.
			if (this instanceof SnippetPage)
			{
				File parentFolder = new File(Locations.getPreShippedLibraryLocation());
				libraryCategory = new SourceListCategory(lang.get("behavior.choose.fromlibrary"));
				if (parentFolder.exists())
				{
					slModel.addCategory(libraryCategory);
					for (File f : FileHelper.listDirs(parentFolder))
					{
						String categoryName = f.getName();
						SourceListItem folderItem = new SourceListItem(categoryName, Loader.loadLocalIcon(
							Locations.getPreShippedLibraryLocation() + "/" + categoryName + "/icon.png"));
						slModel.addItemToCategory(folderItem, libraryCategory);

						// The badge counts the .png files in the category's Scene or Actor
						// subdirectory, chosen by isScene; for a category "Motion" on an actor
						// page that is Motion/Actor.
						String typeName = (isScene ? "Scene" : "Actor");
						File dir = new File(Locations.getPreShippedLibraryLocation() + "/" + categoryName + "/" + typeName);
						folderItem.setCounterValue(FileHelper.listFiles(dir, "png").size());
					}
				}
			}
			sourceList.addSourceListSelectionListener(this);
			sourceList.addSourceListClickListener(this);
		}
		
		final AbstractPage<T> thisPage = this;
		
		// Button states follow the list selection only where buttons matter: normal pages and
		// snippet choosers.
		if (!isChooser || this instanceof SnippetPage)
		{
			list.addListSelectionListener(this);
		}
		
		if (!isChooser)
		{		
			//POP-UP MENU
			final JPopupMenu popup = new JPopupMenu();
			
			if (showPopup)
			{
				class PopupListener extends MouseAdapter
				{
					/**
					 * Both press and release are checked because the popup trigger arrives on a
					 * different one of the two depending on the platform.
					 */
					@Override
					public void mousePressed(MouseEvent e)
					{
						maybeShowPopup(e);
					}
					
					@Override
					public void mouseReleased(MouseEvent e)
					{
						maybeShowPopup(e);
					}
					
					private void maybeShowPopup(MouseEvent e)
					{
						// The popup opens only when the click lands inside the selected row; with
						// no selection the index is -1, getCellBounds returns null and nothing
						// opens.
						Rectangle cellBounds = list.getCellBounds(list.getSelectedIndex(),list.getSelectedIndex());
						
						if(e.isPopupTrigger() && (cellBounds != null && cellBounds.contains(e.getPoint())))
						{				
							popup.removeAll();
							
							rebuildPopup();
							
							popup.show(e.getComponent(), e.getX(), e.getY());
						}
					}
					
					private void rebuildPopup()
					{			
						JMenuItem menuItem;
							
						menuItem = new JMenuItem(edit);
						popup.add(menuItem);
						menuItem = new JMenuItem(rename);
						popup.add(menuItem);
						menuItem = new JMenuItem(delete);
						popup.add(menuItem);
						
						// Read once per rebuild to decide which entries to show; the action
						// listeners below read the selection again when clicked.
						final AbstractResource selected = (AbstractResource) list.getSelectedValue();
						
						// Duplicate, share and export are offered for non-folder items on every
						// page except packs and scenes.
						if(!(thisPage instanceof PackPage) && !(thisPage instanceof ScenePage) && !(selected instanceof Folder))
						{
							popup.addSeparator();
							menuItem = new JMenuItem(duplicate);
							popup.add(menuItem);
							
							popup.addSeparator();
							menuItem = new JMenuItem(share);
							popup.add(menuItem);
							menuItem = new JMenuItem(export);
							popup.add(menuItem);
						}
						
						// Scenes get only duplicate, with no share or export.
						if((thisPage instanceof ScenePage) && !(selected instanceof Folder))
						{
							popup.addSeparator();
							menuItem = new JMenuItem(duplicate);
							popup.add(menuItem);
						}
						
						if(thisPage instanceof ActorPage)
						{
							popup.addSeparator();
							menuItem = new JMenuItem(addActorToScene);
							popup.add(menuItem);
						}
						
						if(thisPage instanceof BackgroundPage)
						{
							popup.addSeparator();
							menuItem = new JMenuItem(addBackgroundToScene);
							popup.add(menuItem);
						}
						
						// Actor snippets get "add to actor", all other snippets "add to scene";
						// non-arbitrary snippets also get the lazily filled "who uses this"
						// submenu.
						if (thisPage instanceof SnippetPage)
						{
							if (selected instanceof ISnippet)
							{
								ISnippet snippet = (ISnippet)selected;
								if(snippet.isActor())
								{
									popup.addSeparator();
									menuItem = new JMenuItem(addSnippetToActor);
									popup.add(menuItem);
									
									if (!snippet.isArbitrary())
										popup.add(createSnippetReferencesMenu(snippet));
								}
								else
								{
									popup.addSeparator();
									menuItem = new JMenuItem(addSnippetToScene);
									popup.add(menuItem);
									
									if (!snippet.isArbitrary())
										popup.add(createSnippetReferencesMenu(snippet));
								}
							}
						}
						
						// Pack membership submenu with one entry per pack, disabled when the game
						// has no packs.
						if(!(thisPage instanceof PackPage) && !(thisPage instanceof ScenePage) && !(selected instanceof Folder))
						{
							popup.addSeparator();
							
							//Add / move to / remove from pack
							JMenu submenu = new JMenu();						
							submenu.setText(lang.get("library.menu.addtopack"));
							popup.add(submenu);
							
							//TODO: Show packs they belong to, with checkboxes to change it
							
							//No packs, disable submenu
							if(Game.getGame().getResourcePacks().isEmpty())
							{
								submenu.setEnabled(false);
							}

							for(final Pack p : Game.getGame().getResourcePacks())
							{
								final Pack pack = p;
								menuItem = new JMenuItem(p.getName());
								
								menuItem.addActionListener(new ActionListener()
								{
									@Override
									public void actionPerformed(ActionEvent e)
									{
										// Snippets go into the pack's snippet list and all other
										// resources into its resource list, by ID; the pack page
										// is then refreshed to show the new member.
										AbstractResource r = getSelectedValue();
										
										if(r == null)
										{
											return;
										}
										
										if(r instanceof ISnippet)
										{
											pack.addSnippet(r.getID());
										}
										
										else
										{
											pack.addResource(r.getID());
										}
										
										SW.get().getApp().getGameCenter().refreshPackPage(pack);
									}
								});
								
								submenu.add(menuItem);
							}
						}
						
						// Folder submenu: a "no folder" entry plus one check entry per folder of
						// this type, with a check on the folder that currently holds the
						// selection.
						if (!(selected instanceof Folder) && !(thisPage instanceof PackPage))
							{
							//Move to folder
							popup.addSeparator();
							
							JMenu submenu = new JMenu();						
							submenu.setText(lang.get("library.menu.movetofolder"));
							popup.add(submenu);
							
							HashMap<Integer, Folder> folderMap = thisPage.getFolders();
							if(folderMap.isEmpty()) submenu.setEnabled(false);
							
							menuItem = new JCheckBoxMenuItem(lang.get("library.menu.nofolder"));
							JCheckBoxMenuItem check = (JCheckBoxMenuItem)menuItem;
							// Checked when the selected resource sits at the top level.
							if((selected != null) && (selected.getParentFolder() == null))
							{
								check.setSelected(true);
							}
							menuItem.addActionListener(new ActionListener()
							{
								@Override
								public void actionPerformed(ActionEvent e)
								{
									AbstractResource r = getSelectedValue();
									if(r != null)
									{
										// Keeps both sides in sync: the ID leaves the old folder's
										// children set before the parent link is cleared.
										Folder prev = r.getParentFolder();
										if(prev != null)
										{
											prev.getChildren().remove(r.getID());
										}
										
										r.setParentFolder(null);
										
										SW.get().getApp().getGameCenter().refreshPage(thisPage);
										SW.get().getApp().getGameCenter().getLibrary().refreshFolders();
									}
								}
							});
							submenu.add(menuItem);
							
							submenu.addSeparator();
							
							//We're not in a pack, and we didn't select a folder
							//This means we're free to move to a folder
							for(final AbstractResource f : Util.sortBackward(folderMap.values()))
							{
								final Folder folder = (Folder) f;
								
								menuItem = new JCheckBoxMenuItem(f.getName());
								check = (JCheckBoxMenuItem)menuItem;
								
								HashSet<Integer> children = folder.getChildren();
								// The folder's children set holds resource IDs, so membership is
								// tested by ID; a null set simply leaves the entry unchecked.
								if(children != null && selected != null && children.contains(selected.getID()))
								{
									check.setSelected(true);
								}
								
								menuItem.addActionListener(new ActionListener()
								{
									@Override
									public void actionPerformed(ActionEvent e)
									{
										AbstractResource r = (AbstractResource) list.getSelectedValue();
										// moveResource removes the resource from its previous
										// folder and ignores a null selection.
										moveResource(r, folder);
										
										SW.get().getApp().getGameCenter().getLibrary().refreshFolders();
									}
								});
								
								submenu.add(menuItem);
							}
							
							// With an empty list, every top-level popup entry is disabled; this
							// check runs only when the folder submenu was built.
							if(thisPage.listModel.isEmpty())
							{
								for(MenuElement e : popup.getSubElements())
								{
									e.getComponent().setEnabled(false);
								}
							}
						}
					}
				}
				
				list.addMouseListener(new PopupListener());
			}
		}
		
		setLayout(new BorderLayout());
		
		//LIST 

		JScrollPane scroller = UI.createScrollPane(list);
		// Horizontal scrolling is turned off, so rows are fitted to the visible width.
		scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		
		if(isChooser)
		{
			JPanel sourcePanel = new JPanel();
			sourcePanel.setOpaque(false);
			
			sourcePanel.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Theme.BORDER_COLOR));
			// The height of 1 is a placeholder; BorderLayout.WEST stretches the panel vertically
			// and keeps only the 198-pixel width.
			sourcePanel.setPreferredSize(new Dimension(LIBRARY_WIDTH, 1));
	
			sourcePanel.setLayout(new BorderLayout());
			sourcePanel.add(sourceList.getComponent(), BorderLayout.CENTER);
			
			JPanel inner = new JPanel();
			inner.setLayout(new BorderLayout());
			inner.add(sourcePanel, BorderLayout.WEST);
			inner.add(scroller, BorderLayout.CENTER);
			
			add(inner, BorderLayout.CENTER);
		}
		
		else
		{
			add(scroller, BorderLayout.CENTER);
		}
		
		// Created even when hideTop is set, since refreshFolder and the nano branch use
		// titlePanel.
		JPanel top = createTitlePanel(getPageName());
		
		if(!hideTop)
		{		
			add(top, BorderLayout.NORTH);
		}
		
		// The preview panel exists for normal pages and snippet choosers, but nano pages hide it
		// together with the create-folder button.
		if (!isChooser || this instanceof SnippetPage)
		{
			JPanel preview = createPreviewPanel();
			
			if (!isNano)
			{
				add(preview, BorderLayout.SOUTH);
			}
			
			if(isNano)
			{
				preview.setVisible(false);
				titlePanel.createFolderButton.setVisible(false);
			}
		}
		
		// selectFirst selects row 0, or calls nothingSelected on an empty list;
		// refreshButtonStates then makes sure the actions match in either case.
		selectFirst();
		refreshButtonStates();
		
		((AbstractListModel)listModel).refresh();
	}
	
	/**
	 * Submenu that lists the resources using a snippet, built only when the menu is first opened.
	 * It starts with a disabled "none" entry, and populate replaces it when at least one user is
	 * found. Each entry opens its resource in the workspace. The populated flag limits the search
	 * to once per menu instance; because the popup is rebuilt on every trigger, each popup gets a
	 * fresh instance.
	 */
	private static final class SnippetMenuPopulator extends JMenu implements MenuListener
	{
		ISnippet s;
		boolean populated;
		JMenuItem none;
		
		public SnippetMenuPopulator(String text, ISnippet s)
		{
			super(text);
			this.s = s;
			this.populated = false;
			none = new JMenuItem(lang.get("library.menu.whousesthis.none"));
			none.setEnabled(false);
			add(none);
			addMenuListener(this);
		}
		
		/**
		 * Returns at once after the first call, so reopening the same submenu does not add
		 * duplicate entries.
		 */
		public void populate()
		{
			if (populated)
			{
				return;
			}
			
			populated = true;

			int counter = 0;
			
			for (final AbstractResource r : Game.getGame().getResourcesForBehavior(s))
			{
				JMenuItem i = new JMenuItem(r.getName());
				add(i);
				i.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						SW.get().getWorkspace().openResource(r, false);
					}
				});
				counter++;
			}
			
			// "none" is kept only when the game reported no resources for this snippet.
			if (counter > 0)
			{
				remove(none);
			}
		}

		@Override
		public void menuCanceled(MenuEvent e) 
		{
		
		}

		@Override
		public void menuDeselected(MenuEvent e) 
		{
			
		}

		@Override
		public void menuSelected(MenuEvent e) 
		{
			((SnippetMenuPopulator)e.getSource()).populate();
		}
	}
	
	/**
	 * Only builds the lazy submenu; the search for users waits until the menu is opened.
	 */
	private static JMenu createSnippetReferencesMenu(ISnippet s)
	{
		//Dynamically populate
		final JMenu menu = new SnippetMenuPopulator(lang.get("library.menu.whousesthis"), s);
		
		return menu;
	}
	
	/**
	 * Moves a resource into a folder, keeping both sides in sync: its ID leaves the previous
	 * folder's children set, joins the new folder's set, and its parent link is updated before the
	 * page is refreshed. A null resource is ignored; the folder must not be null, and the "no
	 * folder" popup entry clears the parent inline instead.
	 */
	public void moveResource(AbstractResource r, Folder folder)
	{
		if(r != null)
		{
			Folder prev = r.getParentFolder();
			
			if(prev != null)
			{
				prev.getChildren().remove(r.getID());
			}
			
			folder.getChildren().add(r.getID());
			r.setParentFolder(folder);
			
			SW.get().getApp().getGameCenter().refreshPage(this);
		}
	}
	
	@Override
	public Folder getCurrentFolder()
	{
		return currentFolder;
	}
	
	@Override
	public boolean isChooser()
	{
		return isChooser;
	}
	
	/**
	 * Called once from init with the filter field that wraps the model from getModel.
	 */
	protected abstract AbstractList<T> createList(GenQuickListFilterField<T> filterField);

	/**
	 * Called once from init; the result must be an AbstractListModel because init and getListModel
	 * cast it.
	 */
	protected abstract DefaultListModel<T> getModel();
	
	/**
	 * Stores the panel in titlePanel as a side effect, which the rest of the page depends on.
	 */
	protected JPanel createTitlePanel(final String name)
	{
		titlePanel = new TitlePanel(this, name);	
		
		return titlePanel;
	}
	
	//TODO: Like ListFilterField for consistency
	public class TitlePanel extends PaintPanel
	{
		/**
		 * Fixed width of the rounded search box; min, preferred and max are all set to it so
		 * BoxLayout neither stretches nor shrinks it.
		 */
		private static final int SEARCH_WIDTH = 120;
		
		private final JLabel numberLabel;
		private final JLabel label;
		private String name;
		/**
		 * Only assigned when the page is not a chooser.
		 */
		private JButton createFolderButton;

		public TitlePanel(final AbstractPage<T> page, final String name)
		{
			this.name = name;
			setVertical(true);
			setStartColor(Theme.COMMAND_BAR_START);
			setEndColor(Theme.COMMAND_BAR_END);
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			setPreferredSize(new Dimension(1, 35));
			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0), BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.BORDER_COLOR)));
			
			// Setting min, preferred and max to 30x23 pins each button's size under the horizontal
			// BoxLayout.
			Dimension d = new Dimension(30, 23);

			// Starts disabled because a page opens at the top level; refreshFolder enables it
			// inside a folder, and clicking it returns to the top.
			up = new GroupButton(4);
			up.disableEtching();
			up.setIcon(Loader.loadPunchIcon("res/common/back_up.png"));
			up.setTargetHeight(23);
			up.setMargin(new Insets(0, 0, 0, 0));
			up.setMinimumSize(d);
			up.setPreferredSize(d);
			up.setMaximumSize(d);
			
			up.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					refreshFolder(null); //Goto: top
				}
			});
			
			up.setEnabled(false);
			
			add(Box.createHorizontalStrut(8));
			add(up);
			
			GroupButton sortAz = new GroupButton(1);
			sortAz.darken();
			sortAz.disableEtching();
			sortAz.setIcon(Loader.loadIcon("res/common/sort_alphabet.png"));
			sortAz.setTargetHeight(23);
			sortAz.setMargin(new Insets(0, 0, 0, 0));
			sortAz.setMinimumSize(d);
			sortAz.setPreferredSize(d);
			sortAz.setMaximumSize(d);
			
			sortAz.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
				}
			});
			
			GroupButton sortZa = new GroupButton(3);
			sortZa.darken();
			sortZa.disableEtching();
			sortZa.setIcon(Loader.loadIcon("res/common/sort_alphabet_descending.png"));
			sortZa.setTargetHeight(23);
			sortZa.setMargin(new Insets(0, 0, 0, 0));
			sortZa.setMinimumSize(d);
			sortZa.setPreferredSize(d);
			sortZa.setMaximumSize(d);
			
			sortZa.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
				}
			});
			
			label = HudWidgetFactory.createHudLabel(name);
			label.setForeground(Theme.TEXT_COLOR);
			label.setFont(Fonts.getTitleBoldFont());
			
			//TODO: For large number of text, needs to clip
			
			numberLabel = HudWidgetFactory.createHudLabel("()");
			numberLabel.setForeground(Theme.TEXT_COLOR.brighter());
			numberLabel.setFont(Fonts.getTitleBoldFont());
			
			// White rounded box that holds the shared search field at the right end of the bar.
			RoundedPanel roundedPanel = new RoundedPanel(0, 15);
			roundedPanel.setMinimumSize(new Dimension(SEARCH_WIDTH, 22));
			roundedPanel.setMaximumSize(new Dimension(SEARCH_WIDTH, 22));
			roundedPanel.setPreferredSize(new Dimension(SEARCH_WIDTH, 22));
			roundedPanel.setBackground(Color.WHITE);
			roundedPanel.setLayout(new BorderLayout());
			roundedPanel.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
			roundedPanel.add(searchField, BorderLayout.CENTER);
			
			add(Box.createHorizontalStrut(16));
			
			add(label);
			add(Box.createHorizontalGlue());
			
			CapsuleButton b;
			
			//Enable toolstrip creation
			if(!isChooser)
			{
				//Edit button
				add(Box.createHorizontalStrut(8));
				b = new CapsuleButton();
				b.setAction(edit);
				edit.addListener(page);
				
				//Create button
				add(Box.createHorizontalStrut(8));
				b = new CapsuleButton();
				b.setAction(create);
				b.useGreenTheme();
				b.setAlignmentY(0.45f);
				create.addListener(page);
				add(b);
				
				//Create folder button
				add(Box.createHorizontalStrut(8));
				b = new CapsuleButton();
				b.setAction(createFolder);
				b.useGreenTheme();
				b.setAlignmentY(0.45f);
				createFolder.addListener(page);
				add(b);
				
				this.createFolderButton = b;
				
				//Delete button
				add(Box.createHorizontalStrut(8));
				b = new CapsuleButton();
				b.setAction(delete);
				b.useRedTheme();
				delete.addListener(page);
			}
			
			//Search button
			add(Box.createHorizontalStrut(8));
			add(roundedPanel);
			add(Box.createHorizontalStrut(8));
		}
		
		/**
		 * Shows the page name alone at the top level, or "name > folder" inside a folder, e.g.
		 * "Actors > Enemies".
		 */
		public void refreshBreadcrumb()
		{
			if(currentFolder == null)
			{
				label.setText(name);
			}
			
			else
			{
				label.setText(name + " > " + currentFolder.getName());
			}
		}
		
		/**
		 * Overrides Component.setName but only stores the text; the label changes on the next
		 * refreshBreadcrumb.
		 */
		@Override
		public void setName(String name)
		{
			this.name = name;
		}
	}

	/**
	 * Builds a fixed bottom bar with two static labels; the 10x50 rigid area sets its height to 50
	 * pixels. Subclasses may override it to supply their own panel.
	 */
	protected JPanel createPreviewPanel()
	{
		class PreviewPanel extends PaintPanel
		{
			public PreviewPanel()
			{
				setVertical(true);
				setStartColor(Theme.COMMAND_BAR_START);
				setEndColor(Theme.COMMAND_BAR_END);
				setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
				
				JLabel label = HudWidgetFactory.createHudLabel("Preview Pane");
				label.setForeground(Theme.TEXT_COLOR);
				label.setFont(Fonts.getTitleBoldFont());
				label.setAlignmentY(0.5f);
				
				add(Box.createRigidArea(new Dimension(10, 50)));
				add(label);
				
				label = HudWidgetFactory.createHudLabel("Size: 334 x 50");
				label.setForeground(Theme.TEXT_COLOR.darker());
				label.setFont(Fonts.getTitleBoldFont());
				label.setAlignmentY(0.5f);
				
				add(Box.createHorizontalStrut(30));
				add(label);
				add(Box.createHorizontalGlue());
				
				setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.BORDER_COLOR));
			}			
		}
		
		return new PreviewPanel();
	}
	
	/**
	 * Picking a folder opens it; picking anything else opens its editor, except in chooser mode
	 * where picking only selects.
	 */
	@Override
	public void pickedItem(Object value) 
	{		
		if(value instanceof Folder)
		{
			refreshFolder((Folder)value);
		}
		
		else
		{
			if (!isChooser)
			{
				edit(value, false);
			}
		}
	}
	
	/**
	 * Makes the given folder current, or the top level when null. Creating a folder is allowed
	 * only at the top level, so folders are one level deep. A chooser refreshes its own model,
	 * while a normal page asks the game center to refresh it. The breadcrumb and up button are
	 * then updated to match.
	 */
	public void refreshFolder(Folder value)
	{
		currentFolder = value;		
		createFolder.setEnabled(getCurrentFolder() == null);
		
		if (isChooser)
		{
			AbstractListModel<T> model = getListModel();
			if (model != null)
			{
				model.refresh();
			}
		}
		else
		{
			SW.get().getApp().getGameCenter().refreshPage(this);
		}
		
		titlePanel.refreshBreadcrumb();
		up.setEnabled(value != null);
	}
	
	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		// Skips the intermediate events of a drag so the buttons update once per finished
		// selection change.
		if(!e.getValueIsAdjusting()) refreshButtonStates();
	}
	
	/**
	 * Index -1 means nothing is selected.
	 */
	public void refreshButtonStates()
	{
		int i = list.getSelectedIndex();
		
		if(i != -1)
		{
			somethingSelected();
		}
		
		else
		{
			nothingSelected();
		}
	}
	
	/**
	 * Dispatches on the action's label text; a command that matches no label is ignored. Both
	 * snippet attach commands call the same SnippetDesignTab.attach.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		String command = e.getActionCommand();

		if(command.equals(lang.get("library.menu.edit")))
		{	
			edit(list.getSelectedValue(), false);
		}
		
		else if(command.equals(lang.get("library.menu.rename")))
		{
			rename(list.getSelectedValue());
		}
		
		else if(command.equals(lang.get("library.menu.create")))
		{	
			create();
		}
		
		else if(command.equals(lang.get("library.menu.create.folder")))
		{
			createFolder();
		}
		
		else if(command.equals(lang.get("library.menu.delete")))
		{
			delete();
		}
		
		else if(command.equals(lang.get("library.menu.share")))
		{
			share();
		}
		
		else if(command.equals(lang.get("library.menu.export")))
		{
			export();
		}
		
		else if(command.equals(lang.get("library.menu.addbehavior")))
		{
			addToLibrary();
		}
		
		else if(command.equals(lang.get("library.menu.duplicate")))
		{
			duplicate();
		}
		
		else if(command.equals(lang.get("library.menu.default")))
		{
			markDefault();
		}
		
		else if(command.equals(lang.get("library.menu.addactorscene")))
		{
			ActorTab.attach((IActorType)list.getSelectedValue());
		}
		
		else if(command.equals(lang.get("library.menu.addsnippetactor")))
		{
			SnippetDesignTab.attach((ISnippet)list.getSelectedValue());
		}
		
		else if(command.equals(lang.get("library.menu.addsnippetscene")))
		{
			SnippetDesignTab.attach((ISnippet)list.getSelectedValue());
		}
		
		else if(command.equals(lang.get("library.menu.addbackgroundscene")))
		{
			BackgroundTab.attach((EditableBackground)list.getSelectedValue());
		}
	}
	
	/**
	 * Chooses the folder kind string from the page subclass, e.g. "actor" for ActorPage; other
	 * subclasses keep the empty string. The folder is built with the next free ID but is only
	 * added to the game when the properties dialog returns 0, so a cancelled dialog discards it.
	 * The new folder is then selected in the refreshed list.
	 */
	public final void createFolder()
	{		
		String type = "";
		
		if (this instanceof ActorPage) type = "actor";
		else if (this instanceof BackgroundPage) type = "background";
		else if (this instanceof FontPage) type = "font";
		else if (this instanceof ScenePage) type = "scene";
		else if (this instanceof SoundPage) type = "sound";
		else if (this instanceof TilesetPage) type = "tileset";
		else if (this instanceof SnippetPage) type = "snippet";
		
		Folder f = Folder.createNewFolder("", "", type, Game.getGame().getFolders().getNextID());
		
		// Dialogs here are bracketed by preShowDialog and postShowDialog.
		TaskManager.preShowDialog();
		FolderPropertiesDialog dg = new FolderPropertiesDialog(SW.get(), f, true);
		TaskManager.postShowDialog();
		
		if(dg.getResult() == 0)
		{
			//We need to remember this folder
			Game.getGame().getFolders().addFolder(f);
			
			SW.get().getApp().getGameCenter().refreshPage(this);
			list.setSelectedValue(f, true);
			
			if(this instanceof SnippetPage)
			{
				SW.get().getApp().getGameCenter().getLibrary().refreshFolders();
			}
		}
	}
	
	/**
	 * Returns the folders registered for this page's type, keyed by ID; a null registry result
	 * becomes an empty map so callers can iterate and test isEmpty without a null check.
	 */
	public HashMap<Integer, Folder> getFolders()
	{
		HashMap<Integer, Folder> toReturn = Game.getGame().getFolders().getTypedFolders(type);
		
		System.out.println(type);
		System.out.println(toReturn);
		
		if(toReturn == null)
		{
			toReturn = new HashMap<Integer, Folder>();
		}
		
		System.out.println(toReturn.values());
		
		return toReturn;
	}
	
	/**
	 * A folder opens its properties dialog in edit mode (the false flag), after which snippet
	 * pages refresh the library's folder list; every other value is cast to AbstractResource and
	 * opened in the workspace, marked new when isNew.
	 */
	public void edit(Object value, boolean isNew)
	{
		if(value instanceof Folder)
		{
			TaskManager.preShowDialog();
			new FolderPropertiesDialog(SW.get(), (Folder)value, false);
			TaskManager.postShowDialog();
			
			if(this instanceof SnippetPage)
			{
				SW.get().getApp().getGameCenter().getLibrary().refreshFolders();
			}
			
			return;
		}
		
		Workspace w = SW.get().getWorkspace();
		w.openResource((AbstractResource) value, isNew);
	}
	
	/**
	 * The dialog is given the value cast to AbstractResource.
	 */
	public void rename(final Object value)
	{
		TaskManager.preShowDialog();
		new RenameResourceDialog(SW.get(), (AbstractResource)value);
		TaskManager.postShowDialog();
	}
	
	public final void edit(Object value)
	{
		edit(value, false);
	}
	
	@Override
	public void create()
	{		
		SW.get().getApp().createNew(this);	
	}
	
	public abstract void create(Object value); 
	
	/**
	 * Works on the current selection, so a selection is required; nothingSelected disables the
	 * delete action for that reason. After a YES answer, a folder is removed and the page returns
	 * to the top level without any RemoveEvent. Any other resource is announced with a RemoveEvent
	 * broadcast to the workspace, and the first row is selected again. When the deleted resource
	 * was the default scene, the first scene in Util.sortBackward order becomes the new default.
	 */
	@Override
	public void delete()
	{		
		AbstractResource r = getSelectedValue();
		
		TaskManager.preShowDialog();
		if(UI.showYesNoPrompt(lang.get("globals.confirmdelete", new String[] { r.getName() }), 
				"", 
				lang.get("globals.remove"), 
				lang.get("globals.noremove")) == UI.Choice.YES)
		{
			TaskManager.postShowDialog();
			
			if(r instanceof Folder)
			{
				Game.getGame().getFolders().removeFolder((Folder)r);
				refreshFolder(null);
				selectFirst();
				return;
			}
			
			RemoveEvent evt = new RemoveEvent(r);
			SW.get().getWorkspace().broadcastEvent(evt);
			
			//Auto-select first value and update button states
			//TODO: Heavy-handed. Should track currently selected value and pick the next/previous.
			
			selectFirst();
			
			//Deleted the default scene; pick another one as default
			if(this instanceof ScenePage && r.getID() == Game.getGame().getDefaultScene())
			{
				Iterator iterator = Util.sortBackward(Game.getGame().getScenes()).iterator();
				
				if(iterator.hasNext())
				{
					AbstractResource scene = (AbstractResource) iterator.next();
					Game.getGame().setDefaultScene(scene.getID());
					repaint();
					return;
				}
			}
		}
		
		TaskManager.postShowDialog();
	}
	
	/**
	 * -1 is the attach ID for a resource that is not an actor or scene event snippet.
	 */
	public void duplicate()
	{
		AbstractResource r = getSelectedValue();
		
		tryDuplicateResource(r, -1);
	}
	
	/**
	 * Copies a resource under a fresh ID and a unique localized name. If the formatted name N is
	 * taken, it tries "N 2", "N 3" and so on. Snippets get a class name and source file derived
	 * from the new ID or the attach target. Other resources also get their image or sound files
	 * copied per enabled scale. Non-event copies land in the current folder and are announced or
	 * selected.
	 */
	public void duplicate(AbstractResource r, int attachID)
	{
		if(r instanceof ISnippet)
		{
			ISnippet original = (ISnippet) r;
			ISnippet copy = original.copy();
			
			int ID = Game.getGame().getNextSnippetID();
			copy.setID(ID);
			
			String copyName = lang.get("library.menu.duplicate.name", new String[] { original.getName() });
			int i = 2;
			
			while(Game.getGame().getSnippetWithName(copyName) != null)
			{
				copyName = lang.get("library.menu.duplicate.name", new String[] { original.getName() }) + " " + i;
				i++;
			}
			
			copy.setName(copyName);
			
			// Event snippets are named after the actor or scene they belong to, so attachID must
			// be that owner's ID; scene event snippets also record the scene ID.
			if(copy.isAttachedActorEvent())
			{
				copy.setClassname("scripts.ActorEvents_" + attachID);
				copy.setName("ActorEvents_" + attachID);
			}
			
			else if(copy.isAttachedSceneEvent())
			{	
				copy.setClassname("scripts.SceneEvents_" + attachID);
				copy.setName("SceneEvents_" + attachID);
				copy.setSceneID(attachID);
			}
			
			else
			{
				// Ordinary snippets take their class name from the new ID, e.g. ID 42 gives
				// scripts.Design_42_42.
				copy.setClassname("scripts.Design_" + ID + "_" + ID);
			}
			
			try
			{
				File newLoc = new File(SnippetsWriter.getSourceLocation(Game.getGame(), copy));
				// The source file is copied from the original's location to the one computed for
				// the copy's new ID and class name.
				FileUtils.copyFile(new File(SnippetsWriter.getSourceLocation(Game.getGame(), original)), newLoc);
				
				// Design-mode snippets keep their design in XML, whose embedded IDs are remapped
				// to the new snippet ID.
				if(copy.isDesignMode())
				{
					Document doc = FileHelper.readXMLFromFile(newLoc);
					Element root = doc.getDocumentElement();
					
					ForgeDownloader.remapSnippetDesignID(ID, doc, root);
					
					FileHelper.writeXMLToFile(doc, newLoc);	
				}
			}
			
			catch(IOException ex)
			{
				// A failed file copy is logged, and the snippet is still registered below.
				log.error(ex.getMessage(), ex);
			}
			
			Game.getGame().getSnippetList().put(copy.getID(), copy);
			
			// Attached event snippets belong to their actor or scene, so they skip folder
			// placement, page refresh and the create event.
			if(!copy.isAttachedEvent() && getCurrentFolder() != null)
			{
				moveResource(copy, getCurrentFolder());
			}
			
			if(!copy.isAttachedEvent())
			{
				SW.get().getApp().getGameCenter().refreshPage(copy);
				
				//Refresh all counts, since the copy may apply to several groups of objects
				SW.get().getApp().getGameCenter().refreshSnippetCounts();
				
				CreateEvent evt = new CreateEvent(copy);
				SW.get().getWorkspace().broadcastEvent(evt);
			}
		}
		
		else
		{
			Resource original = (Resource) r;
			
			//NOTE: Instead of adding 'cast', maybe Resource should have
			//clone() that always returns a Resource object.
			@SuppressWarnings("unchecked")
			
			Resource copy = (Resource) original.copy();
			
			int mainID = Game.getGame().getNextResourceID();
			copy.setID(mainID);
			// Marked loaded because the copy is built in memory rather than read from disk.
			copy.markAsLoaded();
			
			String copyName = lang.get("library.menu.duplicate.name", new String[] { original.getName() });
			int i = 2;
			
			while(Game.getGame().getResources().hasResourceWithName(copyName))
			{
				copyName = lang.get("library.menu.duplicate.name", new String[] { original.getName() }) + " " + i;
				i++;
			}
			
			copy.setName(copyName);
			
			Game.getGame().addResource(copy);

			if(copy instanceof IActorType)
			{
				IActorType oldActor = (IActorType) r;
				IActorType actor = (IActorType) copy;
				
				// The sprite is copied as its own resource with its own ID, so the two actors
				// never share a sprite. resetAnimID is called on the copied sprite before it is
				// attached to the actor copy.
				EditableSprite sprite = actor.getSprite().copy();
				
				sprite.setID(Game.getGame().getNextResourceID());
				sprite.resetAnimID();
				sprite.markAsLoaded();
				actor.setSprite(sprite);
				Game.getGame().addResource(sprite);
				
				// Animation images are named "<spriteID>-<animID><scale suffix>.png"; each present
				// file of the old sprite is copied under the new sprite ID, and a failed scale is
				// logged without stopping the rest.
				for(EditableAnimation anim : oldActor.getSprite().getAnimations())
				{
					for(Game.Scale scale : Game.getGame().projectScales.getEnabledScales())
					{
						try
						{
							String folder = Locations.getCurrentGameLocation() + "resources";
							File oldFile = new File(folder + File.separator + oldActor.getSprite().getID() + "-" + anim.getID() + scale.getSuffix() + ".png");
							File newFile = new File(folder + File.separator + actor.getSprite().getID() + "-" + anim.getID() + scale.getSuffix() + ".png");
							
							if(oldFile.exists())
							{
								FileUtils.copyFile(oldFile, newFile);
							}
						}
						
						catch(IOException ex)
						{
							log.warn("Failed to copy scale " + scale + " for animation " + anim.getName() + ".", ex);							
						}
					}
				}
				
				// -1 means the actor has no event snippet. Otherwise the copy gets a new snippet
				// ID and the old event snippet is duplicated with the copy's ID as its attach
				// target.
				if(oldActor.getEventSnippetID() != -1)
				{
					actor.setEventSnippetID(Game.getGame().getNextSnippetID());
					
					ISnippet snippet = (ISnippet) Game.getGame().getSnippetList().get(oldActor.getEventSnippetID());
					
					duplicate(snippet, (int)copy.getID());
				}
				
				CreateEvent evt = new CreateEvent(actor);
				SW.get().getWorkspace().broadcastEvent(evt);
			}
				
			if(copy instanceof EditableTileset)
			{
				EditableTileset oldTileset = (EditableTileset) r;
				EditableTileset tileset = (EditableTileset) copy;
				
				// Copies the tileset sheet "<id><suffix>.png" for each enabled scale, plus
				// "<id>-<tileID><suffix>.png" for tiles with more than one frame or marked
				// autotile.
				for(Game.Scale scale : Game.getGame().projectScales.getEnabledScales())
				{
					try
					{						
						String folder = Locations.getCurrentGameLocation() + "resources";
						File oldFile = new File(folder + File.separator + oldTileset.getID() + scale.getSuffix() + ".png");
						File newFile = new File(folder + File.separator + tileset.getID() + scale.getSuffix() + ".png");
						
						if(oldFile.exists())
						{
							FileUtils.copyFile(oldFile, newFile);
						}
						
						for(EditableTile tile : oldTileset.getTiles())
						{
							if(tile.getAnimation().getNumFrames() > 1 || tile.isAutotile())
							{
								oldFile = new File(folder + File.separator + oldTileset.getID() + "-" + tile.getID() + scale.getSuffix() + ".png");
								newFile = new File(folder + File.separator + tileset.getID() + "-" + tile.getID() + scale.getSuffix() + ".png");
								
								if(oldFile.exists())
								{
									FileUtils.copyFile(oldFile, newFile);
								}
							}
						}
					}
					
					catch(IOException ex)
					{
						log.warn("Failed to copy scale " + scale + " for tile.", ex);							
					}
				}
			}
			
			if(copy instanceof EditableBackground)
			{
				EditableBackground oldBackground = (EditableBackground) r;
				EditableBackground background = (EditableBackground) copy;
				
				EditableAnimation backAnim = oldBackground.getAnimation();
				
				for(Game.Scale scale : Game.getGame().projectScales.getEnabledScales())
				{
					for(int frame = 0; frame < backAnim.getNumFrames(); frame++) 
					{
						try
						{
							String folder = Locations.getCurrentGameLocation() + "resources";
							File oldFile = new File(folder + File.separator + oldBackground.getID() + "-" + frame + scale.getSuffix() + ".png");
							File newFile = new File(folder + File.separator + background.getID() + "-" + frame + scale.getSuffix() + ".png");
							
							if(oldFile.exists())
							{
								FileUtils.copyFile(oldFile, newFile);
							}
						}
						
						catch(IOException ex)
						{
							log.warn("Failed to copy scale " + scale + " for background.", ex);							
						}
					}
				}
				
				((EditableBackground) copy).markDiskAsClean();
				((EditableBackground) copy).markCacheAsClean();
			}
			
			// The original's .mp3 and .ogg files, looked up by the original's ID, are loaded into
			// the copy, which is then marked so its bytes get written; a read failure is logged.
			if(copy instanceof ISoundClip)
			{
				try
				{
					String url = Locations.getCurrentGameLocation() + "resources" + File.separator + r.getID() + ".mp3";
					File file = new File(url);
					
					if(file.exists())
					{
						byte[] bytes = FileUtils.readFileToByteArray(file);
						((ISoundClip)copy).setBytesMP3(bytes);
					}
					
					url = Locations.getCurrentGameLocation() + "resources" + File.separator + r.getID() + ".ogg";
					file = new File(url);
					
					if(file.exists())
					{
						byte[] bytes = FileUtils.readFileToByteArray(file);
						((ISoundClip)copy).setBytesOGG(bytes);
					}
					
					((ISoundClip)copy).markAsMustWrite();
				}
				
				catch(IOException e)
				{
					log.error(e.getMessage(), e);
				}
			}
			
			if(getCurrentFolder() != null)
			{
				moveResource(copy, getCurrentFolder());
			}
			
			SW.get().getApp().getGameCenter().refreshPage(copy);
			list.setSelectedValue(copy, true);
		}
	}
	
	/**
	 * Duplication copies on-disk files, so unsaved edits would be missing from the copy. Scenes
	 * always go through a save first. Other resources save first only when their open document is
	 * new or dirty, and are otherwise duplicated at once. Without autosave the user is asked; a NO
	 * answer cancels the duplication.
	 */
	public void tryDuplicateResource(AbstractResource r, final int attachID)
	{
		boolean save = Session.instance().fetchBool("prefs.autosave");
		
		if(r instanceof SceneModel)
		{
			if(!save)
			{
				if(UI.showYesNoPrompt(lang.get("globals.asksavegame"), 
					lang.get("globals.confirmduplicate.scene"),
					lang.get("globals.confirmduplicate.agree"), 
					lang.get("globals.confirmduplicate.disagree")) == UI.Choice.YES)
				{
					save = true;
				}
			}
	
			if(save)
			{
				SW.get().getApp().saveGame(new MyCallback(SW.get().getApp(), r, attachID));
			}
		}
		
		else if(SW.get().getWorkspace().getDocumentForResource(r) != null && 
			(SW.get().getWorkspace().getDocumentForResource(r).isNew() || 
				SW.get().getWorkspace().getDocumentForResource(r).isDirty()))
		{
			if(!save)
			{
				if(UI.showYesNoPrompt(lang.get("globals.asksavegame"), 
					lang.get("globals.confirmduplicate.resource"),
					lang.get("globals.confirmduplicate.agree"), 
					lang.get("globals.confirmduplicate.disagree")) == UI.Choice.YES)
				{
					save = true;
				}
			}
	
			if(save)
			{
				SW.get().getApp().saveGame(new MyCallback(SW.get().getApp(), r, attachID));
			}
		}
		
		else
		{
			duplicate(r, attachID);
		}
	}
	
	/**
	 * Work deferred until a save finishes. The flags pick the mode: duplicating, exporting, or
	 * neither, which means sharing. r is the resource acted on, and loc is an export target path,
	 * null for a file chooser.
	 */
	private final class MyCallback extends AppCallback
	{
		private AbstractResource r;
		private final boolean exporting;
		private final boolean duplicating;
		private String loc;
		
		public MyCallback(App app, AbstractResource r, boolean exporting, boolean duplicating, String loc)
		{
			super(app);
			this.r = r;
			this.exporting = exporting;
			this.duplicating = duplicating;
			this.loc = loc;
		}
		
		/**
		 * Duplication form; loc stays null.
		 */
		public MyCallback(App app, AbstractResource r, int attachID)
		{
			super(app);
			this.r = r;
			this.exporting = false;
			this.duplicating = true;
		}
		
		@Override
		public void callWhenDone(boolean status)
		{
			// On a pack page the pack itself replaces r, so any mode there acts on the pack rather
			// than the selected row.
			if(AbstractPage.this instanceof PackPage)
			{
				r = ((PackPage) AbstractPage.this).getPack();
			}
			
			//Scenes are duplicated by copying their data and header files
			if(duplicating && r instanceof SceneModel)
			{
				SceneModel original = (SceneModel) r;
				SceneModel copy = (SceneModel) original.copy();
				
				copy.setID(ScenePropertiesPanel.nextSceneID(Game.getGame()));
				
				copy.setEventSnippetID(Game.getGame().getNextSnippetID());
				
				String copyName = lang.get("library.menu.duplicate.name", new String[] { original.getName() });
				int i = 2;
				
				while(Game.getGame().getSceneByName(copyName) != null)
				{
					copyName = lang.get("library.menu.duplicate.name", new String[] { original.getName() }) + " " + i;
					i++;
				}
				
				copy.setName(copyName);
				
				if(original.getEventSnippetID() != -1)
				{
					duplicate((AbstractResource) Game.getGame().getSnippetList().get(original.getEventSnippetID()), copy.getID());
				}

				try
				{
					String prefix = Locations.getCurrentGameLocation();
					
					File newLoc = new File(prefix + Locations.getSceneDataLocation(copy.getID()));
					String newTempLoc = Locations.getTempGameLocation() + "/" + Locations.getSceneDataLocation(copy.getID());
					
					FileUtils.copyFile(new File(prefix +  Locations.getSceneDataLocation(original.getID())), newLoc);
					FileUtils.copyFile(newLoc, new File(newTempLoc));
					
					newLoc = new File(prefix + Locations.getSceneHeaderLocation(copy.getID()));
					newTempLoc = Locations.getTempGameLocation() + "/" + Locations.getSceneHeaderLocation(copy.getID());
					FileUtils.copyFile(new File(prefix +  Locations.getSceneHeaderLocation(((SceneModel)r).getID())), newLoc);
					FileUtils.copyFile(newLoc, new File(newTempLoc));
					
					Document doc = FileHelper.readXMLFromFile(newLoc);
					Element el = doc.getDocumentElement();
					
					el.setAttribute("id", String.valueOf(copy.getID()));
					el.setAttribute("name", copy.getName());
					el.setAttribute("eventsnippetid", String.valueOf(copy.getEventSnippetID()));
					
					FileHelper.writeXMLToFile(doc, newLoc);	
				}
				
				catch(IOException ex)
				{
					log.error(ex.getMessage(), ex);
				}
				
				Game.getGame().getSceneMap().put(copy.getID(), copy);
				
				if(getCurrentFolder() != null)
				{
					moveResource(copy, getCurrentFolder());
				}
				
				SW.get().getApp().getGameCenter().refreshPage(copy);
				SW.get().getApp().getGameCenter().refreshCounts();
				
				CreateEvent evt = new CreateEvent(copy);
				SW.get().getWorkspace().broadcastEvent(evt);
			}
			
			else if(duplicating)
			{
				duplicate(r, -1);
			}
			
			else if(exporting)
			{
				File file = null;
				
				// With no preset path the user picks a file, suggested as "<name>.png"; a
				// cancelled chooser (null) ends the export quietly.
				if(loc == null)
				{
					file = UI.showSaveFileChooser(r.getName() + ".png");
				}
				
				else
				{
					file = new File(loc);
				}
				
				if(file != null)
				{
					// Ensures the target file name ends with .png before exporting.
					file = FileHelper.ensureFileEndsWith(file, ".png");
					
					ResourceImporter.exportResource(r, file);
					
					// A user-chosen file gets the generic finish message; a preset path is the
					// library case from addToLibrary and gets its own message.
					if(loc == null)
					{
						MessageDialog.showGenericDialog(lang.get("share.finish.title"), 
							lang.get("export.finish.msg", new String[] {r.getName(), file.getName()}));
					}
					
					else
					{
						MessageDialog.showGenericDialog(lang.get("export.library.finish.title"), 
							lang.get("export.library.finish.msg", new String[] {r.getName()}));
					}
					
					if(Session.instance().fetchBool("prefs.exportpopup"))
					{
						FileHelper.revealInExplorer(file.getAbsolutePath());
					}
				}
			}
			
			else if(r instanceof IActorType)
			{
				shareActor((IActorType) r, false);
			}
			
			else if(r instanceof Pack)
			{
				sharePack((Pack) r, false);
			}
			
			else if(r instanceof ISnippet)
			{
				shareSnippet((ISnippet) r, false);
			}
			
			else
			{
				shareGeneric(r, false);
			}
		}
	}
	
	public void export()
	{
		export(getSelectedValue());
	}
	
	/**
	 * Exports the selected snippet as a .png into the pre-shipped library. Category choices are
	 * the library's subdirectories, skipping names starting with "." or ending in ".txt". The
	 * target is "<category>/<Scene or Actor>/<snippet name>.png". An existing file is replaced
	 * only after a YES answer, and the export runs through MyCallback after a save.
	 */
	public void addToLibrary()
	{
		if (UI.showYesNoPrompt(lang.get("globals.asksavegame"), 
			lang.get("globals.confirmaddtolib"),
			lang.get("globals.confirmaddtolib.agree"), 
			lang.get("globals.confirmaddtolib.disagree")) == UI.Choice.YES)
		{
			ISnippet s = (ISnippet)getSelectedValue();
			String type = (s.isScene() ? "Scene" : "Actor");
			
			List<String> categories = new ArrayList<String>();
			for (File f : FileHelper.listDirs(new File(Locations.getPreShippedLibraryLocation())))
			{
				if (!f.getName().startsWith(".") && !f.getName().endsWith(".txt")) 
				{
					categories.add(f.getName());
				}
			}
			
			String[] categoriesArr = categories.toArray(new String[categories.size()]);
	
			String category = (String)JOptionPane.showInputDialog(SW.get(), lang.get("library.global.addsnippet.category"), lang.get("library.global.addsnippet.category"),
				JOptionPane.QUESTION_MESSAGE, null, categoriesArr, categoriesArr[0]);
			
			// A null choice means the input dialog was cancelled.
			if (category == null)
			{
				return;
			}
			
			String loc = Locations.getPreShippedLibraryLocation() + "/" + category + "/" + type + "/" + s.getName() + ".png";
			
			if (!new File(loc).exists() || UI.showYesNoPrompt(lang.get("library.global.addsnippet.warn"), 
				lang.get("library.global.addsnippet.warn.i", new String[] { s.getName() }),
				lang.get("library.global.addsnippet.replace"), 
				lang.get("library.global.addsnippet.noreplace")) == UI.Choice.YES)
			{
				SW.get().getApp().saveGame(new MyCallback(SW.get().getApp(), getSelectedValue(), true, false, loc));
			}
		}
	}
	
	/**
	 * With autosave the game is saved and the export follows; otherwise the user is asked, and a
	 * NO answer exports nothing.
	 */
	public void export(AbstractResource r)
	{
		if(Session.instance().fetchBool("prefs.autosave"))
		{
			SW.get().getApp().saveGame(new MyCallback(SW.get().getApp(), r, true, false, null));
		}
		
		else
		{
			if(UI.showYesNoPrompt(lang.get("globals.asksavegame"), 
					lang.get("globals.confirmexport.resource"),
					lang.get("globals.confirmexport.save"), 
					lang.get("globals.confirmexport.nosave")) == UI.Choice.YES)
			{			
				SW.get().getApp().saveGame(new MyCallback(SW.get().getApp(), r, true, false, null));
			}
		}
	}
	
	public void share()
	{
		share(getSelectedValue());
	}
	
	/**
	 * Same flow as export, with both mode flags false so the callback shares.
	 */
	public void share(AbstractResource r)
	{
		if(Session.instance().fetchBool("prefs.autosave"))
		{
			SW.get().getApp().saveGame(new MyCallback(SW.get().getApp(), r, false, false, null));
		}
		
		else
		{
			if(UI.showYesNoPrompt(lang.get("globals.asksavegame"), 
					lang.get("globals.confirmshare.resource"),
					lang.get("globals.confirmshare.agree"), 
					lang.get("globals.confirmshare.disagree")) == UI.Choice.YES)
			{			
				SW.get().getApp().saveGame(new MyCallback(SW.get().getApp(), r, false, false, null));
			}
		}
	}
	
	/**
	 * With transferringFile the share task runs synchronously on the calling thread and its files
	 * are returned. Otherwise the task is handed to the task manager and null is returned.
	 * Snippets are shared with no dependencies.
	 */
	public static List<File> shareSnippet(ISnippet snippet, boolean transferringFile)
	{
		AbstractResource[] depends = new AbstractResource[]{};
		
		if(transferringFile)
		{
			CompositeShareTask t = new CompositeShareTask(snippet, depends, new AbstractResource[0], transferringFile);
			t.doInBackground();
			return t.getFilesToTransfer();
		}
		
		SW.get().getApp().getTaskManager().run(
			new CompositeShareTask(snippet, depends, new AbstractResource[0], transferringFile));
		
		return null;
	}
	
	/**
	 * Two passes put the pack's non-actor resources first in depends and its actors after, e.g.
	 * [background B, actor A]. Snippets used by the actors are collected without duplicates,
	 * followed by the pack's own snippets. For actor A using S1 and S2 with pack snippets S2 and
	 * S3, snippetDepends is [S1, S2, S3].
	 */
	public static List<File> sharePack(Pack pack, boolean transferringFile)
	{
		ArrayList<AbstractResource> depends = new ArrayList<AbstractResource>();
		ArrayList<AbstractResource> snippetDepends = new ArrayList<AbstractResource>();
		
		for(int ID : pack.getResourceList())
		{
			AbstractResource resource = Game.getGame().getResource(ID);
			
			if(resource instanceof IActorType)
			{
				continue;
			}
			
			depends.add(resource);
		}
		
		for(int ID : pack.getResourceList())
		{
			AbstractResource resource = Game.getGame().getResource(ID);
			
			if(resource instanceof IActorType)
			{
				depends.add(resource);
				IActorType actor = (IActorType) resource;
				
				for(SnippetInstance inst : actor.getSnippets().values())
				{
					ISnippet theSnippet = inst.getSnippet();
					
					if(!snippetDepends.contains(theSnippet))
					{
						snippetDepends.add(theSnippet);
					}
				}
			}
		}
		
		for(int ID : pack.getSnippetList())
		{
			ISnippet theSnippet = (ISnippet) Game.getGame().getSnippetList().get(ID);
			
			if(!snippetDepends.contains(theSnippet))
			{
				snippetDepends.add(theSnippet);
			}
		}
		
		if(transferringFile)
		{
			CompositeShareTask t = new CompositeShareTask(pack, 
				depends.toArray(new AbstractResource[depends.size()]), 
				snippetDepends.toArray(new AbstractResource[snippetDepends.size()]), 
				transferringFile);
			
			t.doInBackground();
			
			return t.getFilesToTransfer();
		}
		
		SW.get().getApp().getTaskManager().run(
			new CompositeShareTask(pack, 
				depends.toArray(new AbstractResource[depends.size()]), 
				snippetDepends.toArray(new AbstractResource[snippetDepends.size()]), 
				transferringFile));
		
		return null;
	}
	
	/**
	 * The dependency array has one slot per snippet instance on the actor, filled in the map's
	 * iteration order; a snippet used by two instances appears twice.
	 */
	public static List<File> shareActor(IActorType actor, boolean transferringFile)
	{
		AbstractResource[] depends = new AbstractResource[actor.getSnippets().size()];
		
		int counter = 0;
		for(SnippetInstance inst : actor.getSnippets().values())
		{
			depends[counter] = inst.getSnippet();
			counter++;
		}
		
		if(transferringFile)
		{
			CompositeShareTask t = new CompositeShareTask(actor, depends, new AbstractResource[0], transferringFile);
			t.doInBackground();
			return t.getFilesToTransfer();
		}
		
		SW.get().getApp().getTaskManager().run(
			new CompositeShareTask(actor, depends, new AbstractResource[0], transferringFile));
		
		return null;
	}
	
	/**
	 * Returns the single file produced when transferring, otherwise queues the task and returns
	 * null.
	 */
	public static File shareGeneric(AbstractResource r, boolean transferringFile)
	{
		if(transferringFile)
		{
			ShareTask t = new ShareTask(r, false, null, null, null, -1, false, transferringFile);
			t.doInBackground();
			return t.getFileToTransfer();
		}
		
		SW.get().getApp().getTaskManager().run(new ShareTask(r, false, null, null, null, -1, false, transferringFile));
		
		return null;
	}
	
	/**
	 * No-op hook; pages that support a default item override it.
	 */
	public void markDefault(){}
	
	/**
	 * Enables the per-item actions. Create folder stays tied to being at the top level. Share and
	 * export are turned off again when the selection is a folder, and are left untouched on scene
	 * pages.
	 */
	public void somethingSelected()
	{
		edit.setEnabled(true);
		rename.setEnabled(true);
		create.setEnabled(true);
		delete.setEnabled(true);
		createFolder.setEnabled(getCurrentFolder() == null);
		
		//Could just be null so I check.
		if(markDefault != null) markDefault.setEnabled(true);

		//Share is not offered for scenes
		if(share != null && !(this instanceof ScenePage))
		{
			share.setEnabled(true);
			AbstractResource r = getSelectedValue();
			
			if(r instanceof Folder)
			{
				share.setEnabled(false);
			}
		}
		
		//Export is not offered for scenes
		if(export != null && !(this instanceof ScenePage))
		{
			export.setEnabled(true);
			AbstractResource r = getSelectedValue();
			
			if(r instanceof Folder)
			{
				export.setEnabled(false);
			}
		}
	}

	/**
	 * Create and create folder are left as they are, so an empty page can still make its first
	 * item.
	 */
	public void nothingSelected()
	{
		edit.setEnabled(false);
		rename.setEnabled(false);
		delete.setEnabled(false);
		
		if(markDefault != null) markDefault.setEnabled(false);
		if(share != null) share.setEnabled(false);
		if(export != null) export.setEnabled(false);
	}
	
	/**
	 * Selecting row 0 fires valueChanged where the page listens to its list, which updates the
	 * buttons; an empty or missing list disables the per-item actions directly.
	 */
	public void selectFirst()
	{		
		if(list != null && list.getModel().getSize() > 0)
		{
			list.setSelectedIndex(0);
		}
		
		else
		{
			nothingSelected();
		}
	}
	
	/**
	 * Restores the page's own model if the list was switched to another one. A null name returns
	 * to the top level; otherwise the first folder of this type with that name is opened. Nothing
	 * happens when that folder is already current or no folder matches.
	 */
	public void selectFolderByName(String name)
	{
		if (listModel != list.getModel())
		{
			list.setModel(listModel);
		}
		
		if (name == null)
		{
			refreshFolder(null);
			return;
		}
		
		for(Folder f : getFolders().values())
		{
			if (f.getName().equals(name) && currentFolder != f)
			{
				pickedItem(f);
				return;
			}
		}
	}
	
	/**
	 * No-op hook for pages that show counters.
	 */
	public void refreshCounts()
	{
		
	}
	
	public abstract void dropImage(BufferedImage image, Element target, boolean isNew);
	
	public AbstractList<T> getList()
	{
		return list;
	}
	
	/**
	 * Library entries are Files; they map to the game snippet named after the file's base name,
	 * e.g. "Jump.png" to the snippet "Jump", or null when the game has no such snippet.
	 */
	@SuppressWarnings("unchecked")
	public AbstractResource getSelectedValue()
	{
		if (list.getSelectedValue() instanceof File)
		{
			return Game.getGame().getSnippetWithName(FilenameUtils.getBaseName(((File)list.getSelectedValue()).getName()));
		}
		else
		{
			return (AbstractResource)list.getSelectedValue();
		}
	}
	
	@SuppressWarnings("unchecked")
	public AbstractListModel<T> getListModel()
	{
		return (AbstractListModel<T>) listModel;
	}

	/**
	 * The "all" item restores the page's own model and returns to the top level; any other item is
	 * treated as a folder name.
	 */
	@Override
	public void sourceListItemSelected(SourceListItem item)
	{
		if (item == allItem)
		{
			if (listModel != list.getModel())
			{
				list.setModel(listModel);
			}
			refreshFolder(null);
		}
		else if (item != null)
		{
			selectFolderByName(item.getText());
		}
	}

	@Override
	public void sourceListItemClicked(SourceListItem item, Button button, int clickCount) 
	{
	}

	@Override
	public void sourceListCategoryClicked(SourceListCategory category, Button button, int clickCount) 
	{
	}

	/**
	 * True only in chooser mode while the "all" item, the first in the top category, is selected.
	 */
	public boolean selectedAll()
	{
		return (sourceList != null && sourceList.getSelectedItem() == topCategory.getItems().get(0));
	}
}
