package callera.sw.app.notice;

/**
 * The game's groups were changed.
 */
public class GroupEvent extends Event
{
	public GroupEvent()
	{
		super(null);
	}
}
