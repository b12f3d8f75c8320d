package callera.sw.app.callbacks;

import callera.sw.app.App;

/**
 * Updates the language packs once the game has been saved.
 */
public final class UpdateLanguageCallback extends AppCallback
{
	public UpdateLanguageCallback(App app)
	{
		super(app);
	}
	
	@Override
	public void callWhenDone(boolean status)
	{
		if(status)
		{
			app.doUpdateLanguage();
		}
	}
}
