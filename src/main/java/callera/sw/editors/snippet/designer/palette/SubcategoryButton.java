/*
 * Draws a palette category tab as a toggle button with its own gradient background and outline,
 * and hands selection to an owning SubcategoryListing on mouse press. The constructor sets
 * margins, an empty border and a 25-pixel preferred height, turns off the look-and-feel fill,
 * border and focus painting, and registers the button as its own mouse listener. paintComponent
 * paints the background shape chosen by style, then lets the superclass draw the text and icon on
 * top. When a listing is present, the selected look follows the listing's selectedButton rather
 * than this button's own model state.
 */
package callera.sw.editors.snippet.designer.palette;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

import callera.sw.util.Fonts;
import callera.sw.util.Util;

/**
 * Category Tabs for the palette
 */
public class SubcategoryButton extends JToggleButton implements MouseListener
{
	/**
	 * May be null; the button then acts as a standalone toggle, and its selected look comes from
	 * its own model.
	 */
	private final SubcategoryListing categoryPanel;   
    private final String name;
    /**
     * Set only through switchToBigBlueTheme and read in paintComponent, where it changes only the
     * idle outline colors; the new look shows at the next repaint.
     */
    private boolean useBigBlueTheme = false;
    
    public SubcategoryButton(int style, SubcategoryListing categoryPanel, String name, ImageIcon icon)
    {
        super(name);
        this.name = name;
        this.categoryPanel = categoryPanel;
        if(icon != null)
        	setIcon(icon);
        setForeground(Color.WHITE);
        setFont(Fonts.getButtonFont());
        // The platform checks change only the margin; every branch sets the same 5/8 empty border.
        if(Util.isMacOSX())
        {
        	if(Util.isJava16orNewer())
        	{        
        		setMargin(new Insets(4, 0, 4, 0));   
        		setBorder(BorderFactory.createEmptyBorder(5, 8, 5, 8)); 
        	}
        	
        	else
        	{
        		setMargin(new Insets(4, 7, 4, 7));    
        		setBorder(BorderFactory.createEmptyBorder(5, 8, 5, 8)); 
        	}
        }
        
        else
        {
        	setMargin(new Insets(3, 7, 3, 7));         
        	setBorder(BorderFactory.createEmptyBorder(5, 8, 5, 8)); 
        }
 
		// Keeps the width computed from the text, icon and border but fixes the height at 25
		// pixels.
		setPreferredSize(new Dimension(getPreferredSize().width, 25));        
        addMouseListener(this);
        this.style = style;
        setRolloverEnabled(true);
		// With fill and border painting off, the superclass draws only the text and icon, so the
		// background painted in paintComponent stays visible.
		setContentAreaFilled(false);
		setBorderPainted(false);
		setFocusPainted(false);
		// Replaces the white set above; paintComponent sets white or black again on every paint,
		// depending on the selected look.
		setForeground(TEXT_COLOR);		
    }    
    
    @Override
    public String getName() 
    {
    	return name;
    }
    
    public void switchToBigBlueTheme()
    {
    	useBigBlueTheme = true;
    }

    @Override
	public void mousePressed(MouseEvent e) 
    {   
    	if(categoryPanel != null)
    	{
			// The selection is recorded before the repaint, so the buttons redraw against the new
			// selectedButton.
			categoryPanel.selectButton(this);
			categoryPanel.repaintButtons();
			categoryPanel.refreshParent(this);
    	}
	}    
    
	@Override
	public void mouseReleased(MouseEvent e) 
	{
		
	}

	@Override
	public void mouseEntered(MouseEvent e) 
	{
		
	}

	@Override
	public void mouseExited(MouseEvent e) 
	{
		
	}

	@Override
	public void mouseClicked(MouseEvent e) 
	{
		
	}	
	
	////////////////////// DRAWING SECTION ////////////////////////
	
    private static final Color COLOR1 = new Color(255, 255, 255);
    private static final Color COLOR2 = new Color(141, 141, 141);
    private static final Color COLOR3 = new Color(150, 172, 200);
    private static final Color COLOR4 = new Color(80, 100, 120);
    private static final Color BORDER_COLOR = new Color(77, 77, 77);
    private static final Color BORDER_COLOR2 = new Color(30, 100, 180);
    private static final Color TEXT_COLOR = new Color(23, 23, 23);
    
    /**
     * Corner arc width and height in pixels for every rounded tab shape.
     */
    private static final int ARC = 10;
    /**
     * 0 draws a standalone rounded tab, 1 the first, 2 a middle and 3 the last tab of a joined
     * row; any other value paints no background.
     */
    private final int style;
    
