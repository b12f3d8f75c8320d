package callera.core.api;

/**
 * Points at a resource by its ID. The null reference has ID -1 and is written as "null".
 */
public final class Reference
{
	private static final String NULL = "null";

	private final int ID;

	private Reference(int ID)
	{
		this.ID = ID;
	}

	public static Reference createReference(int ID)
	{
		return new Reference(ID);
	}

	/**
	 * Reads the form toString writes. "null", an empty or a non-numeric string gives the null
	 * reference.
	 */
	public static Reference createReference(String s)
	{
		try
		{
			return new Reference(Integer.parseInt(s.trim()));
		}
		catch(NumberFormatException e)
		{
			return getNullReference();
		}
	}

	public static Reference getNullReference()
	{
		return new Reference(-1);
	}

	public Reference copy()
	{
		return new Reference(ID);
	}

	public int getID()
	{
		return ID;
	}

	public boolean isNull()
	{
		return ID < 0;
	}

	@Override
	public String toString()
	{
		return isNull() ? NULL : String.valueOf(ID);
	}
}
