/*
 * Holds the application's settings for one process in one lazily built object, with two
 * string-keyed maps: a per-workspace map and a global map for the workspace location and upgrade
 * flags. The first call to instance() seeds defaults, lets Windows registry values replace them,
 * then loads the global prefs file, the workspace prefs file and the auth file in that order. It
 * also attaches the file log appender, applies proxy settings, creates a temp folder and copies
 * bundled extensions into the workspace once. Typed fetch methods turn stored values, which may be
 * strings after loading from disk, into strings, ints or booleans with fallbacks. save() writes
 * both files back, and setWorkspaceDir() checks a new location and moves the workspace folders on
 * a worker.
 */
package callera.sw;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import callera.core.lib.Game;
import callera.sw.app.LogViewer;
import callera.sw.app.tasks.CalleraWorker;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;
import callera.sw.util.Loader;
import callera.sw.util.Locations;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.dg.MessageDialog;
import callera.thirdparty.misc.WinRegistry;

public final class Session
{		
		/**
		 * Private, so every caller goes through instance(), which does all the seeding and
		 * loading; a bare object would have empty maps.
		 */
		private Session() {}
		private static final Logger log = Logger.getLogger(Session.class);
		/**
		 * Set once inside instance() and read directly by the static helpers save, writeAuthFile,
		 * writeGlobalPrefsFile and ProxyAuthenticator, so those throw a NullPointerException if
		 * they run before instance() has been called.
		 */
		private static Session instance;
		/**
		 * Per-workspace settings: seeded defaults, the workspace prefs file, the auth file and
		 * runtime values such as build, temp path and log file. save() writes this whole map to
		 * the prefs file.
		 */
		private final HashMap<String, Object> map = new HashMap<String, Object>();
		/**
		 * Workspace-independent settings; writeGlobalPrefsFile persists four of its keys to the
		 * global prefs file.
		 */
		private final HashMap<String, Object> globalMap = new HashMap<String, Object>();
		
		//Constants
		//special
		public static final String EDU_KEY = "global.training";
		/**
		 * Each constant is both a key into a map and the key written to the prefs files, so
		 * changing a string leaves values saved under the old key unread.
		 */
		public static final String DEFAULT_USERNAME = "global.default.user";
		public static final String DEFAULT_PASSWORD = "global.default.password";
		
		// Security
		public static final String GLOBAL_EULA = "global.minimized";
		public static final String GLOBAL_EULA_TIME = "global.time";
		public static final String GLOBAL_EULA_SUBMITTED = "global.iconified";
		
		//Prefs
		public static final String GLOBAL_WORKDIR = "global.workdir";
		public static final String NEW_WORKDIR_STYLE = "global.workdir.style";
		public static final String NEW_EXT_STYLE = "global.extension.style";
		public static final String NEW_ENGINE_EXT_STYLE = "global.engine.extension.style";
		public static final String USE_USERNAME = "global.useuser";
		public static final String GLOBAL_PREFS = "global.prefs";
		public static final String GLOBAL_LOCALE = "global.locale";
		public static final String GLOBAL_GAMEDIR = "global.gamedir";
		public static final String GLOBAL_PUBDIR = "global.pubdir";
		public static final String GLOBAL_LIBRARY = "global.library";
		
		public static final String PREFS_AUTOSAVE = "prefs.autosave";
		public static final String PREFS_AUTOUPDATE = "prefs.autoupdate";
		public static final String PREFS_AUTH = "prefs.auth";
		public static final String PREFS_DESIGNER_HELP = "prefs.design.help";
		public static final String PREFS_EXPORT_POPUP = "prefs.exportpopup";
		public static final String PREFS_REPOSITORIES_ENABLED = "prefs.repositories.enabled";
		
		//user
		public static final String USERNAME = "global.user";
		public static final String PASSWORD = "global.password";
		public static final String USERGROUP = "global.group";
		public static final String CURR_PLATFORM = "global.runplatform";
		
		//network
		public static final String BUILD = "build";
		public static final String BUILD_DATE = "build.date";
		public static final String VERSION = "version";
		public static final String DEBUG = "debug";
		public static final String PROJECT = "project";
		
		//URLs
		public static final String URL_API = "url.api";
		public static final String URL_WIKI = "url.wiki";
		public static final String URL_FAQ = "url.faqs";
		public static final String URL_ANNOTATION = "url.annotation";
		public static final String URL_PUBLISH = "url.publish";
		public static final String URL_UPDATE = "url.update";
		public static final String URL_BASE = "url.base";
		public static final String URL_FORGE = "url.stencylforge";
		public static final String URL_FORGE_STATIC = "url.stencylforge.static";
		public static final String URL_LANG = "url.lang";

		//private
		public static final String SIGN_IN = "signin";
		
		//ui
		public static final String APP_WIDTH = "global.width";
		public static final String APP_HEIGHT = "global.height";
		public static final String APP_MAX = "global.maximized";
		public static final String APP_TOOLBAR = "global.toolbar";
		public static final String SHOW_WELCOME = "welcome.show";
		
		//first time startups
		public static final String RELOAD_FIRST_TIME = "once.reloaddoc";
		public static final String WELCOME_FIRST_TIME = "once.welcome";
		public static final String DESIGN_FIRST_TIME = "once.design";
		public static final String CRASH_COURSE_START = "once.cc.start";
		public static final String CRASH_COURSE_FINISH = "once.cc.finish";
		public static final String ONCE_IOS_DEVICE = "once.ios.device";
		public static final String ONCE_ANDROID_DEVICE = "once.android.device";
		public static final String ONCE_LEGEND = "once.dm.legend";
		public static final String ONCE_IOS_UPSELL = "once.upsell.ios";
		public static final String ONCE_PRO_UPSELL = "once.upsell.pro";
		public static final String ONCE_CALLERA3_UPSELL = "once.upsell.30";
		/**
		 * Same string as WELCOME_FIRST_TIME, so both constants share one entry; in instance() the
		 * later putDefault for ONCE_WELCOME leaves it seeded true.
		 */
		public static final String ONCE_WELCOME = "once.welcome";
		public static final String ONCE_LINUX64 = "once.linux64";

		public static final String ONCE_VISUAL_STUDIO = "once.visualstudio";
		public static final String ONCE_GCC = "once.gcc";

		//UI - Logs
		public static final String AUTO_LOGS = "ui.logs.autoshow";
		
