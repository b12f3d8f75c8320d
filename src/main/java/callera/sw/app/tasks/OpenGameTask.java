/*
 * Opens a saved game in stages across threads. The constructor clears the sandbox and preview
 * folders. doInBackground creates the Game from its folder, makes it current, loads it, and queues
 * folder assignment and the switch to the game center on the event thread. Unless the task was
 * cancelled, done queues a second event-thread stage. That stage registers engine extensions and
 * block providers, copies help pages, and checks the stored format version. Both runnables read
 * the game field set in doInBackground, and because they are queued in that order, folder setup
 * always runs before the finishing stage.
 */
package callera.sw.app.tasks;

import java.io.File;
import java.io.IOException;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import callera.core.engine.snippet.ISnippet;
import callera.core.lib.AbstractResource;
import callera.core.lib.Folder;
import callera.core.lib.Game;
import callera.sw.Launcher;
import callera.sw.SW;
import callera.sw.actions.Actions;
import callera.sw.actions.AnimationManager;
import callera.sw.app.App;
import callera.sw.app.callbacks.AppCallback;
import callera.sw.data.EditableAnimation;
import callera.sw.data.EditableSprite;
import callera.sw.editors.game.GameSettingsDialog;
import callera.sw.editors.game.advanced.EngineExtension;
import callera.sw.editors.game.advanced.ExtensionInstance;
import callera.sw.editors.snippet.designer.DefinitionParser;
import callera.sw.io.write.resource.ScenesWriter;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;
import callera.sw.util.UI;
import callera.sw.util.dg.MessageDialog;
import callera.thirdparty.misc.Version;

public final class OpenGameTask extends CalleraWorker 
{	
	private static final Logger log = Logger.getLogger(OpenGameTask.class);

	private final String gameName;
	private Game game;
	private Exception e;
	/**
	 * Set in the constructor, so the logged duration includes any wait before the task manager
	 * starts the task.
	 */
	private final long start;
	
	public OpenGameTask(String gameName) 
	{
		// Runs at construction, on the thread that creates the task, before any background work.
		clearSandboxCache();
		
		start = System.currentTimeMillis();		
		this.gameName = gameName;
		
        log.info("Opening game: " + gameName);
           
        setMessage(lang.get("msg.opening"));
	}
	
	/**
	 * Deletes the temp game location and the scripts and game folders under the flash directory,
	 * then recreates those two folders empty.
	 */
	private static void clearSandboxCache()
	{
		//Delete old sandbox. Start over.
		
		FileHelper.delete(new File(Locations.getTempGameLocation()));
	
		String previewRoot = Locations.getFlashDirectory();
		
		FileHelper.delete(new File(previewRoot + Locations.getPath("scripts")));
		FileHelper.delete(new File(previewRoot + Locations.getPath("game")));
		
		new File(previewRoot + Locations.getPath("scripts")).mkdirs();
		new File(previewRoot + Locations.getPath("game")).mkdirs();
	}
	
	/**
	 * Runs UpdateScenesTask on the current game. It is reached only from the save callback after a
	 * format upgrade, and it shows the success dialog whatever status it ends with.
	 */
	private static void updateSceneFormat()
	{
		UpdateScenesTask task = new UpdateScenesTask(Game.getGame());
		task.setCallback(new AppCallback(SW.get().getApp()) 
		{
			public void callWhenDone(boolean status) 
			{
				MessageDialog.showGenericDialog(lang.get("globals.success"), lang.get("upgrade.format.success"));
			}
		});
		
		SW.get().getApp().getTaskManager().run(task);
	}
	
