package callera.core.lib.actor;

import java.util.HashMap;
import java.util.Map;

import callera.core.api.Reference;
import callera.core.engine.actor.IActorType;
import callera.core.engine.snippet.SnippetInstance;
import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.sw.data.EditableAnimation;
import callera.sw.data.EditableSprite;
import callera.sw.editors.scene.Layer;

/**
 * One actor placed in a scene: its actor type, where it stands, on which layer, and, when
 * customized, its own snippet values.
 */
public final class ActorInstance
{
	private final int ID;
	private String name;
	private int x;
	private int y;
	private int layerID;
	private float angle;
	private float scaleX = 1;
	private float scaleY = 1;
	private int groupID;
	private final Reference actorReference;
	private final HashMap<Integer, SnippetInstance> snippets;
	private boolean customized;

	/**
	 * z is the ID of the layer the actor stands on. A null snippet map starts empty.
	 */
	public ActorInstance(int ID, String name, int x, int y, int z, float angle, int groupID, Reference actorReference,
			HashMap<Integer, SnippetInstance> snippets, boolean customized)
	{
		this.ID = ID;
		this.name = name;
		this.x = x;
		this.y = y;
		this.layerID = z;
		this.angle = angle;
		this.groupID = groupID;
		this.actorReference = actorReference;
		this.snippets = snippets != null ? snippets : new HashMap<Integer, SnippetInstance>();
		this.customized = customized;
	}

	public int getID()
	{
		return ID;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getX()
	{
		return x;
	}

	public void setX(int x)
	{
		this.x = x;
	}

	public int getY()
	{
		return y;
	}

	public void setY(int y)
	{
		this.y = y;
	}

	public int getLayerID()
	{
		return layerID;
	}

	public void setLayer(Layer layer)
	{
		layerID = layer.getID();
	}

	public float getAngle()
	{
		return angle;
	}

	public void setAngle(float angle)
	{
		this.angle = angle;
	}

	public float getScaleX()
	{
		return scaleX;
	}

	public void setScaleX(float scaleX)
	{
		this.scaleX = scaleX;
	}

	public float getScaleY()
	{
		return scaleY;
	}

	public void setScaleY(float scaleY)
	{
		this.scaleY = scaleY;
	}

	public int getGroupID()
	{
		return groupID;
	}

	public void setActorGroup(int groupID)
	{
		this.groupID = groupID;
	}

	public Reference getActorReference()
	{
		return actorReference;
	}

	/**
	 * The actor type the reference names, or null when the game has no actor type with that ID.
	 */
	public IActorType getActorType()
	{
		Resource r = Game.getGame().getResource(actorReference.getID());
		return r instanceof IActorType ? (IActorType) r : null;
	}

	public boolean isCustomized()
	{
		return customized;
	}

	public void setCustomized(boolean customized)
	{
		this.customized = customized;
	}

	public HashMap<Integer, SnippetInstance> getSnippets()
	{
		return snippets;
	}

	/**
	 * Replaces the actor's snippet values with copies of its actor type's.
	 */
	public void resetSnippetValues()
	{
		snippets.clear();
		IActorType type = getActorType();
		if(type != null)
		{
			for(Map.Entry<Integer, SnippetInstance> e : type.getSnippets().entrySet())
			{
				snippets.put(e.getKey(), e.getValue().copy());
			}
		}
	}

	/**
	 * The size of the actor type's sprite, or EditableAnimation.DEFAULT_WIDTH by DEFAULT_HEIGHT
	 * when it has none.
	 */
	public int getWidth()
	{
		EditableSprite sprite = getSprite();
		return sprite == null ? EditableAnimation.DEFAULT_WIDTH : sprite.getWidth();
	}

	public int getHeight()
	{
		EditableSprite sprite = getSprite();
		return sprite == null ? EditableAnimation.DEFAULT_HEIGHT : sprite.getHeight();
	}

	private EditableSprite getSprite()
	{
		IActorType type = getActorType();
		if(type == null)
		{
			return null;
		}
		type.load();
		return type.getSprite();
	}
}
