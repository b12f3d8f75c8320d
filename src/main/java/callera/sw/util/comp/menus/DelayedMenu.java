/*
 * Builds a JMenu whose popup is a DelayedPopupMenu created on first need, installs DelayedMenuUI,
 * and hands its own mouse enter, exit, move and press events to the root popup, which decides when
 * submenus open. The JMenu container methods overridden here create that popup first and then act
 * on it, so items and separators land in the DelayedPopupMenu. Every creation check also re-links
 * the popup to the DelayedPopupMenu this menu sits in. setPopupMenuVisible places the popup with
 * getPopupMenuOrigin, which keeps it inside the usable screen area.
 */
package callera.sw.util.comp.menus;

import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

public class DelayedMenu extends JMenu
{
	private static final long serialVersionUID = 1L;

	/**
	 * Created lazily by ensurePopupMenuCreated and then kept for the life of the menu.
	 */
	private DelayedPopupMenu delayedPopupMenu = null;
	/**
	 * Hover flag set by the mouse listeners below. setFocused also notifies the parent popup,
	 * while forceFocused only repaints.
	 */
	private boolean focused = false;
	
	public DelayedMenu()
	{
		this(null);
	}
	
	public DelayedMenu(String text) 
    {

		super(text);
		setUI(new DelayedMenuUI());
		
        // Mouse events are forwarded to the root popup, which handles the delayed opening
        addMouseListener(new MouseListener()
        {
			@Override
			public void mouseReleased(MouseEvent event) 
			{
			}
			
			@Override
			public void mousePressed(MouseEvent event) 
			{
				getOwnDelayedPopupMenu().getRootPopup().onMousePressed(event, DelayedMenu.this);
			}
			
			@Override
			public void mouseExited(MouseEvent event) 
			{
				// The focus flag is updated, and the parent popup notified, before the event
				// reaches the root popup.
				setFocused(false);
				getOwnDelayedPopupMenu().getRootPopup().onMouseExited(event, DelayedMenu.this);
			}
			
			@Override
			public void mouseEntered(MouseEvent event) 
			{
				setFocused(true);
				getOwnDelayedPopupMenu().getRootPopup().onMouseEntered(event, DelayedMenu.this);
			}
			
			@Override
			public void mouseClicked(MouseEvent event) 
			{
			}
        });
        
        // Every move re-marks the menu as focused, which notifies the parent popup each time.
        addMouseMotionListener(new MouseMotionListener()
        {
			@Override
			public void mouseMoved(MouseEvent event) 
			{
				setFocused(true);
				getOwnDelayedPopupMenu().getRootPopup().onMouseMoved(event, DelayedMenu.this);
			}
			
			@Override
			public void mouseDragged(MouseEvent event) 
			{
			}
		});
    }
	
	/**
	 * These typed overloads go through DelayedPopupMenu's own add methods rather than
	 * JPopupMenu's.
	 */
	public void add(DelayedMenu m)
	{
		ensurePopupMenuCreated();
		getOwnDelayedPopupMenu().add(m);
	}
	
	public void add(DelayedMenuItem m)
	{
		ensurePopupMenuCreated();
		getOwnDelayedPopupMenu().add(m);
	}
	
	public void setPopupBorder(Border b)
	{
		getPopupMenu().setBorder(b);
	}
	
	/**
	 * Keeps the component name equal to the text; the popup takes its ".popup" name from getName
	 * when it is first created.
	 */
	public void setText(String text)
	{
		super.setText(text);
		setName(text);
	}
    
    public void addSpacing(int pixels)
    {
    	ensurePopupMenuCreated();
		getOwnDelayedPopupMenu().addSpacing(pixels);
    }
    /**
     * Reinstalls the custom UIs when the look and feel changes, so the default menu UIs do not
     * replace them.
     */
    public void updateUI() 
    {
        setUI(new DelayedMenuUI());

        if (getOwnDelayedPopupMenu() != null)
        	getOwnDelayedPopupMenu().setUI(new DelayedPopupMenuUI());
	}
	
	public boolean isPopupMenuVisible() 
	{
		ensurePopupMenuCreated();
		return getPopupMenu().isVisible();
	}

	/**
	 * Acts only when the requested state differs from the current one. Showing needs an enabled
	 * menu that is on screen, hiding is always allowed, and a show request for a menu not showing
	 * hides the popup instead.
	 */
	public void setPopupMenuVisible(boolean b) 
	{
		 if(b != isPopupMenuVisible()) 
		 {
	            if((isEnabled()) || (!b)) 
	            {
	                ensurePopupMenuCreated();

	                if((b == true) && isShowing()) 
	                {
	                    Point p = getPopupMenuOrigin();
	                    getPopupMenu().show(this, p.x, p.y);
	                }
	                else 
	                {
	                    getPopupMenu().setVisible(false);
	                }
	            }
	        }
	}
	
