/*
 * Answers JIDE's painting calls with theme colours. Buttons get a rounded, antialiased fill only
 * when rolled over, pressed or selected. Bars, title panes and status bars get a two-colour
 * gradient through paintGradient, dividers a flat fill, and the tabbed-pane colour queries get
 * fixed Theme constants. No state is kept between calls: each one reads Theme or the UIManager.
 */
package callera.sw.lnf;

import com.jidesoft.plaf.basic.BasicPainter;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * Paints the JIDE components (buttons, bars, split pane dividers, dockable frame titles) in the
 * theme's colours. Set as the UIManager's "Theme.painter".
 */
public class CalleraPainter extends BasicPainter
{
	@Override
	public void paintButtonBackground(JComponent c, Graphics g, Rectangle rect, int orientation, int state, boolean showBorder)
	{
		Color fill;
		switch(state)
		{
			case STATE_ROLLOVER: fill = Theme.LIGHT_BG_COLOR3; break;
			case STATE_PRESSED: fill = Theme.DARK_BG_COLOR; break;
			case STATE_SELECTED: fill = Theme.BG_COLOR; break;
			// Any other state, such as an idle button, paints nothing, so the parent's background
			// shows through.
			default: return;
		}
		
		Graphics2D g2d = (Graphics2D) g;
		// The antialiasing hint is saved here and restored at the end, so later painting with the
		// same Graphics is not changed.
		Object aa = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setColor(fill);
		// Width and height less one keep the outline's right and bottom edges inside rect; 6 is
		// the corner arc size.
		g2d.fillRoundRect(rect.x, rect.y, rect.width - 1, rect.height - 1, 6, 6);
		
		if(showBorder)
		{
			g2d.setColor(Theme.BORDER_COLOR);
			g2d.drawRoundRect(rect.x, rect.y, rect.width - 1, rect.height - 1, 6, 6);
		}
		
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aa);
	}
	
	@Override
	public void paintButtonBackground(JComponent c, Graphics g, Rectangle rect, int orientation, int state)
	{
		// Callers that don't pass the flag always get a border.
		paintButtonBackground(c, g, rect, orientation, state, true);
	}
	
	@Override
	public void paintCommandBarBackground(JComponent c, Graphics g, Rectangle rect, int orientation, int state)
	{
		paintGradient(g, rect, orientation, Theme.COMMAND_BAR_START, Theme.COMMAND_BAR_END);
	}
	
	@Override
	public void paintDockableFrameTitlePane(JComponent c, Graphics g, Rectangle rect, int orientation, int state)
	{
		// Title panes and status bars ignore the given orientation and always shade from top to
		// bottom.
		paintGradient(g, rect, SwingConstants.HORIZONTAL, Theme.BUTTON_BAR_START, Theme.BUTTON_BAR_END);
	}
	
	@Override
	public void paintStatusBarBackground(JComponent c, Graphics g, Rectangle rect, int orientation, int state)
	{
		paintGradient(g, rect, SwingConstants.HORIZONTAL, Theme.BUTTON_BAR_START, Theme.BUTTON_BAR_END);
	}
	
	@Override
	public void paintDividerBackground(JComponent c, Graphics g, Rectangle rect, int orientation, int state)
	{
		// A UIManager colour for the divider takes precedence; LIGHT_BG_COLOR is only the
		// fallback.
		Color color = UIManager.getColor("JideSplitPaneDivider.background");
		g.setColor(color == null ? Theme.LIGHT_BG_COLOR : color);
		g.fillRect(rect.x, rect.y, rect.width, rect.height);
	}
	
	@Override
	public Color getTabbedPaneSelectDk()
	{
		// Selected tabs reuse the command bar colours: its dark end here and its light start
		// below.
		return Theme.COMMAND_BAR_END;
	}
	
	@Override
	public Color getTabbedPaneSelectLt()
	{
		return Theme.COMMAND_BAR_START;
	}
	
	@Override
	public Color getTabAreaBackgroundDk()
	{
		return Theme.BG_COLOR;
	}
	
	@Override
	public Color getTabAreaBackgroundLt()
	{
		return Theme.BG_COLOR;
	}
	
	/**
	 * A HORIZONTAL bar runs its gradient from top to bottom, a VERTICAL one from left to right.
	 */
	private static void paintGradient(Graphics g, Rectangle r, int orientation, Color start, Color end)
	{
		// Any orientation other than HORIZONTAL counts as vertical. For a 100×20 rect at (0, 0),
		// horizontal shades from (0, 0) down to (0, 20), and vertical from (0, 0) across to (100,
		// 0).
		boolean horizontal = orientation == SwingConstants.HORIZONTAL;
		((Graphics2D) g).setPaint(new GradientPaint
		(
			r.x, r.y, start,
			horizontal ? r.x : r.x + r.width, horizontal ? r.y + r.height : r.y, end
		));
		g.fillRect(r.x, r.y, r.width, r.height);
	}
}