		//Performance
	    public static final String ENABLE_EFFECTS = "perf.effects";
	    public static final String ENABLE_TINTING = "perf.tint";
	    
	    //Preview
		public static final String PREVIEW_BROWSER = "preview.browser";
		public static final String RUN_MONITOR = "preview.showfps";
		public static final String PREVIEW_DEBUG_DRAW = "preview.debugdraw";

		public static final String TAB_LAYOUT = "ui.tab.layout";
		public static final String COLORED_TABS = "ui.tab.colored";
		
		public static final String SCALE_DEFAULT = "ui.import.scale";
		public static final String RESIZE_DEFAULT = "ui.import.resize"; //resize method
		
		//external tools
		public static final String IMAGE_EDITOR = "ext.imageeditor";
		public static final String IMAGE_EDITOR_PATH = "ext.imageeditor.path";
		
		public static final String SOUND_EDITOR = "ext.soundeditor";
		
		public static final String CODE_EDITOR = "ext.codeeditor";
		public static final String CODE_EDITOR_PATH = "ext.codeeditor.path";
		
		public static final String WIN8_SDK_PATH = "ext.win8sdk.path";
		
		public static final String XCODE_PATH = "ext.xcode.path";

		public static final String XCODE_IGNORE_SELECT = "ext.xcode.ignoreselect";

		//proxy
		public static final String PROXY_HOST = "proxy.host";
		public static final String PROXY_PORT = "proxy.port";
		public static final String PROXY_AUTH_USERNAME = "proxy.username";
		public static final String PROXY_AUTH_PASSWORD = "proxy.password";
		
		//convenience
		public static final String IOS_CACHE = "ios.cache";
		public static final String FLASH_CACHE = "flash.player.cache";
		public static final String PLANS_CACHE = "numbers.cache";
		public static final String PUBLISH_TYPE = "publish.type";
		public static final String BUILD_TYPE = "publish.build.type";
		
		//networking
		public static final String CONNECTION_TIMEOUT = "net.timeout";
		public static final String STENCYLTALK_ENABLED = "talk.enabled";
		public static final String HTML5_ENABLED = "html5.enabled";
		public static final String CPPIA_ENABLED = "cppia.enabled";
		public static final String OPENFL_NEXT_ENABLED = "openfl.next.enabled";
		
		//beta features
		public static final String SIMPLE_PALETTE = "prefs.designmode.simplepalette";
		
		//other
		public static final String CALLERA_TEMP_PATH = "temp.path";
		public static final String JAVA_HOME = "java.path";
		
		public static final String LOGVIEWER_WIDTH = "logviewer.width";
		public static final String LOGVIEWER_HEIGHT = "logviewer.height";
		public static final String LOGVIEWER_MAXIMIZED = "logviewer.maximized";
		public static final String LOGVIEWER_ONTOP = "logviewer.ontop";
		public static final String LOGVIEWER_HIDE_STACKTRACE_COLUMN = "logviewer.col.stacktrace";
		public static final String LOGVIEWER_HIDE_LEVEL_COLUMN = "logviewer.col.level";
		public static final String LOGVIEWER_HIDE_TIME_COLUMN = "logviewer.col.time";
		public static final String LOGVIEWER_HIDE_SOURCE_COLUMN = "logviewer.col.source";
		
		public static final String LAST_LOGFILE = "logfile";
		
		
		//lang
		public static final String LANGUAGE_DEBUG = "lang.debug";
		
		//========================================================================================
		// Singleton Pattern
		//========================================================================================
		
