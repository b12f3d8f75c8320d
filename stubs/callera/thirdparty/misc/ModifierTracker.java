// Stand-in for the vendored misc modifier-key tracker: remembers whether Shift and Alt are held.
package callera.thirdparty.misc;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;

/**
 * Watches the key events of every window of the application (from the first use of this class
 * on) and keeps whether Shift and Alt are down.
 */
public final class ModifierTracker
{
	private static volatile boolean shift, alt;

	static
	{
		Toolkit.getDefaultToolkit().addAWTEventListener(event ->
		{
			KeyEvent k = (KeyEvent) event;
			boolean down = k.getID() == KeyEvent.KEY_PRESSED;
			if(down || k.getID() == KeyEvent.KEY_RELEASED)
			{
				if(k.getKeyCode() == KeyEvent.VK_SHIFT)
				{
					shift = down;
				}
				else if(k.getKeyCode() == KeyEvent.VK_ALT)
				{
					alt = down;
				}
			}
		}, AWTEvent.KEY_EVENT_MASK);
	}

	private ModifierTracker()
	{
	}

	public static boolean isShiftDown()
	{
		return shift;
	}

	public static boolean isAltDown()
	{
		return alt;
	}

	/**
	 * Forgets a held Alt, for when the window loses focus and the release is never seen.
	 */
	public static void releaseAlt()
	{
		alt = false;
	}
}
