/*
 * Hosts every editor tab of the application in a JIDE DocumentPane and keeps the bookkeeping
 * behind those tabs: which CalleraDocs are open, snapshot copies used to revert unsaved edits, and
 * file deletions queued for removed resources. openResource either activates an existing tab or
 * asks the App to load the resource, and the App then calls finishOpenResource to build the editor
 * and add a tab named by resource name plus ID. Closing is driven by the DocumentComponentListener
 * callbacks: documentComponentClosing decides whether to save, revert or discard, and
 * documentComponentClosed releases the editor. The forceClose flag, set around internal closes,
 * skips the save prompt. onDeleteResource unlinks a deleted resource from folders, packs, the
 * game, snippet variables and open editors, and queues its files for removeDeletedResources.
 */
package callera.sw.app.doc;

import com.jidesoft.document.DocumentComponent;
import com.jidesoft.document.DocumentComponentEvent;
import com.jidesoft.document.DocumentComponentListener;
import com.jidesoft.document.DocumentPane;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JMenu;

import org.apache.log4j.Logger;

import callera.core.engine.actor.IActorType;
import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.IVariable;
import callera.core.engine.snippet.SnippetInstance;
import callera.core.engine.sound.ISoundClip;
import callera.core.lib.AbstractResource;
import callera.core.lib.Atlas;
import callera.core.lib.AtlasResource;
import callera.core.lib.Folder;
import callera.core.lib.Game;
import callera.core.lib.Pack;
import callera.core.lib.Resource;
import callera.core.lib.io.read.SceneReader;
import callera.core.lib.scene.SceneModel;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.actions.Actions;
import callera.sw.app.App;
import callera.sw.app.TaskManager;
import callera.sw.app.callbacks.AppCallback;
import callera.sw.app.center.GameCenter;
import callera.sw.app.notice.CreateEvent;
import callera.sw.app.notice.Event;
import callera.sw.app.notice.GroupEvent;
import callera.sw.app.notice.RemoveEvent;
import callera.sw.data.EditableBackground;
import callera.sw.data.EditableFont;
import callera.sw.data.EditableSprite;
import callera.sw.data.EditableTileset;
import callera.sw.editors.actor.ActorEditor;
import callera.sw.editors.actor.ActorTab;
import callera.sw.editors.background.BackgroundEditor;
import callera.sw.editors.background.BackgroundTab;
import callera.sw.editors.font.FontEditor;
import callera.sw.editors.font.FontTab;
import callera.sw.editors.scene.SceneEditor;
import callera.sw.editors.scene.SceneTab;
import callera.sw.editors.scene.Tools;
import callera.sw.editors.snippet.SnippetDesignEditor;
import callera.sw.editors.snippet.SnippetDesignTab;
import callera.sw.editors.snippet.code.SnippetCodeEditor;
import callera.sw.editors.snippet.code.SnippetCodeTab;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.editors.snippet.designer.SnippetDesigner;
import callera.sw.editors.sound.SoundEditor;
import callera.sw.editors.sound.SoundTab;
import callera.sw.editors.tileset.TilesetEditor;
import callera.sw.editors.tileset.TilesetTab;
import callera.sw.io.write.resource.SnippetsWriter;
import callera.sw.lnf.AluminumJideTabbedPaneUI;
import callera.sw.lnf.TabColorProvider;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;
import callera.sw.util.UI;
import callera.sw.util.Util;

/**
 * Represents the space where all shown tabs are contained. Provides methods to quickly
 * interact with the tabs.
 */

public final class Workspace extends DocumentPane implements DocumentComponentListener
{
    private static final Logger log = Logger.getLogger(Workspace.class);
    
    private static final LanguagePack lang = LanguagePack.get();
    
    //------------------------------------------------------------------------
    // Data types / statics / etc.
    //------------------------------------------------------------------------
    
    /**
     * Provides color information to the docking background.
     */
    
    public static final class WorkspaceTabColorProvider extends TabColorProvider
    {
        /**
         * Keyed by the exact runtime class of the tab component, so a subclass of a listed tab
         * class gets no entry and is drawn with a null colour, the same as GameCenter, which is
         * listed with null.
         */
        private final HashMap<Class<?>, Color> tabColorMap;
        /**
         * The pane whose tabs are coloured; getColor asks it for the component at a tab index, so
         * the provider only gives correct colours for the pane it was built with.
         */
        private final JideTabbedPane tabPane;
        
        /**
         * Each tabbed pane the customizer sets up with coloured tabs gets its own provider bound
         * to that pane.
         */
        public WorkspaceTabColorProvider(JideTabbedPane tabPane)
        {
            this.tabPane = tabPane;
            
            tabColorMap = new HashMap<Class<?>, Color>();
            tabColorMap.put(GameCenter.class, null);
            tabColorMap.put(ActorTab.class, new Color(0x59a2c0));
            tabColorMap.put(BackgroundTab.class, new Color(0x9c7fac));
            tabColorMap.put(FontTab.class, new Color(0xbfbfbf));
            tabColorMap.put(SceneTab.class, new Color(0x779055));
            tabColorMap.put(SnippetCodeTab.class, new Color(0xca9a61));
            tabColorMap.put(SnippetDesignTab.class, new Color(0xca9a61));
            tabColorMap.put(SoundTab.class, new Color(0x576ca5));
            tabColorMap.put(TilesetTab.class, new Color(0xc77588));
        }
        
        @Override
        public float getGradient()
        {
            // A fixed ratio handed to the tab UI for every tab; it doesn't vary with the index or
            // the selection.
            return 0.80f;
        }
        
        @Override
        public Color getColor(int tabIndex, boolean isSelected)
        {
            // The selected tab takes the theme colour whatever its editor type, so the per-type
            // colours only show on tabs that aren't selected.
            if (isSelected)
            {
                return Theme.COMMAND_BAR_START;
            }
            
            // getComponentAt fails for an index outside the pane's tab range, so callers must pass
            // a valid index.
            Component c = tabPane.getComponentAt(tabIndex);
            return tabColorMap.get(c.getClass());
        }
    }
    
    /**
     * Provides color information to the docking text label.
     */
    
    private final JideTabbedPane.ColorProvider textColorProvider = new JideTabbedPane.ColorProvider()
    {
        @Override
        public float getGradientRatio(int index)
        {
            // A ratio of zero means the label text gets no gradient.
            return 0f;
        }
        
        @Override
        public Color getForegroundAt(int index)
        {
            // Reads the workspace's tabPane field, which the customizer sets only when coloured
            // tabs are on; this provider is installed in that same branch, so it only runs after
            // the field has been set.
            if (tabPane.getSelectedIndex() == index)
            {
                return Theme.TEXT_COLOR;
            }
            
            return Color.BLACK;
        }
        
        @Override
        public Color getBackgroundAt(int index)
        {
            // Returning null leaves the tab background to the tab colour provider installed on the
            // UI.
            return null;
        }
    };
    
    //------------------------------------------------------------------------
    // Misc
    //------------------------------------------------------------------------
    
    private JideTabbedPane tabPane;
    /**
     * Set together with tabPane inside the customizer, so both stay null when coloured tabs are
     * off. Each newly customised pane overwrites both fields, so they describe the most recently
     * set-up pane.
     */
    private WorkspaceTabColorProvider tabColorProvider;
    
    public JideTabbedPane getTabPane()
    {
        return tabPane;
    }
    
    /**
     * Returns null when the session has coloured tabs turned off.
     */
    public WorkspaceTabColorProvider getTabColorProvider()
    {
        return tabColorProvider;
    }
    
    //------------------------------------------------------------------------
    // Data
    //------------------------------------------------------------------------
    
    /**
     * Set of the documents that are currently open.
     */
    private final HashSet<CalleraDoc> openedDocuments;
    
    /**
     * Map of IDs to a working copy of the resource. Keeps track of the working copies
     * of various resources so that when 'Close without Saving' is pressed, they can be
     * changed back.
     */
    private final HashMap<Integer, AbstractResource> workingCopies;
    /**
     * Keyed by snippet ID, holding a copy of each snippet taken when its document (or the scene or
     * actor type that contains it) was opened; undoSnippetChanges copies it back when the user
     * discards changes.
     */
    private final HashMap<Integer, AbstractResource> workingSnippets;
    /**
     * An ID is only stored when the snippet had user data at preload time, so a missing key makes
     * undoSnippetChanges pass null to setUserData.
     */
    private final HashMap<Integer, String> workingSources; //snippet source to restore when changes are undone
    
    private final App app;
    
    //------------------------------------------------------------------------
    // Initialization
    //------------------------------------------------------------------------
    
