/*
 * Holds the editor-side definition of an actor type (group, atlas, sprite, snippet instances,
 * physics body settings and flags) as a game resource that can be created with defaults, loaded,
 * copied and overwritten from another instance. The sprite is found through spriteReference in the
 * Game's resources by load(), or set directly by setSprite(); both make this type's ID the
 * sprite's parent. setTo() and copy() deep-copy the snippet map and the body definition but pass
 * scalar fields by value. Both also reset groupID to the default actor group when the global group
 * table no longer contains it.
 */
package callera.core.engine.actor;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import callera.core.api.Reference;
import callera.core.engine.snippet.SnippetInstance;
import callera.core.lib.AbstractResource;
import callera.core.lib.AtlasResource;
import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.sw.data.EditableSprite;
import callera.thirdparty.org.jbox2d.dynamics.BodyDef;

/**
 * 
 * This datatype contains all of the data associated with the "designer" state of an
 * actor. This also implements an appropriate load() method for Resource-concept purposes.
 *
 */
public final class IActorType extends Resource implements AtlasResource 
{	
	private int atlasID;
	private int groupID;
	private int eventSnippetID;
	
	private EditableSprite sprite;
	private Reference spriteReference;
	private Map<Integer, SnippetInstance> snippets;
	
	private BodyDef body;
	private int physicsMode;
	private boolean autoScale;
	private boolean continuous;
	private boolean pausable;
	
	/**
	 * Takes the next resource ID from the game and builds a blank type: empty name, default actor
	 * group, null sprite reference, no snippets, autoScale, continuous and pausable all true,
	 * onlineID and eventSnippetID -1. The body gets mass 1, inertia 1, friction 0.2 and sleeping
	 * disabled.
	 */
	public static IActorType createNewActorType(Game game)
	{
		int ID = game.getNextResourceID();
		Reference r = Reference.createReference(ID);
		String name = "";
		
		BodyDef body = new BodyDef();
		body.massData.mass = 1.0f;
		body.massData.I = 1.0f;
		body.friction = 0.2f;
		body.allowSleep = false;
		body.isSleeping = false;
		
		return new IActorType(r, name, "", false, -1, ActorGroup.ACTOR_GROUP.getID(), 0, Reference.getNullReference(), 
				new HashMap<Integer, SnippetInstance>(), body, 0, true, true, true, -1);
	}

	public IActorType(Reference r, String name, String desc, boolean shared, int onlineID, int groupID, 
			int atlasID, Reference spriteReference, Map<Integer, SnippetInstance> snippets, BodyDef body, 
			int physicsMode, boolean autoScale, boolean continuous, boolean pausable, int eventSnippetID)
	{
		super(name, desc, r);
		this.body = body;
		this.groupID = groupID;
		// The reference passed in is copied, so later changes to the caller's reference do not
		// reach this type.
		this.spriteReference = spriteReference.copy();
		this.snippets = snippets;
		this.shared = shared;
		this.onlineID = onlineID;
		this.atlasID = atlasID;
		
		this.physicsMode = physicsMode;
		this.autoScale = autoScale;
		this.continuous = continuous;
		this.pausable = pausable;

		this.eventSnippetID = eventSnippetID;
	}
	
	/**
	 * Overwrites this type with the given one, which must be an IActorType or the cast fails.
	 * eventSnippetID is not taken from the source.
	 */
	public void setTo(AbstractResource resource)
	{	
		IActorType actor = (IActorType) resource;
		setSprite(actor.getSprite());
		setReference(getReferenceCopy());
		setName(actor.getName());
		setDescription(actor.getDescription());
		groupID = actor.groupID;
		atlasID = actor.atlasID;
		
		physicsMode = actor.physicsMode;
		autoScale = actor.autoScale;
		continuous = actor.continuous;
		pausable = actor.pausable;
		
		// If the source's group was deleted, both this type and the source fall back to the
		// default actor group.
		if(!Game.getGame().getActorGroups().containsKey(groupID))
		{
			groupID = actor.groupID = ActorGroup.ACTOR_GROUP.getID();
		}
		
		// The sprite reference object is shared with the source, while snippets and body are
		// rebuilt as independent copies.
		spriteReference = actor.spriteReference;
		snippets = cloneSnippets(actor.snippets);
		body = cloneBody(actor.body);
		shared = actor.shared;
		onlineID = actor.onlineID;
	}
	
	private static BodyDef cloneBody(BodyDef body)
	{
		BodyDef clone = new BodyDef();
		clone.bodyType = body.bodyType;
		clone.allowSleep = body.allowSleep;
		clone.angularDamping = body.angularDamping;
		clone.fixedRotation = body.fixedRotation;
		clone.isBullet = body.isBullet;
		clone.isSleeping = body.isSleeping;
		clone.linearDamping = body.linearDamping;
		clone.massData.center = body.massData.center.clone();
		clone.massData.I = body.massData.I;
		clone.massData.mass = body.massData.mass;
		clone.isStatic = body.isStatic;
		clone.ignoreGravity = body.ignoreGravity;
		clone.friction = body.friction;
		clone.restitution = body.restitution;
		return clone;
	}
	
