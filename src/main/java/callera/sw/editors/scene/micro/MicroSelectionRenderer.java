package callera.sw.editors.scene.micro;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.util.gfx.PaintUtil;

/**
 * Highlights, in the small scene picker, what a click would choose.
 */
public final class MicroSelectionRenderer
{
	private final MicroSelectionController controller;

	public MicroSelectionRenderer(MicroDesigner parent, EditorSceneModel model, MicroSelectionController controller)
	{
		this.controller = controller;
	}

	/**
	 * Draws in scene pixels, as the picker's graphics are.
	 */
	public void paintSelection(Graphics2D g)
	{
		if(controller.getRollover() == null)
		{
			return;
		}

		Composite old = g.getComposite();
		g.setComposite(PaintUtil.ALPHA_02);
		g.setColor(Color.YELLOW);
		PaintUtil.drawRollover(g, controller.getRollover(), 1);
		g.setComposite(old);

		Rectangle r = controller.getRollover().getBounds();
		g.setColor(Color.ORANGE);
		g.drawRect(r.x, r.y, r.width, r.height);
	}
}
