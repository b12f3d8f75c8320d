package callera.sw.app.tasks;

import callera.core.lib.Game;
import callera.sw.io.write.resource.ScenesWriter;

/**
 * Rewrites every scene of the game in the current format, after the game's format was upgraded.
 */
public final class UpdateScenesTask extends CalleraWorker
{
	private final Game game;
	
	public UpdateScenesTask(Game game)
	{
		this.game = game;
	}
	
	@Override
	public Integer doInBackground()
	{
		ScenesWriter.rebuildScenes(game);
		return 0;
	}
}
