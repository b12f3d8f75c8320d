package callera.sw.editors.scene.palette;

import callera.core.engine.actor.IActorType;

/**
 * Places instances of one actor type.
 */
public final class ActorBrush extends Brush
{
	private final IActorType type;

	public ActorBrush(IActorType type)
	{
		this.type = type;
	}

	public IActorType getType()
	{
		return type;
	}
}
