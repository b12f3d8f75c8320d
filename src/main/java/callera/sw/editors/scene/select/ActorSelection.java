/*
 * Presents one ActorInstance as a Selection, so the scene editor's move, delete and layer commands
 * can treat it like tiles or groups. The box getters read the actor directly, while getBounds
 * scales that box about its centre and getArea rotates the scaled box about the same centre.
 * Deleting and undeleting go through the model by the actor's ID and instance, and layer changes
 * run through switchTo, switchLayer and moveToLayer, which returns an undo edit built before the
 * move. Equality and hashing follow the identity of the wrapped actor.
 */
package callera.sw.editors.scene.select;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.undo.AbstractUndoableEdit;

import callera.core.lib.actor.ActorInstance;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.scene.Layer;
import callera.sw.editors.scene.undo.UndoFactory;

/**
 * One actor instance on a tile layer. getX to getHeight give the actor's own box; getBounds
 * gives the box as drawn, scaled about its centre.
 */
public final class ActorSelection extends Selection
{
	/**
	 * Not final because dispose clears it; the getters read it directly, so a disposed selection
	 * must not be used again.
	 */
	private ActorInstance actor;

	public ActorSelection(ActorInstance actor)
	{
		this.actor = actor;
	}

	public ActorInstance getActor()
	{
		return actor;
	}

	@Override
	public void dispose()
	{
		actor = null;
	}

	/**
	 * The actor is managed by the model, so the selection itself stands for its copy.
	 */
	@Override
	public Selection copy()
	{
		return this;
	}

	@Override
	public boolean equals(Object o)
	{
		// Two selections are equal only when they wrap the very same instance, which matches the
		// identity hash below.
		return o instanceof ActorSelection && ((ActorSelection) o).actor == actor;
	}

	@Override
	public int hashCode()
	{
		return System.identityHashCode(actor);
	}

	@Override
	public Collection<Selection> getObjects()
	{
		// A new one-element list on each call, holding only this selection.
		ArrayList<Selection> l = new ArrayList<Selection>(1);
		l.add(this);
		return l;
	}

	@Override
	public int getNumObjects()
	{
		return 1;
	}

	@Override
	public String getName()
	{
		return actor.getName();
	}

	@Override
	public ActorInstance getSingleActor()
	{
		return actor;
	}

	@Override
	public int getX()
	{
		return actor.getX();
	}

	@Override
	public int getY()
	{
		return actor.getY();
	}

	@Override
	public int getWidth()
	{
		return actor.getWidth();
	}

	@Override
	public int getHeight()
	{
		return actor.getHeight();
	}

	@Override
	public float getAngle()
	{
		return actor.getAngle();
	}

	@Override
	public float getScaleX()
	{
		return actor.getScaleX();
	}

	@Override
	public float getScaleY()
	{
		return actor.getScaleY();
	}

	@Override
	public int getLayerID()
	{
		return actor.getLayerID();
	}

	@Override
	public Rectangle getBounds()
	{
		// With width 40 and scale 1.5, w is 60 and x becomes getX() - 10; with scale 0.5, w is 20
		// and x becomes getX() + 10, so the box stays centred; the casts drop fractions.
		int w = (int) (getWidth() * getScaleX());
		int h = (int) (getHeight() * getScaleY());
		return new Rectangle(getX() - (w - getWidth()) / 2, getY() - (h - getHeight()) / 2, w, h);
	}

	@Override
	public Area getArea()
	{
		Rectangle r = getBounds();
		// The pivot is the unscaled box's centre, which is also the centre of the scaled bounds up
		// to rounding, and is the same pivot the renderers rotate about.
		AffineTransform t = AffineTransform.getRotateInstance(Math.toRadians(getAngle()), getX() + getWidth() / 2.0,
				getY() + getHeight() / 2.0);
		return new Area(r).createTransformedArea(t);
	}

	@Override
	public boolean overlapsTile(EditorSceneModel model, int newX, int newY)
	{
		// Actors take up no tile cells, so they never block a tile move.
		return false;
	}

	@Override
	public boolean containsTiles()
	{
		return false;
	}

	@Override
	public void delete(EditorSceneModel model)
	{
		model.removeActor(actor.getID());
	}

	@Override
	public void undelete(EditorSceneModel model)
	{
		// The same instance is added back, so its ID, layer and other fields are those it had when
		// deleted.
		model.addActor(actor);
	}

	@Override
	public void setLocation(EditorSceneModel model, int x, int y)
	{
		actor.setX(x);
		actor.setY(y);
		// The model is refreshed once, after both coordinates are set, so it sees the final
		// position.
		model.refreshActor(actor.getID());
	}

	@Override
	public void translate(EditorSceneModel model, int dx, int dy)
	{
		setLocation(model, actor.getX() + dx, actor.getY() + dy);
	}

	/**
	 * Moves the actor to another tile layer and returns the edit that moves it back.
	 */
	public AbstractUndoableEdit switchLayer(int newLayer, UndoFactory factory, EditorSceneModel model)
	{
		// The edit is created before the move so it records the layer the actor is leaving.
		AbstractUndoableEdit edit = factory.createSwitchActorLayerAction(this, getLayerID(), newLayer);
		moveToLayer(model, newLayer);
		return edit;
	}

	/**
	 * Takes the actor out of its layer's buckets and puts it into the other layer's.
	 */
	public void moveToLayer(EditorSceneModel model, int layerID)
	{
		// Removal comes before setLayer, while the actor still belongs to its old layer, and
		// adding comes after, so the buckets follow the new layer.
		model.removeActorFromBuckets(actor.getID());
		// The ID must name a tile layer; any other layer type fails this cast.
		actor.setLayer((Layer) model.getLayer(layerID));
		model.addActorToBuckets(actor.getID());

		if(model.getInventory() != null)
		{
			model.getInventory().refresh();
		}
	}

	@Override
	public AbstractUndoableEdit moveBack(UndoFactory factory, EditorSceneModel model)
	{
		// Below, above, bottom and top may give no layer at the ends of the stack; switchTo then
		// does nothing.
		return switchTo(model.getLayerBelow(getLayerID()), factory, model);
	}

	@Override
	public AbstractUndoableEdit moveForward(UndoFactory factory, EditorSceneModel model)
	{
		return switchTo(model.getLayerAbove(getLayerID()), factory, model);
	}

	@Override
	public AbstractUndoableEdit moveToBack(UndoFactory factory, EditorSceneModel model)
	{
		return switchTo(model.getBottomLayer(), factory, model);
	}

	@Override
	public AbstractUndoableEdit moveToFront(UndoFactory factory, EditorSceneModel model)
	{
		return switchTo(model.getTopLayer(), factory, model);
	}

	private AbstractUndoableEdit switchTo(Layer l, UndoFactory factory, EditorSceneModel model)
	{
		// No target, or the layer the actor is already on, gives null and no edit, which group
		// moves skip.
		if(l == null || l.getID() == getLayerID())
		{
			return null;
		}

		return switchLayer(l.getID(), factory, model);
	}

	@Override
	public String toString()
	{
		return "[Actor " + actor.getID() + " at " + getX() + ", " + getY() + " on " + getLayerID() + "]";
	}
}
