package callera.sw.app;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import callera.sw.lnf.Theme;
import callera.sw.util.Fonts;
import callera.sw.util.Loader;
import callera.sw.util.Util;

/**
 * Displays an overlay on the screen to indicate that something is slow.
 */
public final class ProgressOverlay extends JPanel
{
	//-------------------------------------------------------------------------
	// Static variables
	//-------------------------------------------------------------------------
    
    /**
     * Loaded instance of the spinner.
     */
	private static final Image IMG =
	    Loader.loadIcon("res/global/spinner2.gif").getImage();
	
	/**
	 * The preferred width of the overlay.
	 */
	private static final int WIDTH = 80;
	
	/**
	 * The preferred height of the overlay.
	 */
    private static final int HEIGHT = 68;
    
    /**
     * The preferred width of the border.
     */
    private static final int BORDER_SIZE = 1;
    
	//-------------------------------------------------------------------------
	// Instance variables
	//-------------------------------------------------------------------------

    /**
     * Label that contains the indicator image and text.
     */
	private final JLabel label;
	
	//-------------------------------------------------------------------------
	// Constructor
	//-------------------------------------------------------------------------
	
	/**
	 * Constructor.
	 */
	public ProgressOverlay()
	{
	    // Opaque is correct only because paintComponent fills the whole bounds itself.
	    setOpaque(true);
	    setBackground(Color.DARK_GRAY);
	    
	    // The line border is drawn only outside Mac OS X.
	    if(!Util.isMacOSX())
	    {
	        setBorder(BorderFactory.createLineBorder(Theme.BORDER_COLOR, BORDER_SIZE));
	    }
	    setLayout(new BorderLayout());
	    
		label = new JLabel();
		label.setIcon(new ImageIcon(IMG));
        label.setHorizontalAlignment(JLabel.CENTER);
        label.setHorizontalTextPosition(JLabel.CENTER);
        label.setVerticalTextPosition(JLabel.BOTTOM);
		label.setForeground(Color.WHITE);
		label.setIconTextGap(6);
		label.setFont(Fonts.getNormalFont());
        add(label, BorderLayout.CENTER);
		
		if(Util.isMacOSX())
		{
		    // On Mac OS X the height gets 12 extra pixels, and BORDER_SIZE still counts although
		    // no border is set. That gives 80*2+1*2 = 162 by 68+12+1*2 = 82. Elsewhere the size is
		    // 162 by 70.
		    setPreferredSize(new Dimension(WIDTH * 2 + BORDER_SIZE * 2, (HEIGHT + 12) + BORDER_SIZE * 2));
		}
		else
		{
		    setPreferredSize(new Dimension(WIDTH * 2 + BORDER_SIZE * 2, HEIGHT + BORDER_SIZE * 2));
		}
	}
	
	//-------------------------------------------------------------------------
	// Instance implementations
	//-------------------------------------------------------------------------

	@Override
	public void paintComponent(Graphics g)
	{
	    // Fills with the background colour without calling super. The label is a child component,
	    // so it is still painted on top.
	    g.setColor(Color.DARK_GRAY);
	    g.fillRect(0, 0, getWidth(), getHeight());
	}
	
    /**
     * Shows the given message.
     */
	public void setMessage(String message)
	{
		label.setText(message);
	}
}
