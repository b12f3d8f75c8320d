/*
 * Shows the variables of one snippet in a single-selection tree table, with an editor for the
 * selected variable below it, and handles adding, removing and reordering those variables. The
 * owner installs a snippet and its row model with switchTo(ISnippet, VariablesModel); until then
 * there is no model, and the add, remove, up and down handlers all depend on it. Each selection
 * change goes through RowListener, which rebuilds the lower editor and re-enables the actions.
 * Shared actions are copied per pane, and actionPerformed dispatches on their localized command
 * text. Each add, remove or move rewrites every variable's order to match its row position. The
 * optional SnippetDesigner enables undo markers, the right-click getter/setter popup and the
 * thinner borders.
 */
package callera.sw.editors.snippet.vars;

import com.explodingpixels.macwidgets.MacFontUtils;
import com.jidesoft.converter.ObjectConverterManager;
import com.jidesoft.grid.CellEditorManager;
import com.jidesoft.grid.CellRendererManager;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.swing.JideSplitPane;
import com.jidesoft.swing.TableSearchable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.undo.AbstractUndoableEdit;

import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.IVariable;
import callera.sw.SW;
import callera.sw.actions.Actions;
import callera.sw.actions.SAction;
import callera.sw.app.TaskManager;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.editors.snippet.designer.Definition;
import callera.sw.editors.snippet.designer.Definitions;
import callera.sw.editors.snippet.designer.SnippetDesigner;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.HTML;
import callera.sw.util.UI;
import callera.sw.util.Util;
import com.explodingpixels.macwidgets.ITunesTableHeaderRenderer;

@SuppressWarnings("serial")
public final class VariablePane extends JideSplitPane implements ActionListener, MouseListener
{
	private static final LanguagePack lang = LanguagePack.get();
	
	/* --- Model & Selection Reference --- */
	
	private ISnippet currSnippet;
	private SnippetDesigner designer;
	/**
	 * Row model of the installed snippet, replaced on each switchTo; row indices here match table
	 * indices because sorting is turned off.
	 */
	private VariablesModel<VariableRow> currModel;
	private CalleraDoc doc;
	
	/* --- Components --- */
	
	private JPanel editPane;
	/**
	 * Editor currently in editPane; stays pointing at the last editor when a label or nothing is
	 * shown instead.
	 */
	private EditVariablePane currPane;
	
	private TreeTable table;
	
	/* --- Actions --- */
	
	private final SAction newAction;
	private final SAction deleteAction;
	private final SAction upAction;
	private final SAction downAction;
	private final SAction editAction;
	
	/* --- Undo/Redo --- */
	
	private final static class AddVariable extends AbstractUndoableEdit
	{
		/**
		 * Marker committed to the designer's undo manager on each add; it reports that it can be
		 * neither undone nor redone.
		 */
		@Override
		public boolean canUndo()
		{
			return false;
		}
		
		@Override
		public boolean canRedo()
		{
			return false;
		}
	}
	
	/**
	 * Static, so it is shared by every pane: set to the variable just deleted, or null when a
	 * delete prompt is declined.
	 */
	private static IVariable lastRemovedVariable = null;
	public static IVariable getLastRemovedVariable() {return lastRemovedVariable;}
	private static final class RemoveVariable extends AbstractUndoableEdit
	{
		@Override
		public boolean canUndo()
		{
			return false;
		}
		
		@Override
		public boolean canRedo()
		{
			return false;
		}
	}
	
	/* --- Events --- */
	
	public VariablePane(CalleraDoc doc)
	{
		this(doc, null);
	}
	
	/**
	 * Split pane with the variable table on top and the editor for the
	 * selected variable below it.
	 */
	public VariablePane(CalleraDoc doc, SnippetDesigner designer)
	{
		this.doc = doc;
		this.designer = designer;
		
		// Copies are taken so this pane's listeners and enabled states stay separate from other
		// users of the shared actions.
		newAction = Actions.getAction("sb.var.add").getCopy();
		deleteAction = Actions.getAction("sb.var.remove").getCopy();
		editAction = Actions.getAction("sb.var.default").getCopy();
		
		newAction.setListener(this);
		deleteAction.setListener(this);
		editAction.setListener(this);
		
		upAction = Actions.getAction("sb.var.up").getCopy();
		downAction = Actions.getAction("sb.var.down").getCopy();
		
		upAction.setListener(this);
		downAction.setListener(this);
		
		init();
	}
	
