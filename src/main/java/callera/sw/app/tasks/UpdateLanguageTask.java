/*
 * Runs as a background worker that refreshes the application's language files and then restarts
 * the app. It fetches two newline-separated lists, locales and modules, by HTTPS POST with the
 * session credentials. It then downloads every locale/module pair in turn, waits on each download,
 * writes the bytes into the updater's lang folder and copies them to the local ./lang folder.
 * Paths that would resolve outside either folder are skipped. Failing to fetch either list shows
 * an error dialog and aborts with an exception, while a failed single language file is only
 * logged.
 */
package callera.sw.app.tasks;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import callera.sw.Session;
import callera.sw.app.App;
import callera.sw.prefs.ProxyPage;
import callera.sw.util.Addresses;
import callera.sw.util.Locations;
import callera.sw.util.dg.MessageDialog;
import callera.thirdparty.pulpcore.net.Download;

public final class UpdateLanguageTask extends CalleraWorker
{
    //=================================================================
    // Static Fields
    //=================================================================
    private static final Logger log = Logger.getLogger(UpdateLanguageTask.class);

    // *****************************************************************
    // *****************************************************************
    
    @Override
	public Integer doInBackground()
    {
        // The value returned is a constant 0; the outcome shows through the dialog and restart
        // that follow, or through an exception thrown from the download steps.
        updateLanguages(this);
        return 0;
    }

    // ###################################################
    /**
     * Updates the languages of a version
     */
    // ###################################################
        
        private static void updateLanguages(CalleraWorker task)
        {
            task.setMessage(lang.get("update.download.lang"));
            // Passing true requests every locale in the downloaded list; false would limit the
            // update to English only.
            downloadLanguages(true);

            // The worker's display is hidden before the dialog, and App.restart is reached only
            // after the dialog call returns.
            task.hide();
            MessageDialog.showGenericDialog(lang.get("update.title"), lang.get("update.lang"));
            App.restart();
        }

    // ###################################################
    /**
     * Downloads a set of language from the website
     */
    // ###################################################
        
        private static void downloadLanguages(boolean all)
        {
            // Both lists come through downloadFileToString, which throws when a fetch fails, so no
            // directory or file is touched unless both lists arrive. With all set to false the
            // locale list is still fetched, but it is ignored.
            ArrayList<String> languages = readLanguages(all, downloadFileToString("http://downloads.example/language/locales.txt"));
            ArrayList<String> langFiles = readModules(downloadFileToString("http://downloads.example/language/modules.txt"));
            
            // mkdirs also creates missing parents and simply returns false when the folder already
            // exists.
            new File(Locations.getUpdaterLocation() + "lang").mkdirs();
            
            // These two roots bound every path built below from downloaded names.
            File updaterLangDir = new File(Locations.getUpdaterLocation() + "lang");
            File localLangDir = new File("./lang");
            
            for(String l : languages)
            {
                // Locale names come straight from the downloaded list, so a directory is created
                // only when isWithin confirms it resolves under the updater lang folder.
                File langDir = new File(Locations.getUpdaterLocation() + "lang/" + l);
                
                if(isWithin(updaterLangDir, langDir))
                {
                    langDir.mkdirs();
                }
            }
            
            // Downloads run one after another, one per locale/module pair; for example 3 locales
            // and 5 modules give 15 downloads. Inside this loop lang is the locale code.
            for(String lang : languages)
            {
                for(String f : langFiles)
                {
                    log.debug("Downloading... " + Addresses.getLangFileURL(lang,f));
                    
                    // Here the credentials travel in the query string, unlike fetchSecuredFile,
                    // which posts them as multipart fields.
                    Download d = Download.startDownload(Addresses.getLangFileURL(lang,f)+getAuthenticationSuffix());
                    
                    // Wait until the download has either completed (2) or failed (4)
                    while(d.getState() != 2 && d.getState() != 4)
                    {
                        try
                        {
                            // The state is polled every 50 ms. An interrupt aborts the whole
                            // update rather than only this file.
                            Thread.sleep(50);
                        }
                        
                        catch(InterruptedException e)
                        {
                            log.error(e.getMessage(), e);
                            // Restoring the interrupt flag lets code further up the stack still
                            // see the interruption after the exception.
                            Thread.currentThread().interrupt();
                            throw new IllegalStateException("Interrupted while downloading " + f, e);
                        }
                        
                        Thread.yield();
                    }
                    
                    // A failed file is skipped, so one module missing for one locale does not stop
                    // the rest.
                    if(d.getState() == 4)
                    {
                        log.warn("Download failed (or file missing): " + f);
                        continue;
                    }
                    
                    // Both paths are checked again here because the module name f also comes from
                    // the downloaded list and may contain path separators.
                    File src = new File(Locations.getUpdaterLocation() + "lang/" + lang + "/" + f + ".lang");
                    File dest = new File("./lang/" + lang + "/" + f + ".lang");
                    
                    if(!isWithin(updaterLangDir, src) || !isWithin(localLangDir, dest))
                    {
                        log.warn("Skipping language file outside of the lang folder: " + lang + "/" + f);
                        continue;
                    }
                   
                    try
                    {
                    	// The updater copy is written first and then copied to ./lang. An
                    	// IOException in either step skips only this file.
                    	FileUtils.writeByteArrayToFile(src, d.getData());
                    	FileUtils.copyFile(src, dest);
                    }
                    
                    catch(IOException e)
                    {
                    	log.warn("Error in writing out " + src + "\nMay be a language that is not officially supported.", e);
                    }
                }
            }
        }

