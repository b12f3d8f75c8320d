package callera.sw.editors.actor.collision;

import java.util.List;

import callera.core.engine.shapes.ShapeEntry;
import callera.thirdparty.org.jbox2d.collision.PolygonDef;
import callera.thirdparty.org.jbox2d.common.Vec2;

/**
 * Side panel for a box collision shape: x, y, width and height (applied with Enter) and the
 * physics controls. The box keeps the vertex order ShapeFactory.createBox2 gives it.
 */
@SuppressWarnings("serial")
public final class BoxEditor extends BoundsShapeEditor
{
	public BoxEditor(ShapePane parentPanel, ShapeEntry model)
	{
		super(parentPanel, model, "shape.w", "shape.h");
	}

	/**
	 * Makes the box the rectangle the fields give, e.g. 2, 3, 10, 5 gives (2,3) (12,3) (12,8) (2,8).
	 */
	@Override
	protected void apply()
	{
		int x = valueOf(fields[0]), y = valueOf(fields[1]), w = valueOf(fields[2]), h = valueOf(fields[3]);
		List<Vec2> v = ((PolygonDef) model.getShape()).getVertexList();
		v.set(0, new Vec2(x, y));
		v.set(1, new Vec2(x + w, y));
		v.set(2, new Vec2(x + w, y + h));
		v.set(3, new Vec2(x, y + h));
	}

	public void update()
	{
		update(Math.round(ShapeUtil.getX(model)), Math.round(ShapeUtil.getY(model)));
		fields[2].setText(String.valueOf(Math.round(ShapeUtil.getWidth(model))));
		fields[3].setText(String.valueOf(Math.round(ShapeUtil.getHeight(model))));
	}
}