    /**
     * Creates a new workspace for the application. Also initializes
     * the necessary data structures.
     */
    public Workspace(App app)
    {
        // The collections are created before the customizer is registered, because the
        // middle-click handler it adds calls closeCurrentDocument, which relies on them.
        super();
        openedDocuments = new HashSet<CalleraDoc>();
        workingCopies = new HashMap<Integer, AbstractResource>();
        workingSnippets = new HashMap<Integer, AbstractResource>();
        workingSources = new HashMap<Integer, String>();
        this.app = app;
        
        //Docking support
        setGroupsAllowed(true);
        
        //Tab appearance and middle-click closing
        setTabbedPaneCustomizer(new TabbedPaneCustomizer()
        {
            @Override
            public void customize(final JideTabbedPane tabbedPane)
            {
                tabbedPane.setOpaque(false);
                tabbedPane.setBackground(Theme.EDITOR_BG_COLOR);
                tabbedPane.setBoldActiveTab(true);
                tabbedPane.setShowTabButtons(true);
                tabbedPane.setShowCloseButton(true);
                tabbedPane.setHideOneTab(false);
                tabbedPane.setUseDefaultShowCloseButtonOnTab(false);
                tabbedPane.setShowCloseButtonOnTab(true);
                tabbedPane.setBorder(BorderFactory.createEmptyBorder());
                
                // The session flags are read each time a tabbed pane is customised, so a pane
                // created after a flag changes picks up the new setting.
                if (Session.instance().coloredTabs())
                {
                    // The cast below requires the pane's UI to be an AluminumJideTabbedPaneUI; any
                    // other tab UI makes this branch throw ClassCastException.
                    tabPane = tabbedPane;
                    tabColorProvider = new WorkspaceTabColorProvider(tabPane);
                    ((AluminumJideTabbedPaneUI)tabbedPane.getUI()).setTabColorProvider(tabColorProvider);
                    tabbedPane.setTabColorProvider(textColorProvider);
                }
                
                if (Session.instance().fixedWidthTabs())
                {
                    //Fixed-size tabs
                    tabbedPane.setTabResizeMode(3);
                }
                
                // With groups allowed the DocumentPane can create several tabbed panes, and each
                // one gets its own middle-click listener here.
                tabbedPane.addMouseListener(new MouseAdapter()
                {
                	public void mousePressed(MouseEvent e)
                	{
                		// BUTTON2 is the middle mouse button. The tab under the pointer is
                		// selected first because closeCurrentDocument acts on the active document,
                		// not on the clicked one.
                		if(e.getButton() == MouseEvent.BUTTON2)
	                    {
                            int tabIndex = tabbedPane.indexAtLocation(e.getX(), e.getY());
	                        // indexAtLocation returns -1 when the click lands outside any tab,
	                        // such as on empty tab-strip space, and then nothing is closed.
	                        if(tabIndex != -1)
		                    {
		                    	tabbedPane.setSelectedIndex(tabIndex);
		                    	closeCurrentDocument();
		                    }
	                    }
                	}
                });
            }
        });
        
        // Assigned here rather than at its declaration further down; as a final field it must be
        // set once in the constructor.
        toDelete = new HashSet<ResourceStub>();
        
        setBorder(BorderFactory.createEmptyBorder());
        
        setOpaque(true);
        setBackground(Theme.APP_COLOR);
    }
    
    /**
     * Clears the data-structures and resets the window.
     */
    public void reset()
    {
        log.debug("Resetting workspace.");
        
        // Only the bookkeeping is cleared; the tabs themselves stay open, and the forceClose flag
        // is left as it is.
        openedDocuments.clear();
        workingCopies.clear();
        workingSnippets.clear();
        workingSources.clear();
        // Clearing toDelete drops any queued file removals, so files of resources deleted before
        // the reset are not removed by a later removeDeletedResources.
        toDelete.clear();
    }
    
    /**
     * When true, documentComponentClosing returns at once, so a document closes with no save
     * prompt, no revert and no atlas marking. Internal closes set it just before
     * closeSingleDocument and clear it right after.
     */
    private boolean forceClose = false;
    public void setForceClose(boolean forceClose)
    {
        this.forceClose = forceClose;
    }
    
    //------------------------------------------------------------------------
    // Tab Opening / Closing
    //------------------------------------------------------------------------
    
    /**
     * Creates a new tab for the workspace.
     */
    public void addNormalTab(JComponent c, String name, int ID)
    {
        // Normal tabs register this workspace as their listener, which is what routes their
        // closing through the save/revert logic below.
        addTabImpl(c, name, ID, true, true);
    }
    
    /**
     * Creates a new tab for the workspace that cannot be closed by the user.
     * This is mainly used for the GameCenter and Welcome pages, both of which
     * need to be open at all times.
     */
    public void addUncloseableTab(JComponent c, String name)
    {
        // An ID of -1 makes the document name just the title, which is what isNotAllowedToClose
        // compares against to refuse closing these tabs.
        addTabImpl(c, name, -1, true, false);
    }
    
    private void addTabImpl(JComponent c, String name, int ID, boolean listen, boolean closable) 
    {
        try
        {
            // Document names are the resource name with its ID appended, e.g. name "Hero" and ID
            // 12 give "Hero12", so two resources with the same name still get distinct documents.
            // Every later lookup (setActiveDocument, forceClose, refreshTab) rebuilds the name the
            // same way.
            String docName = ID == -1 ? name : (name + ID);
            DocumentComponent doc = new DocumentComponent(c, docName, name);
            
            doc.setClosable(closable);
            
            // Both public entry points pass true, so every tab added through them notifies this
            // workspace.
            if(listen)
            {
                doc.addDocumentComponentListener(this);
            }
            
            //This prompts the code mode to focus on the 
            //text area when the editor tab is open.
            if(c instanceof SnippetCodeTab)
            {
                SnippetCodeTab tab = (SnippetCodeTab) c;
                doc.setDefaultFocusComponent(tab.getCodeEditor());
            }
            
            // Activating right after opening brings the new tab to the front. An
            // IllegalArgumentException from JIDE, such as a duplicate document name, is logged and
            // the tab isn't shown.
            openDocument(doc);
            setActiveDocument(docName);
        }
        catch(IllegalArgumentException e)
        {
            log.error(e.getMessage(), e);
        }
    }
    
    //------------------------------------------------------------------------
    // Opened Document Querying
    //------------------------------------------------------------------------
    
    public int numberOfOpenedDocs()
    {
        return openedDocuments.size();
    }
    
    public Set<CalleraDoc> getAllOpenedDocuments()
    {
        // Returns the live set, not a copy, so callers that iterate it while documents open or
        // close risk a ConcurrentModificationException.
        return openedDocuments;
    }
    
    /**
     * Called from the closing paths before the document is released; removing a document that is
     * already gone does nothing.
     */
    public void removeFromOpenedDocuments(CalleraDoc doc)
    {
        openedDocuments.remove(doc);
    }
    
    /**
     * Returns a map of IDs to AbstractResources that are currently open of
     * the specified class.
     */
    public HashMap<Integer, AbstractResource> getAllOpenedResourcesOfType(Class<? extends AbstractResource> type)
    {
        // Results are keyed by ID, so two open documents for the same ID collapse into one entry.
        HashMap<Integer, AbstractResource> resources = new HashMap<Integer, AbstractResource>();
        
        // The snippet case is only taken when the caller passes ISnippet.class itself. It gathers
        // open snippet documents plus the event snippets of open actor types and scenes, since
        // those are edited inside their owner's tab.
        if(type == ISnippet.class)
        {
            for(CalleraDoc doc : openedDocuments)
            {
                AbstractResource r = doc.getResource();
             
                if(r instanceof ISnippet)
                { 
                    resources.put(r.getID(), r);
                }
                
                else if(r instanceof IActorType)
                {
                    // The event snippet is looked up in the game's snippet list; if that list has
                    // no entry for the ID, the map gets a null value under that ID.
                    int ID = ((IActorType)r).getEventSnippetID();
                    resources.put(ID, Game.getGame().getSnippetList().get(ID));
                }
               
                else if(r instanceof SceneModel)
                {
                    int ID = ((SceneModel)r).getEventSnippetID();
                    resources.put(ID, Game.getGame().getSnippetList().get(ID));
                }
            }
        }
        
        else
        {
            for(CalleraDoc doc : openedDocuments)
            {
                AbstractResource r = doc.getResource();
                
                // An exact class comparison, so passing a superclass or interface other than
                // ISnippet returns an empty map.
                if(r.getClass() == type)
                {
                    resources.put(r.getID(), r);
                }
            }
        }
        
        return resources;
    }
    
    /**
     * Returns the currently focused component.
     */
    public AbstractEditorComponent getCurrentComponent()
    {
        // Null when no document is active or the active tab doesn't hold an
        // AbstractEditorComponent.
        DocumentComponent c = getActiveDocument();
        
        if(c != null)
        {
            JComponent comp = c.getComponent();
            
            if(comp instanceof AbstractEditorComponent)
            {
                AbstractEditorComponent aeComp = (AbstractEditorComponent) comp;
                return aeComp;
            }
        }
        
        return null;
    }
    
    /**
     * Returns the currently focused document.
     */
    public CalleraDoc getCurrentDocument()
    {
        // Returns null in the same cases as getCurrentComponent, so callers must check before
        // using it.
        AbstractEditorComponent c = getCurrentComponent();
        
        if(c != null)
        {
            return c.getDocument();
        }
        
        return null;
    }
    
