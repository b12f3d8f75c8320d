/*
 * A small stand-in for JIDE's commercial TableModelWrapperUtils, which no registry serves.
 * Written from its callers in this program.
 */
package com.jidesoft.grid;

import javax.swing.table.TableModel;

/**
 * Row numbers through the sorting and filtering models that show another table model's rows.
 */
public final class TableModelWrapperUtils
{
	/**
	 * A table model that shows the rows of another.
	 */
	interface RowWrapper
	{
		TableModel getActualModel();

		int getActualRowAt(int row);
	}

	private TableModelWrapperUtils()
	{
	}

	/**
	 * The row of the innermost model that the model shows at the given row.
	 */
	public static int getActualRowAt(TableModel model, int row)
	{
		while(row != -1 && model instanceof RowWrapper)
		{
			row = ((RowWrapper) model).getActualRowAt(row);
			model = ((RowWrapper) model).getActualModel();
		}

		return row;
	}

	/**
	 * The row at which the model shows the given row of the innermost model, or -1 when it
	 * shows it nowhere.
	 */
	public static int getRowAt(TableModel model, int actualRow)
	{
		for(int row = 0; row < model.getRowCount(); row++)
		{
			if(getActualRowAt(model, row) == actualRow)
			{
				return row;
			}
		}

		return -1;
	}
}
