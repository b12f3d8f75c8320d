/*
 * A small stand-in for JIDE's commercial SortableTableModel, which no registry serves.
 * Written from its callers in this program.
 */
package com.jidesoft.grid;

import java.util.Arrays;
import java.util.Comparator;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Shows the rows of another table model sorted by one column, or in their own order while
 * unsorted.
 */
public class SortableTableModel extends AbstractTableModel implements TableModelListener, TableModelWrapperUtils.RowWrapper
{
	private final TableModel model;
	private int[] order;
	private int sortColumn = -1;
	private boolean ascending;

	public SortableTableModel(TableModel model)
	{
		this.model = model;
		model.addTableModelListener(this);
	}

	public TableModel getActualModel()
	{
		return model;
	}

	/**
	 * The row of the actual model shown at the given row.
	 */
	public int getActualRowAt(int row)
	{
		return order == null ? row : order[row];
	}

	/**
	 * Sorts by the column ascending, then descending, then not at all, on successive calls.
	 */
	void toggleSort(int column)
	{
		if(column != sortColumn)
		{
			sortColumn = column;
			ascending = true;
		}

		else if(ascending)
		{
			ascending = false;
		}

		else
		{
			sortColumn = -1;
		}

		sort();
		fireTableDataChanged();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void sort()
	{
		if(sortColumn < 0)
		{
			order = null;
			return;
		}

		Integer[] rows = new Integer[model.getRowCount()];

		for(int i = 0; i < rows.length; i++)
		{
			rows[i] = i;
		}

		// Values of one comparable class compare naturally, others by their text; nulls go first.
		Arrays.sort(rows, new Comparator<Integer>()
		{
			public int compare(Integer a, Integer b)
			{
				Object x = model.getValueAt(a, sortColumn);
				Object y = model.getValueAt(b, sortColumn);
				int c = x == null || y == null ? (x == null ? 0 : 1) - (y == null ? 0 : 1)
					: x instanceof Comparable && x.getClass() == y.getClass() ? ((Comparable) x).compareTo(y)
					: x.toString().compareToIgnoreCase(y.toString());
				return ascending ? c : -c;
			}
		});

		order = new int[rows.length];

		for(int i = 0; i < rows.length; i++)
		{
			order[i] = rows[i];
		}
	}

	public void tableChanged(TableModelEvent e)
	{
		if(e.getFirstRow() == TableModelEvent.HEADER_ROW)
		{
			sortColumn = -1;
			order = null;
			fireTableStructureChanged();
		}

		else if(order == null)
		{
			fireTableChanged(new TableModelEvent(this, e.getFirstRow(), e.getLastRow(), e.getColumn(), e.getType()));
		}

		else
		{
			sort();
			fireTableDataChanged();
		}
	}

	public int getRowCount()
	{
		return model.getRowCount();
	}

	public int getColumnCount()
	{
		return model.getColumnCount();
	}

	@Override
	public String getColumnName(int column)
	{
		return model.getColumnName(column);
	}

	@Override
	public Class<?> getColumnClass(int column)
	{
		return model.getColumnClass(column);
	}

	@Override
	public boolean isCellEditable(int row, int column)
	{
		return model.isCellEditable(getActualRowAt(row), column);
	}

	public Object getValueAt(int row, int column)
	{
		return model.getValueAt(getActualRowAt(row), column);
	}

	@Override
	public void setValueAt(Object value, int row, int column)
	{
		model.setValueAt(value, getActualRowAt(row), column);
	}
}
