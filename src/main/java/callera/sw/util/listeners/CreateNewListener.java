package callera.sw.util.listeners;

/**
 * Told when the user asks to create a new item, for example from a CreateNewPanel.
 */
public interface CreateNewListener
{
	/**
	 * @param metadata what the request carries about the item; "" when nothing
	 */
	void addAddon(String metadata);
}
