/*
 * Publishes the current game or kit, or one resource, to an online server by preparing everything
 * in the constructor and sending it later. The constructor may ask the server whether the user
 * owns an existing upload and offer to replace it. It then shows a license dialog and posts
 * metadata to get a resource ID. Next it writes XML, HTML preview files, a thumbnail and a ZIP
 * into the forge directory and builds the multipart POST in filePost. doInBackground only sends
 * that POST, and done reads the reply, marks the resource shared and opens its online page. The
 * aborted, succeeded and transferringFile flags carry the constructor's outcome to both later
 * methods.
 */
package callera.sw.app.tasks;

import de.schlichtherle.io.ArchiveException;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import callera.core.api.Reference;
import callera.core.engine.actor.IActorType;
import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.IVariable;
import callera.core.engine.snippet.SnippetInstance;
import callera.core.engine.sound.ISoundClip;
import callera.core.lib.AbstractResource;
import callera.core.lib.Game;
import callera.core.lib.Pack;
import callera.core.lib.Resource;
import callera.core.lib.io.IOHelper;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.app.TaskManager;
import callera.sw.app.forge.HomePageListModel;
import callera.sw.app.forge.LicenseDialog;
import callera.sw.data.CustomBlock;
import callera.sw.data.EditableAnimation;
import callera.sw.data.EditableBackground;
import callera.sw.data.EditableFont;
import callera.sw.data.EditableSprite;
import callera.sw.data.EditableTile;
import callera.sw.data.EditableTileset;
import callera.sw.io.write.GameFileWriter;
import callera.sw.io.write.resource.CustomBlockWriter;
import callera.sw.io.write.resource.SnippetsWriter;
import callera.sw.io.write.resource.TilesetWriter;
import callera.sw.prefs.ProxyPage;
import callera.sw.util.Addresses;
import callera.sw.util.FileHelper;
import callera.sw.util.Loader;
import callera.sw.util.Locations;
import callera.sw.util.UI;
import callera.sw.util.dg.MessageDialog;
import callera.sw.util.gfx.ImageUtil;
import callera.sw.util.net.UploadDialog;
import callera.thirdparty.misc.net.CountingMultipartRequestEntity;
import callera.thirdparty.pulpcore.assettools.ConvertFontTask;
import callera.thirdparty.pulpcore.net.Upload;

/**
 * The constructor must run to completion before doInBackground, which only executes the filePost
 * built here; if transferringFile is set nothing is sent and only getFileToTransfer is filled in.
 */
@SuppressWarnings ("deprecation")
public final class ShareTask extends CalleraWorker
{
	private static final Logger log = Logger.getLogger(ShareTask.class);
    // Limit in kilobytes: 16 * 1024 = 16384 KB, compared in finishSharingGame against
    // totalSize/1024, so a game upload whose estimate passes 16384 KB (about 16 MB) is refused.
    public static final int MAX_FILE_SIZE = 16 * 1024;

	private final HttpClient client;
	// Built by the constructor or finishSharingGame, executed in doInBackground, then read and
	// released in done.
	private PostMethod filePost;
	private final UploadDialog dg;
	// Set only after the server answers with a 2xx status; done shows the success dialog and
	// updates r only when this is true.
	private boolean succeeded;
	// Set on any cancel or preparation failure; doInBackground and done then skip all network work
	// and the task returns 1.
	private boolean aborted;
	
	private AbstractResource r;
	// Stays -1 until an ID is known: the passed ID on the SWF-only path, the existing online ID on
	// a re-upload, or the number the publish request returns.
	private int onlineID;
	private boolean hidden;
	
	// When true no publish request or upload is made; the local ID stands in as the resource ID
	// and the ZIP is exposed through fileToTransfer.
	private boolean transferringFile;
	private File fileToTransfer;
	
	public int getOnlineID()
	{
		return onlineID;
	}
	
	public File getFileToTransfer()
	{
		return fileToTransfer;
	}
	
	// With r null and justSWF false this shares the current game with no dependencies; with
	// justSWF true it takes the SWF-only path for the given ID.
	public ShareTask(int onlineID, boolean justSWF)
	{
		this(null, false, null, null, null, onlineID, justSWF, false);
	}
	
