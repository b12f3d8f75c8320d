package callera.sw.app.lists.actor;

import java.awt.Image;
import java.util.Map;

import callera.core.engine.actor.IActorType;
import callera.core.lib.AbstractResource;
import callera.sw.SW;
import callera.sw.app.lists.ResourceItemRenderer;
import callera.sw.data.EditableAnimation;
import callera.sw.data.EditableSprite;

/**
 * Shows an actor type by the first frame of its default animation.
 */
@SuppressWarnings("serial")
public class ActorItemRenderer extends ResourceItemRenderer
{
	public ActorItemRenderer(int w, int h, int iconWidth, int iconHeight)
	{
		this(w, h, iconWidth, iconHeight, SW.get().iconCache, SW.get().renderedIconCache);
	}
	
	protected ActorItemRenderer(int w, int h, int iconWidth, int iconHeight, Map<AbstractResource, Image> raw, Map<AbstractResource, Image> rendered)
	{
		super(w, h, iconWidth, iconHeight, raw, rendered);
	}
	
	@Override
	protected Image fetchImage(AbstractResource value)
	{
		return imageOf((IActorType) value);
	}
	
	/**
	 * The first frame of the actor's default animation; null if it has none.
	 */
	public static Image imageOf(IActorType actor)
	{
		EditableSprite sprite = actor.getSprite();
		EditableAnimation anim = sprite == null ? null : sprite.getAnimation(sprite.getDefaultAnimation());
		return anim == null || anim.getNumFrames() == 0 ? null : anim.getImage(0);
	}
}
