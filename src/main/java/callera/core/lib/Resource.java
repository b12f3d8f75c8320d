package callera.core.lib;

import callera.core.api.Reference;

/**
 * Base of the game's resources: a name, a description and a reference holding the ID, the
 * sharing state and whether the data is loaded.
 */
public abstract class Resource extends BaseResource
{
	private Reference reference;

	protected Resource(String name, String description, Reference reference)
	{
		super(name, description);
		this.reference = reference;
	}

	@Override
	public int getID()
	{
		return reference.getID();
	}

	@Override
	public void setID(int ID)
	{
		reference = Reference.createReference(ID);
	}

	public Reference getReferenceCopy()
	{
		return reference.copy();
	}

	public void setReference(Reference reference)
	{
		this.reference = reference;
	}

	/**
	 * Marks the data as loaded; subclasses read their data first.
	 */
	@Override
	public void load()
	{
		loaded = true;
	}

	@Override
	public void unload()
	{
		loaded = false;
	}

	public void markAsLoaded()
	{
		loaded = true;
	}
}
