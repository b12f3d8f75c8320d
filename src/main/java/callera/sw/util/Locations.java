/*
 * Builds, as strings, the file-system paths the application reads and writes. When the class
 * loads, getPath turns fixed folder names into relative segments that end with a separator, and
 * the static block picks the default workspace and global prefs file for the operating system; on
 * Windows, registry values may override the workspace. Most getters join the session's workspace
 * directory, the prefix from getFolderPrefix and one of those segments, so their result depends on
 * Session state at call time. Temp-area getters start from the session temp path instead, and
 * several getters create their folder before returning it.
 */
package callera.sw.util;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.log4j.Logger;

import callera.core.lib.AbstractResource;
import callera.core.lib.Game;
import callera.sw.Session;
import callera.thirdparty.misc.WinRegistry;

public final class Locations
{    
    /**
     * Private, so the class is used only through its static members.
     */
    private Locations() {}
    
    //Registry root key HKEY_LOCAL_MACHINE
    private static final int HKEY_LOCAL_MACHINE = 0x80000002;
    
    /**
     * Declared above the static block so the registry error handlers there can use it; static
     * fields initialise in textual order, and a logger declared below the block would still be
     * null when the block runs.
     */
    private static final Logger log = Logger.getLogger(Locations.class);
    /**
     * FastDateFormat instances can be shared across threads, unlike SimpleDateFormat, so one
     * static formatter serves every caller; the pattern avoids colons and spaces so the result is
     * usable in file names.
     */
    public static final FastDateFormat FILENAME_DATE_TIME_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd_HH-mm-ss", Locale.ENGLISH);
    public static final FastDateFormat FILENAME_DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd", Locale.ENGLISH);
    public static final String DEFAULT_LOG_FORMAT = "%d{ISO8601} %-5p [%t] %c: %m%n";
    /**
     * Same log4j layout as the default, plus caller file, method and line (%F:%M:%L), which log4j
     * must work out for each logged event.
     */
    public static final String DEBUG_LOG_FORMAT = "%d{ISO8601} %-5p [%t] %c (%F:%M:%L): %m%n";
    //Bundled resources (splash, spinners, etc.) go in this folder.
	public static final String RES_FOLDER = "res/";
	/**
	 * Built from literal forward slashes, so it resolves to "res/global/" on every platform,
	 * relative to the working directory.
	 */
	public static final String RES_GLOBAL_FOLDER = RES_FOLDER + "global/";

    /**
     * getPath appends File.separator to a bare name, so this is "stencylworks/" on Unix; every
     * *_FOLDER built this way ends with a separator, which lets the getters below append file
     * names directly.
     */
    public static final String FOLDER_PREFIX = getPath("stencylworks");
    
    public static final String LOGS_FOLDER = getPath("logs");
    public static final String PREFS_FOLDER = getPath("prefs");
    public static final String GAMES_FOLDER = getPath("games");
    public static final String IOS_GAMES_FOLDER = getPath("games-ios");
    public static final String HX_GAMES_FOLDER = getPath("games-generated");
    public static final String SCENES_FOLDER = getPath("scenes");
    public static final String LANG_FOLDER = getPath("lang");
    public static final String EXTENSIONS_FOLDER = getPath("extensions");
    public static final String ENGINE_EXT_FOLDER = getPath("engine-extensions");

    
    public static final String CACHE_FOLDER = getPath("caches");
    public static final String TOOLS_FOLDER = getPath("tools");
    public static final String ANDROID_FOLDER = getPath("android-sdk");
    public static final String BEHAVIORS_FOLDER = getPath("behaviors");
    public static final String WEB_FOLDER = getPath("www");
    
    /**
     * These must stay above the static block and OLD_WIN_GLOBAL_PREFS, which read USER_HOME during
     * class initialisation.
     */
    public static final String USER_HOME = System.getProperty("user.home");
    public static final String USER_DIR = System.getProperty("user.dir");
    public static final String TEMP_DIR = System.getProperty("java.io.tmpdir");
    