    /**
     * Returns the editor shown in the given document component.
     */
    private static AbstractEditor getEditorForDocument(DocumentComponent c)
    {
        // Both the DocumentComponentListener callbacks and the closing code use this, and a null
        // result makes them skip all editor work for tabs such as the fixed pages.
        if(c != null)
        {
            JComponent comp = c.getComponent();
            
            if(comp instanceof AbstractEditorComponent)
            {
                AbstractEditorComponent aeComp = (AbstractEditorComponent) comp;
                return aeComp.getEditor();
            }
        }
        
        return null;
    }
    
    /**
     * Saves the current document to memory, closes it and reopens it,
     * restoring the editor's state.
     */
    public void reloadCurrentDocument()
    {
        CalleraDoc doc = getCurrentDocument();
        
        if(doc != null)
        {
            // The state is taken before the close, because the component is released once the
            // document is force-closed.
            final String state = getCurrentComponent().exportState();
            // Saving to memory keeps unsaved edits in the resource, so the reopened editor shows
            // them instead of the state on disk.
            saveResourceToMemory(doc);
            // forceClose suppresses the save/discard prompt; without it the dirty document would
            // ask the user and could revert the edits just saved to memory.
            forceClose(doc);
            // The resource is no longer open at this point, so openResource goes through
            // App.tryOpenResource, which builds a fresh editor.
            openResource(doc.getResource(), false, new AppCallback(SW.get().getApp())
            {   
                @Override
                public void callWhenDone(boolean status) 
                {
                    // Runs once the reopen completes. It applies the saved state to whichever
                    // component is active then, which is the reopened tab because addTabImpl
                    // activates every new tab.
                    getCurrentComponent().importState(state);
                }
            });
        }
    }
    
    //------------------------------------------------------------------------
    // Document Tab Management - Opening/Closing Resources
    //------------------------------------------------------------------------
    
    /**
     * Asks the app to open the resource if it has not already been opened;
     * otherwise activates its tab.
     */
    public void openResource(AbstractResource resource, boolean isNew)
    {
        openResource(resource, isNew, null);
    }

    public void openResource(AbstractResource resource, boolean isNew, AppCallback callback)
    {
        // A null resource is only logged, and the callback is not invoked.
        if(resource == null)
        {
            log.warn("Trying to open 'null' resource.");
        }
        
        else if(isResourceOpen(resource))
        {
            try
            {
                // Attached event snippets have no tab of their own, so the tab of the scene or
                // actor type that holds them is activated instead, named by that owner's name plus
                // ID.
                if (resource instanceof ISnippet && ((ISnippet)resource).isAttachedEvent())
                {
                    CalleraDoc containDoc = getDocumentForResource(resource);
                    setActiveDocument(containDoc.getName() + containDoc.getResource().getID());
                }
                
                else
                {
                    setActiveDocument(resource.getName() + resource.getID());
                }
                
                // The callback runs synchronously here, inside openResource, and not later from
                // the App.
                if (callback != null)
                {
                    callback.callWhenDone(true);
                }
            }
            catch(IllegalArgumentException e)
            {
                // When activation throws, the exception is logged and the callback is not called,
                // so a batch started by openResources stops at this resource.
                log.error(e.getMessage(), e);
            }
        }
        
        else
        {
            log.debug("Loading Closed Resource: " + resource);
            // The App is expected to call finishOpenResource once loading is done; the callback is
            // passed through so it can report completion.
            SW.get().getApp().tryOpenResource(resource, isNew, callback);
        }
    }
    
    /**
     * Opens up the resources one after another and sends the callback once all
     * are opened or memory runs low.
     */
    
    private AppCallback openNext;
    
    /**
     * callback must not be null; it is called when the batch ends, with true if all resources were
     * opened and false if the memory check stopped the batch early.
     */
    public void openResources(List<AbstractResource> resources, final AppCallback callback)
    {
        final Iterator<AbstractResource> toOpen = resources.iterator();
        // openNext is a shared field, so only one batch can be in progress at a time; each
        // completed open runs this callback, which pulls the next resource from the same iterator.
        openNext = new AppCallback(SW.get().getApp())
        {
            @Override
            public void callWhenDone(boolean status)
            {
                openNextResource(toOpen, callback);
            }
        };
        openNextResource(toOpen, callback);
    }
    
    private void openNextResource(Iterator<AbstractResource> toOpen, AppCallback callback)
    {
        // Used heap is total minus free, checked against 90% of the maximum heap. For example,
        // with a 1000 MB maximum, 800 MB total and 50 MB free, 750 MB is used, which is under 900,
        // so opening continues; with 960 MB used it stops.
        boolean memOk = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) < .9 * Runtime.getRuntime().maxMemory();
        
        if(toOpen.hasNext() && memOk)
        {
            // A resource that is already open invokes openNext straight away, so a run of open
            // resources is handled through nested calls instead of waiting on the App.
            openResource(toOpen.next(), false, openNext);
        }
        
