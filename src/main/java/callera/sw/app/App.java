/*
 * Central controller for the editor's main window: it receives menu and toolbar actions, runs the
 * app's start-up and shut-down sequences, and opens, saves, converts and closes the current game.
 * actionPerformed maps each action to a handler, while accepts limits which action types are
 * routed here at all. Long work goes to the task manager as background tasks, and the writers run
 * build and preview jobs after MasterWriter has saved the opened documents. The game, forge and
 * welcome centers are workspace tabs held in fields that are created on demand and set back to
 * null when their tab is force-closed. Modal prompts are wrapped in TaskManager.preShowDialog and
 * postShowDialog calls.
 */
package callera.sw.app;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JMenu;

import org.apache.commons.io.DirectoryWalker;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import callera.core.lib.AbstractResource;
import callera.core.lib.Game;
import callera.core.lib.io.ResourceImporter;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.Splash;
import callera.sw.actions.Actions;
import callera.sw.actions.SAction;
import callera.sw.actions.SListener;
import callera.sw.app.callbacks.AppCallback;
import callera.sw.app.callbacks.AppQuitCallback;
import callera.sw.app.callbacks.GameClosedCallback;
import callera.sw.app.callbacks.GameSettingsCallback;
import callera.sw.app.callbacks.KitConvertCallback;
import callera.sw.app.callbacks.UpdateLanguageCallback;
import callera.sw.app.center.AbstractPage;
import callera.sw.app.center.GameCenter;
import callera.sw.app.center.create.CreateNewDialog;
import callera.sw.app.doc.Workspace;
import callera.sw.app.filewatcher.ExternalAppLauncher;
import callera.sw.app.forge.ForgeCenter;
import callera.sw.app.lists.game.GameListModel;
import callera.sw.app.tasks.AuthenticateTask;
import callera.sw.app.tasks.ExportGameTask;
import callera.sw.app.tasks.ImportGameTask;
import callera.sw.app.tasks.OpenGameTask;
import callera.sw.app.tasks.OpenResourceTask;
import callera.sw.app.tasks.CalleraWorker;
import callera.sw.app.tasks.UpdateLanguageTask;
import callera.sw.app.welcome.WelcomeCenter;
import callera.sw.editors.game.GameSettingsDialog;
import callera.sw.editors.game.settings.GamePropertiesDialog;
import callera.sw.editors.snippet.designer.DefinitionParser;
import callera.sw.editors.snippet.designer.Definitions;
import callera.sw.editors.snippet.designer.palette.FavoriteManager;
import callera.sw.ext.BaseExtension;
import callera.sw.ext.ExtensionCP;
import callera.sw.ext.net.ExtensionRepositoryBrowser;
import callera.sw.io.write.KitFileWriter;
import callera.sw.io.write.MasterWriter;
import callera.sw.io.write.resource.HXWriter;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.prefs.PreferencesDialog;
import callera.sw.util.FileHelper;
import callera.sw.util.GameCrusher;
import callera.sw.util.Loader;
import callera.sw.util.Locations;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.comp.GenericImageDialog;
import callera.sw.util.dg.MessageDialog;
import callera.sw.util.gfx.ImageUtil;
import callera.thirdparty.misc.gfx.GraphicsUtilities;
import callera.thirdparty.misc.net.LaunchBrowser;

/**
 * Receives actions as an SListener. Holds only the three center tabs and the lazily built
 * preferences dialog; all other state lives in the Session, the current Game and the main window
 * returned by SW.get().
 */
public final class App implements SListener
{	
	private static final Logger log = Logger.getLogger(App.class);
	private static final LanguagePack lang = LanguagePack.get();
		
	/**
	 * Null until showGameCenter builds it and again after forceGameCenterToClose; the action
	 * handlers for new scenes, actors and so on call it without a null check, so they rely on a
	 * game being open.
	 */
	private GameCenter gameCenter;
	private ForgeCenter forgeCenter;
	/**
	 * Built by showWelcomeCenter and nulled by forceWelcomeCenterToClose; showNewGameDialog treats
	 * null as "a game is open" and refuses to start a new one.
	 */
	private WelcomeCenter welcomeCenter;
	
	/**
	 * Built the first time getPreferencesDialog is called and then reused, so settings shown in it
	 * persist between openings.
	 */
	private PreferencesDialog preferencesDialog;
	
	//==========================================================
	// Accessors
	//==========================================================

	public TaskManager getTaskManager()
	{
		return SW.get().getTaskManager();
	}

    public PreferencesDialog getPreferencesDialog()
    {
        if (preferencesDialog == null)
        {
            preferencesDialog = new PreferencesDialog(SW.get());
        }

        return preferencesDialog;
    }
    
    public GameCenter getGameCenter()
    {
    	return gameCenter;
    }
    
    public WelcomeCenter getWelcomeCenter()
    {
    	return welcomeCenter;
    }
	
	public JMenu getEditMenu()
	{
	    return SW.get().getMenu().getEditMenu();
	}
	
	public void unmountEditMenu()
	{
	    // Clears every item so that a caller can refill the shared Edit menu with populateEditMenu
	    // for whatever document is now active.
	    getEditMenu().removeAll();
	}
	
    public void populateEditMenu(JMenu menu)
    {
    	SW.get().getMenu().populateEditMenu(menu);
    }

    public JMenu getViewMenu()
    {
        return SW.get().getMenu().getViewMenu();
    }
    
    public void unmountViewMenu()
    {
        getViewMenu().removeAll();
    }

    public void populateViewMenu(JMenu menu)
    {
    	SW.get().getMenu().populateViewMenu(menu);
    }
	
	//==========================================================
	// Lifecycle
	//==========================================================
	
	/**
	 * Called shortly after the Application
	 * object is created. Shows the welcome center.
	 */
	public void appIniting()
    {
    	showWelcomeCenter();
    }
	
    /**
     * Called just before App appears.
     */
    public void appStarting()
    {
    	/*
    	 * Perform startup checks and start authentication.
    	 */
    	
    	TaskManager taskManager = SW.get().getTaskManager();
    	    	
	    /*
	     * Legacy support for older workspace folders.
	     */
	    
	    Session.instance().checkWorkspace();
	     
	    /*
	     * Show EULA
	     */
	    
	    	if(Session.instance().showEULA())
	    	{
	    		// The dialog's result is read right after construction, so the constructor is
	    		// expected to block until the user answers.
	    		EULADialog d = new EULADialog(SW.get());

		    	//If they clicked accept...
			    if(d.getResult() == 0)
			    {
			    	//Reset the minimized flag
			    	Session.instance().put("global.minimized", false);
			    	
			    	//Update local time
			    	Session.instance().put("global.time", Util.now());
			    	
			    	//Reset the iconified flag
			    	Session.instance().put("global.iconified", false);
			    	
			    	// The three reset flags and the current time are written to disk only after
			    	// acceptance.
			    	Session.save();
			    }
			    
			    //Otherwise exit.
			    else
			    {
			    	// Refusing the licence ends the process through exit, which also removes the
			    	// temporary sandbox.
			    	MessageDialog.showGenericDialog(lang.get("eula.error.refuse"), lang.get("eula.error.refuse.i"));
			    	exit();
			    }
	    	}
    	
    	// The path check runs only on macOS and Linux.
    	if (Util.isMacOSX() || Util.isLinux())
    	{
    		String installPath = new File(Locations.PLAF_FOLDER).getAbsolutePath();
    		
    		// A '(' or ')' anywhere in the absolute install path triggers the warning; start-up
    		// still continues.
    		if (installPath.contains("(") || installPath.contains(")"))
    		{
    			log.warn("Callera Install Path: " + installPath);
    			MessageDialog.showWarningDialog
    			(
    				"Callera's install path contains special characters.", 
    				"Callera may be unable to compile games if it's path contains '(' or ')'. Move Callera or change the path to enable game compiling."
    			);
    		}
    	}
    	
		//Don't silent auth if we've signed out or otherwise 'disabled' it.
    	if(Session.instance().canAuthenticate() && !Session.instance().getUsername().isEmpty() && !Session.instance().getUsername().equals("a"))
    	{
    		// Silent mode needs authentication to be allowed and a stored username that is neither
    		// empty nor the placeholder "a" that signOut writes.
    		log.debug("Silent Authentication.");
    		taskManager.run(new AuthenticateTask(taskManager, true));
    	}
    	
    	//If credentials are bad, or login process had not yet been done.
    	else
    	{
    		// Fallback path: the sign-in control is shown, 3 is stored under global.group and
    		// saved, and authentication then runs in non-silent mode.
    		log.debug("Non-silent Authentication.");
    		SW.get().getToolbar().showSignIn();
    		Session.instance().put("global.group", 3);
    		Session.save();
    		taskManager.run(new AuthenticateTask(taskManager, false));
    	}
    }
	
