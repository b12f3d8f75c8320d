/*
 * Uploads the compiled game file and its logo as a multipart POST. The constructor does all
 * preparation on the calling thread. It checks a size limit, runs an ownership check that decides
 * between replacing the online game and uploading as new, asks about work in progress, writes a
 * default logo when none exists, and builds the request with a progress-counting entity tied to
 * the upload dialog. doInBackground sends the prepared post and sets succeeded only on a 2xx
 * status. done reads the body and releases the connection. On success it parses the body as the
 * game id and stores it in the game and in game.xml.
 */
package callera.sw.app.tasks;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;

import javax.swing.SwingUtilities;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.app.PublishFinishDialog;
import callera.sw.app.TaskManager;
import callera.sw.prefs.ProxyPage;
import callera.sw.util.FileHelper;
import callera.sw.util.Loader;
import callera.sw.util.Locations;
import callera.sw.util.UI;
import callera.sw.util.dg.MessageDialog;
import callera.sw.util.gfx.ImageUtil;
import callera.sw.util.net.UploadDialog;
import callera.thirdparty.misc.net.CountingMultipartRequestEntity;
import callera.thirdparty.pulpcore.net.Upload;

public final class PublishTask extends CalleraWorker
{	
	private static final Logger log = Logger.getLogger(PublishTask.class);
	
	/**
	 * Shared by the constructor, which configures the proxy and timeouts, doInBackground, which
	 * executes the post, and done, which reads and releases it.
	 */
	private final HttpClient client = new HttpClient();
	private final PostMethod filePost = new PostMethod("https://www.gamehost.example/game/swPublishGame/");
	private final UploadDialog dg;
	
	/**
	 * Written only in doInBackground after a 2xx status and read in done, which has no other way
	 * to tell success from failure.
	 */
	private boolean succeeded = false;
	
	public PublishTask(File swf) 
	{
		dg = new UploadDialog(lang.get("msg.publishing"));
		
		ProxyPage.configureToUseProxy(client); 		
		
		try
		{
            SW.get().getApp().getTaskManager().showProgress(lang.get("msg.publishing"));
			
			boolean reupload = false;

			Game game = Game.getGame();
			
			String logoLoc = Locations.getGameLocation(game) + "logo.png";
			
			// Counts the logo and swf sizes in bytes plus 1024. File.length gives 0 for a missing
			// logo. Example: a 16777216-byte swf with no logo gives 16778240 bytes, which is 16385
			// KB. That exceeds the 16384 KB limit, so the upload is refused.
			long totalSize = 1024 + new File(logoLoc).length() + swf.length();
			
			if((totalSize / 1024) > 16384L)
			{
		        log.error("File size too large.");     
		        MessageDialog.showErrorDialog(lang.get("publish.filesize"), lang.get("msg.publishing"));
		        // Returning here leaves filePost without a request entity, which doInBackground
		        // checks before sending.
		        return;
			}
			
			try
            {
            	log.info("Republish game with ID: " + Game.getGame().getGameID() + "\n" + "https://www.gamehost.example/game/swCheckOwner/");
            	
                Upload u = new Upload(new URL("https://www.gamehost.example/game/swCheckOwner/"));
                u.addField("gameID", String.valueOf(Game.getGame().getGameID()));
                u.addField("username", Session.instance().getUsername());
                u.addField("password", Session.instance().getPassword());
                
                u.sendNow();
                
                String s = u.getResponse();
                
                log.info("Reupload Check Status: " + s);
                
                // The body is read as a status number. "403" clears the game id in memory and in
                // game.xml. "200" asks whether to replace the online game or upload as new. An
                // empty body or any other number means a new upload, and a non-numeric body throws
                // NumberFormatException, handled below.
                if(!s.isEmpty())
                {
                	if(Integer.parseInt(s) == 403)
                	{
                		Game.getGame().setGameID(-1);
                		
                		File gameXML = new File(Locations.getCurrentGameLocation() + "game.xml");
                		
                		Document doc = FileHelper.readXMLFromFile(gameXML);  			
                		Element el = doc.getDocumentElement();
                		el.setAttribute("gameid", "-1");
                		el.setAttribute("onlineID", "-1");                		
                		FileHelper.writeXMLToFile(doc, gameXML);
                	}
                	
                	else if(Integer.parseInt(s) == 200)
                	{
                		TaskManager.preShowDialog();
                		
                		UI.Choice result = UI.showYesNoPrompt
                        (
                        	lang.get("globals.replace.game.publish", Game.getGame().getName()),
                        	lang.get("globals.replace.game.forge.i"),
                        	lang.get("globals.replace"),
                        	lang.get("globals.forge.uploadasnew")
                        );

                		TaskManager.postShowDialog();
                		
                        if(result == UI.Choice.YES)
                        {
                        	reupload = true;
                        }	
                	}
                }
            }
            
            catch(IOException | NumberFormatException ioe)
            {
                log.error(ioe.getMessage(), ioe);
                MessageDialog.showErrorDialog("", lang.get("publish.fail"));
                return;
            }            
			
			int workInProgress = 0;
			
			// The work-in-progress prompt appears only for new uploads. A replacement, or any
			// answer other than yes or no, sends wip 0.
			if(!reupload)
			{				
		        UI.Choice result = UI.showYesNoPrompt
		        (
		        	lang.get("publish.wip.title"),
		        	lang.get("publish.wip.desc"),
		        	lang.get("globals.yes"),
		        	lang.get("globals.no")
		        );
		        
		        if(result == UI.Choice.NO)
		        {
		        	workInProgress = 0;
		        }
		        
		        else if(result == UI.Choice.YES)
		        {
		        	workInProgress = 1;
		        }
			}			
			
			if(!new File(logoLoc).exists())
			{
				// A missing logo is created from the bundled default icon, so the logo FilePart
				// below always has a file to send.
				Image img = Loader.loadIcon("res/dialogs/game/icon_default.png").getImage();
				
				BufferedImage bi = ImageUtil.getBufferedImage(img);			
				FileHelper.writeToPNG(logoLoc, bi);	
				
			}
				
			
	        Part[] parts = new Part[]
        	{
        		new StringPart("username", Session.instance().getUsername()),
        		new StringPart("password", Session.instance().getPassword()),
        		new StringPart("gameID", String.valueOf(reupload ? game.getGameID() : -1)),        		
        		new StringPart("gameName", game.getName()),
        		new StringPart("description", game.getDescription()),
        		new StringPart("width", String.valueOf(game.getWebScaledWidth())),
        		new StringPart("height", String.valueOf(game.getWebScaledHeight())),
        		new StringPart("scale", game.webScale.toString()),
        		new StringPart("wip", String.valueOf(workInProgress)),
        		new FilePart("swf", swf),
        		new FilePart("logo", new File(logoLoc))
        	};
            
            // The cast applies before the division, so the dialog gets the size in KB. The value
            // is an int well within range, since anything above 16384 KB has already returned.
            dg.setTotalSize((int) totalSize / 1024);
            dg.updateFile(game.getName());
            
          	MultipartRequestEntity mPost = new MultipartRequestEntity(parts, filePost.getParams());            
          	// The wrapping entity reports bytes written to dg, which drives the upload progress
          	// display.
          	filePost.setRequestEntity(new CountingMultipartRequestEntity(mPost, dg));        	
        	
        	// Both the connection timeout and the socket read timeout are 30000 ms, so a silent
        	// server fails the upload after 30 seconds instead of hanging.
        	client.getHttpConnectionManager().getParams().setConnectionTimeout(30000);    
        	client.getHttpConnectionManager().getParams().setSoTimeout(30000);
        	
		}
		
		catch (IOException ex)
		{              
			log.error("Could not connect to Callera server", ex);
			MessageDialog.showErrorDialog("", lang.get("publish.fail"));
		}		
	}
  