		public static synchronized Session instance()
		{
			// The method is synchronized on the class, so concurrent first callers run this setup
			// once; every later call only returns the existing object.
			if (instance == null)
			{
				// Assigned before any seeding because save() and writeAuthFile(), called further
				// down, read the static field rather than a local.
				instance = new Session();
				
				//urls
				instance.put(URL_API, "http://www.vendor.example/developers/api/");
				// These go through put, not putDefault, so the Windows registry is never consulted
				// for the URL keys.
				instance.put(URL_WIKI, "http://www.vendor.example/help/");
				instance.put(URL_FAQ, "http://www.vendor.example/help/");
                instance.put(URL_ANNOTATION, "http://www.vendor.example/help/");
			    instance.put(URL_PUBLISH, "http://www.vendor.example/");
			    instance.put(URL_FORGE, "http://www.vendor.example/forge/");
			    instance.put(URL_FORGE_STATIC, "http://static.vendor.example/forge/");
			    instance.put(URL_LANG, "http://vendor-net.example/language/");

			    instance.put(URL_BASE, "http://www.vendor.example/");
			    instance.put(URL_UPDATE, "http://www.vendor.example/");

				// defaults, may be overridden by the registry or the prefs file
				instance.putDefault(CONNECTION_TIMEOUT, 8000);
				
				instance.putDefault(APP_WIDTH, -1);
				instance.putDefault(APP_HEIGHT, -1);
				instance.putDefault(APP_MAX, false);
				
				instance.putDefault(SHOW_WELCOME, true);
				instance.putDefault(APP_TOOLBAR, true);
				
				instance.putDefault(ENABLE_EFFECTS, false);
				instance.putDefault(ENABLE_TINTING, true);
				
				instance.putDefault(PREVIEW_BROWSER, true);
				instance.putDefault(RUN_MONITOR, false);
				instance.putDefault(PREVIEW_DEBUG_DRAW, false);
				
				instance.putDefault(TAB_LAYOUT, false);
				instance.putDefault(COLORED_TABS, false);
				
				// Stored as the scale's name string; getDefaultScale parses it back and falls back
				// to X1 on a name it cannot parse.
				instance.putDefault(SCALE_DEFAULT, Game.Scale.X4.name);
				instance.putDefault(RESIZE_DEFAULT, 2);
				
				instance.putDefault(STENCYLTALK_ENABLED, true);
				instance.putDefault(EDU_KEY, false);
				
				//external tools
				instance.putDefault(IMAGE_EDITOR, 0);
				instance.putDefault(IMAGE_EDITOR_PATH, "");
				
				instance.putDefault(SOUND_EDITOR, "");
				
				instance.putDefault(CODE_EDITOR, 0);
				instance.putDefault(CODE_EDITOR_PATH, "");
				
				instance.putDefault(WIN8_SDK_PATH, "");
				
				instance.putDefault(XCODE_PATH, "");
				instance.putDefault(XCODE_IGNORE_SELECT, false);

				//proxy
				instance.putDefault(PROXY_HOST, "");
				instance.putDefault(PROXY_PORT, "");				
				instance.putDefault(PROXY_AUTH_USERNAME, "");
				instance.putDefault(PROXY_AUTH_PASSWORD, "");
				
				//special defaults
				instance.putDefault(DEFAULT_USERNAME, "");
				instance.putDefault(DEFAULT_PASSWORD, "");
				instance.putDefault(IOS_CACHE, false);
				
				 //common features
				instance.putDefault(SIMPLE_PALETTE, false);
				
				//preferences
				instance.putDefault(DEBUG, false);
				instance.putDefault(PREFS_AUTOSAVE, true);
				instance.putDefault(AUTO_LOGS, true);
				instance.putDefault(PREFS_EXPORT_POPUP, true);
				instance.putDefault(CURR_PLATFORM, 0);
				instance.putDefault(PUBLISH_TYPE, 0);
				instance.putDefault(BUILD_TYPE, 0);
				
				instance.putDefault(LANGUAGE_DEBUG, false);
				instance.putDefault(HTML5_ENABLED, false);
				instance.putDefault(CPPIA_ENABLED, false);
				instance.putDefault(OPENFL_NEXT_ENABLED, false);
				
				//Security
				instance.putDefault(GLOBAL_EULA, true);
				// Stored as a language code string such as "en"; getLocale builds a Locale from
				// it.
				instance.putDefault(GLOBAL_LOCALE, Locale.ENGLISH.getLanguage());
				
				//FTUEs
				instance.putDefault(RELOAD_FIRST_TIME, false);
				instance.putDefault(WELCOME_FIRST_TIME, false);
				instance.putDefault(DESIGN_FIRST_TIME, false);
				instance.putDefault(CRASH_COURSE_START, false);
				instance.putDefault(CRASH_COURSE_FINISH, false);
				instance.putDefault(ONCE_IOS_DEVICE, true);
				instance.putDefault(ONCE_ANDROID_DEVICE, true);
				instance.putDefault(ONCE_LEGEND, true);
				instance.putDefault(ONCE_IOS_UPSELL, true);
				instance.putDefault(ONCE_PRO_UPSELL, true);
				instance.putDefault(ONCE_CALLERA3_UPSELL, true);
				instance.putDefault(ONCE_WELCOME, true);

				instance.putDefault(ONCE_VISUAL_STUDIO, true);
				instance.putDefault(ONCE_GCC, true);
				instance.putDefault(ONCE_LINUX64, true);

				//LogViewer Settings
				instance.putDefault(LOGVIEWER_WIDTH, 800);
				instance.putDefault(LOGVIEWER_HEIGHT, 600);
				instance.putDefault(LOGVIEWER_MAXIMIZED, false);
				instance.putDefault(LOGVIEWER_ONTOP, false);
				
				instance.putDefault(LOGVIEWER_HIDE_STACKTRACE_COLUMN, true);
				instance.putDefault(LOGVIEWER_HIDE_LEVEL_COLUMN, true);
				instance.putDefault(LOGVIEWER_HIDE_TIME_COLUMN, false);
				instance.putDefault(LOGVIEWER_HIDE_SOURCE_COLUMN, true);
				
				
				//global defaults
				instance.globalMap.put(GLOBAL_WORKDIR, "");
				// globalMap defaults are put directly, never through putDefault, so the registry
				// does not affect them; the global prefs file, when present, is then read into the
				// same map.
				instance.globalMap.put(NEW_WORKDIR_STYLE, true);
				// With true as the default, a fresh install without a global prefs file skips the
				// one-time extension copy below; only a stored false triggers it. The engine flag
				// defaults to false, so that copy runs unless a stored true says otherwise.
				instance.globalMap.put(NEW_EXT_STYLE, true);
				instance.globalMap.put(NEW_ENGINE_EXT_STYLE, false);
				instance.globalMap.put(JAVA_HOME, "");
				
				// move global prefs from the old Windows location
				copyOldWinPrefs();
				
				// copyOldWinPrefs runs just before this check, so a file moved from the old
				// Windows location is found and read here.
				if (new File(Locations.GLOBAL_PREFS).exists())
				{
					Loader.readLocalDictionary(Locations.GLOBAL_PREFS, instance.globalMap);
				}
				
				String prefsLocation = Locations.getPrefsLocation();
				
				if(new File(prefsLocation).exists())
				{
					Loader.readLocalDictionary(prefsLocation, instance.map);
				}
				
				else
				{
					log.error("Your workspace is missing or corrupt. " + prefsLocation + " does not exist.");
					
					// With no workspace prefs file, save() creates it from the values seeded so
					// far and also rewrites the global prefs file.
					save();
				}
								
				String logfile = Locations.getLogfile();
				// Kept in map so getCurrentLogfile can report it; being in map, it is also written
				// to the prefs file by the next save().
				instance.put(LAST_LOGFILE, logfile);
				
				try
				{
					// ISO 8601 timestamp, level left-justified to five characters, thread name,
					// logger name, message, then a line separator.
					PatternLayout layout = new PatternLayout("%d{ISO8601} %-5p [%t] %c: %m%n");
					FileAppender appender = new FileAppender(layout, logfile);
					
					appender.setEncoding("UTF-8");
										
					//Use the root for logging across the app.
					Logger.getRootLogger().addAppender(appender);
				}
				
				catch(IOException e)
				{
					// Startup continues without the file log if the appender cannot open the file.
					log.error(e.getMessage(), e);
				}
				
				LogViewer.init();
				
				// Relative paths, so they resolve against the process working directory, not the
				// workspace.
				File versionFile = new File("plaf/version.txt");
				File buildDateFile = new File("plaf/builddate.txt");
				
				String build, buildDate;
				
				try
				{					
					// trim drops the trailing newline so the value can be placed inside log lines
					// such as the "(b...)" suffix below.
					build = FileUtils.readFileToString(versionFile).trim();
				}
				
				catch(IOException e)
				{
					log.error(e.getMessage(), e);						
					build = "Unknown"; //still can proceed
				}
				
				try
				{					
					buildDate = FileUtils.readFileToString(buildDateFile).trim();
				}
				
				catch(IOException e)
				{
					log.error(e.getMessage(), e);						
					buildDate = "Unknown"; //still can proceed
				}
				
				instance.put(BUILD, build);
				instance.put(BUILD_DATE, buildDate);
				// The version comes from a compiled-in constant, unlike build and build date,
				// which come from files.
				instance.put(VERSION, Launcher.CALLERA_VERSION);
				
				// Do we check for updates?
				if(!instance.containsKey(PREFS_AUTOUPDATE)) instance.putDefault(PREFS_AUTOUPDATE, true);
								
				// These diagnostics are the first lines written through the file appender attached
				// above.
				log.info("Logfile: " + logfile);
				log.info("OS Name: " + Util.OS_NAME);
				log.info("OS Version: " + Util.OS_VERSION + (Util.isWindows64Bit() ? " (64-bit)" : ""));
				log.info("Java Version: " + Util.JAVA_VERSION);
				log.info("Callera Version: " + Launcher.CALLERA_VERSION + " (b" + build + ")");
				log.info("Callera Workspace: " + instance.getWorkspaceDir());
				log.info("User Working Directory: " + Locations.USER_DIR);
				log.info("User Home Directory: " + Locations.USER_HOME);
				log.info("System Path: " + Util.getSystemPathVariable());
				
				String fileName = Locations.getAuthsLocation();
				
				// When no auth file exists but the prefs supplied both username and password,
				// those values are copied into a new auth file. Otherwise an existing auth file is
				// read into map after the prefs file.
				if(!new File(fileName).exists())
				{
					if(instance.containsKey(USERNAME) && instance.containsKey(PASSWORD))
					{
						writeAuthFile();
					}
				}
				
				else
				{
					Loader.readLocalDictionary(fileName, instance.map);
				}
				
				// putDefault stores a value on every path, so SIGN_IN starts false, or the
				// registry value, on each launch whatever the prefs file held. PROJECT is likewise
				// overwritten with a fixed string.
				instance.putDefault(SIGN_IN, false);
				instance.put(PROJECT, "stencylworksBeta");
				
				//Cached or default proxy auth
				if(!instance.fetchString(PROXY_AUTH_USERNAME).isEmpty())
				{
					// Installed only when a proxy user is configured; it answers later proxy
					// challenges from the session's current values.
					Authenticator.setDefault(new ProxyAuthenticator());
					
			        System.setProperty("http.proxyUser", instance.fetchString(PROXY_AUTH_USERNAME));
			        System.setProperty("http.proxyPassword", instance.fetchString(PROXY_AUTH_PASSWORD));
				}
				
				//Cached or default proxy host
				if(!instance.fetchString(PROXY_HOST).isEmpty())
				{
					// Host and port are each set independently and only when non-empty, so an
					// empty port leaves http.proxyPort untouched by this code.
					System.setProperty("http.proxyHost", instance.fetchString(PROXY_HOST));
				}
				
				//Cached or default proxy port
				if(!instance.fetchString(PROXY_PORT).isEmpty())
				{
					System.setProperty("http.proxyPort", instance.fetchString(PROXY_PORT));
				}
				
				//Handle the temp folder
				File temp;
				
				// Set up temp directory
				try
				{
					// createTempFile reserves a unique name. It is deleted and recreated as a
					// folder of that name. If this fails, CALLERA_TEMP_PATH is never set and
					// getTempPath() returns "".
					temp = File.createTempFile("callera", "");
					FileHelper.delete(temp); // Delete temp file.
					temp.mkdir(); // Create it as a folder.
					// File.delete cannot remove a non-empty directory, so deleteOnExit removes
					// this folder at exit only if it is empty by then.
					temp.deleteOnExit();
					
					// The canonical path resolves links and relative parts, so getTempPath returns
					// one stable absolute string.
					instance.put(CALLERA_TEMP_PATH, temp.getCanonicalPath()); // Obtain the new common location.
				}
				
				catch(IOException e)
				{
					log.error("Could not create temporary sandbox locations.", e);
				}
				
				// Copy code extensions from plaf/sw into the workspace once.
				String loc = instance.getWorkspaceDir();
				// Relative to the working directory, like the version files.
				File oldExts = new File("plaf" + File.separator + "sw" + File.separator);
				File newExts = new File(loc + Locations.getFolderPrefix(loc) + Locations.EXTENSIONS_FOLDER);
				
				// A flag loaded from disk may be a String, not a Boolean, hence the toString and
				// parseBoolean. Setting it true in globalMap only reaches disk when save or
				// writeGlobalPrefsFile next runs.
				if (!Boolean.parseBoolean(instance.globalMap.get(NEW_EXT_STYLE).toString()))
				{
					log.info("Copying extensions to new workspace style");
					FileHelper.copyDirectory(oldExts, newExts);
					instance.globalMap.put(NEW_EXT_STYLE, true);
				}
				
				// Engine Extensions - from plaf/haxe/extensions to extensions folder.
				File oldEngineExts = new File("plaf" + File.separator + "haxe" + File.separator + "extensions");
				// Same one-time copy as above, for engine extensions, under its own flag.
				File newEngineExts = new File(loc + Locations.getFolderPrefix(loc) + Locations.ENGINE_EXT_FOLDER);
				
				if (!Boolean.parseBoolean(instance.globalMap.get(NEW_ENGINE_EXT_STYLE).toString()))
				{
					log.info("Copying engine extensions to new workspace style");
					FileHelper.copyDirectory(oldEngineExts, newEngineExts);
					instance.globalMap.put(NEW_ENGINE_EXT_STYLE, true);
				}				
				
				// Makes sure the games and extensions folders exist even when the copies above
				// were skipped; mkdirs does nothing for folders that already exist.
				new File(instance.getWorkspaceDir() + Locations.getFolderPrefix(instance.getWorkspaceDir()) + Locations.GAMES_FOLDER).mkdirs();
				new File(instance.getWorkspaceDir() + Locations.getFolderPrefix(instance.getWorkspaceDir()) + Locations.EXTENSIONS_FOLDER).mkdirs();

				LanguagePack.get();
			}
			
			return instance;
		}
		
