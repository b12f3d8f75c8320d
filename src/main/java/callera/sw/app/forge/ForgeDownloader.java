/*
 * Downloads shared resources from the online forge and installs them into the open game, the games
 * folder or the extensions folder. download() refuses to start while another download runs or the
 * user is signed out, then wipes the forge scratch folder. It either fetches a playable preview or
 * fetches each dependency in turn before the resource itself. downloadFile() wraps each fetch in a
 * SwingWorker that polls the Download and passes the bytes to processDownload(), which routes them
 * by type. The id maps filled during dependency downloads let a pack and design-mode snippets
 * point at the freshly assigned local ids, and the static fields are shared by all instances.
 */
package callera.sw.app.forge;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import callera.core.api.Reference;
import callera.core.engine.actor.IActorType;
import callera.core.engine.snippet.ISnippet;
import callera.core.engine.sound.ISoundClip;
import callera.core.lib.AbstractResource;
import callera.core.lib.Game;
import callera.core.lib.Pack;
import callera.core.lib.Resource;
import callera.core.lib.io.IOHelper;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.app.App;
import callera.sw.app.ExtensionManager;
import callera.sw.app.callbacks.AppCallback;
import callera.sw.app.filewatcher.ExternalAppLauncher;
import callera.sw.app.notice.RemoveEvent;
import callera.sw.app.tasks.UpdateLanguageTask;
import callera.sw.data.CustomBlock;
import callera.sw.data.EditableBackground;
import callera.sw.data.EditableFont;
import callera.sw.data.EditableSprite;
import callera.sw.data.EditableTileset;
import callera.sw.editors.snippet.designer.Definition;
import callera.sw.io.read.CustomBlockReader;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Addresses;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;
import callera.sw.util.ProgressDialog;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.dg.MessageDialog;
import callera.sw.util.gfx.ImageUtil;
import callera.thirdparty.pulpcore.net.Download;
import callera.thirdparty.pulpcore.net.Upload;

public class ForgeDownloader
{
	private static final Logger log = Logger.getLogger(ForgeDownloader.class);
	private static final LanguagePack lang = LanguagePack.get();
	
	/**
	 * Set when a worker's background work begins and cleared in its done(); download() reads it to
	 * refuse a second concurrent download. Being static, it spans every instance.
	 */
	private static boolean activeDownload = false;
	
	/**
	 * Static so the Runnable run on the event thread during the duplicate-name prompt can assign
	 * it; processDownload reads it back after invokeAndWait returns.
	 */
	private static String rName;
	/**
	 * Reset at the start of each download() and set when the user backs out of the duplicate or
	 * rename prompt, which makes processDownload return false.
	 */
	private static boolean canceled;
	
	/**
	 * Keyed by forge resource id: set to false before each non-preview fetch and to true in the
	 * worker's done(). It is created only on the non-preview path, so done() must not touch it for
	 * previews.
	 */
	private HashMap<Integer, Boolean> isDone;
	/**
	 * Forge type of the top-level resource. processDownload receives it as its routing type for
	 * every fetch, including the dependencies.
	 */
	private String type;
	
	/**
	 * Maps a snippet's new local id to its map of original custom-block id to new custom-block id.
	 * initDownloadedResource fills it while it is non-null, and pack installation reads it to
	 * remap the design files.
	 */
	private HashMap<Integer, HashMap<Integer, Integer>> receiverMaps;
		
	/**
	 * Start downloading the zipped, shared resource file
	 */
	public SwingWorker<Integer, Void> download(ForgePage page, OnlineResource r, boolean playNow, boolean openAfterDownload)
	{
		// Cleared first so a cancel left over from an earlier download's prompt cannot abort this
		// one.
		canceled = false;

		// A second download while one is running returns a worker that is never executed. Nothing
		// is downloaded, and the worker would only return 0 if someone ran it.
		if(activeDownload)
		{
			MessageDialog.showErrorDialog(lang.get("error.download.mult.title"), lang.get("error.download.mult.desc"));
			return new SwingWorker<Integer, Void>() 
			{
				@Override public Integer doInBackground() { 
					return 0;
				}
			};
		}
		
		// Signed-out users get the same unexecuted worker after an error dialog and the sign-in
		// screen.
		if(!Session.instance().fetchBool("signin"))
		{
			MessageDialog.showErrorDialog(lang.get("forge.signin1"), lang.get("forge.signin2"));
			SW.get().getApp().showSignIn();
			
			return new SwingWorker<Integer, Void>() 
			{
				@Override public Integer doInBackground() { 
					return 0;
				}
			};
		}
		
		// The forge directory is scratch space: it is emptied and recreated here, and again before
		// each file is written in processDownload.
		File forgeDir = new File(Locations.getForgeDirectory());
		FileHelper.delete(forgeDir);
		forgeDir.mkdirs();
		
		type = r.getType();
		log.debug("Play Now? " + playNow);
		
		// These maps collect forge id to new local id pairs across the dependencies and the main
		// resource: snippets go in snippetMap, everything else in map. A pack's contents are taken
		// from their values.
		final HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
		final HashMap<Integer, Integer> snippetMap = new HashMap<Integer, Integer>();
		
		// Play Now fetches only the SWF build under the "preview" type with empty metadata. It
		// skips dependencies and does not reset receiverMaps or isDone.
		if (playNow)
		{
			return downloadFile
				(
					Addresses.getForgeSWFURL(r.getID()),
					r.getName(),
					r.getID(),
					"preview",
					"",
					openAfterDownload, 
					r,
					playNow,
					map,
					snippetMap,
					page
				);
		}
		else
		{
		log.debug("Resetting maps.");
		// Fresh maps for every non-preview download, so ids from a previous download are not
		// remapped again.
		receiverMaps = new HashMap<Integer, HashMap<Integer, Integer>>();
		isDone = new HashMap<Integer, Boolean>();
		
		// Dependencies are fetched with an empty name and an empty resourceType. processDownload
		// therefore keeps each file's own name, skips the duplicate prompt and guesses the type
		// from the XML root tag, and dependencies are never opened after download.
		for(int ID : r.getDependencies())
		{
			isDone.put(ID, false);
			log.debug("Has a Dependency");
			SwingWorker<Integer, Void> worker = downloadFile
			(
				Addresses.getForgeZipURL(ID),
				"",
				ID,
				"",
				r.getMetadata(),
				false,
				r,
				playNow,
				map,
				snippetMap,
				page
			);
			
			// Busy-waits on the calling thread until the dependency worker finishes, so
			// dependencies install one at a time and before the main resource. A cancelled worker
			// (failed transfer or processDownload returning false) makes download() return null
			// instead of a worker.
			while(!worker.isDone())
			{
				if(worker.isCancelled())
					return null;
			}
		}
		
		// The main resource's entry goes in only after all dependencies have finished.
		isDone.put(r.getID(), false);
		
		// The main resource passes its forge type as resourceType, so processDownload guesses the
		// type from the XML only when that string is empty.
		String resourceType = type;
		
		if(resourceType.equals("self"))
			type = r.getType();
		
		return downloadFile
		(
			Addresses.getForgeZipURL(r.getID()),
			r.getName(),
			r.getID(),
			resourceType,
			r.getMetadata(),
			openAfterDownload, 
			r,
			playNow,
			map,
			snippetMap,
			page
		);
		}
	}

