package callera.sw.editors.scene;

import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

import javax.swing.text.JTextComponent;

/**
 * While enabled, hands key presses and releases to a scene canvas while the mouse is over it, even
 * when the keyboard focus is elsewhere in the window, so that its keys (delete, arrows, shift to
 * snap) keep working after a click in a side panel. Keys typed into text fields are left alone.
 */
public final class GlobalKeyDispatcher implements KeyEventDispatcher
{
	private Designer canvas;

	public void enable(Designer canvas)
	{
		if(this.canvas == null)
		{
			KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
		}

		this.canvas = canvas;
	}

	public void disable()
	{
		if(canvas != null)
		{
			KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);
		}

		canvas = null;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent e)
	{
		Component c = e.getComponent();

		if(canvas == null || c == canvas || c instanceof JTextComponent || canvas.getMousePosition() == null)
		{
			return false;
		}

		// Handed over as the focus manager hands keys to their component, so that what the canvas
		// passes on (keys for the palette's actor list) goes straight there and not back here.
		if(e.getID() != KeyEvent.KEY_TYPED)
		{
			KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(canvas, e);
			return true;
		}

		return false;
	}
}
