/*
 * A small stand-in for JIDE's commercial DockableHolderPanel, which no registry serves.
 * Written from its callers in this program.
 */
package com.jidesoft.docking;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JPanel;

/**
 * A panel whose DockingManager lays out dockable frames around a workspace in its centre.
 * Nothing is added to the panel until the manager first lays out.
 */
public class DockableHolderPanel extends JPanel
{
	private DockingManager dockingManager;

	/**
	 * @param rootContainer the window that owns the panel (frames never float out of the panel
	 *            here, so it is not used)
	 */
	public DockableHolderPanel(Container rootContainer)
	{
		super(new BorderLayout());
	}

	public DockingManager getDockingManager()
	{
		if(dockingManager == null)
		{
			dockingManager = new DockingManager(this);
		}

		return dockingManager;
	}
}
