/*
 * Paints a toggle button as one segment of a joined tab bar, with style choosing the shape: 0
 * alone, 1 first, 2 and 5 middle, 3 last, while other values paint no background. The theme
 * methods replace the color fields and arc that paintComponent reads. paintComponent picks colors
 * from the model state, fills and outlines the segment, then shifts the graphics down one pixel so
 * the label drawn by the superclass sits slightly lower.
 */
package callera.sw.util.comp;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JToggleButton;

import callera.sw.util.Fonts;
import callera.sw.util.Util;

public class TabGroupButton extends JToggleButton
{
	private final String name;
	
	public TabGroupButton(int style, String name)
	{
		super(name);
		this.name = name;
		
		setForeground(Color.WHITE);
		setFont(Fonts.getButtonFont());
		
		if (Util.isMacOSX())
		{
			setPreferredSize(new Dimension(getPreferredSize().width, 20));
		}
		else
		{
			setMargin(new Insets(3,10,3,10));
			setPreferredSize(new Dimension(getPreferredSize().width, 23));
		}
		
		this.style = style;
		setRolloverEnabled(true);
		setContentAreaFilled(false);
		setBorderPainted(false);	
		setFocusPainted(false);
		// The foreground set here is replaced on every paint with the color for the current state.
		setForeground(TEXT_COLOR);
	}
	
	/**
	 * Returns the text given at construction rather than a separately set component name.
	 */
	@Override
	public String getName()
	{
		return name;
	}
	
	private Color COLOR1 = new Color(100, 100, 100).darker();
	private Color COLOR2 = new Color(41, 41, 41).darker();
	private Color COLOR3 = COLOR2.brighter();
	private Color COLOR4 = COLOR1.brighter();
	private Color BORDER_COLOR = new Color(77, 77, 77).darker().darker();
	private Color TEXT_COLOR = new Color(193, 193, 193);
	private final Color TEXT_COLOR2 = new Color(0x232323);
	private final Color LIGHTGRAY1 = new Color(0xEAEAEA);
	private final Color LIGHTGRAY2 = new Color(141, 141, 141);
	
	private final int style;
	private int arc = 15;
	
	/**
	 * The blue values seed COLOR3 and COLOR4 before COLOR1 and COLOR2 are replaced with the light
	 * grays, so the pressed or selected gradient is blue-based while the unpressed one is gray.
	 */
	public void switchToBlueTheme()
	{
		 COLOR1 = new Color(0x6EAFDB).darker().darker();
		 COLOR2 = new Color(0x4187B5).darker().darker();
		 COLOR3 = COLOR1.brighter();
		 COLOR4 = COLOR2.brighter();
		 BORDER_COLOR = new Color(77, 77, 77).darker();
		 TEXT_COLOR = new Color(193, 193, 193);
		 arc = 8;
		 COLOR1 = LIGHTGRAY1;
		 COLOR2 = LIGHTGRAY2;
	}
	
	public void switchToBlueTheme2()
	{
		 COLOR1 = new Color(0x74C274).darker();
		 COLOR2 = new Color(0x62A362).darker();
		 COLOR3 = new Color(100, 150, 120);
		 COLOR4 = new Color(41, 61, 51);
		 BORDER_COLOR = new Color(77, 77, 77).darker();
		 TEXT_COLOR = new Color(193, 193, 193);
		 arc = 8;
		 COLOR1 = LIGHTGRAY1;
		 COLOR2 = LIGHTGRAY2;
	}
	
	@Override
	public void paintComponent(Graphics g)
	{
		Graphics2D g2d = (Graphics2D) g.create();
		
		int h = getHeight();
		int w = getWidth();
		
		g2d.setRenderingHint
		(
			RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON
		);
		
		GradientPaint GP;
		GradientPaint p1 = new GradientPaint(0.0f, 0.0f, BORDER_COLOR, 0.0f, h - 1, BORDER_COLOR);
		GradientPaint p2 = new GradientPaint(0.0f, 1.0f, BORDER_COLOR, 0.0f, h - 3, BORDER_COLOR);
		
		// Unpressed, unselected segments use COLOR1 to COLOR2 with dark text, brightening the
		// bottom color on rollover; pressed or selected ones use COLOR3 to COLOR4 with white text.
		if(!getModel().isPressed() && !getModel().isSelected())
		{
			if(getModel().isRollover())
			{
				GP = new GradientPaint(0, 0, COLOR1, 0, h, COLOR2.brighter(), true);
			}
			else
			{
				GP = new GradientPaint(0, 0, COLOR1, 0, h, COLOR2, true);
			}
			
			setForeground(TEXT_COLOR2);
		}
		else
		{
			GP = new GradientPaint(0, 0, COLOR3, 0, h, COLOR4, true);	
			setForeground(Color.white);
		}
		
		g2d.setPaint(GP);
		
		if (style == 0) //For having only one button
		{
			RoundRectangle2D.Float r2d = new RoundRectangle2D.Float(0, 0, w-1, h-1, arc, arc);
			Shape clip = g2d.getClip();
			g2d.clip(r2d);
			g2d.fillRect(0, 0, w, h);
			g2d.setClip(clip);
	
			g2d.setPaint(p1);
			g2d.drawRoundRect(0, 0, w - 1, h - 1, arc, arc);
			g2d.dispose();  
		}
		else if (style == 1) // The first button with rounded edges for a line
		{
			// The rounded rectangle extends 20 pixels past the right edge, so only its left
			// corners fall inside the button; a straight divider line then closes the right side.
			RoundRectangle2D.Float r2d = new RoundRectangle2D.Float(0, 0, w-1+20, h-1, arc, arc);
			Shape clip = g2d.getClip();
			g2d.clip(r2d);
			g2d.fillRect(0, 0, w, h);
			g2d.setClip(clip);
			
			g2d.setPaint(p1);
			g2d.drawRoundRect(0, 0, w - 1+20, h - 1, arc, arc);
			
			g2d.setPaint(p1);
			g2d.drawLine(w - 1, 1, w - 1, h);
			
			g2d.dispose();  
		}
		else if (style == 2) //For button in middle
		{		
			g2d.fillRect(0, 0, w, h);
			
			g2d.setPaint(p1);
			// The rectangle starts 5 pixels to the left and ends past the right edge, so only its
			// top and bottom lines are visible; the divider on the right is drawn separately.
			g2d.drawRect(-5,0,w-1+10,h-1);
			
			g2d.setPaint(p2);
			g2d.drawLine(w - 1, 1, w - 1, h);
			
			g2d.dispose();
		}
		else if (style == 5) //For button in middle with no edges.
		{   
			Rectangle original = g2d.getClipBounds();
			g2d.setClip(null);
			g2d.fillRect(0, 0, w+5, h);
			g2d.setClip(original);
			
			g2d.setPaint(p1);
			g2d.drawRect(-5,0,w-1+10,h-1);
			
			g2d.dispose();
		}
		else if (style == 3) //For button in the end
		{
			// Mirror of style 1: starting 20 pixels to the left leaves only the right corners
			// rounded.
			RoundRectangle2D.Float r2d = new RoundRectangle2D.Float(-20, 0, w-1+20, h-1, arc, arc);
			Shape clip = g2d.getClip();
			g2d.clip(r2d);
			g2d.fillRect(0, 0, w, h);
			g2d.setClip(clip);
	
			g2d.setPaint(p1);
			g2d.drawRoundRect(-20, 0, w - 1+20, h - 1, arc, arc);
			g2d.dispose();  
		}
		
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);

		g.translate(0,1);
		super.paintComponent(g);
		g.dispose();
	}
	
	
	
}
