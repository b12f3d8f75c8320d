package callera.sw.editors.scene.joints;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.List;

import javax.swing.SwingUtilities;

import callera.sw.editors.scene.Designer;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.scene.Tools;
import callera.sw.editors.scene.select.ActorSelection;
import callera.sw.editors.scene.select.Selection;
import callera.sw.editors.scene.undo.UndoFactory;
import callera.sw.editors.scene.undo.joint.AddSlidingJoint;

/**
 * The sliding joint tool: a click on an actor joins it to the actor under it, or to the world when
 * there is none.
 */
public final class AddSlidingJointController implements KeyListener, MouseListener, MouseMotionListener
{
	private final Designer parent;
	private final EditorSceneModel model;

	/** The topmost two actors under the mouse, topmost first. */
	private Selection[] rollover = new Selection[0];
	private int mouseX, mouseY;

	public AddSlidingJointController(UndoFactory undoFactory, Designer parent, EditorSceneModel model)
	{
		this.parent = parent;
		this.model = model;
	}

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
			AddSlidingJoint edit = new AddSlidingJoint((ActorSelection) rollover[0],
					rollover.length > 1 ? (ActorSelection) rollover[1] : null, model, parent);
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

	@Override
	public void mousePressed(MouseEvent e)
	{
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
	}

	@Override
	public void keyPressed(KeyEvent e)
	{
	}

	@Override
	public void keyReleased(KeyEvent e)
	{
	}

	@Override
	public void keyTyped(KeyEvent e)
	{
	}
}
