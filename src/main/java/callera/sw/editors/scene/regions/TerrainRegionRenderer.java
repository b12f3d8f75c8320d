/*
 * Paints terrain regions and the in-progress drawing feedback for the scene designer, scaling the
 * graphics by the view's zoom so that region and controller coordinates are in unzoomed scene
 * units. paintTerrainRegion fills a region's shape with its own colour at partial opacity, then
 * strokes an opaque edge and centres its name on it. paintRubberband reads the controller's
 * polygon-building and rubber-band state and previews the shape being created. Each paint call
 * restores the caller's transform before returning.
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

import callera.core.lib.scene.TerrainRegion;
import callera.sw.editors.scene.Designer;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.scene.Tools;
import callera.thirdparty.org.jbox2d.collision.PolygonDef;
import callera.thirdparty.org.jbox2d.common.Vec2;

public final class TerrainRegionRenderer
{
	/**
	 * Supplies the polygon being built, the mouse point and the rubber-band rectangle that
	 * paintRubberband draws.
	 */
	private final TerrainRegionController controller;
	/**
	 * Supplies the zoom scale and the active tool.
	 */
	private final Designer view;
	
	/**
	 * Number of nested one-pixel outlines that make up the border of box and circle shapes.
	 */
	private static final int BORDER_THICKNESS = 2;
	private static final AlphaComposite ALPHA = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f);
	private static final AlphaComposite ALPHA2 = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f);
	private static final Color BAND_COLOR = Color.DARK_GRAY;
	
	private static final Color EDGE_COLOR = new Color(200, 160, 20);
	
	public TerrainRegionRenderer(Designer view, EditorSceneModel selectModel, TerrainRegionController c)
	{
		this.view = view;
		this.controller = c;
	}
	
	/**
	 * The region type picks the shape: "poly" uses its vertices, "box" a rectangle, and any other
	 * type an oval inscribed in the region's bounds.
	 */
	public void paintTerrainRegion(Graphics g, TerrainRegion r)
	{
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setPaint(r.getColor());
		
		// Kept so that the edge is drawn with the caller's composite rather than the translucent
		// fill composite.
		Composite composite = g2.getComposite();
		
		g2.setComposite(ALPHA2);
		AffineTransform old = g2.getTransform();
		// Working on a clone leaves the saved transform untouched so it can be put back at the
		// end.
		AffineTransform transform = (AffineTransform) old.clone();
		
		transform.scale(view.getZoomScale(), view.getZoomScale());
		g2.setTransform(transform);
		
		if(r.getType().equals("poly"))
		{
			PolygonDef p = (PolygonDef) r.getShape();
			Polygon poly = new Polygon();
			
			for(Vec2 v: p.getVertexArray())
			{
				// Vertices are cut down to whole units because java.awt.Polygon holds int
				// coordinates.
				poly.addPoint((int) v.x, (int) v.y);
			}
			
			g.fillPolygon(poly);
			g2.setComposite(composite);
			g2.setPaint(EDGE_COLOR);
			g2.setStroke(new BasicStroke(2.0f));
			g2.drawPolygon(poly);
		}
		
		else if(r.getType().equals("box"))
		{
			g.fillRect(r.getX(), r.getY(), r.getWidth(), r.getHeight());
	
			g2.setComposite(composite);
			g2.setPaint(EDGE_COLOR);
			// Each pass grows the rectangle by one unit on every side; for x=10 and width=20, pass
			// 0 draws x=10 w=20 and pass 1 draws x=9 w=22.
			for(int i = 0; i < BORDER_THICKNESS; i++)
				g.drawRect(r.getX() - i, r.getY() - i, r.getWidth() + 2 * i, r.getHeight() + 2 * i);
		}
		
		else
		{
			g.fillOval(r.getX(), r.getY(), r.getWidth(), r.getHeight());
	
			g2.setComposite(composite);
			g2.setPaint(EDGE_COLOR);
			for(int i = 0; i < BORDER_THICKNESS; i++)
				g.drawOval(r.getX() - i, r.getY() - i, r.getWidth() + 2 * i, r.getHeight() + 2 * i);
		}
		
		// The label is centred on the region's x, y, width and height for every type. The +5 drops
		// the baseline so the text sits near the middle vertically.
		int sw = g.getFontMetrics().stringWidth(r.getName());
		
		g2.setPaint(Color.WHITE);
		
		g.drawString(r.getName(), 
			r.getX() + r.getWidth()/2 - sw/2, 
			r.getY() + r.getHeight()/2 + 5);
		
		g2.setTransform(old);
	}
	
	
	
	/**
	 * Both previews can be drawn in one call if the controller reports both states as active.
	 */
	public void paintRubberband(Graphics g)
	{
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
			
			g2.setStroke(new BasicStroke(2.0f));
			
			for(Point p: pList)
			{
				// The first vertex gets a hollow marker and no line. Each later vertex gets a
				// filled marker and a line from the vertex before it.
				if(cnt == 0)
				{
					firstP = p;
					g.drawRect(p.x - 1, p.y - 1, 3, 3); //point indicator
					lastP = p;
					cnt++;
					continue;
				}
				
				g.fillRect(p.x - 1, p.y - 1, 3, 3); //point indicator
				g2.drawLine(lastP.x, lastP.y, p.x, p.y);
				lastP = p;
				
				cnt++;
			}
			
			// A trailing line to the mouse shows where the next edge would go.
			g.drawLine(lastP.x, lastP.y, currMouse.x, currMouse.y);
			
			// With more than two vertices, a red box is drawn around the first vertex when the
			// mouse is within the 5x5 square around it. For a first vertex at (50,50), that covers
			// 48 through 52 on each axis.
			if(firstP != null && pList.size() > 2)
			{
				if(new Rectangle(firstP.x - 2, firstP.y - 2, 5, 5).contains(currMouse))
				{
					g2.setPaint(Color.RED);
					g2.drawRect(firstP.x - 2, firstP.y - 2, 6, 6);
					g2.setPaint(EDGE_COLOR);
				}
			}
			
			g2.setTransform(old);
		}
		
		if(controller.isRubberbandActive())
		{
			//Bounds.
			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setPaint(BAND_COLOR);
			
			Rectangle rubberBand = controller.getRubberBand();		
			Composite composite = g2.getComposite();
			
			g2.setComposite(ALPHA);
			AffineTransform old = g2.getTransform();
			AffineTransform transform = (AffineTransform) old.clone();
			
			transform.scale(view.getZoomScale(), view.getZoomScale());
			g2.setTransform(transform);
			
			// Box and circle tools preview a translucent fill with an opaque border. Any other
			// tool draws nothing here.
			if(view.usingTool(Tools.Tool.BOX_TERRAIN))
			{
				g.fillRect(rubberBand.x, rubberBand.y, rubberBand.width, rubberBand.height);
		
				g2.setComposite(composite);
				g2.setPaint(EDGE_COLOR);
				for(int i = 0; i < BORDER_THICKNESS; i++)
					g.drawRect(rubberBand.x - i, rubberBand.y - i, rubberBand.width + 2 * i, rubberBand.height + 2 * i);
			}
			
			else if(view.usingTool(Tools.Tool.CIRCLE_TERRAIN))
			{
				g.fillOval(rubberBand.x, rubberBand.y, rubberBand.width, rubberBand.height);
				g2.setComposite(composite);
				g2.setPaint(EDGE_COLOR);
				
				// For the circle tool, the bounding rectangle is outlined as well as the oval.
				g.drawRect(rubberBand.x, rubberBand.y, rubberBand.width, rubberBand.height);
				for(int i = 0; i < BORDER_THICKNESS; i++)
					g.drawOval(rubberBand.x - i, rubberBand.y - i, rubberBand.width + 2 * i, rubberBand.height + 2 * i);
			}
			
			g2.setTransform(old);
		}
	}
}