    public static final String SCRATCH_FOLDER = getPath("scratch");
    /**
     * Multi-part form; on Unix getPath("data", "behavior-icons") gives "data/behavior-icons/".
     */
    public static final String BEHAVIOR_ICON_DIR = getPath("data", "behavior-icons");
    public static final String PREINSTALLED_FONTS = getPath("data", "fonts");
    public static final String PLAF_FOLDER = getPath("plaf");
    public static final String HAXE_FOLDER = getPath("plaf", "haxe");
    public static final String HAXE_LIB_FOLDER = getPath("plaf", "haxe", "lib");
    
    public static final String IOS_FOLDER = getPath("plaf", "ios");
    public static final String IPHONESIM = "iphonesim";
    public static final String IOS_LOG_NAME = "ios-sim.log";
    
    public static final String PROGRAM_FILES = System.getenv("ProgramFiles");
	/**
	 * On 64-bit Windows this is the 32-bit program folder from ProgramFiles(X86); otherwise it
	 * falls back to ProgramFiles.
	 */
	public static final String PROGRAM_FILES_X86 = (Util.isWindows64Bit() ? System.getenv("ProgramFiles(X86)") : System.getenv("ProgramFiles"));
	
	/**
	 * Tracing both cases, this always ends up equal to PROGRAM_FILES_X86: on 64-bit Windows it
	 * takes that field, and otherwise both fields hold ProgramFiles.
	 */
	public static final String DEFAULT_PROGRAM_FILES = (Util.isWindows64Bit() ? PROGRAM_FILES_X86 : PROGRAM_FILES);
    /**
     * Candidate Java parent folders in search order: the two taken from environment variables come
     * first, then fixed drive paths. Outside Windows those variables are unset, so the first two
     * entries begin with the text "null".
     */
    public static final String[] DEFAULT_JAVA_WINDOWS = new String[]
    {
    	PROGRAM_FILES_X86 + "\\Java\\",
    	PROGRAM_FILES + "\\Java\\",
    	"C:\\Program Files (x86)\\Java\\",
    	"C:\\Program Files\\Java\\",
    	"C:\\Java\\"
    };
    /**
     * Ordered candidate Java home folders: the /Library JavaVirtualMachines entries come before
     * the System framework version folders.
     */
    public static final String[] DEFAULT_JAVA_MAC = new String[]
    {
		"/Library/Java/Home",
		"/Library/Java/JavaVirtualMachines/1.8.0.jdk/Contents/Home",
		"/System/Library/Java/JavaVirtualMachines/1.8.0.jdk/Contents/Home",
		"/Library/Java/JavaVirtualMachines/1.7.0.jdk/Contents/Home",
		"/System/Library/Java/JavaVirtualMachines/1.7.0.jdk/Contents/Home",
		"/Library/Java/JavaVirtualMachines/1.6.0.jdk/Contents/Home",
		"/System/Library/Java/JavaVirtualMachines/1.6.0.jdk/Contents/Home",
		"/Library/Java/JavaVirtualMachines/1.6.jdk/Contents/Home",
		"/System/Library/Java/JavaVirtualMachines/1.6.jdk/Contents/Home",
		"/System/Library/Frameworks/JavaVM.framework/Versions/CurrentJDK/Home",
		"/System/Library/Frameworks/JavaVM.framework/Versions/1.6.0/Home",
		"/System/Library/Frameworks/JavaVM.framework/Versions/1.6./Home",
		"/System/Library/Frameworks/JavaVM.framework/Versions/1.5.0/Home",
		"/System/Library/Frameworks/JavaVM.framework/Versions/1.5/Home"
	};
	public static final String JAVA_MAC_LIBRARY       = "/Library/Java/JavaVirtualMachines/";
	public static final String JAVA_MAC_SYSTEM_LIBRARY = "/System/Library/Java/JavaVirtualMachines/";
   
