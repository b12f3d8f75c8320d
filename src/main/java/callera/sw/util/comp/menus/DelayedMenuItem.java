package callera.sw.util.comp.menus;

import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;
import javax.swing.plaf.basic.BasicMenuItemUI;

/**
 * A menu item for a DelayedPopupMenu, at any depth. It lights up under the mouse and fires on
 * release without going through the menu selection, which knows only the root popup. Resting the
 * mouse on it closes a submenu open beside it, after the same delay with which a DelayedMenu
 * opens its own.
 */
public class DelayedMenuItem extends JMenuItem
{
	private static final long serialVersionUID = 1L;
	
	public DelayedMenuItem()
	{
		this(null);
	}
	
	public DelayedMenuItem(String text)
	{
		super(text);
	}
	
	@Override
	public void updateUI()
	{
		setUI(new BasicMenuItemUI()
		{
			@Override
			protected MouseInputListener createMouseInputListener(JComponent c)
			{
				return new ItemMouseHandler();
			}
		});
	}
	
	private final class ItemMouseHandler extends MouseInputAdapter
	{
		@Override
		public void mouseEntered(MouseEvent e)
		{
			getModel().setArmed(true);
			
			if(getParent() instanceof DelayedPopupMenu)
			{
				((DelayedPopupMenu) getParent()).getRootPopup().onMouseEntered(e, DelayedMenuItem.this);
			}
		}
		
		@Override
		public void mouseExited(MouseEvent e)
		{
			getModel().setArmed(false);
			
			if(getParent() instanceof DelayedPopupMenu)
			{
				((DelayedPopupMenu) getParent()).getRootPopup().onMouseExited(e, DelayedMenuItem.this);
			}
		}
		
		@Override
		public void mouseReleased(MouseEvent e)
		{
			if(!isEnabled() || !contains(e.getPoint()))
			{
				return;
			}
			
			getModel().setArmed(false);
			
			if(getParent() instanceof DelayedPopupMenu)
			{
				((DelayedPopupMenu) getParent()).dismissHierarchy();
			}
			
			doClick(0);
		}
	}
}
