package callera.sw.editors.actor.collision;

import java.awt.Rectangle;

/**
 * Something selected in the collision preview: one shape or a group of them. Positions are in
 * image pixels. While dragged, the selection shows a ghost at the place it would move to.
 */
public abstract class Selection
{
	private boolean selected;
	private boolean onlyOneSelected;
	private boolean drawingGhost;
	protected final Rectangle ghost = new Rectangle();

	public abstract int getNumObjects();

	/**
	 * A new rectangle each call, so callers may change it.
	 */
	public abstract Rectangle getBounds();

	public abstract void translate(int dx, int dy);

	/**
	 * Removes the selected shapes from the model.
	 */
	public abstract void delete(CollisionModel model);

	public abstract boolean contains(Selection s);

	public int getX()
	{
		return getBounds().x;
	}

	public int getY()
	{
		return getBounds().y;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	public void setOnlyOneSelected(boolean onlyOneSelected)
	{
		this.onlyOneSelected = onlyOneSelected;
	}

	public boolean isDrawingGhost()
	{
		return drawingGhost;
	}

	public void drawingGhost(boolean drawingGhost)
	{
		this.drawingGhost = drawingGhost;
	}

	public Rectangle getGhost()
	{
		return ghost;
	}

	public void setGhostLocation(int x, int y)
	{
		ghost.setLocation(x, y);
	}

	public void resetGhostSize()
	{
		Rectangle r = getBounds();
		ghost.setSize(r.width, r.height);
	}

	public void dispose()
	{
		selected = false;
		onlyOneSelected = false;
		drawingGhost = false;
	}
}