	public JPanel getParentDocumentPanel()
	{
		// Returns null if the document, its resource editor or that editor's component is missing;
		// otherwise the component is cast to JPanel.
		if(doc == null || doc.getResourceEditor() == null || doc.getResourceEditor().getEditorComponent() == null)
		{
			return null;
		}
		
		return (JPanel) doc.getResourceEditor().getEditorComponent();
	}
	
	public void updateCurrPane()
	{
		if(currPane != null)
		{
			currPane.refresh();
		}
	}
	
	public void updateTable()
	{
		// Repaints only the selected row.
		currModel.fireTableRowsUpdated(table.getSelectedRow(), table.getSelectedRow());
	}
	
	public void markAsDirty() 
	{
		doc.markAsDirty();
	}
	
	public void selectFirst()
	{
		if(currModel != null)
		{
			if(currModel.getRowCount() > 0)
			{
				// The else-if below is reached only with zero rows, so an empty model clears the
				// editor.
				table.setSelectedRow(table.getRowAt(0));
			}
			
			else if(currModel.getRowCount() == 0)
			{
				switchTo(null);
			}
		}
	}
	
	public void selectFirstIfNoneExist()
	{
		if(table.getSelectedRow() == -1 && currModel.getRowCount() > 0)
		{
			table.setSelectedRow(table.getRowAt(0));
		}
	}
	
	public void selectLast()
	{
		if(currModel.getRowCount() > 0)
		{
			table.setSelectedRow(table.getRowAt(currModel.getRowCount() - 1));
		}	
	}
	
	public void selectRowOrPrevious(int row)
	{
		// Example: after deleting row 2 of 3, two rows remain, so 2 > 2 fails and row 1 is
		// selected; after deleting row 0 of 3, row 0 (the former row 1) is selected.
		if(currModel.getRowCount() > row)
		{
			table.setSelectedRow(table.getRowAt(row));
		}
		
		else if(currModel.getRowCount() > 0)
		{
			table.setSelectedRow(table.getRowAt(row - 1));
		}
		
		else
		{
			switchTo(null);
		}
	}

	public static VariablesModel<VariableRow> createTableModel(VariablePane pane, ISnippet s)
	{	
		ArrayList<VariableRow> list = new ArrayList<VariableRow>();
	
		// Rows follow the order given by Util.sortBackward over the snippet's variables; the model
		// keeps that list order.
		for(IVariable v : Util.sortBackward(s.getVariables().values()))
		{
			list.add(new VariableRow(pane, s, v));
		}
		
		return new VariablesModel<VariableRow>(list);
	}	
	
	public void sort()
	{
	}
	
	public void switchTo(ISnippet s, VariablesModel<VariableRow> newModel)
	{
		// A null model becomes an empty one, so the table never holds a null model.
		if(newModel == null)
		{
			newModel = new VariablesModel<VariableRow>(new ArrayList<VariableRow>());
		}
		
		currModel = newModel;
		currSnippet = s;
	
		table.setModel(currModel);
		// Sorting is turned off so that table positions match model positions, which the move and
		// order logic depend on.
		table.setSortable(false);
		registerRenderers();
		// Selecting the last row fires RowListener, which shows that variable's editor.
		selectLast();
		
		refreshActions();
	}
	
	private static final TableCellRenderer LAYER_ROW_RENDERER = new VariableRowCellRenderer();
	
	//Access Columns and set size and renderers
	private void registerRenderers()
	{
		table.getColumnModel().getColumn(0).setPreferredWidth(120);
		table.getColumnModel().getColumn(1).setPreferredWidth(80);
		// Preferred widths in pixels for name, second and third columns.
		table.getColumnModel().getColumn(2).setPreferredWidth(35);
		
		table.getColumnModel().getColumn(0).setCellRenderer(LAYER_ROW_RENDERER);
		
		if(currSnippet.isAttachedEvent())
		{
			// For attached-event snippets the third column is hidden. The minimum is set to 0
			// first because TableColumn never lets the maximum drop below the minimum, so the
			// maximum would otherwise stay at the default minimum.
			table.getColumnModel().getColumn(2).setMinWidth(0);
			table.getColumnModel().getColumn(2).setMaxWidth(0);
			table.getColumnModel().getColumn(2).setPreferredWidth(0);
		}
	}
	
