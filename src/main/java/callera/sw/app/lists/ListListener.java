package callera.sw.app.lists;

/**
 * Told when an item of a list is picked (double-clicked or Enter pressed on it).
 */
public interface ListListener
{
	public void pickedItem(Object value);
}
