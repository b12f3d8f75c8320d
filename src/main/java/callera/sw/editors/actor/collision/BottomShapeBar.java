/*
 * Fills the inherited bottom bar with three labels. The animation name sits on the left, and after
 * a glue that pushes the rest to the right come the cursor position and the zoom. Each label is
 * set by its own method and stays empty until that method is first called.
 */
package callera.sw.editors.actor.collision;

import javax.swing.Box;
import javax.swing.JLabel;

import callera.sw.lnf.Theme;

/**
 * The bar under the collision preview: the animation's name, the cursor's position in image
 * pixels and the zoom.
 */
@SuppressWarnings("serial")
public final class BottomShapeBar extends BlankBottomBar
{
	private final JLabel nameLabel = new JLabel();
	private final JLabel posLabel = new JLabel();
	private final JLabel zoomLabel = new JLabel();

	public BottomShapeBar()
	{
		for(JLabel l : new JLabel[] { nameLabel, posLabel, zoomLabel })
		{
			l.setForeground(Theme.TEXT_COLOR);
		}

		bar.add(Box.createHorizontalStrut(10));
		bar.add(nameLabel);
		bar.add(Box.createHorizontalGlue());
		bar.add(posLabel);
		bar.add(Box.createHorizontalStrut(20));
		bar.add(zoomLabel);
		bar.add(Box.createHorizontalStrut(10));
	}

	public void setAnimationName(String name)
	{
		nameLabel.setText(name);
	}

	public void update(int x, int y)
	{
		posLabel.setText("(" + x + ", " + y + ")");
	}

	public void updateZoom(float scale)
	{
		// The percent is truncated, not rounded, so a scale of 1.5 shows Zoom: 150% and 0.755
		// shows 75%.
		zoomLabel.setText("Zoom: " + (int) (scale * 100) + "%");
	}
}