		/**
		 * Returns the live map, not a copy, so changes made by callers are seen by getWorkspaceDir
		 * and written by writeGlobalPrefsFile.
		 */
		public HashMap<String, Object> getGlobalMap()
		{
			return globalMap;
		}
				
		/**
		 * Writes only the username and password from map to the auth file. createNewFile does
		 * nothing when the file already exists, and an IOException, for example from a missing
		 * parent folder, is logged and ignored.
		 */
		public static void writeAuthFile()
		{
			try 
			{
				new File(Locations.getAuthsLocation()).createNewFile();
				HashMap<String, Object> map = new HashMap<String, Object>();
				
				map.put(Session.USERNAME, instance.getUsername());
				map.put(Session.PASSWORD, instance.getPassword());
				Loader.writeLocalDictionary(Locations.getAuthsLocation(), map);
			} 
			
			catch (IOException e)
			{
				log.error(e.getMessage(), e);
			}
		}
		
		/**
		 * Creates the prefs file and its parent folders when missing, writes all of map to it,
		 * then rewrites the global prefs file. Both writes share one try, so an IOException in the
		 * first also skips the global write and is only logged.
		 */
		public static void save()
		{
			try
			{
    			File prefs = new File(Locations.getPrefsLocation());
    			
    			if(!prefs.exists())
    			{
         			log.warn(prefs + " does not exist. Creating new one.");
         
			      prefs.getParentFile().mkdirs();
				  prefs.createNewFile();
    			}
				
				Loader.writeLocalDictionary(Locations.getPrefsLocation(), instance.map);
				writeGlobalPrefsFile();
			} 
			
			catch (IOException e)
			{
				log.error(e.getMessage(), e);
			}	
		}

