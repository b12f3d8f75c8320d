/*
 * A small stand-in for JIDE's commercial TreeTable, which no registry serves.
 * Written from its callers in this program: the rows here have no children, so there is
 * nothing to expand and no tree lines to draw.
 */
package com.jidesoft.grid;

/**
 * A sortable table over a TreeTableModel that finds and selects rows by their Row object.
 */
public class TreeTable extends SortableTable
{
	/**
	 * The Row shown at the table row, or null if there is none.
	 */
	public Row getRowAt(int row)
	{
		if(row < 0 || row >= getRowCount())
		{
			return null;
		}

		SortableTableModel model = (SortableTableModel) getModel();
		return ((TreeTableModel<?>) model.getActualModel()).getRowAt(model.getActualRowAt(row));
	}

	/**
	 * Selects the row showing the given Row and scrolls to it.
	 */
	public void setSelectedRow(Row row)
	{
		for(int i = 0; i < getRowCount(); i++)
		{
			if(getRowAt(i) == row)
			{
				setRowSelectionInterval(i, i);
				scrollRectToVisible(getCellRect(i, 0, true));
				return;
			}
		}
	}

	public void setExpandAllAllowed(boolean allowed)
	{
	}

	public void setShowTreeLines(boolean show)
	{
	}

	public void setSelectRowWhenToggling(boolean select)
	{
	}
}
