/*
 * An Event that carries the newly created resource.
 */
package callera.sw.app.notice;

import callera.core.lib.AbstractResource;

/**
 * The resource was created.
 */
public class CreateEvent extends Event
{
	public CreateEvent(AbstractResource resource)
	{
		super(resource);
	}
}
