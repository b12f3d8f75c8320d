/*
 * Paints the rollover highlight and the rubber band used while adding a stick joint, and delegates
 * drawing of existing stick joints. drawCursor first draws any rolled-over selection in
 * translucent yellow, then restores the composite. When the controller reports an active rubber
 * band, it draws a joint from the band's start to end. The band's color shows whether the
 * controller would accept stopping there.
 */
package callera.sw.editors.scene.joints;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;

import callera.sw.editors.scene.Designer;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.util.gfx.PaintUtil;
import callera.thirdparty.org.jbox2d.dynamics.joints.DistanceJointDef;

/**
 * This is used to paint the stick joint rubberband and stick joints.
 */

@SuppressWarnings("restriction")
public final class AddStickJointRenderer
{
	private final Designer parent;	
	private final EditorSceneModel model;	
	
	private final AddStickJointController controller;
	
	public AddStickJointRenderer(AddStickJointController controller, Designer parent, EditorSceneModel model)
	{
		this.model = model;
		this.parent = parent;
		this.controller = controller;
	}
	
	public void drawCursor(Graphics g)
	{
		Graphics2D g2;
        g2 = (Graphics2D) g;
        Composite composite = g2.getComposite();
		
		// The translucent composite applies only to the rollover highlight and is restored before
		// the rubber band.
		g2.setComposite(PaintUtil.ALPHA_02);		
		g2.setColor(Color.YELLOW);

		if(controller.getRollover() != null)
		{
			PaintUtil.drawRollover(g2, controller.getRollover(), parent.getZoomScale());
		}
		
		g2.setComposite(composite);

		if(controller.isRubberbandActive())
		{        
			paintRubberband(g2);
		}
	}

	private void paintRubberband(Graphics2D g2)
	{
		// Antialiasing is switched on here, so it affects the band and later drawing with this
		// Graphics2D.
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
		Point start = controller.getRubberBandStart();
		Point end = controller.getRubberBandEnd();
		
		// okToStop() picks the accept color over the plain band color.
		if (controller.okToStop())
			g2.setPaint(PaintUtil.JOINT_OK_BAND_COLOR);
		else
			g2.setPaint(PaintUtil.JOINT_BAND_COLOR);
		
		PaintUtil.drawStickJoint(g2, start, end, parent.getZoomScale());
	}
	
	public void paintStickJoint(DistanceJointDef j, Graphics2D g, boolean isSelected)
	{
		// Selection state and current zoom are passed through so PaintUtil can style and scale
		// each saved joint.
		PaintUtil.drawStickJoint(g, j, model, isSelected, parent.getZoomScale());
	}
}
