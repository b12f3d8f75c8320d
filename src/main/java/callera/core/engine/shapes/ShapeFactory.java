/*
 * Builds jbox2d shape definitions from string parameters, box dimensions, circle data or point
 * lists. create() parses a type keyword and an array of numeric strings. The box builders and
 * createPoly add vertices in the order given, so vertex order decides winding.
 */
package callera.core.engine.shapes;

import java.awt.Point;
import java.util.ArrayList;

import callera.thirdparty.org.jbox2d.collision.CircleDef;
import callera.thirdparty.org.jbox2d.collision.PolygonDef;
import callera.thirdparty.org.jbox2d.collision.ShapeDef;
import callera.thirdparty.org.jbox2d.common.Vec2;

public final class ShapeFactory 
{
	public static final String RECT = "rect";
	public static final String CIRCLE = "circle";
	public static final String POLYGON = "poly";

	private ShapeFactory()
	{
		// enforced non-instantiation
	}
	
    /**
     * For CIRCLE the params are radius, x, y: {"10","3","4"} gives radius 10 centred at (3,4). For
     * POLYGON params[0] is the vertex count, followed by x,y pairs. Any other type returns null.
     */
    public static ShapeDef create(String type, String[] params)
    {
    	if (type.equals(ShapeFactory.CIRCLE))
    	{
    		int radius = Integer.parseInt(params[0]);
    		int x = Integer.parseInt(params[1]);
    		int y = Integer.parseInt(params[2]);
         	return createCircle(x, y, radius);
    	}
    	else if (type.equals(ShapeFactory.POLYGON))
    	{
            PolygonDef p = new PolygonDef();
            
            int numVertices = Integer.parseInt(params[0]);
            // i steps two slots per vertex starting after the count: {"3","0","0","1","0","0","1"}
            // yields (0,0), (1,0), (0,1).
            for (int i = 1, vIndex = 0; vIndex < numVertices; vIndex++, i+=2)
            {
                p.addVertex(new Vec2(Float.parseFloat(params[i]), Float.parseFloat(params[i + 1])));
            }

            return p;
    	}
    	
    	return null;
    }

    /**
     * Goes (x,y), (x+w,y), (x+w,y+h), (x,y+h), the opposite winding to createBox.
     */
    public static PolygonDef createBox2(int x, int y, float w, float h)
    {
        PolygonDef box = new PolygonDef();
        box.addVertex(new Vec2(x, y));
        box.addVertex(new Vec2(x + w, y));
        box.addVertex(new Vec2(x + w, y + h));
        box.addVertex(new Vec2(x, y + h));
        return box;
    }

    /**
     * Goes (x,y), (x,y+h), (x+w,y+h), (x+w,y), the reverse of createBox2.
     */
    public static PolygonDef createBox(int x, int y, float w, float h)
    {
        PolygonDef box = new PolygonDef();
        box.addVertex(new Vec2(x, y));
        box.addVertex(new Vec2(x, y + h));
        box.addVertex(new Vec2(x + w, y + h));
        box.addVertex(new Vec2(x + w, y));
        return box;
    }

    public static CircleDef createCircle(int x, int y, int radius)
    {
    	CircleDef circle = new CircleDef();
    	circle.localPosition.x = x;
        circle.localPosition.y = y;
        circle.radius = radius;
        return circle;
    }

    /**
     * Each integer point becomes a float vertex in list order.
     */
    public static PolygonDef createPoly(ArrayList<Point> plist)
    {
        PolygonDef poly = new PolygonDef();
        for (Point p : plist)
        {
            poly.addVertex(new Vec2(p.x, p.y));
        }
        return poly;
    }
}