	/**
	 * Executed off the EDT.
	 */
	public Integer doInBackground()
	{	
		String url = Locations.getGameLocation(gameName);
		
        try
        {
        	game = Game.create(url);
        }
        
        catch(IOException ioe)
        {
        	log.error(ioe.getMessage(), ioe);
        	MessageDialog.showErrorDialog("Could not open game.", ioe.getMessage());
        	// cancel(true) makes done return at its isCancelled check, so finishOpeningGame never
        	// runs for a game that failed to open.
        	cancel(true);
    		return 0;
        }
        
        if(game == null)
        {
        	ScenesWriter.rebuildScenes(game);
        	
        	cancel(true);
    		return 0;
        }
        
        // Must come before startOpeningGame, because that method and its event-thread runnable
        // read the game through Game.getGame and getCurrentGameLocation.
        Game.setCurrentGame(game);    
        
        startOpeningGame();
        
        return 0;
	}
	 
	/**
	 * Executed on the EDT.
	 */
	public void done()
	{
		super.done();
			
		if(e != null)
		{
			log.error(e.getMessage(), e);
		}
			
		if(isCancelled())
		{
			return;
		}
		
		finishOpeningGame();
		
		long end = System.currentTimeMillis();
		long length = end - start;
		
		log.debug("Took " + length + "ms");			
    }
	
	private void startOpeningGame()
	{
		try 
		{
			// The parsed document is not kept. An IOException is only logged, so loading continues
			// without a readable resource list.
			FileHelper.readXMLFromFileWithBackup(Locations.getCurrentGameLocation() + Locations.RESOURCE_LIST);
		} 
		
		catch (IOException e) 
		{
			log.error(e.getMessage(), e);
		}
		
		// Attribute providers are registered before game.load.
		SW.get().getBlockListRegister().registerAttributeProviders();
		
		game.load();	
		
		game.eventCheck();
		
		// Every animation of every sprite is registered as a listener with the AnimationManager.
		for(EditableSprite sprite : game.getResourcesOfType(EditableSprite.class))
		{
			for(EditableAnimation animation : sprite.getAnimations())
			{
				AnimationManager.instance().addListener(animation);
			}
		}
		
		//Assign parent folders and show the game center on the EDT
		SwingUtilities.invokeLater(new Runnable()
		{			
			public void run()
			{
                // Each child id is looked up by folder type. "scene" ids are looked up among
                // scenes, "snippet" ids in the snippet list, and all others among resources. Ids
                // with no match are skipped, so stale folder entries do no harm.
                for(Folder f : game.getFolders().getAllFolders()) 
                {
                	for(Integer childID : f.getChildren())
                    {
                    	if(f.getType().equals("scene"))
                    	{
                    		AbstractResource r = Game.getGame().getScene(childID);
                    		
                    		if(r != null)
                    		{
                    			Game.getGame().getScene(childID).setParentFolder(f);
                    		}
                    	}
                    	
                    	else if(f.getType().equals("snippet"))
                    	{
                    		ISnippet snip = (ISnippet) Game.getGame().getSnippetList().get(childID);
                    		
                    		if(snip != null)
                    		{
                    			snip.setParentFolder(f);
                    		}
                    	}
                    	
                    	else
                    	{
                    		AbstractResource r = Game.getGame().getResource(childID);
                    		
                    		if(r != null)
                    		{
                    			Game.getGame().getResource(childID).setParentFolder(f);
                    		}
                    	}
                    }
                } 
                
                SW.get().getApp().forceWelcomeCenterToClose();
    	        SW.get().getApp().showGameCenter();
    	        
    	        // The cast picks the AbstractResource overload of refreshPage for a null argument.
    	        SW.get().getApp().getGameCenter().refreshPage((AbstractResource) null);
    	        SW.get().setAppTitle(game.getName());
			}			
		});	
	}
	