    //These paths are relative to the workspace folder.
    public static final String PREFS = PREFS_FOLDER + "boot.txt";
    public static final String AUTHS = PREFS_FOLDER + "auth.txt";
    public static final String FAVS = PREFS_FOLDER + "favorites.xml";
    public static final String PICKER_FAVS = PREFS_FOLDER + "picker-favorites.xml";
    
    public static final String GAME_FILE = "game.xml";
    
    public static final String KIT_FILE = "kit.xml";
    public static final String RESOURCES = "resources";
    /**
     * Starts with a separator so it can be glued onto a folder name; RESOURCE_LIST becomes
     * "resources/data.xml" on Unix.
     */
    public static final String RESOURCE_FILE = File.separator + "data.xml";
    public static final String RESOURCE_LIST = RESOURCES + RESOURCE_FILE;
    public static final String SNIPPETS = "snippets";
    public static final String SNIPPETS_FILE = File.separator + "list.xml";
    public static final String SNIPPETS_LIST = SNIPPETS + SNIPPETS_FILE;
    public static final String SCENES = "scenes";
    public static final String LOCAL_PACK = "local";
    public static final String EXTENSION_DATA = "extension-data";
    public static final String EXTRA_DATA = "extras";
    
    /**
     * Scene paths are relative to a game folder and the caller must prefix it; for scene 7 this
     * gives "scenes/7.png", and the siblings below give "scenes/7.scn", "scenes/7.txt" and
     * "scenes/7.xml".
     */
    public static String getSceneThumbLocation(int sceneID)
    {
        return SCENES + File.separator + sceneID + ".png";
    }
    
    public static String getSceneDataLocation(int sceneID)
    {
        return SCENES + File.separator + sceneID + ".scn";
    }
    
    public static String getSceneDataAltLocation(int sceneID)
    {
        return SCENES + File.separator + sceneID + ".txt";
    }
    
    public static String getSceneHeaderLocation(int sceneID)
    {
        return SCENES + File.separator + sceneID + ".xml";
    }
    
    /**
     * Joined with "/" whatever the platform.
     */
    public static final String OLD_WIN_GLOBAL_PREFS = USER_HOME + "/CalleraWorks.prefs";
    /**
     * Both finals are assigned exactly once, at the end of the static block, after the OS and
     * registry choices.
     */
    public static final String GLOBAL_PREFS;
    public static final String DEFAULT_WORKSPACE_LOC;
    /**
     * Not final: the static block sets it to a registry key path on Windows and to "" elsewhere.
     */
    public static String REGISTRY_LOC;
    
    public static final String SPLASH_SPINNER = RES_GLOBAL_FOLDER + "spinner3grey.gif";
    public static final String PROGRESS_SPINNER = RES_GLOBAL_FOLDER + "spinner2.gif";
    public static final String SPLASH = RES_GLOBAL_FOLDER + "splash.png";
    