	/**
	 * Shows a progress dialog, tells the forge server about the download, then starts a worker
	 * that fetches the file, polls its progress and installs it through processDownload. The
	 * returned worker is already executing.
	 */
	private SwingWorker<Integer, Void> downloadFile
	(
		final String toDownload,
		final String resourceName,
		final int resourceID,
		final String resourceType,
		final String metadata,
		final boolean openAfterDownload,
		final OnlineResource parentResource,
		final boolean playNow,
		final HashMap<Integer, Integer> map,
		final HashMap<Integer, Integer> snippetMap,
		final ForgePage page
	)
	{
		log.debug("Downloading: " + resourceID + "; Type: " + resourceType + "; URL: " + toDownload);
		
		// The dialog is shown on the calling thread before the worker starts and is disposed in
		// done(), whatever the outcome.
		final ProgressDialog dg = new ProgressDialog(lang.get("share.downloading"));
		dg.setVisible(true);
		
		try
		{
			// The notification is sent synchronously before the worker starts; its response is
			// only logged, and an I/O failure is logged while the download goes ahead.
			Upload u = Addresses.createForgeRequest("http://forge.example/forge/resources/download/");
			u.addField("resourceID", String.valueOf(resourceID));
			u.sendNow();
			
			log.debug(u.getResponse());
		}
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
		}
				
