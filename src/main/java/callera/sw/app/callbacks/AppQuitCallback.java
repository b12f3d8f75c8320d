package callera.sw.app.callbacks;

import callera.sw.app.App;

/**
 * Quits once the game has been saved.
 */
public final class AppQuitCallback extends AppCallback
{
	public AppQuitCallback(App app)
	{
		super(app);
	}
	
	@Override
	public void callWhenDone(boolean status)
	{
		if(status)
		{
			app.appClosed();
		}
	}
}
