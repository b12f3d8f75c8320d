package callera.sw.app.lists;

import javax.swing.DefaultListModel;

/**
 * A list model that rebuilds its contents from their source on refresh().
 */
@SuppressWarnings("serial")
public abstract class AbstractListModel<T> extends DefaultListModel<T>
{
	public AbstractListModel()
	{
		this(false);
	}
	
	/**
	 * refreshNow fills the model at once; a subclass whose refresh needs its own fields passes
	 * false and refreshes after setting them.
	 */
	public AbstractListModel(boolean refreshNow)
	{
		if(refreshNow)
		{
			refresh();
		}
	}
	
	public abstract void refresh();
}