	public void finishOpeningGame()
	{
		SwingUtilities.invokeLater(new Runnable()
		{	
			public void run()
			{	
		        Actions.gameOpened();
		        
		        // Emptied first so extension blocks left over from a previously opened game do not
		        // stay in the palette.
		        DefinitionParser.getExtensionBlocks().clear();
		        
		        // Only enabled extensions are handled. An enabled one whose extension is missing
		        // triggers a warning and is disabled for this session.
		        for(String key : game.getExtensions().keySet())
		        {
		            ExtensionInstance inst = game.getExtensions().get(key);
		            
		            if(inst.isEnabled())
		            {
			            EngineExtension ext = inst.getExtension();
			            
			            if(ext != null)
			            {
			            	log.debug("Adding extension definitions for: " + ext.getName() + " (" + ext.getVersion() + ")");
			            	
			            	if(ext.getName().equals("Tile API"))
			            	{
			            		MessageDialog.showWarningDialog("Deprecated engine extension", "The 'Tile API' engine extension is deprecated. Use the blocks from the core palette, under Scene > World > Tile API, instead.");
			            	}
			            	
			            	DefinitionParser.addDefinitionsForExtension(ext);
			            }
			            
			            else
			            {
			            	log.error("The engine extension '" + key + "' does not exist.");
			            	MessageDialog.showWarningDialog
			            	(
			            		"Missing engine extension", 
			            	
			            		"The engine extension '" + key + "' does not exist. Do not save the game, " +
			    	    		"if you have used blocks from the extension."
			    	    	);
			            	inst.disable();
			            }
		            }
		        }
		        
		        GameSettingsDialog.load();
		        
		        SW.get().getBlockListRegister().registerGameAttributeProviders();
		        SW.get().getBlockListRegister().registerCustomExtensionProviders();
		        
		        // Kits skip this step. For a game with a help folder, the folder is copied into
		        // the relative scratch path and index.txt is renamed to index before
		        // scratch/0.html is shown.
		        if(!Game.getGame().isKit())
		        {
		        	String helpDir = Locations.getPath(Locations.getCurrentGameLocation(), "help");    
		        	String scratchDir = "help/help/en/html/main/scratch/";
		        	
		        	if(new File(helpDir).exists())
		        	{
		        		FileHelper.copyDirectory(new File(helpDir), new File(scratchDir));  
		        		new File(scratchDir + "index.txt").renameTo(new File(scratchDir + "index"));
		        		
		        		App.showWebpage("scratch/0.html");
		        	}
		        }
	
		        // There are three cases. A format below LEAST_SUPPORTED_GAME_FORMAT asks to
		        // upgrade: yes sets GAME_FORMAT and saves, with scenes upgraded in the save
		        // callback, and no closes the game. A format above GAME_FORMAT asks whether to
		        // open anyway, and any answer but yes closes the game. Formats in between open
		        // with no prompt.
		        Version format = Game.getGame().getFormatVersion();
		        
		        if(format.compareTo(Launcher.LEAST_SUPPORTED_GAME_FORMAT) < 0)
		        {
		        	UI.Choice result = UI.showYesCancelPrompt(
		        		lang.get("upgrade.format.msg1", Launcher.GAME_FORMAT.toString()),
		        		lang.get("upgrade.format.msg2", Launcher.GAME_FORMAT.toString()),
		        		lang.get("upgrade.format.yes"),
		        		lang.get("upgrade.format.no")
	        		);
		        	
		        	if(result == UI.Choice.YES)
		        	{
		        		Game.getGame().setFormatVersion(Launcher.GAME_FORMAT);
		        		
		        		SW.get().getApp().saveGame(new AppCallback(SW.get().getApp()) 
		        		{
		        			public void callWhenDone(boolean status) 
		        			{
		        				updateSceneFormat();
		        			}
		        		});
		        		
		        		// Called as soon as saveGame returns, not inside its callback.
		        		App.cleanProject();
		        	}
		        	
		        	else
		        	{
		        		SW.get().getApp().closeGame();
		        	}
		        }
		        
		        else if(format.compareTo(Launcher.GAME_FORMAT) > 0)
		        {
		        	UI.Choice result = UI.showYesCancelPrompt
		        	(
		        		"This game was written with a newer version " +
		        		"of Callera and might be incompatible with " +
		        		"your current version. We recommend upgrading " +
		        		"Callera before working on this game.",
		        		
		        		"Do you want to open the game anyway?"
		        	);
		        	
		        	if(result != UI.Choice.YES)
		        	{
		        		SW.get().getApp().closeGame();
		        		return;
		        	}
		        }
			}
		});
	}
}
