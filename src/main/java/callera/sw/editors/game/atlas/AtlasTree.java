/*
 * A side panel that lists every atlas of the current game in a single-selection table of three
 * columns (id, name, formatted space usage), with add and remove buttons above it. Selecting a row
 * tells the parent page to switch to that atlas's editor. The add and remove actions, with remove
 * also bound to Delete and Backspace, are forwarded to the parent page. refresh rebuilds the rows
 * from the game's atlas map, recreates the parent's per-atlas editors and restores a selection,
 * while close detaches the selection listener and drops the panel's references.
 */
package callera.sw.editors.game.atlas;

import com.explodingpixels.macwidgets.MacIcons;
import com.jidesoft.converter.ObjectConverterManager;
import com.jidesoft.grid.AbstractRow;
import com.jidesoft.grid.CellEditorManager;
import com.jidesoft.grid.CellRendererManager;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.TreeTableModel;
import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

import callera.core.lib.Atlas;
import callera.core.lib.Game;
import callera.sw.actions.Actions;
import callera.sw.actions.SAction;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Fonts;
import callera.sw.util.UI;
import callera.sw.util.Util;
import com.explodingpixels.macwidgets.ITunesTableHeaderRenderer;

@SuppressWarnings("serial")
public class AtlasTree extends JPanel implements ListSelectionListener, ActionListener
{
	private static final LanguagePack lang = LanguagePack.get();

	private AtlasPage parentEditor;
	private SortableTable table;
	/**
	 * Row index to atlas mapping used by valueChanged and getSelectedValue; it is the same list
	 * the model holds, so both are replaced together in resetTableModel.
	 */
	private ArrayList<AtlasRow> rowList;
	private AtlasModel atlasModel;
	private SAction newAction;
	private SAction deleteAction;
	private JComponent buttonBar;