    static {
        String workspace, prefs;
        // Vista is tested before the generic Windows check because a Vista-or-newer system would
        // also satisfy isWindows.
        if(Util.isWindowsVistaOrNewer()) {
            // getPath gives a separator-terminated folder, such as
            // "C:\Users\<name>\AppData\Roaming\Callera\", so the prefs file name is appended
            // without a separator; an unset USERPROFILE is skipped, leaving a relative path.
            workspace = getPath(System.getenv("USERPROFILE"), "AppData", "Roaming", "Callera");
            prefs = workspace + "CalleraWorks.prefs";
        }
        else if(Util.isWindows()) {
            workspace = getPath(System.getenv("USERPROFILE"), "Application Data", "Callera");
            prefs = workspace + "CalleraWorks.prefs";
        }
        else if(Util.isLinux()) {
            // On Linux and other systems the workspace is the home folder with no trailing
            // separator, and the prefs file path supplies its own "/".
            workspace = USER_HOME;
            prefs = workspace + "/.CalleraWorks/CalleraWorks.prefs";
        }
        else {
            workspace = USER_HOME;
            prefs = workspace + "/CalleraWorks.prefs";
        }
        
        //Make sure the default workspace directory exists.
        new File(workspace).mkdirs();
        
        if(Util.isWindows()) {
            // A 64-bit system gets the Wow6432Node branch of the registry key.
            if(Util.isWindows64Bit())
                REGISTRY_LOC = "SOFTWARE\\Wow6432Node\\Callera\\Preferences";
            else
                REGISTRY_LOC = "SOFTWARE\\Callera\\Preferences";
            try {
                // Either value may come back null. The workspace is replaced only when
                // global.workdir is non-blank, so a missing or empty value keeps the OS default.
                String registryDefault = WinRegistry.readString(HKEY_LOCAL_MACHINE, REGISTRY_LOC, "global.workdir");
                String useUser = WinRegistry.readString(HKEY_LOCAL_MACHINE, REGISTRY_LOC, "global.useuser");
                if(registryDefault != null && !registryDefault.trim().isEmpty()) {
                    workspace = registryDefault;
                    // Only a value that Boolean.parseBoolean reads as true (case-insensitive
                    // "true") appends the user name. For example, "D:\Work" becomes "D:\Work\"
                    // plus USERNAME.
                    if(useUser != null && !useUser.trim().isEmpty() && Boolean.parseBoolean(useUser)) {
                        // Adds a separator only when the registry value lacks one, so "D:\Work\"
                        // and "D:\Work" both end in a single separator before the user name.
                        if(!workspace.endsWith("/") && !workspace.endsWith("\\"))
                            workspace += File.separator;
                        workspace += System.getenv("USERNAME");
                    }
                }
            }
            catch (IllegalArgumentException e) {
                // The workspace is reassigned only after both reads succeed, so any of these
                // exceptions leaves the OS default in place after logging.
                log.error(e.getMessage(), e);
            }
            catch (IllegalAccessException e) {
                log.error(e.getMessage(), e);
            }
            catch (InvocationTargetException e) {
                log.error(e.getMessage(), e);
            }
        }
        else {
            REGISTRY_LOC = "";
        }
        
        // The registry never changes prefs, so the global prefs file stays at its OS default even
        // when the workspace moves.
        GLOBAL_PREFS = prefs;
        DEFAULT_WORKSPACE_LOC = workspace;
    }
    
    public static final String SCRIPTS_PACKAGE = "scripts.";
    public static final String CODE_PACKAGE = "code.";
    
    /**
     * On Windows the home folder is HOMEDRIVE plus HOMEPATH, for example "C:" + "\Users\name"; if
     * either variable is unset, string concatenation inserts the text "null".
     */
    public static String getUserHome()
    {
        if(Util.isWindows())
        {
            return System.getenv("HOMEDRIVE") + System.getenv("HOMEPATH");
        }
        else
        {
            return USER_HOME;
        }
    }
    
    /**
     * Get the location to store logs.
     */
    public static String getLogLocation()
    {
        // Workspace dir + prefix + "logs/". With style enabled this gives
        // "<ws>stencylworks/logs/", and otherwise "<ws>stencylworks-logs/".
        return Session.instance().getWorkspaceDir() + getFolderPrefix() + LOGS_FOLDER;
    }
    
    public static String getLogfile()
    {
        // Each call stamps the current time to the second, so two calls within the same second
        // return the same file name.
        return getLogLocation() + FILENAME_DATE_TIME_FORMAT.format(new Date()) + ".log";
    }

    public static String getFilenameForToday()
    {
        return FILENAME_DATE_FORMAT.format(new Date());
    }

    public static String getLogZipName()
    {
        // Only the date is used, so every call on the same day yields the same zip name.
        return "log-" + getFilenameForToday() + ".zip";
    }
    
    public static String getScratchDirectory()
    {
        // SCRATCH_FOLDER already ends with a separator, so it is appended as is; mkdirs also
        // creates any missing parents.
        String path = getPath(Session.instance().getTempPath(), SCRATCH_FOLDER);
        new File(path).mkdirs();
        return path;
    }
    
