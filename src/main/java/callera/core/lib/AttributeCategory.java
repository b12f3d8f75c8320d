package callera.core.lib;

/**
 * A named category game attributes are filed under. Category -1 is the default one.
 */
public final class AttributeCategory
{
	private final int ID;
	private String name;

	public AttributeCategory(int ID, String name)
	{
		this.ID = ID;
		this.name = name;
	}

	public int getID()
	{
		return ID;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
