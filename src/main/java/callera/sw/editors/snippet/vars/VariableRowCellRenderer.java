/*
 * Renders a table cell holding an IVariable by its display name, with extra left padding; any
 * other value goes to the default renderer unchanged.
 */
package callera.sw.editors.snippet.vars;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import callera.core.engine.snippet.IVariable;

/**
 * Shows an attribute by its display name, set in from the edge.
 */
@SuppressWarnings("serial")
public class VariableRowCellRenderer extends DefaultTableCellRenderer
{
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focused, int row, int column)
	{
		Object shown = value instanceof IVariable ? ((IVariable) value).getDisplayName() : value;
		// The default renderer configures and returns itself, a JLabel, so the cast holds.
		JLabel l = (JLabel) super.getTableCellRendererComponent(table, shown, selected, focused, row, column);
		// Set after the call, since the default renderer sets its own border on each call; six
		// pixels on the left only.
		l.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 0));
		return l;
	}
}
