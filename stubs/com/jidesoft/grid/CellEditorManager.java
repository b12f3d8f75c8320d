/*
 * A small stand-in for JIDE's commercial CellEditorManager, which no registry serves.
 * Written from its callers in this program.
 */
package com.jidesoft.grid;

/**
 * Sets up the cell editors the grid tables use by default.
 */
public class CellEditorManager
{
	/**
	 * The tables here are JTables, whose own per-class editors are the defaults, so there is
	 * nothing more to register.
	 */
	public static void initDefaultEditor()
	{
	}
}
