package callera.sw.ext.net;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import callera.sw.Session;
import callera.sw.util.Locations;

/**
 * The extension repositories the user has added, keyed by address. The addresses are kept one a
 * line in the workspace's prefs folder.
 */
public class ExtensionRepositoryManager
{
	private static final Logger log = Logger.getLogger(ExtensionRepositoryManager.class);
	
	private final LinkedHashMap<String, ExtensionRepository> repositories = new LinkedHashMap<String, ExtensionRepository>();
	
	public LinkedHashMap<String, ExtensionRepository> getRepositories()
	{
		return repositories;
	}
	
	private static File getStatusFile()
	{
		return new File(Locations.getPrefsDirectory(), "repositories.txt");
	}
	
	/**
	 * Adds the saved repositories not yet loaded, once the user has enabled repositories. Each new
	 * repository asks its server for the API version, so this is slow when called on the UI thread.
	 */
	public void loadRepositories()
	{
		File f = getStatusFile();
		
		if(!Session.instance().extensionRepositoriesEnabled() || !f.exists())
		{
			return;
		}
		
		try
		{
			for(String url : FileUtils.readLines(f, "UTF-8"))
			{
				url = url.trim();
				
				if(!url.isEmpty() && !repositories.containsKey(url))
				{
					repositories.put(url, new ExtensionRepository(url));
				}
			}
		}
		catch(IOException e)
		{
			log.error("Couldn't load the extension repositories.", e);
		}
	}
	
	public void saveRepositoryStatus()
	{
		try
		{
			FileUtils.writeStringToFile(getStatusFile(), StringUtils.join(repositories.keySet(), "\n") + "\n", "UTF-8");
		}
		catch(IOException e)
		{
			log.error("Couldn't save the extension repositories.", e);
		}
	}
}
