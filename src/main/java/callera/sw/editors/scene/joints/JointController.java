package callera.sw.editors.scene.joints;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;

import callera.sw.editors.scene.Designer;
import callera.sw.editors.scene.EditorSceneModel;

/**
 * What the joint tools share: the canvas and scene they work on; keys do nothing in them.
 */
abstract class JointController extends MouseAdapter implements KeyListener
{
	protected final Designer parent;
	protected final EditorSceneModel model;

	protected JointController(Designer parent, EditorSceneModel model)
	{
		this.parent = parent;
		this.model = model;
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