		/**
		 * Builds a fresh map of exactly four keys rather than writing globalMap itself, so other
		 * entries there, such as JAVA_HOME, never reach this file. GLOBAL_WORKDIR is taken through
		 * getWorkspaceDir, so the cleaned form is what gets stored.
		 */
		private static void writeGlobalPrefsFile()
		{
			try
			{
				new File(Locations.GLOBAL_PREFS).getParentFile().mkdirs();
				new File(Locations.GLOBAL_PREFS).createNewFile();
	            
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put(GLOBAL_WORKDIR, instance.getWorkspaceDir());
				map.put(NEW_WORKDIR_STYLE, instance.globalMap.get(NEW_WORKDIR_STYLE));
				map.put(NEW_EXT_STYLE, instance.globalMap.get(NEW_EXT_STYLE));
				map.put(NEW_ENGINE_EXT_STYLE, instance.globalMap.get(NEW_ENGINE_EXT_STYLE));

				Loader.writeLocalDictionary(Locations.GLOBAL_PREFS, map);
			}
			catch (IOException e)
			{
				log.error(e.getMessage(), e);
			}	
		}
		
		/**
		 * Windows only. It copies the old global prefs file over any file at the current location
		 * (copyFile overwrites), and deletes the old file only once the new one is confirmed to
		 * exist, so a failed copy keeps the original.
		 */
		private static void copyOldWinPrefs()
		{
			if(Util.isWindows())
			{
				try
				{ 
					File winPref = new File(Locations.OLD_WIN_GLOBAL_PREFS);
					
					if(winPref.exists()) //move gp to new location
					{
						log.info("Moving prefs file to new location.");
						
						FileUtils.copyFile(new File(Locations.OLD_WIN_GLOBAL_PREFS), 
								new File(Locations.GLOBAL_PREFS));
						
						if(new File(Locations.GLOBAL_PREFS).exists())
						{
							FileHelper.delete(winPref);
						}
					}
				}
				
				catch (IOException e)
				{
					log.error(e.getMessage(), e);
				}
			}
		}
		
		/**
		 * Applies at most one repair, testing in order: no location set, workspace folder and both
		 * global prefs files missing, old-style flag, then games folder missing. Every branch
		 * calls setWorkspaceDir without a prompt, so a move copies all folders.
		 */
		public void checkWorkspace()
		{
			if(getWorkspaceDir().isEmpty())
			{
				setWorkspaceDir(Locations.DEFAULT_WORKSPACE_LOC, false);
			}
			
			//We expect things to be here. Reset at this singular point.
			else if(!new File(getWorkspaceDir() + Locations.getFolderPrefix()).exists()
						&& !new File(Locations.OLD_WIN_GLOBAL_PREFS).exists()
						&& !new File(Locations.GLOBAL_PREFS).exists())
			{
				// Clearing GLOBAL_WORKDIR first means setWorkspaceDir takes an empty old location
				// rather than the vanished one.
				globalMap.put(Session.GLOBAL_WORKDIR, "");
				setWorkspaceDir(Locations.DEFAULT_WORKSPACE_LOC, false);
			}
			
			else if(!Boolean.parseBoolean(globalMap.get(Session.NEW_WORKDIR_STYLE).toString()))
			{
				// A workspace from before the new style flag is passed back to setWorkspaceDir
				// with its own location.
				setWorkspaceDir(getWorkspaceDir(), false);	//upgrade to do this (keep existing location)
			}
			
			else if(!new File(Locations.getGamesLocation()).exists())
			{
				// Same reset as the second branch, but reached when only the games folder is
				// missing from its expected place.
				globalMap.put(Session.GLOBAL_WORKDIR, "");
				setWorkspaceDir(Locations.DEFAULT_WORKSPACE_LOC, false);
			}
		}
		
		/**
		 * Returns "" when the stored value is missing or blank. A value ending in a backslash
		 * followed by a slash has both characters cut before Locations.getPath, and that cleaned
		 * value is written back to globalMap. A value with no trailing separator goes through
		 * getPath only for the returned string, leaving globalMap unchanged. A value already
		 * ending in / or \ is returned as it is.
		 */
		public String getWorkspaceDir()
		{
			String folder = (String) globalMap.get(GLOBAL_WORKDIR);
			
			if(folder != null && !folder.trim().isEmpty())
			{
				//Strip a stray trailing backslash-slash pair
				if(folder.endsWith("\\/"))
				{
					folder = Locations.getPath(folder.substring(0, folder.length() - 2));
					globalMap.put(GLOBAL_WORKDIR, folder);
				}
				
				//Always force a separator
				else if(!folder.endsWith("/") && !folder.endsWith("\\"))
				{
					folder = Locations.getPath(folder);
				}
			}
			
			else
			{
				folder = "";
			}
			
			return folder;
		}

