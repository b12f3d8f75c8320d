/*
 * Fills each JIDE tab with a vertical gradient from the provider's colour to that colour scaled by
 * the provider's factor. It uses the base painting when no provider is set or the provider returns
 * null for a tab. The provider can be swapped at any time.
 */
package callera.sw.lnf;

import com.jidesoft.plaf.basic.BasicJideTabbedPaneUI;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * The document tabs. Registered as "JideTabbedPaneUI"; a TabColorProvider, when set, colours the
 * tab backgrounds.
 */
public class AluminumJideTabbedPaneUI extends BasicJideTabbedPaneUI
{
	private TabColorProvider tabColorProvider;
	
	public static ComponentUI createUI(JComponent c)
	{
		return new AluminumJideTabbedPaneUI();
	}
	
	public void setTabColorProvider(TabColorProvider tabColorProvider)
	{
		this.tabColorProvider = tabColorProvider;
		
		// Before the UI is installed on a pane there is nothing to repaint.
		if(_tabPane != null)
		{
			_tabPane.repaint();
		}
	}
	
	@Override
	protected void paintTabBackground(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected)
	{
		Color top = (tabColorProvider == null) ? null : tabColorProvider.getColor(tabIndex, isSelected);
		
		if(top == null)
		{
			super.paintTabBackground(g, tabPlacement, tabIndex, x, y, w, h, isSelected);
			return;
		}
		
		Graphics2D g2d = (Graphics2D) g;
		g2d.setPaint(new GradientPaint(x, y, top, x, y + h, scale(top, tabColorProvider.getGradient())));
		g2d.fillRect(x, y, w, h);
	}
	
	/**
	 * Multiplies each channel and clamps it at 255, giving an opaque colour: (100, 200, 250) by
	 * 0.8 gives (80, 160, 200), and by 1.2 gives (120, 240, 255).
	 */
	static Color scale(Color c, float f)
	{
		return new Color
		(
			Math.min(255, Math.round(c.getRed() * f)),
			Math.min(255, Math.round(c.getGreen() * f)),
			Math.min(255, Math.round(c.getBlue() * f))
		);
	}
}
