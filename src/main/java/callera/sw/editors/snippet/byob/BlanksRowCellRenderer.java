/*
 * Reuses the default table cell label, then sets the bold font and a six-pixel empty left border.
 * Selection and focus colours still come from the default renderer.
 */
package callera.sw.editors.snippet.byob;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import callera.sw.util.Fonts;

/**
 * Shows a blank's name in bold, set in from the edge.
 */
@SuppressWarnings("serial")
public class BlanksRowCellRenderer extends DefaultTableCellRenderer
{
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focused, int row, int column)
	{
		// The cast holds because DefaultTableCellRenderer is a JLabel and returns itself.
		JLabel l = (JLabel) super.getTableCellRendererComponent(table, value, selected, focused, row, column);
		l.setFont(Fonts.getBoldFont());
		l.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 0));
		return l;
	}
}
