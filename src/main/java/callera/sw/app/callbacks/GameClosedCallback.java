package callera.sw.app.callbacks;

import callera.sw.app.App;

/**
 * Closes the game once it has been saved.
 */
public final class GameClosedCallback extends AppCallback
{
	public GameClosedCallback(App app)
	{
		super(app);
	}
	
	@Override
	public void callWhenDone(boolean status)
	{
		if(status)
		{
			app.closeGame();
		}
	}
}
