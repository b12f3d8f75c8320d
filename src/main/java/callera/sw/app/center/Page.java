package callera.sw.app.center;

import callera.core.lib.Folder;

/**
 * A page of items shown in a list, such as a dashboard page of one resource type or the welcome
 * centre's games.
 */
public interface Page
{
	public String getPageName();
	
	/**
	 * The name of one item of the page, such as "Actor".
	 */
	public String getPageNameSingular();
	
	public boolean isChooser();
	
	/**
	 * The folder being viewed, or null at the top level.
	 */
	public Folder getCurrentFolder();
	
	public void create();
	
	/**
	 * Deletes the selected item, after asking.
	 */
	public void delete();
}
