package callera.sw.editors.scene.joints;

import java.awt.Point;
import java.awt.event.MouseEvent;

import callera.sw.editors.scene.Designer;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.scene.Tools;
import callera.sw.editors.scene.select.ActorSelection;
import callera.sw.editors.scene.select.Selection;
import callera.sw.editors.scene.undo.UndoFactory;
import callera.sw.editors.scene.undo.joint.AddStickJoint;

/**
 * The stick joint tool: press on an actor, drag to another and let go to join them. The band runs
 * from the centre of the first actor to the mouse.
 */
public final class AddStickJointController extends JointController
{
	private ActorSelection start;
	private Selection rollover;
	private boolean usingRubberband;
	private final Point rubberBandStart = new Point();
	private final Point rubberBandEnd = new Point();

	public AddStickJointController(UndoFactory undoFactory, Designer parent, EditorSceneModel model)
	{
		super(parent, model);
	}

	/**
	 * The actor under the mouse, not counting the one the band starts at.
	 */
	public Selection getRollover()
	{
		return rollover;
	}

	public boolean isRubberbandActive()
	{
		return usingRubberband;
	}

	public Point getRubberBandStart()
	{
		return rubberBandStart;
	}

	public Point getRubberBandEnd()
	{
		return rubberBandEnd;
	}

	/**
	 * Whether letting go now would make a joint: the band is over a second actor.
	 */
	public boolean okToStop()
	{
		return usingRubberband && rollover != null;
	}

	private void updateRollover(Point p)
	{
		Selection s = model.getActorAtPoint(p.x, p.y);
		rollover = s == null || s.equals(start) ? null : s;
		parent.repaint();
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		Point p = parent.getMousePosition();
		Selection s = p == null ? null : model.getActorAtPoint(p.x, p.y);

		if(s instanceof ActorSelection)
		{
			start = (ActorSelection) s;
			usingRubberband = true;
			rubberBandStart.setLocation(start.getX() + start.getWidth() / 2, start.getY() + start.getHeight() / 2);
			rubberBandEnd.setLocation(p);
			updateRollover(p);
		}
	}

	@Override
	public void mouseDragged(MouseEvent e)
	{
		Point p = parent.getMousePosition();

		if(usingRubberband && p != null)
		{
			rubberBandEnd.setLocation(p);
			updateRollover(p);
		}
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		if(okToStop())
		{
			AddStickJoint edit = new AddStickJoint(start, (ActorSelection) rollover, model, parent);
			edit.redo();
			parent.getUndoManager().commitEdit(edit);
			parent.useTool(Tools.Tool.SELECT);
		}

		usingRubberband = false;
		start = null;
		rollover = null;
		parent.repaint();
	}

	@Override
	public void mouseMoved(MouseEvent e)
	{
		Point p = parent.getMousePosition();

		if(p != null)
		{
			updateRollover(p);
		}
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
		rollover = null;
	}
}
