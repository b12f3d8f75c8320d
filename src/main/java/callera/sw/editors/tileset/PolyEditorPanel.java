/*
 * Puts a vertex editor beside a zoomable canvas that draws the polygon over an optional image and
 * lets the user drag its vertices. Both views change the same PolygonDef inside the shared
 * ShapeEntry in place. After each drag the canvas checks convexity again, which toggles the OK
 * button and the concave warning, and tells the editor which row to select and refresh. The zoom
 * toolbar doubles or halves the canvas scale within the range 0.25 to 8.
 */
package callera.sw.editors.tileset;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import callera.core.engine.shapes.ShapeEntry;
import callera.sw.editors.actor.collision.ShapeUtil;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.UI;
import callera.thirdparty.org.jbox2d.collision.PolygonDef;
import callera.thirdparty.org.jbox2d.common.Vec2;

public class PolyEditorPanel extends JPanel implements ActionListener
{
	private static final LanguagePack lang = LanguagePack.get();
	
	private ShapeEntry model;
	
	private PolyEditor editor;
	private ShapeEditPane canvas;
	
	//Holds the OK button, which is disabled while the shape is concave.
	private final JButton okButton;
	/**
	 * Switches painting to the path that stretches the image to a 120-pixel tile.
	 */
	private final boolean isTile;
	
