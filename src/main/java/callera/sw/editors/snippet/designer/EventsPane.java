/*
 * Provides the snippet designer's side panel that lists a snippet's behavior events in a
 * four-column table (icon, name, repeat flag, enabled flag) and lets the user add, remove,
 * reorder, rename, duplicate, copy and paste them. Rows are built from the designer's model in
 * sorted order, and rowList is kept index-aligned with the table so a table row number can be used
 * on it directly. Selecting a row tells the designer to switch to that event's edit area. Adds,
 * deletes and reorders are recorded as undoable edits on the designer's undo manager and end by
 * calling refresh, which rebuilds the layout and rows and restores a clamped selection. Events
 * travel between snippets as base64-encoded XML text on the system clipboard.
 */
package callera.sw.editors.snippet.designer;

import com.explodingpixels.macwidgets.MacIcons;
import com.jidesoft.converter.ObjectConverterManager;
import com.jidesoft.grid.AbstractRow;
import com.jidesoft.grid.CellEditorManager;
import com.jidesoft.grid.CellRendererManager;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTableModel;
import com.jidesoft.grid.TreeTableModel;
import com.jidesoft.swing.JidePopupMenu;
import com.jidesoft.swing.JideSplitPane;
import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.DefaultMenuLayout;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotUndoException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import callera.core.engine.snippet.BehaviorEvent;
import callera.core.engine.snippet.ISnippet;
import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.actions.Actions;
import callera.sw.actions.SAction;
import callera.sw.app.TaskManager;
import callera.sw.app.lists.AbstractItemRenderer;
import callera.sw.app.lists.AbstractList;
import callera.sw.app.lists.AbstractListIcon;
import callera.sw.app.lists.AbstractListModel;
import callera.sw.data.CustomBlock;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.block.BlockField;
import callera.sw.editors.snippet.designer.block.Group;
import callera.sw.editors.snippet.designer.dnd.BlockDragManager;
import callera.sw.editors.snippet.designer.dnd.BlockDragSource;
import callera.sw.editors.snippet.designer.dnd.BlockHoverListener;
import callera.sw.editors.snippet.designer.palette.tree.TreeNode;
import callera.sw.io.write.resource.SnippetsWriter;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;
import callera.sw.util.Fonts;
import callera.sw.util.HTML;
import callera.sw.util.Loader;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GradientPanel;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.HorizontalStrut;
import callera.sw.util.comp.menus.DelayedMenu;
import callera.sw.util.comp.menus.DelayedPopupMenu;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.comp.text.FieldVerifier;
import callera.sw.util.dg.DialogPanel;
import callera.sw.util.dg.MessageDialog;
import callera.sw.util.dg.CalleraDialog;
import com.explodingpixels.macwidgets.ITunesTableHeaderRenderer;

/**
 * Acts as its own listener for the toolbar actions, the table selection and mouse presses on the
 * table, scroller and empty panel; close removes the action, selection and table registrations.
 */
public class EventsPane extends JPanel implements ActionListener, ListSelectionListener, MouseListener
{	
	private static final Logger log = Logger.getLogger(EventsPane.class);
	private static final LanguagePack lang = LanguagePack.get();
	
	/**
	 * Model column indexes of the repeat and enabled flags; column 0 holds the icon name and
	 * column 1 the display name. EventRow, EventModel and IconCheckboxCellRenderer all switch on
	 * these same constants, so changing one changes every user at once.
	 */
	private static final int REPEAT_COLUMN = 2;
	private static final int ENABLE_COLUMN = 3;
	
	/**
	 * Normal and rollover images for the small close button in the legend's title bar.
	 */
	private static final ImageIcon CLOSE_ICON_MICRO = Loader.loadIcon("res/common/close-overlay-micro.png");
	private static final ImageIcon CLOSE_HOVER_ICON_MICRO = Loader.loadIcon("res/common/close-overlay-micro-hover.png");

	//================================================================
	// DATA
	//================================================================

	public final EventTree.EventsNode eventsNode;
	/**
	 * The designer's snippet model, read once in the constructor; its events map is the source of
	 * truth and the table rows are always rebuilt from it.
	 */
	private ISnippet behavior;
	private SnippetDesigner parentEditor;
	private DragSwitchTable table;
	/**
	 * Rows in the same order as the table rows, replaced by resetTableModel; the code indexes it
	 * with table row numbers, so it must be swapped together with the model's rows.
	 */
	private ArrayList<EventRow> rowList;
	private EventModel eventModel;
	
	/**
	 * Events the name column paints in bold red; the getter hands out this same list, so additions
	 * show on the next paint, which repaintTable can force.
	 */
	private final ArrayList<BehaviorEvent> eventsWithErrors;
	
	/**
	 * Obtained with getCopy in createButtonBar; actionPerformed tells the actions apart by
	 * comparing the event source with each field.
	 */
	private SAction newAction;
	private SAction deleteAction;
	private SAction upAction;
	private SAction downAction;
	
	private final JComponent buttonBar;
	private JButton addButton;
	private final JPanel viewport;
	private JPanel legendPanel;
	private JideSplitPane splitPane;
	
	/**
	 * Add-event menu, emptied and refilled on every showAddEventPopup and cleared by close.
	 */
	private DelayedPopupMenu popup;
	
	public static final boolean ENABLE_EVENTS = true;
	
	
	//================================================================
	// IMPLEMENTATION
	//================================================================
	