		/**
		 * Returns at once on a null location. It moves only when no game is open and the absolute
		 * new path differs from the old one. It refuses a target inside one of the old workspace's
		 * subfolders, then optionally asks whether to copy contents and hands the folder work to a
		 * worker.
		 */
		public void setWorkspaceDir(String newLoc, boolean prompt)
		{
			LanguagePack lang = LanguagePack.get();
			
			if (newLoc == null)
			{
				return;
			}
			
			// if it's a different location, do the move
			final String oldLoc = getWorkspaceDir();
			// Normalized before comparing, so two spellings of the same folder can compare equal.
			newLoc = Locations.getPath(newLoc);
			
			File old = new File(oldLoc).getAbsoluteFile();
			File fnew = new File(newLoc).getAbsoluteFile();
			
			// Only move when no game is open and the location differs.
			if(Game.getGame() == null && !old.equals(fnew))
			{
				// Absolute forms for the ancestor test below; the worker rebuilds the same paths
				// later without getAbsoluteFile.
				File oldGames = new File(oldLoc + Locations.getFolderPrefix(oldLoc) + Locations.GAMES_FOLDER).getAbsoluteFile();
				File oldPrefs = new File(oldLoc + Locations.getFolderPrefix(oldLoc) + Locations.PREFS_FOLDER).getAbsoluteFile();
				File oldExts = new File(oldLoc + Locations.getFolderPrefix(oldLoc) + Locations.EXTENSIONS_FOLDER).getAbsoluteFile();
				File oldEngineExts = new File(oldLoc + Locations.getFolderPrefix(oldLoc) + Locations.ENGINE_EXT_FOLDER).getAbsoluteFile();
				File oldLogs = new File(oldLoc + Locations.getFolderPrefix(oldLoc) + Locations.LOGS_FOLDER).getAbsoluteFile();
				
				// The new location must not lie inside one of the old workspace's folders.
				for(File temp = fnew; temp != null && !temp.equals(old); temp = temp.getParentFile())
				{					
					// Can't be games.
					if (temp.equals(oldGames))
					{
						// Example: with old /w and new /w/games/a, the walk visits /w/games/a,
						// then /w/games, which equals oldGames, so this error shows and nothing
						// moves. With new /w/other it visits /w/other and stops at /w. When the
						// new path lies outside old, the walk ends after the root.
						MessageDialog.showErrorDialog("", lang.get("work.error.loc.games"));
						return;
					}
					
					// Can't be prefs.
					if (temp.equals(oldPrefs))
					{
						MessageDialog.showErrorDialog("", lang.get("work.error.loc.prefs"));
						return;
					}
					
					// Can't be logs.
					if(temp.equals(oldLogs))
					{
						MessageDialog.showErrorDialog("", lang.get("work.error.loc.logs"));
						return;
					}
					
					// Can't be code extensions.
					if (temp.equals(oldExts))
					{
						MessageDialog.showErrorDialog("", lang.get("work.error.loc.exts"));
						return;
					}

					// Can't be engine extensions.
					if (temp.equals(oldEngineExts))
					{
						MessageDialog.showErrorDialog("", lang.get("work.error.loc.engineexts"));
						return;
					}
				}
				
				final UI.Choice result;
				
				if(prompt)
				{
					// Yes copies the old contents and No creates empty folders instead; Cancel
					// returns before anything changes. Without a prompt, YES is assumed.
					result = UI.showYesNoCancelPrompt(lang.get("prefs.work.folder.copy"), lang.get("prefs.work.folder.copy.i"));
					
					if(result == UI.Choice.CANCEL)
					{
						return;
					}
				}
				
				else
				{
					result = UI.Choice.YES;
				}
				
				// Logs the location before the switch; the new one is only stored at the end of
				// the worker.
				log.info("The Callera workspace is: " + globalMap.get(GLOBAL_WORKDIR));
				
				// newLoc was reassigned above, so the anonymous worker cannot capture it; this
				// final copy is what the worker reads.
				final String finalLoc = newLoc;
				log.info("The Callera workspace is being set to: " + finalLoc);
								
				// The folder work is handed to a CalleraWorker through execute(), and
				// GLOBAL_WORKDIR only changes at the end of doInBackground.
				new CalleraWorker()
				{
					@Override
					public Integer doInBackground()
					{
						// The worker also copies the behaviors folder, which the ancestor check
						// above does not test.
						File oldGames = new File(oldLoc + Locations.getFolderPrefix(oldLoc) + Locations.GAMES_FOLDER);
						File oldPrefs = new File(oldLoc + Locations.getFolderPrefix(oldLoc) + Locations.PREFS_FOLDER);
						File oldLogs = new File(oldLoc + Locations.getFolderPrefix(oldLoc) + Locations.LOGS_FOLDER);
						File oldExts = new File(oldLoc + Locations.getFolderPrefix(oldLoc) + Locations.EXTENSIONS_FOLDER);
						File oldEngineExts = new File(oldLoc + Locations.getFolderPrefix(oldLoc) + Locations.ENGINE_EXT_FOLDER);
						File oldBeha = new File(oldLoc + Locations.getFolderPrefix(oldLoc) + Locations.BEHAVIORS_FOLDER);
						
						// Marked as new style before copying, so the flag is already set when
						// writeGlobalPrefsFile persists it below.
						globalMap.put(Session.NEW_WORKDIR_STYLE, true);
						
						File newSWWork = new File(finalLoc + Locations.getFolderPrefix(finalLoc));
						File newGames = new File(finalLoc + Locations.getFolderPrefix(finalLoc) + Locations.GAMES_FOLDER);
						File newPrefs = new File(finalLoc + Locations.getFolderPrefix(finalLoc) + Locations.PREFS_FOLDER);
						File newLogs = new File(finalLoc + Locations.getFolderPrefix(finalLoc) + Locations.LOGS_FOLDER);
						File newExts = new File(finalLoc + Locations.getFolderPrefix(finalLoc) + Locations.EXTENSIONS_FOLDER);
						File newEngineExts = new File(finalLoc + Locations.getFolderPrefix(finalLoc) + Locations.ENGINE_EXT_FOLDER);
						File newBeha = new File(finalLoc + Locations.getFolderPrefix(finalLoc) + Locations.BEHAVIORS_FOLDER);
						
						// Creates the workspace root so that the single-level mkdir in
						// createWorkspaceSubFolder has a parent.
						newSWWork.mkdirs();
						
						// Copy old preferences to new location.
						copyWorkspaceSubFolder(oldPrefs, newPrefs, "Copying preferences...", true);
						
						// Preferences were copied on both paths; only YES carries over games,
						// logs, extensions, engine extensions and behaviors. Prefs and logs pass
						// true for override, the others false.
						if(result == UI.Choice.YES)
						{
							// Copy old games to new location. 
							copyWorkspaceSubFolder(oldGames, newGames, "Copying games and kits...", false);
							
							// Copy old logs to new location.
							copyWorkspaceSubFolder(oldLogs, newLogs, "Copying log files...", true);
								
							// Copy full extension directories to new location
							copyWorkspaceSubFolder(oldExts, newExts, "Copying extensions...", false);
							
							// Copy full engine extension directories to new location
							copyWorkspaceSubFolder(oldEngineExts, newEngineExts, "Copying engine extensions...", false);
							
							copyWorkspaceSubFolder(oldBeha, newBeha, "Copying behaviors...", false);
							
						}
						
						else
						{
							//######games
							createWorkspaceSubFolder(newGames);

							//######logs
							createWorkspaceSubFolder(newLogs);
							
							//######exts
							createWorkspaceSubFolder(newExts);
							
							//######engine exts
							createWorkspaceSubFolder(newEngineExts);
							
							//######behaviors
							createWorkspaceSubFolder(newBeha);
							
							
						}
						
						
						// The switch happens only now. writeGlobalPrefsFile below reads the
						// location through getWorkspaceDir, so this put must come first for the
						// new path to be saved.
						globalMap.put(Session.GLOBAL_WORKDIR, finalLoc);
												
						// Hidden after the last copy; each copy step showed its own progress
						// message.
						SW.get().getApp().getTaskManager().hideProgress();
						writeGlobalPrefsFile();
						// The preferences dialog and welcome center are refreshed after the new
						// location is stored, so they read it.
						SW.get().getApp().getPreferencesDialog().refresh();
						SW.get().getApp().refreshWelcomeCenter();
						
						return 1;
					}
					
					//copy folder process with notification and error handling.
					private void copyWorkspaceSubFolder(File src, File dest, String msg, boolean override)
					{
						// Shows the step's message before the copy. A missing source only logs a
						// warning, so on the YES path that destination folder is not created at
						// all.
						SW.get().getApp().getTaskManager().showProgress(msg);
						
						if(src.exists())
						{
							FileHelper.copyDirectory(src, dest, override);
						}
						
						else
						{
							log.warn("'" + src.getName() + "' does not exist in old workspace. Skip.");
						}
					}
					
					private void createWorkspaceSubFolder(File dest)
					{
						if(!dest.exists())
						{
							// mkdir creates only the last level, relying on newSWWork made earlier
							// in doInBackground.
							dest.mkdir();
						}
					}
				}
				.execute();
			}
		}
		