	public AtlasTree(AtlasPage parentEditor)
	{
		super();
		this.parentEditor = parentEditor;

		setLayout(new BorderLayout());
		setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, Theme.BORDER_COLOR));
		setPreferredSize(new Dimension(200, 1));

		// The button bar must exist before refresh, which adds the buttonBar field, and the table
		// must exist because refresh wraps it and reads its selection.
		createButtonBar();
		initTable();
		refresh();

		// Selecting the first row fires valueChanged, which switches the parent page to that
		// atlas.
		if(!rowList.isEmpty())
		{
			table.getSelectionModel().setSelectionInterval(0, 0);
		}
	}
	
	public JComponent createButtonBar()
	{
		PaintPanel buttonBar = UI.createButtonPanel();
		buttonBar.setPreferredSize(new Dimension(1, 20));
		// actionPerformed compares the event source against these two fields to tell which action
		// fired.
		newAction = Actions.getAction("atlas.main.add").getCopy();
		deleteAction = Actions.getAction("atlas.main.remove").getCopy();
		newAction.addListener(this);
		deleteAction.addListener(this);
		
		// Only on Windows does the minus button get 2 pixels of margin on each side.
		int minusMargin = Util.isWindows() ? 2 : 0;
		
		JButton removeButton = new JButton(deleteAction);
		// The remove button shows only its icon and relies on the tooltip, while the add button
		// also shows its label.
		removeButton.setText("");
		removeButton.setToolTipText(lang.get("atlas.main.remove"));
		removeButton.setIcon(MacIcons.MINUS);
		removeButton.setContentAreaFilled(false);
		removeButton.setBorderPainted(false);
		removeButton.setMargin(new Insets(0, minusMargin, 0, minusMargin));
		
		JButton addButton = new JButton(newAction);
		addButton.setText(lang.get("atlas.main.add"));
		addButton.setToolTipText(lang.get("atlas.main.add"));
		addButton.setIcon(MacIcons.PLUS);
		addButton.setContentAreaFilled(false);
		addButton.setBorderPainted(false);
		
		buttonBar.add(addButton);
		buttonBar.add(Box.createHorizontalStrut(2));
		buttonBar.add(new callera.sw.util.comp.HorizontalStrut());
		buttonBar.add(Box.createHorizontalStrut(2));
		buttonBar.add(removeButton);
		buttonBar.add(new callera.sw.util.comp.HorizontalStrut());

		this.buttonBar = buttonBar;
		
		return buttonBar;
	}
	private void initTable()
	{
		// JIDE's default converter, renderer and editor registries are initialised before the
		// SortableTable is created.
		ObjectConverterManager.initDefaultConverter();
		CellRendererManager.initDefaultRenderer();
		CellEditorManager.initDefaultEditor();

		table = new SortableTable();
		table.getTableHeader().setDefaultRenderer(new ITunesTableHeaderRenderer(table));
		table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		table.setBackground(Theme.BG_COLOR);
		table.setForeground(Theme.TEXT_COLOR);
		table.setRowHeight(22);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setShowGrid(false);
		table.setIntercellSpacing(new Dimension(0, 0));
		table.getSelectionModel().addListSelectionListener(this);

		// The model starts with no rows and resetTableModel fills it at once; the column settings
		// below can index columns 0 to 2 because getColumnCount returns 3.
		atlasModel = new AtlasModel(null);
		table.setModel(atlasModel);
		resetTableModel();

		table.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 0, Theme.BORDER_COLOR));
		
		// The header is hidden by giving it zero size and making it invisible.
		table.getTableHeader().setPreferredSize(new Dimension(0, 0));
		table.getTableHeader().setMinimumSize(new Dimension(0, 0));
		table.getTableHeader().setMaximumSize(new Dimension(0, 0));
		table.getTableHeader().setVisible(false);
		
		// The id column is fixed at 20 pixels and usage is capped at 50, so the name column takes
		// the remaining width.
		table.getColumnModel().getColumn(0).setMaxWidth( 20);
		table.getColumnModel().getColumn(1).setPreferredWidth(100);
		table.getColumnModel().getColumn(2).setMaxWidth(50);
		table.getColumnModel().getColumn(0).setMinWidth(20);
		table.getColumnModel().getColumn(1).setMinWidth(20);
		table.getColumnModel().getColumn(2).setMinWidth(20);
		table.getColumnModel().setColumnMargin(0);

		table.getColumnModel().getColumn(0).setResizable(false);
		table.getColumnModel().getColumn(1).setResizable(false);
		table.getColumnModel().getColumn(2).setResizable(false);
		
		DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
		centerRenderer.setHorizontalAlignment(JLabel.CENTER);
		centerRenderer.setForeground(Color.LIGHT_GRAY);
		table.getColumnModel().getColumn(0).setCellRenderer(centerRenderer);
		
		// Returns a fresh white-text label for each cell and copies the background of the default
		// component; the label is opaque only when selected, so unselected rows show the table
		// background.
		DefaultTableCellRenderer textRenderer = new DefaultTableCellRenderer()
		{
			@Override
			public Component getTableCellRendererComponent (JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
			{
				Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				String atlasName = (String) value;
				JLabel atlasLabel = new JLabel(atlasName);
				atlasLabel.setFont(Fonts.getPlainFont());
				atlasLabel.setOpaque(true);
				atlasLabel.setBackground(component.getBackground());
				
				if(!isSelected)
				{
					atlasLabel.setOpaque(false);
				}
				
				atlasLabel.setForeground(Color.WHITE);
				
				return atlasLabel;
			}
		};
		
		table.getColumnModel().getColumn(1).setCellRenderer(textRenderer);
		// Editor for String-class columns; only column 1 is actually editable, per
		// AtlasRow.isEditable.
		table.setDefaultEditor(String.class, new DefaultCellEditor(new JTextField())
		{
			private String oldValue;

			@Override
			public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
			{
				// Remembers the name at edit start so verifyText can accept the atlas keeping its
				// own name.
				oldValue = (String) value;
				return super.getTableCellEditorComponent(table, value, isSelected, row, column);
			}

			@Override
			public boolean stopCellEditing()
			{
				JTextField tf = (JTextField) getComponent();
				// Returning false keeps the editor open on a rejected name; an accepted name is
				// trimmed before it is committed.
				if (!verifyText(tf.getText()))
					return false;
				tf.setText(tf.getText().trim());

				return super.stopCellEditing();
			}

			// Accepts a non-empty name that is unchanged or not used by another atlas.
			public boolean verifyText(String text)
			{
				if (text != null)
					text = text.trim();
				// For example, editing "Forest" to " Forest " trims to "Forest", which equals
				// oldValue and is accepted; a blank text or the name of another atlas is rejected.
				boolean result = (text != null && !text.isEmpty()) && (oldValue.equals(text) || !parentEditor.getAtlasNames().contains(text));

				return result;
			}
		});
		
		table.getColumnModel().getColumn(2).setCellRenderer(textRenderer);
		
		// Backspace and Delete trigger the remove action while the table has focus.
		table.registerKeyboardAction(deleteAction, KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), JComponent.WHEN_FOCUSED);
		table.registerKeyboardAction(deleteAction, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), JComponent.WHEN_FOCUSED);
	}

	private void resetTableModel()
	{
		ArrayList<AtlasRow> atlasList = new ArrayList<AtlasRow>();
		// Copies the game's atlas map values and sorts them by Atlas's natural ordering, so table
		// row i shows the i-th atlas in that order.
		ArrayList<Atlas> atlases = new ArrayList<Atlas>(Game.getGame().atlases.values());

		Collections.sort(atlases);

		for (int i = 0; i < atlases.size(); i++)
		{
			AtlasRow row = new AtlasRow(atlases.get(i));
			atlasList.add(row);
		}

		rowList = atlasList;
		atlasModel.setOriginalRows(rowList);
	}

	public void refresh()
	{
		// Unlike the constructor's border, this one also draws a right edge.
		setBorder(BorderFactory.createMatteBorder(0, 1, 0, 1, Theme.BORDER_COLOR));
		// Each call removes all children and re-adds the bar and a new scroll pane around the same
		// table.
		removeAll();
		add(buttonBar, BorderLayout.NORTH);
		
		JScrollPane scroller = UI.createScrollPane(table);
		scroller.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 0, Theme.BORDER_COLOR));
		scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		scroller.getViewport().setOpaque(true);
		scroller.getViewport().setBackground(Theme.BG_COLOR);
		add(scroller, BorderLayout.CENTER);
		
		// The selection is read before the model reset, both as a row index and as an atlas id.
		int selectedRow = table.getSelectedRow();
		int currentAtlas = getSelectedValue();
		resetTableModel();

		// In single-selection mode only the second index of setSelectionInterval is selected, so
		// the same row index is reselected, clamped to the last row. For example, with row 4
		// selected and only 4 rows left, row 3 is selected.
		if (selectedRow != -1)
		{
			if (selectedRow < rowList.size())
			{
				table.getSelectionModel().setSelectionInterval(0, selectedRow);
			}
			else
			{
				table.getSelectionModel().setSelectionInterval(0, rowList.size() - 1);
			}
		}

		// One new AtlasEditor is built per atlas id in the game, replacing all previous editors.
		parentEditor.getEditors().clear();

		for (Integer i : Game.getGame().getAtlases().keySet())
		{
			parentEditor.getEditors().put(i, new AtlasEditor(parentEditor, i));
		}

		// When nothing was selected or the selected atlas no longer exists, the atlas in the
		// newly selected row is shown, or atlas 0 if no row is selected.
		if (currentAtlas == -1 || !Game.getGame().getAtlases().containsKey(currentAtlas))
		{
			currentAtlas = getSelectedValue() != -1 ? getSelectedValue() : 0;
		}

		// The switch comes after the editors map is rebuilt, so it reaches the new editor
		// instances.
		parentEditor.switchEditor(currentAtlas);
		
		revalidate();
		repaint();
	}

	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		// Events with no selected row, such as a cleared selection, are ignored.
		if (table.getSelectedRow() == -1)
		{
			return;
		}

		Atlas atlas = rowList.get(table.getSelectedRow()).getAtlas();
		parentEditor.switchEditor(atlas.getAtlasID());
	}

	/**
	 * Returns the atlas id of the selected row, or -1 when no row is selected.
	 */
	public int getSelectedValue()
	{
		if (table.getSelectedRow() == -1)
		{
			return -1;
		}

		return rowList.get(table.getSelectedRow()).getAtlas().getAtlasID();
	}

	/**
	 * After this the panel cannot be refreshed or queried, since table and rowList are null.
	 */
	public void close()
	{
		removeAll();
		table.getSelectionModel().removeListSelectionListener(this);
		rowList.clear();

		table = null;
		atlasModel = null;
		rowList = null;
		parentEditor = null;
		newAction = null;
		deleteAction = null;
	}

	/**
	 * The column classes route columns 1 and 2 to the String editor registered in initTable and
	 * column 0 to an Integer one.
	 */
	private final static class AtlasModel extends TreeTableModel<AtlasRow>
	{
		public AtlasModel(ArrayList<AtlasRow> rows)
		{
			super(rows);
		}

		@Override
		public Class<?> getColumnClass(int columnIndex)
		{
			switch (columnIndex)
			{
				case 0:
					return Integer.class;
				case 1:
					return String.class;
				case 2:
					return String.class;
				default:
					return super.getColumnClass(columnIndex);
			}
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			// Editability is decided by the row, which allows only the name column.
			return (getRowAt(rowIndex)).isEditable(columnIndex);
		}

		@Override
		public int getColumnCount()
		{
			return 3;
		}
	}

	/**
	 * Inner, non-static class, so setValueAt can reach the enclosing panel's parentEditor.
	 */
	private final class AtlasRow extends AbstractRow implements Comparable<AtlasRow>
	{
		private final Atlas atlas;

		public AtlasRow(Atlas atlas)
		{
			super();
			this.atlas = atlas;
		}

		public Object getValueAt(int columnIndex)
		{
			switch (columnIndex)
			{
				case 0:
					return atlas.getAtlasID();
				case 1:
					return atlas.getName();
				case 2:
					return AtlasPage.formatMemory(atlas.getSpaceUsage(false));
				default:
					return null;
			}
		}

		/**
		 * Only column 1 writes to the atlas, but every call refreshes that atlas's editor and the
		 * parent's list of names, which verifyText later checks against.
		 */
		public void setValueAt(Object value, int column)
		{
			switch (column)
			{
				case 1:
					atlas.setName((String) value);
					break;
			}

			parentEditor.getEditors().get(atlas.getAtlasID()).refresh();
			parentEditor.refreshAtlasNames();
		}

		public boolean isEditable(int column)
		{
			return column == 1;
		}

		public Atlas getAtlas()
		{
			return atlas;
		}

		@Override
		public int compareTo(AtlasRow row)
		{
			// Every pair of rows compares equal; the displayed order comes from the atlas sort in
			// resetTableModel.
			return 0;
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if(e.getSource() == newAction)
		{
			parentEditor.addAtlas();
		}
		else if(e.getSource() == deleteAction)
		{
			// Removes the atlas whose id is selected, passing -1 when no row is selected.
			parentEditor.removeAtlas(getSelectedValue());
		}
	}
	
	@Override
	public boolean requestFocusInWindow()
	{
		// Focus is passed to the table so that the WHEN_FOCUSED Delete and Backspace bindings take
		// effect.
		return table.requestFocusInWindow();
	}
}
