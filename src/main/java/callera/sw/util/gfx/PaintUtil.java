package callera.sw.util.gfx;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import callera.core.lib.joints.CalleraJointDef;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.scene.select.ActorSelection;
import callera.sw.editors.scene.select.Selection;
import callera.thirdparty.org.jbox2d.dynamics.joints.DistanceJointDef;
import callera.thirdparty.org.jbox2d.dynamics.joints.PrismaticJointDef;
import callera.thirdparty.org.jbox2d.dynamics.joints.RevoluteJointDef;

/**
 * Drawing shared by the editors: selection handles, ghosts and rubber bands, the joints of a
 * scene, and wrapped text. Joint positions are in scene units and are multiplied by the zoom.
 */
public final class PaintUtil
{
	private PaintUtil()
	{}

	/** For highlights drawn over other things. */
	public static final AlphaComposite ALPHA_02 = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f);

	/** A stick joint being drawn that can't end here yet. */
	public static final Color JOINT_BAND_COLOR = new Color(200, 200, 200);
	/** A stick joint being drawn that can end here. */
	public static final Color JOINT_OK_BAND_COLOR = new Color(90, 200, 90);

	private static final Color JOINT_COLOR = new Color(230, 230, 230);
	private static final Color JOINT_SELECTED_COLOR = new Color(255, 170, 40);
	private static final Color JOINT_ICON_BG = new Color(60, 60, 60);
	/** Joint icons are this many scene units wide and high. */
	private static final int ICON_SIZE = 20;

	// ------------------------------------------------------------ Selections

	/**
	 * Draws the rectangle's outline (unless justBoxes) and a white box with a coloured border on
	 * each corner. The corner points are filled in with the boxes' top-left corners.
	 */
	public static void paintHandles(Graphics g, Color handleColor, Rectangle rect, boolean justBoxes, Point topLeft,
		Point topRight, Point botLeft, Point botRight, int handleSize)
	{
		int r = handleSize / 2;
		int x2 = rect.x + rect.width;
		int y2 = rect.y + rect.height;

		topLeft.setLocation(rect.x - r, rect.y - r);
		topRight.setLocation(x2 - r, rect.y - r);
		botLeft.setLocation(rect.x - r, y2 - r);
		botRight.setLocation(x2 - r, y2 - r);

		g.setColor(handleColor);

		if(!justBoxes)
		{
			g.drawRect(rect.x, rect.y, rect.width, rect.height);
		}

		for(Point p : new Point[]{topLeft, topRight, botLeft, botRight})
		{
			g.setColor(Color.WHITE);
			g.fillRect(p.x, p.y, handleSize, handleSize);
			g.setColor(handleColor);
			g.drawRect(p.x, p.y, handleSize, handleSize);
		}
	}

	/**
	 * A line across the rectangle each way through its centre, in the colour.
	 */
	public static void drawCross(Graphics g, Color c, Rectangle r)
	{
		g.setColor(c);
		int cx = r.x + r.width / 2;
		int cy = r.y + r.height / 2;
		g.drawLine(r.x, cy, r.x + r.width, cy);
		g.drawLine(cx, r.y, cx, r.y + r.height);
	}

	/**
	 * A small plus at the rectangle's centre, in the colour.
	 */
	public static void drawSmallCross(Graphics g, Color c, Rectangle r)
	{
		g.setColor(c);
		int cx = r.x + r.width / 2;
		int cy = r.y + r.height / 2;
		g.drawLine(cx - 3, cy, cx + 3, cy);
		g.drawLine(cx, cy - 3, cx, cy + 3);
	}

	/**
	 * Fills the rectangle in the current colour, see-through by the composite.
	 */
	public static void drawCursor(Graphics2D g, Rectangle r, AlphaComposite alpha)
	{
		Composite old = g.getComposite();
		g.setComposite(alpha);
		g.fillRect(r.x, r.y, r.width, r.height);
		g.setComposite(old);
	}

	/**
	 * Fills the band see-through and outlines it, both in the colour.
	 */
	public static void drawRubberband(Graphics2D g, Rectangle r, Color c, AlphaComposite alpha)
	{
		g.setColor(c);
		drawCursor(g, r, alpha);
		g.drawRect(r.x, r.y, r.width, r.height);
	}

	/**
	 * Fills the selection's bounds, zoomed, in the current colour and composite.
	 */
	public static void drawRollover(Graphics2D g, Selection s, double zoom)
	{
		Rectangle r = s.getBounds();
		g.fillRect((int) (r.x * zoom), (int) (r.y * zoom), (int) Math.ceil(r.width * zoom), (int) Math.ceil(r.height * zoom));
	}

	// ------------------------------------------------------------ Joints

	/**
	 * A stick from start to end with a dot at each end, in the current paint.
	 */
	public static void drawStickJoint(Graphics2D g, Point start, Point end, double zoom)
	{
		drawStick(g, new Point2D.Double(start.x * zoom, start.y * zoom), new Point2D.Double(end.x * zoom, end.y * zoom));
	}

	public static void drawStickJoint(Graphics2D g, DistanceJointDef j, EditorSceneModel model, boolean isSelected)
	{
		drawStickJoint(g, j, model, isSelected, 1);
	}

	/**
	 * The joint's stick between the centres of its two actors; nothing if either is missing.
	 */
	public static void drawStickJoint(Graphics2D g, DistanceJointDef j, EditorSceneModel model, boolean isSelected, double zoom)
	{
		Point2D a = centre(model.getActor(j.actor1));
		Point2D b = centre(model.getActor(j.actor2));

		if(a == null || b == null)
		{
			return;
		}

		Paint old = g.getPaint();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setPaint(isSelected ? JOINT_SELECTED_COLOR : JOINT_COLOR);
		drawStick(g, new Point2D.Double(a.getX() * zoom, a.getY() * zoom), new Point2D.Double(b.getX() * zoom, b.getY() * zoom));
		g.setPaint(old);
	}

	private static void drawStick(Graphics2D g, Point2D a, Point2D b)
	{
		Stroke old = g.getStroke();
		g.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g.draw(new Line2D.Double(a, b));
		g.setStroke(old);
		g.fill(new Ellipse2D.Double(a.getX() - 4, a.getY() - 4, 8, 8));
		g.fill(new Ellipse2D.Double(b.getX() - 4, b.getY() - 4, 8, 8));
	}

	/**
	 * The hinge icon with its top-left corner at (x, y).
	 */
	public static void drawHingeJoint(Graphics2D g, int x, int y, double zoom)
	{
		double s = ICON_SIZE * zoom;
		double px = x * zoom;
		double py = y * zoom;

		drawIconBack(g, px, py, s);
		Stroke old = g.getStroke();
		g.setStroke(new BasicStroke((float) Math.max(1, s / 10)));
		g.setColor(JOINT_COLOR);
		g.draw(new Ellipse2D.Double(px + s * 0.25, py + s * 0.25, s * 0.5, s * 0.5));
		g.fill(new Ellipse2D.Double(px + s * 0.42, py + s * 0.42, s * 0.16, s * 0.16));
		g.setStroke(old);
	}

	/**
	 * The hinge icon on the centre of the joint's first actor.
	 */
	public static void drawHingeJoint(Graphics2D g, RevoluteJointDef j, EditorSceneModel model)
	{
		Point2D c = jointCentre(j, model);

		if(c != null)
		{
			drawHingeJoint(g, (int) c.getX() - ICON_SIZE / 2, (int) c.getY() - ICON_SIZE / 2, 1);
		}
	}

	/**
	 * The sliding icon, a double arrow, with its top-left corner at (x, y).
	 */
	public static void drawSlidingJoint(Graphics2D g, int x, int y, double zoom)
	{
		double s = ICON_SIZE * zoom;
		double px = x * zoom;
		double py = y * zoom;

		drawIconBack(g, px, py, s);
		Stroke old = g.getStroke();
		g.setStroke(new BasicStroke((float) Math.max(1, s / 10), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g.setColor(JOINT_COLOR);
		double cy = py + s / 2;
		double l = px + s * 0.2;
		double r = px + s * 0.8;
		double h = s * 0.15;
		g.draw(new Line2D.Double(l, cy, r, cy));
		g.draw(new Line2D.Double(l, cy, l + h, cy - h));
		g.draw(new Line2D.Double(l, cy, l + h, cy + h));
		g.draw(new Line2D.Double(r, cy, r - h, cy - h));
		g.draw(new Line2D.Double(r, cy, r - h, cy + h));
		g.setStroke(old);
	}

	/**
	 * The sliding icon on the centre of the joint's first actor.
	 */
	public static void drawSlidingJoint(Graphics2D g, PrismaticJointDef j, EditorSceneModel model)
	{
		Point2D c = jointCentre(j, model);

		if(c != null)
		{
			drawSlidingJoint(g, (int) c.getX() - ICON_SIZE / 2, (int) c.getY() - ICON_SIZE / 2, 1);
		}
	}

	private static void drawIconBack(Graphics2D g, double x, double y, double s)
	{
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(JOINT_ICON_BG);
		g.fill(new Ellipse2D.Double(x, y, s, s));
	}

	/**
	 * The centre of the joint's first actor, or of the second when the first is missing.
	 */
	private static Point2D jointCentre(CalleraJointDef j, EditorSceneModel model)
	{
		Point2D c = centre(model.getActor(j.actor1));
		return c != null ? c : centre(model.getActor(j.actor2));
	}

	private static Point2D centre(ActorSelection a)
	{
		return a == null ? null : new Point2D.Double(a.getX() + a.getWidth() / 2.0, a.getY() + a.getHeight() / 2.0);
	}

	// ------------------------------------------------------------ Text

	/**
	 * Draws the text wrapped at spaces to the width, each line centred in it, the first line's
	 * top at y, in the current font and colour.
	 *
	 * @return the height of the lines
	 */
	public static int print(Graphics g, String text, int x, int y, int width)
	{
		if(g instanceof Graphics2D)
		{
			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		}

		FontMetrics fm = g.getFontMetrics();
		List<String> lines = new ArrayList<String>();
		String line = "";

		for(String word : text.split(" "))
		{
			String longer = line.isEmpty() ? word : line + " " + word;

			if(!line.isEmpty() && fm.stringWidth(longer) > width)
			{
				lines.add(line);
				line = word;
			}
			else
			{
				line = longer;
			}
		}

		lines.add(line);

		int lineY = y;

		for(String l : lines)
		{
			g.drawString(l, x + (width - fm.stringWidth(l)) / 2, lineY + fm.getAscent());
			lineY += fm.getHeight();
		}

		return lineY - y;
	}
}
