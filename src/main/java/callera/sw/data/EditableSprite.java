package callera.sw.data;

import java.awt.Dimension;
import java.awt.Image;
import java.util.ArrayList;

import callera.core.api.Reference;
import callera.core.lib.AbstractResource;
import callera.core.lib.AtlasResource;
import callera.core.lib.Game;
import callera.core.lib.Game.Scale;

/**
 * The look of an actor type: its animations, which one is the default, and its size. A sprite is
 * a resource of its own; parent is the ID of the actor type using it. Each animation's frames are
 * stored as resources/&lt;spriteID&gt;-&lt;animationID&gt;&lt;scale suffix&gt;.png.
 */
public final class EditableSprite extends EditableAtlasResource
{
	private final ArrayList<EditableAnimation> animations = new ArrayList<EditableAnimation>();
	
	private int defaultAnimation;
	private int width;
	private int height;
	private int parent = -1;
	
	public EditableSprite(Reference r)
	{
		this(r, "", "", false, -1, 0, -1, 0, 0);
	}
	
	public EditableSprite(Reference r, String name, String desc, boolean shared, int onlineID, int atlasID, int defaultAnimation, int width, int height)
	{
		super(name, desc, r);
		this.shared = shared;
		this.onlineID = onlineID;
		this.atlasID = atlasID;
		this.defaultAnimation = defaultAnimation;
		this.width = width;
		this.height = height;
	}
	
	/**
	 * The copy has copies of the animations, holding their 1x frames.
	 */
	@Override
	public EditableSprite copy()
	{
		EditableSprite s = new EditableSprite(getReferenceCopy());
		s.setTo(this);
		return s;
	}
	
	@Override
	public void setTo(AbstractResource r)
	{
		EditableSprite s = (EditableSprite) r;
		setReference(s.getReferenceCopy());
		setName(s.getName());
		setDescription(s.getDescription());
		shared = s.shared;
		onlineID = s.onlineID;
		atlasID = s.atlasID;
		defaultAnimation = s.defaultAnimation;
		width = s.width;
		height = s.height;
		parent = s.parent;
		atlasMemory = null;
		
		animations.clear();
		
		for(EditableAnimation a : s.animations)
		{
			animations.add(a.copy());
		}
	}
	
	public ArrayList<EditableAnimation> getAnimations()
	{
		return animations;
	}
	
	/**
	 * @return the animation with this ID, or null
	 */
	public EditableAnimation getAnimation(int animationID)
	{
		for(EditableAnimation a : animations)
		{
			if(a.getID() == animationID)
			{
				return a;
			}
		}
		
		return null;
	}
	
	public void addAnimation(EditableAnimation a)
	{
		animations.add(a);
	}
	
	public void removeAnimation(EditableAnimation a)
	{
		animations.remove(a);
	}
	
	/**
	 * @return one more than the highest animation ID, 0 when there are none
	 */
	public int getNextID()
	{
		int next = 0;
		
		for(EditableAnimation a : animations)
		{
			next = Math.max(next, a.getID() + 1);
		}
		
		return next;
	}
	
	public boolean doesNameExist(String name)
	{
		for(EditableAnimation a : animations)
		{
			if(a.getName().equals(name))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Points every animation at this sprite's current ID, after the sprite was given a new one.
	 */
	public void resetAnimID()
	{
		for(EditableAnimation a : animations)
		{
			a.setParentID(getID());
		}
	}
	
	/**
	 * @return the ID of the default animation, -1 for none
	 */
	public int getDefaultAnimation()
	{
		return defaultAnimation;
	}
	
	public void setDefaultAnimation(int animationID)
	{
		defaultAnimation = animationID;
	}
	
	/**
	 * The size the actor tab set at its last save; until then, the size that save would set, so
	 * that a new actor type shows in scenes before it is saved.
	 */
	public int getWidth()
	{
		return width > 0 ? width : unsavedSize().width;
	}
	
	public void setWidth(int width)
	{
		this.width = width;
	}
	
	public int getHeight()
	{
		return width > 0 ? height : unsavedSize().height;
	}
	
	/**
	 * The size of the default animation's first frame, 16x16 without one, as ActorTab.save sets it.
	 */
	private Dimension unsavedSize()
	{
		EditableAnimation a = getAnimation(defaultAnimation);
		Image first = a == null ? null : a.getImage(0);
		return first == null ? new Dimension(EditableAnimation.DEFAULT_WIDTH, EditableAnimation.DEFAULT_HEIGHT)
			: new Dimension(first.getWidth(null), first.getHeight(null));
	}
	
	public void setHeight(int height)
	{
		this.height = height;
	}
	
	/**
	 * @return the ID of the actor type using this sprite
	 */
	public int getParent()
	{
		return parent;
	}
	
	public void setParent(int actorID)
	{
		parent = actorID;
	}
	
	/**
	 * Loads the frames of every enabled scale above 1x, for editing.
	 */
	public void loadScales()
	{
		for(EditableAnimation a : animations)
		{
			a.loadScaleImages();
		}
	}
	
	/**
	 * Frees the frames loaded by loadScales.
	 */
	public void disposeScales()
	{
		for(EditableAnimation a : animations)
		{
			a.disposeScales();
		}
	}
	
	@Override
	protected int[] getImageSetIDs()
	{
		int[] ids = new int[animations.size()];
		
		for(int i = 0; i < ids.length; i++)
		{
			ids[i] = animations.get(i).getID();
		}
		
		return ids;
	}
	
	@Override
	protected long getSizeInMemory()
	{
		long size = 0;
		
		for(EditableAnimation a : animations)
		{
			size += a.getSizeInMemory();
		}
		
		return size;
	}
	
	/**
	 * Drops the cached usage and tells the atlas of the actor type using this sprite.
	 */
	@Override
	public void memoryUsageUpdated()
	{
		atlasMemory = null;
		
		AbstractResource actor = Game.getGame().getResource(parent);
		int atlas = actor instanceof AtlasResource ? ((AtlasResource) actor).getAtlasID() : atlasID;
		Game.getGame().getAtlas(atlas).memoryUsageUpdated();
	}
}
