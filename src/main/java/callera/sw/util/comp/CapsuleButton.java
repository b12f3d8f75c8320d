/*
 * Draws a rounded, gradient-filled push button with a fixed height and a width that follows its
 * label. setText recomputes the size from the text width. makeBig sets the big flag and reapplies
 * the current text, which switches both the size constants and the corner radius that
 * paintComponent reads. setTheme stores a start and end color and derives darker pressed colors
 * from them, and the red, green and big presets all go through it. paintComponent chooses a
 * gradient from the model state, paints shadow, fill and outline, and then lets JButton draw the
 * text on top.
 */
package callera.sw.util.comp;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JButton;

import callera.sw.lnf.Theme;
import callera.sw.util.Fonts;
import callera.sw.util.Util;

public class CapsuleButton extends JButton
{	
	private static final int ARC = 10;
	private static final int MIN_WIDTH = 40;
	private static final int BUTTON_HEIGHT = 22;
	
	private static final int BIG_ARC = 12;
	private static final int BIG_MIN_WIDTH = 50;
	private static final int BIG_BUTTON_HEIGHT = 25;
	
	private static final Color BIG_START = new Color(80, 150, 108);
	private static final Color BIG_END = new Color(40, 80, 64);
	
	private static final Color DISABLED_START = new Color(90, 90, 90);
	private static final Color DISABLED_END = new Color(45, 45, 45);
	
	private static final Color SHADOW_COLOR = new Color(30, 30, 30);
	private static final Color BORDER_COLOR = new Color(180, 180, 180);
	private static final Color TEXT_COLOR = new Color(250, 250, 250);
	
	private Color normalStart = new Color(80, 88, 120);
	private Color normalEnd = new Color(40, 44, 60);
	private Color pressedStart = normalStart.darker();
	private Color pressedEnd = normalEnd.darker();
	private boolean big = false;
	
	public CapsuleButton(String text)
	{
		this();
		setText(text);
	}
	
	public CapsuleButton()
	{
		setRolloverEnabled(true);
		
		setContentAreaFilled(false);
		setBorderPainted(false);
		setForeground(TEXT_COLOR);
		setFont(Fonts.getNormalFont());
		
		//NOTE: For mac, vertical sizing may need to be adjusted for margins. 
		if(!Util.isMacOSX())
		{
			setBorder(BorderFactory.createEmptyBorder(7, 17, 8, 17));
		}
		
		//For Mac L&Fs on older Java versions
		else if(Util.isMacOSX() && !Util.isJava16orNewer())
		{
			setMargin(new Insets(4, 0, 4, 0));
		}
		
		//For Mac L&Fs on newer Java versions
		else if(Util.isMacOSX() && Util.isJava16orNewer())
		{
			setMargin(new Insets(4, 0, 4, 0));
		}
		
		// Keeps the look-and-feel's maximum width but caps the height at BUTTON_HEIGHT; the next
		// setText replaces minimum, preferred and maximum sizes alike.
		setMaximumSize(new Dimension(getMaximumSize().width, BUTTON_HEIGHT));
	}
	
	public void makeBig()
	{
		big = true;
		setTheme(BIG_START, BIG_END);
		
		// Reapplying the unchanged text reruns the sizing in setText, now with the big constants.
		setText(getText());
	}
	
	@Override
	public void setText(String text)
	{
		super.setText(text);
		
		//Alter button size based on text
		Dimension d;
		if(big)
		{
			// Width is the text width clamped up to the minimum, plus the minimum again as
			// padding: with BIG_MIN_WIDTH 50, a 30-pixel label gives max(50, 30) + 50 = 100, and a
			// 120-pixel label gives 170.
			int w = getFontMetrics(getFont()).stringWidth(getText());
			w = Math.max(BIG_MIN_WIDTH, w);
			d = new Dimension(w + BIG_MIN_WIDTH, BIG_BUTTON_HEIGHT);
		}
		else
		{
			// Same rule with MIN_WIDTH 40: a 30-pixel label gives 80 and a 100-pixel label gives
			// 140, at height 22.
			int w = getFontMetrics(getFont()).stringWidth(text);
			w = Math.max(MIN_WIDTH, w);
			d = new Dimension(MIN_WIDTH + w, BUTTON_HEIGHT);
		}
		
		setMinimumSize(d);
		setPreferredSize(d);
		setMaximumSize(d);
	}
	
	public void useRedTheme()
	{
		setTheme(Theme.RED_START, Theme.RED_END);
	}
	
	public void useGreenTheme()
	{
		setTheme(Theme.GREEN_START, Theme.GREEN_END);
	}
	
	public void setTheme(Color start, Color end)
	{
		normalStart = start;
		normalEnd = end;
		pressedStart = normalStart.darker();
		pressedEnd = normalEnd.darker();
		repaint();
	}
	
	@Override
	public void paintComponent(Graphics g)
	{
		Graphics2D g2d = (Graphics2D) g;
		
		int h = getHeight();
		int w = getWidth();
		int arc = (big) ? BIG_ARC : ARC;
		
		g2d.setRenderingHint
		(
			RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON
		);
		
		GradientPaint fillPaint;
		// Pressed or selected takes precedence over every other state, even disabled. Otherwise
		// disabled is checked before rollover, which only brightens the bottom color. Every
		// gradient is cyclic and runs vertically over the full height.
		if(!getModel().isPressed() && !getModel().isSelected())
		{
			if(!getModel().isEnabled())
			{
				fillPaint = new GradientPaint(0, 0, DISABLED_START, 0, h, DISABLED_END, true);
			}
			else if(getModel().isRollover())
			{
				fillPaint = new GradientPaint(0, 0, normalStart, 0, h, normalEnd.brighter(), true);
			}
			else
			{
				fillPaint = new GradientPaint(0, 0, normalStart, 0, h, normalEnd, true);
			}
		}
		else
		{
			fillPaint = new GradientPaint(0, 0, pressedStart, 0, h, pressedEnd, true);
		}

		//drop shadow
		g2d.setPaint(new GradientPaint(0, 0, SHADOW_COLOR, 0, h, SHADOW_COLOR));
		// The shadow is offset by one pixel and reaches lower than the fill drawn next, so after
		// the fill it stays visible as a dark edge along the right and bottom.
		g2d.fillRoundRect(1, 1, w - 1, h - 1, arc, arc);
		
		//fill bg
		g2d.setPaint(fillPaint);
		g2d.fillRoundRect(0, 0, w - 1, h - 2, arc, arc);
		
		//outline
		g2d.setPaint(new GradientPaint(0, 0, BORDER_COLOR, 0, h, BORDER_COLOR));
		g2d.drawRoundRect(0, 0, w - 1, h - 2, arc, arc);
		
		((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		
		// Runs last so the label lands on the custom background; with content area filling off,
		// the superclass paints no background over it.
		super.paintComponent(g);
	}
}
