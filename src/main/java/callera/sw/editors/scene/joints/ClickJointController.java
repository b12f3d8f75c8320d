package callera.sw.editors.scene.joints;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.undo.UndoableEdit;

import callera.sw.editors.scene.Designer;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.scene.Tools;
import callera.sw.editors.scene.select.ActorSelection;
import callera.sw.editors.scene.select.Selection;

/**
 * A joint tool where a click on an actor joins it to the actor under it, or to the world when
 * there is none.
 */
abstract class ClickJointController extends JointController
{
	/** The topmost two actors under the mouse, topmost first. */
	private Selection[] rollover = new Selection[0];
	private int mouseX, mouseY;

	protected ClickJointController(Designer parent, EditorSceneModel model)
	{
		super(parent, model);
	}

	/**
	 * The edit that joins a1 to a2, or to the world where a2 is null.
	 */
	protected abstract UndoableEdit createJoint(ActorSelection a1, ActorSelection a2);

	public int getRolloverSize()
	{
		return rollover.length;
	}

	public Selection[] getRollover()
	{
		return rollover;
	}

	public int getMouseX()
	{
		return mouseX;
	}

	public int getMouseY()
	{
		return mouseY;
	}

	@Override
	public void mouseMoved(MouseEvent e)
	{
		Point p = parent.getMousePosition();

		if(p == null)
		{
			return;
		}

		mouseX = p.x;
		mouseY = p.y;
		List<Selection> under = model.getActorsAtPoint(p.x, p.y).getObjects();
		rollover = new Selection[Math.min(2, under.size())];

		for(int i = 0; i < rollover.length; ++i)
		{
			rollover[i] = under.get(under.size() - 1 - i);
		}

		parent.repaint();
	}

	@Override
	public void mouseDragged(MouseEvent e)
	{
		mouseMoved(e);
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		if(rollover.length > 0 && SwingUtilities.isLeftMouseButton(e))
		{
			UndoableEdit edit = createJoint((ActorSelection) rollover[0],
					rollover.length > 1 ? (ActorSelection) rollover[1] : null);
			edit.redo();
			parent.getUndoManager().commitEdit(edit);
			rollover = new Selection[0];
			parent.useTool(Tools.Tool.SELECT);
		}
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
		rollover = new Selection[0];
	}
}