    /**
     * "forge" folder under the temp path, created on demand.
     */
    public static String getForgeDirectory()
    {
    	// mkdir creates a single level, so the session temp path must already exist for the folder
    	// to appear.
    	String path = Session.instance().getTempPath()+ "/forge/";
    	new File(path).mkdir();
        return path;
    }

    /**
     * Preview folder inside the workspace, created on demand.
     */
    public static String getFlashDirectory()
    {
        // The prefix and "preview" form one segment, and getPath appends a separator, so callers
        // can add file names directly. mkdir creates only this last level.
        String path = getPath(Session.instance().getWorkspaceDir(), getFolderPrefix() + "preview");
        new File(path).mkdir();
        return path;
    }
    
    public static String getFlashExportSWFLocation()
    {
		Game game = Game.getGame();
    	// Uses the currently open game. The project dir already ends with a separator, and the
    	// export path follows it.
    	return getHXProjectDir(game) + "/Export/flash/bin/" + game.getName() + ".swf";
    }

    public static String getFlashSWFLocation()
    {
        return getFlashDirectory() + "Game.swf";
    }   
    
    public static String getFlashDebuggerConfigLocation()
    {
        return getUserHome() + File.separator + "mm.cfg";
    }
    
    public static String getNekoFolder()
    {
    	// Relative to the working directory, for example "plaf/neko-" followed by the short
    	// platform name and a separator.
    	return getPath("plaf", "neko-" + Util.getShortPlatformName());
    }

    public static  String getChromeLocation()
    {
        return getFlashDirectory() + "webapp.zip";
    }
    
    public static String getFolderPrefix()
    {
        // Uses the current session workspace; see the overload for how the prefix is chosen.
        return getFolderPrefix(Session.instance().getWorkspaceDir());
    }
    
    public static String getFolderPrefix(String ws)
    {
        // A blank workspace gives no prefix, so workspace getters return bare relative paths such
        // as "logs/".
        if(ws.trim().isEmpty())
            return "";

        // If global.workdir.style is not "true", the prefix is the file-name fragment
        // "stencylworks-", joined onto the next segment; if it is, the prefix is the subfolder
        // FOLDER_PREFIX. A null value in the map would throw on toString.
        if(!Boolean.parseBoolean(Session.instance().getGlobalMap().get("global.workdir.style").toString()))
            return "stencylworks-";
        else
            return FOLDER_PREFIX;
    }
    
    public static String getWorkspaceRoot()
    {
    	// Workspace dir plus prefix; with the dash style this is a name fragment rather than a
    	// folder.
    	return Session.instance().getWorkspaceDir() + getFolderPrefix();
    }

    /**
     * Location to store prefs
     */
    public static String getPrefsDirectory()
    {
        return Session.instance().getWorkspaceDir() + getFolderPrefix() + PREFS_FOLDER;
    }
    
    /**
     * Location to store prefs
     */
    public static String getPrefsLocation()
    {
        return Session.instance().getWorkspaceDir() + getFolderPrefix() + PREFS;
    }
    
    /**
     * Location to store preferences for extension with name [name]
     */
    public static String getExtensionPrefsLocation(String name)
    {
        // Per-extension files sit directly in the prefs folder as "<name>.eprefs", next to the
        // "<name>.edata" files below.
        return Session.instance().getWorkspaceDir() + getFolderPrefix() + PREFS_FOLDER + name + ".eprefs";
    }   
    
    /**
     * Location to store data files for extension with name [name]
     */
    public static String getExtensionDataLocation(String name)
    {
        return Session.instance().getWorkspaceDir() + getFolderPrefix() + PREFS_FOLDER + name + ".edata";
    }   
    
    /**
     * Location to store game prefs for extension with name [name] for game [game]
     */
    public static String getExtensionGamePrefsLocation(Game game, String name)
    {
        // The data location ends with a separator, so this is a file named ".prefs" inside that
        // folder, such as ".../extension-data/foo/.prefs".
        return getExtensionGameDataLocation(game, name) + ".prefs";
    }
    

