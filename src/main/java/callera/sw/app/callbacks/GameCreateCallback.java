package callera.sw.app.callbacks;

import callera.sw.app.App;
import callera.sw.editors.game.settings.GamePropertiesDialog;

/**
 * Creates the new game from the dialog once the open game, if any, has been saved and closed.
 */
public final class GameCreateCallback extends AppCallback
{
	private final GamePropertiesDialog dialog;
	
	public GameCreateCallback(App app, GamePropertiesDialog dialog)
	{
		super(app);
		this.dialog = dialog;
	}
	
	@Override
	public void callWhenDone(boolean status)
	{
		if(status)
		{
			app.closeGame();
			dialog.createNewGame();
		}
	}
}