	/**
	 * Copies each SnippetInstance into a TreeMap, so the result iterates in ascending key order
	 * whatever map type the source used. An empty source gives an empty map.
	 */
	private static Map<Integer, SnippetInstance> cloneSnippets(Map<Integer, SnippetInstance> snippets)
	{
		Map<Integer, SnippetInstance> clone = new TreeMap<Integer, SnippetInstance>();
		
		Set<Entry<Integer, SnippetInstance>> set = snippets.entrySet();
		for(Entry<Integer, SnippetInstance> entry : set)
		{
			clone.put(entry.getKey(), entry.getValue().copy());
		}
		
		return clone;
	}
	
	/**
	 * Builds a new instance with a copied reference and sprite reference, then calls setTo(this)
	 * to carry over the remaining values. The new type gets eventSnippetID -1.
	 */
	public IActorType copy()
	{
		Reference newRef = getReferenceCopy();
		Reference newSprite = spriteReference.copy();
		
		// This mutates this instance's groupID, not only the copy's, when its group no longer
		// exists.
		if(!Game.getGame().getActorGroups().containsKey(groupID))
		{
			groupID = ActorGroup.ACTOR_GROUP.getID();
		}
		
		IActorType actor = new IActorType(newRef, getName(), getDescription(), shared, onlineID, groupID, atlasID, 
				newSprite, cloneSnippets(snippets), cloneBody(body), physicsMode, autoScale, continuous, pausable, -1);
	
		if(hasLoaded())
		{
			actor.setSprite(getSprite());
		}
		else
		{
			actor.unload();
		}
		
		actor.setTo(this); // for scalar/inner values
		
		return actor;
	}
	
	@Override
	public void load()
		{
			// Does nothing if already loaded. If the reference is null or names no resource, the
			// sprite stays null and the type is still marked loaded.
			if(!hasLoaded())
			{
				if(spriteReference.isNull() || Game.getGame().getResource(spriteReference.getID()) == null)
				{
					sprite = null;
				}
				else
				{
					sprite = (EditableSprite) Game.getGame().getResource(spriteReference.getID());
					sprite.setParent(getID());
				}
					
				super.load();
			}
		}
	
	public void unload()
	{
		sprite = null;
		super.unload();
	}
	
	public BodyDef getBody()
	{
		return body;
	}
	
	public Reference getSpriteReference()
	{
		return spriteReference;
	}
	
	public EditableSprite getSprite()
	{
		return sprite;
	}
	
	public void setSprite(EditableSprite sprite)
	{
		this.sprite = sprite;
		
		if(sprite != null)
		{
			// Registers this type as the sprite's parent, the same link load() makes.
			sprite.setParent(getID());
		}
		
		// Setting a sprite counts as loading, even when the sprite is null.
		super.load();
	}
	
	public Map<Integer, SnippetInstance> getSnippets()
	{
		return snippets;
	}
	
	public int getGroupID()
	{
		return groupID;
	}
	
	public void setGroupID(int gid)
	{
		groupID = gid;
	}
	
	public int getAtlasID() 
	{
		return atlasID;
	}
	
	public void setAtlasID(int ID) 
	{
		this.atlasID = ID;
	}
	
	@Override
	public long[] getMemoryUsage(boolean onDisk) 
	{		
		if(sprite != null)
		{
			return sprite.getMemoryUsage(onDisk);
		}
		
		// With no sprite, reports an all-zero array with one slot per Game.Scale value, matching
		// the shape a sprite returns.
		return new long[Game.Scale.values().length];
	}
	
	@Override
	public void memoryUsageUpdated() 
	{
		if(sprite != null)
		{
			sprite.memoryUsageUpdated();
		}
	}
	
	public void setEventSnippetID(int eventSnippetID) 
	{
		this.eventSnippetID = eventSnippetID;
	}
	
	public int getEventSnippetID() 
	{
		return eventSnippetID;
	}

	
	public int getPhysicsMode()
	{
		return physicsMode;
	}

	public void setPhysicsMode(int physicsMode) 
	{
		this.physicsMode = physicsMode;
	}
	
	public boolean getAutoScale()
	{
		return autoScale;	
	}
	
	public void setAutoScale(boolean autoScale) 
	{
		this.autoScale = autoScale;
	}
	
	public boolean isContinuous() 
	{
		return continuous;
	}
	
	public void setContinuous(boolean continuous) 
	{
		this.continuous = continuous;
	}
	
	public boolean isPausable() 
	{
		return pausable;
	}
	
	public void setPausable(boolean pausable) 
	{
		this.pausable = pausable;
	}
	
	
}