		//Path of the current log file
		public String getCurrentLogfile()
		{
			return fetchString(LAST_LOGFILE);
		}
				
		//========================================================================================
		// API
		//========================================================================================
				
		public Locale getLocale()
		{
			// An empty code, for example from a missing key, becomes "en" and is stored in map, so
			// later calls and the next save() see it.
			String languageCode = fetchString(GLOBAL_LOCALE);
			
			if(languageCode.isEmpty())
			{
				languageCode = Locale.ENGLISH.getLanguage();
				
				put(GLOBAL_LOCALE, languageCode);
			}
			
			return new Locale(languageCode);
		}
		
		public int getWidth()
		{
			return fetchInt(APP_WIDTH);
		}
		
		public int getHeight()
		{
			return fetchInt(APP_HEIGHT);
		}
		
		public boolean isMaximized()
		{
			return fetchBool(APP_MAX);
		}
				
		public String getUsername()
		{
			return fetchString(USERNAME);
		}
		
		public int getUsergroup()
		{
			return fetchInt(USERGROUP);
		}
				
		public String getDefaultUsername()
		{
			return fetchString(DEFAULT_USERNAME);
		}
		
		public String getDefaultPassword()
		{
			return fetchString(DEFAULT_PASSWORD);
		}
		
		public boolean isAdmin()
		{
			// Only the group value 2 counts; a missing or non-numeric group reads as 0 through
			// fetchInt, so it is not admin.
			return (getUsergroup() == 2);
		}
		
		public boolean canEditResource(String name)
		{
			// Case-insensitive name match. With no stored user, getUsername is "", so only an
			// empty name passes unless the user is admin.
			return getUsername().equalsIgnoreCase(name) || isAdmin();
		}
		
		public int getTimeout()
		{
			return fetchInt(CONNECTION_TIMEOUT);
		}
		
		//Spaces are replaced with underscores
		public String getJabberUsername()
		{
			return fetchString(USERNAME).replace(' ', '_');
		}
		
		public String getPassword()
		{
			return fetchString(PASSWORD);
		}
		
		public String getTempPath()
		{
			return fetchString(CALLERA_TEMP_PATH);
		}
		
		public String getJavaHome()
		{
			return fetchString(JAVA_HOME);
		}
		
		public Game.Scale getDefaultScale()
		{					
			try
			{	
				// When fromName throws IllegalArgumentException for the stored text, X1 is
				// returned instead.
				return Game.Scale.fromName(fetchString(Session.SCALE_DEFAULT));
			}
			
			catch(IllegalArgumentException e)
			{
				return Game.Scale.X1;
			}
		}
		
		public void setDefaultScale(Game.Scale scale)
		{
			// Stores the name string, the same form that getDefaultScale parses back.
			put(Session.SCALE_DEFAULT, scale.name);
		}
		
		public int getResizeMethod()
		{
			return fetchInt(RESIZE_DEFAULT);
		}
		
		/**
		 * The true fallback applies only when SIGN_IN is absent from map. instance() always stores
		 * a value, so after startup this returns the stored flag.
		 */
		public boolean isSignedIn()
		{
			//Default to true - assume you're in, try again
			return fetchBool(SIGN_IN, true);
		}
		
		public boolean showWelcome()
		{
			return fetchBool(SHOW_WELCOME);
		}
		
		public boolean isDebug()
		{
			return fetchBool(DEBUG);
		}
		
		public boolean canAuthenticate()
		{
			return fetchBool(PREFS_AUTH, true);
		}
		
		public boolean canAutoUpdate()
		{
			// The false fallback only applies if the key is absent; instance() seeds true when the
			// prefs file lacks it.
			return fetchBool(PREFS_AUTOUPDATE, false);
		}
		
		public boolean canShowDesignerHelp()
		{
			return fetchBool(PREFS_DESIGNER_HELP, true);
		}
		
		public boolean previewFromBrowser()
		{
			return fetchBool(PREVIEW_BROWSER, false);
		}
		
