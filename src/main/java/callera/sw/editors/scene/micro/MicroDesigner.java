/*
 * Shows an editor scene model as a Swing panel and lets the mouse edit a selection on it, with a
 * working mode that picks which overlay is drawn over the scene. The constructor attaches a
 * selection controller as mouse listener and builds a selection renderer from it. Scene
 * coordinates are offset by the model's extent origin: painting translates by the negative origin,
 * and the repaint and scroll overrides subtract the same origin. end() copies the controller's
 * selection, drops the model and hides the parent dialog, so setParent must be called before end,
 * and getSelection returns null until end has run.
 */
package callera.sw.editors.scene.micro;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JViewport;

import callera.core.lib.background.Background;
import callera.core.lib.background.ColorBackground;
import callera.core.lib.joints.CalleraJointDef;
import callera.core.lib.scene.Region;
import callera.core.lib.scene.TerrainRegion;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.scene.select.Selection;
import callera.sw.util.gfx.PaintUtil;
import callera.thirdparty.org.jbox2d.collision.PolygonDef;
import callera.thirdparty.org.jbox2d.common.Vec2;
import callera.thirdparty.org.jbox2d.dynamics.joints.DistanceJointDef;
import callera.thirdparty.org.jbox2d.dynamics.joints.PrismaticJointDef;
import callera.thirdparty.org.jbox2d.dynamics.joints.RevoluteJointDef;

public final class MicroDesigner extends JPanel implements ComponentListener
{
	private EditorSceneModel model;
	private JDialog parent;