		SwingWorker<Integer, Void> worker = new SwingWorker<Integer, Void>()
		{
			// Last whole percent shown in the dialog; new values are posted to the event thread
			// only when the percent rises.
			int pct = 0;
			
			public Integer doInBackground()
			{
				// Set inside the background work rather than before execute(), and cleared again
				// in done().
				activeDownload = true;
				
				// Only a leading "http:" is switched to "https:", and the authentication suffix is
				// appended before the transfer starts.
				final Download d = Download.startDownload(toDownload.replaceFirst("^http:", "https:") + UpdateLanguageTask.getAuthenticationSuffix());
				
				pct = 0;
				dg.repaint();
				
				try
				{
					Thread.sleep(50);
				} 
				catch (InterruptedException e) 
				{
					log.error(e.getMessage(), e);
				}
				
				Thread.yield();
				
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						// The dialog always reports a single file, numbered 1 of 1, under the
						// resource name, which is empty for dependencies.
						dg.updateFile(1, 1, resourceName);					
					}
				});
				
				//state 2: download finished
				while(d.getState() != 2)
				{
					// Progress is floor(100 × fraction). For example, 0.4567 gives 45, and a later
					// 0.4599 still gives 45, so no update is posted. Byte counts are shown in
					// kilobytes by integer division, so 1500 bytes shows as 1.
					int newpct = (int) Math.floor(100 * d.getPercentDownloaded());
					
					if(newpct > pct)
					{
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								dg.updateFileSize(d.getBytesRead()/1024, d.getSize()/1024, d.getEstimatedTimeRemaining());
								dg.update(100 * d.getPercentDownloaded());
							}
						});
					}
					
					pct = newpct;
					
					//state 4: download failed
					if(d.getState() == 4)
					{
						// A failed transfer hides the dialog, cancels this worker and shows the
						// error on the event thread. Cancelling is what download()'s dependency
						// loop watches for, and done() still runs to dispose the dialog and clear
						// the flag.
						log.error("Download failed.");
						
						dg.setVisible(false);
						
						this.cancel(true);					
						
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								MessageDialog.showErrorDialog(lang.get("share.error.download.title"), lang.get("share.error.download.desc"));
							}
						});
						
						return -1;
					}
					
					try
					{
						Thread.sleep(100);
					} 
					catch (InterruptedException e) 
					{
						// An interrupt, including one caused by cancel(true), only cancels the
						// worker. The loop keeps polling until the transfer finishes or fails.
						log.error(e.getMessage(), e);
						
						this.cancel(true);					
					}
				}
				
				// Routing uses the instance field type, while resourceType decides whether the
				// type is guessed from XML. A false result cancels the worker so a waiting
				// dependency loop stops, though 0 is returned either way.
				boolean result = processDownload(resourceID, resourceName, resourceType, metadata, d.getData(), playNow, type, map, snippetMap, openAfterDownload, parentResource, page);
				
				if(!result)
					this.cancel(true);					
				
				return 0;
			}
			
			public void done()
			{
				// done() runs on the event thread after success, failure or cancel. Previews skip
				// isDone because that map only exists after a non-preview download() call.
				if(!playNow)
				{
					isDone.put(resourceID, true);
				}
				
				super.done();
				dg.dispose();
				activeDownload = false;
			}
			
		};
		
		worker.execute();
		return worker;
	}

	/**
	 * Installs downloaded bytes according to type and returns true once the item is launched,
	 * installed or registered. It returns false for null data, a cancelled duplicate prompt, a
	 * resource that fails to initialize, or an I/O error. The type parameter here hides the field.
	 */
	public boolean processDownload
	(
		final int resourceID, 
		String resourceName, 
		String resourceType, 
		String metadata, 
		byte[] data,
		boolean playNow,
		String type,
		HashMap<Integer, Integer> map,
		HashMap<Integer, Integer> snippetMap,
		boolean openAfterDownload,
		OnlineResource parentResource,
		ForgePage page
	)
	{
		// Games, kits and guides share the game path, and previews are recognized either by
		// playNow or by the "preview" type.
		boolean isAddon = type.equals("addon");
		boolean isGame = (type.equals("game") || type.equals("kit") || type.equals("guide"));
		boolean isActor = type.equals("actor");
		boolean isSnippet = type.equals("snippet");
		boolean isPack = type.equals("pack");
		boolean isPreview = playNow || type.equals("preview");
		
		File fontFile = null;
		
		// Null data shows one of two errors on the event thread, chosen by playNow, and stops
		// before anything is written.
		if(data == null)
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{	
					if(playNow)
						MessageDialog.showErrorDialog(lang.get("share.error.playnow.title"), lang.get("share.error.playnow.desc"));
					else
						MessageDialog.showErrorDialog(lang.get("share.error.download.title"), lang.get("share.error.download.desc"));
				}
			});

			return false;
		}

		log.debug("And the name is: " + resourceName + " - " + playNow);
		
		// The duplicate check runs only for named resources that are not games, addons or
		// previews. Snippets are compared against snippet names and everything else against
		// resource names, so dependencies, which have empty names, never prompt.
		if
		(	
			!resourceName.isEmpty() && !isGame 
			&& !isAddon && !playNow
			&& isDuplicate(resourceName, type.equals("snippet"))
		)
		{
			rName = resourceName;
			
			try
			{
				// invokeAndWait blocks the worker thread until the user answers, because the final
				// name must be known before files are copied. Calling it from the event thread
				// itself throws an Error, so processDownload must run off that thread whenever
				// this prompt can appear.
				SwingUtilities.invokeAndWait(new Runnable()
				{		
					public void run()
					{
						UI.Choice result = UI.showYesNoCancelPrompt(lang.get("forge.duplicate1", rName), lang.get("forge.duplicate2"), lang.get("globals.replace"), lang.get("globals.rename"), lang.get("globals.donothing"));
						
						// Rename loops the rename dialog until the chosen name is unique. A cancel
						// in the dialog only sets the flag, and the loop ends once the name it
						// returns is no longer a duplicate.
						if(result == UI.Choice.NO)
						{
							while(isDuplicate(rName, type.equals("snippet")))
							{
								GameRenameForgeDialog dg = new GameRenameForgeDialog(SW.get(), rName);
								
								if(dg.canceled())
									canceled = true;
								
								rName = dg.getResult();
							}
						}
						
						else if(result == UI.Choice.YES)
						{
							// Replace finds the existing item by name and posts a RemoveEvent
							// broadcast and a page refresh to the event thread; the new download
							// then keeps the original name.
							final AbstractResource r;

							if(type.equals("snippet"))
								r = Game.getGame().getSnippetWithName(rName);
							else
								r = Game.getGame().getResources().getResourceWithName(rName);
							
							SwingUtilities.invokeLater(new Runnable()
							{
								public void run()
								{
									RemoveEvent evt = new RemoveEvent(r);
									SW.get().getWorkspace().broadcastEvent(evt);
									SW.get().getApp().getGameCenter().refreshPage(r);
								}
							});
						}
						
						else
						{
							log.debug("Canceled out of duplicate resource dg.");
							canceled = true;
						}
					}				
				});
			}
			catch (InvocationTargetException e)
			{
				log.error(e.getMessage(), e);
			}
			catch (InterruptedException e)
			{
				log.error(e.getMessage(), e);
			}
				
			// Holds the original name unless the user chose Rename.
			resourceName = rName;
			
			if(canceled)
				return false;
		}
		
		try 
		{
			// Filled only while snippet files are copied; it becomes the snippet's class name with
			// the "scripts." prefix added.
			String newClassName = "";
			
			// Addons are written as <forgeID>.zip in the scratch folder and handed to
			// initDownloadedAddon, which receives the metadata string as its name argument.
			if(isAddon)
			{
				FileHelper.delete(new File(Locations.getForgeDirectory()));
				
				String loc = Locations.getForgeDirectory() + resourceID + ".zip";
				FileUtils.writeByteArrayToFile(new File(loc), data);
				
				initDownloadedAddon(metadata, loc);
				return true;
			}
			
			// Previews are saved as Game.swf. They are then either copied to the Flash SWF
			// location and opened in the browser, where a copy failure returns false, or run
			// directly; the method returns without waiting for the player.
			if(isPreview)
			{
				log.debug("Starting to Play Preview");
				File forge = new File(Locations.getForgeDirectory());
				FileHelper.delete(forge);
				
				File loc = new File(Locations.getForgeDirectory() + "Game.swf");
				FileUtils.writeByteArrayToFile(loc, data);

				if (Session.instance().previewFromBrowser())
				{
					try
					{
						FileUtils.copyFile(loc, new File(Locations.getFlashSWFLocation()));

						ExternalAppLauncher.runSWFInBrowser(-1, -1);
					}
					catch(IOException ex)
					{
						log.error(ex.getMessage(), ex);
						return false;
					}
				}
				else
				{
					ExternalAppLauncher.runSWF(forge + "/Game.swf");
				}
				
				return true;
			}
			
			// Games are written as <forgeID>.zip and installed into their own folder by
			// initDownloadedGame under the possibly renamed name.
			if(isGame)
			{
				FileHelper.delete(new File(Locations.getForgeDirectory()));
				
				String loc = Locations.getForgeDirectory() + resourceID + ".zip";
				FileUtils.writeByteArrayToFile(new File(loc), data);
				
				initDownloadedGame(resourceID, resourceName, loc, playNow);
				return true;
			}
			
			// Reserves a local id from the counter that matches the category: snippet ids, pack
			// ids, or general resource ids for everything else, actors included.
			int newResourceID = 0;
			
			if(isSnippet)
				newResourceID = Game.getGame().getNextSnippetID();
			else if(isPack)
				newResourceID = Game.getGame().getNextPackID();
			else
				newResourceID = Game.getGame().getResources().nextID();
			
			// Wipes the scratch folder, writes the zip and unpacks it in place. The descriptor
			// read later is <forgeID>.xml from inside that zip, so every other extracted file is
			// treated as an asset.
			FileHelper.delete(new File(Locations.getForgeDirectory()));
			String loc = Locations.getForgeDirectory() + resourceID + ".zip";
			File xmlLoc = new File(Locations.getForgeDirectory() + resourceID + ".xml");
			
			FileUtils.writeByteArrayToFile(new File(loc), data);
	        FileHelper.unzip(new File(loc), new File(Locations.getForgeDirectory()));
				
			// Dependencies arrive with an empty resourceType. Their flags are rebuilt from the XML
			// root tag, and the id is reserved again, because the one above may have come from
			// another category's counter.
			if(resourceType.isEmpty())
			{
				Document doc = FileHelper.readXMLFromFile(xmlLoc);
				Element root = doc.getDocumentElement();	
				
				String rType = root.getTagName();
				log.debug("Guessing type of unknown resource: " + rType);
				
				//Guess the type from the root tag of the downloaded XML.
				isActor = rType.equals("root");
				isSnippet = (rType.equals("snip-root") || rType.equals("snippet"));
				isPack = rType.equals("pack");
				
				if(isSnippet)
					newResourceID = Game.getGame().getNextSnippetID();
				else if(isPack)
					newResourceID = Game.getGame().getNextPackID();
				else
					newResourceID = Game.getGame().getResources().nextID();
			}
			
			// Lists the files copied into the game folder. DownloadCallback deletes them, except
			// fonts, once the resource has been opened, so they are handed over only when
			// openAfterDownload is set.
			ArrayList<File> toDelete = new ArrayList<File>();
			
			//EditableActor
			if(isActor)
			{
				// The actor takes the reserved id, and its sprite takes a second id from the
				// general resource counter.
				int newActorID = newResourceID;
				int newSpriteID = Game.getGame().getResources().nextID();
				
				for(File f : FileHelper.listFiles(new File(Locations.getForgeDirectory())))
				{
					if(f.getName().endsWith(".xml") || f.getName().endsWith(".zip"))
						continue;
					
					String filePrefix = FilenameUtils.getBaseName(f.getName());	
					String fileExt = FilenameUtils.getExtension(f.getName());
					
					if(f.getName().contains("-"))
					{
						String frameNumber = filePrefix.split("-")[1].split("@")[0];
						String scale = filePrefix.contains("@") ? "@" + filePrefix.split("@")[1] : "";
						
						File realFile = new File(Locations.getCurrentGameLocation() + "resources" + File.separator + newSpriteID + "-" + frameNumber + scale + "." + fileExt);
						FileUtils.copyFile(f, realFile);
						toDelete.add(realFile);
					}
				}
				
				// initDownloadedActor registers both the actor and its sprite; null means the XML
				// could not be read.
				final AbstractResource r = initDownloadedActor(newActorID, newSpriteID, xmlLoc, snippetMap);
				
				if(r == null)
					return false;
				
				// Records the actor, not its sprite, so a pack installed later lists the actor id.
				map.put(resourceID, newActorID);
				
				if(!resourceName.isEmpty())
				{
					log.debug("Renaming " + r.getName() + " to " + resourceName);
					r.setName(resourceName);
				}
				
				// The page is refreshed right away and once more on the event thread after the
				// open request has been queued.
				if(openAfterDownload)
				{
					SW.get().getApp().tryOpenResource(r, true, new DownloadCallback(r, SW.get().getApp(), toDelete));
					
					SW.get().getApp().getGameCenter().refreshPage(r);
					
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							SW.get().getApp().getGameCenter().refreshPage(r);
						}
					});
				}
			}
			
			else if(isPack)
			{
				// The pack's own resource and snippet lists are discarded and refilled with the
				// new ids gathered from the dependencies. The order therefore follows HashMap
				// iteration, not the order of the downloads.
				Document doc = FileHelper.readXMLFromFile(xmlLoc);
				Element root = doc.getDocumentElement();
				
				final Pack p = Game.readPack(root);
				p.getResourceList().clear();
				p.getSnippetList().clear();
				
				p.getResourceList().addAll(map.values());
				p.getSnippetList().addAll(snippetMap.values());
				
				// Only after every dependency is installed can each downloaded snippet's design
				// file be pointed at the custom blocks that the other snippets received.
				for(int snippetID : receiverMaps.keySet())
				{
					ISnippet snippet = (ISnippet) Game.getGame().getSnippetList().get(snippetID);
					
					remapSnippetCustomBlocks(snippet, receiverMaps);
				}
								
				// The pack icon comes from the forge page's cached image when both the page and
				// the parent resource are known.
				if(page != null && parentResource != null)
				{
					Image icon = page.getImage(parentResource);
					
					if(icon != null)
					{
						p.setIcon(icon);
					}
				}
				
				// Whatever id was read from the pack XML is replaced by a freshly reserved pack id
				// before the pack is registered.
				final int packID = Game.getGame().getNextPackID();
				p.setID(packID);
				Game.getGame().addResourcePack(p);
				
				// Game-center updates run on the event thread and end on the new pack's page.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						SW.get().getApp().getGameCenter().addPack(p);
						SW.get().getApp().getGameCenter().refreshPackPages();
						SW.get().getApp().getGameCenter().refreshCounts();
						
						SW.get().getApp().getGameCenter().refreshPage((AbstractResource) null);
						
						SW.get().getApp().getGameCenter().switchToPackPage(p);
						
						SW.get().switchToGameCenter();
					}
				});
			}
			
			else
			{
				// Every extracted file except the descriptor XML and the zip is copied into the
				// game's snippets or resources folder and renamed to the new id.
				for(File f : FileHelper.listFiles(new File(Locations.getForgeDirectory())))
				{
					if(f.getName().endsWith(".xml") || f.getName().endsWith(".zip"))
						continue;
					
					String filePrefix = FilenameUtils.getBaseName(f.getName());	
					String fileExt = FilenameUtils.getExtension(f.getName());
					
					if(isSnippet)
					{
						if(f.getName().endsWith(".design"))
						{
							// For example, new id 7 gives "Design_7_7.design".
							newClassName = "Design_" + newResourceID + "_" + newResourceID;
							File realFile = new File(Locations.getGamePath(Game.getGame(), "snippets") + newClassName + ".design");
							FileUtils.copyFile(f, realFile);
							toDelete.add(realFile);
						}
						
						else if(f.getName().endsWith(".png"))
						{
							File realFile = new File(Locations.getGamePath(Game.getGame(), "snippets") + newResourceID + ".png");
							FileUtils.copyFile(f, realFile);
							toDelete.add(realFile);
						}
						
						else if(f.getName().endsWith(".hx"))
						{
							// The .hx file keeps its own class name unless that file already
							// exists. For example, with id 7, "Mover" becomes "Mover_7", and if
							// that exists too, "Mover_7_7".
							newClassName = f.getName().substring(0, f.getName().length() - ".hx".length()); 
							
							while(checkIfSnippetFileExists(newClassName + ".hx"))
								newClassName += "_" + newResourceID;
							
							File realFile = new File(Locations.getGamePath(Game.getGame(), "snippets") + newClassName + ".hx");
							FileUtils.copyFile(f, realFile);
							toDelete.add(realFile);
							
							//change classname inside file.
							try
							{
								String contents = FileUtils.readFileToString(new File(Locations.getGamePath(Game.getGame(), "snippets") + newClassName + ".hx"));
								
								// Takes the token after the first "class " up to whitespace or
								// "{", then replaces every match of it throughout the file.
								// replaceAll treats that token as a regular expression.
								int index = contents.indexOf("class ");
								
								if(index != -1)
								{
									index += "class ".length();
									
									String cName = "";
									
									while(index < contents.length() && !Character.isWhitespace(contents.charAt(index)) && contents.charAt(index) != '{')
									{
										cName += contents.charAt(index);
										index++;
									}
									
									if(!cName.isEmpty())
										contents = contents.replaceAll(cName, newClassName);
								}
								
								FileHelper.writeStringToFile(Locations.getGamePath(Game.getGame(), "snippets") + newClassName + ".hx", contents);
							}
							catch(IOException e)
							{
								log.error(e.getMessage(), e);
							}
						}
						
						else
						{
							log.warn("Copying over downloaded file without changing its name. If something bad happens, let us know on the forums.");
							File realFile = new File(Locations.getGamePath(Game.getGame(), "snippets") + f.getName());
							FileUtils.copyFile(f, realFile);
							toDelete.add(realFile);
						}
					}
					
					else if(f.getName().contains("-"))
					{
						// The frame number is the text after the first dash. For example, with new
						// id 40, "5-2.png" becomes "40-2.png"; scale suffixes are not separated
						// here.
						String frameNumber = filePrefix.split("-")[1];
						File realFile = new File(Locations.getGamePath(Game.getGame(), "resources") + newResourceID + "-" + frameNumber + "." + fileExt);
						FileUtils.copyFile(f, realFile);
						toDelete.add(realFile);
					}
					
					else if(f.getName().endsWith(".ttf"))
					{
						// Fonts keep their file name, and fontFile remembers the copy in the
						// scratch folder, which is what the font is later pointed at.
						File realFile = new File(Locations.getGamePath(Game.getGame(), "resources") + f.getName());
						FileUtils.copyFile(f, realFile);
						toDelete.add(realFile);
						fontFile = f;
					}
					
					else
					{
						String scale = (filePrefix.contains("@") ? "@" + filePrefix.split("@")[1] : "");
						
						File realFile = new File(Locations.getGamePath(Game.getGame(), "resources") + newResourceID + scale + "." + fileExt);
						FileUtils.copyFile(f, realFile);
						toDelete.add(realFile);
					}
				}
				
				// initDownloadedResource stores the snippet's id from the XML here before swapping
				// in the new one.
				int[] toReturn = new int[] {0};
				
				AbstractResource r = initDownloadedResource(newResourceID, xmlLoc, isSnippet, "scripts." + newClassName, toReturn);
				
				if(r == null)
					return false;
				
				if(r instanceof EditableFont)
				{
					EditableFont f = (EditableFont) r;
					
					if(fontFile != null)
						f.setFontFile(fontFile);
				}
				
				// The .design file was already remapped inside initDownloadedResource under its
				// old name; it is now copied to a name ending in the snippet name with
				// non-alphanumerics stripped. For example, "Design_7_7" and "My Mover!" give
				// "Design_7_7_MyMover". Only the new copy is listed for deletion.
				if(isSnippet && ((ISnippet) r).isDesignMode())
				{
					String prevNewClassName = newClassName;					
					String name = ((ISnippet) r).getName().trim();
					name = name.replaceAll("[^a-zA-Z0-9]", "");

					newClassName = newClassName + "_" + name;
										
					File realFile = new File(Locations.getGamePath(Game.getGame(), "snippets") + prevNewClassName + ".design");
					File newFile = new File(Locations.getGamePath(Game.getGame(), "snippets") + newClassName + ".design");
					FileUtils.copyFile(realFile, newFile);
					
					toDelete.remove(realFile);
					toDelete.add(newFile);
				}
				
				if(isSnippet)
				{
					((ISnippet) r).setClassname("scripts." + newClassName);
					
					log.debug("Remapped snippet classname: " + newClassName);
				}
				
				// These pairs are what a pack installed later reads back as its contents.
				if(isSnippet)
					snippetMap.put(resourceID, newResourceID);
				else
					map.put(resourceID, newResourceID);
				
				if(!resourceName.isEmpty())
				{
					log.debug("Renaming " + r.getName() + " to " + resourceName);
					r.setName(resourceName);	
				}
				else
				{
					log.debug("Parent Resource: " + parentResource);
				}
				
				if(openAfterDownload)
				{
					SW.get().getApp().tryOpenResource(r, true, new DownloadCallback(r, SW.get().getApp(), toDelete));
					
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							SW.get().getApp().getGameCenter().refreshPage(r);
						}
					});
				}
			}
		}
		catch (IOException e)
		{
			// Any I/O error while writing, unzipping or copying aborts with false; files copied
			// before the error stay where they are.
			log.debug("Download aborted: " + resourceName + " for: " + resourceID, e);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Copies the addon zip into the extensions folder and rebuilds the extension class loader on
	 * the calling thread, then loads extensions and saves their status on the event thread.
	 */
	private static void initDownloadedAddon(String addonName, String loc)
		throws IOException
	{
		String url = Locations.getExtensionsLocation();

		FileHelper.copyAllTo(loc, url);

		final ExtensionManager manager = SW.get().getExtensionManager();
		manager.updateExtensionClassLoader();
		
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				manager.loadExtensions();
				manager.saveExtensionStatus();
			}
		});
	}
	
	/**
	 * Installs a game zip into the games folder under gameName, after checking that the name is a
	 * single path segment. An existing folder triggers a Replace/Rename/Do nothing prompt.
	 */
	private static void initDownloadedGame(final int forgeID, final String gameName, String loc, boolean playNow)
		throws IOException
	{
		checkGameFolderName(gameName);
		
		String url = Locations.getGameLocation(gameName);
		File checker = new File(url);

		if(!playNow && checker.exists())
		{
			UI.Choice result = UI.showYesNoCancelPrompt(lang.get("globals.replace.game", gameName), lang.get("globals.replace.game.i"), lang.get("globals.replace"), lang.get("globals.rename"), lang.get("globals.donothing"));

			if(result == UI.Choice.NO)
			{
				log.debug("Rename");
				
				String newName = gameName;
				
				// The dialog is seeded with the original name each time. Cancelling returns
				// without installing and without refreshing the welcome center.
				while(checker.exists())
				{
					GameRenameForgeDialog dg = new GameRenameForgeDialog(SW.get(), gameName);
					
					if(dg.canceled())
						return;
				
					newName = dg.getResult();
					checkGameFolderName(newName);
					url = Locations.getGameLocation(newName);
					checker = new File(url);
				}
				
				new File(url).mkdirs();
				
				FileHelper.unzip(new File(loc), new File(url));
								
				// The forge thumbnail is saved as logo.png when its URL answers; forgeID -1 skips
				// this.
				if(forgeID != -1 && Util.doesURLExist(Addresses.getForgeThumbnailURL(forgeID)))
				{
					BufferedImage img = ImageIO.read(new URL(Addresses.getForgeThumbnailURL(forgeID)));
					ImageIO.write(img, "png", new File(Locations.getGameLocation(newName) + "logo.png"));
				}
				
				try
				{
					File gameXML = new File(url + "game.xml");
					String s = FileUtils.readFileToString(gameXML);
					Document doc = FileHelper.readXMLFromString(s);
					Element root = doc.getDocumentElement();
					// The renamed copy takes the new name and has gameid and onlineID reset to -1.
					root.setAttribute("name", newName);
					root.setAttribute("gameid", "-1");
					root.setAttribute("onlineID", "-1");
					FileHelper.writeXMLToFile(doc, gameXML);
					
					SW.get().getApp().getWelcomeCenter().refreshGameList();
					SW.get().getApp().getWelcomeCenter().refreshKitList();
				}
				catch (IOException e)
				{
					log.error(e.getMessage(), e);
				}
		
			}
			else if(result == UI.Choice.YES)
			{
				log.debug("Replace");
				
				// Replace deletes the old folder first, then resets the ids but leaves the name as
				// it was.
				FileHelper.delete(new File(url));
				
				FileHelper.copyAllTo(loc, url);
				
				File gameXML = new File(Locations.getGameLocation(gameName) + "game.xml");
				
				Document doc = FileHelper.readXMLFromFile(gameXML);
				Element el = doc.getDocumentElement();
				el.setAttribute("gameid", "-1");
				el.setAttribute("onlineID", "-1");
				
				FileHelper.writeXMLToFile(doc, gameXML);
			}
			else
			{
				log.debug("Abort");				
			}
			
			refreshWelcomeCenter();
		}
		else
		{
			// Reached when no folder of that name exists, or for playNow, in which case existing
			// files are not checked.
			FileHelper.copyAllTo(loc, url);
							
			if(forgeID != -1 && Util.doesURLExist(Addresses.getForgeThumbnailURL(forgeID)))
			{
				BufferedImage img = ImageIO.read(new URL(Addresses.getForgeThumbnailURL(forgeID)));
				ImageIO.write(img, "png", new File(Locations.getGameLocation(gameName) + "logo.png"));
			}
			
			refreshWelcomeCenter();
		}
	}
	
	private static void checkGameFolderName(String name)
		throws IOException
	{
		// Rejects null, empty, ".", "..", any slash or backslash, and anything File.getName would
		// shorten, so a name like "a/b" or "..\\x" cannot leave the games folder. The IOException
		// reaches processDownload, which returns false.
		if(name == null || name.isEmpty() || name.equals(".") || name.equals("..")
			|| name.contains("/") || name.contains("\\") || !new File(name).getName().equals(name))
		{
			throw new IOException("Invalid game name: " + name);
		}
	}
	
	private static void refreshWelcomeCenter()
	{
		// The welcome center is refreshed on the event thread, and only while no game is open.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				if(Game.noGameOpened())
					SW.get().getApp().refreshWelcomeCenter();
			}
		});
	}
	
	private static boolean checkIfSnippetFileExists(String fileName)
	{
		// Looks in the current game's snippets folder, where processDownload copies the .hx files.
		File check = new File(Locations.getPath(Locations.getCurrentGameLocation(), "snippets") + fileName);
		return check.exists();
	}
	
	private static boolean isDuplicate(String resourceName, boolean isSnippet)
	{
		if(isSnippet)
			return Game.getGame().hasSnippetWithName(resourceName);
		else
			return Game.getGame().getResources().hasResourceWithName(resourceName);
	}
	
	/**
	 * Turns an extracted descriptor into a registered resource with id elementID. Snippets also
	 * get fresh ids for their custom blocks, updated receivers and a remapped design file; other
	 * resources are read through IOHelper. Returns null when the XML cannot be read.
	 */
	private AbstractResource initDownloadedResource
	(
		int elementID, 
		File loc, 
		boolean isSnippet, 
		String newClassName,
		int[] toReturn
	)
	{
		if(isSnippet)
		{
			 try
			 {
				HashMap<Integer, Integer> receiverMap = new HashMap<Integer, Integer>();
				
				// This snippet's custom-block map is registered under its new id, so a pack
				// installed later can remap the other snippets against it.
				if(receiverMaps != null)
					receiverMaps.put(elementID, receiverMap);
				
				ArrayList<CustomBlock> customBlocks = new ArrayList<CustomBlock>();

				Document doc = FileHelper.readXMLFromFile(loc);
				Element e = doc.getDocumentElement();
				Element snippetRoot = e;

				// A "snip-root" wrapper holds the snippet element plus an optional "custom-blocks"
				// list; any other root is read as the snippet itself.
				if(e.getTagName().equals("snip-root"))
				{				
					NodeList itemList = e.getChildNodes();

					//Snippet, Custom Blocks or other
					for(int item = 0; item < itemList.getLength(); item++)
					{
						if(itemList.item(item) instanceof Element)
						{
							Element element = (Element) itemList.item(item);
							String tag = element.getTagName();

							if(tag.equals("snippet"))
							{
								snippetRoot = element;
							}
							else if(tag.equals("custom-blocks"))
							{
								Element inner = (Element) itemList.item(item);
								NodeList cbList = inner.getChildNodes();

								for(int bIndex = 0; bIndex < cbList.getLength(); bIndex++)
								{
									CustomBlockReader reader = new CustomBlockReader();

									if(cbList.item(bIndex) instanceof Element)
									{
										Element cbe = (Element) cbList.item(bIndex);
										
										// Each block gets a fresh general resource id and the spec
										// tag "custom-<newID>". A non-numeric id attribute throws
										// NumberFormatException, which the IOException handler
										// here does not catch.
										int originalID = Integer.parseInt(cbe.getAttribute("id"));
										int nextID = Game.getGame().getResources().nextID();
										
										CustomBlock cb = (CustomBlock) reader.read(Reference.createReference(nextID), "", cbe.getAttribute("name"), cbe, new HashMap<>());
										Game.getGame().addResource(cb);
										cb.getSpec().tag = "custom-" + nextID;
										receiverMap.put(originalID, nextID);
										
										customBlocks.add(cb);
									}
								}
							}
						}
					}
				}

				ISnippet snippet = Game.loadSnippet(Locations.getCurrentGameLocation(), Game.getGame(), snippetRoot);
				// The id from the XML is kept so the parent folder's child entry can be swapped
				// for the new id.
				toReturn[0] = snippet.getID();
				
				//change snippet id.
				snippet.setID(elementID);

				if(snippet.getParentFolder() != null)
				{
					snippet.getParentFolder().getChildren().remove(toReturn[0]);
					snippet.getParentFolder().getChildren().add(elementID);
				}

				// The icon is read from <newID>.png, which processDownload copied from the
				// download. ImageIO's disk cache is switched off globally before the read.
				String iconLoc = Locations.getPath(Locations.getCurrentGameLocation(), "snippets") + elementID + ".png";

				File file = new File(iconLoc);
				
				if(file.exists())
				{
					ImageIO.setUseCache(false);
					snippet.setIcon(ImageUtil.readRasterImage(file));
				}

				Game.getGame().getSnippetList().put(elementID, snippet);

				for(CustomBlock cb : customBlocks)
				{
					cb.setParentSnippet(snippet);
					snippet.addCustomBlock(cb.getID(), cb);
				}

				// Receivers naming a block from this download are pointed at its new id; unknown
				// block ids are logged and left as they are.
				for(Definition receiver : snippet.getCustomReceivers().values())
				{
					int oldID = receiver.customBlockID;
					
					if(receiverMap.containsKey(oldID))
						receiver.customBlockID = receiverMap.get(oldID);
					else
					{
						log.error("Receiver map doesn't contain key: " + oldID);
					}
				}
				
				// The design file is found by stripping "scripts." from newClassName. The old
				// snippet id is read before the get-val and set-val tags are renamed, and then the
				// tags of this snippet's own blocks are remapped with justParams false.
				if(snippet.isDesignMode())
				{
					String classWithoutPackage = newClassName.substring("scripts.".length(), newClassName.length());
					
					loc = new File(Locations.getPath(Locations.getCurrentGameLocation(), "snippets") + classWithoutPackage + ".design");

					Document doc2 = FileHelper.readXMLFromFile(loc);
					Element root = doc2.getDocumentElement();
			
					log.debug("Remapping design mode snippet's attributes: " + loc);
					
					int oldSnippetID = getOldSnippetID(doc2, root);
					
					remapSnippetDesignID(elementID, doc2, root);
					
					for(Map.Entry<Integer, Integer> entry : receiverMap.entrySet())
						remapCustomBlockAndReceiverID(entry.getKey(), entry.getValue(), oldSnippetID, elementID, doc2, root, false);
					
					FileHelper.writeXMLToFile(doc2, loc);
				}
				
				log.debug("Initializing Snippet... " + elementID + " : " + snippet.getName() + " : " + snippet.getClassname());
				return snippet;
			 }
			 catch(IOException e)
			 {
				log.error(e.getMessage(), e);
				return null;
			 }
		}
		else 
		{	
			 try
			 {
				// The root's tag name selects the resource type, and its name attribute becomes
				// the resource name.
				Document doc = FileHelper.readXMLFromFile(loc);
				Element e = doc.getDocumentElement();
				String elementName = e.getAttribute("name");
				String type = e.getTagName();

				log.debug("Initializing... " + elementID + " : " + elementName);
				Resource r = IOHelper.read(Reference.createReference(elementID), type, elementName, e);
				Game.getGame().getResources().addResource(r);
				
				return r;
			}
			catch (IOException e)
			{
				log.error(e.getMessage(), e);
				return null;
			}
		}
	}
	
	/* Remap the design mode snippet after everything has been imported! */
	public static void remapSnippetCustomBlocks
	(
		ISnippet snippet, 
		HashMap<Integer, HashMap<Integer, Integer>> receiverMaps
	)
	{
		// Only design-mode snippets have a file to patch. For each other snippet in receiverMaps,
		// every block pair is applied with justParams true; this snippet's own pairs were already
		// applied when it was loaded.
		if(snippet.isDesignMode())
		{
			try
			{
				String newClassName = snippet.getClassname();				
				String classWithoutPackage = newClassName.substring("scripts.".length(), newClassName.length());
				
				File loc = new File(Locations.getGamePath(Game.getGame(), "snippets") + classWithoutPackage + ".design");

				Document doc = FileHelper.readXMLFromFile(loc);
				Element root = doc.getDocumentElement();
				
				for(Map.Entry<Integer, HashMap<Integer, Integer>> receiverMapEntry : receiverMaps.entrySet())
				{
					//skip self
					//Snippet ID, [Old Custom Block ID, New Custom Block ID]
					if(receiverMapEntry.getKey() == snippet.getID())
						continue;
					
					HashMap<Integer, Integer> receiverMap = receiverMapEntry.getValue();
					
					for(Map.Entry<Integer, Integer> entry : receiverMap.entrySet())
						remapCustomBlockAndReceiverID(entry.getKey(), entry.getValue(), -1, snippet.getID(), doc, root, true);
				}
				
				FileHelper.writeXMLToFile(doc, loc);
			}
			catch(IOException e)
			{
				log.error(e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Walks the element tree under e depth-first. Each matching element is replaced by a new
	 * element with the new tag, the same attributes and deep copies of its element children, and
	 * the walk continues inside the replacement. With justParams set, receiver tags are left
	 * alone.
	 */
	public static void remapCustomBlockAndReceiverID
	(
		int oldCustomBlockID, 
		int newCustomBlockID, 
		int oldSnippetID, 
		int newSnippetID,
		Document document, 
		Element e, 
		boolean justParams
	)
	{
		NodeList itemList = e.getChildNodes();
		
		for(int item = 0; item < itemList.getLength(); item++)
		{
			if(itemList.item(item) instanceof Element)
			{
				Element element = (Element) itemList.item(item);
				String tag = element.getTagName();

				// The exact or dash-suffixed match keeps "custom-4" from catching "custom-45". The
				// new tag drops any suffix, so "custom-4-2" becomes "custom-40" when the new id is
				// 40.
				if(tag.equals("custom-" + oldCustomBlockID) || tag.startsWith("custom-" + oldCustomBlockID + "-"))
				{
					Element newElement = document.createElement("custom-" + newCustomBlockID);
					
					log.debug("Remap " + tag + " to " + newElement.getTagName());
					
					NamedNodeMap map = element.getAttributes();
					
					for(int i = 0; i < map.getLength(); i++)
						newElement.setAttribute(map.item(i).getNodeName(), map.item(i).getNodeValue());
					
					copyChildrenFrom(element, newElement);
					remapCustomBlockAndReceiverID(oldCustomBlockID, newCustomBlockID, oldSnippetID, newSnippetID, document, newElement, justParams);
					
					e.replaceChild(newElement, element);
				}
				else if(!justParams && tag.startsWith("receiver-") && tag.split("-").length > 2 && tag.split("-")[2].equals(String.valueOf(oldCustomBlockID)))
				{
					// For example, "receiver-3-12" with old block 12 and new block 40 becomes
					// "receiver-3-40"; any parts after the third are dropped.
					String[] s = tag.split("-");

					int ret = Integer.parseInt(s[1]);
					
					Element newElement = document.createElement("receiver-" + ret + "-" + newCustomBlockID);
					
					log.debug("Remap " + tag + " to " + newElement.getTagName());
					
					NamedNodeMap map = element.getAttributes();
					
					for(int i = 0; i < map.getLength(); i++)
						newElement.setAttribute(map.item(i).getNodeName(), map.item(i).getNodeValue());
					
					copyChildrenFrom(element, newElement);
					remapCustomBlockAndReceiverID(oldCustomBlockID, newCustomBlockID, oldSnippetID, newSnippetID, document, newElement, justParams);
					
					e.replaceChild(newElement, element);
				}
				else if(!justParams && tag.startsWith("ureceiver-") && tag.split("-").length > 2 && tag.split("-")[2].equals(String.valueOf(oldCustomBlockID)))
				{
					// Same renaming as for receivers. For example, "ureceiver-3-12" becomes
					// "ureceiver-3-40".
					String[] s = tag.split("-");

					int ret = Integer.parseInt(s[1]);
					
					Element newElement = document.createElement("ureceiver-" + ret + "-" + newCustomBlockID);
					
					log.debug("Remap " + tag + " to " + newElement.getTagName());
					
					NamedNodeMap map = element.getAttributes();
					
					for(int i = 0; i < map.getLength(); i++)
						newElement.setAttribute(map.item(i).getNodeName(), map.item(i).getNodeValue());
					
					copyChildrenFrom(element, newElement);
					remapCustomBlockAndReceiverID(oldCustomBlockID, newCustomBlockID, oldSnippetID, newSnippetID, document, newElement, justParams);
					
					e.replaceChild(newElement, element);
				}
				else if(tag.startsWith("get-byob-val-"))
				{
					// These tags are rebuilt without comparing their current ids. For example,
					// "get-byob-val-5-12-3" splits into get, byob, val, 5, 12, 3, so s[4] is 12,
					// and with snippet 9 and block 40 the tag becomes "get-byob-val-9-40-12".
					String[] s = tag.split("-");
					
					//old param id 
					int ret = Integer.parseInt(s[4]);
									
					Element newElement = document.createElement(String.format("get-byob-val-%d-%d-%d", newSnippetID, newCustomBlockID, ret));
					
					log.debug("Remap " + tag + " to " + newElement.getTagName());
					
					NamedNodeMap map = element.getAttributes();
					
					for(int i = 0; i < map.getLength(); i++)
						newElement.setAttribute(map.item(i).getNodeName(), map.item(i).getNodeValue());
					
					copyChildrenFrom(element, newElement);
					remapCustomBlockAndReceiverID(oldCustomBlockID, newCustomBlockID, oldSnippetID, newSnippetID, document, newElement, justParams);
					
					e.replaceChild(newElement, element);
				}
				else if(tag.startsWith("set-byob-val-"))
				{
					// Mirrors the get-byob-val- case. For example, "set-byob-val-5-12-3" becomes
					// "set-byob-val-9-40-12".
					String[] s = tag.split("-");
					
					//old param id 
					int ret = Integer.parseInt(s[4]);
									
					Element newElement = document.createElement(String.format("set-byob-val-%d-%d-%d", newSnippetID, newCustomBlockID, ret));
					
					log.debug("Remap " + tag + " to " + newElement.getTagName());
					
					NamedNodeMap map = element.getAttributes();
					
					for(int i = 0; i < map.getLength(); i++)
						newElement.setAttribute(map.item(i).getNodeName(), map.item(i).getNodeValue());
					
					copyChildrenFrom(element, newElement);
					remapCustomBlockAndReceiverID(oldCustomBlockID, newCustomBlockID, oldSnippetID, newSnippetID, document, newElement, justParams);
					
					e.replaceChild(newElement, element);
				}
				else
				{
					remapCustomBlockAndReceiverID(oldCustomBlockID, newCustomBlockID, oldSnippetID, newSnippetID, document, element, justParams);
				}
			}
		}
	}
	
	/**
	 * Recursively renames get-val- and set-val- tags to carry newID, keeping their fourth part.
	 * For example, "get-val-3-5" with newID 9 becomes "get-val-9-5". The byob tags do not match
	 * these prefixes.
	 */
	public static void remapSnippetDesignID(int newID, Document document, Element e)
	{
		log.debug("Remapping design mode snippet's attributes to: " + newID);
		
		NodeList itemList = e.getChildNodes();
		
		for(int item = 0; item < itemList.getLength(); item++)
		{
			if(itemList.item(item) instanceof Element)
			{
				Element element = (Element) itemList.item(item);
				String tag = element.getTagName();

				if(tag.startsWith("get-val-"))
				{
					String[] s = tag.split("-");

					Element newElement = document.createElement("get-val-" + newID + "-" + s[3]);
					
					NamedNodeMap map = element.getAttributes();
					
					for(int i = 0; i < map.getLength(); i++)
						newElement.setAttribute(map.item(i).getNodeName(), map.item(i).getNodeValue());
					
					copyChildrenFrom(element, newElement);
					
					remapSnippetDesignID(newID, document, newElement);
					e.replaceChild(newElement, element);
				}
				else if(tag.startsWith("set-val-"))
				{
					String[] s = tag.split("-");

					Element newElement = document.createElement("set-val-" + newID + "-" + s[3]);
					
					NamedNodeMap map = element.getAttributes();
					
					for(int i = 0; i < map.getLength(); i++)
						newElement.setAttribute(map.item(i).getNodeName(), map.item(i).getNodeValue());
					
					copyChildrenFrom(element, newElement);
					
					remapSnippetDesignID(newID, document, newElement);
					e.replaceChild(newElement, element);
				}
				else
				{
					remapSnippetDesignID(newID, document, element);
				}
			}
		}
	}
	
	/**
	 * Only element children are deep-cloned, so text and comment nodes directly under the old
	 * element are not carried into the replacement.
	 */
	private static void copyChildrenFrom(Element from, Element to)
	{
		NodeList itemList = from.getChildNodes();
		
		for(int item = 0; item < itemList.getLength(); item++)
		{
			if(itemList.item(item) instanceof Element)
			{
				Element element = (Element) itemList.item(item);				
				to.appendChild(element.cloneNode(true));
			}
		}
	}
	
	/**
	 * Returns the third dash-separated part of the first matching tag. For example, "get-val-3-5"
	 * gives 3. Only the first element child at each level is examined, and -1 means no match along
	 * that path.
	 */
	public static int getOldSnippetID(Document document, Element e)
	{
		NodeList itemList = e.getChildNodes();
		
		for(int item = 0; item < itemList.getLength(); item++)
		{
			if(itemList.item(item) instanceof Element)
			{
				Element element = (Element) itemList.item(item);
				String tag = element.getTagName();

				if(tag.startsWith("get-val-") || tag.startsWith("set-val-") || tag.startsWith("get-byob-val-") || tag.startsWith("set-byob-val-"))
				{
					String[] s = tag.split("-");
					
					return Integer.parseInt(s[2]);
				}
				else
				{
					return getOldSnippetID(document, element);
				}
			}
		}
		
		return -1;
	}
	
	/**
	 * Reads the actor XML's children: the "actor" element becomes the actor, with snippet ids
	 * remapped through snippetMap, and every other element becomes the sprite. Both are
	 * registered, then linked, and the actor's event snippet id is set to -1.
	 */
	private static AbstractResource initDownloadedActor(int actorID, int spriteID, File loc, HashMap<Integer, Integer> snippetMap)
	{
		Resource r = null;
		Resource s = null;

		 try
		 {
			Document doc = FileHelper.readXMLFromFile(loc);
			Element e = doc.getDocumentElement();
			NodeList fieldList = e.getChildNodes();

			for(int j = 0; j < fieldList.getLength(); j++)
			{
				if(fieldList.item(j) instanceof Element)
				{
					Element field = (Element) fieldList.item(j);
					String elementName = field.getAttribute("name");
					String type = field.getTagName();
					
					if(field.getTagName().equals("actor"))
					{
						log.debug("Initializing... " + actorID + " : " + elementName);
						r = IOHelper.read(Reference.createReference(actorID), type, elementName, field, snippetMap);
						Game.getGame().getResources().addResource(r);
					}
					else
					{
						log.debug("Initializing... " + spriteID + " : " + elementName);
						s = IOHelper.read(Reference.createReference(spriteID), type, elementName, field);
						Game.getGame().getResources().addResource(s);
					}						
				}
			}
			
			//link up stuff
			((IActorType) r).setSprite((EditableSprite) s);
			((IActorType) r).setEventSnippetID(-1);

			return r;
		}
		catch (IOException e)
		{
			log.error(e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * Runs after a downloaded resource has been opened. It deletes the asset copies made during
	 * installation and marks the affected resources with markAsMustWrite.
	 */
	private static final class DownloadCallback extends AppCallback
	{
		private final AbstractResource r;
		private final ArrayList<File> toDelete;
		
		public DownloadCallback(AbstractResource r, App app, ArrayList<File> toDelete)
		{
			super(app);
			this.r = r;
			this.toDelete = toDelete;
		}
		
		/**
		 * The status argument is ignored. .ttf and .otf copies are kept because the font copies
		 * were made under their own file names rather than the new id.
		 */
		public void callWhenDone(boolean status)
		{
			for(File f : toDelete)
			{
				if(!f.getName().endsWith(".ttf") && !f.getName().endsWith(".otf"))
				{
					log.debug("Deleting after download: " + f);
					FileHelper.delete(f);
				}
			}
			
			if(r instanceof EditableBackground)
			{
				EditableBackground back = (EditableBackground) r;
				back.markAsMustWrite();
			}
			if(r instanceof EditableTileset)
			{
				EditableTileset tile = (EditableTileset) r;
				tile.markAsMustWrite();
			}
			// For actors, the mark goes on their sprite, whose frames were copied under the sprite
			// id.
			if(r instanceof IActorType)
			{
				((IActorType) r).getSprite().markAsMustWrite();
			}
			if(r instanceof EditableSprite)
			{
				EditableSprite s = (EditableSprite) r;
				s.markAsMustWrite();
			}
			if (r instanceof ISoundClip)
			{
				((ISoundClip) r).markAsMustWrite();
			}
		}
	}
}
