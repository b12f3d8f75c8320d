/*
 * Paints scene regions and the feedback for a region being drawn, scaling all drawing by the
 * view's zoom factor. paintRegion fills each region translucently by its type ("poly", "box", or
 * an oval for anything else), outlines it in the edge colour and centres its name on it.
 * paintRubberband reads the controller's live state (the polygon being built, the cursor point and
 * the drag rectangle) and draws a preview of each. Both methods install a scaled copy of the
 * current transform and put the saved one back before returning.
 */
package callera.sw.editors.scene.regions;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;

import callera.core.lib.scene.Region;
import callera.sw.editors.scene.Designer;
import callera.sw.editors.scene.Tools;
import callera.thirdparty.org.jbox2d.collision.PolygonDef;
import callera.thirdparty.org.jbox2d.common.Vec2;

public final class RegionRenderer
{
	////////////////////////////////////
	// MEMBERS					  //
	////////////////////////////////////
	
	private final RegionController controller;
	/**
	 * Supplies the zoom scale and the tool currently in use.
	 */
	private final Designer view;
	
	/**
	 * Number of nested one-pixel outlines drawn around boxes and ovals; each pass grows the shape
	 * by one pixel on every side.
	 */
	private static final int BORDER_THICKNESS = 2;
	
	/**
	 * SRC_OVER blends the fill over what lies beneath it: 0.6 opacity for the rubber band preview,
	 * and ALPHA2's 0.4 for region fills.
	 */
	private static final AlphaComposite ALPHA = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f);
	private static final AlphaComposite ALPHA2 = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f);
	private static final Color BAND_COLOR = Color.DARK_GRAY;
	private static final Color EDGE_COLOR = new Color(200, 160, 20);
	
	////////////////////////////////////
	// CONSTRUCTOR				  //
	////////////////////////////////////
	
	public RegionRenderer(Designer view, RegionController controller)
	{
		this.view = view;
		this.controller = controller;
	}
	
	////////////////////////////////////
	// RENDERING				  //
	////////////////////////////////////
	
	public void paintRegion(Graphics g, Region r)
	{
		// g and g2 are the same object, so calls through either share the composite, paint and
		// transform set here.
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		g2.setPaint(r.getColor());
		// Saved so the outline can be drawn with the caller's composite after the translucent
		// fill.
		Composite composite = g2.getComposite();
		g2.setComposite(ALPHA2);
		
		//Scale
		AffineTransform old = g2.getTransform();
		// Cloning leaves the caller's transform untouched; the zoom is applied on top of it, so
		// region coordinates stay in unscaled scene units.
		AffineTransform transform = (AffineTransform) old.clone();
		transform.scale(view.getZoomScale(), view.getZoomScale());
		g2.setTransform(transform);
		
		if(r.getType().equals("poly"))
		{
			// Vertex coordinates are floats and are truncated to build the AWT polygon, so 12.9
			// becomes 12.
			PolygonDef p = (PolygonDef) r.getShape();
			
			Polygon poly = new Polygon();
			
			for(Vec2 v : p.getVertexArray())
			{
				poly.addPoint((int) v.x, (int) v.y);
			}

			g.fillPolygon(poly);
			
			g2.setComposite(composite);
			g2.setPaint(EDGE_COLOR);
			g2.setStroke(new BasicStroke(2));
			g2.drawPolygon(poly);
		}
		else if(r.getType().equals("box"))
		{
			g.fillRect(r.getX(), r.getY(), r.getWidth(), r.getHeight());
			
			g2.setComposite(composite);
			g2.setPaint(EDGE_COLOR);
			
			// With BORDER_THICKNESS 2, draws the rectangle at (x, y, w, h) and then at (x-1, y-1,
			// w+2, h+2), giving a two-pixel border.
			for(int i = 0; i < BORDER_THICKNESS; i++)
			{
				g.drawRect(r.getX() - i, r.getY() - i, r.getWidth() + (2 * i), r.getHeight() + (2 * i));
			}
		}
		else
		{
			g.fillOval(r.getX(), r.getY(), r.getWidth(), r.getHeight());
			
			g2.setComposite(composite);
			g2.setPaint(EDGE_COLOR);
			
			for(int i = 0; i < BORDER_THICKNESS; i++)
			{
				g.drawOval(r.getX() - i, r.getY() - i, r.getWidth() + (2 * i), r.getHeight() + (2 * i));
			}
		}

		// Centres the name on the region's x/y/width/height box, for polygons too; for a 100-wide
		// box at x 0 and a 40-pixel name, drawing starts at 50 - 20 = 30, and the +5 lowers the
		// baseline.
		int sw = g.getFontMetrics().stringWidth(r.getName());
		g2.setPaint(Color.WHITE);			
		g.drawString(r.getName(), r.getX() + r.getWidth()/2 - (sw/2), r.getY() + r.getHeight()/2 + 5);
		
		g2.setTransform(old);
	}

	public void paintRubberband(Graphics g)
	{
		// Polygon preview: vertices are drawn as 3-pixel squares, with the first one hollow.
		// Consecutive vertices are joined by lines, and a trailing line runs to the cursor.
		if(controller.isAddingPoly())
		{
			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
			Composite composite = g2.getComposite();
			g2.setComposite(composite);	
			g2.setPaint(EDGE_COLOR);
				
			AffineTransform old = g2.getTransform();
			AffineTransform transform = (AffineTransform) old.clone();
			transform.scale(view.getZoomScale(), view.getZoomScale());
			g2.setTransform(transform);
			
			int cnt = 0;
			Point firstP = null;
			Point lastP = new Point();
			ArrayList<Point> pList = controller.getActivePoly();
			Point currMouse = controller.getMousePoint();
			
			g2.setStroke(new BasicStroke(2));
			
			for(Point p : pList)
			{
				// The first point only records the start; no line is drawn into it.
				if(cnt == 0)
				{
					firstP = p;
					g.drawRect(p.x - 1, p.y - 1, 3, 3);
					lastP = p;
					cnt++;
					continue;
				}
				else
				{		
					g.fillRect(p.x - 1, p.y - 1, 3, 3);
				}
					
				g2.drawLine(lastP.x, lastP.y, p.x, p.y);
				lastP = p;
				cnt++;
			}
				
			// Line from the last placed vertex to the cursor, showing where the next edge would
			// go.
			g.drawLine(lastP.x, lastP.y, currMouse.x, currMouse.y);

			// Marks the first vertex in red once there are at least three points and the cursor is
			// inside the 5x5 box around it.
			if(firstP != null && pList.size() > 2 && new Rectangle(firstP.x - 2, firstP.y - 2, 5, 5).contains(currMouse))
			{
				g2.setPaint(Color.RED);
				g2.drawRect(firstP.x - 2, firstP.y - 2, 6, 6);
				g2.setPaint(EDGE_COLOR);
			}
				
			g2.setTransform(old);
		}
		
		if(controller.isRubberbandActive())
		{
			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setPaint(BAND_COLOR);
			
			Rectangle rubberBand = controller.getRubberBand();
	
			Composite composite = g2.getComposite();
			g2.setComposite(ALPHA);	
	
	
			//Scale
			AffineTransform old = g2.getTransform();
			AffineTransform transform = (AffineTransform) old.clone();
			transform.scale(view.getZoomScale(), view.getZoomScale());
			g2.setTransform(transform);
		
			// Only the box and circle tools get a preview; for other tools nothing is drawn, but
			// the transform is still set and restored.
			if(view.usingTool(Tools.Tool.BOX_REGION))
			{		
				g.fillRect(rubberBand.x, rubberBand.y, rubberBand.width, rubberBand.height);
				g2.setComposite(composite);
				g2.setPaint(EDGE_COLOR);
			
				for(int i = 0; i < BORDER_THICKNESS; i++)
				{
					g.drawRect(rubberBand.x - i, rubberBand.y - i, rubberBand.width + (2 * i), rubberBand.height + (2 * i));
				}
			}
			else if(view.usingTool(Tools.Tool.CIRCLE_REGION))
			{
				g.fillOval(rubberBand.x, rubberBand.y, rubberBand.width, rubberBand.height);
				g2.setComposite(composite);
				g2.setPaint(EDGE_COLOR);
				// The circle preview also outlines its bounding rectangle, so the drag extent
				// stays visible.
				g.drawRect(rubberBand.x, rubberBand.y, rubberBand.width, rubberBand.height);
			
				for(int i = 0; i < BORDER_THICKNESS; i++)
				{
					g.drawOval(rubberBand.x - i, rubberBand.y - i, rubberBand.width + (2 * i), rubberBand.height + (2 * i));					
				}
			}
			
			g2.setTransform(old);
		}
	}
}