	// dependencies maps an actor's snippet keys to the keys they get in the shared copy;
	// resourceIDList and snippetIDList become the comma-separated depends field and, for a Pack,
	// its new contents.
	public ShareTask
	(
		AbstractResource r, boolean hidden,
		HashMap<Integer, Integer> dependencies,
		int[] resourceIDList, int[] snippetIDList,
		int onlineID, boolean justSWF, boolean transferringFile
	)
	{
		// Starts at -1 so any early exit leaves no ID behind.
		this.onlineID = -1;
		client = new HttpClient();
		dg = new UploadDialog(lang.get("msg.sharing"));
		
		// The proxy is configured before any request so both the form requests and the final
		// upload use it.
		ProxyPage.configureToUseProxy(client);

		this.transferringFile = transferringFile;
		
		// SWF-only path: uploads just the Flash SWF to an existing ID and returns, skipping the
		// ownership check, license dialog and metadata request.
		if (justSWF && !transferringFile)
		{
			this.onlineID = onlineID;
			try
			{
				filePost = new PostMethod("https://www.forge-site.example/forge/publisher/upload/");
	
				String swfLoc = Locations.getFlashSWFLocation();
				
				Part[] parts = new Part[4];
				parts[0] = new StringPart("resourceID", String.valueOf(onlineID));
				parts[1] = new StringPart("username", Session.instance().getUsername());
				parts[2] = new StringPart("password", Session.instance().getPassword());
				parts[3] = new FilePart("swf", new File(swfLoc));
	
				// Estimate in bytes: 1024 for the string parts plus the SWF length; a
				// 2,048,000-byte SWF gives (1024 + 2048000) / 1024 = 2001 KB for the dialog.
				long totalSize = 1024 + new File(swfLoc).length();
				
				dg.setTotalSize((int)(totalSize/1024));
				dg.updateFile("");
				
				MultipartRequestEntity mPost = new MultipartRequestEntity(parts, filePost.getParams());
				// The request entity is wrapped together with the upload dialog, whose total size
				// was set in kilobytes just above.
				filePost.setRequestEntity(new CountingMultipartRequestEntity(mPost, dg));
	
				client.getHttpConnectionManager().getParams().setConnectionTimeout(Session.instance().getTimeout());
			}
			
			catch(IOException e)
			{
				log.error(e.getMessage(), e);
				aborted = true;
			}
			
			// Returning here leaves r null and hidden false, so done names the current game and
			// opens the page for the passed onlineID.
			return;
		}
		
		boolean reupload = false;
		
		// A resource that already has an online ID is checked for ownership first, except when
		// only transferring a file.
		if(r != null && r.getOnlineID() > -1 && !transferringFile)
		{
			try
			{
		        Upload u = Addresses.createForgeRequest("http://www.forge-site.example/forge/resources/checkownership/");
		        u.addField("resourceID", String.valueOf(r.getOnlineID()));
		        u.sendNow();
		        String s = u.getResponse();
		        log.debug("Reupload Status: " + s);
		        
		        // The reply body must parse as an integer; anything else throws
		        // NumberFormatException, which is caught below and leaves reupload false, so the
		        // share continues as a new upload.
		        if(Integer.parseInt(s) == 200) //only the original uploader can re-upload
		        {
					// The prompt is modal, so it is bracketed by preShowDialog and postShowDialog.
					TaskManager.preShowDialog();
		            UI.Choice result = UI.showYesNoPrompt(lang.get("globals.replace.game.forge", new String[] {r.getName()}), lang.get("globals.replace.game.forge.i"), lang.get("globals.replace"), lang.get("globals.forge.uploadasnew"));
					TaskManager.postShowDialog();
		
					// YES soft-deletes the old entry with partial=true and marks this as a
					// re-upload that keeps the existing ID; NO falls through and publishes as a
					// new resource.
					if(result == UI.Choice.YES)
					{
			        	reupload = true;
			        	
			        	log.debug("Soft Delete resource.");
			        	
				        u = Addresses.createForgeRequest("http://www.forge-site.example/forge/resources/delete/");
				        u.addField("partial", "true");
				        u.addField("resourceID", String.valueOf(r.getOnlineID()));
				        u.sendNow();
						s = u.getResponse();
						log.debug("Soft Delete Status: " + s);
					}
		        }
			}
			catch(IOException | NumberFormatException e)
			{
				log.error(e.getMessage(), e);
			}
		}
		
		else if(r == null && Game.getGame().getOnlineID() > 0)
		{
			try
			{
				log.info("Reupload game with ID: " + Game.getGame().getOnlineID());
				
		        Upload u = Addresses.createForgeRequest("http://www.forge-site.example/forge/resources/checkownership/");
		        u.addField("resourceID", String.valueOf(Game.getGame().getOnlineID()));
		        u.sendNow();
		        String s = u.getResponse();
		        log.debug("Reupload Status: " + s);

		        if(Integer.parseInt(s) == 200) //only the original uploader can re-upload
		        {
		            TaskManager.preShowDialog();
		            UI.Choice result = UI.showYesNoPrompt(lang.get("globals.replace.game.forge", new String[] {Game.getGame().getName()}), lang.get("globals.replace.game.forge.i"), lang.get("globals.replace"), lang.get("globals.forge.uploadasnew"));
		            TaskManager.postShowDialog();

		            if(result == UI.Choice.YES)
		            {
		                reupload = true;

		                log.debug("Soft Delete resource.");

		                u = Addresses.createForgeRequest("http://www.forge-site.example/forge/resources/delete/");
		                u.addField("partial", "true");
		                u.addField("resourceID", String.valueOf(Game.getGame().getOnlineID()));
		                u.sendNow();
		                s = u.getResponse();
		                log.debug("Soft Delete Status: " + s);
		            }
				}		
			}
			catch(IOException | NumberFormatException e)
			{
				log.error(e.getMessage(), e);
			}
		}
		
		// r and hidden are stored only after the ownership checks, since the SWF path returns
		// earlier and never sets them.
		this.r = r;
		this.hidden = hidden;
		
		int license = 0;
		
		// Only new, visible uploads ask for a license; re-uploads and hidden uploads send license
		// 0.
		if(!reupload && !hidden)
		{
			TaskManager.preShowDialog();
			LicenseDialog cd = new LicenseDialog(SW.get());
			TaskManager.postShowDialog();
			
			// Cancelling aborts before any publish request, so the server gets no new entry.
			if(cd.canceled())
			{
				aborted = true;
				SW.get().getApp().getTaskManager().hideProgress();
				return;
			}
			
			license = cd.getChoice();
		}
		
		String title = "";
		String desc = "";
		String type = "";
		// Snippet IDs come first, then resource IDs, all comma-separated; snippets {4, 7} and
		// resources {12} give "4,7,12". The comma at 292 is added only when snippet IDs were
		// written.
		StringBuilder dependson = new StringBuilder();
		String isHidden = "f";
		
		if(r == null) //Game or Kit
		{
			title = Game.getGame().getName();
			desc = Game.getGame().getDescription();
			
			if(Game.getGame().isKit())
				type = HomePageListModel.Type.KIT.toString().toLowerCase(Locale.ENGLISH);
			else
				type = HomePageListModel.Type.GAME.toString().toLowerCase(Locale.ENGLISH);
		}
		
		else
		{
			title = r.getName();
			desc = r.getDescription();
			
			if(snippetIDList != null)
			{
				for(int i = 0; i < snippetIDList.length; ++i)
				{
					dependson.append(snippetIDList[i]);
						
					if(i < snippetIDList.length - 1)
						dependson.append(",");
				}
			}
			
			if(resourceIDList != null && resourceIDList.length > 0)
			{
				if(dependson.length() > 0)
					dependson.append(",");
				
				for(int i = 0; i < resourceIDList.length; ++i)
				{
					dependson.append(resourceIDList[i]);
						
					if(i < resourceIDList.length - 1)
						dependson.append(",");
				}
			}
			
			if(hidden)
				isHidden = "t";
			
			// The first matching instanceof decides the type, so this order matters for an object
			// that matches several; anything unmatched is sent as a snippet.
			if(r instanceof ISoundClip)
				type = HomePageListModel.Type.SOUND.toString().toLowerCase(Locale.ENGLISH);
			
			else if(r instanceof EditableTileset)
				type = HomePageListModel.Type.TILESET.toString().toLowerCase(Locale.ENGLISH);
			
			else if(r instanceof EditableBackground)
				type = HomePageListModel.Type.BACKGROUND.toString().toLowerCase(Locale.ENGLISH);
			
			else if(r instanceof EditableFont)
				type = HomePageListModel.Type.FONT.toString().toLowerCase(Locale.ENGLISH);
			
			else if(r instanceof IActorType)
				type = HomePageListModel.Type.ACTOR.toString().toLowerCase(Locale.ENGLISH);
			
			else if(r instanceof Pack)
				type = HomePageListModel.Type.PACK.toString().toLowerCase(Locale.ENGLISH);
			
			else
				type = HomePageListModel.Type.SNIPPET.toString().toLowerCase(Locale.ENGLISH);
		}
		
		try
		{
			log.info("Sharing: " + title);
	
			String metadata = "";
			
			// Only snippets send metadata, naming whether they attach to actors or scenes; all
			// other types send an empty string.
			if(r instanceof ISnippet)
			{
				metadata = ((ISnippet) r).isActor() ? "actor" : "scene";
			}
			
		    Upload u = Addresses.createForgeRequest("http://www.forge-site.example/forge/publisher/publish/");
		    u.addField("title", title);
		    u.addField("description", desc);
		    u.addField("type", type);
		    u.addField("depends", dependson.toString());
		    u.addField("hidden", isHidden);
		    u.addField("metadata", metadata);
		    u.addField("license", String.valueOf(license));
		    
		    // A re-upload names the existing ID and sets update=true.
		    if(reupload)
		    {
		    	if(r != null)
		    		u.addField("resourceID", String.valueOf(r.getOnlineID()));
		    	else
		    		u.addField("resourceID", String.valueOf(Game.getGame().getOnlineID()));
		    	
		    	u.addField("update", "true");
		    }
		    
		    String s = "";
		    
		    // When transferring, no request is sent and the resource's local ID is used as the
		    // response, so r must be non-null on that path.
		    if(!transferringFile)
		    {
		    	u.sendNow();
	            s = u.getResponse();
	            log.debug("Response: " + s);
		    }
		    
		    else
		    {
		    	s = "" + r.getID();
		    }
		    
	    	// A re-upload keeps its known online ID; otherwise the publish response must be an
	    	// integer, or NumberFormatException aborts the whole share below.
	    	int resourceID = -1;
	    	
		    if(reupload)
		    {
		    	if(r != null)
		    		resourceID = r.getOnlineID();
		    	else
		    		resourceID = Game.getGame().getOnlineID();
		    }
		    
		    else
		    	resourceID = Integer.parseInt(s);
		    
		    this.onlineID = resourceID;
		    
		    // The forge directory is emptied first because the ZIP at 708 archives every entry
		    // listed in it; leftovers from an earlier share would be packed too.
		    FileHelper.delete(new de.schlichtherle.io.File(Locations.getForgeDirectory()));
		    
		    String resourceName;
		    String resourceDesc;
		    
		    if(r == null)
		    {
		    	resourceName = Game.getGame().getName();
		    	resourceDesc = Game.getGame().getDescription();
		    }
		    
		    else
		    {
		    	resourceName = r.getName();
		    	resourceDesc = r.getDescription();
		    }
		    
		    String html = 
		    	"<font size=4 color=white>" + 
		    		"<b>" + resourceName + "</b>" + 
		    	"</font>" + 
		    	"<br><br>" +  
		    	resourceDesc + 
		    	"<br><br>";
		    html = "";
		    
		    // Each entry becomes a file part named by its key at upload time, so keys must be
		    // unique file names.
		    HashMap<String, de.schlichtherle.io.File> htmlFiles = new HashMap<String, de.schlichtherle.io.File>();

		    // Per-ID preview folder, for ID 53 this is the forge directory plus "53-html/".
		    String htmlFolderLoc = Locations.getForgeDirectory() + resourceID + "-html/";
		    new de.schlichtherle.io.File(htmlFolderLoc).mkdir();
		    
		    // Sounds get no preview; index.html is still written below, possibly empty.
		    if(!(r instanceof ISoundClip))
		    {
			    if(r instanceof EditableTileset)
			    {
			    	html += "<img src=" + Addresses.getForgeHTMLDirectory(resourceID) + "anim.png>";
	
				    String imgLoc = Locations.getForgeDirectory() + resourceID + "-html/" + "anim.png";
				    BufferedImage img = TilesetWriter.writeTilesetImage((EditableTileset) r, Game.Scale.X1);
				    ImageIO.write(img, "png", new de.schlichtherle.io.File(imgLoc));
				    htmlFiles.put("anim.png", new de.schlichtherle.io.File(imgLoc));
			    }
			    	
			    else if(r instanceof EditableBackground)
			    {
			    	html += "<img src=" + Addresses.getForgeHTMLDirectory(resourceID) + "anim.png>";
				    
				    String imgLoc = Locations.getForgeDirectory() + resourceID + "-html/" + "anim.png";
				    EditableAnimation sprite = ((EditableBackground) r).getAnimation();
				    BufferedImage img = (BufferedImage) sprite.getImage(0);
				    // Preview at half size in each dimension, so a 640x480 background becomes
				    // 320x240.
				    img = ImageUtil.downsize(img, img.getWidth()/2, img.getHeight()/2);
				    ImageIO.write(img, "png", new de.schlichtherle.io.File(imgLoc));
				    htmlFiles.put("anim.png", new de.schlichtherle.io.File(imgLoc));
			    }
			    
			    else if(r instanceof EditableFont)
			    {
			    	html += "<img src=" + Addresses.getForgeHTMLDirectory(resourceID) + "anim.png>";

				    String imgLoc = Locations.getForgeDirectory() + resourceID + "-html/" + "anim.png";
				    String pngLoc = Locations.getResourceLocation(Game.getGame(), r, ".png", false, false);
				    BufferedImage img = ImageUtil.readRasterImage(new de.schlichtherle.io.File(pngLoc));
				    ImageIO.write(img, "png", new de.schlichtherle.io.File(imgLoc));
				    htmlFiles.put("anim.png", new de.schlichtherle.io.File(imgLoc));
			    }
			    
			    else if(r instanceof IActorType)
			    {
				    html += "<img src=" + Addresses.getForgeHTMLDirectory(resourceID) + "anim.png>";
	
				    String imgLoc = Locations.getForgeDirectory() + resourceID + "-html/" + "anim.png";
				    EditableSprite sprite = ((IActorType) r).getSprite();
				    // Preview is the first frame of the sprite's default animation.
				    BufferedImage img = (BufferedImage) sprite.getAnimation(sprite.getDefaultAnimation()).getImage(0);
				    ImageIO.write(img, "png", new de.schlichtherle.io.File(imgLoc));
				    htmlFiles.put("anim.png", new de.schlichtherle.io.File(imgLoc));
				    
				    IActorType atype = (IActorType) r;
				    
				    if(!atype.getSnippets().isEmpty())
				    {
					    html += "<br><br>";
					    html += "<font size=4 color=white><b>" + lang.get("library.snippets") + "</b></font>";
					    html += "<br><br>";
					    html += "<table bgcolor=#888888 cellpadding=5 cellspacing=5 border=0>";
					    
					    // One table row per attached snippet, with its name and description.
					    for(SnippetInstance inst : atype.getSnippets().values())
					    {
						    html += "<tr><th align=right>";
						    html += inst.getSnippet().getName();
						    html += "</td><td>";
						    html += inst.getSnippet().getDescription();
						    html += "</td></tr>";
					    }
					    
					    html += "</table>";
				    }
			    }
			    
			    else if(r instanceof ISnippet)
			    {
				    html += "<br><br>";
				    html += "<font size=4 color=white><b>" + lang.get("sb.mode.vars") + "</b></font>";
				    html += "<br><br>";
				    html += "<table bgcolor=#888888 cellpadding=5 cellspacing=5 border=0>";
				    
			    	ISnippet snip = (ISnippet) r;
			    	
				    for(IVariable inst : snip.getVariables().values())
				    {
				    	// Hidden variables are left out of the published variable table.
				    	if(!inst.isHidden())
				    	{
						    html += "<tr><th align=right>";
						    html += inst.getDisplayName();
						    html += "</td><td>";
						    html += inst.getDescription();
						    html += "</td><td>";
						    html += inst.getType();
						    html += "</td></tr>";
						}
				    }
				    
				    html += "</table>";
			    }
			    
			    else if(r instanceof Pack)
			    {
			    	Pack p = (Pack) r;
			    	
			    	if(!p.getResourceList().isEmpty())
			    	{
					    html += "<br><br>";
					    html += "<font size=4 color=white><b>" + lang.get("library.resources.literal") + "</b></font>";
					    html += "<br><br>";
					    html += "<table bgcolor=#888888 cellpadding=5 cellspacing=5 border=0>";
					    
					    for(Integer i : p.getResourceList())
					    {
					    	// IDs that no longer resolve to a resource in the game are skipped
					    	// rather than listed.
					    	if(Game.getGame().getResource(i) == null)
					    		continue;
					    	
						    html += "<tr><th align=right>";
						    html += Game.getGame().getResource(i.intValue()).getName();
						    html += "</td><td>";
						    html += Game.getGame().getResource(i.intValue()).getClass().getSimpleName();
						    html += "</td><td>";
						    html += Game.getGame().getResource(i.intValue()).getDescription();
						    html += "</td></tr>";
					    }
					    
					    html += "</table>";
				    }
					
					if(!p.getSnippetList().isEmpty())
			    	{
					    html += "<br><br>";
					    html += "<font size=4 color=white><b>" + lang.get("library.snippets") + "</b></font>";
					    html += "<br><br>";
					    html += "<table bgcolor=#888888 cellpadding=5 cellspacing=5 border=0>";
					    
					    for(Integer i : p.getSnippetList())
					    {
					    	if(Game.getGame().getSnippetList().get(i) == null)
					    		continue;
					    	
						    html += "<tr><th align=right>";
						    html += ((ISnippet) Game.getGame().getSnippetList().get(i)).getName();
						    html += "</td><td>";
						    html += ((ISnippet) Game.getGame().getSnippetList().get(i)).getDescription();
						    html += "</td></tr>";
					    }
					    
					    html += "</table>";
				    }
			    }
		    }
		    
		    // index.html is always written and added to htmlFiles, so every upload carries at
		    // least one HTML part.
		    String htmlLoc = Locations.getForgeDirectory() + resourceID + "-html" + "/" + "index.html";
		    FileHelper.writeStringToFile(htmlLoc, html);
		    htmlFiles.put("index.html", new de.schlichtherle.io.File(htmlLoc));
		    
		    // Games and kits store the new ID in the Game and as an onlineID attribute on the root
		    // of game.xml, then finishSharingGame packs the whole game folder; the per-resource
		    // XML below is skipped.
		    if(r == null)
		    {
		      onlineID = resourceID;
		      log.debug("Setting onlineID for Kit/Game to " + onlineID);
		      Game.getGame().setOnlineID(onlineID);
		      
		      de.schlichtherle.io.File gameXML = new de.schlichtherle.io.File(Locations.getCurrentGameLocation() + "game.xml");
		      Document doc = FileHelper.readXMLFromFile(gameXML);
		      Element e = doc.getDocumentElement();
		      e.setAttribute("onlineID", String.valueOf(onlineID));
		      FileHelper.writeXMLToFile(doc, gameXML);
			  
		      String swfLoc = Locations.getFlashSWFLocation();
		      finishSharingGame(title, resourceID, htmlFiles, swfLoc);
		    	
		      return; //game-specific
		    }
		    
			Document document = FileHelper.newDocument();
			Element root;
			int originalID = r.getID();
			r.setID(resourceID);
			
			if(r instanceof IActorType)
			{
				IActorType actor = (IActorType) r;
				// The snippet remapping is applied to the object returned by copy().
				actor = (IActorType) actor.copy();
				
				//Reconfigure snippets
				if(dependencies != null)
				{
					// For each entry the instance under the old key is stored under the new key,
					// and the clear drops every instance not in the map; {3 -> 20} keeps only the
					// instance from key 3, now under 20. An old key that is absent stores null.
					HashMap<Integer, SnippetInstance> instances = new HashMap<Integer, SnippetInstance>();
					
					for(Map.Entry<Integer, Integer> i : dependencies.entrySet())
					{
						SnippetInstance inst = actor.getSnippets().get(i.getKey());
						instances.put(i.getValue(), inst);
					}
					
					actor.getSnippets().clear();
					actor.getSnippets().putAll(instances);
				}
				
				int originalSpriteID = actor.getSprite().getID();
				// The sprite is written with ID 1 and its original ID is passed to the writer,
				// then restored immediately after.
				actor.getSprite().setID(1);
				
				Element actorXML = IOHelper.write(document, Game.getGame(), actor, actor.getReferenceCopy(), IOHelper.WriteType.TO_SHARE, originalID);
				Element spriteXML = IOHelper.write(document, Game.getGame(), actor.getSprite(), actor.getSpriteReference(), IOHelper.WriteType.TO_SHARE, originalSpriteID);
				
				actor.getSprite().setID(originalSpriteID);
				
				root = document.createElement("root");
				root.appendChild(actorXML);
				root.appendChild(spriteXML);
			}
			
			else if(r instanceof ISnippet)
			{
				ISnippet snippet = (ISnippet) r;
				snippet = (ISnippet) snippet.copy();
				
				HashMap<Integer, CustomBlock> customBlocks = snippet.getCustomBlocks();
				Element customRoot = document.createElement("custom-blocks");
			    
				for (CustomBlock block : customBlocks.values()) 
				{
			    	int ID = block.getID();
			    	int originalSnipID = block.getParentSnippet().getID();
			    	// Each block's parent snippet briefly takes the online ID so the written block
			    	// points at the shared snippet, then gets its own ID back.
			    	block.getParentSnippet().setID(onlineID);
			    	
			    	customRoot.appendChild(CustomBlockWriter.writeBlock(document, Game.getGame(), block, Reference.createReference(ID), IOHelper.WriteType.TO_SHARE, ID));
			    
			    	block.getParentSnippet().setID(originalSnipID);
				}
			    
				// The snippet itself is written from the game by its original local ID.
				Element snippetRoot = SnippetsWriter.writeSnippet(originalID, Game.getGame(), document, false, null);
				
				root = document.createElement("snip-root");
				root.appendChild(snippetRoot);
				root.appendChild(customRoot);
				
				String ext;
				
				if(((ISnippet)r).isDesignMode())
					ext = ".design";
				
				else
					ext = ".hx";
				
				int snipID = originalID;
				
				// Removes the package prefix: "code.Foo" becomes "Foo"; for any other name the
				// first 8 characters (the length of "scripts.") are dropped, so "scripts.MyMove"
				// becomes "MyMove".
				int classNameLength = ((ISnippet) r).getClassname().length();
				int prefixLength = "scripts.".length();
				
				if(((ISnippet) r).getClassname().startsWith("code."))
					prefixLength = "code.".length();
				
				String classname = ((ISnippet) r).getClassname().substring(prefixLength, classNameLength);
				
				String loc = Locations.getGamePath(Game.getGame(), "snippets") + classname + ext;
				String loc2 = Locations.getForgeDirectory() + classname + ext;
		    	// The source file and the icon are copied into the forge directory so the ZIP
		    	// includes them; the icon is renamed from the local ID to the online ID, for
		    	// example 5.png to 53.png.
		    	FileUtils.copyFile(new de.schlichtherle.io.File(loc), new de.schlichtherle.io.File(loc2));
		    	
		    	loc = Locations.getGamePath(Game.getGame(), "snippets") + snipID + ".png";
				loc2 = Locations.getForgeDirectory() + onlineID + ".png";
		    	FileUtils.copyFile(new de.schlichtherle.io.File(loc), new de.schlichtherle.io.File(loc2));
			}
			
			else if(r instanceof Pack)
			{
				// The copy's contents are replaced by the given lists, so resourceIDList and
				// snippetIDList must be non-null for packs, since both loops iterate them
				// directly.
				Pack copy = (Pack) ((Pack) r).copy();
				
				copy.getResourceList().clear();
				copy.getSnippetList().clear();
				
				for(int i : resourceIDList)
				{
					copy.addResource(i);
				}
				
				for(int i : snippetIDList)
				{
					copy.addSnippet(i);
				}
				
				root = GameFileWriter.writePack((Pack) copy, document);				
			}
			
			else
			{
				root = IOHelper.write(document, Game.getGame(), (Resource) r, ((Resource) r).getReferenceCopy(), IOHelper.WriteType.TO_SHARE, originalID);
			}
			
			r.setID(originalID);
			document.appendChild(root);
			
			// The XML is written before the ZIP is built so that it is one of the archived
			// entries, along with the HTML folder and any copied snippet files.
			de.schlichtherle.io.File loc = new de.schlichtherle.io.File(Locations.getForgeDirectory() + resourceID + ".xml");
			FileHelper.writeXMLToFile(document, loc);
			
			String zipLoc = Locations.getForgeDirectory() + resourceID + ".zip";
		    FileHelper.createZIPFile(zipLoc, Locations.getForgeDirectory(), new de.schlichtherle.io.File(Locations.getForgeDirectory()).list(), false);
			
		    // The thumbnail is written after the ZIP exists, so it is not inside the archive and
		    // is uploaded as its own part.
		    String thumbLoc = Locations.getForgeDirectory() + "t" + resourceID + ".png";
		    BufferedImage thumbImg;
		    
		    if(r instanceof ISoundClip)
		    	thumbImg = ImageUtil.getBufferedImage(Loader.loadIcon("res/menu/file/new/sound-big.png").getImage());
		    
		    else if(r instanceof EditableFont)
		    {
		    	ConvertFontTask task;
		    	
		    	try
		    	{
			    	String src = Locations.getResourceLocation(Game.getGame(), r, ".fnt", false, false);
		    		task = new ConvertFontTask(src);
		    		thumbImg = ImageUtil.getBufferedImageNoFallback(task.getFontPreviewImage());
		    	}
		    	
		    	catch(IOException e)
		    	{
		    		log.warn(e.getMessage(), e);
					thumbImg = ImageUtil.getBufferedImage(Loader.loadIcon("res/menu/file/new/font-big.png").getImage());
		    	}
		    }
		    
		    else if(r instanceof Pack)
		    {
		    	Pack pack = (Pack) r;
		    	
		    	// A pack without an icon in memory tries its pack-<id>.png in the game folder and
		    	// keeps that icon on the pack; failing both, a bundled default is used.
		    	if(pack.getIcon() == null)
			    {
			    	de.schlichtherle.io.File file = new de.schlichtherle.io.File(Locations.getCurrentGameLocation() + "pack-" + pack.getID() + ".png");
			    	
			    	if(file.exists())
			    	{
			    		pack.setIcon(ImageUtil.readImage(file));
			    	}
			    }
			    
			    if(pack.getIcon() != null)
			    {
			    	thumbImg = ImageUtil.getBufferedImage(pack.getIcon());
			    }
			    
			    else
			    {				    
				    thumbImg = ImageUtil.getBufferedImage(Loader.loadIcon("res/libraries/forge/pack.png").getImage());		    
			    }
		    }
		    
		    else if(r instanceof EditableTileset)
		    {
		    	EditableTileset t = (EditableTileset) r;

		    	Image frame = null;
		    	
		    	// Tilesets under 2x2 frames use the first tile that has a current image. Larger
		    	// ones compose a 2x2 grid of tiles, with index = x + framesAcross * y, so with 8
		    	// frames across cell (1,1) reads tile 9. The break leaves the rest of that column
		    	// blank when tiles run out.
		    	if(t.getFramesAcross() < 2 || t.getFramesDown() < 2)
		    	{
			    	for(EditableTile tile : t.getTiles())
			    	{
			    		if(tile != null)
			    		{
			    			EditableAnimation anim = tile.getAnimation();
			    			
			    			if(anim != null)
			    			{
			    				Image img = anim.getCurrentImage();
			    				
			    				if(img != null)
			    				{
			    					frame = img;
			    					break;
			    				}
			    			}
			    		}
			    	}
		    	}
		    	
		    	else
		    	{
		    		int width = t.getTileWidth();
		    		int height = t.getTileHeight();
		    		BufferedImage dest = new BufferedImage(width * 2, height * 2, BufferedImage.TYPE_INT_ARGB);
		    		Graphics2D g = dest.createGraphics();
		    		
		    		ArrayList<EditableTile> tileList = t.getTiles();
		    		
		    		for(int x = 0; x < 2; ++x)
		    		{
		    			for(int y = 0; y < 2; ++y)
		    			{
		    				Image img = null;
		    				
		    				int index = x + (t.getFramesAcross() * y);
		    				
		    				if(index >= tileList.size())
		    					break;
		    				
		    				EditableTile tile = tileList.get(index);
		    				
		    				if(tile != null)
				    		{
		    					img = tile.getAnimation().getImage(0);
		    					g.drawImage(img, x * width, y * height, null);
				    		}
		    			}
		    		}
		    		
		    		g.dispose();
		    		
		    		frame = dest;
		    	}
		    	
		    	// If no tile supplied an image, a warning icon stands in.
		    	if(frame == null)
		    	{
		    		frame = Loader.loadIcon("res/global/warning.png").getImage();
		    	}
		    	
		    	thumbImg = ImageUtil.getBufferedImage(frame);
		    }
		    
		    else if(r instanceof EditableBackground)
		    {
		    	EditableBackground b = (EditableBackground) r;
		    	EditableAnimation a = b.getAnimation();
		    	Image img = null;
		    	
		    	img = a.getCurrentImage();
			    
		    	if(img == null)
				{
					img = Loader.loadIcon("res/global/warning.png").getImage();
				}
		    	
			    // Background thumbnails are always scaled to 120x90.
			    thumbImg = ImageUtil.getBufferedImage(ImageUtil.downsize(img, 120, 90));
		    }
		    
		    else if(r instanceof IActorType)
		    {
		    	IActorType a = (IActorType) r;
		    	EditableSprite sprite = a.getSprite();
		    	Image img = null;
		    	
		    	if(sprite != null)
		    	{
		    		int def = a.getSprite().getDefaultAnimation();
		    		EditableAnimation anim = a.getSprite().getAnimation(def);
		    		
		    		if(anim != null)
		    		{
		    			img = anim.getCurrentImage();
		    		}
		    	}
			    
		    	if(img == null)
				{
					img = Loader.loadIcon("res/global/warning.png").getImage();
				}
		    	
			    thumbImg = ImageUtil.getBufferedImage(img);
		    }
		    
		    else
		    {
		    	// The remaining case is a snippet, whose own icon becomes the thumbnail.
		    	ISnippet snip = (ISnippet) r;
		    	Image img = snip.getIcon();
			    thumbImg = ImageUtil.getBufferedImage(img);
		    }
		    
		    ImageIO.write(thumbImg, "png", new de.schlichtherle.io.File(thumbLoc));
			
			filePost = new PostMethod("https://www.forge-site.example/forge/publisher/upload/");

			// Five fixed parts (ID, user name, password, thumbnail, ZIP) plus one per HTML file,
			// each named by its map key.
			Part[] parts = new Part[5 + htmlFiles.size()];
			parts[0] = new StringPart("resourceID", String.valueOf(resourceID));
			parts[1] = new StringPart("username", Session.instance().getUsername());
			parts[2] = new StringPart("password", Session.instance().getPassword());
			parts[3] = new FilePart("thumbnail", new File(thumbLoc));
			parts[4] = new FilePart("zip", new File(zipLoc));
			
			int i = 5;		    
			int extraLength = 0;			//determines the total length of the extra files - temporary files added in the for-loop
			
			for(Map.Entry<String, de.schlichtherle.io.File> entry : htmlFiles.entrySet())
			{
				String fileName = entry.getKey();
				de.schlichtherle.io.File file = entry.getValue();
				
				parts[i] = new FilePart(fileName, file);
				extraLength += file.length();
				++i;
			}
			
			if(!transferringFile)
			{
				//add 1024 because of the string parts
				long totalSize = 1024 + extraLength + new File(thumbLoc).length() + new File(zipLoc).length();
									
				dg.setTotalSize((int)(totalSize/1024));
				dg.updateFile(r.getName());
				
				MultipartRequestEntity mPost = new MultipartRequestEntity(parts, filePost.getParams());
				filePost.setRequestEntity(new CountingMultipartRequestEntity(mPost, dg));
				
				client.getHttpConnectionManager().getParams().setConnectionTimeout(Session.instance().getTimeout());
			}
			
			else
			{
				// Nothing is uploaded; the caller gets the ZIP through getFileToTransfer.
				fileToTransfer = new File(zipLoc);
			}
		}
		
		catch (IOException | NumberFormatException ex)
		{
			log.error(ex.getMessage(), ex);
			aborted = true;
			SW.get().getApp().getTaskManager().hideProgress();
		}
	}
	
