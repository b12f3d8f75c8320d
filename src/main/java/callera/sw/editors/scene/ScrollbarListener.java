package callera.sw.editors.scene;

import java.awt.Component;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

/**
 * Repaints a custom-painted view whenever its scroll bars move. Copying the old pixels, as the
 * viewport does when it scrolls, would leave parallax layers and overlays in the wrong place.
 */
public final class ScrollbarListener implements AdjustmentListener, MouseWheelListener
{
	private final Component view;

	public ScrollbarListener(Component view)
	{
		this.view = view;
	}

	@Override
	public void adjustmentValueChanged(AdjustmentEvent e)
	{
		view.repaint();
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e)
	{
		view.repaint();
	}
}
