/*
 * Draws the placement preview for a new sliding joint and delegates painting of existing sliding
 * joints to PaintUtil. drawCursor follows the controller's rollover state. With no selection under
 * the mouse, the sliding-joint icon tracks the pointer. Otherwise the first rolled-over selection
 * is highlighted translucently and the icon is centered on its bounds. Every call reports the
 * rollover count to the Designer.
 */
package callera.sw.editors.scene.joints;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import callera.sw.editors.scene.Designer;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.scene.select.Selection;
import callera.sw.util.gfx.PaintUtil;
import callera.thirdparty.org.jbox2d.dynamics.joints.PrismaticJointDef;

/**
 * This is used to paint the sliding joint cursor and sliding joints.
 */
public final class AddSlidingJointRenderer
{
	private final Designer parent;	
	private final EditorSceneModel model;
	
	private final AddSlidingJointController controller;
    
	public AddSlidingJointRenderer(AddSlidingJointController controller, Designer parent, EditorSceneModel model)
	{
		this.model = model;
		this.parent = parent;
		this.controller = controller;
	}
	
	public void drawCursor(Graphics g)
	{
		Graphics2D g2;
        // The Graphics passed in must be a Graphics2D, or the cast throws ClassCastException.
        g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
		Composite composite = g2.getComposite();
		
		if(controller.getRolloverSize() > 0)
		{
			g2.setComposite(PaintUtil.ALPHA_02);
			
			Selection[] r = controller.getRollover();
			
			// A single selection is shown yellow and reported as 1; two or more are shown magenta
			// and reported as 2, with only the first highlighted.
			if(controller.getRolloverSize() == 1)
			{  
				g2.setColor(Color.YELLOW);
				parent.slidingJointRollover(1, r);
			}
			else
			{   
				g2.setColor(Color.MAGENTA);
				parent.slidingJointRollover(2, r);
			}
			
			PaintUtil.drawRollover(g2, r[0], parent.getZoomScale());
		}
		else if(controller.getRolloverSize() == 0)
		{        		
			parent.slidingJointRollover(0, null);
			
			// Offsetting by 10 places the icon's drawing origin up and to the left of the pointer.
			int cx = controller.getMouseX() - 10;
			int cy = controller.getMouseY() - 10;
			
			PaintUtil.drawSlidingJoint(g2, cx, cy, parent.getZoomScale());
			
			return;
		}  
		
		// The original composite is restored so the joint icon is opaque over the highlight.
		g2.setComposite(composite);
		
		//Draw the joint centered on the first rolled-over selection
		Selection[] r = controller.getRollover();
		Rectangle rect = r[0].getBounds();
		// E.g. bounds x=20, y=40, width 31, height 10 give cx = 20 + 15 - 10 = 25 and cy = 40 + 5
		// - 10 = 35.
		int cx = rect.x + (rect.width / 2) - 10;
		int cy = rect.y + (rect.height / 2) - 10;
		
		PaintUtil.drawSlidingJoint(g2, cx, cy, parent.getZoomScale());
	}

	public void paintSlidingJoint(PrismaticJointDef j, Graphics2D g)
	{
		PaintUtil.drawSlidingJoint(g, j, model);
	}
	
}
