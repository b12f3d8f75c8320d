/*
 * A small stand-in for JIDE's commercial CellRendererManager, which no registry serves.
 * Written from its callers in this program.
 */
package com.jidesoft.grid;

/**
 * Sets up the cell renderers the grid tables use by default.
 */
public class CellRendererManager
{
	/**
	 * The tables here are JTables, whose own per-class renderers are the defaults, so there is
	 * nothing more to register.
	 */
	public static void initDefaultRenderer()
	{
	}
}