        else
        {
            // The chain is cleared before the caller is told, so a new batch can start from inside
            // the final callback.
            openNext = null;
            callback.callWhenDone(memOk);
        }
    }
    
    /**
     * Called by the App once a resource has been opened. Creates the GUI
     * page for it.
     */
    public void finishOpenResource(AbstractResource resource, boolean isNew)
    {
        // An attached event snippet is swapped for the scene or actor type that contains it, so
        // the editor built below is that owner's editor. If no owner matches, the snippet itself
        // is used.
        try
        {
            //Attached events open inside their scene or actor type
            if(resource instanceof ISnippet && ((ISnippet)resource).isAttachedEvent())
            {
                ISnippet snip = (ISnippet) resource;
                
                // Scene events are matched by the snippet's scene ID, while actor events are
                // matched by comparing each actor type's event snippet ID with the snippet's own
                // ID.
                if(snip.isScene())
                {
                    for(SceneModel scene : Game.getGame().getScenes())
                    {
                        if(scene.getID() == snip.getSceneID())
                        {
                            resource = scene;
                            // The owner is loaded before its editor is built, because the editor
                            // needs its content.
                            resource.load();
                            break;
                        }
                    }
                }
                
                else
                {
                    for(IActorType type : Game.getGame().getAllActorTypes())
                    {
                        if(type.getEventSnippetID() == snip.getID())
                        {
                            resource = type;
                            resource.load();
                            break;
                        }
                    }
                }
            }
        }
        
        catch (IOException e)
        {
            log.error(e.getMessage(), e);
            // On a load error nothing is opened and no callback runs, since the App path is the
            // one that would call it.
            return;
        }
        
        // Doc creation, editor setup and registration below must stay in this order: the editor
        // needs the doc, and the component's init needs the editor.
        final CalleraDoc doc = CalleraDoc.createNormalDocument(resource);
                
        //Keep a copy of the snippet so its changes can be undone
        if(resource instanceof ISnippet)
        {
            // The snapshot is taken before the editor can change the snippet, so a later discard
            // restores the state at open time.
            preloadSnippet(doc, (ISnippet) resource);
        }
        
        //Generate and set up our editor and tab
        final AbstractEditor abstractEditor = fetchEditorForResource(doc, resource);
        // The doc must know its editor before opened() and before the component's init, which
        // reach the editor through the doc.
        doc.setEditor(abstractEditor);
        doc.opened();
        abstractEditor.component.init(abstractEditor);
        
        //Mark resource opened
        openedDocuments.add(doc);
        
        // A new tileset whose tab reports closeAfterOpen is released at once, with no tab ever
        // added; finishClosingDocument removes it from openedDocuments again.
        if(isNew && resource instanceof EditableTileset && ((TilesetTab) abstractEditor.component).closeAfterOpen())
        {
            finishClosingDocument(abstractEditor);
            return;
        }
        
        // Adding the tab fires the JIDE listener callbacks, including documentComponentActivated,
        // which mounts this editor's menus.
        addNormalTab((JComponent) abstractEditor.component, resource.getName(), resource.getID());
        
        if(isNew)
        {
            //Scenes and snippets are added to the game when they are saved.
            if(!(resource instanceof SceneModel) && !(resource instanceof ISnippet))
            {
                // Other new resources join the game as soon as they are opened; scenes and
                // snippets join only on their first save, in saveResource.
                Game.getGame().addResource((Resource) resource);
                
                if(resource instanceof IActorType)
                {
                    Game.getGame().addResource(((IActorType) resource).getSprite());
                }
                
                CreateEvent evt = new CreateEvent(resource);
                // Broadcasting reaches onCreateResource, which notifies every open editor,
                // including the one just created, and refreshes the library folders.
                SW.get().getWorkspace().broadcastEvent(evt);
            }
            
            doc.justCreated();
            // A new document starts dirty, so closing it prompts; choosing not to save then
            // removes the resource again.
            doc.markAsDirty();
            
            if(resource instanceof SceneModel)
            {
                ((SceneTab) abstractEditor.component).getCanvas().useTool(Tools.Tool.PENCIL);
            }
            
            //Refresh the resource's page in the GameCenter
            app.getGameCenter().refreshPage(resource);
        }
        
        //Don't keep copies of scene/snippet stuff.
        else if(!(resource instanceof SceneModel) && !(resource instanceof ISnippet))
        {
            //Keep a copy to revert to if closed without saving.
            AbstractResource copy = resource.copy();
            // Kept under the resource ID, so discarding changes on close can restore it with
            // setTo. Scenes and snippets use workingSnippets and a reload from disk instead.
            workingCopies.put(resource.getID(), copy);
            
            //If we have a sprite, copy that, too!
            if(copy instanceof IActorType)
            {
                IActorType actor = (IActorType) copy;
                // The actor type's sprite is copied too, under the sprite's own ID, because actor
                // editing also changes the sprite and a revert restores both.
                EditableSprite sprite = actor.getSprite().copy();
                workingCopies.put(sprite.getID(), sprite);
            }
        }
        
        Actions.docOpened();
    }
    
    /**
     * Replaces the stored working copy of the resource with a fresh copy.
     */
    
    public void resetWorkingCopy(AbstractResource resource)
    {
        // Replaces the snapshot taken at open time, so a later discard reverts only to this point.
        // The sprite of an actor type is copied as well, as in finishOpenResource.
        AbstractResource copy = resource.copy();
        workingCopies.put(resource.getID(), copy);
        
        //If we have a sprite, copy that, too!
        if(copy instanceof IActorType)
        {
            IActorType actor = (IActorType) copy;
            EditableSprite sprite = actor.getSprite().copy();
            workingCopies.put(sprite.getID(), sprite);
        }
    }
    
    /**
     * Stores a copy of the snippet and its source so that changes can be undone.
     */
    
    public void preloadSnippet(CalleraDoc doc, ISnippet resource)
    {
        // User data holds the snippet source; it is only stored when present, and a later undo
        // sets back whatever was stored or null.
        if (resource.getUserData() != null)
        {
            workingSources.put(resource.getID(), resource.getUserData());
        }
        
        // The copy is always refreshed, so calling this again moves the undo point to the
        // snippet's current state.
        workingSnippets.put(resource.getID(), resource.copy());
        
        if (doc != null)
        {
            // Marking clean makes a new snapshot agree with the dirty flag; doc may be null when
            // the caller only wants to retake the snapshot.
            doc.markAsClean();
        }
    }

    
    
    /**
     * Helper method for getting the editor that corresponds to a given
     * resource.
     */
    public static AbstractEditor fetchEditorForResource(CalleraDoc doc, AbstractResource resource)
    {
        // The checks run in order and the first matching type wins, so a resource implementing two
        // of these interfaces gets the earlier editor.
        if(resource instanceof ISoundClip)
        {
            SoundTab tab = new SoundTab(doc, (ISoundClip) resource);
            return new SoundEditor((ISoundClip) resource, tab);
        }
        
        if(resource instanceof EditableTileset)
        {
            TilesetTab tab = new TilesetTab(doc, (EditableTileset) resource);
            return new TilesetEditor((EditableTileset) resource, tab);
        }
        
        if(resource instanceof EditableBackground)
        {
            BackgroundTab tab = new BackgroundTab(doc, (EditableBackground) resource);
            return new BackgroundEditor((EditableBackground) resource, tab);
        }
        
        if(resource instanceof EditableFont)
        {
            FontTab tab = new FontTab(doc, (EditableFont) resource);
            return new FontEditor((EditableFont) resource, tab);
        }
        
        if(resource instanceof IActorType)
        {
            ActorTab tab = new ActorTab(doc, (IActorType) resource);
            return new ActorEditor((IActorType) resource, tab);
        }
        
        if(resource instanceof SceneModel)
        {
            SceneTab tab = new SceneTab(doc, SW.get(), (SceneModel) resource);
            return new SceneEditor((SceneModel) resource, tab);
        }
        
        if(resource instanceof ISnippet)
        {
            ISnippet snippet = (ISnippet) resource;
            
            // Only unattached snippets in design mode get the design editor; attached events and
            // code-mode snippets get the code editor.
            if(snippet.isDesignMode() && !snippet.isAttachedEvent())
            {
                SnippetDesignTab tab = new SnippetDesignTab(doc, snippet);
                return new SnippetDesignEditor(snippet, tab);
            }
            
            else
            {
                SnippetCodeTab tab = new SnippetCodeTab(doc, snippet);
                return new SnippetCodeEditor(snippet, tab);
            }
        }
        
        // A null editor means the resource type has no editor here; callers that use the result
        // directly need a known type.
        log.error("Unknown resource type: " + resource + ". Couldn't init editor.");
        return null;
    }
    
    /**
     * Returns the open document that shows the resource (or, for attached events,
     * its scene or actor type), or null.
     */
    public CalleraDoc getDocumentForResource(AbstractResource r)
    {
        // Returns the first matching document, checking the event-snippet owner rules before the
        // plain match for each document in turn.
        for(CalleraDoc d : openedDocuments)
        {   
            AbstractResource other = d.getResource();
            
            // A snippet that is a scene's or actor type's event resolves to that owner's document,
            // because the event is edited inside the owner's tab.
            if(r instanceof ISnippet && other instanceof SceneModel
             && ((SceneModel) other).getEventSnippetID() == r.getID())
            {
                return d;
            }

            if(r instanceof ISnippet && other instanceof IActorType
             && ((IActorType) other).getEventSnippetID() == r.getID())
            {
                return d;
            }
            
            // Matches when the open resource's class is r's class or a subclass of it, and the IDs
            // agree; e.g. a class with ID 5 matches an open document of that class with ID 5.
            if(r.getClass().isAssignableFrom(other.getClass()))
            {
                if (r.getID() == other.getID()) 
                {
                    return d;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Returns true if the resource, or the actor type or scene containing it,
     * is currently open.
     */
    public boolean isResourceOpen(AbstractResource resource)
    {
        //Also be careful of sprites - if they're edited at all from an actor
        //type, this should return true.
        
        if(resource instanceof EditableSprite)
        {
            // A sprite counts as open when any open actor type uses it, since the actor editor
            // edits it.
            for(CalleraDoc d : openedDocuments)
            {
                AbstractResource r = d.getResource();
                
                if(r instanceof IActorType)
                {
                    IActorType type = (IActorType) r;
                    
                    if(type.getSprite().getID() == resource.getID())
                    {
                        return true;
                    }
                }
            }
        }
        
        // These checks repeat the owner rules of getDocumentForResource for snippets; the final
        // line covers every other resource.
        if(resource instanceof ISnippet)
        {
            for(CalleraDoc d : openedDocuments)
            {
                AbstractResource r = d.getResource();
                
                if(r instanceof SceneModel)
                {
                    SceneModel scene = (SceneModel) r;
                    
                    if(scene.getEventSnippetID() == resource.getID())
                    {
                        return true;
                    }
                }
                
                else if(r instanceof IActorType)
                {
                    IActorType type = (IActorType) r;
                    
                    if(type.getEventSnippetID() == resource.getID())
                    {
                        return true;
                    }
                }
            }
        }
        
        return getDocumentForResource(resource) != null;
    }
    
    //------------------------------------------------------------------------
    // Closing documents
    //------------------------------------------------------------------------
    
    public boolean closeCurrentDocument()
    {
        // The middle-click handler also goes through this check, so the two fixed pages can't be
        // closed by either route.
        if(isNotAllowedToClose())
        {
            return false;
        }
        
        closeSingleDocument(getActiveDocumentName());
        return true;
    }
    
    private boolean isNotAllowedToClose()
    {
        // Uncloseable tabs are named by their title alone, so comparing the active document name
        // with the localised titles identifies them; a translation change affects both sides
        // equally.
        return (
                (getActiveDocumentName().equals(lang.get("gamecenter.title")) ||
                 getActiveDocumentName().equals(lang.get("welcome.tabtitle")))
           );
    }
    
    //------------------------------------------------------------------------
    // Resource helpers
    //------------------------------------------------------------------------
    
    /**
     * Helper for getting the atlases associated with this resource.
     */
    private static Set<Integer> getAtlasesForResource(AbstractResource r)
    {
        // Holds at most one atlas ID, and is empty for resources that aren't AtlasResources,
        // including null.
        Set<Integer> toReturn = new HashSet<Integer>();
        
        if(r instanceof AtlasResource)
        {
            toReturn.add(((AtlasResource) r).getAtlasID());
        }
        
        return toReturn;
    }
    
    //------------------------------------------------------------------------
    // Broadcasting
    //------------------------------------------------------------------------

    /**
     * Broadcasts an event to all necessary editors.
     */
    public void broadcastEvent(Event e)
    {        
        // Each event type goes to its own handler; events of any other type are ignored.
        if(e instanceof RemoveEvent)
        {
            onDeleteResource(e.getResource());
        }
        
        else if(e instanceof CreateEvent)
        {
            onCreateResource(e.getResource());
        }
        
        else if(e instanceof GroupEvent)
        {
            onModifyGroups();
        }
    }
    
    /**
     * Notifies all editors when group IDs have been modified or changed.
     */
    public void onModifyGroups()
    {
         // Every open document must have an editor here, since getResourceEditor is used without a
         // null check.
         for(CalleraDoc doc : openedDocuments)
         {
             doc.getResourceEditor().onModifyGroup();
         }
    }

    /**
     * Notifies all editors when a resource tree has been modified.
     */
    public void onCreateResource() 
    {   
         // The no-argument forms pass null to each editor and, unlike the resource form, don't
         // refresh the library folders.
         for(CalleraDoc doc : openedDocuments)
         {
             doc.getResourceEditor().onCreateResource(null);
         }
    }
    
    /**
     * Notifies all editors when a resource tree has been modified.
     */
    public void onCreateResource(AbstractResource resource) 
    {   
         // Editors get the new resource before the library is refreshed, so both show it.
         for(CalleraDoc doc : openedDocuments)
         {
             doc.getResourceEditor().onCreateResource(resource);
         }
         
         //Refreshes the game tree.
         SW.get().getApp().getGameCenter().getLibrary().refreshFolders();
    }
    
    /**
     * Notifies all editors when a resource tree has been modified.
     */
    public void onDeleteResource() 
    {   
         for(CalleraDoc doc : openedDocuments)
         {
             doc.getResourceEditor().onDeleteResource(null);
         }
    }
    
    public void onDeleteResource(AbstractResource resource) 
    {
        //Dirty the attached atlas
        {
            // Any atlas holding the deleted resource has its memory usage recomputed and is marked
            // dirty so it is written again.
            Set<Integer> atlases = getAtlasesForResource(resource);
            
            for(Integer i : atlases)
            {
                Atlas a = Game.getGame().getAtlases().get(i);
                
                if(a != null)
                {
                    a.memoryUsageUpdated();
                    a.markAsDirty();
                }
            }
        }
        
        Folder f = null;
        
        if (resource != null)
        {
            // The folder's children are keyed by ID, so the resource is removed by its ID.
            f = resource.getParentFolder();
            
            if(f != null)
            {
                f.getChildren().remove(resource.getID());
            }
            
            //Remove this resource from all related resource packs
            for (Pack p : Game.getGame().getResourcePacks())
            {
                // Snippets and other resources are removed through different pack methods, and
                // scenes aren't stored in packs, so they are skipped.
                if(resource instanceof ISnippet)
                {
                    p.removeSnippet(resource.getID());
                }
                
                else if(resource instanceof SceneModel)
                {
                    continue;
                }
                
                else
                {
                    p.removeResource(resource.getID());
                }
            }
            
            // A deleted resource that is still open is closed with forceClose set, so no save or
            // revert prompt appears for something already removed.
            if(isResourceOpen(resource))
            {
                log.debug("Removing deleted resource from opened documents: " + resource);
                
                forceClose = true;
                // The document name is built from toString() plus the ID, while tabs are named
                // with getName() plus the ID, so this only closes the tab when those two strings
                // agree.
                closeSingleDocument(resource.toString() + resource.getID());
                forceClose = false;
            }
        }
        
        //Physically remove the item from some data structure (if that hasn't been done yet)
        if(resource instanceof Resource)
        {
            // Resources that aren't Resource subtypes are handled in the branches below, one kind
            // each.
            Game.getGame().removeResource((Resource) resource);
        }
        
        else if(resource instanceof SceneModel)
        {
            SceneModel scene = (SceneModel) resource;
            
            // The scene file is named by scene ID inside the game's scenes folder, e.g. scene 3
            // gives "3.png" there.
            FileHelper.delete(new File(Locations.getPath(new String[]{ Locations.getCurrentGameLocation(), "scenes" }) + scene.getID() + ".png"));
            
            try 
            {
                // The scene is loaded so its snippet instances are present; without that the
                // scene-specific snippets below might not be found.
                scene.load();
            } 
            
            catch (IOException e) 
            {
                log.error(e.getMessage(), e);
            }
            
            //Remove any snippets that belong to this Scene (scene-specific snippets)
            ArrayList<SnippetInstance> toRemove = new ArrayList<SnippetInstance>();
            
            // Instances with no snippet are skipped, and only scene-specific snippets are deleted,
            // because other snippets can be shared with other scenes.
            if(scene.getSnippets() != null)
            {
                for(SnippetInstance inst : scene.getSnippets().values())
                {
                    if(inst != null && inst.getSnippet() != null && inst.getSnippet().isSceneSpecific())
                    {
                        toRemove.add(inst);
                    }
                }
            }
            
            log.info("Removing scene-specific snippets from " + scene);
            
            // Each snippet is deleted recursively through this same method, which also queues its
            // cleanup.
            for(SnippetInstance inst : toRemove)
            {
                log.info("Removing... " + inst.getSnippet().getName());
                onDeleteResource(inst.getSnippet());
            }
            
            // The scene's event snippet is deleted too; a missing one gives null and is skipped.
            ISnippet eventSnippet = Game.getGame().getSnippetList().get(scene.getEventSnippetID());
            
            if(eventSnippet != null)
            {
                log.info("Removing... " + eventSnippet);
                onDeleteResource(eventSnippet);
            }
            
            log.info("End Removing scene-specific snippets from " + scene);
            
            Game.getGame().removeScene(scene);
        }
        
        else if(resource instanceof ISnippet)
        {
            ISnippet snippet = (ISnippet) resource; 
            
            // Removes each variable's getter and setter blocks from the designer before the
            // snippet leaves the snippet list.
            for(Integer ID : snippet.getVariables().keySet())
            {
                IVariable var = snippet.getVariables().get(ID);
                SnippetDesigner.removeVarGetter(snippet, var);
                SnippetDesigner.removeVarSetter(snippet, var);
            }
            
            Game.getGame().getSnippetList().remove(resource.getID());
        }
        
        // A separate check, not part of the chain above, so an actor type is removed as a Resource
        // first and then has its sprite and event snippet deleted.
        if(resource instanceof IActorType)
        {
            IActorType act = (IActorType) resource;
            onDeleteResource(act.getSprite());
            // If the event snippet is missing, the recursive call gets null and only notifies
            // editors and refreshes the game center before returning.
            onDeleteResource(Game.getGame().getSnippetList().get(act.getEventSnippetID()));
        }
        
        //Clear snippet attributes that refer to the deleted resource
        for(ISnippet snip : Game.getGame().getSnippets())
        {
            // Clears every snippet variable that points at the deleted object, compared by
            // identity; the continue skips the remaining type checks once a variable's type
            // matched.
            for(Integer ID : snip.getVariables().keySet())
            {
                IVariable var = snip.getVariables().get(ID);
                AttributeType type = var.getType();

                // ACTOR and ACTORTYPE variables are both cleared when an actor type is deleted.
                if(type == AttributeType.ACTOR && resource instanceof IActorType)
                {
                    if(var.getRealValue() == resource)
                    {
                        var.setRealValue(null);
                    }
                    
                    continue;
                }
                
                if(type == AttributeType.ACTORTYPE && (resource instanceof IActorType))
                {
                    if(var.getRealValue() == resource)
                    {
                        var.setRealValue(null);
                    }
                    
                    continue;
                }

                if(type == AttributeType.SOUND && (resource instanceof ISoundClip))
                {
                    if(var.getRealValue() == resource)
                    {
                        var.setRealValue(null);
                    }

                    continue;
                }
            }
        }
        
        //Notify editors
        for(CalleraDoc doc : openedDocuments)
        {
            // Editors are told after the game data has been updated, so they see the resource
            // already gone.
            doc.getResourceEditor().onDeleteResource(resource);
        }
        
        app.getGameCenter().refreshPage(resource); 
        app.getGameCenter().refreshPackPages();
        app.getGameCenter().getLibrary().refreshCounts();
        
        // A null resource stops here, after the notifications, and has no file cleanup queued.
        if(resource == null)
        {
            return;
        }
        
        // These finals are captured by the cleanup runnables, which run later from
        // removeDeletedResources.
        final int resourceID = resource.getID();
        final int numAnimations;
        final Object[] args;
        final Runnable r;
        
        if(resource instanceof EditableSprite)
        {
            EditableSprite s = (EditableSprite) resource;
            // One image file per animation; e.g. sprite ID 7 with 2 animations deletes "7-0.png"
            // and "7-1.png" plus a copy of each for every scale suffix.
            numAnimations = s.getAnimations().size();
            args = new Object[]{ numAnimations };
            
            r = new Runnable()
            {   
                public void run()
                {
                    String loc = Locations.getSavedResourceLocation(Game.getGame());
                    
                    // Runs at delete time and reads the saved-resource location then, not the
                    // location current when the resource was queued.
                    for(int i = 0; i < numAnimations; i++)
                    {
                        String picLoc = loc + resourceID + "-";
                        picLoc += i;
                        picLoc += ".png";
                        FileHelper.delete(new File(picLoc));
                        
                        for(Game.Scale scale : Game.Scale.values())
                        {
                            FileHelper.delete(new File(loc + resourceID + "-" + i + scale.getSuffix() + ".png"));
                        }
                    }
                }
            };
            
            for(IActorType type : Game.getGame().getAllActorTypes())
            {
                // Actor types using this sprite, or having none, get a null sprite so none keeps a
                // reference to the deleted one.
                if(type.getSprite() == null || type.getSprite().getID() == s.getID())
                {
                    type.setSprite(null);
                }
            }
        }
        
        else if(resource instanceof EditableBackground)
        {
            EditableBackground b = (EditableBackground) resource;
            // Backgrounds name their frame files like sprites, with one file per animation frame.
            numAnimations = b.getAnimation().getNumFrames();
            args = new Object[]{ numAnimations };
            
            r = new Runnable()
            {
                public void run()
                {  
                    String loc = Locations.getSavedResourceLocation(Game.getGame());
                    
                    for(int i = 0; i < numAnimations; i++)
                    {
                       String picLoc = loc + resourceID + "-";
                       picLoc += i;
                       picLoc += ".png";
                       FileHelper.delete(new File(picLoc));
                       
                       for(Game.Scale scale : Game.Scale.values())
                       {
                           FileHelper.delete(new File(loc + resourceID + "-" + i + scale.getSuffix() + ".png"));
                       }
                    }
                }
            };
        }
        
        else if(resource instanceof ISoundClip)
        {
            numAnimations = 0;
            args = new Object[]{ };
            
            r = new Runnable()
            {
                @Override
                public void run() 
                {
                    String loc = Locations.getSavedResourceLocation(Game.getGame());
                    // Removes both the .mp3 and the .ogg file named by the clip ID.
                    loc += resourceID + ".mp3";
                    FileHelper.delete(new File(loc));
                    
                    loc = Locations.getSavedResourceLocation(Game.getGame());
                    loc += resourceID + ".ogg";
                    FileHelper.delete(new File(loc));
                }
            };
        }
        
        else
        {
            // Other types have no files to remove, so their stub carries a runnable that does
            // nothing.
            args = new Object[]{ };
            
            //Do nothing
            r = new Runnable()
            {
                @Override
                public void run()
                {
                 
                }
            };
        }
        
        //Queue the file removal until removeDeletedResources is called
        
        toDelete.add(new ResourceStub(resource.getID(), resource.getClass(), r, args));
    }
    
    /**
     * Set of resources that are 'marked for deletion'. Their files are removed
     * by removeDeletedResources.
     */
    private final HashSet<ResourceStub> toDelete;
    
    /**
     * Call this when our 'deletion' has been finally set in stone (we've overwritten
     * the Game file stating these resources aren't our friends anymore).
     */
    
    public void removeDeletedResources()
    {
        // Deletion is deferred so files stay on disk until the game file has been written without
        // the resources.
        for(ResourceStub r : toDelete)
        {
            r.performDelete();
        }
        
        // The queue is emptied after running, so each stub's files are removed once.
        toDelete.clear();
    }
    
    /**
     * Refreshes the currently focused tab.
     */
    
    public void refreshCurrentTab()
    {
        // Nothing happens when the active tab isn't an editor, e.g. a fixed page.
        AbstractEditorComponent editor = getCurrentComponent();
        
        if (editor == null)
        {
            return;
        }
        
        CalleraDoc doc = editor.getDocument();
        AbstractResource r = doc.getResource();
        
        // Reads the document's current name, which may have changed since the tab was created;
        // renaming the active tab to that name plus ID brings it in line.
        String currName = getCurrentDocument().getName();
        String newDocName = currName + r.getID();
        renameDocument(getActiveDocument().getName(), newDocName);
        
        // The "*" suffix marks unsaved changes; e.g. a dirty "Boss" shows "Boss*".
        if (doc.isDirty())
        {
            getActiveDocument().setTitle(currName + "*");
        }
        
        else
        {
            getActiveDocument().setTitle(currName);
        }
        
        updateDocument(newDocName);
    }
    
    /**
     * Refreshes the title and dirty marker of the given editor's tab.
     */
    
    public void refreshTab(AbstractEditorComponent editor)
    {
        // Unlike refreshCurrentTab, this works on a tab that may not be active.
        if(editor == null)
        {
            return;
        }
        
        CalleraDoc doc = editor.getDocument();
        AbstractResource r = doc.getResource();
        String currName = doc.getName();
        String newDocName = currName + r.getID();
        
        // The tab is looked up by the current name plus ID, so this only finds it when the name
        // hasn't changed; refreshTabAfterRename handles a renamed resource.
        DocumentComponent c = getDocument(newDocName);

        if(c == null)
        {
            log.debug("Unable to refresh document (" + currName + ")");
            return;
        }

        // Renaming to the same name it was found under leaves the name as it is, so the useful
        // work here is the title update.
        renameDocument(c.getName(), newDocName);
        
        if(doc.isDirty())
        {
            c.setTitle(currName + "*");
        }
        
        else
        {
            c.setTitle(currName);
        }
        
        updateDocument(newDocName);
    }
    
    /**
     * For a renamed resource; e.g. oldName "Hero" and ID 12 finds document "Hero12" and renames it
     * to "Boss12".
     */
    public void refreshTabAfterRename(AbstractEditorComponent editor, String oldName)
    {
        if(editor == null)
        {
            return;
        }
        
        CalleraDoc doc = editor.getDocument();
        AbstractResource r = doc.getResource();
        String currName = doc.getName();
        String newDocName = currName + r.getID();
        
        // A missing tab is normal when the document was just closed or is a code-mode snippet, as
        // the warning says.
        DocumentComponent c = getDocument(oldName + r.getID());
        
        if (c == null)
        {
            log.warn("Unable to refresh document.\nIf you're opening up a code mode snippet, ignore this message unless you think something is wrong.\n" +
                    "If you just closed a document, ignore this message.");
            return;
        }
        
        renameDocument(c.getName(), newDocName);
        
        if (doc.isDirty())
        {
            c.setTitle(currName + "*");
        }
        else
        {
            c.setTitle(currName);
        }
        
        // updateDocument is given the new name because the tab is known under that name after the
        // rename.
        updateDocument(newDocName);
    }
    
    //------------------------------------------------------------------------
    // DocumentComponentListener
    //------------------------------------------------------------------------

    @Override
    public void documentComponentOpened(DocumentComponentEvent e)
    {
        
    }

    /**
     * Runs after JIDE has removed the tab, whether the close was user-triggered or forced.
     */
    @Override
    public void documentComponentClosed(DocumentComponentEvent e)
    {   
        finishClosingDocument(e.getDocumentComponent());
    }
    
    private void finishClosingDocument(DocumentComponent dc)
    {
        // Components that aren't editors return null here, so fixed pages need no cleanup.
        AbstractEditor editor = getEditorForDocument(dc);

        if(editor != null)
        {
            log.debug("Closed Document: " + dc.getName());
            finishClosingDocument(editor);
        }
    }
    
    /**
     * Also used directly for a new tileset that closes straight after opening, where no tab was
     * ever added.
     */
    private void finishClosingDocument(AbstractEditor editor)
    {
        if(editor != null)
        {
            //Just don't save it later
            editor.getDocument().markAsCleanForClose();
            
            // The clean-for-close mark comes first so that nothing later treats this document as
            // needing a save.
            openedDocuments.remove(editor.getDocument());

            CalleraDoc doc = editor.getDocument();
            
            //Release the references held by the editor.
            editor.getEditorComponent().close();
            
            // The editor component is closed before the doc drops its editor reference, since
            // close is reached through the editor.
            doc.clearEditor();
            doc.closed();
            // Only clears the local variable; the editor is released by the doc's clearEditor.
            editor = null;
            
            SW.get().repaint();
            
            //Turn on/off specific items.
            if(openedDocuments.isEmpty())
            {
                // Fires only when the last editor document closes, so menu actions that need an
                // editor are switched off.
                Actions.allDocsClosed();
            }
        }
    }

    /**
     * JIDE calls this before a tab closes; setting allowClosing to false on the component keeps
     * the tab open.
     */
    @Override
    public void documentComponentClosing(DocumentComponentEvent e)
    {
        // Forced closes skip the whole decision, leaving the resource exactly as it is in memory.
        if(forceClose)
        {
            return;
        }
        
        DocumentComponent toClose = e.getDocumentComponent();
        final AbstractEditor editor = getEditorForDocument(toClose);
          
        if(editor != null)
        {
            // Any atlas holding the resource is marked dirty on every close, saved or not.
            Set<Integer> atlases = getAtlasesForResource(editor.model);
            
            for(Integer i : atlases)
            {
                Atlas a = Game.getGame().getAtlases().get(i);
                
                if(a != null)
                {
                    a.markAsDirty();
                }
            }
        }

        // Dirty documents either autosave or prompt; clean ones take the final branch and only
        // reset caches.
        if(editor != null && editor.getDocument().isDirty())
        {
            final Workspace w = this;
            final CalleraDoc doc = editor.getDocument();
            final AbstractResource r = doc.getResource();
            // The prompt header includes the document name, and the small print warns that changes
            // will be lost.
            final String header = lang.get("globals.confirmchanges", new String[]{ doc.getName() });
            final String smallPrint = lang.get("globals.confirmchanges.lost");
                       
            if(Session.instance().fetchBool("prefs.autosave"))
            {
               //Keep the tab open until the game has been saved, then close it.
               toClose.setAllowClosing(false);
               // The close is blocked first, then the resource and the game are saved. The
               // callback closes the tab again, and since saving marked the document clean, that
               // second pass goes to the clean branch.
               saveResourceToDisk(doc);
               SW.get().getApp().saveGame(new AppCallback(SW.get().getApp())
               {
                    @Override
                    public void callWhenDone(boolean status)
                    {
                        doc.writtenToDisk();
                        // The callback receives status but doesn't check it, so the tab is closed
                        // even if the game save reported failure.
                        w.closeSingleDocument(toClose.getName());
                    }
               });
            }
            
            else
            {
                UI.Choice result;
             
                // preShowDialog and postShowDialog bracket the modal prompt.
                TaskManager.preShowDialog();
                result = UI.showYesNoCancelPrompt(header, smallPrint, lang.get("globals.save"), lang.get("globals.nosave"), lang.get("globals.cancel"));

                // Save: the resource is written, its working copy entry is set to null (the key
                // stays), and JIDE goes on to close the tab.
                if(result == UI.Choice.YES)
                {
                    saveResourceToDisk(doc);
                    removeFromOpenedDocuments(doc);
                    workingCopies.put(r.getID(), null); //clear working data
                    doc.writtenToDisk();
                }
                
                else if(result == UI.Choice.NO)
                {
                	// Don't save: a new resource is removed entirely, while an existing one is
                	// reverted to its state when it was opened.
                	if (doc.isNew())
                	{
                		//A new resource that is closed without saving is removed again,
                		//together with anything that was created along with it.
                		
                		if (r instanceof SceneModel)
                		{
                			SceneModel scene = (SceneModel)r;
                			
                			//Pick another default scene if this one was the default.
                            if (Game.getGame().getDefaultScene() == scene.getID())
                            {
                                // The first other scene in backward-sorted order becomes the
                                // default. The loop only exists to take that first other scene.
                                for(AbstractResource s : Util.sortBackward(Game.getGame().getScenes()))
                                {
                                    // Sorting backward and skipping the deleted scene makes the
                                    // first remaining scene in that order the new default; with no
                                    // other scene the default stays unchanged.
                                    if(s.getID() == scene.getID())
                                    {
                                        continue;
                                    }
                                    
                                    Game.getGame().setDefaultScene(s.getID());
                                    break;
                                }
                            }
                            
                            // The scene is removed from the game before its snippets are deleted,
                            // which onDeleteResource would otherwise do itself.
                            Game.getGame().removeScene(scene);
                            
                            ArrayList<SnippetInstance> toRemove = new ArrayList<SnippetInstance>();
                            
                            // Unlike onDeleteResource, this loop doesn't skip null instances or
                            // snippets, so a new scene is expected to have none.
                            for(SnippetInstance inst : scene.getSnippets().values())
                            {
                                if(inst.getSnippet().isSceneSpecific())
                                {
                                    toRemove.add(inst);
                                }
                            }
                            
                            log.debug("Removing scene-specific snippets from " + scene);
                            
                            for(SnippetInstance inst : toRemove)
                            {
                                log.debug("Removing... " + inst.getSnippet().getName());
                                w.onDeleteResource(inst.getSnippet());
                            }
                                
                            ISnippet eventSnippet = Game.getGame().getSnippetList().get(scene.getEventSnippetID());
                            
                            if(eventSnippet != null)
                            {
                                log.info("Removing... " + eventSnippet);
                                w.onDeleteResource(eventSnippet);
                            }
                            
                            log.info("End Removing scene-specific snippets from " + scene);
                		}
                		
                		//New snippet: either a scene event or a scene-specific snippet.
                		
                		else if (r instanceof ISnippet)
                		{
                			// A new snippet was never added to the game by a save, so removing it
                			// from the list may find nothing; the remove is just a no-op then.
                			ISnippet snip = (ISnippet)r;
                			Game.getGame().getSnippetList().remove(snip.getID());
                			
                			// A new scene-specific snippet was also placed into its scene, so the
                			// open scene tab is told to undo that.
                			if (snip.isSceneSpecific() && !snip.isAttachedEvent())
                			{
                				int sceneID = snip.getSceneID();
                				log.info("Removing newly created scene-specific snippet from scene: " + sceneID);
                				CalleraDoc d = w.getDocumentForResource(Game.getGame().getScene(sceneID));
                				
                				if(d != null)
                				{
                    				SceneTab tab = (SceneTab)d.getResourceEditor().component;
                    				tab.onCancelNewSceneSpecificSnippet(snip);
                				}
                			}
                		}
                		
                		else if (r instanceof IActorType)
                		{
                			// The event snippet is deleted before the actor type, and each
                			// deletion runs the full onDeleteResource cleanup.
                			IActorType act = (IActorType)r;

                            ISnippet eventSnippet = Game.getGame().getSnippetList().get(act.getEventSnippetID());
                            
                            if(eventSnippet != null)
                            {
                                onDeleteResource(eventSnippet);
                            }
                            
                            onDeleteResource(r);
                		}
                		
                		else
                		{
                		    // Other new resources were added to the game when they were opened, so
                		    // they are deleted the same way as a user deletion.
                		    onDeleteResource(r);
                		}
                		
                        // Refreshes the game center page so the discarded resource no longer
                        // shows.
                        app.getGameCenter().refreshPage(doc.getResource());
                	}
                	
                	//We have existing resource that we are editing.
                	else
                	{
                		//Remove any scene-specific snippet that's new.
                		if (r instanceof SceneModel)
                		{	
                			SceneModel scene = (SceneModel)r;
                			ArrayList<Integer> toRemove = new ArrayList<Integer>();
                			
                			for (int ID : scene.getSnippets().keySet())
                			{
                				SnippetInstance inst = scene.getSnippets().get(ID);
                				
                				// Only unattached scene-specific snippets that still have a new
                				// open document count as newly added, so earlier snippets are
                				// kept.
                				boolean sceneSpecific = inst.getSnippet().isSceneSpecific();
                				boolean attachedEvent = inst.getSnippet().isAttachedEvent();
                				
                				if(sceneSpecific && !attachedEvent)
                				{
                					CalleraDoc d = w.getDocumentForResource(inst.getSnippet());
                					
                					if(d != null && d.isNew())
                					{
                    					toRemove.add(ID);
                					}
                				}
                			}
                        
                            log.info("Removing new scene-specific snippets from " + scene);
                            
                			// The IDs are collected first because the loop above iterates the same
                			// snippet map this loop removes from.
                			for(int ID : toRemove)
                			{
                				SnippetInstance inst = scene.getSnippets().get(ID);
                                log.info("Removing... " + inst.getSnippet().getName() + " " + ID);
                				scene.getSnippets().remove(ID);
	                			w.onDeleteResource(inst.getSnippet());
                			}
                			
                            log.info("End Removing new scene-specific snippets from " + scene);
                            
                            // The scene's event snippet goes back to its snapshot from when the
                            // scene was opened.
                            ISnippet snippet = Game.getGame().getSnippetList().get(scene.getEventSnippetID());
                            undoSnippetChanges(snippet);
                            
                            //Reload the scene
                            try 
                            {
                                // The scene's content is read again from disk, which discards its
                                // unsaved edits; this is why scenes keep no working copy.
                                SceneReader.read(Game.getGame(), scene);
                            } 
                            
                            catch(IOException e1) 
                            {
                                log.error(e1.getMessage(), e1);
                            }
                		}
                		
                		else if (r instanceof ISnippet)
                		{
                			ISnippet snippet = (ISnippet)r;
                			undoSnippetChanges(snippet);
                		}
                		
                        else
                        {
                            log.info("Reverting to old state.");
                            // Without a working copy, for example after a save put null for this
                            // ID, the resource is left as it is.
                            AbstractResource wc = workingCopies.get(r.getID());

                            if (wc != null)
                            {
                                r.setTo(wc);
                            }

                            if (r instanceof IActorType)
                            {
                                IActorType act = (IActorType) r;
                                EditableSprite sprite = act.getSprite();
                                // The sprite snapshot was stored under the sprite's ID when the
                                // actor type was opened or its working copy was reset.
                                wc = workingCopies.get(sprite.getID());

                                if (wc != null)
                                {
                                    sprite.setTo(wc);
                                }
                                
                                // Sprite, background and tileset caches are marked clean so that
                                // no discarded image data is written later.
                                sprite.markCacheAsClean();
                                sprite.markDiskAsClean();
                                
                                //restore snippet
                                ISnippet snippet = Game.getGame().getSnippetList().get(act.getEventSnippetID());
                                undoSnippetChanges(snippet);
                            }
                            
                            else if (r instanceof EditableBackground)
                            {
                                ((EditableBackground) r).markDiskAsClean();
                                ((EditableBackground)r).markCacheAsClean();
                            }
                            
                            else if (r instanceof EditableTileset)
                            {
                                ((EditableTileset) r).markDiskAsClean();
                                ((EditableTileset)r).markCacheAsClean();
                            }
                        }
                	}
                	
                	// Runs for both new and existing resources once the discard handling is done.
                	removeFromOpenedDocuments(doc);
                }
                
                else if(result == UI.Choice.CANCEL)
                {
                    // Cancel blocks the close and leaves everything unchanged.
                    toClose.setAllowClosing(false);
                }
                
                TaskManager.postShowDialog();
            }
        }
        
        else if(editor != null)
        {
            // A clean document has nothing to save or revert; only image cache flags are reset.
            removeFromOpenedDocuments(editor.getDocument());
            CalleraDoc doc = editor.getDocument();
            AbstractResource r = doc.getResource();
            
            if(r instanceof IActorType)
            {
                IActorType act = (IActorType)r;
                EditableSprite sprite = act.getSprite();

                sprite.markCacheAsClean();
                sprite.markDiskAsClean();
            }
            
            else if(r instanceof EditableBackground)
            {
                ((EditableBackground) r).markDiskAsClean();
                ((EditableBackground) r).markCacheAsClean();
            }
            
            else if(r instanceof EditableTileset)
            {
                ((EditableTileset) r).markDiskAsClean();
                ((EditableTileset)r).markCacheAsClean();
            }
        }
    }
    
    private void undoSnippetChanges(ISnippet snippet)
    {
        // A null snippet is ignored, for example when an owner has no event snippet in the list.
        if(snippet == null)
        {
            return;
        }
        
        // With no snapshot for this ID, setTo receives null.
        snippet.setTo(workingSnippets.get(snippet.getID()));
        snippet.setUserData(workingSources.get(snippet.getID()));
        
        // The temporary source file for the snippet is deleted, so no unsaved code is left beside
        // the snippet.
        FileHelper.delete(new File(SnippetsWriter.getFTempSourceLocation(snippet, true)));
    }
    
    /**
     * Saves a resource to memory or to disk. If the resource is new, it is
     * added to the game.
     */
    private void saveResource(CalleraDoc doc, boolean saveToMemory)
    {
        // A null document is ignored.
        if(doc == null)
        {
            return;
        }
        
        AbstractResource resource = doc.getResource();
        
        // The editor writes its state into the resource only while the document is open; a closed
        // document keeps what the resource already holds.
        if (doc.isOpen())
        {
            doc.getResourceEditor().component.save(saveToMemory);
        }
        
        //A new resource is added to the Game here, so later saves need no special handling.
        if(doc.isNew())
        {
            // Scenes and snippets join the game on their first save, unlike other resources, which
            // joined in finishOpenResource.
            if(resource instanceof SceneModel)
            {
                Game.getGame().addScene((SceneModel) resource);
            }
            
            else if(resource instanceof ISnippet)
            {
                Game.getGame().getSnippetList().put(resource.getID(), (ISnippet) resource);
            }
            
            else
            {
                Game.getGame().addResource((Resource) resource);
                
                if(resource instanceof IActorType)
                {
                    Game.getGame().addResource(((IActorType) resource).getSprite());
                }
            }
            
            // A save to memory leaves the document unmarked as written to disk.
            if (!saveToMemory)
            {
                doc.writtenToDisk();
            }
            
            // Other editors are told about the new resource only once it has been saved.
            CreateEvent evt = new CreateEvent(resource);
            SW.get().getWorkspace().broadcastEvent(evt);
        }
        
        // Marking clean for both save kinds means a later close won't prompt for changes already
        // kept in memory.
        doc.markAsClean();
        
        //Refreshes a resource from the list on the game center.
        app.getGameCenter().refreshPage(resource);
    }
    
    /**
     * Keeps edits in the resource without touching disk; reloadCurrentDocument uses it before a
     * forced close.
     */
    public void saveResourceToMemory(CalleraDoc doc)
    {
        saveResource(doc, true);
    }
    
    /**
     * Used by the autosave and Save branches of the closing logic.
     */
    public void saveResourceToDisk(CalleraDoc doc)
    {
        saveResource(doc, false);
    }
    
    /**
     * Design-mode error markers are cleared in every open designer, whichever resource hosts it.
     */
    public void clearSnippetErrors()
    {
        for (CalleraDoc doc : openedDocuments)
        {
            // Scenes and actor types embed a snippet designer in their tabs, so their markers are
            // cleared through those tabs; other non-snippet documents are skipped.
            if(!(doc.getResource() instanceof ISnippet))
            { 
                if(doc.getResource() instanceof SceneModel)
                {    
                    ((SceneTab) doc.getResourceEditor().getEditorComponent()).getSnippetDesigner().clearDesignModeErrors();
                }
                
                else if(doc.getResource() instanceof IActorType)
                {
                    ((ActorTab) doc.getResourceEditor().getEditorComponent()).getSnippetDesigner().clearDesignModeErrors();
                }
                
                continue;
            }
            
            // Snippets in code mode have no designer and are skipped.
            if(doc.getResourceEditor().getEditorComponent() instanceof SnippetDesignTab)
            {
                ((SnippetDesignTab)doc.getResourceEditor().getEditorComponent()).getSnippetDesigner().clearDesignModeErrors();
            }
        }
    }

    @Override
    public void documentComponentActivated(DocumentComponentEvent e) 
    {
        // Runs whenever a tab is brought to the front, including right after addTabImpl opens one.
        DocumentComponent c = e.getDocumentComponent();
        AbstractEditor editor = getEditorForDocument(c);
        
        // Design editors refresh their favourites on each activation, so changes made elsewhere
        // show up.
        if (editor instanceof SnippetDesignEditor)
        {
            SnippetDesignEditor sd = (SnippetDesignEditor) editor;
            sd.updateFavorites();
        }
        
        // Both menus are unmounted first so that no items from the previously active editor stay
        // behind.
        SW.get().getApp().unmountEditMenu();
        SW.get().getApp().unmountViewMenu();
        
        // Editor tabs mount their own Edit and View items; other tabs get the default menus with
        // Edit hidden.
        if(editor != null && editor.getEditorComponent() != null)
        {
            editor.getEditorComponent().mountMenu(SW.get().getApp().getEditMenu());
            SW.get().getApp().populateViewMenu(SW.get().getApp().getViewMenu());
            editor.getEditorComponent().mountViewMenu(SW.get().getApp().getViewMenu());
            SW.get().getApp().getEditMenu().setVisible(true);
        }
        
        else
        {
            SW.get().getApp().populateEditMenu(SW.get().getApp().getEditMenu());
            SW.get().getApp().populateViewMenu(SW.get().getApp().getViewMenu());
            SW.get().getApp().getEditMenu().setVisible(false);
        }
        
        log.debug("Activated: " + c.getDisplayTitle());
        
        //Disable/enable some menu items.
        if (c.getDisplayTitle().equals(lang.get("gamecenter.title")) || c.getDisplayTitle().equals(lang.get("welcome.tabtitle")))
        {
            // The fixed pages can't be reloaded or closed, so both actions are disabled there.
            Actions.getAction("menu.file.reload").setEnabled(false);
            Actions.getAction("menu.file.closemap").setEnabled(false);
        }
        
        else if (c.getDisplayTitle().equals(lang.get("forgecenter.title")))
        {
            // This tab disables reload but allows close.
            Actions.getAction("menu.file.reload").setEnabled(false);
            Actions.getAction("menu.file.closemap").setEnabled(true);
        }
        
        else
        {
            // Reached for every editor tab, re-enabling what the fixed pages disabled.
            JMenu menu = SW.get().getApp().getEditMenu();
            menu.setEnabled(true);
            
            Actions.getAction("menu.file.reload").setEnabled(true);
            Actions.getAction("menu.file.closemap").setEnabled(true);
        }
        
        if(c.getDisplayTitle().equals(lang.get("forgecenter.title")))
        {
            // Export is only disabled here when no game is open; when a game is open the action
            // isn't changed.
            if (Game.noGameOpened())
            {
                Actions.getAction("menu.file.exportgame").setEnabled(false);
            }
        }

        else if(c.getDisplayTitle().equals(lang.get("welcome.tabtitle")))
        {
            // The welcome page recomputes its export button on every activation.
            SW.get().getApp().getWelcomeCenter().refreshExportButton();
        }
    }
    
    /**
     * The tab name is rebuilt as resource name plus ID, matching addNormalTab, so a renamed
     * resource whose tab wasn't refreshed isn't found.
     */
    public void forceClose(CalleraDoc doc)
    {
        // The flag is raised only for the duration of the close, so closes started by the user
        // still go through the prompt.
        this.forceClose = true;
        log.debug(doc.getResource().getName() + doc.getResource().getID());
        closeSingleDocument(doc.getResource().getName() + doc.getResource().getID());
        this.forceClose = false;
    }

    @Override
    public void documentComponentDeactivated(DocumentComponentEvent e) 
    {
        DocumentComponent c = e.getDocumentComponent();
        AbstractEditor editor = getEditorForDocument(c);
    
        // Leaving a scene editor switches off the accelerator bypass and the global key
        // dispatcher.
        if (editor instanceof SceneEditor)
        {
            SW.get().getMenuAcceleratorBypass().disable();
            SW.get().getGlobalKeyDispatcher().disable();
        }
    }

    @Override
    public void documentComponentMoved(DocumentComponentEvent e) 
    {
    }

    @Override
    public void documentComponentMoving(DocumentComponentEvent e) 
    {
    }
}
