package callera.core.engine.snippet;

import callera.sw.editors.snippet.designer.AttributeType;

/**
 * A game-wide attribute: a named value of one type, filed under an attribute category. List and
 * map values are lists of ActorTypeReader.ListElement and MapElement.
 */
public final class GameAttribute
{
	private final int ID;
	private int categoryID;
	private String name;
	private AttributeType type;
	private Object value;

	public GameAttribute(int ID, int categoryID, String name, AttributeType type, Object value)
	{
		this.ID = ID;
		this.categoryID = categoryID;
		this.name = name;
		this.type = type;
		this.value = value;
	}

	public int getID()
	{
		return ID;
	}

	public int getCategoryID()
	{
		return categoryID;
	}

	public void setCategoryID(int categoryID)
	{
		this.categoryID = categoryID;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public AttributeType getType()
	{
		return type;
	}

	public void setType(AttributeType type)
	{
		this.type = type;
	}

	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
