/*
 * Draws the placement preview for a new hinge joint and delegates painting of existing hinge
 * joints to PaintUtil. drawCursor reads the controller's rollover state. With nothing under the
 * mouse, the hinge icon follows the mouse; otherwise the first rolled-over selection is
 * highlighted and the icon is centered on it. Each call also reports the rollover count to the
 * Designer.
 */
package callera.sw.editors.scene.joints;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import callera.sw.editors.scene.Designer;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.scene.select.Selection;
import callera.sw.util.gfx.PaintUtil;
import callera.thirdparty.org.jbox2d.dynamics.joints.RevoluteJointDef;

/**
 * This is used to paint the hinge joint cursor and hinge joints.
 */
public final class AddHingeJointRenderer
{
	private final Designer parent;	
	private final EditorSceneModel model;	
	private final AddHingeJointController controller;	
		
	public AddHingeJointRenderer(AddHingeJointController controller, Designer parent, EditorSceneModel model)
	{
		this.model = model;
		this.parent = parent;
		this.controller = controller;
	}
	
	public void drawCursor(Graphics2D g)
	{
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
		Composite composite = g.getComposite();
		
		// One selection is highlighted yellow and reported as 1; two or more are highlighted
		// magenta and reported as 2, but only the first is drawn.
		if(controller.getRolloverSize() > 0)
		{
			g.setComposite(PaintUtil.ALPHA_02);
			
			Selection[] r = controller.getRollover();
			
			if(controller.getRolloverSize() == 1)
			{  
				g.setColor(Color.YELLOW);
				parent.hingeJointRollover(1, r);
			}
			else
			{   
				g.setColor(Color.MAGENTA);
				parent.hingeJointRollover(2, r);
			}
			
			PaintUtil.drawRollover(g, r[0], parent.getZoomScale());
		}
		else if(controller.getRolloverSize() == 0)
		{        		
			parent.hingeJointRollover(0, null);

			// The icon origin sits 10 pixels up and left of the mouse. The branch returns early
			// because it never changed the composite.
			int cx = controller.getMouseX() - 10;
			int cy = controller.getMouseY() - 10;

			PaintUtil.drawHingeJoint(g, cx, cy, parent.getZoomScale());
			
			return;
		}  
		
		// Restoring the composite draws the hinge icon opaque over the translucent highlight.
		g.setComposite(composite);
		
		//Draw the joint centered on the first rolled-over selection
		Selection[] r = controller.getRollover();
		Rectangle rect = r[0].getBounds();
		// Integer division: bounds x=100, y=50, width 40, height 30 give cx = 100 + 20 - 10 = 110
		// and cy = 50 + 15 - 10 = 55.
		int cx = rect.x + (rect.width / 2) - 10;
		int cy = rect.y + (rect.height / 2) - 10;

		PaintUtil.drawHingeJoint(g, cx, cy, parent.getZoomScale());
	}

	public void paintHingeJoint(RevoluteJointDef j, Graphics2D g)
	{
		PaintUtil.drawHingeJoint(g, j, model);
	}
}
