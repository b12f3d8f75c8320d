package callera.sw.editors.scene.select;

import java.awt.Point;
import java.awt.Rectangle;

import callera.core.lib.joints.CalleraJointDef;
import callera.sw.editors.scene.EditorSceneModel;

/**
 * A stick joint, shown as a box on the centre of each of its two actors.
 */
public final class StickJointSelection extends JointSelection
{
	public StickJointSelection(CalleraJointDef joint, EditorSceneModel model)
	{
		super(joint, model);
	}

	@Override
	public int getX()
	{
		return centre(joint.actor1).x - getWidth() / 2;
	}

	@Override
	public int getY()
	{
		return centre(joint.actor1).y - getHeight() / 2;
	}

	public int getX2()
	{
		return centre(joint.actor2).x - getWidth() / 2;
	}

	public int getY2()
	{
		return centre(joint.actor2).y - getHeight() / 2;
	}

	public Rectangle getBounds1()
	{
		return new Rectangle(getX(), getY(), getWidth(), getHeight());
	}

	public Rectangle getBounds2()
	{
		return new Rectangle(getX2(), getY2(), getWidth(), getHeight());
	}

	/**
	 * The centre of the actor with this ID, or the origin when it is not in the scene.
	 */
	private Point centre(int actorID)
	{
		ActorSelection a = model.getActor(actorID);
		return a == null ? new Point() : new Point(a.getX() + a.getWidth() / 2, a.getY() + a.getHeight() / 2);
	}
}
