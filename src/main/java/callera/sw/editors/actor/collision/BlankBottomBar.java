package callera.sw.editors.actor.collision;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import com.jidesoft.swing.PaintPanel;

import callera.sw.util.UI;

/**
 * The plain bar under a side panel, in the look of the other editors' bottom bars.
 */
@SuppressWarnings("serial")
public class BlankBottomBar extends JPanel
{
	protected final PaintPanel bar;

	public BlankBottomBar()
	{
		super(new BorderLayout());
		bar = UI.createBlankBottomBar();
		add(bar, BorderLayout.CENTER);
	}
}
