/*
 * Puts one actor on the scene as an undoable edit. placeActor and redo show the actor's layer, add
 * the actor and repaint, while undo removes it by ID and repaints. The label names one actor or,
 * after makePlural, several.
 */
package callera.sw.editors.scene.undo;

import javax.swing.undo.AbstractUndoableEdit;

import callera.core.lib.actor.ActorInstance;
import callera.sw.editors.scene.Designer;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.loc.LanguagePack;

/**
 * Puts one new actor on a layer. Undo takes it off again.
 */
public final class PlaceActors extends AbstractUndoableEdit
{
	private static final LanguagePack lang = LanguagePack.get();

	private final ActorInstance actor;
	private final EditorSceneModel scene;
	private final Designer parent;
	private boolean plural;

	public PlaceActors(ActorInstance actor, EditorSceneModel scene, Designer parent)
	{
		this.actor = actor;
		this.scene = scene;
		this.parent = parent;
	}

	public ActorInstance getActor()
	{
		return actor;
	}

	public void placeActor()
	{
		scene.makeLayerVisible(actor.getLayerID());
		scene.addActor(actor);
		parent.repaint();
	}

	@Override
	public void undo()
	{
		// Removal goes by the actor's ID, while redo adds the same instance back with that ID.
		scene.removeActor(actor.getID());
		parent.repaint();
	}

	@Override
	public void redo()
	{
		placeActor();
	}

	@Override
	public boolean canUndo()
	{
		return true;
	}

	@Override
	public boolean canRedo()
	{
		return true;
	}

	/**
	 * Only changes the label shown for the edit.
	 */
	public void makePlural()
	{
		plural = true;
	}

	@Override
	public String getPresentationName()
	{
		// plural picks which language key fills the placeholder of the new-thing label.
		return lang.get("globals.newthing", new String[] {lang.get(plural ? "inventory.actors" : "globals.actor")});
	}
}
