package callera.sw.app.forge;

/**
 * Takes over what happens when an item of an online page is picked (double-clicked).
 */
public interface PickedItemHandler
{
	public void pickedItem(Object value);
}
