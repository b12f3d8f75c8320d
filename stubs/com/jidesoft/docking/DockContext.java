/*
 * A small stand-in for JIDE's commercial DockContext, which no registry serves.
 * Written from its callers in this program.
 */
package com.jidesoft.docking;

/**
 * Where a DockableFrame is first placed: its side of the workspace and its group index there.
 */
public class DockContext
{
	public static final int DOCK_SIDE_EAST = 4;
	public static final int DOCK_SIDE_WEST = 8;

	int initSide = DOCK_SIDE_EAST;
	int initIndex;

	/**
	 * The side to dock on. Only the west side differs here: any other side docks east.
	 */
	public void setInitSide(int side)
	{
		initSide = side;
	}

	/**
	 * Frames of one side with the same index share a tab group; groups stack by index.
	 */
	public void setInitIndex(int index)
	{
		initIndex = index;
	}

	/**
	 * Frames are always shown docked here, so an autohide mode (2) shows the frame docked too.
	 */
	public void setInitMode(int mode)
	{
	}
}
