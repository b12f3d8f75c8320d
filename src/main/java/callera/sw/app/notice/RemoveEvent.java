package callera.sw.app.notice;

import callera.core.lib.AbstractResource;

/**
 * The resource is to be removed from the game.
 */
public class RemoveEvent extends Event
{
	public RemoveEvent(AbstractResource resource)
	{
		super(resource);
	}
}