	/**
	 * Called when the user chooses to close
	 * Callera but some files need saved first.
	 */
	public void appClosing()
	{
		// Entry point for a user-requested quit, from the exit menu item or from signOut.
		log.info("Attempting to quit out of Callera.");
		
		//If no game is opened, there's probably no files to save and we can close instantly.
		if(Game.getGame() == null)
		{
			appClosed();
		}
		
		// Marks a modal prompt as open for the task manager; the matching postShowDialog call
		// below runs on every answer, including cancel.
		TaskManager.preShowDialog();
		
		UI.Choice result = UI.showYesNoCancelPrompt
		(
			lang.get("globals.confirmgameclose"),
			lang.get("globals.confirmchanges.lost"),
			lang.get("globals.save"), 
			lang.get("globals.nosave"), 
            lang.get("globals.cancel")
        );
		
        // Yes saves first and lets AppQuitCallback continue the quit once writing finishes; No
        // quits at once and discards changes; Cancel leaves the app running.
        if(result == UI.Choice.YES)
        {
        	saveGame(new AppQuitCallback(this));        
        }

        else if(result == UI.Choice.NO)
        {
        	appClosed();
        }
        
        TaskManager.postShowDialog();
	}
	
	public void appClosed()
	{
		//Kill background Haxe processes
		ExternalAppLauncher.killHaxeProcesses();
		
		//Destroy extensions
    	log.debug("Destroying extensions.");
    	// Each active extension gets onDestroy before any session values are written.
    	for(BaseExtension e : SW.get().getExtensionManager().getActiveExtensions().values())
    	{
    		try
    		{
    			e.onDestroy();
    		}
    		
    		catch(Throwable ex)
    		{
    			// Any Throwable is rethrown wrapped in ExtensionException, so the remaining
    			// extensions, the session save and exit below are not reached.
    			throw new ExtensionException(e, ex);
    		}
    	}
    	
		// Only the preview platform index and window size are persisted here; they are stored even
		// when no game is open or the window is hidden.
		log.debug("Performing final close.");
		
		//Make sure we load the last run platform when we next open the app,
		//Regardless of if there is a game currently opened
		Session.instance().put("global.runplatform", SW.get().getToolbar().getPreviewPlatformIndex());
		
		//Get the current size of the window and save it even if the window is currently hidden
		Session.instance().put("global.width", SW.get().getWidth());
		Session.instance().put("global.height", SW.get().getHeight());
		Session.save();
		
		log.info("Exiting...");
		// exit never returns, since it ends the JVM.
		exit();
	}
	
	//==========================================================
	// Action Response
	//==========================================================

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Every event is logged before filtering, including those whose source is not an SAction.
		log.debug("Action: " + e.getActionCommand());
		
		// Only SAction sources are handled; anything else is dropped without a log entry.
		if (!(e.getSource() instanceof SAction))
			return;
		
		// Each branch compares the source with the registered action for a key, so the first
		// matching key in this chain wins and each key is handled at most once.
		SAction s = (SAction) e.getSource();

		// Several keys share one handler: the help, FAQ and wiki entries all call showHelp, and
		// the game settings toggle and library settings both open the settings dialog with no
		// start page.
		if (s.equals(Actions.getAction("menu.help.about")))
		{
			showAbout();
		}
		
		else if (s.equals(Actions.getAction("menu.upgrade.ios")))
		{
			showStudioUpsell();
		}
		
		else if (s.equals(Actions.getAction("menu.upgrade.pro")))
		{
			showIndieUpsell();
		}
		
		else if (s.equals(Actions.getAction("sb.help.toggle")))
		{
			showHelp();
		}
		
		else if (s.equals(Actions.getAction("sb.settings.toggle")))
		{
			showGameSettings(null);
		}
		
		else if (s.equals(Actions.getAction("sb.help.call")))
		{
			showCallDialog();
		}
		
		else if (s.equals(Actions.getAction("sb.chat.toggle")))
		{
			showWebpage("http://www.gamestudio.example/chat/");
		}

		else if (s.equals(Actions.getAction("menu.file.prefs")))
		{
			showPrefs();
		}
		
		else if (s.equals(Actions.getAction("menu.file.new.game")))
		{
			showNewGameDialog();
		}
		
		else if (s.equals(Actions.getAction("menu.file.open")))
		{
			new OpenResourceDialog(SW.get()).start();
		}
		
		else if (s.equals(Actions.getAction("menu.file.import")))
		{
			importResource();
		}
		
		else if (s.equals(Actions.getAction("library.settings")))
		{
			showGameSettings(null);
		}

		else if (s.equals(Actions.getAction("menu.file.savegame")))
		{			
			saveGame(null);
		}
		
		else if (s.equals(Actions.getAction("menu.file.reload")))
		{		
			reloadCurrentDocument();
		}
		
		else if (s.equals(Actions.getAction("menu.file.saveas")))
		{			
			saveAs();
		}
		
		else if (s.equals(Actions.getAction("menu.file.importgame")))
		{			
			ImportGameTask.importWithFileChooser();
		}
		
		else if (s.equals(Actions.getAction("menu.file.exportgame")))
		{
			// With no game open, export is handed to the welcome center; otherwise the current
			// game is exported under its own name.
			if(Game.noGameOpened())
			{
				welcomeCenter.export();
			}
			
			else
			{
				new ExportGameTask(Game.getGame().getName()).begin();
			}
		}
		
		else if (s.equals(Actions.getAction("menu.file.saveaskit")))
		{
			// Converting to or from a kit first offers to save, and KitConvertCallback carries on
			// once saving ends or is declined.
			trySaveGame(new KitConvertCallback(this), lang.get("globals.confirmgame"));
		}

		else if (s.equals(Actions.getAction("menu.file.close")))
		{
			promptToCloseGame();
		}
		
		else if (s.equals(Actions.getAction("menu.file.closemap")))
		{
			SW.get().getWorkspace().closeCurrentDocument();
		}
		
		else if (s.equals(Actions.getAction("menu.file.crush")))
		{
			cleanupUnusedFiles();
		}
		
		else if (s.equals(Actions.getAction("menu.file.logs.show")))
		{
			// Toggles the log window by inverting its current visibility.
			LogViewer.setVisible(!LogViewer.isVisible());
		}
		
		else if (s.equals(Actions.getAction("menu.file.logs.clear")))
		{
			cleanLogs();
		}
		
		else if (s.equals(Actions.getAction("menu.file.logs")))
		{
			generateLogs();
		}
		
		else if (s.equals(Actions.getAction("menu.file.reveal.workspace")))
		{
			// The workspace reveal path is the session's workspace folder with the location prefix
			// appended.
			FileHelper.revealInExplorer(Session.instance().getWorkspaceDir() + Locations.getFolderPrefix());
		}
		
		else if (s.equals(Actions.getAction("menu.file.reveal.games")))
		{
			FileHelper.revealInExplorer(Locations.getGamesLocation());
		}
		
		else if (s.equals(Actions.getAction("menu.file.reveal.this")))
		{
			// Building the path calls Game.getGame(), so this entry needs a game to be open.
			FileHelper.revealInExplorer(Locations.getGamesLocation() + File.separator + Game.getGame().getName());
		}
		
		else if (s.equals(Actions.getAction("menu.file.exit")))
		{
			appClosing();
		}
		
		else if (s.equals(Actions.getAction("menu.window.show.forgecenter")))
		{
			showForgeCenter(true);
		}
		
		else if (s.equals(Actions.getAction("menu.window.toolbar")))
		{			
			// The new toolbar visibility is stored in the session but not saved to disk here;
			// appClosed saves the session later.
			SW.get().getToolbar().setVisible(!SW.get().getToolbar().isVisible());
			Session.instance().put("global.toolbar", SW.get().getToolbar().isVisible());
		}
		
		else if (s.equals(Actions.getAction("menu.extensions.main")))
		{
			new ExtensionCP();
		}
		
		else if (s.equals(Actions.getAction("menu.extensions.get")))
		{
			new ExtensionRepositoryBrowser();
		}
		
		else if (s.equals(Actions.getAction("menu.file.new.scene")))
		{
			gameCenter.getScenePage().create();
		}