    /**
     * Location to store extension data for game [game], extension with name [name]
     */
    public static String getExtensionGameDataLocation(Game game, String name)
    {
        // The game location ends with a separator, so this gives "<game>/extension-data/<name>/".
        return getGameLocation(game) + EXTENSION_DATA + File.separator + name + File.separator;
    }
    
    /**
     * Location to store extension extra files
     * for game [game], extension with name [name]
     */
    public static String getExtensionExtrasDataLocation(Game game, String name)
    {
        return getGameLocation(game) + EXTRA_DATA + File.separator + name + File.separator;
    }
    
    /**
     * Location of the auth file.
     */
    public static String getAuthsLocation()
    {
        return Session.instance().getWorkspaceDir() + getFolderPrefix() + AUTHS;
    }
    
    /**
     * Location to store favorites.
     */
    public static String getFavsLocation()
    {
        return Session.instance().getWorkspaceDir() + getFolderPrefix() + FAVS;
    }
    
    /**
     * Location to store picker favorites.
     */
    public static String getPickerFavsLocation()
    {
        return Session.instance().getWorkspaceDir() + getFolderPrefix() + PICKER_FAVS;
    }
    
    public static String getGamesLocation()
    {
        return Session.instance().getWorkspaceDir() + getFolderPrefix() + GAMES_FOLDER;
    }
    
    public static String getPreShippedLibraryLocation()
    {
        return BEHAVIORS_FOLDER;
    }
    
    public static String getUserLibraryLocation()
    {
        return Session.instance().getWorkspaceDir() + getFolderPrefix() + BEHAVIORS_FOLDER;
    }
    
    public static String getToolsLocation()
    {
        return Session.instance().getWorkspaceDir() + getFolderPrefix() + TOOLS_FOLDER;
    }
    
    public static String getHTML5Location()
    {
        return Session.instance().getWorkspaceDir() + getFolderPrefix() + WEB_FOLDER;
    }  
    
    public static String getIOSProjectDir(Game game)
    {
    	// getPath terminates the game name with a separator; a blank name is skipped, and the
    	// result collapses to the games-ios folder itself.
    	return Session.instance().getWorkspaceDir() + getFolderPrefix() + IOS_GAMES_FOLDER + getPath(game.getName());
    }   
    
    public static String getHXProjectDir(Game game)
    {
    	return Session.instance().getWorkspaceDir() + getFolderPrefix() + HX_GAMES_FOLDER + getPath(game.getName());
    }   
    
    public static String getWin8CertLocation()
    {
        // The prefix is joined straight onto the file name, so the dash style yields
        // "<ws>stencylworks-stencylcert.cer".
        return Session.instance().getWorkspaceDir() + getFolderPrefix() + "stencylcert.cer";
    }
    
    public static String getWin8PVKLocation()
    {
        return Session.instance().getWorkspaceDir() + getFolderPrefix() + "stencylcert.pvk";
    }
    
    public static String getWin8PFXLocation()
    {
        return Session.instance().getWorkspaceDir() + getFolderPrefix() + "stencylcert.pfx";
    }
    
    public static String getGameLocation(String gameName)
    {
        // The games folder ends with a separator, so "Demo" becomes ".../games/Demo/"; getPath
        // adds the trailing separator only when the name lacks one.
        return getPath(getGamesLocation() + gameName);
    }
    
    public static String getGameLocation(Game game)
    {
        return getGameLocation(game.getName());
    }
    
    public static String getCurrentGameLocation()
    {
    	// Resolves against whichever game Game.getGame returns at call time.
    	return getGameLocation(Game.getGame());
    }
    
    public static String getExtensionsLocation()
    {
        // The folder is created on each call, one level only.
        String path = Session.instance().getWorkspaceDir() + getFolderPrefix() + EXTENSIONS_FOLDER;
        new File(path).mkdir();
        return path;
    }
    