	// Finishes a game or kit share: zips the whole current game folder and takes logo.png as the
	// thumbnail, or a default icon. It adds the SWF when present, applies the size limit and
	// builds filePost.
	private void finishSharingGame(String title, int resourceID,
			HashMap<String, de.schlichtherle.io.File> htmlFiles, String swfLoc)
			throws ArchiveException, IOException, FileNotFoundException 
	{
		//finish selected game
		SW.get().getApp().getTaskManager().hideProgress();
		
		String zipLoc = Locations.getForgeDirectory() + resourceID + ".zip";
		FileHelper.archiveCopyAllTo(Locations.getCurrentGameLocation(), zipLoc);
		
		String thumbLoc = Locations.getForgeDirectory() + "t" + resourceID + ".png";			    
		
		if(new de.schlichtherle.io.File(Locations.getCurrentGameLocation() + "logo.png").exists())
		{
			FileUtils.copyFile(new de.schlichtherle.io.File(Locations.getCurrentGameLocation() + "logo.png"), 
							   new de.schlichtherle.io.File(thumbLoc));
		}
		
		else
		{
			BufferedImage thumbImg =  ImageUtil.getBufferedImage(Loader.loadIcon("res/dialogs/game/icon_default.png").getImage());
			ImageIO.write(thumbImg, "png", new de.schlichtherle.io.File(thumbLoc));
		}
		
		filePost = new PostMethod("https://www.forge-site.example/forge/publisher/upload/");

		// One extra slot is reserved when the SWF exists, and i starts after it so the HTML parts
		// fill the remaining slots.
		Part[] parts = new Part[5 + htmlFiles.size() + (new File(swfLoc).exists() ? 1 : 0)];
		parts[0] = new StringPart("resourceID", String.valueOf(resourceID));
		parts[1] = new StringPart("username", Session.instance().getUsername());
		parts[2] = new StringPart("password", Session.instance().getPassword());
		parts[3] = new FilePart("thumbnail", new File(thumbLoc));
		parts[4] = new FilePart("zip", new File(zipLoc));
		
		int i;
		
		if (new File(swfLoc).exists())
		{
			parts[5] = new FilePart("swf", new File(swfLoc));
			i = 6;
		}
		
		else
		{
			i = 5;
		}
		
		// Summed as an int, so it only holds totals that fit in int.
		int extraLength = 0; //determines the total length of the html files added in the loop
		
		for (Map.Entry<String, de.schlichtherle.io.File> entry : htmlFiles.entrySet())
		{
			String fileName = entry.getKey();
			de.schlichtherle.io.File file = entry.getValue();
			
			parts[i] = new FilePart(fileName, file);
			extraLength += file.length();
			++i;
		}
		
		//add 1024 because of the string parts
		long totalSize = 1024 + extraLength + new File(thumbLoc).length() + new File(zipLoc).length()
				+ (new File(swfLoc).exists() ? new File(swfLoc).length() : 0);
		
		dg.setTotalSize((int)totalSize/1024);
		dg.updateFile(title);
		
		// Estimates above 16384 KB abort with an error dialog; 17,000,000 bytes gives 16601 KB and
		// is refused before any upload.
		if(totalSize/1024 > MAX_FILE_SIZE)
		{
            log.error("File size too large");			
			MessageDialog.showErrorDialog(lang.get("publish.filesize"), lang.get("msg.publishing"));
			aborted = true;
			return;
		}

		MultipartRequestEntity mPost = new MultipartRequestEntity(parts, filePost.getParams());
		filePost.setRequestEntity(new CountingMultipartRequestEntity(mPost, dg));
		client.getHttpConnectionManager().getParams().setConnectionTimeout(Session.instance().getTimeout());
	}
	
