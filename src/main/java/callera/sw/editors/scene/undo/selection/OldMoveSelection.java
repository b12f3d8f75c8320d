/*
 * Moves a selection as one undo step and keeps any foreign tiles the moved tiles land on. redo
 * walks the selection's members, records each tile found at a member's target cell that is not
 * itself moving, then translates. undo translates back, then writes the recorded tiles into their
 * layers at their own cells. covered is cleared on every redo, so it only holds the tiles of the
 * latest move.
 */
package callera.sw.editors.scene.undo.selection;

import java.util.ArrayList;

import callera.sw.editors.scene.Designer;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.scene.Layer;
import callera.sw.editors.scene.select.GroupSelection;
import callera.sw.editors.scene.select.Selection;
import callera.sw.editors.scene.select.TileSelection;
import callera.sw.editors.scene.undo.SceneEdit;

/**
 * Moves a selection by dx, dy pixels. Tiles it lands on that are not part of it are kept, so that
 * undo can put them back.
 */
public final class OldMoveSelection extends SceneEdit
{
	private final Selection selection;
	private final EditorSceneModel model;
	private final Designer canvas;
	private final int dx;
	private final int dy;
	private final ArrayList<TileSelection> covered = new ArrayList<TileSelection>();

	public OldMoveSelection(Selection selection, int dx, int dy, EditorSceneModel model, Designer canvas)
	{
		super("globals.position");
		this.selection = selection;
		this.dx = dx;
		this.dy = dy;
		this.model = model;
		this.canvas = canvas;
	}

	@Override
	public void redo()
	{
		// Wrapping the selection in a GroupSelection gives one list of objects to walk and a
		// contains test to tell moving tiles from others.
		GroupSelection moving = new GroupSelection();
		moving.addObject(selection);
		covered.clear();

		for(Selection s : moving.getObjects())
		{
			if(s instanceof TileSelection)
			{
				TileSelection t = (TileSelection) s;
				Layer l = t.getLayer();
				// The target cell comes from the pixel position after the move. For example, a
				// tile at x = 64 with width 32 and dx = 32 gives column (64 + 32) / 32 = 3. The
				// division truncates.
				TileSelection there = l.getTileAt((t.getX() + dx) / t.getWidth(), (t.getY() + dy) / t.getHeight());

				// Tiles that are part of the move are skipped, since translating back puts them in
				// place.
				if(there != null && !moving.contains(there))
				{
					covered.add(there);
				}
			}
		}

		selection.translate(model, dx, dy);
		canvas.repaint();
	}

	@Override
	public void undo()
	{
		selection.translate(model, -dx, -dy);

		for(TileSelection t : covered)
		{
			// This runs after the move back, once the moved tiles have left these cells.
			t.getLayer().setTileAt(t, t.getX() / t.getWidth(), t.getY() / t.getHeight());
		}

		canvas.repaint();
	}
}
