package callera.sw.editors.game.controls;

import com.explodingpixels.macwidgets.HudWidgetFactory;
import com.explodingpixels.macwidgets.MacIcons;
import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;

import callera.core.engine.input.IControl;
import callera.core.lib.Game;
import callera.sw.actions.Actions;
import callera.sw.actions.SAction;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Loader;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.VerificationHelper;
import callera.sw.util.comp.HorizontalStrut;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.comp.text.FieldVerifier;

/**
 * The actual input controls within an input.
 */
public class ControlItem
	extends JPanel
	implements FieldVerifier, ActionListener
{
	/**
	 * The language pack to use
	 */
	private static final LanguagePack lang = LanguagePack.get();
	
	/**
	 * The size of the field
	 */
	private static final Dimension FIELD_SIZE = new Dimension(95, 22);
	
	private static final int FULL_PADDING = 26;
	private static final int LARGER_PADDING = 14;
	private static final int NORMAL_PADDING = 10;
	
	/**
	 * The item's width
	 */
	private static final int ITEM_WIDTH = 240;
	
	/**
	 * The item's height
	 */
	private static final int ITEM_HEIGHT = 172;
	
	/**
	 * The action string for the game's add button
	 */
	private static final String ADD_KEY = "+";
	
	/**
	 * The action command for the game's remove button
	 */
	private static final String REMOVE_KEY = "-";
	
	/**
	 * The outer border color for the hover effect
	 */
	private static final Color SELECTED_COLOR = new Color(200, 120, 10);
	
	/**
	 * The roundedness of the rectangle
	 */
	private static final int ROUNDEDNESS = 15;
	
	/**
	 * The icon to use for deleting an input
	 */
	private static final ImageIcon CLOSE_ICON = Loader.loadIcon("res/common/close-overlay.png");
	
	/**
	 * The icon to use for the hover state when deleting an input
	 */
	private static final ImageIcon CLOSE_HOVER_ICON = Loader.loadIcon("res/common/close-overlay-hover.png");
	
	private final int iconWidth;
	private final int iconHeight;
	
	/**
	 * The icon for the inputs
	 */
	private final InputIcon icon = new InputIcon("");
	
	/**
	 * The name of the control
	 */
	private String name;
	
	/**
	 * The keys tied to the control
	 */
	private final ArrayList<Integer> keys;
	
	/**
	 * The control's ID
	 */
	private final int ID;
	
	/**
	 * The label that holds the icon
	 */
	private final JLabel label;
	
	/**
	 * Tells if the mouse is in the area or not
	 */
	private boolean mouseIn;
	
	/**
	 * Is the mouse over the delete region
	 */
	private boolean overDelete;
	
	/**
	 * Reference to itself
	 */
	private final ControlItem self = this;
	
	/**
	 * The field used for auto-verification
	 */
	private AutoVerifyField nameField;
	
	/**
	 * The table for the keys
	 */
	private JTable keyTable;
	
	/**
	 * The parent panel
	 */
	private final ControlsPage parentPanel;
	
	/**
	 * Creates a new control item
	 * @param page the page holding the item
	 * @param name the name of the control
	 * @param keys the keys for the control
	 * @param ID the control's ID
	 */
	public ControlItem(final ControlsPage page, String name, ArrayList<Integer> keys, final int ID)
	{
		// Min, preferred and max are all fixed at 240 by 172, so every card in the flow layout has
		// the same size.
		final Dimension size = new Dimension(ITEM_WIDTH, ITEM_HEIGHT);
		setPreferredSize(size);
		setMinimumSize(size);
		setMaximumSize(size);
		
		this.parentPanel = page;
		this.name = name;
		// The list passed in is kept, not copied; adding, removing and setKey change it in place.
		// It must hold at least one key, because refreshIcon reads index 0.
		this.keys = keys;
		this.ID = ID;
		
		setLayout(new BorderLayout());
		
		add(label = new JLabel(icon), BorderLayout.WEST);
		add(createLabels(), BorderLayout.CENTER);
		add(createFields(), BorderLayout.EAST);
		setBorder(BorderFactory.createEmptyBorder(FULL_PADDING, FULL_PADDING, FULL_PADDING, FULL_PADDING));
		// This must come after the label assignment above, since refreshIcon revalidates label.
		refreshIcon();
		
		// Only the mouse listeners below read these, so they just need to be set before the first
		// mouse event.
		this.iconWidth = CLOSE_ICON.getImage().getWidth(null);
		this.iconHeight = CLOSE_ICON.getImage().getHeight(null);
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e) 
			{
				final int x = e.getX();
				final int y = e.getY();
				if (isInDeleteArea(x, y))
				{
					page.delete(self);
				}
			}

			@Override
			public void mouseEntered(MouseEvent e)
			{
				mouseIn = true;
				repaint();
			}

			@Override
			public void mouseExited(MouseEvent e)
			{
				// getBounds is in the parent's coordinates, so the point is converted first. If
				// the point is still inside, the pointer has moved onto a child such as the name
				// field. The card then stays highlighted and only the delete hover is dropped.
				Point p = new Point(e.getX(), e.getY());
				p = SwingUtilities.convertPoint(self, p, getParent());
				
				if (getBounds().contains(p))
				{
					overDelete = false;
				}
				
				else
				{
					mouseIn = false;
				}
				
				repaint();
			}
		});
		
		addMouseMotionListener(new MouseMotionAdapter() 
		{
			@Override
			public void mouseMoved(MouseEvent e) 
			{
				final int x = e.getX();
				final int y = e.getY();
				overDelete = isInDeleteArea(x, y);
				repaint();
			}
		});
	}
	
	/**
	 * Clears all of the roll-over states for this item
	 */
	public void clear()
	{
		overDelete = false;
		mouseIn = false;
		repaint();
	}
	
	/**
	 * Tells if the mouse is in the delete area or not
	 * @param x the x coordinate
	 * @param y the y coordinate
	 * @return true if the mouse is in the area, otherwise false
	 */
	private boolean isInDeleteArea(int x, int y)
	{
		// This is the close icon's area in the top-right corner. With a width of 240 and a 20 by
		// 20 icon, it covers x 220 to 239 and y 0 to 19.
		final Rectangle r = new Rectangle(getSize().width - iconWidth, 0, iconWidth, iconHeight);
		return r.contains(new Point(x, y));
	}
	
	/**
	 * Creates the labels for the item
	 */
	private static JPanel createLabels()
	{
		final JPanel labels = new JPanel();
		labels.setOpaque(false);
		labels.setBorder(BorderFactory.createEmptyBorder(NORMAL_PADDING - 6, NORMAL_PADDING, 0, 8));
		labels.setLayout(new BoxLayout(labels, BoxLayout.Y_AXIS));
		
		JLabel label;
		labels.add(label = HudWidgetFactory.createHudLabel(lang.get("input.name")));
		label.setAlignmentX(RIGHT_ALIGNMENT);
		labels.add(Box.createVerticalStrut(LARGER_PADDING));
		labels.add(label = HudWidgetFactory.createHudLabel(lang.get("input.key")));
		label.setAlignmentX(RIGHT_ALIGNMENT);
		
		return labels;
	}
	
	/**
	 * Creates the fields for the labels
	 */
	private JPanel createFields()
	{
		final JPanel labels = new JPanel();
		final Dimension fieldSize = FIELD_SIZE;
		labels.setPreferredSize(new Dimension(FIELD_SIZE.width, 50));
		labels.setOpaque(false);
		labels.setLayout(new BoxLayout(labels, BoxLayout.Y_AXIS));
		
		labels.add(nameField = new AutoVerifyField(this, ""));
		nameField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		nameField.setBackground(Theme.BG_COLOR.darker());
		nameField.getTextField().setBackground(Theme.BG_COLOR.darker());
		nameField.getTextField().setForeground(Theme.TEXT_COLOR);
		nameField.getTextField().setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Theme.LIGHT_BG_COLOR, 1), BorderFactory.createEmptyBorder(0, 3, 0, 0)));
		nameField.getTextField().setMinimumSize(fieldSize);
		nameField.getTextField().setPreferredSize(fieldSize);
		nameField.getTextField().setMaximumSize(fieldSize);
		nameField.setMinimumSize(fieldSize);
		nameField.setPreferredSize(fieldSize);
		nameField.setMaximumSize(fieldSize);
		nameField.getTextField().setText(name);
		labels.add(Box.createVerticalStrut(6));
		
		keyTable = new JTable(new KeyTableModel());
		keyTable.setShowGrid(false);
		keyTable.setIntercellSpacing(new Dimension(0, 0));
		keyTable.setEditingColumn(0);
		// The header is sized to zero and hidden, so the single column shows rows only.
		keyTable.getTableHeader().setPreferredSize(new Dimension(0, 0));
		keyTable.getTableHeader().setMinimumSize(new Dimension(0, 0));
		keyTable.getTableHeader().setMaximumSize(new Dimension(0, 0));
		keyTable.getTableHeader().setVisible(false);
		keyTable.getColumnModel().getColumn(0).setCellRenderer(new KeyTableRenderer());
		keyTable.getColumnModel().getColumn(0).setCellEditor(new KeyTableCellEditor());
		keyTable.setBackground(Theme.BG_COLOR.darker());
		keyTable.setForeground(Theme.TEXT_COLOR);
		
		final JScrollPane scrollPane = UI.createScrollPane(keyTable);
		scrollPane.getViewport().setBackground(Theme.BG_COLOR.darker());
		scrollPane.setBackground(Theme.BG_COLOR.darker());
		scrollPane.setAlignmentY(TOP_ALIGNMENT);
		scrollPane.setBorder(BorderFactory.createMatteBorder(1, 1, 0, 1, Theme.BORDER_COLOR));
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

		// Create a panel to hold the scroll pane and the utility bar
		final JPanel combinePanel = new JPanel();
		combinePanel.setBackground(Theme.BG_COLOR.darker());
		combinePanel.setLayout(new BorderLayout());
		combinePanel.add(createButtonBar(), BorderLayout.SOUTH);
		combinePanel.add(scrollPane, BorderLayout.CENTER);
		labels.add(combinePanel);
		
		// This runs during construction and calls parentPanel.setEnabledButton, so the page's
		// apply button must already exist when an item is built.
		verify();
		return labels;
	}
	
	public JPanel createButtonBar()
	{
		final PaintPanel buttonBar = UI.createButtonPanel(BorderFactory.createMatteBorder(1, 1, 1, 1,Theme.BORDER_COLOR));
		buttonBar.setPreferredSize(new Dimension(FIELD_SIZE.width, 20));
		buttonBar.setMinimumSize(new Dimension(FIELD_SIZE.width, 20));
		buttonBar.setMaximumSize(new Dimension(FIELD_SIZE.width, 20));
		
		// The buttons below reach actionPerformed through their action commands, "+" and "-".
		final SAction newAction = Actions.getAction("sb.var.add").getCopy();
		final SAction deleteAction = Actions.getAction("sb.var.remove").getCopy();


		newAction.setListener(this);
		deleteAction.setListener(this);
		int minusMargin = 0;
		
		if(Util.isWindows())
		{
			minusMargin = 2;
		}
		
		final JButton removeButton = new JButton();
		removeButton.setActionCommand(REMOVE_KEY);
		removeButton.setText("");
		removeButton.setToolTipText(lang.get("control.remove"));
		removeButton.setIcon(MacIcons.MINUS);
		removeButton.setContentAreaFilled(false);
		removeButton.setBorderPainted(false);
		removeButton.setMargin(new Insets(0, minusMargin, 0, minusMargin));

		final JButton addButton = new JButton();
		addButton.setActionCommand(ADD_KEY);
		addButton.setText("");
		addButton.setToolTipText(lang.get("control.add"));
		addButton.setIcon(MacIcons.PLUS);
		addButton.setContentAreaFilled(false);
		addButton.setBorderPainted(false);
		addButton.setMargin(new Insets(0, minusMargin, 0, minusMargin));

		addButton.addActionListener(this);
		removeButton.addActionListener(this);


		buttonBar.add(addButton);
		buttonBar.add(new HorizontalStrut());
		buttonBar.add(removeButton);
		buttonBar.add(new HorizontalStrut());
		
		return buttonBar;
	}
	
	/**
	 * Gets the name of the key
	 */
	public String getKeyName()
	{
		return name;
	}
	
	/**
	 * Gets the key code
	 */
	public int getKeyCode(int pos)
	{
		// Throws IndexOutOfBoundsException for a position outside the key list.
		return keys.get(pos);
	}
	
	/**
	 * Gets the ID for this item
	 */
	public int getID()
	{
		return ID;
	}
	
	/**
	 * Sets the key
	 * @param pos the position to set the key
	 * @param key the key code
	 */
	public void setKey(int pos, int key)
	{
		// pos must be an existing row, or the list throws.
		keys.set(pos, key);
		keyTable.revalidate();
		keyTable.repaint();
	}
	
	/**
	 * Refreshes the icon to use
	 */
	public void refreshIcon()
	{
		// Only the first key supplies the text and code, while the count is the total number of
		// keys. An empty list throws here.
		icon.refresh(keys.size(), KeyEvent.getKeyText(keys.get(0)), keys.get(0));
		label.revalidate();
		label.repaint();
	}
	
	/**
	 * Paints the component
	 */
	@Override
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// The parent background is painted over the whole area first, so the corners outside the
		// rounded rectangle match the page.
		g.setColor(getParent().getBackground());
		g.fillRect(0, 0, getSize().width, getSize().height);
		
		// On hover, an orange rectangle is filled at inset 10 and the light fill at inset 14 on
		// top of it, leaving a 4-pixel ring. For 240 by 172 that is 220 by 152 at (10,10) and 212
		// by 144 at (14,14). The close icon is drawn only in this state.
		if (mouseIn)
		{
			int borderSize = NORMAL_PADDING;
			g.setColor(SELECTED_COLOR);
			g.fillRoundRect(borderSize, borderSize, getSize().width - borderSize * 2, getSize().height - borderSize * 2, ROUNDEDNESS, ROUNDEDNESS);
			
			borderSize = LARGER_PADDING;
			g.setColor(Theme.LIGHT_BG_COLOR);
			g.fillRoundRect(borderSize, borderSize, getSize().width - borderSize * 2, getSize().height - borderSize * 2, ROUNDEDNESS - 2, ROUNDEDNESS - 2);
			
			if (overDelete)
			{
				// Both images are placed using CLOSE_ICON's width, so the hover image lines up
				// only if it is just as wide.
				g.drawImage(CLOSE_HOVER_ICON.getImage(), getSize().width - CLOSE_ICON.getImage().getWidth(null), 0, null);
			}
			
			else
			{
				g.drawImage(CLOSE_ICON.getImage(), getSize().width - CLOSE_ICON.getImage().getWidth(null), 0, null);
			}
		}
		
		else
		{
			int borderSize = NORMAL_PADDING;
			g.setColor(Theme.LIGHT_BG_COLOR);
			g.fillRoundRect(borderSize, borderSize, getSize().width - borderSize * 2, getSize().height - borderSize * 2, ROUNDEDNESS, ROUNDEDNESS);
		}
	}
	
	/**
	 * Verifies the item
	 */
	private boolean verify()
	{
		if (!nameField.verify())
		{
			return false;
		}
		
		
		return true;
	}
	
	/**
	 * Verifies the text in the box
	 */
	@Override
	public boolean verifyText(JTextField field, String name)
	{
		if (name != null)
		{
			// The name is trimmed before both checks and is stored trimmed.
			name = name.trim();
		}
		
		// isNullOrEmpty is tested first, so containsKey is never given null.
		final boolean result = !VerificationHelper.isNullOrEmpty(name) && !containsKey(name);
		// The name is stored only when valid, and only after containsKey has compared against
		// the previous name.
		if (result)
		{
			this.name = name;
		}
		
		parentPanel.setEnabledButton(result);
		return result;
	}
	
	/**
	 * Tells if the parent panel contains a key in this game with the same name
	 * @param key the name to check
	 * @return true if another control already uses the name, otherwise false
	 */
	private boolean containsKey(String key)
	{
		// Keeping the current name is never a clash. Any other name is checked against every item,
		// this one included; this item's stored name differs from key, so it cannot match.
		if (!name.equals(key))
		{
			return parentPanel.containsKey(key);
		}
		
		return false;
	}
	
	/**
	 * Converts the item to control
	 * @return the control
	 */
	public IControl toControl()
	{
		return new IControl(name, keys, ID);
	}
	
	/**
	 * Returns a list of the key names
	 * @return the key names
	 */
	public ArrayList<String> getKeyTextList()
	{
		final ArrayList<String> list = new ArrayList<String>();
		for (int i : keys)
		{
			list.add(KeyEvent.getKeyText(i));
		}
		
		return list;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (e.getActionCommand().equals(ADD_KEY))
		{
			// -1 marks a key not yet chosen, and the renderer shows a placeholder for it. It is
			// added to the list only, not written to the game here.
			keys.add(-1);
			keyTable.revalidate();
			keyTable.repaint();
		}
		
		else if (e.getActionCommand().equals(REMOVE_KEY))
		{
			final int pos = keyTable.getSelectedRow();
			// At least one key always remains, and a row must be selected.
			if (keys.size() > 1 && pos != -1)
			{
				keys.remove(pos);
				// The shortened list is written to the game's controller at once under this ID.
				Game.getGame().getNewController().put(ID, toControl());
				keyTable.getSelectionModel().clearSelection();
				
				// The row may be selected without being edited
				if (keyTable.getCellEditor() != null)
				{
					keyTable.getCellEditor().stopCellEditing();
				}
				
				// This reselects the row that moved into the removed slot, or else the new last
				// row. Removing row 2 of 3 selects row 1.
				int select = Math.min(pos, keys.size() - 1);
				keyTable.getSelectionModel().setSelectionInterval(select, select);
				keyTable.editCellAt(select, 0);
				keyTable.revalidate();
				keyTable.repaint();
			}
		}
	}
	
	/**
	 * The table model for keytable
	 */
	private final class KeyTableModel
		extends AbstractTableModel
	{
		/**
		 * Returns the column name
		 */
		@Override
		public String getColumnName(int col)
		{
			return "";
		}

		/**
		 * Returns the number of columns
		 */
		@Override
		public int getColumnCount()
		{
			return 1;
		}

		/**
		 * Returns the number of rows
		 */
		@Override
		public int getRowCount()
		{
			return keys.size();
		}

		/**
		 * Returns the value at a particular point
		 */
		@Override
		public Object getValueAt(int row, int col)
		{
			// Cells hold the raw key codes; the renderer turns them into key names.
			return keys.get(row);
		}
		
		/**
		 * Gets the column class
		 */
		@Override
		public Class<Integer> getColumnClass(int c)
		{
			return Integer.class;
		}

		/**
		 * Tells if a cell is editable
		 */
		@Override
		public boolean isCellEditable(int row, int col)
		{
			return true;
		}
	}
	
	/**
	 * The cell editor for keytable
	 */
	private final class KeyTableCellEditor
		extends AbstractCellEditor
		implements TableCellEditor
	{
		/**
		 * Returns the cell editor component
		 */
		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
		{
			// A null value gets an empty label instead of an input component.
			if (value != null)
			{
				final InputComponent ic = new InputComponent(self, row, (Integer) value);
				ic.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
				ic.setOpaque(true);
				ic.setBackground(UIManager.getDefaults().getColor("List.selectionBackground"));
				ic.setForeground(Theme.TEXT_COLOR);
				return ic;
			}
			
			return new JLabel();
		}

		/**
		 * Returns the cell editor value
		 */
		@Override
		public Object getCellEditorValue()
		{
			// KeyTableModel has no setValueAt, so stopping the edit leaves keys untouched through
			// the model. The editor component is given this item and its row instead.
			return null;
		}
	}
	
	/**
	 * The cell renderer for keytable
	 */
	private static final class KeyTableRenderer
		extends DefaultTableCellRenderer
	{
		/**
		 * Returns the component that renders the cell
		 */
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			final JLabel label = new JLabel();
			// Null and -1 both show the localized placeholder; any other code shows its KeyEvent
			// key text.
			if (value != null && (Integer) value != -1)
			{
				label.setText(KeyEvent.getKeyText((Integer) value));
			}
			
			else
			{
				label.setText(lang.get("library.menu.inputkey"));
			}
			
			label.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
			label.setBackground(new Color(0x555555));
			label.setForeground(Theme.TEXT_COLOR);
			
			if (isSelected)
			{
				label.setBackground(UIManager.getDefaults().getColor("List.selectionBackground"));
			}
			
			return label;
		}
	}
}
