package callera.sw.app.notice;

import callera.core.lib.AbstractResource;

/**
 * A change that the workspace broadcasts to the open editors. The resource is null for events
 * that concern no single resource.
 */
public abstract class Event
{
	private final AbstractResource resource;
	
	protected Event(AbstractResource resource)
	{
		this.resource = resource;
	}
	
	public AbstractResource getResource()
	{
		return resource;
	}
}
