package callera.sw.editors.scene.micro;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.scene.select.Selection;

/**
 * Picks, in the small scene picker, the actor, joint, region or terrain region under the mouse,
 * as the picker's mode says. A click on one chooses it and closes the picker.
 */
public final class MicroSelectionController extends MouseAdapter
{
	private final MicroDesigner parent;
	private final EditorSceneModel model;
	private Selection rollover;
	private Selection current;

	public MicroSelectionController(MicroDesigner parent, EditorSceneModel model)
	{
		this.parent = parent;
		this.model = model;
	}

	public Selection getCurrentSelection()
	{
		return current;
	}

	public Selection getRollover()
	{
		return rollover;
	}

	/**
	 * What the picker's mode lets the user choose at a point in the panel.
	 */
	private Selection pickAt(MouseEvent e)
	{
		int x = e.getX() + model.getExtX();
		int y = e.getY() + model.getExtY();

		if(parent.isWorkingWithJoints())
		{
			return model.getJointAtPoint(x, y);
		}

		if(parent.isWorkingWithRegions())
		{
			return model.getRegionAtPoint(x, y);
		}

		if(parent.isWorkingWithTerrainRegions())
		{
			return model.getTerrainRegionAtPoint(x, y);
		}

		return model.getActorAtPoint(x, y);
	}

	@Override
	public void mouseMoved(MouseEvent e)
	{
		Selection s = pickAt(e);

		if(s != rollover)
		{
			rollover = s;
			parent.repaint();
		}
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		Selection s = pickAt(e);

		if(s != null)
		{
			current = s;
			parent.end();
		}
	}
}
