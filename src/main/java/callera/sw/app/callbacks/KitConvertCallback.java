package callera.sw.app.callbacks;

import callera.sw.app.App;

/**
 * Turns the game into a kit, or the kit into a game, once it has been saved.
 */
public final class KitConvertCallback extends AppCallback
{
	public KitConvertCallback(App app)
	{
		super(app);
	}
	
	@Override
	public void callWhenDone(boolean status)
	{
		if(status)
		{
			app.convertKit();
		}
	}
}
