package callera.core.lib;

import callera.core.api.Reference;

/**
 * Base of the game's resources: a name, a description and a reference holding the ID, the
 * sharing state and whether the data is loaded.
 */
public abstract class Resource implements AbstractResource
{
	private String name;
	private String description;
	private Reference reference;
	private Folder parentFolder;
	private boolean loaded;
	private boolean downloaded;

	protected boolean shared;
	protected int onlineID = -1;
	protected int version;

	protected Resource(String name, String description, Reference reference)
	{
		this.name = name;
		this.description = description;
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

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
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

	@Override
	public boolean hasLoaded()
	{
		return loaded;
	}

	public void markAsLoaded()
	{
		loaded = true;
	}

	@Override
	public boolean isLocal()
	{
		return true;
	}

	@Override
	public boolean isLinked()
	{
		return false;
	}

	@Override
	public boolean isShared()
	{
		return shared;
	}

	@Override
	public void markAsShared(boolean shared)
	{
		this.shared = shared;
	}

	@Override
	public boolean isDownloaded()
	{
		return downloaded;
	}

	@Override
	public void markAsDownloaded(boolean downloaded)
	{
		this.downloaded = downloaded;
	}

	@Override
	public int getVersion()
	{
		return version;
	}

	@Override
	public void setVersion(int version)
	{
		this.version = version;
	}

	@Override
	public int getOnlineID()
	{
		return onlineID;
	}

	@Override
	public void setOnlineID(int onlineID)
	{
		this.onlineID = onlineID;
	}

	@Override
	public Folder getParentFolder()
	{
		return parentFolder;
	}

	@Override
	public void setParentFolder(Folder f)
	{
		parentFolder = f;
	}

	/**
	 * Names in reverse order ignoring case, as ISnippet sorts, so the sortBackward lists come out
	 * A to Z.
	 */
	@Override
	public int compareTo(AbstractResource o)
	{
		if(o == null)
		{
			return -1;
		}
		return o.toString().compareToIgnoreCase(toString());
	}

	@Override
	public String toString()
	{
		return name;
	}
}
