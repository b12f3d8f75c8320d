package callera.sw.app.doc;

/**
 * A deleted resource (its ID and class) whose files are removed only when the game is next saved.
 */
public final class ResourceStub
{
	private final int ID;
	private final Class<?> type;
	private final Runnable deleter;
	
	/**
	 * deleter removes the files; args are the values captured for it (such as the number of
	 * animations whose images it removes) and are not needed again.
	 */
	public ResourceStub(int ID, Class<?> type, Runnable deleter, Object[] args)
	{
		this.ID = ID;
		this.type = type;
		this.deleter = deleter;
	}
	
	public void performDelete()
	{
		deleter.run();
	}
	
	@Override
	public String toString()
	{
		return type.getSimpleName() + " " + ID;
	}
}
