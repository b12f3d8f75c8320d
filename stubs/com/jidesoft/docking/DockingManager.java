/*
 * A small stand-in for JIDE's commercial DockingManager, which no registry serves.
 * Written from its callers in this program: a plain split-pane and tab layout (JideTabbedPane
 * from jide-oss) of the frames on their sides of the workspace, with no dragging or floating.
 */
package com.jidesoft.docking;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

import com.jidesoft.swing.JideTabbedPane;

/**
 * Lays out the dockable frames of a DockableHolderPanel: frames of one side and index share a
 * tab group, the groups of a side stack top to bottom by index, and each side sits in a split
 * pane beside the workspace. A saved layout keeps which frames are hidden and how wide each side
 * is, in a file in the layout directory.
 */
public class DockingManager
{
	/**
	 * Sets up the look of each tabbed pane that holds a group of frames.
	 */
	public interface TabbedPaneCustomizer
	{
		void customize(JideTabbedPane tabbedPane);
	}

	/**
	 * The centre area the frames dock around; the caller fills it.
	 */
	public static class Workspace extends JPanel
	{
		/**
		 * Frames never dock into the workspace here, so this has no effect.
		 */
		public void setAcceptDockableFrame(boolean accept)
		{
		}
	}

	private final DockableHolderPanel holder;
	private final Workspace workspace = new Workspace();
	private final Map<String, DockableFrame> frames = new LinkedHashMap<String, DockableFrame>();
	private final Map<Integer, Component> sides = new HashMap<Integer, Component>();
	private final Map<Integer, Integer> sideSizes = new HashMap<Integer, Integer>();
	private TabbedPaneCustomizer customizer;
	private String layoutDirectory;
	private boolean loading;
	private boolean continuousLayout;
	private Component tree;

	DockingManager(DockableHolderPanel holder)
	{
		this.holder = holder;
	}

	public Workspace getWorkspace()
	{
		return workspace;
	}

	public void setTabbedPaneCustomizer(TabbedPaneCustomizer customizer)
	{
		this.customizer = customizer;
	}

	public void setContinuousLayout(boolean continuousLayout)
	{
		this.continuousLayout = continuousLayout;
	}

	public void setLayoutDirectory(String layoutDirectory)
	{
		this.layoutDirectory = layoutDirectory;
	}

	// The layout here has no dragging, floating, autohiding, title bars, context menus, outlines
	// or preferences store, and sides split in one fixed order, so these settings have no effect.

	public void setEasyTabDock(boolean easyTabDock)
	{
	}

	public void setUsePref(boolean usePref)
	{
	}

	public void setProfileKey(String profileKey)
	{
	}

	public void setOutlineMode(int mode)
	{
	}

	public void setInitSplitPriority(int priority)
	{
	}

	public void setInitBounds(Rectangle bounds)
	{
	}

	public void setShowContextMenu(boolean show)
	{
	}

	public void setShowTitleBar(boolean show)
	{
	}

	public void setAutohidable(boolean autohidable)
	{
	}

	public void setFloatable(boolean floatable)
	{
	}

	public void setFocusDuringLayout(boolean focus)
	{
	}

	public void setAutoActivateFocusOwner(boolean activate)
	{
	}

	public void setProportionalSplits(boolean proportional)
	{
	}

	/**
	 * Adds the frame, laid out at once unless a layout load has begun.
	 */
	public void addFrame(DockableFrame frame)
	{
		frames.put(frame.getKey(), frame);

		if(!loading)
		{
			relayout();
		}
	}

	public void removeAllFrames()
	{
		frames.clear();
		relayout();
	}

	/**
	 * Shows the frame and brings its tab to the front.
	 */
	public void showFrame(String key)
	{
		showFrame(key, true);
	}

	/**
	 * Shows the frame and brings its tab to the front; with activate it also takes the focus.
	 */
	public void showFrame(String key, boolean activate)
	{
		DockableFrame frame = frames.get(key);

		if(frame == null)
		{
			return;
		}

		if(frame.hidden)
		{
			frame.hidden = false;
			keepSideSizes();
			relayout();
		}

		if(frame.getParent() instanceof JideTabbedPane)
		{
			((JideTabbedPane) frame.getParent()).setSelectedComponent(frame);
		}

		if(activate)
		{
			frame.requestFocusInWindow();
		}
	}

	public void activateFrame(String key)
	{
		showFrame(key, true);
	}

	/**
	 * Hides the frame if it is hidable.
	 */
	public void hideFrame(String key)
	{
		DockableFrame frame = frames.get(key);

		if(frame != null && frame.isHidable() && !frame.hidden)
		{
			frame.hidden = true;
			keepSideSizes();
			relayout();
		}
	}

	/**
	 * Frames added from now on wait for the next loadLayoutData or loadLayoutDataFrom.
	 */
	public void beginLoadLayoutData()
	{
		loading = true;
	}

	/**
	 * Lays out the frames as first given: all shown, at their preferred sizes.
	 */
	public void loadLayoutData()
	{
		loading = false;
		sideSizes.clear();

		for(DockableFrame frame : frames.values())
		{
			frame.hidden = false;
		}

		relayout();
	}

