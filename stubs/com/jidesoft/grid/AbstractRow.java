/*
 * A small stand-in for JIDE's commercial AbstractRow, which no registry serves.
 * Written from its callers in this program.
 */
package com.jidesoft.grid;

/**
 * The base of the program's table rows; each row supplies its own cells.
 */
public abstract class AbstractRow implements Row
{
}
