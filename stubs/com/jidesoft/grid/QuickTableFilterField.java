/*
 * A small stand-in for JIDE's commercial QuickTableFilterField, which no registry serves.
 * Written from its callers in this program; the text field comes from jide-oss's
 * LabeledTextField, the typing and pattern from FilterTextField.
 */
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import com.jidesoft.FilterTextField;

/**
 * A text field that filters a table model: the display table model shows only the rows where
 * one of the chosen columns contains the typed text, ignoring case.
 */
public class QuickTableFilterField extends FilterTextField
{
	private final DisplayModel displayModel = new DisplayModel();
	private TableModel tableModel;
	private int[] columnIndices;
	private Pattern pattern;

	@Override
	protected void applyFilter(Pattern pattern)
	{
		this.pattern = pattern;
		displayModel.refilter();
	}

	/**
	 * The model to filter.
	 */
	public void setTableModel(TableModel tableModel)
	{
		if(this.tableModel != null)
		{
			this.tableModel.removeTableModelListener(displayModel);
		}

		this.tableModel = tableModel;
		tableModel.addTableModelListener(displayModel);
		displayModel.rows = displayModel.matching();
		displayModel.fireTableStructureChanged();
	}

	/**
	 * The filtered view of the table model.
	 */
	public TableModel getDisplayTableModel()
	{
		return displayModel;
	}

	/**
	 * The columns the text is looked for in (all columns when never set).
	 */
	public void setColumnIndices(int[] columnIndices)
	{
		this.columnIndices = columnIndices;
		displayModel.refilter();
	}

	private boolean matches(int row)
	{
		if(pattern == null)
		{
			return true;
		}

		int n = columnIndices == null ? tableModel.getColumnCount() : columnIndices.length;

		for(int i = 0; i < n; i++)
		{
			Object value = tableModel.getValueAt(row, columnIndices == null ? i : columnIndices[i]);

			if(value != null && pattern.matcher(value.toString()).find())
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Shows the matching rows of the table model, in its order.
	 */
	private final class DisplayModel extends AbstractTableModel implements TableModelListener, TableModelWrapperUtils.RowWrapper
	{
		private int[] rows = new int[0];

		private int[] matching()
		{
			List<Integer> list = new ArrayList<Integer>();

			for(int i = 0; tableModel != null && i < tableModel.getRowCount(); i++)
			{
				if(matches(i))
				{
					list.add(i);
				}
			}

			int[] result = new int[list.size()];

			for(int i = 0; i < result.length; i++)
			{
				result[i] = list.get(i);
			}

			return result;
		}

		private void refilter()
		{
			rows = matching();
			fireTableDataChanged();
		}

		public void tableChanged(TableModelEvent e)
		{
			if(e.getFirstRow() == TableModelEvent.HEADER_ROW)
			{
				rows = matching();
				fireTableStructureChanged();
				return;
			}

			// A one-row update that keeps the row in or out of the filter is passed on as is.
			if(e.getType() == TableModelEvent.UPDATE && e.getFirstRow() == e.getLastRow())
			{
				int i = Arrays.binarySearch(rows, e.getFirstRow());

				if((i >= 0) == matches(e.getFirstRow()))
				{
					if(i >= 0)
					{
						fireTableRowsUpdated(i, i);
					}

					return;
				}
			}

			refilter();
		}

		public TableModel getActualModel()
		{
			return tableModel;
		}

		public int getActualRowAt(int row)
		{
			return rows[row];
		}

		public int getRowCount()
		{
			return rows.length;
		}

		public int getColumnCount()
		{
			return tableModel == null ? 0 : tableModel.getColumnCount();
		}

		@Override
		public String getColumnName(int column)
		{
			return tableModel.getColumnName(column);
		}

		@Override
		public Class<?> getColumnClass(int column)
		{
			return tableModel.getColumnClass(column);
		}

		@Override
		public boolean isCellEditable(int row, int column)
		{
			return tableModel.isCellEditable(rows[row], column);
		}

		public Object getValueAt(int row, int column)
		{
			return tableModel.getValueAt(rows[row], column);
		}

		@Override
		public void setValueAt(Object value, int row, int column)
		{
			tableModel.setValueAt(value, rows[row], column);
		}
	}
}