	// Returns 0 when the upload gets a 2xx reply or when nothing needed sending, and 1 when
	// preparation aborted, the status is outside 200 to 299, or the connection fails.
	@Override
	public Integer doInBackground()
	{
		if(!transferringFile && !aborted)
		{
			SW.get().getApp().getTaskManager().showProgress(lang.get("msg.publishing"));
			
			try
			{			
				dg.setVisible(true);
				
	            try
	            {
	                // The dialog is repainted on the event thread and this thread pauses briefly,
	                // so the dialog is drawn before the blocking upload; interruptions are logged
	                // and the upload still proceeds.
	                SwingUtilities.invokeAndWait(new Runnable()
	                {
	                	public void run()
	                	{
	                		dg.repaint();
	                	}
	                });

	                Thread.yield();
	                Thread.sleep(100);
	            }

	            catch (InvocationTargetException e)
	            {
	                log.error(e.getMessage(), e);
	            }

	            catch (InterruptedException e)
	            {
	                log.error(e.getMessage(), e);
	            }
	            
				SW.get().getApp().getTaskManager().hideProgress();
				// Blocks until the server replies; SC_OK is 200 and SC_MULTIPLE_CHOICES is 300, so
				// only 2xx counts as success.
				int status = client.executeMethod(filePost);
				
				if(status < HttpStatus.SC_OK || status >= HttpStatus.SC_MULTIPLE_CHOICES)
				{
					log.error("Forge server returned status " + status);
					return 1;
				}
			}
			
			catch (IOException ex)
			{				
	            log.error("Could not connect to Forge server", ex);
				return 1;
			}
			
			succeeded = true;
		}
		
		return aborted ? 1 : 0;
	}
	