	public EventsPane(SnippetDesigner parentEditor, EventTree.EventsNode eventsNode)
	{
		this.parentEditor = parentEditor;
		this.eventsNode = eventsNode;
		
		eventsWithErrors = new ArrayList<BehaviorEvent>();
		
		viewport = new JPanel(new BorderLayout());
		viewport.setBackground(Theme.EDITOR_BG_COLOR);
		viewport.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.BORDER_COLOR));
		viewport.setOpaque(true);
		viewport.setPreferredSize(new Dimension(1, 90));
		
		// The model must be set before addEventsToOldBehavior, which allocates event IDs from it
		// and registers new events in it.
		behavior = parentEditor.getModel();
		addEventsToOldBehavior();
		
		setLayout(new BorderLayout());
		setPreferredSize(new Dimension(220, 1));
		setBackground(Theme.LIGHT_BG_COLOR);
		
		// The button bar is built before initTable because initTable binds Delete and Backspace to
		// deleteAction, which createButtonBar creates; the legend must exist before refresh places
		// it in the split pane and before hideLegend touches it.
		buttonBar = createButtonBar();
		createLegend();
		initTable();
		
		// refresh lays out the panel and loads the rows; only then can the first row be selected.
		refresh();
		
		// Selecting row 0 fires valueChanged, which switches the designer to that event's edit
		// area.
		if(!rowList.isEmpty())
		{
			table.getSelectionModel().setSelectionInterval(0, 0);
		}
		
		// hideLegend stores false under this key, so once the user chooses never to see it again,
		// later panes start with the legend hidden.
		if(!Session.instance().fetchBool("once.dm.legend"))
		{
			hideLegend();
		}
	}
	
	/**
	 * Create the overlay that explains to user what the events are
	 */
	private void createLegend()
	{
		legendPanel = new JPanel(new BorderLayout());
		JPanel lp = new JPanel();

		PaintPanel title = new GradientPanel(lang.get("sb.events.legend.title"));
		title.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, Theme.BORDER_COLOR));
		legendPanel.add(title, BorderLayout.NORTH);
		legendPanel.add(lp, BorderLayout.CENTER);
		
		lp.setLayout(new BoxLayout(lp, BoxLayout.PAGE_AXIS));
		lp.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		lp.setPreferredSize(new Dimension(220, 90));
		lp.setBackground(Theme.DARK_BG_COLOR);
		lp.setAlignmentX(0f);
		
		JLabel repeatOnLabel = new JLabel(Loader.loadIcon("res/snippet/events/arrow-repeat.png"));
		repeatOnLabel.setIconTextGap(10);
		repeatOnLabel.setForeground(Color.WHITE);
		repeatOnLabel.setHorizontalAlignment(SwingConstants.LEFT);
		repeatOnLabel.setText(HTML.wrap(lang.get("sb.events.legend.repeats")));
		repeatOnLabel.setAlignmentX(0f);
		repeatOnLabel.setToolTipText(lang.get("sb.events.legend.repeats.i"));
		
		JLabel repeatOffLabel = new JLabel(Loader.loadIcon("res/snippet/events/arrow-norepeat.png"));
		repeatOffLabel.setIconTextGap(10);
		repeatOffLabel.setForeground(Color.WHITE);
		repeatOffLabel.setHorizontalAlignment(SwingConstants.LEFT);
		repeatOffLabel.setText(HTML.wrap(lang.get("sb.events.legend.norepeat")));
		repeatOffLabel.setToolTipText(lang.get("sb.events.legend.norepeat.i"));
		
		JLabel always = new JLabel(Loader.loadIcon("res/snippet/events/lock.png"));
		always.setIconTextGap(10);
		always.setForeground(Color.WHITE);
		always.setHorizontalAlignment(SwingConstants.LEFT);
		always.setText(HTML.wrap(lang.get("sb.events.legend.lock")));
		always.setToolTipText(lang.get("sb.events.legend.lock.i"));
		
		JLabel enableOnLabel = new JLabel(Loader.loadIcon("res/snippet/events/ui-check-box.png"));
		enableOnLabel.setIconTextGap(9);
		enableOnLabel.setForeground(Color.WHITE);
		enableOnLabel.setHorizontalAlignment(SwingConstants.LEFT);
		enableOnLabel.setText(HTML.wrap(lang.get("sb.events.legend.enabled")));
		enableOnLabel.setToolTipText(lang.get("sb.events.legend.enabled.i"));

		// The three repeat-related rows are spaced 3 px apart and a 12 px gap separates them from
		// the enabled row.
		lp.add(Box.createRigidArea(new Dimension(0,5)));
		
		lp.add(repeatOnLabel);
		lp.add(Box.createRigidArea(new Dimension(0,3)));
		lp.add(repeatOffLabel);
		lp.add(Box.createRigidArea(new Dimension(0,3)));
		lp.add(always);
		
		lp.add(Box.createRigidArea(new Dimension(0,12)));
		
		lp.add(enableOnLabel);
		
		JButton closeButton = new JButton();
		closeButton.setBorderPainted(false);
		closeButton.setContentAreaFilled(false);
		closeButton.setRolloverEnabled(true);
		closeButton.setFocusPainted(false);
		closeButton.setIcon(CLOSE_ICON_MICRO);
		closeButton.setRolloverIcon(CLOSE_HOVER_ICON_MICRO);
		closeButton.setMargin(new Insets(0, 0, 0, 0));
		
		// Minimum, preferred and maximum size are all 16x16 so the title panel's layout cannot
		// stretch the button.
		Dimension d = new Dimension(16, 16);
		closeButton.setMinimumSize(d);
		closeButton.setPreferredSize(d);
		closeButton.setMaximumSize(d);
		
		closeButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				UI.Choice result = UI.showYesNoCancelPrompt(lang.get("sb.events.legend.ask"), "");
				
				//No -> Never show again
				if(result == UI.Choice.NO)
				{
					hideLegend();
				}
				
				//Yes -> Just hide now
				else if(result == UI.Choice.YES)
				{
					legendPanel.setVisible(false);
					// Clearing the table border here matches what hideLegend does, but no session
					// value is stored, so the legend returns in the next pane.
					table.setBorder(BorderFactory.createEmptyBorder());
				}
				
				//Cancel -> Do nothing
			}
		});
		
		title.add(closeButton);
		title.add(Box.createHorizontalStrut(1));
	}
	
	/**
	 * Hides the legend and stores false under the session key the constructor checks, making the
	 * hide last beyond this pane.
	 */
	private void hideLegend()
	{
		Session.instance().put("once.dm.legend", false);
		legendPanel.setVisible(false);
		table.setBorder(BorderFactory.createEmptyBorder());
	}
	
	/**
	 * Table that selects a row when a dragged block rests on it, so the designer switches to that
	 * event's edit area in the middle of the drag.
	 */
	private static final class DragSwitchTable extends SortableTable implements BlockHoverListener
	{
		private final EventsPane pane;
		/**
		 * -1 before any hover; rowAtPoint also returns -1 for points below the last row.
		 */
		private int hoveredRow = -1;
		
		public DragSwitchTable(EventsPane pane)
		{
			this.pane = pane;
		}
		
		@Override
		public void blockHovered(BlockDragSource source, Block block, int x, int y, long timeSinceEnter)
		{
			// Each hover call compares the row under the pointer with the previous one; a change
			// resets the drag manager's timer so the wait starts over.
			int currentlyHovered = rowAtPoint(new Point(x, y));
			
			// A row is selected only after a later call on the same row reports at least 300 ms
			// and blockCanMoveToEvent allows the block. Entering row 3 from row 1 resets the
			// timer; a following call on row 3 with timeSinceEnter 320 selects row 3.
			if(currentlyHovered != hoveredRow)
			{
				BlockDragManager.get().resetDragTimer();
			}
			
			else if(timeSinceEnter >= 300 && pane.blockCanMoveToEvent(block, currentlyHovered))
			{
				setRowSelectionInterval(currentlyHovered, currentlyHovered);
			}
			
			hoveredRow = currentlyHovered;
		}
	}
	
	private void initTable()
	{
		// JIDE's default converters, renderers and editors are registered before the SortableTable
		// is built.
		ObjectConverterManager.initDefaultConverter();
		CellRendererManager.initDefaultRenderer();
		CellEditorManager.initDefaultEditor();
		
		table = new DragSwitchTable(this);
		table.getTableHeader().setDefaultRenderer(new ITunesTableHeaderRenderer(table));
		table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		table.setBackground(Theme.BG_COLOR);
		table.setForeground(Theme.TEXT_COLOR);
		
		table.setEditingColumn(1);
		table.setEditingColumn(REPEAT_COLUMN);
		table.setEditingColumn(ENABLE_COLUMN);
		
		table.setRowHeight(22);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setShowGrid(false);
		table.setIntercellSpacing(new Dimension(0, 0));
		table.getSelectionModel().addListSelectionListener(this);
		
		// The model starts with no rows and resetTableModel fills it. SortableTable wraps it,
		// which is why the renderers cast table.getModel() to SortableTableModel and unwrap it
		// with getActualModel; they pass view rows straight to the model, relying on view order
		// matching model order.
		eventModel = new EventModel(null);
		table.setModel(eventModel);
		resetTableModel();
		table.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 0, Theme.BORDER_COLOR));	
		
		// Hide table header.
		table.getTableHeader().setPreferredSize(new Dimension(0, 0));
		table.getTableHeader().setMinimumSize(new Dimension(0, 0));
		table.getTableHeader().setMaximumSize(new Dimension(0, 0));
		table.getTableHeader().setVisible(false);
		
		// The icon column is 20 to 24 px and each flag column exactly 20 px, none resizable, so
		// under AUTO_RESIZE_ALL_COLUMNS the name column takes the remaining width.
		table.getColumnModel().getColumn(0).setMaxWidth(24);
		table.getColumnModel().getColumn(1).setPreferredWidth(100);
		table.getColumnModel().getColumn(REPEAT_COLUMN).setMaxWidth(20);
		table.getColumnModel().getColumn(ENABLE_COLUMN).setMaxWidth(20);
		table.getColumnModel().getColumn(0).setMinWidth(20);
		table.getColumnModel().getColumn(REPEAT_COLUMN).setMinWidth(20);
		table.getColumnModel().getColumn(ENABLE_COLUMN).setMinWidth(20);
		table.getColumnModel().setColumnMargin(0);
		
		table.getColumnModel().getColumn(0).setResizable(false);
		table.getColumnModel().getColumn(REPEAT_COLUMN).setResizable(false);
		table.getColumnModel().getColumn(ENABLE_COLUMN).setResizable(false);

		// Each flag column gets one checkbox for its renderer and a separate one for its editor,
		// so the editing cell never shares the component that paints the other rows. The repeat
		// boxes use the lock image for both disabled states; the enabled boxes reuse the normal
		// images for theirs.
		EventCheckBox repeatBox = new EventCheckBox("res/snippet/events/arrow-repeat.png", "res/snippet/events/arrow-norepeat.png", "res/snippet/events/lock.png", "res/snippet/events/lock.png");
		EventCheckBox repeatBox2 = new EventCheckBox("res/snippet/events/arrow-repeat.png", "res/snippet/events/arrow-norepeat.png", "res/snippet/events/lock.png", "res/snippet/events/lock.png");
		EventCheckBox enabledBox = new EventCheckBox("res/snippet/events/ui-check-box.png", "res/snippet/events/ui-check-box-uncheck.png", "res/snippet/events/ui-check-box.png", "res/snippet/events/ui-check-box-uncheck.png");
		EventCheckBox enabledBox2 = new EventCheckBox("res/snippet/events/ui-check-box.png", "res/snippet/events/ui-check-box-uncheck.png", "res/snippet/events/ui-check-box.png", "res/snippet/events/ui-check-box-uncheck.png");

		//Icon column
		table.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer()
		{
			public Component getTableCellRendererComponent
			(
				JTable table,
				Object value,
				boolean isSelected,
				boolean hasFocus,
				int row,
				int column
			)
			{
				// The default renderer is called only for the selection-aware background; the
				// returned label loads res/designer/<value>.png, where value is the icon name from
				// EventRow.getValueAt, or console for events the catalogue does not know.
				final Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				String iconName = (String) value;
				JLabel iconLabel = new JLabel(Loader.loadIcon("res/designer/" + iconName + ".png"));
				iconLabel.setOpaque(true);
				iconLabel.setBackground(component.getBackground());
								
				return iconLabel;
			}
		});
	
		//Display Name column
		table.getColumnModel().getColumn(1).setCellRenderer(new DefaultTableCellRenderer()
		{
			public Component getTableCellRendererComponent
			(
				JTable table,
				Object value,
				boolean isSelected,
				boolean hasFocus,
				int row,
				int column
			)
			{
				final Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				String eventName = (String) value;
				JLabel eventLabel = new JLabel(eventName);
				eventLabel.setFont(Fonts.getPlainFont());
				eventLabel.setOpaque(true);
				eventLabel.setBackground(component.getBackground());
				
				// Unselected rows are transparent so the table background shows through; only a
				// selected row paints the renderer's selection colour.
				if(!isSelected)
				{
					eventLabel.setOpaque(false);
				}
				
				eventLabel.setForeground(Color.WHITE);
				
				// Looks up the event behind this row so an event listed in eventsWithErrors is
				// drawn bold and red.
				SortableTableModel wrapper = (SortableTableModel) table.getModel();
				BehaviorEvent event = ((EventModel) wrapper.getActualModel()).getEventAt(row);
				
				if(eventsWithErrors.contains(event))
				{
					eventLabel.setFont(Fonts.getBoldFont());
					eventLabel.setForeground(Color.RED);
				}

				return eventLabel;
			}
		});
		
		repeatBox.setVisible(false);
		repeatBox2.setVisible(false);
		
		//Always Repeat column
		table.getColumnModel().getColumn(REPEAT_COLUMN).setCellRenderer(new IconCheckboxCellRenderer(repeatBox));
		// DefaultCellEditor over a checkbox edits the Boolean value, which EventRow.setValueAt
		// writes to the event; whether a cell may be edited at all is decided by
		// EventModel.isCellEditable.
		table.getColumnModel().getColumn(REPEAT_COLUMN).setCellEditor(new DefaultCellEditor(repeatBox2));
		
		//Enabled column
		table.getColumnModel().getColumn(ENABLE_COLUMN).setCellRenderer(new IconCheckboxCellRenderer(enabledBox));
		table.getColumnModel().getColumn(ENABLE_COLUMN).setCellEditor(new DefaultCellEditor(enabledBox2));
		
		table.addMouseListener(this);
		
		//The delete/backspace keys delete the selected event
		table.registerKeyboardAction
		(
			deleteAction,
			KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), 
			WHEN_FOCUSED
		);
		
		table.registerKeyboardAction
		(
			deleteAction,
			KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), 
			WHEN_FOCUSED
		);
	}
	
	/**
	 * Any block that is not an event block may be carried into another event while dragging; event
	 * blocks never. The row index is accepted but not consulted.
	 */
	public boolean blockCanMoveToEvent(Block block, int currentlyHovered)
	{
		if(block.isEvent())
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Repaints without reloading rows, enough to show changes to eventsWithErrors or a renamed
	 * event, since the cells read the event objects live.
	 */
	public void repaintTable()
	{
		table.repaint();
	}
	
	/**
	 * Renders the repeat and enabled columns as icons, locking the icon for events
	 * whose value can't be changed.
	 */
	private static final class IconCheckboxCellRenderer extends DefaultTableCellRenderer
	{
		private final EventCheckBox checkbox;
		
		public IconCheckboxCellRenderer(EventCheckBox checkbox)
		{
			this.checkbox = checkbox;
		}
		
		@Override
		public Component getTableCellRendererComponent
		(
			JTable table,
			Object value,
			boolean isSelected,
			boolean hasFocus,
			int row,
			int column
		)	
		{
			// One checkbox instance paints every cell of its column, so iconOn is reset to true
			// and the selection set from the cell value on each call before the per-event
			// overrides below.
			Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			
			checkbox.setIconOn(true);
			if(value != null)
			{
				checkbox.setSelected((boolean) value);
			}
			
			checkbox.setOpaque(true);
			checkbox.setBackground(component.getBackground());
			
			SortableTableModel wrapper = (SortableTableModel) table.getModel();
			BehaviorEvent event = ((EventModel) wrapper.getActualModel()).getEventAt(row);
			
			// Events whose repeat flag is fixed: this group is forced to not-repeating and draw
			// and event-periodic to always-repeating, both with the disabled images.
			// EventRow.isEditable refuses repeat edits for both groups.
			if(column == REPEAT_COLUMN)
			{
				if
				(
					event.getName().equals("init")					||
					event.getName().equals("event-delay")			||
					event.getName().equals("event-actor-create-kill") ||
					event.getName().equals("event-custom")			||
					event.getName().equals("event-custom-block")	||
					event.getName().equals("event-custom-block-global")	||
					event.getName().equals("event-custom-code")		||
					event.getName().equals("event-custom-import")		
				)
				{
					checkbox.setSelected(false);
					checkbox.setIconOn(false);
				}
				
				else if
				(
					event.getName().equals("draw") 					||
					event.getName().equals("event-periodic")
				)
				{
					checkbox.setSelected(true);
					checkbox.setIconOn(false);
				}
			}
			
			else if(column == ENABLE_COLUMN)
			{
				// Custom block events are shown enabled with the disabled images;
				// EventRow.isEditable also refuses edits to their enabled flag.
				if
				(
					event.getName().equals("event-custom-block")	||
					event.getName().equals("event-custom-block-global")
				)
				{
					checkbox.setSelected(true);
					checkbox.setIconOn(false);
				}
			}
				
			// In the repeat column the checkbox's hideIcon is set, so paintComponent fills the
			// cell with the row background and draws no image. hideIcon is never reset, and the
			// enabled column has its own checkbox, so it is unaffected.
			if(column == REPEAT_COLUMN)
			{
				checkbox.setIconOn(false);
				checkbox.hideIcon = true;
				checkbox.setVisible(false);
				component.setVisible(false);
			}
			
			return checkbox;
		}
	}
	
	/**
	 * Recreates an event from the element written by the copy menu item. The element's id and
	 * order attributes are not read: the event gets the next free ID and order.
	 * Boolean.parseBoolean turns a missing repeats or enabled attribute into false.
	 */
	public void paste(Element eventEle)
	{
		// Create the event instantly.
		int nextID = behavior.nextEventID();
		
		BehaviorEvent copyEvent = new BehaviorEvent
		(
			nextID,
			eventEle.getAttribute("displayName"),
			eventEle.getAttribute("name"),
			Boolean.parseBoolean(eventEle.getAttribute("repeats")),
			behavior.nextOrder(),
			Boolean.parseBoolean(eventEle.getAttribute("enabled"))
		);
		
		// The event is registered and its empty edit area created before the groups are parsed,
		// because Group.fromXML is given that area.
		behavior.getEvents().put(nextID, copyEvent);
		EditArea nextEventArea = parentEditor.createEditArea(nextID, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><groups/>", behavior);
		nextEventArea.markDirty();
		
		NodeList list = eventEle.getChildNodes();
		
		Element groupsEle = null;
		Element varEle = null;
		
		// Only element children are considered; if several groups or vars children exist, the last
		// one of each is kept.
		for(int r = 0; r < list.getLength(); r++)
		{
			if(list.item(r) instanceof Element)
			{
				Element e = (Element) list.item(r);
				
				if(e.getTagName().equals("groups"))
				{
					groupsEle = e;
				}
				
				if(e.getTagName().equals("vars"))
				{
					varEle = e;
				}
			}
		}

		// Both children are needed; if either is absent the groups are not rebuilt and the undo
		// edit, refresh and selection below are skipped, while the event and its empty area stay
		// registered.
		if(groupsEle != null && varEle != null)
		{
			list = groupsEle.getChildNodes();
			
			for(int r = 0; r < list.getLength(); r++)
			{
				if(list.item(r) instanceof Element)
				{						
					Element groupTag = (Element) list.item(r);
					Group g = Group.fromXML(nextEventArea, groupTag, true, null, null, false, varEle);
					
					// Positions are refreshed only for groups that hold blocks, and a group whose
					// ID comes back as -1 is not added to the area.
					if(g.getNumBlocks() > 0)
					{
						g.refreshPositions();
					}
					
					if(g.getID() != -1)
					{
						nextEventArea.addGroup(g);
					}
				}
			}
			
			// Every group in the new area is stamped with the new event's ID once loading is
			// finished.
			for(Group group : nextEventArea.getAllGroups().values())
			{
				group.setEventID(nextID);
			}
			
			AddEvent edit = new AddEvent(copyEvent);
			parentEditor.getUndoManager().commitEdit(edit);	
			refresh();
			
			// In single-selection mode the selection model uses only the second index, so this
			// selects the last row.
			table.getSelectionModel().setSelectionInterval(0, rowList.size() - 1);
		}
	}
	
	/**
	 * Moves event-type blocks that sit in the designer's main edit area without an event, that is,
	 * whose parent group has event ID -1, into events of their own. A block qualifies if it has a
	 * child group and that group holds blocks or its tag is not step, init, draw or collide; an
	 * empty step block is left alone, while an empty block with any other tag is converted.
	 */
	private void addEventsToOldBehavior()
	{
		EventTree.EventsNode calleraEvents = SW.get().getEventListingRegister().getCalleraBehaviorEvents();
		
		for(Block b : parentEditor.getEditArea().getAllBlocks())
		{
			if(b.isSpecialEvent() || b.isBYOB() || b.isCustomEvent())
			{
				if(b.getParentGroup().getEventID() == -1 && b.getChildGroup() != null)
				{
					Definition def = b.getDefinition();
					
					if(b.getChildGroup().getNumBlocks() != 0 || !(def.tag.equals("step") || def.tag.equals("init") || def.tag.equals("draw") || def.tag.equals("collide")))
					{
						//mark as dirty since we added some new events
						parentEditor.markDirty();
						parentEditor.getEditArea().markDirty();
						
						//Mark dirty again after a delay
						Timer t = new Timer
						(
							1000,
							new ActionListener()
							{
								public void actionPerformed(ActionEvent e)
								{
									parentEditor.markDirty();
									parentEditor.getEditArea().markDirty();	
								}
							}
						);
						
						t.setRepeats(false);
						t.start();
						
						// The parent group is stamped with the new ID, and the same value also
						// serves as the event's order in the BehaviorEvent built below.
						int eventID = behavior.nextEventID();
						b.getParentGroup().setEventID(eventID);
						
						String menuText = lang.get("globals.default");
						String eventTag = "";
						
						// Custom block events find their block by customBlockID; if none matches,
						// the default menu text and the non-global tag are kept.
						if(b.isBYOB())
						{
							eventTag = "event-custom-block";
							
							CustomBlock cb = null;
							int customBlockID = b.getDefinition().customBlockID;
							
							for(CustomBlock block : behavior.getCustomBlocks().values())
							{
								if(block.getID() == customBlockID)
								{
									cb = block;
									break;
								}
							}
							
							if(cb != null)
							{
								menuText = cb.getMessageName();
								if(cb.isGlobal())
								{
									eventTag = "event-custom-block-global";
								}
							}
						}
						
						else if(b.isCustomEvent())
						{
							menuText = ((BlockField) b.getField(0)).getFieldValue();
							eventTag = "event-custom";
							
							// An empty field value falls back to the catalogue description of
							// event-custom.
							if(menuText.length() == 0)
							{
								menuText = calleraEvents.getEventItem(eventTag).description;
							}
						}
						
						else
						{
							eventTag = b.getDefinition().tag;
							menuText = calleraEvents.getEventItem(eventTag).description;
						}
						
						BehaviorEvent event = new BehaviorEvent(eventID, menuText, eventTag, true, eventID, true);
						behavior.getEvents().put(eventID, event);
						
						// The new area is built from the main area's full XML, so it starts with a
						// copy of every group there, after which refreshAllGroups is run on it.
						EditArea area = parentEditor.createEditArea(eventID, parentEditor.getEditArea().writeXMLToString(), behavior);
						area.refreshAllGroups(true);
					}
				}
			}
		}
	}
	
	/**
	 * Builds the toolbar shown above the table and creates the four actions this pane listens to;
	 * must run before initTable and before any method that uses the actions.
	 */
	public JComponent createButtonBar()
	{
		PaintPanel bottomBar = UI.createButtonPanel();
		bottomBar.setPreferredSize(new Dimension(1, 20));
		
		newAction = Actions.getAction("sb.var.add").getCopy();
		deleteAction = Actions.getAction("sb.var.remove").getCopy();
		upAction = Actions.getAction("sb.var.up").getCopy();
		downAction = Actions.getAction("sb.var.down").getCopy();
		
		newAction.setListener(this);			
		deleteAction.addListener(this);			
		upAction.setListener(this);			
		downAction.setListener(this);		
		
		int leftRightMargin = 0;
		int minusMargin = 0;
		
		// Windows gets 3 px side margins on the arrow buttons and 2 px on the minus button; other
		// platforms use 0.
		if(Util.isWindows())
		{
			leftRightMargin = 3;
			minusMargin = 2;
		}
		
		// The remove button is driven by deleteAction, so its enabled state follows
		// refreshButtonStates; the action's text is blanked to leave an icon-only button.
		JButton removeButton = new JButton(deleteAction);
		removeButton.setText("");
		removeButton.setToolTipText(lang.get("sb.events.remove"));
		removeButton.setIcon(MacIcons.MINUS);
		removeButton.setContentAreaFilled(false);
		removeButton.setBorderPainted(false);
		removeButton.setMargin(new Insets(0, minusMargin, 0, minusMargin));
		
		addButton = new JButton();
		addButton.setText(lang.get("sb.events.add"));
		addButton.setToolTipText(lang.get("sb.events.add"));
		addButton.setIcon(MacIcons.PLUS);
		addButton.setContentAreaFilled(false);
		addButton.setBorderPainted(false);
		
		popup = new DelayedPopupMenu();
		popup.setMinimumWidth(150);
		
		// The add button has no action of its own; the menu opens on mouse press rather than on a
		// completed click.
		addButton.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				showAddEventPopup();
			}
		});
		
		JButton moveUp = new JButton(upAction);
		moveUp.setText("");
		moveUp.setToolTipText(lang.get("sb.events.moveup"));
		moveUp.setContentAreaFilled(false);
		moveUp.setBorderPainted(false);
		moveUp.setMargin(new Insets(0, leftRightMargin, 0, leftRightMargin));
		
		JButton moveDown = new JButton(downAction);
		moveDown.setText("");
		moveDown.setToolTipText(lang.get("sb.events.movedown"));
		moveDown.setContentAreaFilled(false);
		moveDown.setBorderPainted(false);
		moveDown.setMargin(new Insets(0, leftRightMargin, 0, leftRightMargin));
						
		// Left to right: add, remove, up, down, separated by struts.
		bottomBar.add(addButton);
		bottomBar.add(Box.createHorizontalStrut(2));
		bottomBar.add(new HorizontalStrut());
		bottomBar.add(Box.createHorizontalStrut(2));
		bottomBar.add(removeButton);
		bottomBar.add(Box.createHorizontalStrut(2));
		bottomBar.add(new HorizontalStrut());
		bottomBar.add(moveUp);
		bottomBar.add(new HorizontalStrut());
		bottomBar.add(moveDown);
		bottomBar.add(new HorizontalStrut());
		
		return bottomBar;
	}
	
	/**
	 * The menu is rebuilt on every open, so actor-only sections follow the behavior's current
	 * isActor value; it opens directly below the add button.
	 */
	public void showAddEventPopup()
	{
		popup.removeAll();
		addEventsToMenu(popup, eventsNode);
		popup.show(addButton, 0, addButton.getHeight());
	}
	
	/**
	 * Category nodes become submenus holding one EventItemDisplay per section, separator nodes
	 * become menu separators, and other node types are ignored.
	 */
	private void addEventsToMenu(DelayedPopupMenu m, EventTree.EventsNode events)
	{
		// One renderer with 35x35 cells and 30x30 icons is shared by every section list.
		EventItemRenderer r = new EventItemRenderer(35, 35, 30, 30);
		
		for(TreeNode node : events.getElements())
		{
			if(node instanceof EventTree.CategoryNode)
			{
				final EventTree.CategoryNode catNode = (EventTree.CategoryNode) node;
				DelayedMenu category = new DelayedMenu(catNode.title);
				category.setIcon(Loader.loadIcon("res/snippet/events/" + catNode.icon + ".png"));
				category.setPopupBorder(new MatteBorder(1, 1, 1, 1, Theme.BORDER_COLOR));
				category.getPopupMenu().setLayout(new DefaultMenuLayout(category.getPopupMenu(), BoxLayout.Y_AXIS));
				
				for(TreeNode node2 : catNode.getElements())
				{
					// Children of a category are cast to SectionNode and theirs to EventNode;
					// items are resolved by block name through the pane's eventsNode, not through
					// the events argument.
					EventTree.SectionNode section = (EventTree.SectionNode) node2;
					
					if(section.condition != null && section.condition.equals("actor") && !behavior.isActor())
					{
						continue;
					}

					ArrayList<EventItem> items = new ArrayList<EventItem>();

					for(TreeNode node3 : section.getElements())
					{
						items.add(eventsNode.getEventItem(((EventTree.EventNode) node3).block));
					}
					
					EventListModel mod = new EventListModel(items);
					category.add(new EventItemDisplay(section.title, mod, r));
				}
				
				m.add(category);
			}
			
			else if(node instanceof EventTree.SeperatorNode)
			{
				m.addSeparator();
			}
		}
	}
	
	/**
	 * Builds one row per event in the order getSortedEvents returns and replaces rowList and the
	 * model's rows together, keeping them aligned.
	 */
	private void resetTableModel()
	{
		ArrayList<EventRow> eventList = new ArrayList<EventRow>();
		
		ArrayList<BehaviorEvent> l = behavior.getSortedEvents();
		for(int r = 0; r < l.size(); r++)
		{
			eventList.add(new EventRow(eventsNode, l.get(r)));
		}

		rowList = eventList;
		eventModel.setOriginalRows(rowList);
	}
	
	/**
	 * Rebuilds the whole panel on each call: removeAll drops the previous content, and a new
	 * scroll pane and split pane are made around the existing table and legend.
	 */
	public void refresh()
	{
		setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Theme.BORDER_COLOR));	
		
		removeAll();
		add(buttonBar, BorderLayout.NORTH);
		
		JScrollPane scroller = UI.createScrollPane(table);
		scroller.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.BORDER_COLOR));		
		scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		scroller.getViewport().setOpaque(true);
		scroller.getViewport().setBackground(Theme.BG_COLOR);
		scroller.addMouseListener(this);
		
		splitPane = new JideSplitPane();
		splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		splitPane.setDividerSize(3);
		splitPane.setBackground(Theme.BORDER_COLOR);
		
		splitPane.addPane(scroller);
		splitPane.addPane(legendPanel);
		
		add(splitPane, BorderLayout.CENTER);
		
		// The selected row is read before the rows are reset and then restored, clamped to the
		// last row. With five rows and row 4 selected, deleting one leaves four rows, so row 3 is
		// selected; these calls select only their second index in single-selection mode.
		int selectedRow = table.getSelectedRow();
		
		resetTableModel();
		
		if(selectedRow != -1)
		{
			if(selectedRow < rowList.size())
			{
				table.getSelectionModel().setSelectionInterval(0, selectedRow);
			}
			
			else
			{
				table.getSelectionModel().setSelectionInterval(0, rowList.size() - 1);
			}
		}
		
		// With no events, an instruction label goes into the center and the designer is switched
		// to area -1. The mouse listener is removed and re-added so repeated refreshes register it
		// on the panel at most once, letting a press there open the paste-only menu.
		if(behavior.getEvents().isEmpty())
		{
			JLabel l = new JLabel(lang.get("sb.events.inst"), SwingConstants.CENTER);
			l.setForeground(Theme.TEXT_COLOR);
			l.setOpaque(true);
			l.setBackground(Theme.BG_COLOR);
			l.setIcon(Loader.loadIcon("res/designer/arrow-090.png"));
			l.setIconTextGap(8);
			l.setHorizontalTextPosition(SwingConstants.CENTER);
			l.setVerticalTextPosition(SwingConstants.BOTTOM);
			
			remove(scroller);
			add(l, BorderLayout.CENTER);
			removeMouseListener(this);
			addMouseListener(this);
			parentEditor.switchToEditArea(-1);
		}
		
		// The designer's event actions and this pane's buttons follow the current selection after
		// every refresh.
		parentEditor.refreshEventActions(table.getSelectedRow());
		refreshButtonStates();
		revalidate();
		repaint();
	}	
	
	/**
	 * Moves the selection down one row, wrapping from the last row to row 0; with three rows, row
	 * 2 goes to row 0. With nothing selected the selection is left unchanged.
	 */
	public void selectNextEvent()
	{
		int selectedRow = table.getSelectedRow();
		
		if(selectedRow != -1)
		{
			if(selectedRow < rowList.size() - 1)
			{
				table.getSelectionModel().setSelectionInterval(0, selectedRow + 1);
			}
			
			else
			{
				table.getSelectionModel().setSelectionInterval(0, 0);
			}
		}
		
		parentEditor.refreshEventActions(table.getSelectedRow());
	}
	
	/**
	 * Moves the selection up one row, wrapping from row 0 to the last row; with nothing selected
	 * (-1) neither branch runs.
	 */
	public void selectPrevEvent()
	{
		int selectedRow = table.getSelectedRow();
		
		if(selectedRow > 0)
		{
			table.getSelectionModel().setSelectionInterval(0, selectedRow - 1);
		}
		
		else if(selectedRow == 0)
		{
			table.getSelectionModel().setSelectionInterval(0, rowList.size() - 1);
		}
		
		parentEditor.refreshEventActions(table.getSelectedRow());
	}
	
	public ArrayList<BehaviorEvent> getEventsWithErrors()
	{
		return eventsWithErrors;
	}

	/**
	 * Delete needs a selection, up needs a row above and down a row below. With three rows and row
	 * 2 selected, delete and up are enabled and down is disabled.
	 */
	public void refreshButtonStates()
	{
		deleteAction.setEnabled(table.getSelectedRow() != -1);
		upAction.setEnabled(table.getSelectedRow() > 0);
		downAction.setEnabled(table.getSelectedRow() != -1 && table.getSelectedRow() < rowList.size() - 1);
	}
	
	/**
	 * Swaps the two events' order values, so orders 4 and 7 become 7 and 4; doing it twice
	 * restores the start, which is why SwitchEventOrder calls it for both undo and redo. refresh
	 * then re-sorts the rows by the new orders.
	 */
	public void switchOrders(BehaviorEvent event1, BehaviorEvent event2)
	{
		//switch list position
		int tempOrder = event1.getOrder();
		event1.setOrder(event2.getOrder());
		event2.setOrder(tempOrder);
		
		//(The order is the only thing changed in the model, no need to add/remove anything)
		parentEditor.markDirty();
		refresh();
	}
	
	public void actionPerformed(ActionEvent e) 
	{
		Object source = e.getSource();
		
		if(source.equals(deleteAction))
		{
			// Delete, Backspace, the minus button and the context menu's Remove item all end here,
			// acting on the selected row once the user confirms.
			BehaviorEvent event = rowList.get(table.getSelectedRow()).getEvent();
	
			if(UI.showYesNoPrompt(lang.get("sb.events.remove.q", new String[]{ event.getDisplayName() }), "") == UI.Choice.YES)
			{
				removeSelectedEvent(event.getID());
				table.requestFocusInWindow();
			}
		}
		
		else if(source.equals(upAction))
		{
			// After the swap, refresh has re-sorted the rows by order, so selecting selectedRow -
			// 1 keeps the moved event selected. The undo edit is committed after the swap and
			// holds the same two events.
			int selectedRow = table.getSelectedRow();
			BehaviorEvent event = rowList.get(selectedRow).getEvent();
			
			if(selectedRow > 0)
			{
				BehaviorEvent moveEvent = rowList.get(selectedRow - 1).getEvent();
				switchOrders(event, moveEvent);
				table.getSelectionModel().setSelectionInterval(0, selectedRow - 1);
				
				SwitchEventOrder edit = new SwitchEventOrder(event, moveEvent);
				parentEditor.getUndoManager().commitEdit(edit);				
			}
		}
		
		else if(source.equals(downAction))
		{
			// Mirror of the up branch; the last row has no row below and is left in place.
			int selectedRow = table.getSelectedRow();
			BehaviorEvent event = rowList.get(selectedRow).getEvent();
			
			if(selectedRow < rowList.size() - 1)
			{
				BehaviorEvent moveEvent = rowList.get(selectedRow + 1).getEvent();
				switchOrders(event, moveEvent);
				table.getSelectionModel().setSelectionInterval(0, selectedRow + 1);
				
				SwitchEventOrder edit = new SwitchEventOrder(event, moveEvent);
				parentEditor.getUndoManager().commitEdit(edit);	
			}
		}
	}
	
	/**
	 * Ignores selection events that leave no row selected; otherwise switches the designer to the
	 * selected event's edit area by event ID.
	 */
	public void valueChanged(ListSelectionEvent arg0) 
	{
		if(table.getSelectedRow() == -1)
		{
			return;
		}
		
		refreshButtonStates();
		
		BehaviorEvent e = rowList.get(table.getSelectedRow()).getEvent();
		parentEditor.switchToEditArea(e.getID());
		parentEditor.refreshEventActions(table.getSelectedRow());
	}
	
	/**
	 * Detaches this pane from its actions, table and popup and drops its references; after close,
	 * any method that touches table, rowList or behavior fails on a null, so the pane must not be
	 * used again.
	 */
	public void close()
	{
		removeAll();
		
		newAction.removeListener(this);
		deleteAction.removeListener(this);
		upAction.removeListener(this);
		downAction.removeListener(this);
		
		table.getSelectionModel().removeListSelectionListener(this);
		table.removeMouseListener(this);
		
		rowList.clear();
		
		if(popup != null)
		{
			popup.removeAll();
			popup = null;
		}

		behavior = null;
		table = null;
		eventModel = null;
		rowList = null;
		parentEditor = null;
		newAction = null;
		deleteAction = null;
		upAction = null;
		downAction = null;
	}
	
	/**
	 * Removes the event with the given ID from the model; the ID must be present, since the
	 * removed event is used at once.
	 */
	public void removeSelectedEvent(int ID)
	{
		BehaviorEvent event = (BehaviorEvent) behavior.getEvents().remove(ID);
		
		// For custom block events, every BYOB block in that event's area is removed and blocks of
		// that custom block's tag are stripped from every edit area; this branch records no undo
		// edit.
		if(event.getName().startsWith("event-custom-block"))
		{
			EditArea area = parentEditor.getEditAreas().get(ID);
			
			for(Block b : area.getAllBlocks())
			{
				if(b.isBYOB())
				{
					int cbID = b.getDefinition().customBlockID;
					// The custom block is fetched from the game's resources by ID, and its spec
					// tag selects the blocks to strip from all areas.
					CustomBlock cb = (CustomBlock) Game.getGame().getResource(cbID);
					area.removeBYOB(b);
					
					for(EditArea a : parentEditor.getEditAreas().values())
					{
						a.removeAllBlocksOfType(cb.getSpec().tag);
					}
				}
			}
		}
		
		else
		{
			// Other events get a DeleteEvent on the undo stack; both branches then tell the
			// designer to drop the event, mark it dirty and refresh.
			DeleteEvent edit = new DeleteEvent(event);
			parentEditor.getUndoManager().commitEdit(edit);
		}
		
		parentEditor.removeEvent(event);
		parentEditor.markDirty();
		refresh();
	}
	
	/**
	 * With a selection, a right-click or platform popup trigger opens the event context menu and
	 * other presses do nothing. With no selection, any press opens a menu holding only Paste.
	 */
	public void mousePressed(MouseEvent e)
	{
		
		// Captured as final locals for the menu listeners created below.
		final SnippetDesigner designer = parentEditor;
		final int selectedRow = table.getSelectedRow();
		final int locationX = e.getX();
		final int locationY = e.getY();
		
		if(selectedRow != -1)
		{
			if(e.getButton() == MouseEvent.BUTTON3 || e.isPopupTrigger())	
			{
				int selectedRow2 = -1;
				
				// A right-click on a row first selects it, so Remove, which runs deleteAction on
				// the selected row, targets the clicked event; a press below the rows keeps the
				// earlier selection.
				if(table.rowAtPoint(e.getPoint()) != -1)
				{
					selectedRow2 = table.rowAtPoint(e.getPoint());
					table.getSelectionModel().setSelectionInterval(selectedRow2, selectedRow2);
				}
				
				else
				{
					selectedRow2 = selectedRow;
				}
				
				JPopupMenu popupMenu = new JidePopupMenu();
				final BehaviorEvent b = rowList.get(selectedRow2).getEvent();
				
				// Remove the selected event.
				JMenuItem menuItem = new JMenuItem();
				menuItem.setAction(deleteAction);
				menuItem.setText(lang.get("globals.remove.item", new String[]{ b.getDisplayName() }));
				popupMenu.add(menuItem);
				
				// Rename
				menuItem = new JMenuItem();
				menuItem.setText(lang.get("globals.rename.item", new String[]{ b.getDisplayName() }));
				popupMenu.add(menuItem);
			
				menuItem.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						TaskManager.preShowDialog();						
						// Rename reads the table selection at click time rather than b; the dialog
						// writes the new display name straight into the event.
						new RenameEventDialog(SW.get(), ((EventRow) rowList.get(table.getSelectedRow())).getEvent());
						TaskManager.postShowDialog();
					}
				});
	
				// Duplicate
				menuItem = new JMenuItem();
				menuItem.setText(lang.get("library.menu.duplicate", new String[]{ b.getDisplayName() }));
				
				// Duplicate and Copy are listed only for events whose name starts with neither
				// event-custom-block nor receiver; their items and listeners are still built for
				// the others.
				if
				(
					!(b.getName().startsWith("event-custom-block"))	&&
					!(b.getName().startsWith("receiver"))
				)
				{
					popupMenu.addSeparator();
					popupMenu.add(menuItem);
				}
				
				menuItem.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{	
						// Copies the event under the next ID and order, then copies its blocks
						// group by group through the system clipboard: each group is captured to
						// text, put on the clipboard and pasted at its first block's position, or
						// at 0,0 for an empty group. The clipboard contents found before are
						// restored at the end.
						int nextID = behavior.nextEventID();
						final BehaviorEvent event = b;
						
						BehaviorEvent copyEvent = event.copy(nextID);
						copyEvent.setOrder(behavior.nextOrder());
						
						behavior.getEvents().put(nextID, copyEvent);
						EditArea nextEventArea = designer.createEditArea(nextID, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><groups/>", behavior);
						nextEventArea.markDirty();
						
						// Copy the blocks over to the new event.
						EditArea area = designer.getEditAreas().get(event.getID());
						Transferable oldClipboardContents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
						
						for(Group group : area.getAllGroups().values())
						{
							String copy = area.captureBlock(group, false);
							int locX = 0;
							int locY = 0;
							
							if(group.getFirst() != null)
							{
								locX = group.getFirst().getX();
								locY = group.getFirst().getY();
							}
							
							Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(copy), null);
							nextEventArea.paste(locX, locY);
						}
						
						// Blocks outside any group are cloned and placed at the same coordinates.
						for(Block b : area.getAllBlocks())
						{
							if(b.getParentGroup() == null)
							{
								Block block = b.clone(false);
								nextEventArea.addElement(block, b.getX(), b.getY());
							}
						}
						
						// Groups are stamped with the new event's ID only after all pasting is
						// done.
						for(Group group : nextEventArea.getAllGroups().values())
						{
							group.setEventID(nextID);
						}
						
						AddEvent edit = new AddEvent(copyEvent);
						designer.getUndoManager().commitEdit(edit);	
						refresh();
						
						table.getSelectionModel().setSelectionInterval(0, rowList.size() - 1);
						
						Toolkit.getDefaultToolkit().getSystemClipboard().setContents(oldClipboardContents, null);
					}
				});
				
				// Copy
				menuItem = new JMenuItem();
				menuItem.setText(lang.get("block.act.copy"));
				
				if
				(
					!(b.getName().startsWith("event-custom-block"))	&&
					!(b.getName().startsWith("receiver"))
				)
				{
					popupMenu.addSeparator();
					popupMenu.add(menuItem);
				}
				
				menuItem.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{	
						// Builds a document with one event element carrying id, order, name,
						// displayName, repeats and enabled attributes, a groups child filled by
						// area.toXML and a vars child filled by SnippetsWriter.writeVariables,
						// then puts it on the clipboard as base64 text; paste reads exactly this
						// shape.
						BehaviorEvent event = b;
						EditArea area = designer.getEditAreas().get(event.getID());
						
						try
						{
							Document doc = FileHelper.newDocument();
							String eventCopy = "";
							
							Element eventEle = doc.createElement("event");
							eventEle.setAttribute("id", String.valueOf(event.getID()));
							eventEle.setAttribute("order", String.valueOf(event.getOrder()));
							eventEle.setAttribute("name", event.getName());
							eventEle.setAttribute("displayName", event.getDisplayName());
							eventEle.setAttribute("repeats", String.valueOf(event.isRepeats()));
							eventEle.setAttribute("enabled", String.valueOf(event.isEnabled()));
							
							Element groupsEle = doc.createElement("groups");
							Element varEle = doc.createElement("vars");
							
							SnippetsWriter.writeVariables(behavior, doc, varEle);
							
							doc.appendChild(eventEle);				
							
							eventEle.appendChild(groupsEle);
							eventEle.appendChild(varEle);
							
							area.toXML(doc, groupsEle);
							eventCopy = FileHelper.writeXMLToBase64String(doc);
							
							Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(eventCopy), null);
						}
						
						catch(IOException ex)
						{
							// setContents is the last step of the try, so on failure the clipboard
							// keeps what it held and only a log entry and error dialog result.
							log.error(ex.getMessage(), ex);
							MessageDialog.showErrorDialog(lang.get("sb.events.copy1"), lang.get("sb.events.copy2"));
						}
					}
				});
				
				// Paste
				popupMenu.add(createPasteMenuItem());

				table.add(popupMenu);
				popupMenu.show(table, locationX, locationY);
			}
		}
		
		else
		{						
			JPopupMenu popupMenu = new JPopupMenu();
			
			// Paste
			popupMenu.add(createPasteMenuItem());

			table.add(popupMenu);
			popupMenu.show(table, locationX, locationY);
		}
	}
	
	/**
	 * The item is enabled only if the clipboard holds text when the menu is built; the check is
	 * repeated on click because the clipboard can change in between. Read and parse failures,
	 * including a NullPointerException, go to pasteError.
	 */
	private JMenuItem createPasteMenuItem()
	{
		JMenuItem menuItem = new JMenuItem();
		menuItem.setText(lang.get("block.act.paste"));
		
		Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
		menuItem.setEnabled(t != null && t.isDataFlavorSupported(DataFlavor.stringFlavor));
		
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
				
				if(t == null || !t.isDataFlavorSupported(DataFlavor.stringFlavor))
				{						
					return;
				}
				
				Document doc = null;
				
				try
				{
					String sData = t.getTransferData(DataFlavor.stringFlavor).toString();
					doc = FileHelper.readXMLFromBase64String(sData);
					paste(doc.getDocumentElement());
				}
				
				catch(IOException ex)
				{
					pasteError(ex);
				}
						
				catch(UnsupportedFlavorException ex)
				{
					pasteError(ex);
				}
						
				catch(NullPointerException ex)
				{
					pasteError(ex);
				}
			}
		});
		
		return menuItem;
	}
	
	private void pasteError(Exception ex)
	{
		log.error(ex.getMessage(), ex);
		MessageDialog.showErrorDialog(lang.get("sb.events.paste1"), lang.get("sb.events.paste2"));
	}

	public void mouseReleased(MouseEvent e) {}
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}
	public void mouseClicked(MouseEvent e) {}
	
	/**
	 * Undo and redo both swap again. super.undo and super.redo run first, so AbstractUndoableEdit
	 * throws before anything changes when the edit is in the wrong state.
	 */
	private final class SwitchEventOrder extends AbstractUndoableEdit
	{
		private final BehaviorEvent event1;
		private final BehaviorEvent event2;
		
		public SwitchEventOrder(BehaviorEvent event1, BehaviorEvent event2)
		{
			this.event1 = event1;
			this.event2 = event2;
		}
		
		@Override
		public void undo() throws CannotUndoException
		{
			super.undo();
			switchOrders(event1, event2);
		}
		
		@Override
		public void redo() throws CannotUndoException
		{
			super.redo();
			switchOrders(event1, event2);
		}
	}
	
	/**
	 * Undo removes the event from the model and the designer; redo puts the same event object back
	 * under its own ID and asks the designer to restore it. Both mark dirty and refresh.
	 */
	private final class AddEvent extends AbstractUndoableEdit
	{
		private final BehaviorEvent event;
		
		public AddEvent(BehaviorEvent event)
		{
			this.event = event;
		}
		
		@Override
		public void undo() throws CannotUndoException
		{
			super.undo();
			behavior.getEvents().remove(event.getID());
			parentEditor.removeEvent(event);
			
			parentEditor.markDirty();
			refresh();
		}
		
		@Override
		public void redo() throws CannotUndoException
		{
			super.redo();
			behavior.getEvents().put(event.getID(), event);
			parentEditor.restoreEvent();
			
			parentEditor.markDirty();
			refresh();
		}
	}
	
	/**
	 * Mirror of AddEvent: redo removes the event, undo re-adds the same object under its original
	 * ID.
	 */
	private final class DeleteEvent extends AbstractUndoableEdit
	{
		private final BehaviorEvent event;
		
		public DeleteEvent(BehaviorEvent event)
		{
			this.event = event;
		}
		
		@Override
		public void redo() throws CannotUndoException
		{
			super.redo();
			behavior.getEvents().remove(event.getID());
			parentEditor.removeEvent(event);	
			
			parentEditor.markDirty();
			refresh();
		}
		
		@Override
		public void undo() throws CannotUndoException
		{
			super.undo();
			behavior.getEvents().put(event.getID(), event);
			parentEditor.restoreEvent();		
			
			parentEditor.markDirty();
			refresh();
		}
	}
	
	/**
	 * Catalogue entry for one addable event. The outer class reads its private fields directly:
	 * description becomes a new event's display name, blockName its name, icon the table icon and
	 * menuIcon the add-menu icon.
	 */
	public static final class EventItem
	{
		private final String menuText;
		private final String description;
		private final String icon;
		private final String menuIcon;
		private final String blockName;
		
		public EventItem(String menuText, String description, String icon, String menuIcon, String blockName)
		{
			this.menuText = menuText;
			this.description = description;
			this.icon = icon;
			this.menuIcon = menuIcon;
			this.blockName = blockName;
		}
		
		public String toString()
		{
			return menuText;
		}
		
		public String getMenuText()
		{
			return menuText;
		}
	}
	
	/**
	 * Checkbox drawn only from four images, picked by selection and iconOn; the look-and-feel
	 * checkbox is not painted.
	 */
	private static final class EventCheckBox extends JCheckBox
	{
		private Image selectedIcon;
		private Image unselectedIcon;
		private Image disabledSelIcon;
		private Image disabledUnselIcon;
		private boolean iconOn = true;
		/**
		 * When true, paintComponent fills the background and returns before drawing any image.
		 */
		public boolean hideIcon = false;
		
		public EventCheckBox(String selUrl, String unselUrl, String disSelUrl, String disUnselUrl)
		{
			// Each image starts as an empty ImageIcon's image, which is kept when its path is
			// empty.
			selectedIcon = new ImageIcon().getImage();
			unselectedIcon = new ImageIcon().getImage();
			disabledSelIcon = new ImageIcon().getImage();
			disabledUnselIcon = new ImageIcon().getImage();
			
			if(!selUrl.isEmpty())
			{
				selectedIcon = Loader.loadIcon(selUrl).getImage();
			}
			
			if(!unselUrl.isEmpty())
			{
				unselectedIcon = Loader.loadIcon(unselUrl).getImage();
			}
			
			if(!disSelUrl.isEmpty())
			{
				disabledSelIcon = Loader.loadIcon(disSelUrl).getImage();
			}
			
			if(!disUnselUrl.isEmpty())
			{
				disabledUnselIcon = Loader.loadIcon(disUnselUrl).getImage();
			}
		}
		
		public void setIconOn(boolean iconOn)
		{
			this.iconOn = iconOn;
		}
		
		/**
		 * The image is drawn at x 0, y 4, and iconOn false picks the disabled pair. For the repeat
		 * box, selected with iconOn true draws arrow-repeat.png; selected with iconOn false draws
		 * lock.png.
		 */
		@Override
		public void paintComponent(Graphics g)
		{
			g.setColor(getBackground());
			g.fillRect(0, 0, getSize().width, getSize().height);
			
			if(hideIcon)
			{
				return;
			}
			
			if(!iconOn)
			{
				if(isSelected())
				{
					g.drawImage(disabledSelIcon, 0, 4, null);
				}
				
				else
				{
					g.drawImage(disabledUnselIcon, 0, 4, null);
				}
			}
			
			else
			{
				if(isSelected())
				{
					g.drawImage(selectedIcon, 0, 4, null);
				}
				
				else
				{
					g.drawImage(unselectedIcon, 0, 4, null);
				}
			}
		}
	}
	
	private static final class EventRow extends AbstractRow implements Comparable<EventRow>
	{
		private final EventTree.EventsNode eventsNode;
		private final BehaviorEvent event;
		
		public EventRow(EventTree.EventsNode eventsNode, BehaviorEvent event)
		{
			this.eventsNode = eventsNode;
			this.event = event;
		}
		
		public Object getValueAt(int columnIndex)
		{
			// Column 0 gives the catalogue icon name for the event, or console when the catalogue
			// has no entry for its name.
			if(columnIndex == 0)
			{
				if(eventsNode.getEventItem(event.getName()) != null)
				{
					return eventsNode.getEventItem(event.getName()).icon;
				}
				
				return "console";
			}
			
			switch(columnIndex)
			{
				case 1:
					return event.getDisplayName();
				case REPEAT_COLUMN:
					return event.isRepeats();
				case ENABLE_COLUMN:
					return event.isEnabled();
			}
			
			return null;
		}
		
		/**
		 * x is the column index; column 0 is never written because EventModel never lets it be
		 * edited.
		 */
		public void setValueAt(Object value, int x)
		{
			if(x == 1)
			{
				event.setDisplayName((String) value);
			}
			
			else if(x == REPEAT_COLUMN)
			{
				event.setRepeats((boolean) value);
			}
			
			else if(x == ENABLE_COLUMN)
			{
				event.setEnabled((boolean) value);
			}
		}
		
		/**
		 * Refuses repeat edits for the ten events whose repeat flag is fixed and enabled edits for
		 * the two custom block events; every other column, including the name, is editable.
		 */
		public boolean isEditable(int column)
		{	
			if(column == REPEAT_COLUMN && 
				(
					event.getName().equals("init") ||
					event.getName().equals("event-delay") ||
					event.getName().equals("event-actor-create-kill") ||
					event.getName().equals("event-custom") ||
					event.getName().equals("event-custom-block") ||
					event.getName().equals("event-custom-block-global") || 
					event.getName().equals("event-custom-code") ||
					event.getName().equals("event-custom-import") ||
					event.getName().equals("draw") ||
					event.getName().equals("event-periodic")
				)
			)
			{
				return false;
			}
			
			else if(column == ENABLE_COLUMN)
			{
				if
				(
					event.getName().equals("event-custom-block") ||
					event.getName().equals("event-custom-block-global")
				)
				{
					return false;
				}
			}
			
			return true;
		}
		
		public BehaviorEvent getEvent()
		{
			return event;
		}

		/**
		 * Every pair of rows compares as equal, so any comparison-based ordering leaves the rows
		 * as given.
		 */
		public int compareTo(EventRow row)
		{
			return 0;
		}
	}
	
	private static final class EventModel extends TreeTableModel<EventRow>
	{		
		public EventModel(ArrayList<EventRow> list)
		{
			super(list);
		}
		
		@Override
		public Class<?> getColumnClass (int columnIndex)
		{
			switch(columnIndex) 
			{	
				//Icon
				case 0:
					return String.class;
					
				//Display Name
				case 1:
					return String.class;
				
				//Always Repeat
				case REPEAT_COLUMN:
					return Boolean.class;
					
				//Enabled
				case ENABLE_COLUMN:
					return Boolean.class;
			}
			
			return super.getColumnClass (columnIndex);
		}

		/**
		 * Column 0 is never editable; other columns defer to the row's rules.
		 */
		public boolean isCellEditable(int rowIndex, int columnIndex)
		{	
			return !(columnIndex == 0) && getRowAt(rowIndex).isEditable(columnIndex);
		}
		
		public int getColumnCount()
		{
			return 4;
		}
		
		public BehaviorEvent getEventAt(int row)
		{
			return getRowAt(row).getEvent();
		}
	}
	
	/**
	 * One titled section of the add menu: a list of event items above a 10 px filler. Pressing an
	 * item inserts that event into the behavior.
	 */
	private final class EventItemDisplay extends JPanel implements MouseListener
	{	
		public AbstractList<EventItem> some;
		
		public EventItemDisplay(String title, EventListModel m, EventItemRenderer r)
		{
			int iconW = 30;
			int iconH = 30;
			int hPadding = 25;
			int wPadding = 80;
			// The width fits every item side by side: three items give (30 + 80) * 3 + 15 = 345
			// px.
			int w = ((iconW + wPadding) * m.getSize() + 15);
			
			some = new AbstractList<EventItem>(null, false, r, null, m, iconW, iconH);
			some.disableCreateNew();
			
			some.setFixedCellHeight(iconH + hPadding);
			some.setFixedCellWidth(iconW + wPadding);
			some.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
			
			some.setPreferredSize(new Dimension(w, 1));
			some.setFont(Fonts.getBoldFont());
			some.setOpaque(true);
			
			some.addMouseListener(this);
			
			PaintPanel eventTitle = new GradientPanel(title);
			eventTitle.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.BORDER_COLOR));
			eventTitle.setPreferredSize(new Dimension(w, 17));
			
			setLayout(new BorderLayout());
			add(eventTitle, BorderLayout.PAGE_START);
			add(some, BorderLayout.CENTER);
			
			// Filler.
			JPanel filler = new JPanel();
			filler.setPreferredSize(new Dimension(1, 10));
			filler.setBackground(some.getBackground());
			add(filler, BorderLayout.SOUTH);
		}

		@Override
		public void mouseClicked(MouseEvent e)
		{
		}

		@Override
		public void mouseEntered(MouseEvent e)
		{
		}

		@Override
		public void mouseExited(MouseEvent e)
		{
		}

		@Override
		public void mousePressed(MouseEvent e)
		{
			// The list's selection identifies the pressed item; it is cleared straight away and
			// the menu hidden before the event is created.
			int index = some.getSelectedIndex();

			if(index != -1)
			{
				EventItem evt = some.getSelectedValue();
				
				some.clearSelection();
				popup.setVisible(false);
	
				int selectedRow = table.getSelectedRow();
				int order;
				
				// With a selected row the new event goes right after it: every order at or above
				// the selected order + 1 moves up by one. If the selected event has order 2,
				// events with orders 3 and 4 become 4 and 5 and the new one takes 3. Without a
				// selection it gets nextOrder.
				if(selectedRow != -1)
				{
					BehaviorEvent selectedEvent = rowList.get(selectedRow).getEvent();
					order = selectedEvent.getOrder() + 1;
					
					for(BehaviorEvent event : behavior.getEvents().values())
					{
						if(event.getOrder() >= order)
						{
							event.setOrder(event.getOrder() + 1);
						}
					}
				}
				
				else
				{
					order = behavior.nextOrder();
				}

				int ID = behavior.nextEventID();
				
				final BehaviorEvent event = new BehaviorEvent(ID, evt.description, evt.blockName, true, order, true);
				behavior.getEvents().put(ID, event);
				
				EditArea nextEventArea = parentEditor.createEditArea(ID, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><groups/>", behavior);
				nextEventArea.markDirty();
				// createEvent places the item's event block, named by blockName, into the new area
				// under the new ID.
				nextEventArea.createEvent(evt.blockName, ID);
				
				AddEvent edit = new AddEvent(event);
				parentEditor.getUndoManager().commitEdit(edit);
				refresh();
				
				// Selects selectedRow + 1, or the last row when nothing was selected.
				table.getSelectionModel().setSelectionInterval(0, selectedRow != -1 ? selectedRow + 1 : rowList.size() - 1);
			}
		}

		@Override
		public void mouseReleased(MouseEvent e)
		{
		}
	}
	
	private static final class EventItemRenderer extends AbstractItemRenderer<EventItem>
	{
		public EventItemRenderer(int w, int h, int iconWidth, int iconHeight)
		{
			super(w, h, iconWidth, iconHeight);
			
			setOpaque(false);
			icon.setTopPadding(0);
			icon.setArcSize(12);
			setFont(Fonts.getSmallBoldFont());
			setIconTextGap(0);
			fontSize = 2;
		}
				
		/**
		 * Menu icons are loaded from res/snippet/events/ by the item's menuIcon name and
		 * prerendered with no overlay.
		 */
		@Override
		public Image fetchIcon(EventItem value)
		{
			return icon.prerenderIcon
			(
				Loader.loadIcon("res/snippet/events/" + value.menuIcon + ".png").getImage(),
				AbstractListIcon.OverlayIcon.NONE
			);
		}
	}
	
	/**
	 * Copies itemList into the list model on construction and on refresh; a null list leaves it
	 * empty, and later changes to itemList show only after refresh.
	 */
	private static final class EventListModel extends AbstractListModel<EventItem>
	{
		public ArrayList<EventItem> itemList;
		
		public EventListModel(ArrayList<EventItem> itemList)
		{
			this.itemList = itemList;
			refresh();
		}
		
		public void refresh()
		{
			removeAllElements();

			if(itemList != null)
			{
				for(EventItem e : itemList)
				{
					addElement(e);
				}
			}
		}
	}
	
	private static final class RenameEventDialog extends CalleraDialog implements FieldVerifier
	{
		//================================================================
		// DATA
		//================================================================
		
		//----------------------------------------------------------
		// Constants
		//----------------------------------------------------------

		public static final int WIDTH = 250;
		/**
		 * Fixed dialog size in pixels passed to CalleraDialog.
		 */
		public static final int HEIGHT = 125;

		//----------------------------------------------------------
		// User Interface
		//----------------------------------------------------------
		
		private AbstractButton okButton;
		
		//----------------------------------------------------------
		// System
		//----------------------------------------------------------
		
		private BehaviorEvent event;
		
		//----------------------------------------------------------
		// Fields
		//----------------------------------------------------------
		
		private AutoVerifyField nameField;
		
		//================================================================
		// IMPLEMENTATION
		//================================================================

		public RenameEventDialog(JFrame owner, BehaviorEvent model)
		{
			// The dialog is made visible inside its constructor; the caller brackets the
			// construction with TaskManager.preShowDialog and postShowDialog.
			super(owner, lang.get("sb.events.rename"), WIDTH, HEIGHT, false);
			
			this.event = model;

			add(createContentPanel(), BorderLayout.CENTER);
			setVisible(true);
		}

		//================================================================
		// Dialog Implementation
		//================================================================

		public JComponent createContentPanel()
		{
			DialogPanel panel = new DialogPanel(Theme.EDITOR_BG_COLOR);

			nameField = new AutoVerifyField(this, "");			
			nameField.setText(event.getDisplayName());
			
			panel.addTextField(lang.get("globals.name"), nameField);
			panel.finishBlock();

			panel.addVerticalGlue();

			return panel;
		}


		public JPanel createButtonPanel()
		{
			okButton = new GroupButton(0);
			JButton cancelButton = new GroupButton(0);
		
			okButton.setAction(new AbstractAction(lang.get("globals.savechanges"))
			{
				public void actionPerformed(ActionEvent e)
				{
					// The name is written to the event only when verification passes; the
					// untrimmed field text is stored, and only the check trims.
					if(verify())
					{
						event.setDisplayName(nameField.getText());
						setVisible(false);
					}
				}
			});
		
			cancelButton.setAction(new AbstractAction(lang.get("globals.cancel"))
			{
				public void actionPerformed(ActionEvent e) 
				{
					cancel();
				}
			});
		
			return ButtonBarFactory.createButtonBar(this, new AbstractButton[] { okButton, cancelButton }, 0);
		}
	
		/**
		 * Dropping the event reference before hiding means nothing further can be written to it
		 * from this dialog.
		 */
		public void cancel()
		{
			event = null;
			setVisible(false);
		}
		
		private boolean verify()
		{
			return nameField.verify();
		}
	
		//================================================================
		// Field Verifier
		//================================================================
		
		public boolean verifyText(JTextField field, String text)
		{
			// Whitespace-only names fail: a blank entry trims to empty, so OK is disabled and
			// false is returned.
			text = text.trim();
			boolean result = text.length() != 0;
			
			okButton.setEnabled(result);
			
			return result;
		}
	}
}
