package callera.sw.util.comp.menus;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.Timer;

/**
 * A popup menu whose submenus (DelayedMenus) open only once the mouse has rested on them for a
 * moment, so that a submenu stays open while the mouse crosses other items on the way to it. The
 * menus and items report their mouse events to the root popup of the hierarchy, which keeps the
 * one timer; each popup knows which of its menus has its submenu open.
 */
public class DelayedPopupMenu extends JPopupMenu
{
	private static final long serialVersionUID = 1L;
	
	/** How long the mouse must rest on an item before its submenu opens, or an open one closes. */
	private static final int DELAY = 300;
	
	private DelayedPopupMenu parentPopup = null;
	private DelayedMenu openMenu = null;
	private JMenuItem pending = null;
	private Timer timer = null;
	private int minimumWidth = 0;
	
	public DelayedPopupMenu()
	{
		super();
	}
	
	@Override
	public void updateUI()
	{
		setUI(new DelayedPopupMenuUI());
	}
	
	public void add(DelayedMenu m)
	{
		super.add(m);
	}
	
	public void add(DelayedMenuItem m)
	{
		super.add(m);
	}
	
	/**
	 * Adds an empty gap of that many pixels.
	 */
	public void addSpacing(int pixels)
	{
		add(Box.createRigidArea(new Dimension(1, pixels)));
	}
	
	public void setMinimumWidth(int width)
	{
		minimumWidth = width;
	}
	
	public int getMinimumWidth()
	{
		return minimumWidth;
	}
	
	/**
	 * The popup holding the menu whose submenu this is; null for the root.
	 */
	public void setParentPopup(DelayedPopupMenu parentPopup)
	{
		this.parentPopup = parentPopup;
	}
	
	public DelayedPopupMenu getRootPopup()
	{
		return (parentPopup == null) ? this : parentPopup.getRootPopup();
	}
	
	public void onMouseEntered(MouseEvent e, JMenuItem item)
	{
		schedule(item);
	}
	
	public void onMouseMoved(MouseEvent e, JMenuItem item)
	{
		schedule(item);
	}
	
	public void onMouseExited(MouseEvent e, JMenuItem item)
	{
		if(pending == item)
		{
			pending = null;
			getTimer().stop();
		}
	}
	
	/**
	 * A press opens the menu's submenu at once.
	 */
	public void onMousePressed(MouseEvent e, JMenuItem item)
	{
		pending = null;
		getTimer().stop();
		activate(item);
	}
	
	/**
	 * Called by a menu of this popup whose focus changed: a newly focused menu is the only one
	 * shown focused.
	 */
	public void onDelayMenuFocused(DelayedMenu menu)
	{
		if(menu.isFocused())
		{
			for(Component c : getComponents())
			{
				if(c != menu && c instanceof DelayedMenu && ((DelayedMenu) c).isFocused())
				{
					((DelayedMenu) c).forceFocused(false);
				}
			}
		}
		
		menu.repaint();
	}
	
	/**
	 * Closes the whole hierarchy, from the root popup down.
	 */
	public void dismissHierarchy()
	{
		getRootPopup().setVisible(false);
		MenuSelectionManager.defaultManager().clearSelectedPath();
	}
	
	/**
	 * Hiding a popup also hides the submenu open below it.
	 */
	@Override
	public void setVisible(boolean b)
	{
		if(!b)
		{
			if(timer != null)
			{
				timer.stop();
			}
			
			pending = null;
			closeOpenMenu();
		}
		
		super.setVisible(b);
	}
	
	/**
	 * Waits for the mouse to rest on the item, unless its submenu is open already.
	 */
	private void schedule(JMenuItem item)
	{
		Component owner = item.getParent();
		
		if(owner instanceof DelayedPopupMenu && ((DelayedPopupMenu) owner).openMenu == item)
		{
			return;
		}
		
		pending = item;
		getTimer().restart();
	}
	
	/**
	 * Makes item the active one of its popup: the submenu open there closes, and item's own opens
	 * if it is an enabled menu.
	 */
	private void activate(JMenuItem item)
	{
		if(item == null || !item.isShowing() || !(item.getParent() instanceof DelayedPopupMenu))
		{
			return;
		}
		
		DelayedPopupMenu owner = (DelayedPopupMenu) item.getParent();
		
		if(owner.openMenu != item)
		{
			owner.closeOpenMenu();
		}
		
		if(item instanceof DelayedMenu && item.isEnabled())
		{
			owner.openMenu = (DelayedMenu) item;
			owner.openMenu.setPopupMenuVisible(true);
			owner.openMenu.repaint();
		}
	}
	
	private void closeOpenMenu()
	{
		if(openMenu != null)
		{
			DelayedMenu m = openMenu;
			openMenu = null;
			m.setPopupMenuVisible(false);
			m.forceFocused(false);
		}
	}
	
	private Timer getTimer()
	{
		if(timer == null)
		{
			timer = new Timer(DELAY, e -> activate(pending));
			timer.setRepeats(false);
		}
		
		return timer;
	}
}
