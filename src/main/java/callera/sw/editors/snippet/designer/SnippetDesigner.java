/*
 * Builds and runs the visual block editor for one snippet: a central scroll pane showing one edit
 * area at a time, with docked palette, attributes, favorites and events panes around it. The
 * constructor registers getter and setter block definitions for each variable and creates one edit
 * area per event, plus a default area under key -1. It then builds the side panes, docks them, and
 * restores the saved layout. switchToEditArea swaps the shown area and repoints the trash can,
 * palette context and scroller; capture, export, error highlighting and search walk every event
 * area and skip the default one. Static helpers create and remove block definitions in Definitions
 * under tag strings built from snippet and variable IDs. actionPerformed routes menu and shortcut
 * commands by comparing them with localized action names.
 */
package callera.sw.editors.snippet.designer;

import com.explodingpixels.macwidgets.MacIcons;
import com.jidesoft.docking.DockContext;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.DockableHolderPanel;
import com.jidesoft.docking.DockingManager;
import com.jidesoft.swing.JideTabbedPane;
import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import callera.core.engine.snippet.BehaviorEvent;
import callera.core.engine.snippet.GameAttribute;
import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.IVariable;
import callera.core.lib.io.read.ActorTypeReader;
import callera.sw.SW;
import callera.sw.actions.Actions;
import callera.sw.actions.SAction;
import callera.sw.app.TaskManager;
import callera.sw.app.doc.AbstractEditorComponent;
import callera.sw.app.modes.AppCapabilities;
import callera.sw.editors.actor.ActorTab;
import callera.sw.editors.scene.SceneRenderer;
import callera.sw.editors.scene.SceneTab;
import callera.sw.editors.scene.ScrollbarListener;
import callera.sw.editors.snippet.CodeSnippetPreviewDialog;
import callera.sw.editors.snippet.SnippetDesignTab;
import callera.sw.editors.snippet.SnippetHolder;
import callera.sw.editors.snippet.SnippetPropertiesDialog;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.block.Group;
import callera.sw.editors.snippet.designer.codebuilder.DesignModeCodeBuilder;
import callera.sw.editors.snippet.designer.codemap.AttributeGetterCodeMap;
import callera.sw.editors.snippet.designer.codemap.AttributeSetterCodeMap;
import callera.sw.editors.snippet.designer.codemap.BYOBGetterCodeMap;
import callera.sw.editors.snippet.designer.codemap.GAttributeGetterCodeMap;
import callera.sw.editors.snippet.designer.codemap.GAttributeSetterCodeMap;
import callera.sw.editors.snippet.designer.dropdown.DropdownData;
import callera.sw.editors.snippet.designer.palette.FavoritePalette;
import callera.sw.editors.snippet.designer.palette.Palette;
import callera.sw.editors.snippet.designer.palette.PaletteContainer;
import callera.sw.editors.snippet.designer.search.BlockPattern;
import callera.sw.editors.snippet.designer.search.BlockTransform;
import callera.sw.editors.snippet.vars.AddVariableDialog;
import callera.sw.editors.snippet.vars.VariablePane;
import callera.sw.editors.snippet.vars.VariableRow;
import callera.sw.editors.snippet.vars.VariablesModel;
import callera.sw.io.write.resource.HXError;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;
import callera.sw.util.Loader;
import callera.sw.util.Locations;
import callera.sw.util.MenuHelper;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.HorizontalStrut;
import callera.sw.util.dg.MessageDialog;
import callera.thirdparty.misc.gfx.PunchIconFactory;

/**
 * Design-mode editor for a snippet: a workspace of edit areas (one per event)
 * with docked palette, attributes, favorites and events panes.
 */
