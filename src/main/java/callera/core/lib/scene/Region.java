package callera.core.lib.scene;

import java.awt.Color;

import callera.thirdparty.org.jbox2d.collision.CircleDef;
import callera.thirdparty.org.jbox2d.collision.PolygonDef;
import callera.thirdparty.org.jbox2d.collision.ShapeDef;

/**
 * A named area of a scene: a box, a polygon or a circle, placed at x, y.
 */
public class Region
{
	private ShapeDef shape;
	private int ID;
	private String name;
	private final String type;
	private int x;
	private int y;
	/** New regions start in this colour; a read region takes its saved one. */
	private Color color = new Color(0, 128, 255);

	/**
	 * type is "box", "poly" or "circle".
	 */
	public Region(ShapeDef shape, int ID, String name, String type)
	{
		this.shape = shape;
		this.ID = ID;
		this.name = name;
		this.type = type;
	}

	public ShapeDef getShape()
	{
		return shape;
	}

	public void setShape(ShapeDef shape)
	{
		this.shape = shape;
	}

	public int getID()
	{
		return ID;
	}

	public void setID(int ID)
	{
		this.ID = ID;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getType()
	{
		return type;
	}

	public int getX()
	{
		return x;
	}

	public void setX(int x)
	{
		this.x = x;
	}

	public int getY()
	{
		return y;
	}

	public void setY(int y)
	{
		this.y = y;
	}

	public Color getColor()
	{
		return color;
	}

	public void setColor(Color color)
	{
		this.color = color;
	}

	/**
	 * The shape's width: the diameter of a circle, the bounding width of a polygon.
	 */
	public int getWidth()
	{
		return shape instanceof CircleDef ? (int) (((CircleDef) shape).radius * 2) : ((PolygonDef) shape).getWidth();
	}

	public int getHeight()
	{
		return shape instanceof CircleDef ? (int) (((CircleDef) shape).radius * 2) : ((PolygonDef) shape).getHeight();
	}
}
