package callera.core.lib;

/**
 * A kind of resource: the class its members have and the name folders of that kind carry.
 */
public final class ResourceType
{
	private final Class<?> type;
	private final String id;

	public ResourceType(Class<?> type, String id)
	{
		this.type = type;
		this.id = id;
	}

	public String getId()
	{
		return id;
	}

	public Class<?> getType()
	{
		return type;
	}

	@Override
	public String toString()
	{
		return id;
	}
}
