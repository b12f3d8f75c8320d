package callera.sw.editors.snippet.designer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JComponent;

import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.block.Group;

/**
 * The bin in the bottom right corner of the shown edit area. Blocks dropped on it are deleted; it
 * lights up while a dragged block is over it.
 */
@SuppressWarnings("serial")
public class TrashCan extends JComponent
{
	private static final int SIZE = 48;
	private static final int MARGIN = 12;

	private EditArea area;
	private boolean hovered;

	public TrashCan()
	{
		setSize(SIZE, SIZE);
	}

	/**
	 * Moves the bin into the area now shown.
	 */
	public void setEditArea(EditArea area)
	{
		if(this.area != null)
		{
			this.area.remove(this);
		}

		this.area = area;
		area.add(this, 0);
		refreshBounds();
	}

	/**
	 * Keeps the bin in the corner of the visible part of the area.
	 */
	public void refreshBounds()
	{
		Rectangle r = area.getVisibleRect();
		setBounds(r.x + r.width - SIZE - MARGIN, r.y + r.height - SIZE - MARGIN, SIZE, SIZE);
		area.repaint();
	}

	public boolean isHovered()
	{
		return hovered;
	}

	public void setHovered(boolean hovered)
	{
		this.hovered = hovered;
		repaint();
	}

	public boolean boundsIntersectBlock(Block b)
	{
		return getBounds().intersects(area.localizeBounds(b));
	}

	public boolean boundsIntersectGroup(Group g)
	{
		for(Block b : g.getBlocks())
		{
			if(boundsIntersectBlock(b))
			{
				return true;
			}
		}

		return false;
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(hovered ? new Color(220, 60, 60) : new Color(120, 120, 120));
		// lid, handle and can
		g2.fillRoundRect(8, 8, SIZE - 16, 5, 3, 3);
		g2.fillRect(SIZE / 2 - 5, 4, 10, 4);
		g2.fillRoundRect(11, 15, SIZE - 22, SIZE - 20, 6, 6);
		g2.setColor(hovered ? new Color(255, 200, 200) : new Color(200, 200, 200));

		for(int x = 17; x < SIZE - 14; x += 6)
		{
			g2.drawLine(x, 19, x, SIZE - 10);
		}
	}
}
