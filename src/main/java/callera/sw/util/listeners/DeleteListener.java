package callera.sw.util.listeners;

/**
 * Told when the user asks to delete an item of a list it shows.
 */
public interface DeleteListener
{
	void delete(Object item);
}
