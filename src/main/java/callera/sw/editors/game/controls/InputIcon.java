/*
 * Paints a fixed 40×40 white rounded tile that shows an arrow image, a shared "special" image or
 * the key's text label for an input action. The constructor sets only the label, and refresh
 * replaces the key count, label and key code that paintIcon reads on each repaint. Until refresh
 * is called, the key count and key code are zero, so the label alone decides what is drawn.
 * Branches are tried in order: several keys first, then the four arrow key codes, then text, then
 * the special image.
 */
package callera.sw.editors.game.controls;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;

import javax.swing.Icon;

import callera.sw.util.Fonts;
import callera.sw.util.Loader;
import callera.sw.util.Util;

/**
 * An icon for displaying input action icons.
 */
public class InputIcon implements Icon
{
	private static final String RIGHT_LOC = "res/dialogs/game/right.png";
	private static final String LEFT_LOC = "res/dialogs/game/left.png";
	private static final String DOWN_LOC = "res/dialogs/game/down.png";
	private static final String UP_LOC = "res/dialogs/game/up.png";
	private static final String SPECIAL_LOC = "res/dialogs/game/special.png";
		
	/**
	 * Top-left offset, inside the tile, at which every image is drawn, whatever the image's size.
	 */
	private static final int Y_OFFSET = 12;
	private static final int X_OFFSET = 13;
	/**
	 * Used as both arc width and arc height of the rounded background.
	 */
	private static final int ROUNDEDNESS = 15;
	private static final int BORDER_THICKNESS = 2;
	private static final int DEFAULT_WIDTH = 40;
	private static final int DEFAULT_HEIGHT = 40;
	
	/**
	 * Number of keys to be associated with the input action for this icon 
	 */	
	private int keyNum;
	
	/**
	 * Virtual key code (keyCode) of the associated control's key.
	 */
	private int vk;
	
	/**
	 * Key for label
	 */
	private String key;
			
	/**
	 * Creates a new input icon
	 */
	public InputIcon(String key)
	{		
		this.key = key;
	}	

	/**
	 * Refreshes this InputIcon
	 */
	public void refresh(int keyNum, String key, int vk)
	{
		this.keyNum = keyNum;
		this.key = key;
		this.vk = vk;
	}		

	@Override
	public int getIconHeight()
	{
		return DEFAULT_HEIGHT;
	}

	@Override
	public int getIconWidth()
	{
		return DEFAULT_WIDTH;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) 
	{					
		((Graphics2D) g).setRenderingHint
		(
			RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON
		);  
		
		((Graphics2D) g).setRenderingHint
		(
			RenderingHints.KEY_INTERPOLATION,
			RenderingHints.VALUE_INTERPOLATION_BICUBIC
		);
				
		// The tile always fills the default size and ignores the size of the component it is
		// painted on.
		final int width = DEFAULT_WIDTH;
		final int height = DEFAULT_HEIGHT;		
						
		//Draw background
		g.translate(x, y);		
		// After the translate above, drawing uses coordinates relative to the icon's top-left
		// corner.
		g.setColor(Color.WHITE);		
		g.fillRoundRect(0, 0, width, height, ROUNDEDNESS, ROUNDEDNESS);
				
		//Draw text or icon
		if(keyNum > 1)
		{
			// A count above one wins over the key code, so with a count of 2 and VK_UP the special
			// image is drawn, not the up arrow.
			Image img = Loader.loadIcon(SPECIAL_LOC).getImage();
			g.drawImage(img, X_OFFSET, Y_OFFSET, null);
		}
		else if(vk == KeyEvent.VK_UP)
		{
			Image img = Loader.loadIcon(UP_LOC).getImage();
			g.drawImage(img, X_OFFSET, Y_OFFSET, null);
		}
		else if(vk == KeyEvent.VK_DOWN)
		{
			Image img = Loader.loadIcon(DOWN_LOC).getImage();
			g.drawImage(img, X_OFFSET, Y_OFFSET, null);
		}
		else if(vk == KeyEvent.VK_LEFT)
		{
			Image img = Loader.loadIcon(LEFT_LOC).getImage();
			g.drawImage(img, X_OFFSET, Y_OFFSET, null);
		}
		else if(vk == KeyEvent.VK_RIGHT)
		{
			Image img = Loader.loadIcon(RIGHT_LOC).getImage();
			g.drawImage(img, X_OFFSET, Y_OFFSET, null);
		}
		else if((Util.isMacOSX() || key.length() <= 1))
		{
			g.setFont(Fonts.getTitleBoldFont());
			g.setColor(Color.BLACK);
			// The text is drawn at a fixed baseline point within the tile and is not centred on
			// the label's width.
			g.drawString(key, 15, 26);			
		}
		else
		{
			Image img = Loader.loadIcon(SPECIAL_LOC).getImage();
			g.drawImage(img, X_OFFSET, Y_OFFSET, null);
		}
				
		// Undoes the earlier translate so the caller's Graphics is left unshifted for later
		// painting.
		g.translate(-x, -y);
	}	
}