	@Override
	public void done() 
	{
		super.done();
		
		// Runs for every send that was attempted, failed or not, so the dialog is hidden and the
		// connection released either way.
		if(!transferringFile && !aborted)
		{
			dg.setVisible(false);
			
			log.debug("Status of Share: " + filePost.getStatusLine());
			
			// Stays "-1" when the body cannot be read, which only affects the logged response.
			String response = "-1";
			
			try
			{
				log.debug("Message of Share: " + filePost.getResponseBodyAsString());
				response = filePost.getResponseBodyAsString();
			}
			
			catch (IOException e)
			{
				log.error(e.getMessage(), e);
			}
			
			// Released after the body is read, since reading the body uses the connection.
			filePost.releaseConnection();
			
			if(succeeded)
			{
				// Hidden uploads finish silently, without the dialog, the shared mark or the page
				// switch.
				if(!hidden)
				{
					String name = "";
					
					if(r == null)
						name = Game.getGame().getName();
					else
						name = r.getName();
					
					MessageDialog.showGenericDialog(lang.get("share.finish.title"), lang.get("share.finish.msg", new String[] {name}));
		            log.debug("Response: " + response);
					
					//ensure marked as shared
		            //ensure forge center shows it is there

		            if(r != null)
		            {
			            // The online ID stored on r is the one assigned in the constructor, and
			            // cached icons for r are discarded after it is marked shared.
			            r.markAsShared(true);
			            r.setOnlineID(onlineID);
			            
			            // The page string is built from onlineID, so ID 53 opens the resource page
			            // for 53.
			            String str = String.format("forge://resource/%s/", onlineID);
			            SW.get().packIconCache.remove(r); //exclusive to packs
			            SW.get().packRenderedIconCache.remove(r); //exclusive to packs
			            SW.get().iconCache.remove(r);
			            SW.get().renderedIconCache.remove(r);
			            SW.get().getApp().showForgeCenter(false);
			            SW.get().getApp().getForgeCenter().switchToPage(str);
		            }
		            
		            else
		            {
			            String str = String.format("forge://resource/%s/", onlineID);
			            SW.get().getApp().showForgeCenter(false);
			            SW.get().getApp().getForgeCenter().switchToPage(str);
		            }
				}
			}
			
			super.done();
		}
	}
}