    public static String getDefaultGameExtensionsLocation()
    {
        // Relative to the working directory, with no trailing separator.
        return "plaf" + File.separator + "haxe" + File.separator + "extensions";
    }
    
    public static String getGameExtensionsLocation()
    {
        String path = Session.instance().getWorkspaceDir() + getFolderPrefix() + ENGINE_EXT_FOLDER;
        new File(path).mkdir();
        return path;
    }

    public static String getGameExtensionLocation(String name)
    {
        // ENGINE_EXT_FOLDER ends with a separator, so the name is appended directly. The result
        // has no trailing separator, which is why the getters below add File.separator.
        return getGameExtensionsLocation() + name;
    }

    public static String getGameExtensionPrefsLocation(String name)
    {
        return getGameExtensionLocation(name) + File.separator + "info.txt";
    }

    public static String getGameExtensionBlocksLocation(String name)
    {
        return getGameExtensionLocation(name) + File.separator + "blocks.xml";
    }

    public static String getGameExtensionBlockIconsLocation(String name, String iconName)
    {
        return getGameExtensionLocation(name) + File.separator + "block-icons" + File.separator + iconName + ".png";
    }
    
    public static String getAndroidSDKRoot()
    {
        return Session.instance().getWorkspaceDir() + getFolderPrefix() + ANDROID_FOLDER + File.separator;
    }
    
    public static String getAndroidSDKLocation()
    {
        // The SDK folder name embeds the platform string from Addresses, for example
        // "android-sdk-<platform>/".
        return getAndroidSDKRoot() + "android-sdk-" + Addresses.getAndroidPlatform() + File.separator;
    }
    
    public static String getLanguageRoot()
    {
    	return Session.instance().getWorkspaceDir() + getFolderPrefix() + LANG_FOLDER + File.separator;
    }
    
    public static String getLanguageFile()
    {
    	return getLanguageRoot() + "locales.txt";
    }
    
    public static String getKeystoreLocation()
    {
        return getAndroidSDKLocation() + "callera.keystore";
    }
    
    public static String getDebugKeystoreLocation()
    {
        // The Windows path uses USERPROFILE, and other systems use USER_HOME; in both cases the
        // file is ".android/debug.keystore".
        if(Util.isWindows())
        {
            File f = new File(getPath(System.getenv("USERPROFILE"), ".android") + "debug.keystore");
            if(f.exists())
            {
                return f.getAbsolutePath();
            }
        }
        else
        {
            File f = new File(USER_HOME + "/.android/debug.keystore");
            if(f.exists())
            {
                return f.getAbsolutePath();
            }
        }
        
        // Reached when the keystore file does not exist, so callers must handle null.
        return null;
    }
    
    /**
     * The entire folder of where Flash game files go.
     */
    public static String getFlashGameLocation()
    {
        return getFlashDirectory();
    }
    
    /**
     * Temporary game folder inside the sandbox, created on demand.
     */
    public static String getTempGameLocation()
    {
        // mkdirs runs first so that sandbox and test exist; each following mkdir creates one level
        // and depends on its parent existing. Reordering these calls would leave folders missing.
        new File(getSandboxLocation() + "/test/").mkdirs();
        new File(getSandboxLocation() + "/test/temp/").mkdir();
        new File(getSandboxLocation() + "/test/temp/resources/").mkdir();
        new File(getSandboxLocation() + "/test/temp/scenes/").mkdir();
        
        return getSandboxLocation() + "/test/temp/";
    }
    
    public static String getTemporaryDirectory()
    {
        return getPath(TEMP_DIR);
    }
    
    public static String getSandboxLocation()
    {
		// No trailing separator, which is why callers append "/test/".
		return Session.instance().getTempPath() + "/sandbox";
    }
    
    public static String getUpdaterLocation()
    {
	    // One-level mkdir, created on each call, under the session temp path.
	    String path = Session.instance().getTempPath() + "/updater/";
	    new File(path).mkdir();
	    return path;
    }
    
