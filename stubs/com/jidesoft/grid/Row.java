/*
 * A small stand-in for JIDE's commercial Row, which no registry serves.
 * Written from its callers in this program.
 */
package com.jidesoft.grid;

/**
 * One row of a TreeTableModel, which gives and takes its own cell values.
 */
public interface Row
{
	Object getValueAt(int columnIndex);

	void setValueAt(Object value, int columnIndex);

	boolean isEditable(int columnIndex);
}
