package callera.sw.app.callbacks;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;

import callera.sw.app.App;
import callera.sw.editors.game.settings.GamePropertiesDialog;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;
import callera.sw.util.dg.MessageDialog;

/**
 * Gives the saved game a new name: the game is closed, its folder is renamed (or, for Save As,
 * copied, keeping the original) and it is reopened under the new name. Settings from the game's
 * properties dialog are applied and saved first.
 */
public final class GameSettingsCallback extends AppCallback
{
	private static final Logger log = Logger.getLogger(GameSettingsCallback.class);
	private static final LanguagePack lang = LanguagePack.get();
	
	private GamePropertiesDialog dialog;
	private final String oldName;
	private final String newName;
	private final boolean saveAs;
	
	public GameSettingsCallback(App app, GamePropertiesDialog dialog, String oldName, String newName, boolean saveAs)
	{
		super(app);
		this.dialog = dialog;
		this.oldName = oldName;
		this.newName = newName;
		this.saveAs = saveAs;
	}
	
	@Override
	public void callWhenDone(boolean status)
	{
		if(!status)
		{
			return;
		}
		
		if(dialog != null)
		{
			// The dialog's settings go into the game and are saved with it; this callback then
			// runs again, without the dialog, and renames.
			GamePropertiesDialog d = dialog;
			dialog = null;
			d.finishSaveSettings();
			app.saveGame(this);
			return;
		}
		
		app.closeGame();
		
		File from = new File(Locations.getGameLocation(oldName));
		File to = new File(Locations.getGameLocation(newName));
		
		try
		{
			if(saveAs)
			{
				// A game already under the new name was confirmed to be replaced.
				FileHelper.delete(to);
				FileUtils.copyDirectory(from, to);
			}
			
			else if(!from.renameTo(to))
			{
				throw new IOException("Could not rename " + from + " to " + to);
			}
			
			File gameXML = new File(to, Locations.GAME_FILE);
			Document doc = FileHelper.readXMLFromFile(gameXML);
			doc.getDocumentElement().setAttribute("name", newName);
			FileHelper.writeXMLToFile(doc, gameXML);
			
			app.tryOpenGame(newName);
		}
		
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
			MessageDialog.showErrorDialog(lang.get("globals.error"), e.getMessage());
			if(!saveAs && !from.exists() && to.exists() && !to.renameTo(from))
			{
				log.error("Could not rename " + to + " back to " + from);
			}
			app.tryOpenGame(oldName);
		}
	}
}