	public Integer doInBackground()
	{	
        if(filePost.getRequestEntity() == null) return 1; // the constructor stopped before the post was ready
        SW.get().getApp().getTaskManager().showProgress(lang.get("msg.publishing"));
		
		try
		{	
		    dg.setVisible(true);
            
            try 
            {
    			// Waits until the event thread has repainted the dialog, then pauses briefly, so
    			// the dialog is drawn before executeMethod blocks this thread.
    			javax.swing.SwingUtilities.invokeAndWait(new Runnable()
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
          	// Blocks until the response arrives. An IOException or a status outside 2xx stops
          	// succeeded from being set.
          	int status = client.executeMethod(filePost);
          	// HttpStatus.SC_OK is 200 and SC_MULTIPLE_CHOICES is 300. For example, 201 counts as
          	// success, while 302 or 500 shows the error and returns 1.
          	if(status < HttpStatus.SC_OK || status >= HttpStatus.SC_MULTIPLE_CHOICES)
          	{
          		log.error("Publish failed with status " + status);
          		MessageDialog.showErrorDialog("", lang.get("publish.fail"));
          		return 1;
          	}
		}
	
		catch(IOException ex)
		{
	        log.error("Could not connect to Callera server", ex);
	        MessageDialog.showErrorDialog("", lang.get("publish.fail"));
	        
	        return 1;
		}		
		
		succeeded = true;
		return 0;
	}
	
	public void done()
	{
		super.done();
		
		// done runs after both success and failure, so the status line is logged either way.
		log.debug("Status Line: " + filePost.getStatusLine());
		
		String response = null;
		
		dg.setVisible(false);
		
		try
		{
			// The body must be read before releaseConnection below. null remains only if reading
			// fails.
			response = filePost.getResponseBodyAsString();
		}
		
		catch(IOException ioe)
		{
			log.error(ioe.getMessage(), ioe);
		}
		
		// Called on every path, including failed uploads, so the connection is freed even when no
		// id is stored.
		filePost.releaseConnection();
		
		if(succeeded)
		{
	    	log.debug("Response: " + response);
			
			int gameID = 0;
			
			try 
			{
				// The body must be a plain integer. For example, "4521" becomes game id 4521. A
				// null or non-numeric body throws NumberFormatException and shows the failure
				// dialog. Only the gameid attribute is rewritten here, and onlineID is left as it
				// is.
				gameID = Integer.parseInt(response);
				Game.getGame().setGameID(gameID);
				
		    	TaskManager.preShowDialog();	    	
		    	new PublishFinishDialog();
		    	TaskManager.postShowDialog();
				
				File gameXML = new File(Locations.getCurrentGameLocation() + "game.xml");
				Document doc = FileHelper.readXMLFromFile(gameXML);
				Element el = doc.getDocumentElement();
				el.setAttribute("gameid", String.valueOf(gameID));
				FileHelper.writeXMLToFile(doc, gameXML);
			} 
			
			catch (IOException | NumberFormatException e) 
			{
				log.error(e.getMessage(), e);
				MessageDialog.showErrorDialog(lang.get("publish.fail"), lang.get("publish.fail.desc"));
				return;
			}		      
		}
			
		super.done();
	}
}
