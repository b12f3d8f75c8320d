/*
 * A small stand-in for JIDE's commercial TreeTableModel, which no registry serves.
 * Written from its callers in this program; its rows have no children here.
 */
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * A table model over a list of rows, each of which gives its own cell values. Subclasses give
 * the column count.
 */
public abstract class TreeTableModel<R extends Row> extends AbstractTableModel
{
	private List<R> rows;

	/**
	 * @param rows the rows, used as given (null for none)
	 */
	public TreeTableModel(List<R> rows)
	{
		this.rows = rows == null ? new ArrayList<R>() : rows;
	}

	public List<R> getOriginalRows()
	{
		return rows;
	}

	/**
	 * Replaces every row.
	 */
	public void setOriginalRows(List<R> rows)
	{
		this.rows = rows == null ? new ArrayList<R>() : rows;
		fireTableDataChanged();
	}

	/**
	 * The rows as shown, which here are the original rows.
	 */
	public List<R> getRows()
	{
		return rows;
	}

	public R getRowAt(int rowIndex)
	{
		return rows.get(rowIndex);
	}

	public void addRow(R row)
	{
		addRow(rows.size(), row);
	}

	/**
	 * Inserts the row at the index; an index outside the rows (such as -1) appends it.
	 */
	public void addRow(int rowIndex, R row)
	{
		if(rowIndex < 0 || rowIndex > rows.size())
		{
			rowIndex = rows.size();
		}

		rows.add(rowIndex, row);
		fireTableRowsInserted(rowIndex, rowIndex);
	}

	public void removeRow(int rowIndex)
	{
		rows.remove(rowIndex);
		fireTableRowsDeleted(rowIndex, rowIndex);
	}

	@Override
	public int getRowCount()
	{
		return rows.size();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		return rows.get(rowIndex).getValueAt(columnIndex);
	}

	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex)
	{
		rows.get(rowIndex).setValueAt(value, columnIndex);
		fireTableCellUpdated(rowIndex, columnIndex);
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		return rows.get(rowIndex).isEditable(columnIndex);
	}
}