    @Override
	public void paintComponent(Graphics g) 
    {
        // Works on a copy so the antialiasing hint and paints do not carry over to the graphics
        // passed to super.paintComponent; each style branch disposes of it.
        Graphics2D g2d = (Graphics2D) g.create();
        int h = getHeight();
        int w = getWidth();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        GradientPaint p1, p2;

		if(useBigBlueTheme)
		{
        	// Big blue theme strokes run from BORDER_COLOR darkened twice at the top to darkened
        	// once at the bottom; p2 starts one pixel lower and is used only for the divider in
        	// style 2.
        	p1 = new GradientPaint(0, 0, BORDER_COLOR.darker().darker(), 0, h - 1, BORDER_COLOR.darker());
        	p2 = new GradientPaint(0, 1, BORDER_COLOR.darker().darker(), 0, h - 3, BORDER_COLOR.darker());
		}

		else
		{
			p1 = new GradientPaint(0, 0, BORDER_COLOR, 0, h - 1, BORDER_COLOR);
			p2 = new GradientPaint(0, 1, BORDER_COLOR, 0, h - 3, BORDER_COLOR);
		}

        GradientPaint GP;              

        // Drawn as selected while pressed; otherwise the model's selected flag decides when there
        // is no listing, and identity with the listing's selectedButton decides when there is one.
        if (getModel().isPressed() || (categoryPanel == null && getModel().isSelected()) ||
        		(categoryPanel != null && equals(categoryPanel.selectedButton)))
        {            
            GP = new GradientPaint(0, 0, COLOR3, 0, h, COLOR4, true);
            setForeground(Color.white);
        }

        else
        {
            GP = new GradientPaint(0, 0, COLOR1, 0, h, COLOR2, true);
            setForeground(Color.BLACK); 
        }

        // Hover recolors the outline blue only while the model is not selected; the fill stays as
        // chosen above.
        if (getModel().isRollover() && !getModel().isSelected())
        {
            p1 = new GradientPaint(0, 0, BORDER_COLOR2, 0, h - 1, BORDER_COLOR2);
            p2 = new GradientPaint(0, 1, BORDER_COLOR2, 0, h - 3, BORDER_COLOR2);
        }     

       g2d.setPaint(GP);
       
       //new tab
       if(style == 0)
       {
           // Fills through a rounded clip and then restores the old clip, so the corners outside
           // the arc stay unpainted.
           RoundRectangle2D.Float r2d = new RoundRectangle2D.Float(0, 0, w - 1, h - 1, ARC, ARC);
           Shape clip = g2d.getClip();
           g2d.clip(r2d);
           g2d.fillRect(0, 0, w, h);
           g2d.setClip(clip);
           g2d.setPaint(p1);
           g2d.drawRoundRect(0, 0, w - 1, h - 1, ARC, ARC);
           g2d.dispose();
       }
       
       //first tab
       else if(style == 1)
       {
           // The rectangle reaches 20 pixels past the right edge, so only the left corners look
           // rounded; the line at w - 1 closes the right side as a divider.
           RoundRectangle2D.Float r2d = new RoundRectangle2D.Float(0, 0, w - 1 + 20, h - 1, ARC, ARC);
           Shape clip = g2d.getClip();
           g2d.clip(r2d);
           g2d.fillRect(0, 0, w, h);
           g2d.setClip(clip);
           g2d.setPaint(p1);
           g2d.drawRoundRect(0, 0, w - 1 + 20, h - 1, ARC, ARC);
           g2d.setPaint(p1);
           g2d.drawLine(w - 1, 1, w - 1, h);
           g2d.dispose();
       }
       
       //next tab
       else if(style == 2)
       {
            // Square fill; the outline runs from 5 pixels left of the edge to beyond the right
            // edge, so only its top and bottom show, and p2 draws the right divider.
            g2d.fillRect(0, 0, w, h);
            g2d.setPaint(p1);
            g2d.drawRect(-5, 0, w - 1 + 10, h - 1);
            g2d.setPaint(p2);
            g2d.drawLine(w - 1, 1, w - 1, h);
            g2d.dispose();
       }
       
       //last tab
       else if(style == 3)
       {
           // Mirror of style 1: with w = 100 the shape spans x = -20 to 99, so the left corners
           // fall outside and only the right corners are rounded.
           RoundRectangle2D.Float r2d = new RoundRectangle2D.Float(-20, 0, w - 1 + 20, h - 1, ARC, ARC);
           Shape clip = g2d.getClip();
           g2d.clip(r2d);
           g2d.fillRect(0, 0, w, h);
           g2d.setClip(clip);
           g2d.setPaint(p1);
           g2d.drawRoundRect(-20, 0, w - 1 + 20, h - 1, ARC, ARC);
           g2d.dispose();
       }
       
       // Runs on the original graphics after the background is done, so the text and icon draw
       // over it.
       super.paintComponent(g);   
       
       ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);
       ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }
}
