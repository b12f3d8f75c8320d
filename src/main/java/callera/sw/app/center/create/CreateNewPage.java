package callera.sw.app.center.create;

/**
 * A form of the Create New dialog for one kind of resource.
 */
public interface CreateNewPage
{
	/**
	 * What the form made, handed to the game center with the kind chosen in the dialog.
	 */
	public Object create();
	
	/**
	 * Puts the keyboard focus in the form's first field.
	 */
	public void assignFocus();
}
