package callera.sw.editors.actor.collision;

import callera.core.engine.shapes.ShapeEntry;
import callera.thirdparty.org.jbox2d.collision.CircleDef;

/**
 * Side panel for a circle collision shape: the top-left x and y of its bounds and its radius
 * (applied with Enter), and the physics controls.
 */
@SuppressWarnings("serial")
public final class CircleEditor extends BoundsShapeEditor
{
	public CircleEditor(ShapePane parentPanel, ShapeEntry model)
	{
		super(parentPanel, model, "shape.r");
	}

	@Override
	protected void apply()
	{
		CircleDef c = (CircleDef) model.getShape();
		c.localPosition.x = valueOf(fields[0]);
		c.localPosition.y = valueOf(fields[1]);
		c.radius = valueOf(fields[2]);
	}

	public void update()
	{
		CircleDef c = (CircleDef) model.getShape();
		update(Math.round(c.localPosition.x), Math.round(c.localPosition.y));
		fields[2].setText(String.valueOf(Math.round(c.radius)));
	}
}
