package callera.sw.editors.scene.undo;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.undo.AbstractUndoableEdit;

import callera.core.api.Reference;
import callera.core.engine.actor.IActorType;
import callera.core.lib.actor.ActorInstance;
import callera.sw.editors.scene.Designer;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.scene.select.ActorSelection;
import callera.sw.editors.scene.select.TileSelection;
import callera.sw.editors.scene.palette.ActorBrush;
import callera.sw.editors.scene.palette.TileBrush;

/**
 * Builds the undoable edits of one scene canvas.
 */
public final class UndoFactory
{
	private final Designer parent;
	private final EditorSceneModel model;

	/** Where the last actor of the current stroke went. */
	private Rectangle lastPlaced;

	public UndoFactory(Designer parent, EditorSceneModel model)
	{
		this.parent = parent;
		this.model = model;
	}

	/**
	 * Stamps the brush with its top-left tile in the cell holding pixel x, y. The edit snapshots
	 * the cells it covers now, so it has to be made before the tiles change.
	 */
	public PlaceTiles createPlaceTilesAction(int layer, int x, int y, TileBrush brush, Point offset, boolean repaintAuto)
	{
		return new PlaceTiles(x, y, layer, brush, offset, model, parent, repaintAuto);
	}

	/**
	 * A new actor of the brush's type at x, y: with followGrid and snapping on, its corner goes to
	 * the grid cell holding x, y, otherwise its centre goes to x, y. Returns null, placing nothing,
	 * when a later actor of a stroke (first false) would overlap the one before it.
	 */
	public PlaceActors createPlaceActorsAction(int layer, int x, int y, ActorBrush brush, boolean followGrid, boolean first)
	{
		IActorType type = brush.getType();
		ActorInstance actor = new ActorInstance(model.getNextActorID(), type.getName(), 0, 0, layer, 0, type.getGroupID(),
				Reference.createReference(type.getID()), null, false);

		if(followGrid && parent.snapToGrid())
		{
			actor.setX(Math.floorDiv(x, parent.getGridWidth()) * parent.getGridWidth());
			actor.setY(Math.floorDiv(y, parent.getGridHeight()) * parent.getGridHeight());
		}

		else
		{
			actor.setX(x - actor.getWidth() / 2);
			actor.setY(y - actor.getHeight() / 2);
		}

		Rectangle r = new Rectangle(actor.getX(), actor.getY(), actor.getWidth(), actor.getHeight());

		if(!first && lastPlaced != null && lastPlaced.intersects(r))
		{
			return null;
		}

		lastPlaced = r;
		return new PlaceActors(actor, model, parent);
	}

	/**
	 * The edit for a tile that has been moved from one layer to the other; undo moves it back and
	 * returns whatever the move covered on the new layer. Make it before the move.
	 */
	public AbstractUndoableEdit createSwitchTileLayerAction(final int x, final int y, final int w, final int h,
			final int oldLayer, final int newLayer)
	{
		final int col = x / w;
		final int row = y / h;
		final TileSelection covered = model.getLayer(newLayer) == null ? null : model.getTileAtActualPoint(newLayer, x, y);

		return new SceneEdit("globals.layer")
		{
			@Override
			public void undo()
			{
				move(newLayer, oldLayer);

				if(covered != null)
				{
					model.setTileAt(newLayer, col, row, covered);
				}

				parent.repaint();
			}

			@Override
			public void redo()
			{
				move(oldLayer, newLayer);
				parent.repaint();
			}

			private void move(int from, int to)
			{
				TileSelection t = model.getTileAtActualPoint(from, x, y);

				if(t != null)
				{
					model.removeTileAt(from, col, row);
					model.setTileAt(to, col, row, t.getTile(), t.getAutotileIndex(), t.isExplicitAutotileIndex());
				}
			}
		};
	}

	/**
	 * The edit for an actor that has been moved from one layer to the other.
	 */
	public AbstractUndoableEdit createSwitchActorLayerAction(ActorSelection a, final int oldLayer, final int newLayer)
	{
		final int ID = a.getActor().getID();

		return new SceneEdit("globals.layer")
		{
			@Override
			public void undo()
			{
				model.getActor(ID).moveToLayer(model, oldLayer);
				parent.repaint();
			}

			@Override
			public void redo()
			{
				model.getActor(ID).moveToLayer(model, newLayer);
				parent.repaint();
			}
		};
	}
}
