/*
 * Keeps the naming, folder, load, sharing and online state that resources and scenes share,
 * leaving IDs, copying and loading to subclasses. Every instance reports itself local and never
 * linked, and both sorting and toString go through the name.
 */
package callera.core.lib;

/**
 * What resources and scenes hold alike: name, description, folder, whether loaded, and the
 * sharing and online state.
 */
public abstract class BaseResource implements AbstractResource
{
	private String name;
	private String description;
	private Folder parentFolder;
	private boolean downloaded;

	protected boolean loaded;
	protected boolean shared;
	/**
	 * -1 until setOnlineID gives the resource an online ID.
	 */
	protected int onlineID = -1;
	protected int version;

	protected BaseResource(String name, String description)
	{
		this.name = name;
		this.description = description;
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

	@Override
	public boolean hasLoaded()
	{
		return loaded;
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
		// A null argument sorts after this resource.
		if(o == null)
		{
			return -1;
		}
		// Goes through toString, so a subclass that overrides it changes the order. Example: for
		// "Apple" and "Box", Apple compared with Box gives "Box".compareToIgnoreCase("Apple"),
		// which is positive, so Apple sorts after Box in natural order.
		return o.toString().compareToIgnoreCase(toString());
	}

	@Override
	public String toString()
	{
		return name;
	}
}
