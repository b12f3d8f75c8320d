package callera.sw.editors.snippet.byob;

import com.jidesoft.grid.AbstractRow;

import callera.sw.data.CustomBlock;
import callera.sw.editors.snippet.designer.Definition;

/**
 * One blank (field) of a custom block: its name, type, and the token that places it in the
 * block's text.
 */
public class BlanksRow extends AbstractRow
{
	private int rowNum;
	private final CustomBlock block;

	public BlanksRow(int rowNum, CustomBlock block)
	{
		this.rowNum = rowNum;
		this.block = block;
	}

	public CustomBlock getBlock()
	{
		return block;
	}

	/**
	 * The index of the blank among the block's fields.
	 */
	public void setRowNum(int rowNum)
	{
		this.rowNum = rowNum;
	}

	@Override
	public Object getValueAt(int columnIndex)
	{
		Definition spec = block.getSpec();

		switch(columnIndex)
		{
			case 0:
				return spec.fieldNames[rowNum];
			case 1:
				return spec.fields[rowNum].getDisplayName();
			default:
				return "%" + rowNum;
		}
	}

	@Override
	public void setValueAt(Object value, int columnIndex)
	{
		if(columnIndex == 0 && !value.toString().trim().isEmpty())
		{
			block.getSpec().fieldNames[rowNum] = value.toString().trim();
		}
	}

	@Override
	public boolean isEditable(int columnIndex)
	{
		return columnIndex == 0;
	}
}