	/**
	 * The parent link is refreshed on every call, not only at creation, so a menu moved to another
	 * popup follows it. The cast requires the parent to be a DelayedPopupMenu or null; any other
	 * container throws ClassCastException. createWinListener is JMenu's hook that deselects this
	 * menu when the popup window closes.
	 */
	private void ensurePopupMenuCreated()
	{
		if(delayedPopupMenu == null)
		{
			delayedPopupMenu = new DelayedPopupMenu();
			delayedPopupMenu.setName(getName() + ".popup");
			delayedPopupMenu.setInvoker(this);
			popupListener = createWinListener(delayedPopupMenu);
		}
		
		delayedPopupMenu.setParentPopup((DelayedPopupMenu) getParent());
	}

    public void setMenuLocation(int x, int y) 
    {
    	if(getPopupMenu() != null)
    		getPopupMenu().setLocation(x, y);
	}
	
	public JMenuItem add(JMenuItem menuItem) 
	{
		ensurePopupMenuCreated();

        return getPopupMenu().add(menuItem);
    }
    
    public Component add(Component c) 
    {
        ensurePopupMenuCreated();
        getPopupMenu().add(c);
        return c;
    }

    public Component add(Component c, int index) 
    {
        ensurePopupMenuCreated();
        getPopupMenu().add(c, index);
        return c;
    }

    public void addSeparator() 
    {
    	ensurePopupMenuCreated();

    	getPopupMenu().addSeparator();
    }

    /**
     * As in the other insert methods, a negative position throws before the popup is created; the
     * string is wrapped in a plain JMenuItem.
     */
    public void insert(String s, int pos) 
    {
        if (pos < 0) 
        {
            throw new IllegalArgumentException("Index is less than zero.");
        }

        ensurePopupMenuCreated();
        getOwnDelayedPopupMenu().insert(new JMenuItem(s), pos);
    }

    public JMenuItem insert(JMenuItem mi, int pos) 
    {
        if (pos < 0) 
        {
            throw new IllegalArgumentException("Index is less than zero.");
        }

        ensurePopupMenuCreated();
        getOwnDelayedPopupMenu().insert(mi, pos);

        return mi;
    }

    /**
     * Builds the item from the Action with its text after the icon and vertically centered, and
     * inserts it straight into the popup.
     */
    public JMenuItem insert(Action a, int pos) 
    {
        if (pos < 0) 
        {
            throw new IllegalArgumentException("Index is less than zero.");
        }

        ensurePopupMenuCreated();

        JMenuItem mi = new JMenuItem(a);
        mi.setHorizontalTextPosition(SwingConstants.TRAILING);
        mi.setVerticalTextPosition(SwingConstants.CENTER);
        getPopupMenu().insert(mi, pos);

        return mi;
    }

    public void insertSeparator(int pos) 
    {
        if (pos < 0) 
        {
            throw new IllegalArgumentException("index less than zero.");
        }

        ensurePopupMenuCreated();
        getPopupMenu().insert(new JPopupMenu.Separator(), pos);
    }

    public void remove(JMenuItem menuItem) 
    {
        if (getOwnDelayedPopupMenu() != null) 
        {
            getOwnDelayedPopupMenu().remove(menuItem);
        }
    }

    /**
     * Rejects negative positions and positions above getItemCount before removing from the popup.
     */
    public void remove(int pos) 
    {
        if (pos < 0) 
        {
            throw new IllegalArgumentException("index less than zero.");
        }
        if (pos > getItemCount()) 
        {
            throw new IllegalArgumentException("index greater than the number of items.");
        }

        if (getOwnDelayedPopupMenu() != null) 
        {
            getOwnDelayedPopupMenu().remove(pos);
        }
    }

    public void remove(Component c) 
    {
        if (getOwnDelayedPopupMenu() != null) 
        {
            getOwnDelayedPopupMenu().remove(c);
        }
    }

    public void removeAll() 
    {
        if (getOwnDelayedPopupMenu() != null) 
        {
            getOwnDelayedPopupMenu().removeAll();
        }
    }

    /**
     * The count comes from the popup, which getPopupMenu creates on demand, so a menu with no
     * items reports zero.
     */
    public int getMenuComponentCount() 
    {
    	int componentCount = 0;
        if(getPopupMenu() != null)
        	componentCount = getPopupMenu().getComponentCount();
        return componentCount;
    }

    public Component getMenuComponent(int n) 
    {
    	if(getPopupMenu() != null)
    		return getPopupMenu().getComponent(n);
        return null;
    }

    public Component[] getMenuComponents() 
    {
    	if(getPopupMenu() != null)
    		return getPopupMenu().getComponents();
    	return new Component[0];
    }
	
	/**
	 * Returns the DelayedPopupMenu, so inherited JMenu code that calls getPopupMenu works on it as
	 * well.
	 */
	public JPopupMenu getPopupMenu() 
	{
		return getOwnDelayedPopupMenu();
	}
	
