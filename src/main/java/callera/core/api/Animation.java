package callera.core.api;

/**
 * An animation named in a snippet value. Only the name is kept; the actor it belongs to is
 * resolved when the game runs.
 */
public final class Animation
{
	private final String name;

	public Animation(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