	/**
	 * Region interiors are filled at 40% opacity so the scene drawn beneath them stays visible.
	 */
	private static final AlphaComposite ALPHA2 = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f);
	private static final Color EDGE_COLOR = new Color(200, 160, 20);

	/**
	 * Number of nested one-pixel outlines; each pass i grows the shape by i on every side, so a
	 * 100x50 box gets outlines of 100x50 at (x,y) and 102x52 at (x-1,y-1).
	 */
	private static final int BORDER_THICKNESS = 2;

	private final MicroSelectionRenderer selectRenderer;
	private Selection currentSelection;
	private final MicroSceneRenderer renderer;
	private JViewport viewport;
	
	/**
	 * workingMode always holds one of these four values and starts at ACTORS, which adds no
	 * overlay in paintComponent.
	 */
	private static final int ACTORS = 1;
	private static final int JOINTS = 2;
	private static final int REGIONS = 3;
	private static final int TERRAIN_REGIONS = 4;
	private int workingMode = ACTORS;
	
	public boolean isWorkingWithActors()
	{
		return workingMode == ACTORS;
	} 
	
	public boolean isWorkingWithJoints()
	{
		return workingMode == JOINTS;
	}
	
	public boolean isWorkingWithRegions()
	{
		return workingMode == REGIONS;
	}
	
	public boolean isWorkingWithTerrainRegions()
	{
		return workingMode == TERRAIN_REGIONS;
	}
	
	public void workWithActors()
	{
		workingMode = ACTORS;
	}
	
	public void workWithJoints()
	{
		workingMode = JOINTS;
	}
	
	public void workWithRegions()
	{
		workingMode = REGIONS;
	}
	
	public void workWithTerrainRegions()
	{
		workingMode = TERRAIN_REGIONS;
	}

	private final MicroSelectionController selectController;
	
	/**
	 * The preferred size equals the model extent, so a surrounding scroll pane can reach the whole
	 * scene; the controller is built before the selection renderer because the renderer takes it.
	 */
	public MicroDesigner(EditorSceneModel scene)
	{
		model = scene;
		renderer = new MicroSceneRenderer(this, model);

		setPreferredSize(new Dimension(scene.getExtWidth(), scene.getExtHeight()));
		selectController = new MicroSelectionController(this, model);
		selectRenderer = new MicroSelectionRenderer(this, model, selectController);

		addMouseListener(selectController);
		addMouseMotionListener(selectController);
		addComponentListener(this);

		// The panel background follows the scene only for a ColorBackground; any other kind keeps
		// the default panel background.
		Background b = model.getModel().getColorBackground();
		
		if(b instanceof ColorBackground)
		{
			ColorBackground cb = (ColorBackground) b;
			setBackground(new Color(cb.getRed(), cb.getGreen(), cb.getBlue()));
		}
	}

	public void setParent(JDialog parent)
	{
		this.parent = parent;
	}

	public void end()
	{
		currentSelection = selectController.getCurrentSelection();
		model = null;
		parent.setVisible(false);
	}

	public Selection getSelection()
	{
		return currentSelection;
	}

	public JViewport getViewport()
	{
		return viewport;
	}

	/**
	 * The renderer keeps its own reference to the viewport, so both must be set together through
	 * this method.
	 */
	public void setViewport(JViewport vp)
	{
		viewport = vp;
		renderer.setViewport(vp);
	}

	public EditorSceneModel getModel()
	{
		return model;
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		// Moves the scene's extent origin to the panel's top-left; with extX = -200, scene x -200
		// is drawn at panel x 0.
		g.translate(-model.getExtX(), -model.getExtY());
		renderer.drawScene(g);
		renderer.drawSceneBounds(g);
		
		// Only distance, revolute and prismatic joints are drawn; any other joint type is skipped
		// silently.
		if(isWorkingWithJoints())
		{
			for(CalleraJointDef j : model.getJoints())
			{
				if(j instanceof DistanceJointDef)
				{
					PaintUtil.drawStickJoint((Graphics2D) g, (DistanceJointDef)j, model, false);
				}
				
				else if(j instanceof RevoluteJointDef)
				{
					PaintUtil.drawHingeJoint((Graphics2D) g, (RevoluteJointDef)j, model);
				}
				
				else if(j instanceof PrismaticJointDef)
				{
					PaintUtil.drawSlidingJoint((Graphics2D) g, (PrismaticJointDef)j, model);
				}
			}
		}
		
		if(isWorkingWithRegions())
		{
			for(Region r : model.getRegions())
			{
				paintRegion(g, r);
			}
		}
		
		if(isWorkingWithTerrainRegions())
		{
			for(TerrainRegion r : model.getTerrainRegions())
			{
				paintTerrainRegion(g, r);
			}
		}

		// Painted last so the selection stays on top of the scene and any overlay.
		selectRenderer.paintSelection((Graphics2D) g);
	}
	
	/**
	 * Fills the region in its own color through ALPHA2, restores the previous composite, then
	 * outlines it in EDGE_COLOR; the type string "box" gives a rectangle, "poly" a polygon, and
	 * any other value an oval. Antialiasing, paint and, for polygons, the 2-pixel stroke stay set
	 * on g afterwards.
	 */
	public void paintRegion(Graphics g, Region r)
	{
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setPaint(r.getColor());
		Composite composite = g2.getComposite();
		g2.setComposite(ALPHA2);
		
		if(r.getType().equals("box"))
		{
			g.fillRect(r.getX(), r.getY(), r.getWidth(), r.getHeight());
			g2.setComposite(composite);
			g2.setPaint(EDGE_COLOR);
			
			for(int i = 0; i < BORDER_THICKNESS; ++i)
			{
				g.drawRect(r.getX() - i, r.getY() - i, r.getWidth() + 2*i, r.getHeight() + 2*i);
			}
		}
		
		else if(r.getType().equals("poly"))
		{
			PolygonDef p = (PolygonDef)r.getShape();
			
			Polygon poly = new Polygon();
			
			for(Vec2 v : p.getVertexArray())
			{
				// Vertex coordinates are truncated to whole pixels, so 10.9 becomes 10.
				poly.addPoint((int)v.x, (int)v.y);
			}
			
			g.fillPolygon(poly);
			g2.setComposite(composite);
			g2.setPaint(EDGE_COLOR);
			g2.setStroke(new BasicStroke(2.0f));
			g2.drawPolygon(poly);
		}
		
		else
		{
			g.fillOval(r.getX(), r.getY(), r.getWidth(), r.getHeight());
			g2.setComposite(composite);
			g2.setPaint(EDGE_COLOR);
			
			for(int i = 0; i < BORDER_THICKNESS; ++i)
			{
				g.drawOval(r.getX() - i, r.getY() - i, r.getWidth() + 2*i, r.getHeight() + 2*i);
			}
		}
		
		// The name is centred on the bounds: with x = 100, width = 60 and a text width of 20, it
		// starts at 100 + 30 - 10 = 120, and the baseline sits 5 pixels below the vertical centre.
		int sw = g.getFontMetrics().stringWidth(r.getName());
		
		g2.setPaint(Color.WHITE);
		g.drawString(r.getName(), (int)(r.getX() + r.getWidth()/2 - sw/2), (int)(r.getY() + r.getHeight()/2 + 5));
	}
	
	/**
	 * Draws a terrain region the same way paintRegion draws a region, using the same box, poly and
	 * oval rules and the same label placement.
	 */
	public void paintTerrainRegion(Graphics g, TerrainRegion r)
	{
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setPaint(r.getColor());
		Composite composite = g2.getComposite();
		g2.setComposite(ALPHA2);
		
		if(r.getType().equals("box"))
		{
			g.fillRect(r.getX(), r.getY(), r.getWidth(), r.getHeight());
			g2.setComposite(composite);
			g2.setPaint(EDGE_COLOR);
			
			for(int i = 0; i < BORDER_THICKNESS; ++i)
			{
				g.drawRect(r.getX() - i, r.getY() - i, r.getWidth() + 2*i, r.getHeight() + 2*i);
			}
		}
		
		else if(r.getType().equals("poly"))
		{
			PolygonDef p = (PolygonDef)r.getShape();
			
			Polygon poly = new Polygon();
			
			for(Vec2 v : p.getVertexArray())
			{
				poly.addPoint((int)v.x, (int)v.y);
			}
			
			g.fillPolygon(poly);
			g2.setComposite(composite);
			g2.setPaint(EDGE_COLOR);
			g2.setStroke(new BasicStroke(2.0f));
			g2.drawPolygon(poly);
		}
		
		else
		{
			g.fillOval(r.getX(), r.getY(), r.getWidth(), r.getHeight());
			g2.setComposite(composite);
			g2.setPaint(EDGE_COLOR);
			
			for(int i = 0; i < BORDER_THICKNESS; ++i)
			{
				g.drawOval(r.getX() - i, r.getY() - i, r.getWidth() + 2*i, r.getHeight() + 2*i);
			}
		}
		
		int sw = g.getFontMetrics().stringWidth(r.getName());
		
		g2.setPaint(Color.WHITE);
		g.drawString(r.getName(), (int)(r.getX() + r.getWidth()/2 - sw/2), (int)(r.getY() + r.getHeight()/2 + 5));
	}

	/**
	 * Adds 5 pixels here and 10 more in repaintWithTolerance, so 15 on each side: (50,50,20,20)
	 * becomes repaint(35,35,50,50) in scene coordinates.
	 */
	public void repaintBounds(final Rectangle r)
	{
		repaintWithTolerance(r.x - 5, r.y - 5, r.width + 10, r.height + 10);
	}

	public void repaintWithTolerance(final Rectangle r)
	{
		repaintWithTolerance(r.x, r.y, r.width, r.height);
	}

	public void repaintWithTolerance(final int x, final int y, final int width, final int height)
	{
		repaint(x - 10, y - 10, width + 20, height + 20);
	}

	/**
	 * Works on a clone so the caller's rectangle is not shifted; subtracts the extent origin to
	 * turn scene coordinates into panel coordinates.
	 */
	@Override
	public void repaint(final Rectangle rect)
	{
		Rectangle r = (Rectangle) rect.clone();
		r.x -= model.getExtX();
		r.y -= model.getExtY();
		super.repaint(r);
	}

	/**
	 * Callers pass scene coordinates; the extent origin is subtracted before Swing receives them.
	 */
	@Override
	public void repaint(int x, int y, final int w, final int h)
	{
		x -= model.getExtX();
		y -= model.getExtY();
		super.repaint(x, y, w, h);
	}

	/**
	 * Takes the rectangle in scene coordinates and converts it to panel coordinates on a clone
	 * before scrolling.
	 */
	@Override
	public void scrollRectToVisible(final Rectangle rect)
	{
		Rectangle r = (Rectangle) rect.clone();
		r.x -= model.getExtX();
		r.y -= model.getExtY();
		super.scrollRectToVisible(r);
	}

	@Override
	public void componentHidden(ComponentEvent e)
	{
	}

	/**
	 * Moving, resizing or showing the panel asks for keyboard focus within its window.
	 */
	@Override
	public void componentMoved(ComponentEvent e)
	{
		requestFocusInWindow();
	}

	@Override
	public void componentResized(ComponentEvent e)
	{
		requestFocusInWindow();
	}

	@Override
	public void componentShown(ComponentEvent e)
	{
		requestFocusInWindow();
	}
}