	private void init()
	{
		// JIDE's default converters, renderers and editors are registered before the TreeTable is
		// built so that its cells can use them.
		ObjectConverterManager.initDefaultConverter();
		CellRendererManager.initDefaultRenderer();
		CellEditorManager.initDefaultEditor();
		
		table = new TreeTable();
		
		table.getTableHeader().setReorderingAllowed(false);
		table.getTableHeader().setDefaultRenderer(new ITunesTableHeaderRenderer(table));
		table.setBackground(Theme.LIGHT_BG_COLOR);
		table.setForeground(Theme.TEXT_COLOR);
		table.setFont(MacFontUtils.ITUNES_FONT);
		// Sorting is only on until switchTo installs a model and turns it off.
		table.setSortable(true);
		table.setExpandAllAllowed(false);
		table.setRowHeight(18);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setShowTreeLines(false);
		table.setShowGrid(false);
		table.setIntercellSpacing(new Dimension(0, 0));
		table.setSelectRowWhenToggling(false);
		table.getSelectionModel().addListSelectionListener(new RowListener());
		table.setBorder(BorderFactory.createEmptyBorder());
		table.getTableHeader().setVisible(true);
		table.addMouseListener(this);
		
		//Search rows by variable name
		TableSearchable s = new TableSearchable(table)
		{
			@Override
			protected String convertElementToString(Object item)
			{
				// Type-ahead search matches rows by variable name in column 0.
				if(item instanceof VariableRow)
				{
					return ((VariableRow) item).getVariable().getName();
				}

				return super.convertElementToString(item);
			}
		};
		
		s.setMainIndex(0);
		
		JScrollPane scrollPane = UI.createScrollPane(table);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.getViewport().setBackground(Theme.LIGHT_BG_COLOR);
		scrollPane.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.BORDER_COLOR));
		
		// Without a designer the pane stands alone, so the table gets a border on all four sides
		// instead of only the bottom.
		if(designer == null)
		{
			scrollPane.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Theme.BORDER_COLOR));
		}
		
		removeAll();
		
		editPane = new JPanel();
		editPane.setLayout(new BorderLayout());
		editPane.setBackground(Theme.LIGHT_BG_COLOR2);
		
		setBackground(Theme.LIGHT_BG_COLOR);
		// Orientation 0 stacks the table above editPane.
		setOrientation(0);
		setDividerSize(3);
		addPane(scrollPane);
		addPane(editPane);
		
		refreshActions();
	}
	
	public void close()
	{
		designer = null;
		doc = null;
		currPane = null;
		
		// Removing this pane as listener keeps the copied actions from calling into a closed pane.
		newAction.removeListener(this);
		deleteAction.removeListener(this);
		editAction.removeListener(this);
		upAction.removeListener(this);
		downAction.removeListener(this);
	}
	
	public void switchTo(IVariable v)
	{
		if(v == null)
		{
			editPane.removeAll();
			editPane.revalidate();
			editPane.repaint();
		}
		
		else
		{
			/* Disable editing of the 'actor' variable */
			if (isForbiddenSelected())
			{
				showLabel(lang.get("sb.var.forbidden"));
			}
			else
			{
				editPane.removeAll();
				editPane.add((currPane = new EditVariablePane(this, v, currSnippet)), BorderLayout.CENTER);
				
				editPane.revalidate();
				editPane.repaint();
			}
		}
	}
	
	private void showLabel(String s)
	{
		JLabel l = new JLabel(HTML.wrap(s));
		l.setForeground(Theme.TEXT_COLOR);
		// Width 1 lets the border layout stretch the label; height 250 gives the message room.
		l.setPreferredSize(new Dimension(1, 250));
		l.setHorizontalAlignment(JLabel.CENTER);
		l.setHorizontalTextPosition(JLabel.CENTER);
		l.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.BORDER_COLOR));

		if(designer == null)
		{
			l.setBorder(BorderFactory.createMatteBorder(1, 1, 0, 1, Theme.BORDER_COLOR));
		}
	
		editPane.removeAll();
		editPane.add(l, BorderLayout.CENTER);
		editPane.revalidate();
		editPane.repaint();
	}

	public SAction getDeleteAction()
	{
		return deleteAction;
	}
	
	//Return rename(default) action
	public SAction getRenameAction()
	{
		return editAction;
	}
	
	public SAction getUpAction()
	{
		return upAction;
	}
	
	public SAction getDownAction()
	{
		return downAction;
	}
	
	//Refresh available Actions
	public void refreshActions()
	{
		if(currSnippet == null)
		{
			newAction.setEnabled(false);
			editAction.setEnabled(false);
			deleteAction.setEnabled(false);
		}
		
		else
		{
			newAction.setEnabled(true);
			
		}
		
		// With no rows or no selection, delete, up and down are off, and rename is on only when a
		// row is still selected.
		if(getRowCount() < 1 || table.getSelectedRow() == -1)
		{
			deleteAction.setEnabled(false);
			editAction.setEnabled(table.getSelectedRow() != -1);
			
			upAction.setEnabled(false);
			downAction.setEnabled(false);
		}
		
		else
		{
			// Example: with 3 rows and row 2 selected, up is enabled and down is disabled because
			// 2 equals 3 - 1.
			upAction.setEnabled(table.getSelectedRow() != 0);
			downAction.setEnabled(table.getSelectedRow() != table.getModel().getRowCount() - 1);
			
			/* If forbidden variable selected, set enabled to false */
			if(isForbiddenSelected())
			{
				deleteAction.setEnabled(false);
				editAction.setEnabled(false);
			}
			else
			{
				deleteAction.setEnabled(true);
				editAction.setEnabled(true);
			}
		}
	}
	
	/* Checks for the 'actor' variable of an actor snippet */
	private boolean isForbiddenSelected()
	{
		int row = table.getSelectedRow();
		// Column 0 holds the IVariable itself. Call only with a row selected.
		String varName = ((IVariable) table.getModel().getValueAt(row, 0)).getName();
		if (varName != null && currSnippet.isActor() && varName.equals("actor"))
		{
			return true;
		}
		return false;
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{		
		// Commands are compared with localized text, so the action names must match the language
		// pack's strings for these keys.
		if(e.getActionCommand().equals(lang.get("sb.var.add")))
		{
			addVar();
		}
		
		else if(e.getActionCommand().equals(lang.get("sb.var.remove")))
		{
			removeVar();
		}
		
		else if(e.getActionCommand().equals(lang.get("sb.var.up")))
		{
			upVar();
		}
		
		else if(e.getActionCommand().equals(lang.get("sb.var.down")))
		{
			downVar();
		}
	}
	
	public void refreshOrder()
	{
		int counter = 0;
		
		// Rewrites every order from row position, e.g. after moving row 2 up in rows A,B,C the
		// rows are A,C,B and get orders 0,1,2.
		for(Object r : currModel.getRows())
		{
			VariableRow row = (VariableRow) r;
			row.getVariable().setOrder(counter);
			counter++;
		}
	}
	
	public void upLayerAction(int row)
	{
		Row r = table.getRowAt(row);
		
		if(r != null)
		{
			currModel.moveUpRow((VariableRow) r);
			// Selection follows the moved row to its new index.
			table.setSelectedRow(table.getRowAt(row - 1));
		}
		
		// Actions are refreshed after the move, so up and down match the new position.
		refreshActions();
		refreshOrder();
	}
	
	public void downLayerAction(int row)
	{
		Row r = table.getRowAt(row);
		
		if(r != null)
		{
			currModel.moveDownRow((VariableRow) r);
			table.setSelectedRow(table.getRowAt(row + 1));
		}
		
		refreshActions();
		refreshOrder();
	}
	
	public void upVar()
	{
		int currRow = table.getSelectedRow();
		upLayerAction(currRow);
	}
	
	public void downVar()
	{
		int currRow = table.getSelectedRow();
		downLayerAction(currRow);
	}
	
	public void addVar()
	{		
		addVar(null);
	}
	
	public void addVar(AttributeType type)
	{
		// TaskManager is told before and after the modal dialog, and the result is read only once
		// the dialog has closed.
		TaskManager.preShowDialog();
		int result = AddVariableDialog.showAddDialog(SW.get(), currSnippet, type);
		TaskManager.postShowDialog();
		
		// Result 0 means confirmed; the dialog's last created variable must also be present.
		if(result == 0 && AddVariableDialog.getLastCreatedVariable() != null)
		{
			/* --- Add undo --- */
			
			if(designer != null)
			{
				AddVariable edit = new AddVariable();
				designer.getUndoManager().commitEdit(edit);
			}
			
			VariableRow r = new VariableRow(this, currSnippet, AddVariableDialog.getLastCreatedVariable());
			
			int currRow = table.getSelectedRow();
			// The new row goes in at the selected index, which is -1 when nothing is selected.
			currModel.addRow(currRow, r);
			table.setSelectedRow(r);
			refreshOrder();
		}
	}
	
	public void addVarRow(IVariable v)
	{
		VariableRow r = new VariableRow(this, currSnippet, v);
		// Unlike addVar, appends without a dialog or undo marker.
		currModel.addRow(r);
		table.setSelectedRow(r);
		refreshOrder();
	}
	
	public IVariable getSelectedVar()
	{
		// Only valid while a row is selected.
		return (IVariable) table.getModel().getValueAt(table.getSelectedRow(), 0);
	}
	
	public void removeVar()
	{
		if(UI.showYesNoPrompt(lang.get("globals.confirmdelete", new String[]{getSelectedVar().getName()}), 
				"", 
				lang.get("globals.remove"), 
				lang.get("globals.noremove")) == UI.Choice.YES)
		{
			/* --- Add undo --- */
			
			if(designer != null)
			{
				RemoveVariable edit = new RemoveVariable();
				designer.getUndoManager().commitEdit(edit);
			}
			
			int row = table.getSelectedRow();
			IVariable var = (IVariable) table.getModel().getValueAt(row, 0);
			
			//Record what was removed.
			lastRemovedVariable = var;
			
			// Looks up the map key by name; the loop keeps the last match, and 0 stays the key if
			// no name matches.
			int toRemove = 0;
			for(IVariable v : currSnippet.getVariables().values())
			{
				if(v.getName().equals(var.getName()))
				{
					toRemove = v.getID();
				}
			}
			
			// The designer's getter and setter blocks for the variable are removed before the
			// variable leaves the snippet.
			SnippetDesigner.removeVarGetter(currSnippet, var);
			SnippetDesigner.removeVarSetter(currSnippet, var);
			
			// Boxing to Integer makes this remove by map key.
			currSnippet.getVariables().remove(Integer.valueOf(toRemove));
			
			// The row is removed before the next row is chosen, so selectRowOrPrevious sees the
			// new row count.
			currModel.removeRow(row);
			selectRowOrPrevious(row);
		}
		
		else
		{
			lastRemovedVariable = null;
		}
	}
	
	public int getRowCount()
	{
		return table.getRowCount();
	}
	
	public void selectVariableByID(int varID)
	{
		// Linear scan; selects the first row with a matching ID and does nothing if none matches.
		for(int i = 0; i < table.getRowCount(); i++)
		{
			VariableRow row = ((VariableRow) table.getRowAt(i));
			if(row.getVariable().getID() == varID)
			{
				table.setSelectedRow(row);
				return;
			}
		}
	}
	
	public void selectVariable(String varName)
	{
		for(int i = 0; i < table.getRowCount(); i++)
		{
			VariableRow row = ((VariableRow) table.getRowAt(i));
			if(row.getVariable().getName().equals(varName))
			{
				table.setSelectedRow(row);
				return;
			}
		}
	}
	
	private class RowListener implements ListSelectionListener
	{
		@Override
		public void valueChanged(ListSelectionEvent e)
		{
			// Waits until the selection stops changing so that the editor is rebuilt only once.
			if(e.getValueIsAdjusting())
			{
				return;
			}
			
			// With no selection, getRowAt(-1) gives no row, so the editor stays as it is and only
			// actions are refreshed.
			VariableRow row = (VariableRow) table.getRowAt(table.getSelectedRow());
			
			if(row != null)
			{
				switchTo(row.getVariable());
			}
			
			refreshActions();
		}
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		int selectedRow = table.getSelectedRow();
		
		// Button 3 or the platform popup trigger opens the menu, only when a designer is present.
		// It acts on the current selection, not on the row under the pointer.
		if(designer != null && selectedRow != -1 && (e.getButton() == 3 || e.isPopupTrigger()))
		{
			VariableRow row = (VariableRow) table.getRowAt(selectedRow);
			int snippetID = designer.getModel().getID();
			
			IVariable var = row.getVariable();
			// The palette's getter and setter definitions are found by snippet ID and the
			// designer's tag for this variable.
			Definition get = Definitions.get().getVariableGetBlocks(snippetID).get(designer.getVarGetterTag(var));
			Definition set = Definitions.get().getVariableSetBlocks(snippetID).get(designer.getVarSetterTag(var));
			
			JPopupMenu popupMenu = new JPopupMenu();
			final JMenuItem findGetter = new JMenuItem(lang.get("block.act.find.get"));
			final JMenuItem findSetter = new JMenuItem(lang.get("block.act.find.set"));

			findGetter.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Highlights the definition in the palette, then switches to the palette tab
					// so it can be seen.
					designer.highlightInPalette(get);
					designer.showPaletteTab();
				}
			});
			
			findSetter.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					designer.highlightInPalette(set);
					designer.showPaletteTab();
				}
			});
			
			popupMenu.add(findGetter);
			popupMenu.add(findSetter);
			table.add(popupMenu);
			
			popupMenu.show(table, e.getX(), e.getY());
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {}
	@Override
	public void mouseEntered(MouseEvent e) {}
	@Override
	public void mouseExited(MouseEvent e) {}
	@Override
	public void mouseClicked(MouseEvent e) {}
}