    public static String getXcodeProjectLocation()
    {
    	// getTemporaryDirectory ends with a separator, and "/xcode" is appended to it.
    	return getTemporaryDirectory() + "/xcode";
    }

    public static String getResourceLocation(Game game, AbstractResource r, String suffix, boolean saveAsTemp, boolean saveToForge)
    {
        // The resource's numeric ID serves as its file name.
        return getResourceLocation(game, String.valueOf(r.getID()), suffix, saveAsTemp, saveToForge);
    }
    
    public static String getResourceLocation(Game game, String name, String suffix, boolean saveAsTemp, boolean saveToForge)
    {
        String folder = RESOURCES;
        // Evaluated before either flag is checked, so game must be non-null even for forge or temp
        // output.
        String loc = getGameLocation(game);
        
        // saveToForge wins over saveAsTemp. Forge files go straight into the forge folder, with no
        // resources subfolder.
        if(saveToForge)
        {
        	return getForgeDirectory() + File.separator + name + suffix;
        }
        if(saveAsTemp)
        {
            loc = getPath(getTempGameLocation());
        }
        
        // For example, game "Demo", name "12" and suffix ".png" give
        // ".../games/Demo/resources/12.png".
        loc = loc + folder + File.separator + name + suffix;
        
        return loc;
    }

    /**
     * Skips null and blank entries. An entry already ending in "/" or "\" is kept as is; any other
     * entry gets File.separator. For example, ("a", null, "b/") gives "a/b/".
     */
    public static String getPath(boolean trailingSlash, String ... folders)
    {
        StringBuilder path = new StringBuilder();        

        for (String f : folders)
        {
            if (f == null)
                continue;
            
            if (f.endsWith("/") || f.endsWith("\\"))
            {
                path.append(f);
            }
            else if (!f.trim().isEmpty())
            {
                path.append(f);
                path.append(File.separator);
            }
        }
        
        // Without the trailing slash, the last character is cut, so ("a","b") gives "a/b". If
        // every entry was null or blank, substring(0, -1) throws.
        return trailingSlash ? path.toString() : path.substring(0, path.length() - 1);
    }
    
    public static String getPath(String ... folders)
    {
        return getPath(true, folders);
    }

    public static String getGamePath(Game game, String... folders)
    {
        // The game folder plus separator-terminated subfolders, such as ".../games/Demo/scenes/".
        return getGameLocation(game) + getPath(folders);
    }

    public static String getSavedResourceLocation(Game game)
    {
        return getGameLocation(game) + File.separator + "resources" + File.separator;
    }
    
    public static String getFlashLogLocations()
    {
        String home = getUserHome();
         
        if(Util.isWindows())
        {
            String appdata = System.getenv("APPDATA");
            
            // Falls back to home\AppData\Roaming when APPDATA is unset.
            if(appdata == null)
            {
                appdata = home + File.separator + "AppData" + File.separator + "Roaming";
            }
                        
            if(Util.isWindowsVistaOrNewer())
            {
                return (appdata + File.separator + "Macromedia" + File.separator + "Flash Player" + File.separator + "Logs" + File.separator + "flashlog.txt");
            }
            else
            {
                // Pre-Vista Windows always uses home\Application Data and ignores APPDATA.
                return (home + File.separator + "Application Data" + File.separator + "Macromedia" + File.separator + "Flash Player" + File.separator + "Logs" + File.separator + "flashlog.txt");
            }
        }
        else if(Util.isMacOSX())
        {
            return home + "/Library/Preferences/Macromedia/Flash Player/Logs/flashlog.txt";
        }
        else
        {
            // Linux and other systems use a hidden folder in the home directory.
            return home + "/.macromedia/Flash_Player/Logs/flashlog.txt";
        }        
    }
    
    public static String getIOSLogLocation() 
    {
		// The scratch directory ends with a separator, so the log name joins it directly; calling
		// it also creates the scratch folder.
		return new File(getScratchDirectory() + IOS_LOG_NAME).getAbsolutePath();
	}
}
