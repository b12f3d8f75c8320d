/*
 * Reserves a strip at the top of a component by wrapping its border in an empty inset, then paints
 * labelled marks right-aligned in that strip and turns mouse moves and clicks over them into hover
 * changes and clicks. paint() works out the mark rectangles anew each time it draws, and the mouse
 * handlers test against the rectangles of the last paint, so the marks answer the mouse only once
 * they have been painted. Subclasses change the labels through getLabels and what a click does
 * through clicked.
 */
package callera.sw.app.forge;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

import callera.sw.loc.LanguagePack;
import callera.sw.util.Fonts;

/**
 * Gives a component a strip along its top with an "Edit" mark at the right; clicking the mark
 * calls the component's edit(). The component paints the overlay from its paintComponent.
 */
public class EditOverlay
{
	protected static final LanguagePack lang = LanguagePack.get();
	
	private static final Color MARK = new Color(0, 0, 0, 170);
	private static final Color MARK_HOVER = new Color(0x33, 0x66, 0x99, 220);
	private static final int STRIP = 26;
	private static final int PAD = 5;
	
	private final EditOverlayable target;
	private final JComponent component;
	/**
	 * The rectangles from the last paint, one slot per label and null where the label was null;
	 * empty before the first paint, so markAt finds nothing then.
	 */
	private Rectangle[] marks = new Rectangle[0];
	/**
	 * Index of the mark under the mouse, or -1 for none.
	 */
	private int hover = -1;
	
	/**
	 * The target must be a JComponent.
	 */
	public EditOverlay(EditOverlayable target)
	{
		this.target = target;
		this.component = (JComponent) target;
		
		// The outer empty border adds STRIP pixels above whatever border the component had, which
		// stays inside it, so the component's contents move down below the strip.
		component.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(STRIP, 0, 0, 0), component.getBorder()));
		// Lays the component out again so the new inset takes effect.
		component.revalidate();
		
		MouseAdapter mouse = new MouseAdapter()
		{
			@Override
			public void mouseMoved(MouseEvent e)
			{
				setHover(markAt(e.getX(), e.getY()));
			}
			
			@Override
			public void mouseExited(MouseEvent e)
			{
				setHover(-1);
			}
			
			@Override
			public void mouseClicked(MouseEvent e)
			{
				int i = markAt(e.getX(), e.getY());
				
				if(i != -1)
				{
					clicked(i);
				}
			}
		};
		
		// One adapter serves both listener kinds: mouseMoved arrives through the motion listener,
		// while mouseExited and mouseClicked arrive through the mouse listener.
		component.addMouseListener(mouse);
		component.addMouseMotionListener(mouse);
	}
	
	/**
	 * The texts of the marks, left to right; a null one is not shown.
	 */
	protected String[] getLabels()
	{
		return new String[] {lang.get("forge.edit")};
	}
	
	/**
	 * Called with the index of the mark clicked.
	 */
	protected void clicked(int mark)
	{
		target.edit();
	}
	
	private void setHover(int i)
	{
		// Cursor and repaint change only when the hovered mark changes, not on every mouse move.
		if(i != hover)
		{
			hover = i;
			component.setCursor(Cursor.getPredefinedCursor(i == -1 ? Cursor.DEFAULT_CURSOR : Cursor.HAND_CURSOR));
			component.repaint();
		}
	}
	
	private int markAt(int x, int y)
	{
		for(int i = 0; i < marks.length; i++)
		{
			if(marks[i] != null && marks[i].contains(x, y))
			{
				return i;
			}
		}
		
		return -1;
	}
	
	public void paint(Graphics2D g)
	{
		String[] labels = getLabels();
		marks = new Rectangle[labels.length];
		
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setFont(Fonts.getBoldFont());
		FontMetrics fm = g.getFontMetrics();
		
		int right = component.getWidth() - PAD;
		
		// Walks the labels from the last to the first so the last sits at the right edge; for a
		// width of 300 and a 30-pixel text, right starts at 295, w is 40, the mark lands at x 255,
		// and the next one ends at 250.
		for(int i = labels.length - 1; i >= 0; i--)
		{
			if(labels[i] != null)
			{
				int w = fm.stringWidth(labels[i]) + 2 * PAD;
				// Starts 3 pixels down with a height of STRIP - 6, 20 pixels, leaving 3 above and
				// below inside the strip.
				marks[i] = new Rectangle(right - w, 3, w, STRIP - 6);
				right -= w + PAD;
				
				g.setColor(hover == i ? MARK_HOVER : MARK);
				g.fillRoundRect(marks[i].x, marks[i].y, marks[i].width, marks[i].height, 10, 10);
				g.setColor(Color.WHITE);
				// Centres the text vertically by placing its baseline at half the spare height
				// plus the font's ascent.
				g.drawString(labels[i], marks[i].x + PAD, marks[i].y + (marks[i].height - fm.getHeight()) / 2 + fm.getAscent());
			}
		}
	}
}
