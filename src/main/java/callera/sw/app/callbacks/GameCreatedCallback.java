package callera.sw.app.callbacks;

import callera.core.lib.Game;
import callera.sw.app.App;

/**
 * Opens the new game once it has been written to the games folder.
 */
public final class GameCreatedCallback extends AppCallback
{
	public GameCreatedCallback(App app)
	{
		super(app);
	}
	
	@Override
	public void callWhenDone(boolean status)
	{
		if(status)
		{
			app.tryOpenGame(Game.getGame().getName());
		}
	}
}