		else if (s.equals(Actions.getAction("menu.file.new.actor")))
		{
			gameCenter.getActorPage().create();
		}
		
		else if (s.equals(Actions.getAction("menu.file.new.bg")))
		{
			gameCenter.getBackgroundPage().create();
		}
		
		else if (s.equals(Actions.getAction("menu.file.new.font")))
		{
			gameCenter.getFontPage().create();
		}
		
		else if (s.equals(Actions.getAction("menu.file.new.snippet")))
		{
			gameCenter.getSnippetPage().create();
		}
		
		else if (s.equals(Actions.getAction("menu.file.new.sound")))
		{
			gameCenter.getSoundPage().create();
		}
		
		else if (s.equals(Actions.getAction("menu.file.new.tset")))
		{
			gameCenter.getTilesetPage().create();
		}
		
		else if (s.equals(Actions.getAction("menu.file.new.rpack")))
		{
			createNew(null);
		}
		
		else if (s.equals(Actions.getAction("menu.file.update")))
		{
			tryUpdate();
		}

		else if (s.equals(Actions.getAction("menu.file.updatel")))
		{
			tryUpdateLanguage();
		}
		
		else if (s.equals(Actions.getAction("menu.file.preview")))
		{
			// The toolbar's selected platform name goes through the same dispatch as the fixed
			// platform entries below; all of them pass -1 as the scene ID.
			runGenericHX(SW.get().getToolbar().getPreviewPlatform(), -1, false);
		}
		
		else if (s.equals(Actions.getAction("menu.file.preview.monitor")))
		{
			// Flips the stored boolean and saves at once, so the choice survives a crash; the
			// debug-draw entry below works the same way.
			Session.instance().put("preview.showfps", !Session.instance().fetchBool("preview.showfps"));
			Session.save();
		}
		
		else if (s.equals(Actions.getAction("menu.file.preview.debugdraw")))
		{
			Session.instance().put("preview.debugdraw", !Session.instance().fetchBool("preview.debugdraw"));
			Session.save();
		}
		
		else if (s.equals(Actions.getAction("menu.file.preview.haxe.flash")))
		{
			// The Flash and HTML5 entries pass false for debug, and their run methods ignore that
			// argument.
			runGenericHX("Flash (Player)", -1, false);
		}
		
		else if (s.equals(Actions.getAction("menu.file.preview.haxe.flash.browser")))
		{
			runGenericHX("Flash (Browser)", -1, false);
		}
		
		else if (s.equals(Actions.getAction("menu.file.preview.haxe.ios.device")))
		{
			runGenericHX("iOS Device", -1, false);
		}
		
		else if (s.equals(Actions.getAction("menu.file.preview.haxe.ios")))
		{
			runGenericHX("iPhone Simulator (Non-Retina)", -1, false);
		}
		
		else if (s.equals(Actions.getAction("menu.file.preview.haxe.ios.retina")))
		{
			runGenericHX("iPhone Simulator (3.5\")", -1, false);
		}

		else if (s.equals(Actions.getAction("menu.file.preview.haxe.ipad")))
		{
			runGenericHX("iPad Simulator", -1, false);
		}
		
		else if (s.equals(Actions.getAction("menu.file.preview.haxe.android")))
		{
			runGenericHX("Android", -1, false);
		}
		
		else if (s.equals(Actions.getAction("menu.file.preview.haxe.app")))
		{
			// The preview and debug entries for the standalone platform differ only in the debug
			// flag passed through.
			runGenericHX(ApplicationToolbar.STANDALONE, -1, false);
		}
		
		else if (s.equals(Actions.getAction("menu.file.debug.standalone")))
		{
			// Debug runs are offered for standalone, the 3.5" iPhone simulator and Android only.
			runGenericHX(ApplicationToolbar.STANDALONE, -1, true);
		}
		
		else if (s.equals(Actions.getAction("menu.file.debug.ios")))
		{
			runGenericHX("iPhone Simulator (3.5\")", -1, true);
		}
		
		else if (s.equals(Actions.getAction("menu.file.debug.android")))
		{
			runGenericHX("Android", -1, true);
		}
		
		else if (s.equals(Actions.getAction("menu.file.preview.haxe.html5")))
		{
			runGenericHX("HTML5 (Experimental)", -1, false);
		}
		
		else if (s.equals(Actions.getAction("menu.file.clean")))
		{
			cleanProject();
		}
		
		else if (s.equals(Actions.getAction("menu.file.export.arcade")))
		{
			publishArcadeHX();
		}

		else if (s.equals(Actions.getAction("menu.file.export.chrome")))
		{
			publishToChromeHX();
		}
		
		else if (s.equals(Actions.getAction("menu.file.export.forge")))
		{
			publishForgeHX();
		}
		
		else if (s.equals(Actions.getAction("menu.file.export.flash")))
		{
			publishFlashHX();
		}
		
		else if (s.equals(Actions.getAction("menu.file.export.html5")))
		{
			publishHTML5HX();
		}
		
		else if (s.equals(Actions.getAction("menu.file.export.windows")))
		{
			// The Windows, Linux and Mac export entries all call publishStandaloneHX, which builds
			// for Platform.standalone() whatever entry was chosen.
			publishStandaloneHX();
		}
		
		else if (s.equals(Actions.getAction("menu.file.export.linux")))
		{
			publishStandaloneHX();
		}
		
		else if (s.equals(Actions.getAction("menu.file.export.mac")))
		{
			publishStandaloneHX();
		}
		
		else if (s.equals(Actions.getAction("menu.file.export.mac.store")))
		{
			publishStandaloneStoreHX();
		}
		
		else if (s.equals(Actions.getAction("menu.file.export.ios")))
		{
			publishIOSHX();
		}
		
		else if (s.equals(Actions.getAction("menu.file.export.xcode")))
		{
			publishXcodeHX();
		}
		
		else if (s.equals(Actions.getAction("menu.file.export.droid")))
		{
			publishAndroidHX();
		}
		
		else if (s.equals(Actions.getAction("menu.file.android.ddms")))
		{
			ExternalAppLauncher.launchAndroidDeviceMonitor();
		}
		
		else if (s.equals(Actions.getAction("menu.file.android.reinstall")))
		{
			ExternalAppLauncher.reinstallAndroidSDK();
		}
		
		else if (s.equals(Actions.getAction("menu.file.android.jdk")))
		{
			ExternalAppLauncher.reinstallJavaJDK();
		}
		
		else if (s.equals(Actions.getAction("menu.file.windows.reinstallvs")))
		{
			ExternalAppLauncher.reinstallVisualStudio();
		}
		
		else if (s.equals(Actions.getAction("menu.file.cppia.rebuild")))
		{
			ExternalAppLauncher.rebuildCppia();
		}
		
		else if (s.equals(Actions.getAction("sb.help.javadoc")))
		{
			showAPI();
		}

		else if (s.equals(Actions.getAction("sb.help.crashcourse")))
		{
			showGettingStarted();
		}

		else if (s.equals(Actions.getAction("sb.help.faq")))
		{
			showHelp();
		}

		else if (s.equals(Actions.getAction("sb.help.wiki")))
		{
			showHelp();
		}

		else if (s.equals(Actions.getAction("sb.help.faq.mobile")))
		{
			showMobileHelp();
		}
		
		else if (s.equals(Actions.getAction("menu.file.signin")))
		{
			showSignIn();
		}
		
		else if (s.equals(Actions.getAction("menu.file.signout")))
		{
			signOut();
		}
		
		else if (s.equals(Actions.getAction("menu.view.nexttab")))
		{
			SW.get().getWorkspace().nextDocument();
		}

		else if (s.equals(Actions.getAction("menu.view.prevtab")))
		{
			SW.get().getWorkspace().prevDocument();
		}
		
