/*
 * Static helpers that measure, move and paint collision shapes given as polygon or circle
 * definitions. Polygons are handled through their vertex array. Circles are handled through
 * localPosition, which the painting methods treat as the top-left of the circle's bounding square,
 * and radius. The fill overloads supply defaults to the full version, which can also mark vertices
 * with handles, highlight one and label them by index.
 */
package callera.sw.editors.actor.collision;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;

import callera.core.engine.shapes.ShapeEntry;
import callera.thirdparty.org.jbox2d.collision.CircleDef;
import callera.thirdparty.org.jbox2d.collision.PolygonDef;
import callera.thirdparty.org.jbox2d.common.Vec2;

/**
 * A helper class for dealing with shapes in SW.
 */
public final class ShapeUtil
{
    private ShapeUtil()
    {
    }
    
    /**
     * Get the leftmost x coordinate.
     */
    public static float getX(ShapeEntry s)
    {
        if(s.getShape() instanceof PolygonDef)
        {
            PolygonDef p = (PolygonDef) s.getShape();
            Vec2 pts[] = p.getVertexArray();
            // Starts at Integer.MAX_VALUE, so a polygon with no vertices returns that value.
            float x = Integer.MAX_VALUE;
            for(Vec2 pt : pts)
            {
                x = Math.min(x, pt.x);
            }
            return x;
        }
        else
        {
            // Any shape that is not a polygon is cast to a circle and returns its stored position,
            // not a value derived from the radius.
            CircleDef c = (CircleDef) s.getShape();
            return c.localPosition.x;
        }
    }
    
    /**
     * Get the topmost y coordinate.
     */
    public static float getY(ShapeEntry s)
    {
        if(s.getShape() instanceof PolygonDef)
        {
            PolygonDef p = (PolygonDef) s.getShape();
            Vec2 pts[] = p.getVertexArray();
            float y = Integer.MAX_VALUE;
            for(Vec2 pt : pts)
            {
                y = Math.min(y, pt.y);
            }
            return y;
        }
        else
        {
            CircleDef c = (CircleDef) s.getShape();
            return c.localPosition.y;
        }
    }
    
    /**
     * Get the width, in pixels.
     */
    public static float getWidth(ShapeEntry s)
    {
        if(s.getShape() instanceof PolygonDef)
        {
            PolygonDef p = (PolygonDef) s.getShape();
            Vec2 pts[] = p.getVertexArray();
            float minX = Integer.MAX_VALUE;
            // Starting at minus Integer.MAX_VALUE lets any vertex replace the initial maximum.
            // Vertices with x of 2, 10 and 6 give 10 minus 2, a width of 8. With no vertices the
            // result is a large negative number.
            float maxX = - Integer.MAX_VALUE;
            for(Vec2 pt : pts)
            {
                minX = Math.min(minX, pt.x);
                maxX = Math.max(maxX, pt.x);
            }
            return maxX - minX;
        }
        else
        {
            CircleDef c = (CircleDef) s.getShape();
            return c.radius * 2;
        }
    }
    
    /**
     * Get the height, in pixels.
     */
    public static float getHeight(ShapeEntry s)
    {
        if(s.getShape() instanceof PolygonDef)
        {
            PolygonDef p = (PolygonDef) s.getShape();
            Vec2 pts[] = p.getVertexArray();
            float minY = Integer.MAX_VALUE;
            float maxY = - Integer.MAX_VALUE;
            for(Vec2 pt : pts)
            {
                minY = Math.min(minY, pt.y);
                maxY = Math.max(maxY, pt.y);
            }
            return maxY - minY;
        }
        else
        {
            CircleDef c = (CircleDef) s.getShape();
            return c.radius * 2;
        }
    }
    
    /**
     * Moves a shape by whole pixels, shifting every vertex returned by getVertexArray, or the
     * circle's position, by the same offset.
     */
    public static void translate(ShapeEntry s, int dx, int dy)
    {
        if(s.getShape() instanceof PolygonDef)
        {
            PolygonDef p = (PolygonDef) s.getShape();
            Vec2 pts[] = p.getVertexArray();
            for(Vec2 pt : pts)
            {
                pt.x += dx;
                pt.y += dy;
            }
        }
        else
        {
            CircleDef c = (CircleDef) s.getShape();
            c.localPosition.x += dx;
            c.localPosition.y += dy;
        }
    }
    
