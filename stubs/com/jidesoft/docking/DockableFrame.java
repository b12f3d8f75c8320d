/*
 * A small stand-in for JIDE's commercial DockableFrame, which no registry serves.
 * Written from its callers in this program.
 */
package com.jidesoft.docking;

import java.awt.BorderLayout;

import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * A panel that a DockingManager docks beside its workspace, shown as a tab of its group.
 * Frames here never float, autohide, maximize or show a title bar, title buttons or a context
 * menu, so the setters for those have no effect.
 */
public class DockableFrame extends JPanel
{
	private final String key;
	private final Icon icon;
	private final JPanel contentPane = new JPanel(new BorderLayout());
	private final DockContext context = new DockContext();
	private String title;
	private String tabTitle;
	private boolean hidable = true;
	boolean hidden;

	public DockableFrame(String key)
	{
		this(key, null);
	}

	public DockableFrame(String key, Icon icon)
	{
		super(new BorderLayout());
		this.key = key;
		this.icon = icon;
		add(contentPane, BorderLayout.CENTER);
	}

	public String getKey()
	{
		return key;
	}

	Icon getFrameIcon()
	{
		return icon;
	}

	/**
	 * The tab title, else the title, else the key.
	 */
	String getTabLabel()
	{
		return tabTitle != null ? tabTitle : title != null ? title : key;
	}

	public JPanel getContentPane()
	{
		return contentPane;
	}

	public DockContext getContext()
	{
		return context;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setTabTitle(String tabTitle)
	{
		this.tabTitle = tabTitle;
	}

	public void setSideTitle(String sideTitle)
	{
	}

	boolean isHidable()
	{
		return hidable;
	}

	/**
	 * A frame that is not hidable stays shown when the manager is asked to hide it.
	 */
	public void setHidable(boolean hidable)
	{
		this.hidable = hidable;
	}

	public boolean isHidden()
	{
		return hidden;
	}

	public void setAvailableButtons(int buttons)
	{
	}

	public void setFloatable(boolean floatable)
	{
	}

	public void setAutohidable(boolean autohidable)
	{
	}

	public void setShowTitleBar(boolean show)
	{
	}

	public void setShowContextMenu(boolean show)
	{
	}

	public void setDockable(boolean dockable)
	{
	}

	public void setMaximizable(boolean maximizable)
	{
	}

	public void setRearrangable(boolean rearrangable)
	{
	}
}