        /**
         * Compares canonical paths, so ".." segments are resolved first. Appending the separator
         * rejects the base itself and any sibling sharing its prefix: with base /u/lang,
         * /u/lang/en passes, while /u/langx/en and /u/lang fail. A path that cannot be
         * canonicalised counts as outside.
         */
        private static boolean isWithin(File base, File file)
        {
            try
            {
                String basePath = base.getCanonicalPath();
                return file.getCanonicalPath().startsWith(basePath + File.separator);
            }
            
            catch(IOException e)
            {
                return false;
            }
        }

    // ###################################################
    /**
     * Downloads a URL to a string
     */
    // ###################################################
        
        private static String downloadFileToString(String url)
        {
            // A null result shows an error dialog naming the URL and then throws, so callers never
            // receive null. The bytes are decoded with the platform default charset.
            byte[] data = fetchSecuredFile(url); if(data == null) { MessageDialog.showErrorDialog(lang.get("update.title"), lang.get("downloader.fail", new String[] {url})); throw new IllegalStateException("Could not download " + url); } return new String(data);
        }
        
    // ###################################################
    /**
     * Reads in the available languages from the locale file
     */
    // ###################################################
        
        private static ArrayList<String> readLanguages(boolean all, String s)
        {
            ArrayList<String> toReturn = new ArrayList<String>();
            
            //If only doing English, just put that on
            if(!all)
            {
                toReturn.add("en");
                return toReturn;
            }
            
            // Each line keeps only the text before its first '=', so "de=Deutsch" yields "de" and
            // a line without '=' is kept whole. A trailing newline adds no entry, because split
            // drops trailing empty strings.
            String[] lines = s.split("\n");
        
            for(String str : lines)
            {
                toReturn.add(str.split("=")[0]);
            }
            
            return toReturn;
        }

    // ###################################################
    /**
     * Reads in the list of modules from the list file
     */
    // ###################################################
    
        private static ArrayList<String> readModules(String s)
        {
            // Each line is taken unchanged as a module name, which later becomes the stem of a
            // ".lang" file name.
            String[] lines = s.split("\n");
            
            ArrayList<String> toReturn = new ArrayList<String>();
            for(String str : lines) toReturn.add(str);
            
            return toReturn;
        }
        
    /**
     * Builds "?username=…&password=…" with form URL encoding, so a space becomes "+" and "&"
     * becomes "%26". UTF-8 support is required of every Java platform, so the AssertionError is
     * not expected to be thrown.
     */
    public static String getAuthenticationSuffix()
    {
    	try
        {
			return "?username=" + URLEncoder.encode(Session.instance().getUsername(), "UTF-8") + "&password=" + URLEncoder.encode(Session.instance().getPassword(), "UTF-8");
		}
        
        catch(UnsupportedEncodingException e)
        {
			throw new AssertionError("UTF-8 is not supported");
		}
    }
    
    /**
     * Sends the credentials as multipart form fields and returns the response body only for a 2xx
     * status. A 403, a 404, any other status, or an I/O failure is logged and yields null. The
     * connection is released on every path.
     */
    public static byte[] fetchSecuredFile(String url)
    {
    	HttpClient client = new HttpClient();
        ProxyPage.configureToUseProxy(client);
					
		PostMethod filePost = new PostMethod(url.replaceFirst("^http:", "https:"));
		
		log.debug(url);
		
		Part[] parts = 
			{
				new StringPart("username", Session.instance().getUsername()),
				new StringPart("password", Session.instance().getPassword())
			};
		  
		MultipartRequestEntity mPost = 
			new MultipartRequestEntity(parts, filePost.getParams());
	
		// Only the connection-establish timeout is set, taken from the session; nothing else in
		// this method changes the other client timeouts.
		client.getHttpConnectionManager().getParams().setConnectionTimeout(Session.instance().getTimeout());
		
		filePost.setRequestEntity(mPost);
		
		try
		{
			client.executeMethod(filePost);
		}
		
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
			filePost.releaseConnection();
			return null;
		}
		
		log.debug(filePost.getStatusLine());
		
		// The status checks run in order, so 403 and 404 get their own messages before the general
		// non-2xx check.
		if(filePost.getStatusLine().getStatusCode() == 403)
		{
			log.warn("Bad credentials");
		}
		
		else if(filePost.getStatusLine().getStatusCode() == 404)
		{
			log.warn("Missing file");
		}
		
		else if(filePost.getStatusLine().getStatusCode() / 100 != 2)
		{
			log.warn("Unexpected status: " + filePost.getStatusLine());
		}
		
		else
		{
			try
			{
				// The body is read before the connection is released; after release it could not
				// be read.
				byte[] toReturn = filePost.getResponseBody();
				filePost.releaseConnection();
				return toReturn;
			}
			
			catch(IOException e)
			{
				log.error(e.getMessage(), e);
			}
		}
		
		filePost.releaseConnection();
        return null;
    }
}
