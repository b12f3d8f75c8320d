package callera.core.engine.input;

import java.util.ArrayList;

/**
 * A named game control bound to one or more Java key codes.
 */
public final class IControl
{
	private final String name;
	private final ArrayList<Integer> keys;
	private final int ID;

	public IControl(String name, int key, int ID)
	{
		this.name = name;
		this.keys = new ArrayList<Integer>();
		this.keys.add(key);
		this.ID = ID;
	}

	public IControl(String name, ArrayList<Integer> keys, int ID)
	{
		this.name = name;
		this.keys = new ArrayList<Integer>(keys);
		this.ID = ID;
	}

	public String getName()
	{
		return name;
	}

	public int getID()
	{
		return ID;
	}

	public ArrayList<Integer> getKeys()
	{
		return keys;
	}

	/**
	 * The key at index, or -1 when the control has no key there.
	 */
	public int getKey(int index)
	{
		return index < keys.size() ? keys.get(index) : -1;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