public class SnippetDesigner extends DockableHolderPanel
    implements SnippetHolder, ActionListener
{
    /**
     * Used only to record IOExceptions from the screenshot save in captureScreenshot and from XML
     * export in getText.
     */
    private static final Logger log = Logger.getLogger(SnippetDesigner.class);

    /**
     * Supplies every localized title and message; actionPerformed also compares incoming commands
     * against these localized strings, so a command is recognized only when it equals the text
     * returned for its key.
     */
    private static final LanguagePack lang = LanguagePack.get();

    /**
     * Preferred width in pixels of the palette, attributes and favorites frames and of the
     * wrappers placed in them.
     */
    private static final int SIDE_WIDTH = 430;

    /**
     * Preferred height of the palette frame only; the attributes, favorites and events frames use
     * 220.
     */
    private static final int FRAME_HEIGHT = 100;

    private static final int TOP_RIGHT = 1;

    /**
     * Panel inside paletteWrapper whose single child is swapped between the palette, varWrapper
     * and favoriteWrapper by the mod.palette, mod.variables and sb.mode.favorites commands.
     */
    private JPanel rightPaneView;

    private JPanel varWrapper;

    private JPanel paletteWrapper;

    private JPanel favoriteWrapper;

    /**
     * Event list docked on the west side; it receives the add, next and previous event commands
     * and holds the set of events marked by error and definition highlighting.
     */
    private EventsPane eventsWrapper;

    /**
     * Docking manager of this holder panel; every frame show, hide and layout save goes through
     * it, and close nulls it.
     */
    private DockingManager dm;

    private ISnippet model;

    private PaletteContainer palette;

    private FavoritePalette favorites;

    /**
     * Area currently shown in the scroller; switchToEditArea replaces it, and the arrange and
     * clean commands act on this one only.
     */
    private EditArea editArea;

    /**
     * Trash can bound to whichever area is shown; switchToEditArea rebinds it, and scroll
     * adjustments refresh its bounds.
     */
    private final TrashCan trashCan;

    /**
     * Profile key under which the docking layout is saved and loaded in the preferences directory.
     */
    private static final String LAYOUT_KEY = "designmode2";

    /**
     * Host editor component; its document is marked dirty on edits, and editProperties casts it to
     * SnippetDesignTab.
     */
    private AbstractEditorComponent tab;

    /**
     * Built from the undo and redo actions so it can enable and disable them as its history
     * changes.
     */
    private final Undo undoManager;

    /**
     * Context of the shown area's event, passed to the palette on switch and to
     * refreshPaletteContext.
     */
    private ContextSet currentContextSet;

    private final SAction props;

    private VariablePane variablePane;

    /**
     * Status label in the bottom bar, created by createBottomBar and written by setLabelText.
     */
    private JLabel label;

    private final SAction undoAction;

    private final SAction redoAction;

    /**
     * newAction is created in createBottomBar; deleteAction, editAction, upAction and downAction
     * below are taken from the variable pane there.
     */
    private SAction newAction;

    private SAction deleteAction;

    private SAction editAction;

    private SAction upAction;

    private SAction downAction;
    
    private final SAction newEventAction;

    private final SAction nextEventAction;

    private final SAction prevEventAction;

    /**
     * Assigned in createBottomBar with the D shortcut; it hides or shows the palette, attributes
     * and favorites frames together.
     */
    private SAction toggleSidebarAction;

    private final SAction arrangeAction;

    private final SAction codeAction;

    private final SAction captureAction;

    private final SAction captureAction2;
    
    private final SAction cleanAction;

    private final SAction resetAction;
    
    private final SAction toggleEventsAction;

    private final SAction showPaletteAction;
    
    private final SAction showAttributesAction;
    
    private final SAction showFavoritesAction;

    private GroupButton togglePalette;

    /**
     * Frames built by initModules; the toggle commands flip their hidable flag before hiding them.
     */
    private DockableFrame palettePane;

    private DockableFrame varPane;

    private DockableFrame favoritePane;

    private DockableFrame eventsPane;

    /**
     * Edit areas keyed by event ID, with -1 for the default area that belongs to no event;
     * capture, export, error highlighting, search and transform all skip the -1 entry.
     */
    private HashMap<Integer, EditArea> editAreas = new HashMap<Integer, EditArea>();
    /**
     * Stack of areas detached by removeEvent, popped by restoreEvent, and closed together with the
     * live areas in close.
     */
    private final ArrayList<EditArea> removedAreas = new ArrayList<EditArea>();
    /**
     * Single scroll pane shared by all areas; only its viewport view changes when the shown area
     * changes.
     */
    private final JScrollPane scroller;

    /**
     * Code preview dialog, created on the first sb.design.code command and then only toggled
     * between visible and hidden.
     */
    private CodePreviewDialog preview;

    public SnippetDesigner(AbstractEditorComponent tab, ISnippet snippet,
        String inMemoryCache)
    {
        // Hands SW.get() to the docking holder panel constructor before any docking setup below
        // runs.
        super(SW.get());

        setLayout(new BorderLayout());

        // Platform menu shortcut modifier, combined with a key for every accelerator set in this
        // constructor.
        int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

        // Undo takes Z and redo takes Y with the modifier; both report to actionPerformed and are
        // then handed to the Undo manager.
        undoAction = Actions.getAction("menu.edit.undo").getCopy();
        undoAction.putValue(Action.ACCELERATOR_KEY,
            KeyStroke.getKeyStroke(KeyEvent.VK_Z, mask));
        undoAction.setListener(this);

        redoAction = Actions.getAction("menu.edit.redo").getCopy();
        redoAction.putValue(Action.ACCELERATOR_KEY,
            KeyStroke.getKeyStroke(KeyEvent.VK_Y, mask));
        redoAction.setListener(this);

        // The undo manager needs both actions, so it is built only after both have their
        // accelerators and listeners.
        undoManager = new Undo(undoAction, redoAction);

        model = snippet;
        this.tab = tab;

        props = Actions.getAction("sb.mode.props").getCopy();
        props.setListener(this);

        setBackground(Theme.LIGHT_BG_COLOR);

        // register variable getter/setter definitions

        for (IVariable variable : model.getVariables().values())
        {
            // An actor snippet's implicit actor variable gets no getter or setter blocks;
            // attributeToCode likewise emits nothing for it.
            if (!(variable.getName().equals("actor") && model.isActor()))
            {
                createVarGetter(snippet, variable);
                createVarSetter(snippet, variable);
            }
        }

        // Slash opens the add-event popup; 0 and 9 below move to the next and previous event.
        newEventAction =
            Actions.getAction("sb.design.events.show").getCopy();
        newEventAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
            KeyEvent.VK_SLASH, mask));
        newEventAction.setListener(this);

        nextEventAction =
            Actions.getAction("sb.design.events.next").getCopy();
        nextEventAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
            KeyEvent.VK_0, mask));
        nextEventAction.setListener(this);

        prevEventAction =
            Actions.getAction("sb.design.events.prev").getCopy();
        prevEventAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
            KeyEvent.VK_9, mask));
        prevEventAction.setListener(this);
        
        // E rearranges the shown area's groups; it is enabled only while an event area is shown.
        arrangeAction = Actions.getAction("sb.design.arrange").getCopy();
        arrangeAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
            KeyEvent.VK_E, mask));
        arrangeAction.setListener(this);
        
        // G hides or shows the events frame, and P, A and F below bring the palette, attributes
        // and favorites frames forward.
        toggleEventsAction =
            Actions.getAction("sb.design.toggle.events").getCopy();
        toggleEventsAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
            KeyEvent.VK_G, mask));
        toggleEventsAction.setListener(this);
        
        showPaletteAction =
            Actions.getAction("sb.design.show.palette").getCopy();
        showPaletteAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
            KeyEvent.VK_P, mask));
        showPaletteAction.setListener(this);
        
        showAttributesAction =
            Actions.getAction("sb.design.show.attributes").getCopy();
        showAttributesAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
            KeyEvent.VK_A, mask));
        showAttributesAction.setListener(this);
        
        showFavoritesAction =
            Actions.getAction("sb.design.show.favorites").getCopy();
        showFavoritesAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
            KeyEvent.VK_F, mask));
        showFavoritesAction.setListener(this);

        // T captures a screenshot of all event groups, and J toggles the code preview; capture2
        // gets no accelerator.
        captureAction =
            Actions.getAction("sb.design.capture").getCopy();
        captureAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
            KeyEvent.VK_T, mask));
        captureAction.setListener(this);

        codeAction = Actions.getAction("sb.design.code").getCopy();
        codeAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
            KeyEvent.VK_J, mask));
        codeAction.setListener(this);

        captureAction2 = Actions.getAction("sb.design.capture2").getCopy();
        captureAction2.setListener(this);
        
        // K removes freestanding blocks from the shown area; reset, below, has no accelerator and
        // reloads the docking layout.
        cleanAction = Actions.getAction("sb.design.clean").getCopy();
        cleanAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
            KeyEvent.VK_K, mask));
        cleanAction.setListener(this);
        
        resetAction =
            Actions.getAction("sb.design.reset").getCopy();
        resetAction.setListener(this);

        // The scroller gets a placeholder label first because createEditArea passes the scroller
        // to each new area, so it must exist before any area is built.
        scroller = UI.createScrollPane(new JLabel());

        // The default area, keyed -1, is created first and becomes the initially shown area.
        editArea = createEditArea(-1, inMemoryCache, snippet);

        scroller.setViewportView(editArea);

        // The trash can starts bound to the default area.
        trashCan = new TrashCan();
        trashCan.setEditArea(editArea);

        // Recomputes the trash can's bounds on every horizontal or vertical scroll step, so it
        // keeps its place in the visible view.
        AdjustmentListener moveTrashCan = new AdjustmentListener()
        {
            @Override
            public void adjustmentValueChanged(AdjustmentEvent e)
            {
                trashCan.refreshBounds();
            }
        };

        scroller.getHorizontalScrollBar().addAdjustmentListener(moveTrashCan);
        scroller.getVerticalScrollBar().addAdjustmentListener(moveTrashCan);

        // One area per event is registered in editAreas; none of them is shown until
        // switchToEditArea selects it.
        for(BehaviorEvent e : model.getEvents().values())
        {
            createEditArea(e.getID(), inMemoryCache, snippet);
        }


        scroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        scroller.setBackground(Theme.NEUTRAL_BG_COLOR);
        scroller.setOpaque(true);
        scroller.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Theme.BORDER_COLOR.brighter()));
        
        // Each scroll arrow or wheel unit moves the view 20 pixels.
        scroller.getHorizontalScrollBar().setUnitIncrement(20);
        scroller.getVerticalScrollBar().setUnitIncrement(20);

        // This scrollbar listener is bound to the default area created above, not to areas shown
        // later.
        AdjustmentListener scrollListener = new ScrollbarListener(editArea);
        scroller.getHorizontalScrollBar().addAdjustmentListener(scrollListener);
        scroller.getVerticalScrollBar().addAdjustmentListener(scrollListener);

        paletteWrapper = new JPanel();
        paletteWrapper.setOpaque(false);
        paletteWrapper.setLayout(new BorderLayout());

        rightPaneView = new JPanel();
        rightPaneView.setLayout(new BorderLayout());

        // This creates the contextual palette location

        currentContextSet = new ContextSet();

        // The palette filters its blocks by the context set and drops blocks into the default area
        // until a switch.
        palette = new PaletteContainer(currentContextSet, editArea);

        rightPaneView.add(palette, BorderLayout.CENTER);
        paletteWrapper.add(rightPaneView, BorderLayout.CENTER);

        // Favorites are loaded for this snippet's ID.
        favorites = new FavoritePalette(model.getID(), editArea);
        favoriteWrapper = new JPanel();
        // Height 1 leaves the vertical size to the docking frame; only the width matters.
        favoriteWrapper.setPreferredSize(new Dimension(SIDE_WIDTH, 1));
        favoriteWrapper.setLayout(new BorderLayout());
        favoriteWrapper.add(favorites, BorderLayout.CENTER);

        // The table model is built from the snippet's variables and installed into the pane by
        // switchTo.
        variablePane = new VariablePane(tab.getDocument(), this);
        VariablesModel<VariableRow> tableModel =
            VariablePane.createTableModel(variablePane, model);

        variablePane.switchTo(model, tableModel);

        if (tab instanceof SnippetDesignTab)
        {
            ((SnippetDesignTab) tab).add(createBottomBar(), BorderLayout.SOUTH);
        }
        else if (tab instanceof SceneTab)
        {
            ((SceneTab) tab).setLogicBottomBar(createBottomBar());
        }
        else if (tab instanceof ActorTab)
        {
            ((ActorTab) tab).setLogicBottomBar(createBottomBar());
        }

        // The variable bar below uses newAction, deleteAction, upAction and downAction, which
        // createBottomBar has just assigned, so the bottom bar is built before this bar.
        varWrapper = new JPanel();
        varWrapper.setOpaque(false);
        varWrapper.setPreferredSize(new Dimension(SIDE_WIDTH, 1));
        varWrapper.setLayout(new BorderLayout());
        varWrapper.add(variablePane, BorderLayout.CENTER);

        // Add/remove/reorder buttons
        PaintPanel variableButtonBar = UI.createButtonPanel(
            BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.TEXT_COLOR),
                BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.BORDER_COLOR)));
        // Fixes the bar's height at 20 pixels; the width follows the wrapper.
        variableButtonBar.setPreferredSize(new Dimension(1, 20));

        // Buttons get 3 pixels of side margin on Windows and none elsewhere.
        int leftRightMargin = (Util.isWindows() ? 3 : 0);

        // The add button keeps its action's behavior but shows the sb.var.add2 text instead of the
        // action's name.
        JButton addButton = new JButton(newAction);
        addButton.setAction(newAction);
        addButton.setText(lang.get("sb.var.add2"));
        addButton.setContentAreaFilled(false);
        addButton.setBorderPainted(false);
        addButton.setMargin(new Insets(0, leftRightMargin, 0, leftRightMargin));

        JButton removeButton = new JButton(deleteAction);
        removeButton.setAction(deleteAction);
        // Text is cleared so the minus icon alone is shown.
        removeButton.setText("");
        removeButton.setIcon(MacIcons.MINUS);
        removeButton.setContentAreaFilled(false);
        removeButton.setBorderPainted(false);
        removeButton.setMargin(new Insets(0, leftRightMargin, 0, leftRightMargin));

        JButton upButton = new JButton(upAction);
        upButton.setAction(upAction);
        upButton.setText("");
        upButton.setContentAreaFilled(false);
        upButton.setBorderPainted(false);
        upButton.setMargin(new Insets(0, leftRightMargin, 0, leftRightMargin));

        JButton downButton = new JButton(downAction);
        downButton.setAction(downAction);
        downButton.setText("");
        downButton.setContentAreaFilled(false);
        downButton.setBorderPainted(false);
        // The last button keeps a 3 pixel right margin on every platform, so it stays off the
        // bar's edge.
        downButton.setMargin(new Insets(0, leftRightMargin, 0, 3));

        variableButtonBar.add(addButton);
        HorizontalStrut.addStrut(variableButtonBar);
        variableButtonBar.add(removeButton);
        HorizontalStrut.addStrut(variableButtonBar);
        // Glue pushes the up and down buttons to the right end, away from add and remove.
        variableButtonBar.add(Box.createHorizontalGlue());
        HorizontalStrut.addStrut(variableButtonBar);
        variableButtonBar.add(upButton);
        HorizontalStrut.addStrut(variableButtonBar);
        variableButtonBar.add(downButton);

        varWrapper.add(variableButtonBar, BorderLayout.NORTH);

        // Building is done at this point, so the task manager's progress indicator is hidden.
        SW.get().getApp().getTaskManager().hideProgress();

        // Matching the palette's size keeps the favorites pane from asking for a different frame
        // size.
        favorites.setPreferredSize(palette.getPreferredSize());
        // The event list offers the behavior events registered with the application.
        eventsWrapper = new EventsPane(this, SW.get().getEventListingRegister().getCalleraBehaviorEvents());

        // DOCKING SETUP

        dm = getDockingManager();
        // Easy tab docking is enabled on this designer's docking manager.
        dm.setEasyTabDock(true);

        // These UIManager keys are global Swing defaults, so they also apply to any JideTabbedPane
        // created later elsewhere in the application.
        UIManager.put("JideTabbedPane.tabInsets", new Insets(3, 10, 3, 10));
        UIManager.put("JideTabbedPane.tabAreaInsets", new Insets(0, 0, 0, 0));
        UIManager.put("JideTabbedPane.showIconOnTab", true);

        // Adds the customizer of all the tabs
        dm.setTabbedPaneCustomizer(new DockingManager.TabbedPaneCustomizer()
        {
            // Every docked tab group is transparent, with a bold active tab and no scroll or close
            // buttons, and the tab row is hidden when a group has one tab.
            public void customize(final JideTabbedPane tabbedPane)
            {
                tabbedPane.setOpaque(false);
                tabbedPane.setBoldActiveTab(true);
                tabbedPane.setShowTabButtons(false);
                tabbedPane.setShowCloseButton(false);
                tabbedPane.setHideOneTab(true);
                tabbedPane.setUseDefaultShowCloseButtonOnTab(false);
                tabbedPane.setShowCloseButtonOnTab(false);
                tabbedPane.setShowCloseButtonOnSelectedTab(false);
            }
        });

        // With preferences storage off, layouts are kept as files in the layout directory, named
        // by the profile key set next.
        dm.setUsePref(false);

        dm.setLayoutDirectory(Locations.getPrefsDirectory());
        dm.setProfileKey(LAYOUT_KEY);
        dm.setOutlineMode(3);
        // Opens a layout-loading batch: the frames added by initModules below join it, and
        // loadLayoutDataFrom at the end applies the stored layout to them.
        dm.beginLoadLayoutData();

        // Frames are fixed in place, with no title bar, floating, autohide, context menu or
        // proportional splits, and showing them does not move focus.
        dm.setInitSplitPriority(0);
        dm.setShowTitleBar(false);
        dm.setContinuousLayout(true);
        dm.setAutohidable(false);
        dm.setShowContextMenu(false);
        dm.setFloatable(false);
        dm.setFocusDuringLayout(false);
        dm.setAutoActivateFocusOwner(false);
        dm.setProportionalSplits(false);

        // The workspace in the middle of the docking area holds the scroller.
        dm.getWorkspace().setLayout(new BorderLayout());
        dm.getWorkspace().add(scroller, BorderLayout.CENTER);

        // Frames must be added between beginLoadLayoutData and loadLayoutDataFrom for the stored
        // layout to apply to them.
        initModules();

        // set default size dock area size

        dm.setInitBounds(new Rectangle(getLocation().x, getLocation().y, 1, 2));
        // The workspace refuses docked frames, so the side panes cannot be dropped into the
        // editing area.
        dm.getWorkspace().setAcceptDockableFrame(false);

        // Completes the batch opened above, applying the layout stored under LAYOUT_KEY.
        dm.loadLayoutDataFrom(LAYOUT_KEY);

        dm.getWorkspace().setBackground(Theme.NEUTRAL_BG_COLOR);
        setBackground(Theme.NEUTRAL_BG_COLOR);
    }

    /**
     * Writes the current frame arrangement under LAYOUT_KEY so the next designer opens the same
     * way.
     */
    public void save()
    {
        dm.saveLayoutDataAs(LAYOUT_KEY);
    }

    /**
     * Reloads the layout with loadLayoutData and saves the result right away, so it also replaces
     * what is stored under LAYOUT_KEY.
     */
    public void resetLayout()
    {
        dm.loadLayoutData();
        save();
    }

    public void close()
    {
        // Teardown: areas, docking, dialogs and child panes are closed, then this designer stops
        // listening to its actions and drops its references; no method may be called afterwards.
        removeAll();

        for(EditArea e : editAreas.values())
        {
            e.close();
        }
        
        // Detached areas were never closed by removeEvent, so they are closed here with the live
        // ones.
        for(EditArea e : removedAreas)
        {
            e.close();
        }

        // Frames are removed before the docking manager is disposed.
        dm.removeAllFrames();
        dm.dispose();

        if (preview != null)
        {
            preview.dispose();
            preview = null;
        }

        editArea.close();
        palette.close();
        favorites.close();
        variablePane.close();
        eventsWrapper.close();

        // Removes this designer from each action it listened to, including the four actions taken
        // from the variable pane.
        newAction.removeListener(this);
        deleteAction.removeListener(this);
        editAction.removeListener(this);
        upAction.removeListener(this);
        downAction.removeListener(this);
        undoAction.removeListener(this);
        redoAction.removeListener(this);
        toggleSidebarAction.removeListener(this);
        newEventAction.removeListener(this);
        nextEventAction.removeListener(this);
        prevEventAction.removeListener(this);
        arrangeAction.removeListener(this);
        codeAction.removeListener(this);
        captureAction.removeListener(this);
        captureAction2.removeListener(this);
        cleanAction.removeListener(this);
        props.removeListener(this);
        toggleEventsAction.removeListener(this);
        showPaletteAction.removeListener(this);
        showAttributesAction.removeListener(this);
        showFavoritesAction.removeListener(this);

        paletteWrapper.removeAll();
        favoriteWrapper.removeAll();
        eventsWrapper.removeAll();
        varWrapper.removeAll();

        // References are nulled after every close call above has used them.
        dm = null;
        rightPaneView = null;
        varWrapper = null;
        paletteWrapper = null;
        favoriteWrapper = null;
        eventsWrapper = null;
        variablePane = null;
        favorites = null;
        editAreas = null;
        model = null;
        palette = null;
        tab = null;
        editArea = null;
        currentContextSet = null;
    }

    /**
     * Returns the live map, so changes by callers affect this designer's areas.
     */
    public HashMap<Integer, EditArea> getEditAreas()
    {
        return editAreas;
    }    
    
    public TrashCan getTrashCan()
    {
        return trashCan;
    }

    /**
     * Builds an area for the event and registers it under eventID; an existing area with the same
     * ID is replaced in the map. The new area is not shown.
     */
    public EditArea createEditArea(int eventID, String inMemoryCache, ISnippet snippet)
    {
        EditArea area = new EditArea(eventID, tab, this, snippet, inMemoryCache, false);

        editAreas.put(eventID, area);
        area.setScrollPane(scroller);

        return area;
    }

    /**
     * Shows the area for eventID, or the default area when none is registered. Example: with no
     * area 7, switchToEditArea(7) shows area -1 and disables arrange.
     */
    public void switchToEditArea(int eventID)
    {
        if(editAreas.containsKey(eventID))
        {
            editArea = editAreas.get(eventID);    
        }

        else
        {
            editArea = editAreas.get(-1);
            eventID = -1;
        }

        // The palette is refreshed with the new area's event context, so it offers blocks valid
        // for that event.
        currentContextSet = editArea.getEventContextSet();

        palette.refreshActivePalette(currentContextSet);

        // Arrange works only on event areas, never on the default one.
        arrangeAction.setEnabled(eventID != -1);

        trashCan.setEditArea(editArea);

        // Swapping the viewport view and then revalidating and repainting makes the new area
        // appear at once.
        scroller.setViewportView(editArea);
        scroller.revalidate();
        scroller.repaint();
    }

    /**
     * Detaches the event's area without closing it, so restoreEvent can put it back; an unknown
     * event ID changes nothing.
     */
    public void removeEvent(BehaviorEvent event)
    {
        EditArea area = editAreas.remove(event.getID());
        if(area != null)
        {
            removedAreas.add(area);
        }
    }

    /**
     * Restores the most recently detached area under its own event ID. Example: after removing
     * events 3 and then 5, the first call restores 5 and the second restores 3. An empty stack
     * does nothing.
     */
    public void restoreEvent()
    {
        if(!removedAreas.isEmpty())
        {
            EditArea area = removedAreas.remove(removedAreas.size() - 1);
            editAreas.put(area.getEventID(), area); 
        }
    }

    /**
     * Captures the root group of every event into one image, stacked
     * vertically. The image is first handed to
     * {@link SceneRenderer#onScreenCaptureCallback(BufferedImage)}; if that
     * asks for it to be saved, the user is offered a PNG save dialog.
     */
    public void captureScreenshot()
    {
        // Collects one image per event area, skipping the default area.
        ArrayList<BufferedImage> eventImages = new ArrayList<BufferedImage>();

        for (EditArea area : editAreas.values())
        {
            if (area.getEventID() != -1)
            {
                for (Group g : area.getAllGroups().values())
                {
                    // skip empty groups
                    if (g.getID() == 0 && g.getFirst() != null)
                    {
                        eventImages.add(area.captureGroupImage(g));
                    }
                }
            }
        }

        // stack the images vertically, left-aligned:
        // width is the maximum, height is accumulated
        int maxWidth = 0;
        // Despite its name, this sums the heights. Example: images of 300x100 and 200x50 give a
        // 300x150 canvas, and the second image is drawn at y=100.
        int maxHeight = 0;
        int drawHeight = 0;
        for (BufferedImage img : eventImages)
        {
            maxWidth = Math.max(maxWidth, img.getWidth());
            maxHeight += img.getHeight();
        }

        // Returns before building the canvas because a BufferedImage cannot have zero width or
        // height.
        if (eventImages.isEmpty())
        {
            return;
        }
        
        BufferedImage img =
            new BufferedImage(maxWidth, maxHeight, BufferedImage.TYPE_INT_RGB);
        // The canvas is filled with the shown area's background first, so narrower images are
        // padded in that colour on the right.
        Graphics g = img.createGraphics();
        g.setColor(editArea.getBackground());
        g.fillRect(0, 0, maxWidth, maxHeight); // paint background
        for (BufferedImage eventImg : eventImages)
        {
            g.drawImage(eventImg, 0, drawHeight, null);
            drawHeight += eventImg.getHeight();
        }
        g.dispose();
        
        // the scene renderer may consume the capture itself
        boolean saveToDisk = SceneRenderer.onScreenCaptureCallback(img);
        
        if (saveToDisk)
        {
            try
            {
                // The save dialog suggests the snippet name with .png, and the extension is
                // enforced again when the user typed another name.
                File file = UI.showSaveFileChooser(model.getName() + ".png");
                
                if (file != null)
                {
                    file = FileHelper.ensureFileEndsWith(file, ".png");
                    ImageIO.write(img, "png", file);
                    MessageDialog.showGenericDialog(lang.get("capture.title"),
                        String.format(lang.get("capture.body"), file.getName()));
                    
                    FileHelper.revealInExplorer(file);
                }
            }
            catch (IOException e)
            {
                log.error(e.getMessage(), e);
                MessageDialog.showErrorDialog(lang.get("globals.error"),
                    lang.get("capture.error"));
            }
        }
    }

    /**
     * Fills the whole panel with the neutral background, with antialiasing off, after the default
     * painting.
     */
    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);

        ((Graphics2D) g).setRenderingHint(
            RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_OFF);

        g.setColor(Theme.NEUTRAL_BG_COLOR);
        g.fillRect(0, 0, getSize().width, getSize().height);
    }

    /**
     * Refreshes the given palette with the current event's context; a null palette is ignored.
     */
    public void refreshPaletteContext(Palette palette)
    {
        if (palette != null)
        {
            palette.refresh(currentContextSet, false);
        }
    }

    /**
     * Registers a getter block for a snippet variable: it takes no inputs, returns the variable's
     * type, and shows the variable's display name, under the tag from getVarGetterTag.
     */
    public static void createVarGetter(ISnippet model, IVariable variable)
    {
        String tag = getVarGetterTag(model, variable);
        AttributeType[] types = new AttributeType[] {};
        AttributeType returnType = variable.getType();
        
        String langKey = "vars.getvalue";

        Definitions.get().createGetVariableBlock(
            tag,
            model.getID(),
            Definition.Category.ATTRIBUTES,
            types,
            new AttributeGetterCodeMap(variable),
            langKey,
            Block.BlockType.NORMAL,
            returnType,
            variable.getDisplayName());
    }

    /**
     * Example: snippet 12, custom block 3, position 1 give "get-byobval-12-3-1".
     */
    private static String getBYOBGetterTag(
        ISnippet model, int customBlockID, int position)
    {
        return "get-byobval-" + model.getID() + "-" + customBlockID + "-"
            + position;
    }

    /**
     * Builds a getter definition for one parameter of a custom block, returning the given type and
     * showing its name; unlike createVarGetter, it only returns the definition and does not
     * register it with Definitions.
     */
    public static Definition createBYOBGetter(
        ISnippet model,
        String name,
        AttributeType type,
        int customBlockID,
        int position)
    {
        String tag = getBYOBGetterTag(model, customBlockID, position);
        AttributeType[] types = new AttributeType[] {};
        AttributeType returnType = type;

        String langKey = "vars.getvalue";
        BYOBGetterCodeMap generator = new BYOBGetterCodeMap(name, returnType);
        
        Definition d =
            new Definition(
                Definition.Category.ATTRIBUTES,
                tag,
                types,
                generator,
                null,
                langKey,
                Block.BlockType.NORMAL,
                returnType);

        d.setAttributeBlock(true);
        // The block text is replaced by the parameter name.
        d.resetText(new String[] { name });

        return d;
    }

    /**
     * Registers a setter action block that takes one input and returns nothing. GAME_ATTRIBUTE
     * variables take an OBJECT input; every other type takes its own type.
     */
    public static void createVarSetter(ISnippet model, IVariable variable)
    {
        String tag = getVarSetterTag(model, variable);
        AttributeType type = variable.getType();
        AttributeType[] types;

        if (type == AttributeType.GAME_ATTRIBUTE)
        {
            types = new AttributeType[] { AttributeType.OBJECT };
        }
        else
        {
            types = new AttributeType[] { type };
        }

        DropdownData[] dropdown;

        // The input gets a picker for actor type, control, scene or sound variables. Example: a
        // SOUND variable gets the sound dropdown, while a NUMBER variable gets the blank one.
        switch (type)
        {
            case ACTORTYPE:
                dropdown =
                    new DropdownData[] { Definitions.getActorTypeDropdown() };
                break;

            case CONTROL:
                dropdown =
                    new DropdownData[] { Definitions.getControlDropdown() };
                break;

            case SCENE:
                dropdown =
                    new DropdownData[] { Definitions.getSceneDropdown() };
                break;

            case SOUND:
                dropdown =
                    new DropdownData[] { Definitions.getSoundDropdown() };
                break;

            default:
                dropdown = new DropdownData[] { Definitions.blank };
                break;
        }

        Definitions.get().createSetVariableBlock(
            tag,
            model.getID(),
            Definition.Category.ATTRIBUTES,
            types,
            dropdown,
            new AttributeSetterCodeMap(variable),
            "vars.setvalue",
            Block.BlockType.ACTION,
            AttributeType.VOID,
            variable.getDisplayName());
    }

    /**
     * Removes the getter definition registered for this snippet and variable.
     */
    public static void removeVarGetter(ISnippet model, IVariable variable)
    {
        String tag = getVarGetterTag(model, variable);
        Definitions.get().removeGetBlock(model.getID(), tag);
    }

    /**
     * Removes the setter definition registered for this snippet and variable.
     */
    public static void removeVarSetter(ISnippet model, IVariable variable)
    {
        String tag = getVarSetterTag(model, variable);
        Definitions.get().removeSetBlock(model.getID(), tag);
    }

    /**
     * Example: snippet 12, variable 4 give "get-val-12-4", and the setter tag is "set-val-12-4".
     * These tags also find a variable's blocks in edit areas when it is removed.
     */
    public static String getVarGetterTag(ISnippet model, IVariable variable)
    {
        return "get-val-" + model.getID() + "-" + variable.getID();
    }

    public static String getVarSetterTag(ISnippet model, IVariable variable)
    {
        return "set-val-" + model.getID() + "-" + variable.getID();
    }

    /**
     * Same format as the static version, using this designer's model; the two must stay in step.
     */
    public String getVarGetterTag(IVariable variable)
    {
        return "get-val-" + model.getID() + "-" + variable.getID();
    }

    public String getVarSetterTag(IVariable variable)
    {
        return "set-val-" + model.getID() + "-" + variable.getID();
    }

    /**
     * Drops both definitions by tag and recreates them from the variable's current state, such as
     * a new type or display name.
     */
    public static void refreshVariable(ISnippet model, IVariable variable)
    {
        String tag = getVarGetterTag(model, variable);
        Definitions.get().remove(tag);

        tag = getVarSetterTag(model, variable);
        Definitions.get().remove(tag);

        createVarGetter(model, variable);
        createVarSetter(model, variable);
    }

    /* Game Attributes */

    public static void createGameVarGetter(GameAttribute attribute)
    {
        // Game attribute getter: a BOOLEAN returns BOOLEAN with the vars.getvalue2 text; LIST,
        // MAP, NUMBER and TEXT return their own type; any other type returns OBJECT.
        String tag = getGameVarGetterTag(attribute);
        AttributeType[] types = new AttributeType[] {};
        AttributeType returnType = AttributeType.ACTOR;
        AttributeType type = attribute.getType();

        String langKey;

        if (type == AttributeType.BOOLEAN)
        {
            returnType = AttributeType.BOOLEAN;
            langKey = "vars.getvalue2";
        }
        else if (type == AttributeType.LIST || type == AttributeType.MAP
            || type == AttributeType.NUMBER || type == AttributeType.TEXT)
        {
            returnType = type;
            langKey = "vars.getvalue";
        }
        else
        {
            returnType = AttributeType.OBJECT;
            langKey = "vars.getvalue";
        }

        Definitions.get().createGetGameVariableBlock(
            tag,
            Definition.Category.GATTRIBUTES,
            types,
            new GAttributeGetterCodeMap(attribute),
            langKey,
            Block.BlockType.NORMAL,
            returnType,
            attribute.getName());
    }

    /**
     * Game attribute setter: BOOLEAN, LIST, MAP, NUMBER and TEXT keep their own input type, any
     * other type takes OBJECT, and the input always uses the blank dropdown.
     */
    public static void createGameVarSetter(GameAttribute attribute)
    {
        String tag = getGameVarSetterTag(attribute);
        AttributeType[] types;

        DropdownData[] dropdown = new DropdownData[] { Definitions.blank };

        AttributeType type = attribute.getType();

        if (type == AttributeType.BOOLEAN || type == AttributeType.LIST
            || type == AttributeType.MAP || type == AttributeType.NUMBER
            || type == AttributeType.TEXT)
        {
            types = new AttributeType[] { type };
        }
        else
        {
            types = new AttributeType[] { AttributeType.OBJECT };
        }

        Definitions.get().createSetGameVariableBlock(
            tag,
            Definition.Category.GATTRIBUTES,
            types,
            dropdown,
            new GAttributeSetterCodeMap(attribute),
            "vars.setvalue",
            Block.BlockType.ACTION,
            AttributeType.VOID,
            attribute.getName());
    }

    /**
     * Removes the game attribute getter definition by its tag.
     */
    public static void removeGameVarGetter(GameAttribute attribute)
    {
        String tag = getGameVarGetterTag(attribute);
        Definitions.get().removeGetGameBlock(tag);
    }

    /**
     * Removes the game attribute setter definition by its tag.
     */
    public static void removeGameVarSetter(GameAttribute attribute)
    {
        String tag = getGameVarSetterTag(attribute);
        Definitions.get().removeSetGameBlock(tag);
    }

    /**
     * Game attribute tags carry no snippet ID. Example: attribute 5 gives "get-game-val-5" and
     * "set-game-val-5".
     */
    private static String getGameVarGetterTag(GameAttribute attribute)
    {
        return "get-game-val-" + attribute.getID();
    }

    private static String getGameVarSetterTag(GameAttribute attribute)
    {
        return "set-game-val-" + attribute.getID();
    }

    /**
     * Marks the host document changed so it will be saved.
     */
    public void markDirty()
    {
        tab.getDocument().markAsDirty();
    }

    public EditArea getEditArea()
    {
        return editArea;
    }

    public ISnippet getModel()
    {
        return model;
    }

    /**
     * Export the blocks of all event edit areas as XML.
     */
    public String getText()
    {
        // Builds a document with a groups root, and each event area appends its blocks to it; the
        // default area is left out. Returns null if serialisation throws an IOException.
        try
        {
            Document document = FileHelper.newDocument();
            Element groupRoot = document.createElement("groups");
            document.appendChild(groupRoot);

            for(EditArea area : editAreas.values())
            {
                if(area.getEventID() != -1)
                {
                    area.toXML(document, groupRoot);
                }
            }

            return FileHelper.writeXMLToString(document);
        }

        catch(IOException e)
        {
            log.error(e.getMessage(), e);
        }

        return null;
    }

    /**
     * Emits a field declaration. Example: NUMBER variable score gives "public var score:" followed
     * by the type's getTypeHX text and ";". An actor snippet's actor variable yields an empty
     * string.
     */
    public static String attributeToCode(ISnippet model, IVariable variable)
    {
        if (model.isActor() && variable.getName().equals("actor"))
        {
            return "";
        }

        return "public var " + variable.getName() + ":"
            + variable.getType().getTypeHX() + ";";
    }

    /**
     * Builds the initializer text for a variable's default. A null value, an empty ACTORTYPE or
     * SOUND value, or any type not handled below gives an empty string.
     */
    public static String defaultValueHX(IVariable variable)
    {
        String defaultVal = "";

        if (variable.getValue() == null)
        {
            return defaultVal;
        }

        if (variable.getType() == AttributeType.ACTORTYPE
            && !variable.getValue().isEmpty())
        {
            // Example: actor type value 12 gives "getActorType(12);".
            defaultVal = "getActorType(" + variable.getValue() + ");";
        }
        else if (variable.getType() == AttributeType.BOOLEAN
            || variable.getType() == AttributeType.NUMBER)
        {
            // BOOLEAN and NUMBER write their real value's string form followed by a semicolon.
            defaultVal = variable.getRealValue() + ";";
        }
        else if (variable.getType() == AttributeType.COLOR)
        {
            // Example: pure red gives "Utils.getColorRGB(255,0,0);".
            Color color = (Color) variable.getRealValue();
            defaultVal =
                "Utils.getColorRGB(" + color.getRed() + ","
                    + color.getGreen() + "," + color.getBlue() + ");";
        }
        else if (variable.getType() == AttributeType.LIST)
        {
			// The real value of a LIST variable is cast to a list of typed elements.
			ArrayList<ActorTypeReader.ListElement> list = (ArrayList<ActorTypeReader.ListElement>) variable.getRealValue();

			defaultVal = "[";
			
			for(int i = 0; i < list.size(); i++)
			{
				ActorTypeReader.ListElement item = list.get(i);
				// TEXT items are quoted and escaped. All other items are written as their
				// toString. Example: a list of TEXT a\b and NUMBER 3 yields ["a\\b", 3];
				defaultVal += ((item.type == AttributeType.TEXT) ? "\"" + Util.escapeForString(item.value.toString()) + "\"" : item.value);
				// A separator follows every element but the last; an empty list gives "[];".
				if(i < list.size() -1)
				{
					defaultVal += ", ";	
				}
			}
			
			defaultVal += "];";
        }
        else if (variable.getType() == AttributeType.SOUND
            && !variable.getValue().isEmpty())
        {
            // Example: sound value 7 gives "getSound(7);".
            defaultVal = "getSound(" + variable.getValue() + ");";
        }
        else if (variable.getType() == AttributeType.TEXT)
        {
            // escape backslashes, quotes, line breaks and tabs for the generated string literal
            defaultVal =
                "\"" + Util.escapeForString(variable.getValue()) + "\";";
        }
  
        return defaultVal;
    }

    /**
     * Builds the bottom bar and assigns newAction, deleteAction, editAction, upAction, downAction
     * and toggleSidebarAction, which the constructor's variable bar, mountMenu and close rely on.
     * The gear button's popup is filled by mountMenu at the end.
     */
    public JComponent createBottomBar()
    {
        PaintPanel bottomBar = UI.createBlankBottomBar();
        // Shared fixed 30x23 size, so every icon button keeps the same footprint.
        final Dimension d = new Dimension(30, 23);

        bottomBar.add(Box.createHorizontalStrut(10));

        // B with the shortcut modifier adds a variable.
        newAction = Actions.getAction("sb.var.add").getCopy();
        newAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
            KeyEvent.VK_B, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

        // These four come from the variable pane; this designer also listens to them so
        // actionPerformed can mark the document dirty and clear a removed variable's blocks.
        deleteAction = variablePane.getDeleteAction();

        editAction = variablePane.getRenameAction();

        upAction = variablePane.getUpAction();
        downAction = variablePane.getDownAction();

        newAction.setListener(this);
        deleteAction.addListener(this);
        editAction.addListener(this);
        upAction.addListener(this);
        downAction.addListener(this);

        // Lets the variable pane set its actions' enabled state now that they are wired.
        variablePane.refreshActions();

        label = new JLabel();

        bottomBar.add(label);

        bottomBar.add(Box.createHorizontalGlue());

        GroupButton cp = new GroupButton(0);
        cp.setAction(captureAction);
        cp.setText("");
        cp.setIcon(captureAction.getIcon());
        cp.setTargetHeight(23);
        cp.setMargin(new Insets(0, 0, 0, 0));

        cp.setMinimumSize(d);
        cp.setPreferredSize(d);
        cp.setMaximumSize(d);

        bottomBar.add(cp);

        bottomBar.add(Box.createHorizontalStrut(10));

        GroupButton code = new GroupButton(0);
        code.setAction(codeAction);
        code.setText("");
        code.setIcon(codeAction.getIcon());
        code.setTargetHeight(23);
        code.setMargin(new Insets(0, 0, 0, 0));

        code.setMinimumSize(d);
        code.setPreferredSize(d);
        code.setMaximumSize(d);

        bottomBar.add(code);

        bottomBar.add(Box.createHorizontalStrut(10));

        final GroupButton act = new GroupButton(0);
        act.setIcon(MacIcons.GEAR);
        act.setTargetHeight(23);
        act.setMargin(new Insets(0, 0, 0, 0));

        act.setMinimumSize(d);
        act.setPreferredSize(d);
        act.setMaximumSize(d);

        final JPopupMenu popup = new JPopupMenu();

        // Opens the gear menu on every mouse press, placed just below the button at y equal to the
        // button's height.
        class PopupListener extends MouseAdapter
        {
            @Override
            public void mousePressed(MouseEvent e)
            {
                maybeShowPopup(e);
            }

            private void maybeShowPopup(MouseEvent e)
            {
                popup.show(
                    e.getComponent(),
                    0,
                    act.getSize().height);
            }
        }

        act.addMouseListener(new PopupListener());

        bottomBar.add(act);

        toggleSidebarAction =
            Actions.getAction("sb.design.toggle.palette").getCopy();

        togglePalette = new GroupButton(0);
        togglePalette.setAction(toggleSidebarAction);
        togglePalette.setText("");
        // Toggle icon made from the right arrow image by PunchIconFactory.createPunchedIcon with a
        // factor of 2.
        togglePalette.setIcon(PunchIconFactory.createPunchedIcon(Loader
            .loadIcon("res/common/right.png").getImage(), 2));
        togglePalette.setTargetHeight(23);
        togglePalette.setMargin(new Insets(0, 0, 0, 0));

        togglePalette.setMinimumSize(d);
        togglePalette.setPreferredSize(d);
        togglePalette.setMaximumSize(d);

        toggleSidebarAction.putValue(
            Action.ACCELERATOR_KEY,
            KeyStroke.getKeyStroke(
                KeyEvent.VK_D,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

        toggleSidebarAction.setListener(this);

        bottomBar.add(Box.createHorizontalStrut(20));

        // The gear popup gets the same entries as the edit menu.
        mountMenu(popup);

        return bottomBar;
    }

    /**
     * Adds edit commands to a menu or popup in groups: undo and redo, properties (only for
     * snippets that are not attached events), variables, capture, events, then arrange and clean.
     */
    public void mountMenu(JComponent menu)
    {
        menu.add(MenuHelper.createMenuItem(undoAction));
        menu.add(MenuHelper.createMenuItem(redoAction));

        addSeparator(menu);

        if (!model.isAttachedEvent())
        {
            menu.add(MenuHelper.createMenuItem(props));

            addSeparator(menu);
        }

        menu.add(MenuHelper.createMenuItem(newAction));
        menu.add(MenuHelper.createMenuItem(editAction));
        menu.add(MenuHelper.createMenuItem(deleteAction));
        addSeparator(menu);
        menu.add(MenuHelper.createMenuItem(captureAction));

        addSeparator(menu);

        menu.add(MenuHelper.createMenuItem(newEventAction));
        menu.add(MenuHelper.createMenuItem(nextEventAction));
        menu.add(MenuHelper.createMenuItem(prevEventAction));

        addSeparator(menu);

        menu.add(MenuHelper.createMenuItem(arrangeAction));
        menu.add(MenuHelper.createMenuItem(cleanAction));
    }

    // ================================ View Menu ===============================================

    public void mountViewMenu(JComponent menu)
    {
        // View commands: code preview, sidebar and event toggles, the three frame shortcuts, and
        // layout reset, in separated groups.
        addSeparator(menu);

        menu.add(MenuHelper.createMenuItem(codeAction));

        addSeparator(menu);

        menu.add(MenuHelper.createMenuItem(toggleSidebarAction));
        menu.add(MenuHelper.createMenuItem(toggleEventsAction));

        addSeparator(menu);
        
        menu.add(MenuHelper.createMenuItem(showPaletteAction));
        menu.add(MenuHelper.createMenuItem(showAttributesAction));
        menu.add(MenuHelper.createMenuItem(showFavoritesAction));

        addSeparator(menu);

        menu.add(MenuHelper.createMenuItem(resetAction));
    }

    /**
     * Adds a separator only to a JMenu or JPopupMenu; any other component gets none.
     */
    private static void addSeparator(JComponent menu)
    {
        if (menu instanceof JMenu)
        {
            JMenu jmenu = (JMenu) menu;
            jmenu.addSeparator();
        }
        else if (menu instanceof JPopupMenu)
        {
            JPopupMenu jmenu = (JPopupMenu) menu;
            jmenu.addSeparator();
        }
    }

    /**
     * Adds a variable with no preset type.
     */
    public void addVar()
    {
        addVar(null);
    }

    /**
     * The variable pane runs the add flow; the result is read from AddVariableDialog's last
     * created variable, and when that is null nothing is marked or registered.
     */
    public void addVar(AttributeType type)
    {
        variablePane.addVar(type);

        IVariable variable = AddVariableDialog.getLastCreatedVariable();

        if (variable != null)
        {
            markDirty();
            createVarGetter(model, variable);
            createVarSetter(model, variable);
        }
    }

    /**
     * Adds an existing variable's row and its getter and setter blocks; null is ignored.
     */
    public void addCopiedVar(IVariable variable)
    {
        if (variable != null)
        {
            variablePane.addVarRow(variable);
            markDirty();
            createVarGetter(model, variable);
            createVarSetter(model, variable);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Undo and redo are checked on their own; the chain from props onward matches at most one
        // branch.
        String command = e.getActionCommand();

        if (command.equals(lang.get("menu.edit.undo")))
        {
            undoManager.undo();
        }

        if(command.equals(lang.get("menu.edit.redo")))
        {
            undoManager.redo();
        }

        if(command.equals(lang.get("sb.mode.props")))
        {
            editProperties();
        }
        
        else if(e.getActionCommand().equals(lang.get("sb.design.toggle.events")))
        {
            // Frames are created non-hidable in createModule, so hiding is allowed before the
            // events frame is shown or hidden.
            eventsPane.setHidable(true);
            if (eventsPane.isHidden())
            {
                dm.showFrame(lang.get("globals.events"));
            }
            else
            {
                dm.hideFrame(lang.get("globals.events"));
            }
        }
        
        else if(e.getActionCommand().equals(lang.get("sb.design.show.palette")))
        {
           showPaletteTab();
        }
        
        else if(e.getActionCommand().equals(lang.get("sb.design.show.attributes")))
        {
           showAttributesTab();
        }
        
        else if(e.getActionCommand().equals(lang.get("sb.design.show.favorites")))
        {
           showFavoritesTab();
        }

        else if(e.getActionCommand().equals(lang.get("sb.design.code")))
        {
            // The preview is built once and then toggled, so repeated J presses show and hide the
            // same dialog.
            if(preview == null)
            {
                preview = new CodePreviewDialog(model, this);
            }

            preview.setVisible(!preview.isVisible());
        }

        else if(e.getActionCommand().equals(lang.get("sb.design.capture")))
        {
            captureScreenshot();
        }

        else if(e.getActionCommand().equals(lang.get("sb.var.add")))
        {
            addVar();
        }

        else if(e.getActionCommand().equals(lang.get("sb.var.default")))
        {
            markDirty();
        }

        else if(e.getActionCommand().equals(lang.get("sb.var.up")))
        {
            markDirty();
        }

        else if(e.getActionCommand().equals(lang.get("sb.var.down")))
        {
            markDirty();
        }

        else if(e.getActionCommand().equals(lang.get("sb.var.remove")))
        {
            // The removed variable is read from the variable pane's static last-removed slot. Its
            // definitions are dropped, and every registered area loses blocks carrying its getter
            // or setter tag.
            if(VariablePane.getLastRemovedVariable() != null)
            {
                markDirty();

                removeVarGetter(model, VariablePane.getLastRemovedVariable());
                removeVarSetter(model, VariablePane.getLastRemovedVariable());

                String getterTag = getVarGetterTag(model, VariablePane.getLastRemovedVariable());
                String setterTag = getVarSetterTag(model, VariablePane.getLastRemovedVariable());

                for(EditArea area : editAreas.values())
                {
                    area.removeAllBlocksOfType(getterTag);
                    area.removeAllBlocksOfType(setterTag);
                }
            }
        }

        else if(e.getActionCommand().equals(lang.get("mod.palette")))
        {
            // Puts the palette back as the right pane's only child; the next two branches do the
            // same for attributes and favorites.
            rightPaneView.removeAll();
            rightPaneView.add(palette, BorderLayout.CENTER);
            rightPaneView.revalidate();
            rightPaneView.repaint();
        }

        else if(e.getActionCommand().equals(lang.get("mod.variables")))
        {
            rightPaneView.removeAll();
            rightPaneView.add(varWrapper, BorderLayout.CENTER);
            rightPaneView.revalidate();
            rightPaneView.repaint();
        }

        else if(e.getActionCommand().equals(lang.get("sb.mode.favorites")))
        {
            rightPaneView.removeAll();
            rightPaneView.add(favoriteWrapper, BorderLayout.CENTER);
            rightPaneView.revalidate();
            rightPaneView.repaint();
        }

        else if(e.getActionCommand().equals(lang.get("sb.design.toggle.palette")))
        {
            // All three side frames follow the palette frame's state: when it is hidden, all are
            // shown and the palette is activated; otherwise all are hidden.
            palettePane.setHidable(true);
            varPane.setHidable(true);
            favoritePane.setHidable(true);

            if (palettePane.isHidden())
            {
                dm.showFrame(lang.get("mod.palette"));
                dm.showFrame(lang.get("mod.variables"));
                dm.showFrame(lang.get("sb.mode.favorites"));
                dm.activateFrame(lang.get("mod.palette"));
            }
            else
            {
                dm.hideFrame(lang.get("mod.palette"));
                dm.hideFrame(lang.get("mod.variables"));
                dm.hideFrame(lang.get("sb.mode.favorites"));
            }
        }

        else if(e.getActionCommand().equals(lang.get("sb.design.arrange")))
        {
            // Marks the shown area changed, then lays out all of its groups again.
            editArea.markDirty();
            editArea.refreshAllGroups(true);
        }

        else if(e.getActionCommand().equals(lang.get("sb.design.events.show")))
        {
            eventsWrapper.showAddEventPopup();
        }

        else if(e.getActionCommand().equals(lang.get("sb.design.events.next")))
        {
            eventsWrapper.selectNextEvent();
        }

        else if(e.getActionCommand().equals(lang.get("sb.design.events.prev")))
        {
            eventsWrapper.selectPrevEvent();
        }

        else if(e.getActionCommand().equals(lang.get("sb.design.clean")))
        {
            // Removes blocks not attached to any event group from the shown area only.
            editArea.markDirty();
            editArea.removeFreestandingBlocks();
        }

        else if(e.getActionCommand().equals(lang.get("sb.design.reset")))
        {
            resetLayout();
        }
    }

    public void editProperties()
    {
        // The properties dialog is bracketed by the task manager's pre- and post-dialog hooks.
        TaskManager.preShowDialog();

        SnippetPropertiesDialog dg =
            new SnippetPropertiesDialog(SW.get(), model);

        int result = dg.getResult();

        // Result 0 renames the host tab to the entered name and refreshes the workspace tab; any
        // other result changes nothing.
        if (result == 0)
        {
            ((SnippetDesignTab) tab).rename(dg.getNameField());
            SW.get().getWorkspace().refreshCurrentTab();

            markDirty();
        }

        dg.dispose();

        TaskManager.postShowDialog();
    }

    public void setLabelText(String text)
    {
        label.setText(text);
    }

    /**
     * Looks up a block by tag through the palette.
     */
    public Block getBlock(String tag)
    {
        return palette.getBlock(tag);
    }

    public void highlightInPalette(Block b)
    {
        palette.highlightInPalette(b);
    }

    public void highlightInPalette(Definition d)
    {
        palette.highlightInPalette(d);
    }

    public boolean isOnSearchPage()
    {
        return palette.isOnSearchPage();
    }

    /**
     * Rebuilds the favorites palette's contents.
     */
    public void updateFavorites()
    {
        favorites.recreateFavorites();
    }

    /**
     * Shows one favorites category, chosen by its localized name, here and in the two methods
     * below.
     */
    public void showGlobalFavorites()
    {
        favorites.refresh(lang.get("cat.globalfav"));
    }

    public void showGameFavorites()
    {
        favorites.refresh(lang.get("cat.gamefav"));
    }

    public void showPickerFavorites()
    {
        favorites.refresh(lang.get("cat.pickerfav"));
    }

    /**
     * Brings the palette frame forward and moves focus to the palette.
     */
    public void showPaletteTab()
    {
        dm.showFrame(lang.get("mod.palette"));
        palette.requestFocus();
    }

    public void showAttributesTab()
    {
        dm.showFrame(lang.get("mod.variables"));
    }

    public void showFavoritesTab()
    {
        dm.showFrame(lang.get("sb.mode.favorites"));
    }

    public SAction getArrangeAction()
    {
        return arrangeAction;
    }

    /**
     * Selection -1 means no event is selected, which disables both next and previous.
     */
    public void refreshEventActions(int selection)
    {
        nextEventAction.setEnabled(selection != -1);
        prevEventAction.setEnabled(selection != -1);
    }

    public Undo getUndoManager()
    {
        return undoManager;
    }

    public EventsPane getEventsPane()
    {
        return eventsWrapper;
    }

    /*
        Given 'scripts.Dork', this method should return 'Dork'.
    */
    public String getSnippetClassname()
    {
        // Strips "code." when present, otherwise the length of "scripts." whatever the prefix is.
        // Example: "code.Foo" gives "Foo".
        String name = model.getClassname();
        int prefixLength = "scripts.".length();

        if (name.startsWith("code."))
        {
            prefixLength = "code.".length();
        }

        name = name.substring(prefixLength);

        return name;
    }

    public void clearDesignModeErrors()
    {
        // Empties the events pane's error set and removes error marks from every registered area.
        eventsWrapper.getEventsWithErrors().clear();
        eventsWrapper.repaintTable();
        
        for (EditArea area : editAreas.values())
        {
            area.removeAllErrorHighlights();
        }

    }

    public void highlightDesignModeErrors(List<HXError> errorOutput)
    {
        eventsWrapper.getEventsWithErrors().clear();
        // Runs the design-mode code builder over the model before errors are matched; its returned
        // string is not kept.
        new DesignModeCodeBuilder(this).writeToString(model);
        
        // Important: use sorted event list
        ArrayList<BehaviorEvent> sortedEvents = model.getSortedEvents();
        
        // Events are marked in sorted order, and only areas that report an error join the events
        // pane's error set.
        for (BehaviorEvent e : sortedEvents)
        {
            EditArea area = editAreas.get(e.getID());
            
            if(area.getEventID() != -1 && area.highlightErrors(errorOutput))
            {
                eventsWrapper.getEventsWithErrors().add(e);
            }
        }

        eventsWrapper.repaintTable();
    }

    public boolean hasPattern(BlockPattern bp)
    {
        // Returns true at the first event area containing the pattern, in sorted event order;
        // false if none does.
        for (BehaviorEvent e : model.getSortedEvents())
        {
            EditArea area = editAreas.get(e.getID());
            if(area.getEventID() != -1 && area.hasPattern(bp))
            {
                return true;
            }
        }
        
        return false;
    }

    public void highlightDefinition(Definition d)
    {
        // Reuses the error set to mark every event whose area contains the definition.
        eventsWrapper.getEventsWithErrors().clear();

        // Important: use sorted event list
        ArrayList<BehaviorEvent> sortedEvents = model.getSortedEvents();
        
        for(BehaviorEvent e : sortedEvents)
        {
            EditArea area = editAreas.get(e.getID());
            
            if(area.getEventID() != -1 && area.highlightDefinition(d))
            {
                eventsWrapper.getEventsWithErrors().add(e);
            }
        }

        eventsWrapper.repaintTable();
    }

    public void applyTransform(BlockPattern find, BlockTransform transform)
    {
        // Applies the transform to each event's area in sorted order, skipping the default area.
        for (BehaviorEvent e : model.getSortedEvents())
        {
            EditArea area = editAreas.get(e.getID());
            if(area.getEventID() != -1)
            {
                area.applyTransform(find, transform);
            }
        }
    }
    
    private void initModules()
    {
        // Palette and events frames are always docked; attributes and favorites frames are built
        // in any case but docked only when the app's capabilities enable them.
        dm.addFrame(
            palettePane =
                createModule(
                    lang.get("mod.palette"),
                    "res/sb/palette.png",
                    SIDE_WIDTH,
                    FRAME_HEIGHT,
                    DockContext.DOCK_SIDE_EAST,
                    1,
                    false,
                    paletteWrapper,
                    false));

        varPane =
            createModule(
                lang.get("mod.variables"),
                "res/sb/attribute.png",
                SIDE_WIDTH,
                220,
                DockContext.DOCK_SIDE_EAST,
                1,
                false,
                varWrapper,
                false);

        if(AppCapabilities.get().dmAttributesEnabled())
        {
            dm.addFrame(varPane);
        }

        favoritePane =
            createModule(
                lang.get("sb.mode.favorites"),
                "res/sb/favorite.png",
                SIDE_WIDTH,
                220,
                DockContext.DOCK_SIDE_EAST,
                1,
                false,
                favoriteWrapper,
                false);

        if(AppCapabilities.get().dmFavoritesEnabled())
        {
            dm.addFrame(favoritePane);
        }
        
        eventsPane = createModule(lang.get("globals.events"), 
                                  "res/designer/clock.png", 
                                  170, 
                                  220, 
                                  DockContext.DOCK_SIDE_WEST, 
                                  1, 
                                  false, 
                                  eventsWrapper, 
                                  false);
        
        dm.addFrame(eventsPane);
    }

    private static DockableFrame createModule(
        String title,
        String iconURL,
        int width,
        int height,
        int side,
        int index,
        boolean autohide,
        JComponent component,
        boolean noBorder)
    {
        // Builds a fixed side frame: no buttons, floating, hiding, docking, maximizing or
        // rearranging, with the given preferred size and a minimum of the same width and 1 pixel
        // height.
        DockableFrame frame =
            UI.createDockableFrame(
                title,
                Loader.loadIcon(iconURL),
                width,
                height);

        frame.setOpaque(false);
        frame.setBackground(Theme.LIGHT_BG_COLOR);
        frame.getContentPane().setBackground(Theme.LIGHT_BG_COLOR);
        frame.getContext().setInitSide(side);
        frame.getContext().setInitIndex(index);
        frame.setTitle(title);
        frame.setTabTitle(title);
        frame.setSideTitle(title);

        // Without noBorder, the component gets a 1 pixel border on the left, bottom and right,
        // with none on top.
        if (noBorder)
        {
            component.setBorder(BorderFactory.createEmptyBorder());
        }
        else
        {
            component.setBorder(BorderFactory.createMatteBorder(
                0,1, 1, 1, Theme.BG_COLOR));
        }

        // When autohide is set, the frame's initial mode is set to 2.
        if (autohide)
        {
            frame.getContext().setInitMode(2);
        }

        frame.setAvailableButtons(0);
        frame.getContentPane().add(component);
        frame.setFloatable(false);
        frame.setHidable(false);
        frame.setDockable(false);
        frame.setMaximizable(false);
        frame.setRearrangable(false);
        frame.setMinimumSize(new Dimension(width,1));
        frame.setPreferredSize(new Dimension(width,height));

        return frame;
    }

    /**
     * Adds the text to the application's shared code snippet dialog and makes it visible.
     */
    public static void showCodeSnippet(String text)
    {
        CodeSnippetPreviewDialog preview =
            SW.get().getCodeSnippetPreviewDialog();

        preview.addSnippet(text);
        preview.setVisible(true);
    }
}
