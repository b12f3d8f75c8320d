// Stand-in for the vendored misc browser launcher; opens pages with java.awt.Desktop or the system's opener.
package callera.thirdparty.misc.net;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.apache.log4j.Logger;

public final class LaunchBrowser
{
	private static final Logger log = Logger.getLogger(LaunchBrowser.class);

	private LaunchBrowser()
	{
	}

	/**
	 * Opens a web address in the default browser.
	 */
	public static void openExternalURL(String url)
	{
		open(URI.create(url));
	}

	/**
	 * Opens a local file, given by its path, in the default browser.
	 */
	public static void openLocalURL(String path)
	{
		open(new File(path).getAbsoluteFile().toURI());
	}

	private static void open(URI uri)
	{
		try
		{
			if(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
			{
				Desktop.getDesktop().browse(uri);
				return;
			}
			String os = System.getProperty("os.name", "").toLowerCase();
			String[] cmd = os.startsWith("windows") ? new String[] {"rundll32", "url.dll,FileProtocolHandler", uri.toString()}
				: os.startsWith("mac") ? new String[] {"open", uri.toString()} : new String[] {"xdg-open", uri.toString()};
			new ProcessBuilder(cmd).start();
		}
		catch(IOException e)
		{
			log.error("Could not open " + uri, e);
		}
	}
}