		else
		{
			// Reached for any SAction whose key is not listed above, even one that accepts let
			// through.
			log.error("Unknown action: " + s);
		}
	}
	
	/**
	 * Deletes the current game's hx and behavior-hx folders and its generated project folder;
	 * commons-io's deleteDirectory returns quietly when a folder is missing.
	 */
	public static void cleanProject()
	{
		try
		{
			File hxDir = new File(Locations.getCurrentGameLocation() + "/hx/");
			File behaviorHxDir = new File(Locations.getCurrentGameLocation() + "/behavior-hx/");
			File generatedGameDir = new File(Locations.getHXProjectDir(Game.getGame()));
			
			// The three deletions run in order; an IOException from one skips those after it and
			// is only logged.
			FileUtils.deleteDirectory(hxDir);
			FileUtils.deleteDirectory(behaviorHxDir);
			FileUtils.deleteDirectory(generatedGameDir);
		}
		
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Builds a support bundle in two stages: a background worker copies recent logs into a
	 * temporary folder, then its callback asks where to save and zips that folder.
	 */
	public void generateLogs()
	{
		final File logDir = new File(Locations.getLogLocation());
		// The temporary folder sits directly under the workspace root and is deleted and recreated
		// on every run, so leftovers from an earlier run are removed.
		String tempDir = Locations.getWorkspaceRoot() + File.separator + "tempLogs";
		final File tempDirFile = new File(tempDir);
		CalleraWorker logWriter = new CalleraWorker()
		{
			@Override
			public Integer doInBackground()
			{
				//If exists, delete
				if(tempDirFile.exists())
				{
					// Removing the old folder first ensures that mkdir below starts empty and that
					// no stale logs end up in the zip.
					FileHelper.delete(tempDirFile);
				}
				
				//Create temp dir for log files
				tempDirFile.mkdir();
				
				//Copy each log to the temp dir
				for(File f : FileHelper.listFiles(logDir, "log"))
				{
					// A log is kept only when now minus its last-modified time is under 86,400,000
					// ms (24 hours); for example, a file changed 25 hours ago gives 90,000,000 and
					// is skipped.
					long time = f.lastModified();
					long currTime = System.currentTimeMillis();
					
					//Check if the age of this file is over 24 hours and ignore it if so
					if((currTime-time) < 86400000)
					{
						try
						{
							// A failed copy is logged and the loop moves on, so one unreadable log
							// does not stop the bundle.
							FileUtils.copyFile(f, new File(tempDir + File.separator + f.getName()));
						}
						
						catch (IOException ex)
						{
							log.error(ex.getMessage(), ex);
						}
					}
				}
				
				//Also add in the system properties
				try
				{					
					// A snapshot of the system properties is written next to the logs as
					// SystemProperties.log.
					FileHelper.writeStringToFile(tempDir + File.separator + "SystemProperties.log", Util.getSystemProperties());
				}
				
				catch (IOException e)
				{
					log.error(e.getMessage(), e);
				}
				
				// The worker's result value is not read; the callback does all the reporting.
				return 0;
			}
		};
		
		logWriter.setCallback(new AppCallback(this)
		{
			@Override
			public void callWhenDone(boolean status)
			{
				// Runs after the worker finishes; the chooser offers the default zip name from
				// Locations.
				String zipName = Locations.getLogZipName();
		    	File file = UI.showSaveFileChooser(zipName);
		    	
		    	if(file != null)
		    	{
		    		// Appends .zip when the chosen name lacks it, so "support" becomes
		    		// "support.zip".
		    		file = FileHelper.ensureFileEndsWith(file, ".zip");
		    		String zipLoc = file.getAbsolutePath();
		    		
		    		try
		    		{
		    			// A false result shows the failure dialog and returns before the temporary
		    			// folder is removed.
		    			boolean success = FileHelper.archiveCopyAllTo(tempDir, zipLoc);
		    			
		    			if(!success)
		    			{
		    				MessageDialog.showErrorDialog(lang.get("logger.fail"), zipLoc);
		    				return;
		    			}
		    		}
		    		
		    		catch(IOException ex)
		    		{
		    			log.error(ex.getMessage(), ex);
		    			MessageDialog.showErrorDialog(lang.get("logger.fail"), zipLoc);
		    			// On an exception the temporary folder is deleted before returning.
		    			FileHelper.delete(tempDirFile);
		    			return;
		    		}
		    		
		    		MessageDialog.showGenericDialog(lang.get("logger.success"), zipLoc);
		    		
		    		// Reveals the zip in the file browser only when the prefs.exportpopup
		    		// preference is on.
		    		if(Session.instance().fetchBool("prefs.exportpopup"))
		    		{
		    			FileHelper.revealInExplorer(zipLoc);
		    		}
		    	}
		    	
		    	//Delete the temp dir either way
		    	FileHelper.delete(tempDirFile);
			}
		});
		
		SW.get().getTaskManager().run(logWriter);
	}
	
	public void cleanLogs()
	{
		// Deletes log files in a background task, keeping the log in current use.
		SW.get().getTaskManager().run(new CalleraWorker()
		{
			@Override
			public Integer doInBackground()
			{
				try
				{
					File logDir = new File(Locations.getLogLocation());
					new DirectoryWalker<File>() {
					    // Wraps the protected walk method; the results list is filled but never
					    // read afterwards.
					    public void clean(File startDirectory) throws IOException {
					        List<File> results = new ArrayList<File>();
					        walk(startDirectory, results);
					    }

					    @Override
					    protected boolean handleDirectory(File directory, int depth, Collection<File> results) {
					        // descend into every directory
					        return true;
					    }

					    @Override
					    protected void handleFile(File file, int depth, Collection<File> results) throws IOException {
					    	// A file is kept when its name appears anywhere inside the current log
					    	// file string; every other file found in the log tree is
					    	// force-deleted.
					    	if(!Session.instance().getCurrentLogfile().contains(file.getName()))
					    	{
					    		FileUtils.forceDelete(file);
					    		results.add(file);
					    	}
					    }
					}.clean(logDir);
					
					// The progress display is hidden before the success dialog so that the two do
					// not overlap.
					SW.get().getTaskManager().hideProgress();
					MessageDialog.showGenericDialog(lang.get("globals.success"), "The logs were deleted.");
				}
				
				catch(IOException ex)
				{
					// A failed delete stops the walk; files deleted before the failure stay
					// deleted.
					MessageDialog.showGenericDialog(lang.get("globals.error"), ex.getMessage());
					log.error(ex.getMessage(), ex);
				}
				return 0;
			}
		});
	}
	
	/**
	 * Every run first saves all opened documents through MasterWriter with its second argument set
	 * to true, and the chosen platform is started only from the save callback, so builds see what
	 * was just written.
	 */
	public void runGenericHX(final String plaf, final int sceneID, final boolean debug)
	{
		MasterWriter.save(SW.get().getWorkspace().getAllOpenedDocuments(), true, Game.getGame(), SW.get().getWorkspace(), new AppCallback(this)
		{
			@Override
			public void callWhenDone(boolean status)
			{
				// plaf is matched by exact display text, so these strings must equal the names the
				// toolbar and the menu handlers pass in; an unmatched name is only logged.
				if(plaf.equals("Flash (Player)"))
				{
					runFlashHX(sceneID);
				}
				
				else if(plaf.equals("Flash (Browser)"))
				{
					runFlashBrowserHX(sceneID);
				}
				
				else if(plaf.equals("HTML5 (Experimental)"))
				{
					runHTML5HX(sceneID);
				}
				
				else if(plaf.equals(ApplicationToolbar.STANDALONE))
				{
					runStandaloneHX(sceneID, debug);
				}
				
				else if(plaf.equals("Cppia"))
				{
					runCppiaHX(sceneID, debug);
				}
				
				else if(plaf.equals("Android"))
				{
					runAndroidHX(sceneID, debug);
				}
				
				else if(plaf.equals("iOS Device"))
				{
					runIOSDeviceHX(sceneID, debug);
				}
				
				else if(plaf.equals("iPhone Simulator (Non-Retina)"))
				{
					// When the game's appType is 1, each iPhone simulator choice is routed to the
					// iPad simulator instead.
					if(Game.getGame().appType == 1)
					{
						runPadSimulatorHX(sceneID, debug);
					}
					
					else
					{
						runPhoneSimulatorHX(sceneID, debug);
					}
				}
				
				else if(plaf.equals("iPad Simulator"))
				{
					runPadSimulatorHX(sceneID, debug);
				}
				
				else if(plaf.equals("iPhone Simulator (3.5\")"))
				{
					if(Game.getGame().appType == 1)
					{
						runPadSimulatorHX(sceneID, debug);
					}
					
					else
					{
						runRetinaSimulatorHX(sceneID, debug);
					}
				}

				else if(plaf.equals("iPhone Simulator (4\")"))
				{
					if(Game.getGame().appType == 1)
					{
						runPadSimulatorHX(sceneID, debug);
					}
					
					else
					{
						runRetina4SimulatorHX(sceneID, debug);
					}
				}
				
				else if(plaf.equals("iPhone Simulator (4.7\")"))
				{
					if(Game.getGame().appType == 1)
					{
						runPadSimulatorHX(sceneID, debug);
					}
					
					else
					{
						runRetina47SimulatorHX(sceneID, debug);
					}
				}
				
				else if(plaf.equals("iPhone Simulator (5.5\")"))
				{
					if(Game.getGame().appType == 1)
					{
						runPadSimulatorHX(sceneID, debug);
					}
					
					else
					{
						runRetina55SimulatorHX(sceneID, debug);
					}
				}
				
				else if(plaf.equals("iPad Simulator (Retina)"))
				{
					runRetinaPadSimulatorHX(sceneID, debug);
				}
				
				else
				{
					// An unknown platform is logged after the save has already happened.
					log.error("Unkown platform.");
				}
			}
		});
	}
	
	/**
	 * Each run method builds an HXWriter for the current game with the TESTING build type and the
	 * given scene ID, then calls saveAndRun.
	 */
	private void runFlashHX(int sceneID)
	{
		// The fourth argument is fixed at true for Flash, Flash in the browser and HTML5, whatever
		// debug flag the caller chose.
		new HXWriter(Game.getGame(), Platform.FLASH, HXWriter.BuildType.TESTING, true, sceneID).saveAndRun();
	}
	
	private void runFlashBrowserHX(int sceneID)
	{
		new HXWriter(Game.getGame(), Platform.FLASH_BROWSER, HXWriter.BuildType.TESTING, true, sceneID).saveAndRun();

	}
	
	private void runHTML5HX(int sceneID)
	{
		new HXWriter(Game.getGame(), Platform.HTML5, HXWriter.BuildType.TESTING, true, sceneID).saveAndRun();
	}
	
	private void runStandaloneHX(int sceneID, boolean debug)
	{
		new HXWriter(Game.getGame(), Platform.standalone(), HXWriter.BuildType.TESTING, debug, sceneID).saveAndRun();
	}
	
	private void runCppiaHX(int sceneID, boolean debug)
	{
		new HXWriter(Game.getGame(), Platform.CPPIA, HXWriter.BuildType.TESTING, debug, sceneID).saveAndRun();
	}

	private void runAndroidHX(int sceneID, boolean debug)
	{
		new HXWriter(Game.getGame(), Platform.ANDROID, HXWriter.BuildType.TESTING, debug, sceneID).saveAndRun();
	}
	
	private void runPhoneSimulatorHX(int sceneID, boolean debug)
	{
		// The iOS simulator variants share Platform.IOS_SIMULATOR and differ only in the trailing
		// flags, each starting with "-simulator" and adding "-retina", "-tall", "-tall47",
		// "-tall55" or "-ipad" as needed.
		new HXWriter(Game.getGame(), Platform.IOS_SIMULATOR, HXWriter.BuildType.TESTING, debug, sceneID, "-simulator").saveAndRun();
	}
	
	private void runRetinaSimulatorHX(int sceneID, boolean debug)
	{
		new HXWriter(Game.getGame(), Platform.IOS_SIMULATOR, HXWriter.BuildType.TESTING, debug, sceneID, "-simulator", "-retina").saveAndRun();
	}
	
	private void runRetina4SimulatorHX(int sceneID, boolean debug)
	{
		new HXWriter(Game.getGame(), Platform.IOS_SIMULATOR, HXWriter.BuildType.TESTING, debug, sceneID, "-simulator", "-retina", "-tall").saveAndRun();
	}
	
	private void runRetina47SimulatorHX(int sceneID, boolean debug)
	{
		new HXWriter(Game.getGame(), Platform.IOS_SIMULATOR, HXWriter.BuildType.TESTING, debug, sceneID, "-simulator", "-tall47").saveAndRun();
	}
	
	private void runRetina55SimulatorHX(int sceneID, boolean debug)
	{
		new HXWriter(Game.getGame(), Platform.IOS_SIMULATOR, HXWriter.BuildType.TESTING, debug, sceneID, "-simulator", "-tall55").saveAndRun();
	}
	
	private void runPadSimulatorHX(int sceneID, boolean debug)
	{
		new HXWriter(Game.getGame(), Platform.IOS_SIMULATOR, HXWriter.BuildType.TESTING, debug, sceneID, "-simulator", "-ipad").saveAndRun();
	}
	
	private void runRetinaPadSimulatorHX(int sceneID, boolean debug)
	{
		// Pad plus retina is the only variant that passes two size flags after "-simulator".
		new HXWriter(Game.getGame(), Platform.IOS_SIMULATOR, HXWriter.BuildType.TESTING, debug, sceneID, "-simulator", "-ipad", "-retina").saveAndRun();
	}
	
	private void runIOSDeviceHX(int sceneID, boolean debug)
	{
		new HXWriter(Game.getGame(), Platform.IOS_DEVICE, HXWriter.BuildType.TESTING, debug, sceneID).saveAndRun();
	}
	
	/**
	 * @return TRUE if the user is either an Indie or Studio subscriber
	 */
	private boolean isIndieOrStudio()
	{
		// Expiry is checked before tier, so an expired subscriber sees the renewal notice rather
		// than an upsell; each refusal shows its dialog before returning false.
		if(Session.instance().isExpiredSubscriber())
		{
			showExpiredPage();
			return false;
		}
		
		// The Indie-or-Studio gate tests isFlashSubscriber.
		if(!Session.instance().isFlashSubscriber())
		{
			showIndieUpsell();
			return false;
		}
		
		return true;
	}
	
	/**
	 * @return TRUE if the user is a Studio subscriber
	 */
	private boolean isStudio()
	{
		if(Session.instance().isExpiredSubscriber())
		{
			showExpiredPage();
			return false;
		}
		
		// The Studio gate uses isIOSSubscriber and shows the Studio upsell on failure.
		if(!Session.instance().isIOSSubscriber())
		{
			showStudioUpsell();
			return false;
		}
		
		return true;
	}
	
	/**
	 * The Flash, store, forge and arcade publishes use Platform.FLASH with different build types
	 * and need no subscription check; HTML5 likewise has none.
	 */
	public void publishFlashHX()
	{
		new HXWriter(Game.getGame(), Platform.FLASH, HXWriter.BuildType.PUBLISHING, true).saveAndRun();
	}
	
	public void publishToChromeHX()
	{
		new HXWriter(Game.getGame(), Platform.FLASH, HXWriter.BuildType.STORE, true).saveAndRun();
	}
	
	public void publishForgeHX()
	{
		new HXWriter(Game.getGame(), Platform.FLASH, HXWriter.BuildType.FORGE, true).saveAndRun();
	}
	
	public void publishArcadeHX()
	{
		new HXWriter(Game.getGame(), Platform.FLASH, HXWriter.BuildType.ARCADE, true).saveAndRun();
	}
	
	public void publishHTML5HX()
	{
		new HXWriter(Game.getGame(), Platform.HTML5, HXWriter.BuildType.PUBLISHING, false).saveAndRun();
	}
	
	/**
	 * The standalone and store builds need isIndieOrStudio; when it fails, a dialog is shown and
	 * nothing is built.
	 */
	public void publishStandaloneHX()
	{
		if(isIndieOrStudio())
		{
			new HXWriter(Game.getGame(), Platform.standalone(), HXWriter.BuildType.PUBLISHING, false).saveAndRun();
		}
	}
	
	public void publishStandaloneStoreHX()
	{
		if(isIndieOrStudio())
		{
			new HXWriter(Game.getGame(), Platform.standalone(), HXWriter.BuildType.STORE, false).saveAndRun();
		}
	}
	
	/**
	 * Android, iOS device and Xcode project builds require the Studio tier through isStudio.
	 */
	public void publishAndroidHX()
	{
		if(isStudio())
		{
			new HXWriter(Game.getGame(), Platform.ANDROID, HXWriter.BuildType.PUBLISHING, false).saveAndRun();
		}
	}
	
	public void publishIOSHX()
	{
		if(isStudio())
		{
			new HXWriter(Game.getGame(), Platform.IOS_DEVICE, HXWriter.BuildType.PUBLISHING, false).saveAndRun();
		}
	}
	
	public void publishXcodeHX()
	{
		if(isStudio())
		{
			new HXWriter(Game.getGame(), Platform.IOS_DEVICE_XCODE, HXWriter.BuildType.PUBLISHING, false).saveAndRun();
		}
	}
	
	/**
	 * Delegates to LaunchBrowser for external addresses; showLocalWebpage is its counterpart for
	 * local files.
	 */
	public static void showWebpage(String url)
	{
		log.debug("Opening URL in browser: " + url);
		LaunchBrowser.openExternalURL(url);
	}
	
	public static void showLocalWebpage(String url)
	{
		log.debug("Opening local URL in browser: " + url);
		LaunchBrowser.openLocalURL(url);
	}
	
	public static void showGettingStarted()
	{
		TaskManager.preShowDialog();
		new IntroDialog(SW.get());
		TaskManager.postShowDialog();
	}
	
	public static void showHelp()
	{
		showWebpage("http://www.gamestudio.example/help/");
	}
	
	/**
	 * The page name goes between the help view path and a trailing slash, so "crash-course"
	 * becomes the help view path followed by crash-course/.
	 */
	public static void showHelpPage(String name)
	{
		showWebpage("http://www.gamestudio.example/help/view/" + name + "/");
	}
	
	public static void showCrashCourse()
	{
		showHelpPage("crash-course");
	}
	
	public static void showMobileHelp()
	{
		showHelpPage("xcode-ios-troubleshoot");
	}
	
	public static void showAPI()
	{
		showWebpage("http://www.gamestudio.example/developers/api/");
	}
	
	/**
	 * page picks the dialog's starting page and may be null, as the new-resource menu entry
	 * passes; a null result means the user cancelled, and nothing is created.
	 */
	public void createNew(AbstractPage<?> page)
	{
		TaskManager.preShowDialog();
		CreateNewDialog dg = new CreateNewDialog(SW.get(), page);
		TaskManager.postShowDialog();
		
		if(dg.getResult() != null)
		{
			gameCenter.create(dg.getResult(), dg.getSelectedType());	
		}
	}
	
	public void createNew()
	{
		// Starts the create dialog on whichever page of the game center is showing; needs
		// gameCenter to be non-null.
		createNew(gameCenter.getCurrentPage());
	}
	
	public void saveGame(AppCallback callback)
	{
		// Saves every opened document and the game with the second argument false, unlike the true
		// used before previews; callback may be null when nothing must follow the save.
		MasterWriter.save(SW.get().getWorkspace().getAllOpenedDocuments(), false, Game.getGame(), SW.get().getWorkspace(), callback);
	}
	
	public static void importResource()
	{
		// A cancelled chooser returns null and the import is skipped.
		File f = UI.showOpenFileChooser(lang.get("globals.open"));
		
		if(f != null)
		{
			dropInResource(f, true);
		}
	}
	
	/**
	 * Imports a resource from a PNG whose embedded metadata is base64-encoded XML; the root
	 * element's type attribute selects how it is handled.
	 */
	public static void dropInResource(File f, boolean openAfterwards)
	{
		try
		{
			BufferedImage img = GraphicsUtilities.toCompatibleImage(ImageUtil.readRasterImage(f));
	        String metadata = ImageUtil.readMetadataFromPNG(f);
	        
	        // A PNG without that metadata is ignored without any message.
	        if(metadata == null || metadata.isEmpty())
	        {
	        	return;
	        }
	        
	        Element root = FileHelper.readXMLFromBase64String(metadata).getDocumentElement();
	        
	        // If it is a pack - separate it into resources, copying each over to the correct folders
	        if(root.getAttribute("type").equals("pack"))
	        {
				// A "pack" is split by ResourceImporter into separate resources instead of being
				// handed to a single page.
				ResourceImporter.importPack(root);
	        }
	        else // Otherwise hand the image to the page matching its type
	        {	
	        	// Any other type is used as a page tag on the game center, so a game center must
	        	// exist; the page receives the decoded image and the XML root.
	        	AbstractPage<?> page = SW.get().getApp().getGameCenter().getPageByTag(root.getAttribute("type"));
				page.dropImage(img, root, openAfterwards);
	        }
		} 
		
		catch (IOException ex)
		{
			// Read and parse errors are only logged; the user sees no dialog.
			log.error(ex.getMessage(), ex);
		}
	}

	public void showNewGameDialog()
	{
		TaskManager.preShowDialog();
		
		// A null welcome center means it was force-closed because a game is open, so a new game
		// cannot be started.
		if(welcomeCenter == null)
		{
			MessageDialog.showErrorDialog(lang.get("dg.game.new.error"), lang.get("dg.game.new.error.game.open"));
			TaskManager.postShowDialog();
			return;
		}
		
		// The kit page of the welcome center creates a kit; any other page creates a game.
		if(!welcomeCenter.isOnKitPage())
		{
			// postShowDialog runs here only when the dialog returns 2.
			if(GamePropertiesDialog.showNewGameDialog(SW.get()) == 2)
			{
				TaskManager.postShowDialog();
			}
		}
		
		else
		{
			if(GamePropertiesDialog.showNewKitDialog(SW.get()) == 2)
			{
				TaskManager.postShowDialog();
			}
		}
	}
	
	public void showGameSettings(String startPage)
	{
		TaskManager.preShowDialog();
		// startPage may be null, as the action handlers pass, to open the dialog on its default
		// page.
		GameSettingsDialog.showGameSettings(SW.get(), startPage);
		TaskManager.postShowDialog();
	}
	
    public void tryOpenGame(String gameName)
    {
    	// Opening runs as a task so that the game loads off the event thread.
    	SW.get().getTaskManager().run(new OpenGameTask(gameName));
    }
    
    public void tryOpenResource(AbstractResource toLoad, boolean isNew)
    {
        SW.get().getTaskManager().run(new OpenResourceTask(SW.get().getWorkspace(), toLoad, isNew));
    }

	public void tryOpenResource(AbstractResource toLoad, boolean isNew, AppCallback callback)
    {
        // Same as the two-argument form, but callback lets the caller act once the resource has
        // loaded.
        SW.get().getTaskManager().run(new OpenResourceTask(callback, SW.get().getWorkspace(), toLoad, isNew));
    }
	
	/**
	 * Returns true when saving proceeds, is skipped or is declined, and false only on Cancel, so
	 * callers can abort what they were about to do.
	 */
	public boolean trySaveGame(AppCallback callback, String smallText)
	{
		// With no game open there is nothing to save, and the callback runs at once with true.
		if(Game.noGameOpened())
		{
			if(callback != null)
				callback.callWhenDone(true);

			return true;
		}
		
		// With autosave on, no prompt appears and saving starts directly.
		if(Session.instance().fetchBool("prefs.autosave"))
		{
			saveGame(callback);
			return true;
		}

		else
		{		
			UI.Choice result = UI.showYesNoCancelPrompt
			(
				lang.get("globals.confirmgame",
				new String[]{Game.getGame().getName()}),
				smallText,
				lang.get("globals.save"), 
				lang.get("globals.nosave"), 
	            lang.get("globals.cancel")
	        );
			
			if(result == UI.Choice.YES)
	        {
				saveGame(callback);
				return true;
	        }
			
			else if(result == UI.Choice.NO)
			{
				// Declining the save reports success to the callback, which then runs its
				// follow-up without writing.
				callback.callWhenDone(true);
				return true;
			}
			
			else
			{
				return false;
			}
		}
	}
	
	/**
	 * Same prompt as quitting, but GameClosedCallback follows, so the app stays open and returns
	 * to the welcome screen.
	 */
	public void promptToCloseGame()
	{
		GameClosedCallback callback = new GameClosedCallback(this);
		TaskManager.preShowDialog();
		UI.Choice result = UI.showYesNoCancelPrompt
		(
			lang.get("globals.confirmgameclose"),
			lang.get("globals.confirmchanges.lost"),
			lang.get("globals.save"), 
			lang.get("globals.nosave"), 
            lang.get("globals.cancel")
        );
		
        if(result == UI.Choice.YES)
        {
			saveGame(callback);        
        }

        else if(result == UI.Choice.NO)
        {
			callback.callWhenDone(true);
        }
        
        TaskManager.postShowDialog();
	}
    
    public void cleanupUnusedFiles()
    {
    	Game game = Game.getGame();
		
		// Removing unused files needs an explicit Yes; Cancel leaves the game untouched.
		UI.Choice result = UI.showYesCancelPrompt
		(
			lang.get("crusher.prompt", new String[]{game.getName()}), 
			lang.get("crusher.prompt.i"),
			lang.get("globals.continue"),
			lang.get("globals.nocontinue")
		);
		
		if(result == UI.Choice.YES)
		{
			// The success dialog is shown right after crushGame returns, with no check of its
			// outcome.
			GameCrusher.crushGame(game);
			MessageDialog.showGenericDialog("", lang.get("crusher.success"));
		}
    }
    
    public void convertKit()
    {
    	Game game = Game.getGame();
    	
    	// The direction is taken from the state before conversion: a kit becomes a game and a game
    	// becomes a kit.
    	boolean isKit = game.isKit();
    	String msg = isKit ?  lang.get("globals.confirmkittogame", new String[]{game.getName()}) 
    			: lang.get("globals.confirmgametokit", new String[]{game.getName()});
		
		UI.Choice result = UI.showYesCancelPrompt
		(
			msg, 
			"",
			lang.get("globals.continue"), 
			lang.get("globals.cancel")
		);
		
		if(result == UI.Choice.YES)
		{
			try
			{
				// game.xml is read from the current game folder, and its root kit attribute is
				// switched to match the new state.
				File gameXML = new File(Locations.getCurrentGameLocation() + "game.xml");
				String msg2 = "";
				
				Document doc = FileHelper.readXMLFromFile(gameXML);

				Element e = doc.getDocumentElement();
				
				// Game to kit: the kit file is written and the flag is set before game.xml is
				// saved, then the whole game is saved.
				if(!isKit)
				{
					e.setAttribute("kit", "true");
					              
					KitFileWriter.write(game);
					game.setKit(true);
					msg2 = lang.get("globals.success.gametokit", new String[]{game.getName()});
					
					FileHelper.writeXMLToFile(doc, gameXML);
					saveGame(null);
				}
				
				else
				{
					// Kit to game goes ahead only if kit.xml was deleted; otherwise game.xml and
					// the kit flag are left as they were, and an error message is shown.
					boolean deleted = FileHelper.delete(new File(Locations.getCurrentGameLocation(), "kit.xml"));
					
					if(deleted)
					{
						e.setAttribute("kit", "false");
						game.setKit(false);
						msg2 = lang.get("globals.success.kittogame", new String[]{game.getName()});
						
						FileHelper.writeXMLToFile(doc, gameXML);
						saveGame(null);
					}
					
					else
					{
						msg2 = lang.get("errors.save.kittogame", new String[]{game.getName()});
					}
				}
				
				// The menu label is set from the state after conversion, so it offers the reverse
				// step next time.
				if (game.isKit())
					SW.get().getMenu().convertKitText(lang.get("menu.file.kittogame"));
				
				else
					SW.get().getMenu().convertKitText(lang.get("menu.file.gametokit"));
				
				MessageDialog.showGenericDialog("", msg2);
			}
			
			catch(IOException e)
			{
				// A read or write failure on game.xml is logged, and no message or menu change
				// follows.
				log.error(e.getMessage(), e);
			}
		}
    }
    
    public void reloadCurrentDocument()
    {
    	if(Game.noGameOpened())
    		return;
    	
    	// The flag is set before the prompt, so the confirmation appears only once per session
    	// store even when the user picks No; later calls reload at once.
    	if(!Session.instance().fetchBool("once.reloaddoc"))
    	{
    		Session.instance().put("once.reloaddoc", true);
    		
    		if(UI.showYesCancelPrompt(
    			lang.get("globals.reload.title"), 
    			lang.get("globals.reload.msg"), 
    			lang.get("globals.reload.yes"),
    			lang.get("globals.reload.no")) == UI.Choice.YES)
    		{
    			SW.get().getWorkspace().reloadCurrentDocument();
    		}
    	}
    	
    	else
    	{
    		SW.get().getWorkspace().reloadCurrentDocument();
    	}
    }
    
    /**
     * Takes the editor back to the no-game state: documents, game center, block providers,
     * definitions, settings dialog, the game object, then the welcome screen and menus.
     */
    public void closeGame()
    {
    	if(Game.getGame() == null)
    	{
    		return;
    	}

    	SW.get().getWorkspace().reset();
		// The force-close flag is raised only for closeAll and then lowered, so later document
		// closes behave normally.
		SW.get().getWorkspace().setForceClose(true);
    	SW.get().getWorkspace().closeAll();
    	SW.get().getWorkspace().setForceClose(false);
    	
    	// Must run before Game.setCurrentGame(null), since it closes the uncloseable game center
    	// tab.
    	forceGameCenterToClose();
        
        SW.get().getBlockListRegister().unregisterAllProviders();
        Definitions.closedGame();
        
        GameSettingsDialog.reset();
        
        Game.getGame().unload();
        // Clearing the current game before showWelcomeCenter makes Game.noGameOpened() true, which
        // the welcome tab needs in order to be added.
        Game.setCurrentGame(null);
        
        showWelcomeCenter();
        
        //TODO - Rather than just having this and attempting to manually set disabled on all these
        //menu items, I think we should have an 'isGameOpened()' statement in Actions.update() and if false
        //just autoset the 'disabled' of all platform menu items.
        Actions.gameClosed(true);
        // Extension definitions and palette favorites are dropped after the menus are updated,
        // leaving nothing tied to the closed game.
        DefinitionParser.removeDefinitionsForExtensions();
        FavoriteManager.closeFavorites();
        
        SW.get().setAppTitle("");
    	SW.get().repaint();
    }
    
    public void saveAs()
    {
    	TaskManager.preShowDialog();
    	// The rename dialog starts with the current name; returning that same name does nothing.
    	String newName = RenameGameDialog.show(SW.get(), Game.getGame().getName());
    	TaskManager.postShowDialog();
    	
    	if(!newName.equals(Game.getGame().getName()))
    	{
    		// If a game with the new name already exists, overwriting needs confirmation, and any
    		// other answer cancels.
    		if(new GameListModel(true).contains(newName))
    		{
    			if(UI.showYesCancelPrompt(lang.get("globals.replace.game", new String[]{newName}), "") != UI.Choice.YES)
    			{
    				return;
    			}
    		}
    		
    		// The callback gets the old and new names and runs after the save, so the copy is made
    		// from a fully saved game.
    		GameSettingsCallback callback = new GameSettingsCallback(this, null, Game.getGame().getName(), newName, true);
    		saveGame(callback);
    	}
    }
    
    public void showSignIn()
    {
    	// Unlike appStarting, this always runs authentication in silent mode.
    	SW.get().getTaskManager().run(new AuthenticateTask(SW.get().getTaskManager(), true));
    }
    
    public void signOut()
    {
    	// Removes the stored auth file, writes the placeholder "a" as user and password, clears
    	// both cache flags, and saves before quitting.
    	FileHelper.delete(new File(Locations.getPrefsDirectory() + "/auth.txt"));
    	Session.instance().put("global.user", "a");
    	Session.instance().put("global.password", "a");
    	Session.instance().put("flash.player.cache", false);
    	Session.instance().put("ios.cache", false);
    	Session.save();
    	
    	MessageDialog.showGenericDialog(lang.get("signout.prompt"), lang.get("signout.prompt.i"));
    	// Signing out ends with the normal quit prompt, so unsaved work can still be saved.
    	appClosing();
    }

	/**
	 * Only SAction events whose type is one of the six listed menu groups are routed to
	 * actionPerformed; all other events go to other listeners.
	 */
	@Override
    public boolean accepts(ActionEvent e)
    {
		if (e.getSource() instanceof SAction)
		{
			String type = ((SAction) e.getSource()).getType();
			
			return
			(
				type.equals("menu.file") || 
				type.equals("menu.gameedit") ||
				type.equals("menu.game") ||
				type.equals("menu.window") ||
				type.equals("menu.scene") ||
				type.equals("menu.help")
			);
		}
		
	    return false;
    }

    ///////////////////////////////////////////////////////////

	private static void tryUpdate()
	{
		// Updating is manual: an explanation dialog, then the download page in the browser.
		MessageDialog.showGenericDialog("How to Update", "Download and install the latest version of the software from gamestudio.example.");
		showWebpage("http://www.gamestudio.example/download/");
	}
	
	private void tryUpdateLanguage()
	{
		// Offers to save first; UpdateLanguageCallback then continues after saving, skipping or
		// declining.
		trySaveGame(new UpdateLanguageCallback(this), lang.get("globals.confirmupdate"));
	}

	public void doUpdateLanguage()
	{
		// Runs the language update as a task.
		SW.get().getTaskManager().run(new UpdateLanguageTask());
	}
	
	/**
	 * Builds the forge center on first use by opening its tab without starting at home, which also
	 * makes that tab active.
	 */
	public ForgeCenter getForgeCenter()
	{
		if(forgeCenter == null)
		{
			showForgeCenter(false);
		}
		
		return forgeCenter;
	}
	
	public void showForgeCenter(boolean startAtHome)
	{
		Workspace w = SW.get().getWorkspace();
		
		// An existing instance is reused when only its tab was closed, so startAtHome affects only
		// the first creation.
		if(forgeCenter == null || !w.isDocumentOpened(lang.get("forgecenter.title")))
		{
			if(forgeCenter == null)
			{
				forgeCenter = new ForgeCenter(startAtHome);
			}
			
			w.addNormalTab(forgeCenter, lang.get("forgecenter.title"), -1);
		}
		
		// Activated on every call, whether the tab is new or already open.
		w.setActiveDocument(lang.get("forgecenter.title"));
	}
	
	public void forceForgeCenterToClose()
	{
		if(forgeCenter != null)
		{
			Workspace w = SW.get().getWorkspace();
			
			// The field is nulled before the tab is closed, so a later show builds a fresh
			// instance.
			forgeCenter.setVisible(false);
			forgeCenter = null;
			w.closeSingleDocument(lang.get("forgecenter.title"));
		}
	}
	
	public void forceForgeCenterToRefresh()
	{
		if(forgeCenter != null)
		{
			// The URL is read before closing, because forceForgeCenterToClose nulls the field; the
			// new instance then goes back to that page.
			String URL = forgeCenter.getCurrentURL();
			forceForgeCenterToClose();
			forgeCenter = new ForgeCenter(false);
			SW.get().getWorkspace().addNormalTab(forgeCenter, lang.get("forgecenter.title"), -1);
			forgeCenter.switchToPage(URL);
		}
	}
	
	public void showGameCenter()
	{
		Workspace w = SW.get().getWorkspace();
		
		// A new game center replaces the field whenever the tab is missing, and the sandbox build
		// code and temp game folders are deleted so that nothing from an earlier game stays.
		if(gameCenter == null || !w.isDocumentOpened(lang.get("gamecenter.title")))
		{
			gameCenter = new GameCenter();
			w.addUncloseableTab(gameCenter, lang.get("gamecenter.title"));
			
			FileHelper.delete(new File(Locations.getSandboxLocation() + "/build/code/"));	

			//Clean out anything left over in the temp game folder.
			FileHelper.delete(new File(Locations.getTempGameLocation()));
		}
		
		w.setActiveDocument(lang.get("gamecenter.title"));
	}
	
	public void forceGameCenterToClose()
	{
		if(gameCenter != null)
		{
			Workspace w = SW.get().getWorkspace();
			
			gameCenter.setVisible(false);
			gameCenter = null;
			// The tab was added as uncloseable, so it must be made closable before
			// closeSingleDocument can remove it.
			w.getDocument(lang.get("gamecenter.title")).setClosable(true);
			w.closeSingleDocument(lang.get("gamecenter.title"));
		}
	}
	
	private void showWelcomeCenter()
	{
		// A new welcome center is built on each call, but its tab is added only when no game is
		// open.
		welcomeCenter = new WelcomeCenter();
		
		if(Game.noGameOpened())
		{
			SW.get().getWorkspace().addUncloseableTab(welcomeCenter, lang.get("welcome.tabtitle"));
			welcomeCenter.setupFocus();
		}
	}
	
	public void forceWelcomeCenterToClose()
	{
		if(welcomeCenter != null)
		{
			welcomeCenter.setVisible(false);
			welcomeCenter = null;
			
			// Same order as for the game center: the tab is made closable, then closed.
			SW.get().getWorkspace().getDocument(lang.get("welcome.tabtitle")).setClosable(true);
			SW.get().getWorkspace().closeSingleDocument(lang.get("welcome.tabtitle"));
		}
	}
	
	public void refreshWelcomeCenter()
	{
		// Refreshes the game and kit lists; does nothing while a game is open and the field is
		// null.
		if(welcomeCenter != null)
		{
			welcomeCenter.refreshGameList();
			welcomeCenter.refreshKitList();
		}
	}
		
	public static void exit()
	{
		log.debug("Destroying Temporary Sandbox.");
		// Deletes the session's temporary folder, then ends the JVM with status 0.
		FileHelper.delete(new File(Session.instance().getTempPath()));
		
		System.exit(0);
	}
	
    // restart the application
	public static void restart()
	{
		try
		{
			// Starts a new copy of the app with an OS-specific command run from the current
			// directory, then exits this one.
			if(Util.isMacOSX())
			{
				Runtime.getRuntime().exec("open Callera.app"); 
			} 
						
			else if(Util.isWindows())
			{
				Runtime.getRuntime().exec("Callera.exe"); 
			}
			
			else
			{
				Runtime.getRuntime().exec("java -jar ./sw.jar"); 
			}
			
			exit();
		}
		
		catch(IOException e) 
		{
			// If the launch command fails, the error is logged and the running instance stays
			// open.
			log.error(e.getMessage(), e);
		}
	}
	
	public static void showCallDialog()
	{
		// Like the other modal helpers, the dialog is built between preShowDialog and
		// postShowDialog.
		TaskManager.preShowDialog();
		new CallDialog();
		TaskManager.postShowDialog();
	}
	
	public static void showPrefs()
	{
		TaskManager.preShowDialog();
        // Goes through the app instance so the lazily built preferences dialog is reused.
        SW.get().getApp().getPreferencesDialog().display();
		TaskManager.postShowDialog();
	}
	
	public static void showAbout()
	{
		TaskManager.preShowDialog();
		try
		{
			// The About view shows the splash image; a missing image is only logged.
			Splash.displaySplash(Loader.getResource("res/global/splash.png"));
		} 
		catch (IOException e)
		{
			log.error(e.getMessage(), e);
		}
		TaskManager.postShowDialog();
	}
	
	public static void showAndroidTips()
	{
		// The tips dialog appears only while the once.android.device flag is true, and that same
		// key is passed to the dialog.
		if(Session.instance().fetchBool("once.android.device"))
		{
			try
			{
				new GenericImageDialog
				(
					lang.get("build.hx.android.tips"), 
					Loader.getResourceAsByteArray("res/mobile/test-on-android.png"), 
					530, 422, 
					new Color(4802889), 
					"once.android.device", 
					"http://www.gamestudio.example/help/view/setup-android",
					false
				);
			}
			
			catch (IOException e)
			{
				log.error(e.getMessage(), e);
			}
		}
	}
	
	public static void showUpsellPage()
	{
    	// Subscribers of any tier are sent to the upgrade page, everyone else to the general
    	// pricing page.
    	if(Session.instance().isSomeKindOfSubscriber())
    	{
    		showWebpage("http://www.gamestudio.example/pricing/upgrade/");
    	}
    	
    	else
    	{
    		showWebpage("http://www.gamestudio.example/pricing/");
    	}
	}
	
	public static void showExpiredPage()
	{
		// Shows the renewal notice first, then opens the renewal page.
		MessageDialog.showGenericDialog
		(
			"Renewal Notice",
			"Your Callera subscription has expired. Please renew to use this feature. If "
			+ "you think this is a mistake, please contact us."
		);
		showWebpage("http://www.gamestudio.example/pricing/renew/");
	}

	public static void showIndieUpsell()
	{
		try
		{
			// The two upsell dialogs differ only in image and flag key; both open the upgrade page
			// for subscribers and the pricing page otherwise.
			new GenericImageDialog
			(
				"", 
				Loader.getResourceAsByteArray("res/global/callera-pro-upsell.png"), 
				480, 
				380, 
				Theme.DIALOG_BORDER, 
				"once.upsell.pro", 
				Session.instance().isSomeKindOfSubscriber() ? "http://www.gamestudio.example/pricing/upgrade/" : "http://www.gamestudio.example/pricing/",
				true
			);
		}

		catch (IOException e)
		{
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Shown by isStudio, and by the iOS upgrade menu entry, when the Studio tier is missing.
	 */
	public static void showStudioUpsell()
	{
		try
		{
			new GenericImageDialog
			(
				"", 
				Loader.getResourceAsByteArray("res/global/ios-pro-upsell.png"), 
				480, 
				380, 
				Theme.DIALOG_BORDER, 
				"once.upsell.ios", 
				Session.instance().isSomeKindOfSubscriber() ? "http://www.gamestudio.example/pricing/upgrade/" : "http://www.gamestudio.example/pricing/",
				true
			);
		}

		catch (IOException e)
		{
			log.error(e.getMessage(), e);
		}
	}
}