    public static void draw(Graphics g, ShapeEntry s)
    {
        if(s.getShape() instanceof PolygonDef)
        {
            PolygonDef p = (PolygonDef) s.getShape();
            Vec2 pts[] = p.getVertexArray();
            int len = pts.length;
            g.setColor(Color.orange);
            // Draws each edge between consecutive vertices, and the check below adds the closing
            // edge from the last vertex back to the first.
            for(int i = 1; i < len; i++)
            {
                g.drawLine((int) pts[i - 1].x, (int) pts[i - 1].y,
                    (int) pts[i].x, (int) pts[i].y);
            }
            if(len > 0)
            {
                g.drawLine((int) pts[len - 1].x, (int) pts[len - 1].y,
                    (int) pts[0].x, (int) pts[0].y);
            }
        }
        else if(s.getShape() instanceof CircleDef)
        {
            CircleDef c = (CircleDef) s.getShape();
            g.setColor(Color.orange);
            // The cast applies to radius before doubling, so a radius of 5.7 gives 5 times 2 minus
            // 1, a 9-pixel box. The same holds in fill.
            g.drawOval((int) c.localPosition.x, (int) c.localPosition.y, 
                (int) c.radius * 2 - 1, (int) c.radius * 2 -1);
        }
    }
    
    /**
     * Fills the shape without labels, with handles of size 3.
     */
    public static void fill(Graphics g, ShapeEntry s, boolean drawDots,
        int toHighlight)
    {
        fill(g, s, drawDots, toHighlight, false, false);
    }
    
    public static void fill(Graphics g, ShapeEntry s, boolean drawDots,
        int toHighlight, boolean dontFill, boolean drawDotLabels)
    {
        fill(g, 3, s, drawDots, toHighlight, dontFill, drawDotLabels);
    }
    
    public static void fill(Graphics g, int handleSize, ShapeEntry s,
        boolean drawDots, int toHighlight, boolean dontFill,
        boolean drawDotLabels)
    {
        if(s.getShape() instanceof PolygonDef)
        {
            PolygonDef p = (PolygonDef) s.getShape();
            Vec2 pts[] = p.getVertexArray();
            g.setColor(Color.orange);
            Polygon poly = new Polygon();
            // Vertices are added to the AWT polygon in reverse order, which leaves the outline and
            // fill unchanged.
            for(int i = pts.length - 1; i >= 0; i--)
            {
                poly.addPoint((int) pts[i].x, (int) pts[i].y);
            }
            if(dontFill)
            {
                // A handle size of 0 selects a thin 0.2 stroke here and single-pixel dots below.
                // The stroke is set on the Graphics passed in, which must be a Graphics2D.
                if(handleSize == 0)
                {
                    ((Graphics2D) g).setStroke(new BasicStroke(0.2f));
                }
                g.drawPolygon(poly);
            }
            else
            {
                g.fillPolygon(poly);
            }
            
            if(drawDots)
            {
                for(int i = pts.length - 1; i >= 0; i--)
                {
                    int x = (int) pts[i].x;
                    int y = (int) pts[i].y;
                    // Only the vertex whose index equals toHighlight is drawn dark red, so a
                    // negative value highlights none.
                    if(toHighlight == i)
                    {
                        g.setColor(Color.RED.darker());
                    }
                    else
                    {
                        g.setColor(Color.BLACK.brighter());
                    }
                    
                    if(handleSize == 0)
                    {
                        g.fillRect(x, y, 1, 1);
                    }
                    else
                    {
                        // Handles are squares of side twice handleSize centered on the vertex;
                        // size 3 at (10,10) fills 6x6 from (7,7).
                        g.fillRect(x - handleSize, y - handleSize,
                            handleSize * 2, handleSize * 2);
                    }
                    
                    if(drawDotLabels)
                    {
                        g.setColor(Color.WHITE);
                        g.setFont(g.getFont().deriveFont(6f));
                        // The index is drawn in a 6-point white font, offset 2 pixels left and
                        // down so it sits roughly over the handle.
                        g.drawString(String.valueOf(i), x - 2, y + 2);
                    }
                }
            }
        }
        else if(s.getShape() instanceof CircleDef)
        {
            CircleDef c = (CircleDef) s.getShape();
            g.setColor(Color.orange);
            g.fillOval((int) c.localPosition.x, (int) c.localPosition.y, 
                (int) c.radius * 2 - 1, (int) c.radius * 2 -1);
        }
    }
}
