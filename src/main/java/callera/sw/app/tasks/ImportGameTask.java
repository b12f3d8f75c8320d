/*
 * Imports a game archive chosen by the user into the games location. The constructor derives a
 * game name from the archive's file name. doInBackground settles a clash with an existing game
 * folder by asking to replace or rename, then copies the archive to the session temp path and
 * unzips it into the game folder. It then rewrites the name and id attributes in game.xml. A
 * failure is stored in e and reported by done on the event thread, and start times the run.
 */
package callera.sw.app.tasks;

import de.schlichtherle.io.ArchiveException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.app.forge.GameRenameForgeDialog;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;
import callera.sw.util.UI;
import callera.sw.util.VerificationHelper;
import callera.sw.util.dg.MessageDialog;

public class ImportGameTask extends CalleraWorker
{
	private static final Logger log = Logger.getLogger(ImportGameTask.class);
	
	private final File projectFile;
	/**
	 * Not final because doInBackground replaces it with the name picked in the rename dialog.
	 */
	private String gameName;
	
	/**
	 * Set only by the catch blocks of doInBackground and read in done, so a background failure
	 * reaches the user from the event thread.
	 */
	private Exception e;
	private long start;
	
	public ImportGameTask(File projectFile)
	{
		this.projectFile = projectFile;
		// For example "Platformer.callera" gives "Platformer" after removeExtension, and that is
		// then filtered and trimmed.
		this.gameName = VerificationHelper.removeNonAlphanumericUnderscoreSpace(FilenameUtils.removeExtension(projectFile.getName())).trim();
		
		// When filtering leaves nothing of the file name, the fallback name "game" keeps the
		// target folder path non-empty.
		if(gameName.isEmpty())
		{
			this.gameName = "game";
		}
	}
	
	public static void importWithFileChooser() 
	{
	    File f = UI.showOpenFileChooser(lang.get("menu.file.importgame"), UI.ExtensionFilter.CALLERA_FILTER);
	 
	    if(f != null) 
	    {
	    	// A null result from the chooser means no file was picked, so no task is queued.
	    	SW.get().getApp().getTaskManager().run(new ImportGameTask(f));
	    }
	}
	
	public Integer doInBackground() 
	{
		start = System.currentTimeMillis();
	
		String url = Locations.getGameLocation(gameName);
		String loc = projectFile.getAbsolutePath();
		
		File checker = new File(url);
		
		if(checker.exists())
		{
			boolean choseRename = false;
			boolean choseReplace = false;
			
			// Replace is offered only when no game is open or the clash is with a game other than
			// the open one. When the open game has this name, only rename or do nothing is
			// offered.
			if(Game.noGameOpened() || !gameName.equals(Game.getGame().getName()))
			{
				UI.Choice result = UI.showYesNoCancelPrompt
				(
					lang.get("globals.replace.game", gameName),
					lang.get("globals.replace.game.import.i"),
					lang.get("globals.replace"),
					lang.get("globals.rename"),
					lang.get("globals.donothing")
				);
				
				choseReplace = result == UI.Choice.YES;
				choseRename = result == UI.Choice.NO;
			}
			
			else
			{
				UI.Choice result = UI.showYesCancelPrompt
				(
					lang.get("globals.replace.game", gameName),
					lang.get("globals.replace.game.import.i"),
					lang.get("globals.rename"),
					lang.get("globals.donothing")
				);
				
				choseRename = result == UI.Choice.YES;
			}
			
			if(choseRename)
			{
				log.debug("Rename");
				
				String newName = gameName;
				
				// Repeats the rename dialog until the entered name maps to a folder that does not
				// exist yet. Cancelling returns before anything is copied.
				while(checker.exists())
				{
					GameRenameForgeDialog dg = new GameRenameForgeDialog(SW.get(), gameName);
					
					if(dg.canceled())
					{
						return 0;
					}
					
					newName = dg.getResult();				
					url = Locations.getGameLocation(dg.getResult());
					checker = new File(url);
				}
				
				// The rest of the import builds the temp zip name and the game.xml path from
				// gameName, so it must hold the final name.
				gameName = newName;
			}
			
			else if(choseReplace)
			{
				log.debug("Replace");		
				FileHelper.delete(new File(url));
			}
			
			else
			{
				// Any other answer, including "do nothing", leaves both the archive and the
				// existing folder untouched.
				return 0;
			}
		}
		
		//Copy the archive to a temp location before extracting it
		String tempZipLoc = Session.instance().getTempPath() + gameName + ".zip";
		
		try 
		{
			FileUtils.copyFile(new File(loc), new File(tempZipLoc));
			// A false result from unzip is turned into an IOException so it takes the same cleanup
			// path as a failed copy.
			if(!FileHelper.unzip(new File(tempZipLoc), new File(url)))
			{
				throw new IOException("Could not unzip " + projectFile.getName());
			}
			
			FileHelper.delete(new File(tempZipLoc));
			
			File gameXML = new File(Locations.getGameLocation(gameName) + "game.xml");
		
			Document doc = FileHelper.readXMLFromFile(gameXML);
			
			Element el = doc.getDocumentElement();
			// The name attribute is made to match the folder name. Both ids are set to -1, the
			// same value PublishTask writes when an upload is not tied to an existing online game.
			el.setAttribute("name", gameName);
			el.setAttribute("gameid", "-1");
			el.setAttribute("onlineID", "-1");
			
			FileHelper.writeXMLToFile(doc, gameXML);
			
			// The game and kit lists are refreshed only while the welcome center exists.
			if(SW.get().getApp().getWelcomeCenter() != null)
			{
				SW.get().getApp().getWelcomeCenter().refreshGameList();
				SW.get().getApp().getWelcomeCenter().refreshKitList();
			}			
		} 
		
		catch (ArchiveException e) 
		{
			this.e = e;
			removePartialImport(tempZipLoc, url);
		} 
		
		catch (IOException e) 
		{
			this.e = e;
			removePartialImport(tempZipLoc, url);
		}     
		
		return 0;
	}
	
	public void done()
	{
		super.done();
			
		// The error is shown before the cancel check, so a failure is reported even when the task
		// was cancelled.
		if(e != null)
		{
			log.error(e.getMessage(), e);
			MessageDialog.showErrorDialog(lang.get("menu.file.importgame"), e.getLocalizedMessage());
		}
			
		if(isCancelled())
		{
			return;
		}
		
		long end = System.currentTimeMillis();
		long length = end - start;
		
		log.debug("Took " + length + "ms");		
	}	  
	
	/**
	 * Deletes both the temp copy and the target folder. After a replace the old folder is already
	 * gone, so nothing of the game remains.
	 */
	private void removePartialImport(String tempZipLoc, String url)
	{
		FileHelper.delete(new File(tempZipLoc));
		FileHelper.delete(new File(url));
	}
}
