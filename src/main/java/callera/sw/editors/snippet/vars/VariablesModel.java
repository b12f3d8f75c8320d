/*
 * Wraps a list of rows for a JIDE tree table with three columns, whose headers are looked up in
 * the language pack on each call; only column 2 reports Boolean. Rows move by swapping with a
 * neighbour.
 */
package callera.sw.editors.snippet.vars;

import java.util.Collections;
import java.util.List;

import com.jidesoft.grid.TreeTableModel;

import callera.sw.loc.LanguagePack;

/**
 * The table of a behaviour's attributes, in their order: name, type and hidden.
 */
@SuppressWarnings("serial")
public class VariablesModel<T extends VariableRow> extends TreeTableModel<T>
{
	private static final String[] COLUMNS = { "sb.var.header.name", "sb.var.header.type", "sb.var.hidden" };

	public VariablesModel(List<T> rows)
	{
		super(rows);
	}

	@Override
	public int getColumnCount()
	{
		return COLUMNS.length;
	}

	@Override
	public String getColumnName(int column)
	{
		return LanguagePack.get().get(COLUMNS[column]);
	}

	@Override
	public Class<?> getColumnClass(int column)
	{
		return column == 2 ? Boolean.class : Object.class;
	}

	public void moveUpRow(T row)
	{
		move(getRows().indexOf(row), -1);
	}

	public void moveDownRow(T row)
	{
		move(getRows().indexOf(row), 1);
	}

	/**
	 * Swaps row i with the row by steps away; a move past either end, such as up from row 0 (0 - 1
	 * = -1), does nothing.
	 */
	private void move(int i, int by)
	{
		if(i + by >= 0 && i + by < getRowCount())
		{
			Collections.swap(getRows(), i, i + by);
			// Fires from the lower index to the higher, such as rows 3 to 4 when row 4 moves up.
			fireTableRowsUpdated(Math.min(i, i + by), Math.max(i, i + by));
		}
	}
}
