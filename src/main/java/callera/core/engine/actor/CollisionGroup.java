package callera.core.engine.actor;

/**
 * A pair of actor group IDs whose members collide with each other.
 */
public final class CollisionGroup
{
	private final int group1;
	private final int group2;

	public CollisionGroup(int group1, int group2)
	{
		this.group1 = group1;
		this.group2 = group2;
	}

	public int getGroup1()
	{
		return group1;
	}

	public int getGroup2()
	{
		return group2;
	}
}
