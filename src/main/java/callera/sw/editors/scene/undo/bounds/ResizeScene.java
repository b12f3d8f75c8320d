package callera.sw.editors.scene.undo.bounds;

import java.util.HashMap;

import javax.swing.undo.CompoundEdit;

import callera.core.lib.actor.ActorInstance;
import callera.core.lib.joints.CalleraJointDef;
import callera.core.lib.scene.Region;
import callera.core.lib.scene.SceneModel;
import callera.core.lib.scene.TerrainRegion;
import callera.sw.editors.scene.Designer;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.scene.Layer;

/**
 * A change of the scene's size together with the moves and deletions that go with it, undone as
 * one step.
 */
public final class ResizeScene extends CompoundEdit
{
	private final Designer canvas;
	private final String name;

	public ResizeScene(Designer canvas, String name)
	{
		this.canvas = canvas;
		this.name = name;
	}

	@Override
	public void undo()
	{
		super.undo();
		canvas.getSelectionController().deselect();
		canvas.repaint();
	}

	@Override
	public void redo()
	{
		super.redo();
		canvas.getSelectionController().deselect();
		canvas.repaint();
	}

	@Override
	public String getPresentationName()
	{
		return name;
	}

	/**
	 * Gives the scene a size in tiles. The extended bounds keep their margins, tiles keep their
	 * cells (those past the new edge are dropped), and the terrain, actor buckets and canvas follow.
	 */
	public static void setSceneSize(EditorSceneModel model, int cols, int rows)
	{
		SceneModel s = model.getModel();
		int width = cols * s.getTileWidth();
		int height = rows * s.getTileHeight();
		int extWidth = s.getExtWidth() + width - s.getWidth();
		int extHeight = s.getExtHeight() + height - s.getHeight();

		HashMap<Integer, ActorInstance> actors = new HashMap<Integer, ActorInstance>();
		HashMap<Integer, CalleraJointDef> joints = new HashMap<Integer, CalleraJointDef>();
		HashMap<Integer, Region> regions = new HashMap<Integer, Region>();
		HashMap<Integer, TerrainRegion> terrainRegions = new HashMap<Integer, TerrainRegion>();

		for(ActorInstance a : s.getActors())
		{
			actors.put(a.getID(), a);
		}

		for(CalleraJointDef j : s.getJoints())
		{
			joints.put(j.ID, j);
		}

		for(Region r : s.getRegions())
		{
			regions.put(r.getID(), r);
		}

		for(TerrainRegion r : s.getTerrainRegions())
		{
			terrainRegions.put(r.getID(), r);
		}

		// The scene model has no setter for its size, so its header is loaded again with the
		// new size and everything else as it was.
		s.loadData(s.getID(), s.getName(), s.getDescription(), s.getType(), width, height, s.getDepth(), s.getExtX(),
				s.getExtY(), extWidth, extHeight, s.getTileWidth(), s.getTileHeight(), s.getTileDepth(), s.getRevision(),
				s.getSaveCount(), s.isRetainsAtlases(), actors, joints, regions, terrainRegions, s.getLayers(),
				s.getSnippets(), s.getAtlases(), s.getXGravity(), s.getYGravity(), s.getEventSnippetID());

		for(Layer l : model.getTileLayers())
		{
			l.resize(cols, rows);
		}

		Layer.syncTerrain(model);
		model.refreshBuckets(s.getExtX(), s.getExtY(), extWidth, extHeight);

		if(model.getCanvas() != null)
		{
			model.getCanvas().sceneResized();
		}
	}
}
