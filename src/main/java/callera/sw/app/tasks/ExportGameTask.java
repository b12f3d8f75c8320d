package callera.sw.app.tasks;

import java.io.File;

import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.app.callbacks.AppCallback;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;
import callera.sw.util.UI;
import callera.sw.util.dg.MessageDialog;

/**
 * Writes a game's folder into a .callera archive (a zip with game.xml at its root), the form
 * ImportGameTask reads back.
 */
public final class ExportGameTask extends CalleraWorker
{
	private final String gameName;
	private File dest;
	
	public ExportGameTask(String gameName)
	{
		this.gameName = gameName;
	}
	
	/**
	 * Asks where to write the archive, offers to save the game first if it is the open one, then
	 * runs the export.
	 */
	public void begin()
	{
		File f = UI.showSaveFileChooser(lang.get("menu.file.exportgame"), gameName + ".callera");
		
		if(f == null)
		{
			return;
		}
		
		dest = FileHelper.ensureFileEndsWith(f, ".callera");
		
		if(Game.noGameOpened() || !Game.getGame().getName().equals(gameName))
		{
			SW.get().getTaskManager().run(this);
			return;
		}
		
		SW.get().getApp().trySaveGame(new AppCallback(SW.get().getApp())
		{
			@Override
			public void callWhenDone(boolean status)
			{
				if(status)
				{
					SW.get().getTaskManager().run(ExportGameTask.this);
				}
			}
		}, lang.get("globals.asksavegame"));
	}
	
	@Override
	public Integer doInBackground()
	{
		File dir = new File(Locations.getGameLocation(gameName));
		
		if(!dir.isDirectory())
		{
			return 1;
		}
		
		FileHelper.delete(dest);
		FileHelper.createZIPFile(dest.getAbsolutePath(), dir.getAbsolutePath(), dir.list(), true);
		
		return dest.isFile() ? 0 : 1;
	}
	
	@Override
	public void done(boolean status)
	{
		super.done(status);
		
		if(!status)
		{
			MessageDialog.showErrorDialog(lang.get("build.hx.msg.fail"), dest.getAbsolutePath());
			return;
		}
		
		MessageDialog.showGenericDialog(lang.get("globals.success"), lang.get("export.finish.msg", gameName, dest.getAbsolutePath()));
		
		if(Session.instance().fetchBool("prefs.exportpopup"))
		{
			FileHelper.revealInExplorer(dest);
		}
	}
}