		public boolean coloredTabs()
		{
			return fetchBool(COLORED_TABS, false);
		}
		
		public boolean fixedWidthTabs()
		{
			return fetchBool(TAB_LAYOUT, false);
		}
		
		public boolean extensionRepositoriesEnabled()
		{
			return fetchBool(PREFS_REPOSITORIES_ENABLED, false);
		}
		
		public boolean showEULA()
		{
			return fetchBool(GLOBAL_EULA, true);
		}
		
		public boolean sentEULA()
		{
			return fetchBool(GLOBAL_EULA_SUBMITTED, true);
		}
		
		public boolean isTalkEnabled()
		{
			return fetchBool(STENCYLTALK_ENABLED, true);
		}
		
		public boolean isExpiredSubscriber()
		{
			// Expired means no subscriber flag is true while the plans flag is. A missing
			// PLANS_CACHE counts as true.
			return !isSomeKindOfSubscriber() && fetchBool(PLANS_CACHE, true);
		}
		
		public boolean isSomeKindOfSubscriber()
		{
			return isIOSSubscriber() || isFlashSubscriber();
		}
		
		public boolean isIOSSubscriber()
		{			
			// IOS_CACHE is seeded false in instance(), so this true fallback matters only if the
			// key is absent. FLASH_CACHE has no seeded default, so a missing entry reads as a
			// Flash subscriber.
			return fetchBool(IOS_CACHE, true);
		}
		
		public boolean isFlashSubscriber()
		{
			return fetchBool(FLASH_CACHE, true);
		}
		
		public boolean isLanguageDebugMode()
		{
			return fetchBool(LANGUAGE_DEBUG, false);
		}
		
		public boolean isHTML5Enabled()
		{
			return fetchBool(HTML5_ENABLED, false);
		}
		
		public boolean isCppiaEnabled()
		{
			return fetchBool(CPPIA_ENABLED, false);
		}
		
		public boolean isOpenflNextEnabled()
		{			
			return fetchBool(OPENFL_NEXT_ENABLED, false);
		}
		
		public boolean isEducationMode()
		{
			return fetchBool(EDU_KEY);
		}
		
		//========================================================================================
		// Map Delegation
		//========================================================================================
		
		public Object put(String key, Object value)
		{
			// Changes only the in-memory map and returns the previous value; nothing reaches disk
			// until save().
			return map.put(key, value);
		}
		
		public boolean containsKey(String key)
		{
			return map.containsKey(key);
		}
		
		/**
		 * A missing key gives "". Other values are rendered with toString: the seeded Integer 8000
		 * becomes "8000" and Boolean false becomes "false".
		 */
		public String fetchString(String key)
		{
			if(!containsKey(key))
			{
				return "";
			}
			
			Object value = map.get(key);
			
			if(value instanceof String)
			{
				return (String) value;
			}
			
			return value.toString();
		}
		
		/**
		 * Accepts an Integer, or anything whose toString parses as an int: "8000" gives 8000.
		 * "8000 " or "abc" throw NumberFormatException, which is caught and yields 0, the same as
		 * a missing key.
		 */
		public int fetchInt(String key)
		{
			try
			{
				if(!containsKey(key))
				{
					return 0;
				}
				
				Object value = map.get(key);
				
				if(value instanceof Integer)
				{
					return (Integer) value;
				}
				
				return Integer.parseInt(value.toString());
			}
	
			catch(NumberFormatException e)
			{
				return 0;
			}
		}

		public boolean fetchBool(String key)
		{
			return fetchBool(key, false);
		}
		
		/**
		 * Only a missing key uses defaultValue. A present value goes through Boolean.parseBoolean,
		 * so "TRUE" is true while "yes" or "1" is false, not the default.
		 */
		public boolean fetchBool(String key, boolean defaultValue)
		{
			if(!containsKey(key))
			{
				return defaultValue;
			}
			
			Object value = map.get(key);
			
			if(value instanceof Boolean)
			{
				return (Boolean) value;
			}
			
			return Boolean.parseBoolean(value.toString());
		}
		
		/**
		 * Every path stores a value, so unlike containsKey-guarded code this overwrites whatever
		 * map held. On Windows, a non-empty registry string for the key wins, converted by the
		 * default's type: default 8000 with registry "5000" stores Integer 5000. Registry "x"
		 * makes Integer.valueOf throw NumberFormatException, an IllegalArgumentException, so 8000
		 * is stored.
		 */
		public void putDefault(String key, Object value)
		{
			try
			{
				if(Util.isWindows())
				{
					// 0x80000002 is HKEY_LOCAL_MACHINE
		            String vstr = WinRegistry.readString(0x80000002, Locations.REGISTRY_LOC, key);
		            
		            if(vstr != null && !vstr.isEmpty())
		            {
		            	// The conversion follows the default's runtime type, so a String default
		            	// such as SCALE_DEFAULT takes the registry text as it is.
		            	if(value instanceof Integer)
		            	{
		            		put(key, Integer.valueOf(vstr));
		            	}
		            	
		            	else if(value instanceof Boolean)
		            	{
		            		// Boolean.valueOf is true only for "true" in any case, so a registry
		            		// value such as "1" stores false.
		            		put(key, Boolean.valueOf(vstr));
		            	}
		            	
		            	else
		            	{
		            		put(key, vstr);
		            	}
		            	
		            	// Returns so that the registry value is not replaced by the default below.
		            	return;
		            }
				}

				put(key, value);
			}
			
            catch (IllegalArgumentException e)
            {
                put(key, value);
            } 
            
            catch (IllegalAccessException e) 
            {
                // A registry read that fails with IllegalAccessException or
                // InvocationTargetException also falls back to the given default.
                put(key, value);
            } 
            
            catch (InvocationTargetException e) 
            {
                put(key, value);
            }
		}
		
		/**
		 * Answers the proxy's requests for credentials with the session's proxy user and
		 * password, read each time it is asked; other servers get none.
		 */
		public static final class ProxyAuthenticator extends Authenticator
		{
			@Override
			protected PasswordAuthentication getPasswordAuthentication()
			{
				if(getRequestorType() != Authenticator.RequestorType.PROXY)
				{
					return null;
				}
				
				// Reads the static instance, which exists by then because instance() is what
				// installs this authenticator.
				return new PasswordAuthentication(instance.fetchString(PROXY_AUTH_USERNAME), instance.fetchString(PROXY_AUTH_PASSWORD).toCharArray());
			}
		}
}
