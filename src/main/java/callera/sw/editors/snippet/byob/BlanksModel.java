package callera.sw.editors.snippet.byob;

import java.util.List;

import com.jidesoft.grid.TreeTableModel;

import callera.sw.loc.LanguagePack;

/**
 * The table of a custom block's blanks: name, type, and the token for the block's text.
 */
@SuppressWarnings("serial")
public class BlanksModel<T extends BlanksRow> extends TreeTableModel<T>
{
	private static final String[] COLUMNS = { "sb.var.header.name", "sb.var.header.type", "byob.blank.token" };

	public BlanksModel(List<T> rows)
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
}
