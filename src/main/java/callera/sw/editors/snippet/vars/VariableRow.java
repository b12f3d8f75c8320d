package callera.sw.editors.snippet.vars;

import com.jidesoft.grid.AbstractRow;

import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.IVariable;

/**
 * One attribute of a behaviour in its table: the attribute, its type, and whether it is hidden
 * from the actors and scenes using the behaviour.
 */
public class VariableRow extends AbstractRow
{
	private final VariablePane pane;
	private final IVariable variable;

	public VariableRow(VariablePane pane, ISnippet snippet, IVariable variable)
	{
		this.pane = pane;
		this.variable = variable;
	}

	public IVariable getVariable()
	{
		return variable;
	}

	@Override
	public Object getValueAt(int columnIndex)
	{
		switch(columnIndex)
		{
			case 0:
				return variable;
			case 1:
				return variable.getType().getDisplayName();
			default:
				return variable.isHidden();
		}
	}

	@Override
	public void setValueAt(Object value, int columnIndex)
	{
		if(columnIndex == 2)
		{
			variable.setHidden((Boolean) value);
			pane.markAsDirty();
		}
	}

	@Override
	public boolean isEditable(int columnIndex)
	{
		return columnIndex == 2;
	}
}
