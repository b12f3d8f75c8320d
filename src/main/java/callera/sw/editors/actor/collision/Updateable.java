package callera.sw.editors.actor.collision;

/**
 * A side-panel editor that the shape pane keeps in step with the selection: update() rereads the
 * shape, update(x, y) shows a new position, save() writes pending edits, dispose() releases it.
 */
public interface Updateable
{
	public void update();

	public void update(int x, int y);

	public void save();

	public void dispose();
}