	/**
	 * Creates the popup if needed and refreshes its parent link, so callers receive the same popup
	 * on every call.
	 */
	public DelayedPopupMenu getOwnDelayedPopupMenu()
	{
		ensurePopupMenuCreated();
		return delayedPopupMenu;
	}
	
    /**
     * The popup is the only sub-element, which is how menu selection paths step from this menu
     * into its items.
     */
    public MenuElement[] getSubElements() 
    {
    	if(getPopupMenu() == null)
    	{
    		return new MenuElement[0];
    	}
    	
        MenuElement result[] = new MenuElement[1];
        result[0] = getPopupMenu();
        return result;
    }
    
    public Component getComponent() 
    {
        return this;
    }

    /**
     * Orientation goes to every item first, then to the popup itself.
     */
    public void applyComponentOrientation(ComponentOrientation o) 
    {
	super.applyComponentOrientation(o);

	if(getPopupMenu() != null) 
	{
            int ncomponents = this.getMenuComponentCount();
            for (int i = 0 ; i < ncomponents ; ++i) 
            {
		getMenuComponent(i).applyComponentOrientation(o);
            }
            getPopupMenu().setComponentOrientation(o);
        }
    }

    public void setComponentOrientation(ComponentOrientation o) 
    {
        super.setComponentOrientation(o);

        if(getPopupMenu() != null) 
        {
            getPopupMenu().setComponentOrientation(o);
        }
    }
    
    /**
     * x = menu width opens the popup to the right. It flips left to x = -popup width only when the
     * popup would cross the usable right edge and the menu sits in the right half. Example: usable
     * x 0 width 1920, menu at 1700 width 150, popup width 200: 1700+150+200 = 2050 ≥ 1920 and
     * 1920-150 = 1770 < 3400, so x = -200. Vertically the popup's top lines up with the menu's;
     * under the same test it moves up so its bottom lines up with the menu's bottom.
     */
    protected Point getPopupMenuOrigin() 
    {
        int x = 0;
        int y = 0;
	
		// Figure out the sizes needed to calculate the menu position
		GraphicsConfiguration gc = getGraphicsConfigurationFor(this);
		
		Rectangle scrBounds = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
		
		// getLocationOnScreen needs the menu to be showing, and setPopupMenuVisible calls this
		// method only when isShowing is true.
		Point menuPos = getLocationOnScreen();
		
		if(gc != null)
		{
			scrBounds = gc.getBounds();
			
			// Screen insets shrink the usable width and height, and the menu position is shifted
			// by the left and top insets to match.
			Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
			scrBounds.width -= Math.abs(screenInsets.left + screenInsets.right);
			scrBounds.height -= Math.abs(screenInsets.top + screenInsets.bottom);
			
			menuPos.x -= Math.abs(screenInsets.left);
			menuPos.y -= Math.abs(screenInsets.top);
		}
		
		Dimension menuSize = getSize();
		Dimension popupSize = getPopupMenu().getPreferredSize();
	
		x = menuSize.width;
	
		if ((menuPos.x + menuSize.width + popupSize.width) >= 
			(scrBounds.width + scrBounds.x) &&
			(scrBounds.width - menuSize.width < 2*(menuPos.x - scrBounds.x)))
			x = 0 - popupSize.width;
	
		y = 0;
	
		if ((menuPos.y + popupSize.height) >= (scrBounds.height + scrBounds.y) &&
			(scrBounds.height - menuSize.height < 2*(menuPos.y - scrBounds.y)))
			y = menuSize.height - popupSize.height;
	
		return new Point(x,y);
    }
    
	/**
	 * Returns the first raster screen whose default configuration's bounds hold the component's
	 * top-left screen point, or the component's own configuration when none does.
	 */
	private static GraphicsConfiguration getGraphicsConfigurationFor(Component component) 
	{
        Point p = component.getLocationOnScreen();
		
        GraphicsEnvironment env =
            GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] devices = env.getScreenDevices();
        for (GraphicsDevice device : devices) 
        {
	        if (device.getType() == GraphicsDevice.TYPE_RASTER_SCREEN) 
	        {
	            GraphicsConfiguration gc = device.getDefaultConfiguration();
	            if (gc.getBounds().contains(p)) 
	            {
	                return gc;
	            }
	        }
        }
		
        return component.getGraphicsConfiguration();
	}

	public boolean isFocused() 
	{
		return focused;
	}

	/**
	 * Notifies the parent popup on every call; with no parent, getParentPopup returns null and
	 * this call throws.
	 */
	public void setFocused(boolean focused) 
	{
		this.focused = focused;
		getParentPopup().onDelayMenuFocused(this);
	}
	
	/**
	 * Sets focus and repaints without notifying the parent popup.
	 */
	public void forceFocused(boolean focused)
	{
		this.focused = focused;
		repaint();
	}
	
	public DelayedPopupMenu getParentPopup()
	{
		return (DelayedPopupMenu)getParent();
	}
}
