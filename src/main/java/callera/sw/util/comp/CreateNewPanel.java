/*
 * Shows a fixed-size clickable tile with a centered, wrapped phrase inside a dashed rounded
 * border; a mouse press anywhere on it passes that phrase to the listener's addAddon. Mouse enter
 * and exit toggle mouseIn and repaint, and paintComponent uses that flag to pick the fill color.
 * The nested layout lets FlowLayout place the label and then shifts it so the content sits
 * vertically centered.
 */
package callera.sw.util.comp;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import callera.sw.lnf.Theme;
import callera.sw.util.Fonts;
import callera.sw.util.HTML;
import callera.sw.util.listeners.CreateNewListener;

public class CreateNewPanel extends JPanel
{	
	private boolean mouseIn;
	
	public CreateNewPanel(CreateNewListener listener, String phrase)
	{
		super();
		mouseIn = false;
		
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder(22, 22, 22, 22));
		
		Dimension d = new Dimension(209, 102);
		
		setPreferredSize(d);
		setMinimumSize(d);
		setMaximumSize(d);
		
		l = new JLabel(new HTML(phrase).center().wrap());
		l.setForeground(Theme.LIGHT_BG_COLOR.brighter());
		l.setFont(Fonts.getNormalFont());
		
		setLayout(new MyFlowLayout());
		add(l);
		
		addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				listener.addAddon(phrase);
			}
			
			public void mouseEntered(MouseEvent e)
			{
				mouseIn = true;
				repaint();
			}
			
			public void mouseExited(MouseEvent e)
			{
				mouseIn = false;
				repaint();
			}
		});
	}
	
	public void setLabelIcon(Icon i)
	{
		l.setIconTextGap(10);
		l.setIcon(i);
	}
	
	public void setLabelFont(Font f)
	{
		l.setFont(f);
	}
	
	public void resetLabelSize(Dimension d)
	{
		l.setPreferredSize(d);
		l.setMinimumSize(d);
		l.setMaximumSize(d);
	}
	
	@Override public void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		// A 2-pixel round-capped stroke, dashed 7 on and 7 off, so the outline drawn below appears
		// as a dashed border.
		Stroke stroke = new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 15f, new float[]{7,7}, 1.5f);
		((Graphics2D) g).setStroke(stroke);
		
		int borderX = 0;
		int borderY = 11;

		if(mouseIn)
		{
			g.setColor(Theme.BG_COLOR);
		}
		else
		{
			g.setColor(Theme.EDITOR_BG_COLOR);
		}
		
		// The box is inset 11 pixels at top and bottom and spans the width minus one so the
		// outline fits: at the 209 by 102 size set in the constructor it is 208 by 80, running
		// from y 11 to y 91.
		g.fillRoundRect(borderX, borderY, getSize().width - borderX* 2 - 1, getSize().height - borderY * 2, 15, 15);
		
		g.setColor(Theme.LIGHT_BG_COLOR.brighter());
		g.drawRoundRect(borderX, borderY, getSize().width - borderX * 2 - 1, getSize().height - borderY * 2, 15, 15);
	
		((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
	}

	private final JLabel l;
	
    private static final class MyFlowLayout extends FlowLayout
	{
        public MyFlowLayout()
		{
            super(FlowLayout.CENTER, 10, 0);
        }
        
        /**
         * Holds the tree lock, as FlowLayout itself does, because it reads and moves child bounds.
         */
        @Override public void layoutContainer(Container target)
		{
            synchronized (target.getTreeLock())
			{
                super.layoutContainer(target);
                // After the loop, high is the topmost top edge and low the lowest bottom edge
                // among the children as FlowLayout placed them.
                int high = Integer.MAX_VALUE, low = 0;
                int nmembers = target.getComponentCount();
                for(int ii=0; ii< nmembers; ++ii)
				{
                    Component cmp = target.getComponent(ii);
                    Point loc = cmp.getLocation();
                    int top = loc.y;
                    int btm = top + cmp.getHeight();
                    low = Math.max(btm, low);
                    high = Math.min(top, high);
                }
                Insets insets = target.getInsets();
                // maxht is the space between the insets less the vertical gap on both sides. delta
                // is what is left after the content height, halved for centered alignment so the
                // content moves to the middle. Example: height 102, insets 22 and 22 and gap 0
                // give 58, so a 40-pixel label placed at y 22 moves down (58 - 40) / 2 = 9 to y
                // 31.
                int maxht =target.getHeight()-(insets.bottom+insets.top+ getVgap()*2);
                int delta = maxht -(low - high);
                if(getAlignment() == CENTER) delta /= 2;
                for(int ii=0; ii< nmembers; ++ii)
				{
                    Component cmp = target.getComponent(ii);
                    Point newLoc = cmp.getLocation();
                    newLoc.y += delta;
                    cmp.setLocation(newLoc);
                }
            }
        }
    }
}
