/*
 * A small stand-in for JIDE's commercial SortableTable, which no registry serves.
 * Written from its callers in this program.
 */
package com.jidesoft.grid;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

/**
 * A table whose model is always a SortableTableModel; clicking a column header sorts by that
 * column ascending, then descending, then back to the model's order.
 */
public class SortableTable extends JTable
{
	private boolean sortable = true;

	public SortableTable()
	{
		getTableHeader().addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				int column = columnAtPoint(e.getPoint());

				if(sortable && column != -1 && SwingUtilities.isLeftMouseButton(e))
				{
					((SortableTableModel) getModel()).toggleSort(convertColumnIndexToModel(column));
				}
			}
		});
	}

	/**
	 * Shows the model through a SortableTableModel (unless it is one already).
	 */
	@Override
	public void setModel(TableModel model)
	{
		super.setModel(model instanceof SortableTableModel ? model : new SortableTableModel(model));
	}

	/**
	 * Whether clicking a header sorts.
	 */
	public void setSortable(boolean sortable)
	{
		this.sortable = sortable;
	}
}