	public PolyEditorPanel(JButton okButton,
						   ShapeEntry model,
						   boolean usePrecision,
						   Image img,
						   int actorWidth,
						   int actorHeight, boolean isTile)
	{
		this.model = model;
		this.okButton = okButton;
		this.isTile = isTile;
		
		setLayout(new BorderLayout());
		setBackground(Theme.EDITOR_BG_COLOR);
		setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));		
		
		// The canvas reads model and editor only when painting or handling the mouse, so it can be
		// built before the editor exists.
		canvas = new ShapeEditPane(img, actorWidth, actorHeight);
		
		JPanel wrapper = new JPanel(new GridBagLayout());
		wrapper.setBackground(Theme.APP_COLOR);
		wrapper.add(canvas);
		
		JScrollPane scroller = UI.createScrollPane(wrapper);
		// A height of 1 asks only for a width of 350; BorderLayout stretches the scroller to the
		// panel's height.
		scroller.setPreferredSize(new Dimension(350, 1));
		scroller.setBackground(Theme.BG_COLOR);
		scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scroller.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, Theme.BORDER_COLOR));
		
		JPanel rightSide = new JPanel(new BorderLayout());
		rightSide.add(UI.createZoomToolbar(this), BorderLayout.NORTH);
		rightSide.add(scroller, BorderLayout.CENTER);
		add(rightSide, BorderLayout.EAST);
		
		editor = new PolyEditor(this, model, usePrecision, actorWidth, actorHeight);
		add(editor, BorderLayout.CENTER);
		
		// This needs the editor built just above, because it updates the editor's concave warning.
		adjustUIAccordingToConvexity();
	}
	
	public void actionPerformed(ActionEvent e)
	{
		// Commands are compared with the localized labels, so the zoom toolbar must use the same
		// language keys.
		if(e.getActionCommand().equals(lang.get("tools.zoom.in")))
		{
			canvas.zoomIn();
			revalidate();
			repaint();
		}

		else if(e.getActionCommand().equals(lang.get("tools.zoom.out")))
		{
			canvas.zoomOut();
			revalidate();
			repaint();			
		}		
	}
	
	public JButton getButton()
	{
		return okButton;
	}
	
	public void refreshShape()
	{
		canvas.repaint();
	}
	
	public ShapeEntry getResult()
	{
		return model;
	}
	
	public boolean verify()
	{
		return editor.verify();		
	}
	
	/**
	 * Runs at construction and after every dragged vertex, so OK stays disabled for as long as the
	 * polygon is concave.
	 */
	public void adjustUIAccordingToConvexity()
	{
		boolean convex = ((PolygonDef) model.getShape()).isConvex();
		editor.updateConcaveWarning(!convex);
		okButton.setEnabled(convex);			
	}
	
	private final class ShapeEditPane extends JPanel implements MouseListener, MouseMotionListener
	{
		private final Image img;
		
		private final int w;
		private final int h;
		
		/**
		 * Zoom factor, kept between 0.25 and 8 by setZoomScale.
		 */
		private float scale = 1.0f;
		
		/**
		 * Index of the vertex being dragged, or -1 when no drag is active.
		 */
		private int draggedPoint = -1;
		
		public ShapeEditPane(Image img, int actorWidth, int actorHeight)
		{
			this.img = img;
			
			setLayout(new BorderLayout());
			setBackground(Theme.LIGHT_BG_COLOR);
			setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Theme.BORDER_COLOR));
			
			Dimension d = new Dimension(actorWidth + 2, actorHeight + 2);
			setMinimumSize(d);
			setPreferredSize(d);
			setMaximumSize(d);
			
			w = actorWidth;
			h = actorHeight;
			
			addMouseListener(this);
			addMouseMotionListener(this);
		}
		
		@Override
		public void mousePressed(MouseEvent e)
		{
			PolygonDef polygon = (PolygonDef) model.getShape();
			
			int counter = 0;
			for(Vec2 v : polygon.getVertexList())
			{
				// The hit box grows with zoom: at scale 2 the tolerance is 12, so a vertex at (10,
				// 20) is drawn at (20, 40) and is picked by a press inside the box from 8..32 by
				// 28..52.
				int TOLERANCE = (int) (6f * scale);
				
				int x = (int) (scale * v.x);
				int y = (int) (scale * v.y);
				
				// When hit boxes overlap, the first vertex in list order wins.
				if(new Rectangle(x - TOLERANCE, y - TOLERANCE, TOLERANCE * 2, TOLERANCE * 2).contains(e.getPoint()))
				{
					draggedPoint = counter;
					editor.setSelectedRow(draggedPoint);
					return;
				}
				
				counter++;
			}
		}

		@Override
		public void mouseReleased(MouseEvent e)
		{
			draggedPoint = -1;
		}
		
		@Override
		public void mouseClicked(MouseEvent e) {}
		
		@Override
		public void mouseMoved(MouseEvent e) {}
		
		@Override
		public void mouseEntered(MouseEvent e) {}
		
		@Override
		public void mouseExited(MouseEvent e) {}
		
		@Override
		public void mouseDragged(MouseEvent e)
		{			
			if(draggedPoint >= 0)
			{
				// Turns screen coordinates back into model units and truncates them to whole
				// numbers; at scale 2, a mouse at (41, 30) becomes (20, 15).
				int x = (int) (1.0f / scale * e.getX());
				int y = (int) (1.0f / scale * e.getY());
				
				PolygonDef polygon = (PolygonDef) model.getShape();
				polygon.getVertexList().get(draggedPoint).x = x;
				polygon.getVertexList().get(draggedPoint).y = y;
				adjustUIAccordingToConvexity();
				
				editor.setSelectedRow(draggedPoint);
				editor.refresh(draggedPoint);
				repaint();
			}
		}
				
		public void zoomIn()
		{
			setZoomScale(scale * 2.0f);
			
			resetSize(w, h);
			revalidate();
			repaint();
		}
		
		public void zoomOut()
		{
			setZoomScale(scale / 2.0f);
			
			resetSize(w, h);
			revalidate();
			repaint();			
		}
		
		public void resetSize(int w, int h)
		{
			Dimension d = new Dimension((int) (scale * w) + 2, (int) (scale * h) + 2);
			setMinimumSize(d);
			setPreferredSize(d);
			setMaximumSize(d);			
		}
		
		private void setZoomScale(float scale)
		{
			// Clamps the zoom, so zooming in at 8 stays at 8 and zooming out at 0.25 stays at
			// 0.25.
			if(scale > 8)
			{
				scale = 8.0f;
			}
			
			else if(scale < 0.25)
			{
				scale = 0.25f;
			}
			
			this.scale = scale;			
		}
		
		@Override
		public void paintComponent(Graphics g)
		{
			Graphics2D g2 = (Graphics2D) g;
			
			super.paintComponent(g);
			
			//For tiles, the image is drawn scaled to a 120px tile size.
			if(isTile && img != null)
			{
				// Stretches the image to 120 by 120 (a 60-pixel image gets factor 2) and then
				// applies the zoom. The image scale is undone after drawing, so the handles are
				// drawn with the zoom alone.
				g2.scale(120.0f / img.getWidth(null), 120.0f / img.getHeight(null));
				g2.scale(scale, scale);
				drawImage(g2);
				g2.scale(img.getWidth(null) / 120.0f, img.getHeight(null) / 120.0f);	
				
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				drawHandles(g2);
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
				
				// Undoes the zoom, leaving the graphics transform as it was before the tile path.
				g2.scale(1.0f / scale, 1.0f / scale);	
				return;
			}
			
			//By scaling first, we do all rendering on the canvas scaled properly.
			g2.scale(scale, scale);
			
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
			// Without a tile, an image gets the translucent picture plus handles; with no image,
			// the filled shape is drawn instead. The last flag of that fill is switched on from 2x
			// zoom.
			if(img != null)
			{
				drawImage(g2);
				drawHandles(g2);
			}
			
			else
			{
				//Drawing at a 1px offset to deal with drawing coordinates / pixel edges.
				g.translate(1, 1);
				ShapeUtil.fill(g, model, true, editor.getSelectedRow(), false, scale >= 2.0f);
				g.translate(-1, -1);
			}
			
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			
			//Undo the zoom scale
			g2.scale(1.0f / scale, 1.0f / scale);
		}
		
		private void drawImage(Graphics2D g2)
		{
			AlphaComposite alpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
			Composite composite = g2.getComposite();
			
			g2.setComposite(alpha);
			g2.setColor(Color.WHITE);
			// Drawn at (1, 1) to sit inside the one-pixel border, at half opacity so the shape
			// stays visible.
			g2.drawImage(img, 1, 1, null);
			
			g2.setComposite(composite);
		}
		
		private void drawHandles(Graphics2D g2)
		{
			// Divides by zoom so the handles keep about 7 screen pixels: at scale 2 this gives 3
			// units, about 6 pixels; at scale 8 it gives 0, which is raised to 2.
			int handleSize = (int) (7 / scale);
			
			//You can't have a 1px handle!
			handleSize = Math.max(handleSize, 2);
			
			g2.translate(1, 0);
			ShapeUtil.fill(g2, handleSize, model, true, editor.getSelectedRow(), true, false);
			g2.translate(-1, 0);
		}
	}
	
	/**
	 * Releases the editor and clears the references; the canvas needs no separate cleanup beyond
	 * removeAll.
	 */
	public void dispose()
	{
		removeAll();
		
		editor.dispose();
		
		model = null;
		editor = null;
		canvas = null;
	}
}
