package callera.sw.app.callbacks;

import callera.sw.app.App;

/**
 * What to do once a task (a save, an open, a background job) has ended.
 */
public abstract class AppCallback
{
	protected final App app;
	
	public AppCallback(App app)
	{
		this.app = app;
	}
	
	/**
	 * @param status whether the task succeeded
	 */
	public abstract void callWhenDone(boolean status);
}
