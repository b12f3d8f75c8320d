/*
 * Wraps one collision shape as a selection: bounds, moves and deletion all go straight to that
 * shape through ShapeUtil and the collision model, and it always counts as one object.
 */
package callera.sw.editors.actor.collision;

import java.awt.Rectangle;

import callera.core.engine.shapes.ShapeEntry;

/**
 * The selection of one collision shape. Its bounds are the shape's bounding box.
 */
public final class ShapeSelection extends Selection
{
	private final ShapeEntry shape;

	public ShapeSelection(ShapeEntry shape)
	{
		this.shape = shape;
	}

	public ShapeEntry getShape()
	{
		return shape;
	}

	@Override
	public int getNumObjects()
	{
		return 1;
	}

	@Override
	public Rectangle getBounds()
	{
		// Each value is rounded on its own, so a shape at x 2.5 with width 3.4 gives x 3 and width
		// 3; a fresh rectangle comes back each call, as Selection asks.
		return new Rectangle(Math.round(ShapeUtil.getX(shape)), Math.round(ShapeUtil.getY(shape)),
			Math.round(ShapeUtil.getWidth(shape)), Math.round(ShapeUtil.getHeight(shape)));
	}

	@Override
	public void translate(int dx, int dy)
	{
		ShapeUtil.translate(shape, dx, dy);
	}

	@Override
	public void delete(CollisionModel model)
	{
		model.remove(shape);
	}

	@Override
	public boolean contains(Selection s)
	{
		return s == this;
	}

	@Override
	public String toString()
	{
		return shape.getName();
	}
}
