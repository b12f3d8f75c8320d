// Stand-in for the vendored misc Mac OS X application-menu handler, on the java.awt.Desktop handlers.
package callera.thirdparty.misc;

import java.awt.Desktop;

import callera.sw.app.App;

/**
 * Routes the Mac application menu's About, Preferences and Quit items to the app.
 */
public class MacHandler
{
	public void setApp(App app)
	{
		Desktop desktop = Desktop.getDesktop();
		desktop.setAboutHandler(e -> App.showAbout());
		desktop.setPreferencesHandler(e -> App.showPrefs());
		// The app decides itself whether to close (it may ask to save), and exits on its own.
		desktop.setQuitHandler((e, response) ->
		{
			response.cancelQuit();
			app.appClosing();
		});
	}
}