	/**
	 * Lays out the frames as saved under the name, or as first given when none is saved.
	 */
	public void loadLayoutDataFrom(String name)
	{
		File file = layoutFile(name);

		if(!file.isFile())
		{
			loadLayoutData();
			return;
		}

		Properties p = new Properties();

		try(InputStream in = new FileInputStream(file))
		{
			p.load(in);
		}
		catch(IOException e)
		{
			loadLayoutData();
			return;
		}

		loading = false;
		sideSizes.clear();

		for(DockableFrame frame : frames.values())
		{
			frame.hidden = Boolean.parseBoolean(p.getProperty("hidden." + frame.getKey()));
		}

		for(String k : p.stringPropertyNames())
		{
			if(k.startsWith("side."))
			{
				sideSizes.put(Integer.valueOf(k.substring(5)), Integer.valueOf(p.getProperty(k)));
			}
		}

		relayout();
	}

	/**
	 * Saves which frames are hidden and the width of each side under the name.
	 */
	public void saveLayoutDataAs(String name)
	{
		Properties p = new Properties();

		for(DockableFrame frame : frames.values())
		{
			p.setProperty("hidden." + frame.getKey(), String.valueOf(frame.hidden));
		}

		keepSideSizes();

		for(Map.Entry<Integer, Integer> e : sideSizes.entrySet())
		{
			p.setProperty("side." + e.getKey(), String.valueOf(e.getValue()));
		}

		// A layout that cannot be written is simply not kept.
		try(OutputStream out = new FileOutputStream(layoutFile(name)))
		{
			p.store(out, null);
		}
		catch(IOException e)
		{
		}
	}

	/**
	 * Remembers the current width of each shown side, so a new layout keeps it.
	 */
	private void keepSideSizes()
	{
		for(Map.Entry<Integer, Component> e : sides.entrySet())
		{
			if(e.getValue().getWidth() > 0)
			{
				sideSizes.put(e.getKey(), e.getValue().getWidth());
			}
		}
	}

	private File layoutFile(String name)
	{
		return new File(layoutDirectory, name + ".layout");
	}

	/**
	 * Takes the layout out of the holder and forgets the frames.
	 */
	public void dispose()
	{
		if(tree != null)
		{
			holder.remove(tree);
		}

		frames.clear();
		sides.clear();
		tree = null;
	}

	private void relayout()
	{
		if(tree != null)
		{
			holder.remove(tree);
		}

		Map<Integer, TreeMap<Integer, JideTabbedPane>> groups = new TreeMap<Integer, TreeMap<Integer, JideTabbedPane>>();

		for(DockableFrame frame : frames.values())
		{
			if(frame.hidden)
			{
				continue;
			}

			int side = frame.getContext().initSide == DockContext.DOCK_SIDE_WEST ? DockContext.DOCK_SIDE_WEST : DockContext.DOCK_SIDE_EAST;

			if(!groups.containsKey(side))
			{
				groups.put(side, new TreeMap<Integer, JideTabbedPane>());
			}

			JideTabbedPane tabs = groups.get(side).get(frame.getContext().initIndex);

			if(tabs == null)
			{
				tabs = new JideTabbedPane();

				if(customizer != null)
				{
					customizer.customize(tabs);
				}

				groups.get(side).put(frame.getContext().initIndex, tabs);
			}

			tabs.addTab(frame.getTabLabel(), frame.getFrameIcon(), frame);
		}

		sides.clear();
		Component center = workspace;

		for(Map.Entry<Integer, TreeMap<Integer, JideTabbedPane>> e : groups.entrySet())
		{
			Component stack = null;

			for(JideTabbedPane tabs : e.getValue().values())
			{
				stack = stack == null ? tabs : split(JSplitPane.VERTICAL_SPLIT, stack, tabs, false);
			}

			Integer size = sideSizes.get(e.getKey());

			if(size != null)
			{
				stack.setPreferredSize(new Dimension(size, stack.getPreferredSize().height));
			}

			sides.put(e.getKey(), stack);
			boolean west = e.getKey() == DockContext.DOCK_SIDE_WEST;
			center = west ? split(JSplitPane.HORIZONTAL_SPLIT, stack, center, false) : split(JSplitPane.HORIZONTAL_SPLIT, center, stack, true);
		}

		tree = center;
		holder.add(tree, BorderLayout.CENTER);
		holder.revalidate();
		holder.repaint();
	}

	/**
	 * A split pane that starts with the sized component (the second if sizeSecond, else the
	 * first) at its preferred size, and gives later resizing to the other one.
	 */
	private JSplitPane split(final int orientation, final Component first, final Component second, final boolean sizeSecond)
	{
		JSplitPane split = new JSplitPane(orientation, continuousLayout, first, second)
		{
			private boolean placed;

			@Override
			public void doLayout()
			{
				boolean across = orientation == JSplitPane.HORIZONTAL_SPLIT;
				int total = across ? getWidth() : getHeight();

				if(!placed && total > 0)
				{
					placed = true;
					Dimension d = (sizeSecond ? second : first).getPreferredSize();
					int extent = across ? d.width : d.height;
					setDividerLocation(sizeSecond ? total - extent - getDividerSize() : extent);
				}

				super.doLayout();
			}
		};

		split.setResizeWeight(sizeSecond ? 1 : 0);
		split.setBorder(null);
		split.setOpaque(false);
		return split;
	}
}
