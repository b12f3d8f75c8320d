/*
 * Holds the client's fixed server addresses and builds per-resource and per-OS addresses from
 * them. Most constants are plain strings joined at class load from a few roots, so changing a root
 * such as BASE_URL, FORGE_URL, FORGE_STATIC_URL or LANG_URL moves every address built on it. The
 * Android getters pick among private per-OS constants through Util's OS checks. createForgeRequest
 * turns a Forge address into an Upload that already carries the session's credentials. The class
 * holds no mutable state and is never instantiated.
 */
package callera.sw.util;

import java.net.MalformedURLException;
import java.net.URL;

import callera.sw.Session;
import callera.thirdparty.pulpcore.net.Upload;

public final class Addresses
{
	private Addresses() {}

	// Main site
	public static final String BASE_URL 					= "http://www.studio.example/";
	public static final String HELP_URL 					= BASE_URL + "help/";	
	public static final String CHAT_URL 					= BASE_URL + "chat/";
	public static final String WHATS_NEW_URL 				= BASE_URL + "features/whatsnew/";
	public static final String CALLERA_DOWNLOAD_URL 		= BASE_URL + "download/";
	public static final String API_URL 						= BASE_URL + "developers/api/";
	public static final String SAMPLE_GAMES_URL 			= BASE_URL + "developers/samples/";
	public static final String EXTENSIONS_MARKET_URL 		= BASE_URL + "developers/market/";

	public static final String FACEBOOK_URL					= "http://www.facebook.com/examplestudio";
	public static final String TWITTER_URL					= "http://twitter.com/ExampleStudio";
	public static final String FORUMS_URL					= "http://community.studio.example/";
	public static final String BLOG_URL						= "http://blog.studio.example/";

	public static final String PUBLISH_URL 					= BASE_URL;
	public static final String UPLOAD_URL 					= BASE_URL + "game/swPublishGame/";
	public static final String CHECK_OWNER_GAME_URL			= BASE_URL + "game/swCheckOwner/";
	
	public static final String EULA_URL 					= BASE_URL + "login/confirmAgreement/";		
	public static final String AUTHENTICATE_URL 			= BASE_URL + "sw/auth/check30/";	
	public static final String REGISTER_URL 				= BASE_URL + "register/submitFromCalleraWorks/";
	public static final String FORGOT_URL 					= BASE_URL + "login/forgot/";
	
	public static final String USAGE_URL					= BASE_URL + "sw/usage/ping";

	public static final String BOOK_HELP_URL				= "http://static.studio.example/pedia2/";

	// The Forge
	public static final String FORGE_URL 					= "http://www.studio.example/forge/";
	public static final String FORGE_STATIC_URL				= "http://static.studio.example/forge/";

	public static final String CHECK_OWNER_URL				= FORGE_URL + "resources/checkownership/";
	public static final String SHARE_URL					= FORGE_URL + "publisher/publish/";
	public static final String SHARE_UPLOAD_URL 			= FORGE_URL + "publisher/upload/";

	/**
	 * Same path as LANDING_URL, so either constant yields the identical address.
	 */
	public static final String HOME_LANDING_URL		 		= FORGE_URL + "landingnew/view/";
	public static final String LANDING_URL	 				= FORGE_URL + "landingnew/view/";
	public static final String PAGE_URL 					= FORGE_URL + "resources/view/";
	public static final String SPECIFIC_PAGE_URL 			= FORGE_URL + "resources/viewspecific/";
	public static final String SEARCH_URL					= FORGE_URL + "resources/search/";
	public static final String COUNT_UNREAD_URL				= FORGE_URL + "resources/countunread/";	
	public static final String MARK_UNREAD_URL				= FORGE_URL + "resources/markunread/";
	public static final String VIEW_COMMENTS_URL			= FORGE_URL + "comment/view/";
	public static final String ADD_COMMENT_URL				= FORGE_URL + "comment/add/";
	public static final String VIEW_SCREENSHOTS_URL			= FORGE_URL + "editresource/getslideshow/";
	public static final String DELETE_URL 					= FORGE_URL + "resources/delete/";
	public static final String PRIVACY_URL					= FORGE_URL + "privacy/set/";
	public static final String FEATURED_URL					= FORGE_URL + "featured/set/";
	public static final String EDIT_RESOURCE_URL			= FORGE_URL + "editresource/";	
	public static final String DOWNLOAD_URL					= FORGE_URL + "resources/download/";
	public static final String BUG_URL						= FORGE_URL + "report/add/";
	public static final String RATE_URL						= FORGE_URL + "rating/vote/";
	public static final String RATE_OWN_URL					= FORGE_URL + "rating/own/";
	
	// Language		
	public static final String LANG_URL						= "https://studiolang.example/language/";
	public static final String LANG_LIST_URL				= LANG_URL + "locales.txt";
	public static final String LANG_FILES_URL				= LANG_URL + "modules.txt";	
	
	// HTML5
	public static final int HTML5_PORT				= 18524;
	/**
	 * Both parts are compile-time constants, so this is a constant too: the local root on
	 * HTML5_PORT, with the index page appended on the next line.
	 */
	public static final String HTML5_LOCAL_URL		= "http://localhost:" + HTML5_PORT + "/";
	public static final String HTML5_LOCAL_INDEX_URL= HTML5_LOCAL_URL + "index.html";
	
	// Android Dependencies
	private static final String ANDROID_LINUX_NDK_PATH 		 = "http://dl.google.com/android/ndk/android-ndk-r7b-linux-x86.tar.bz2"; 
	private static final String ANDROID_LINUX_SDK_PATH		 = "http://dl.google.com/android/android-sdk_r22-linux.tgz";
	private static final String ANDROID_LINUX_PLAT_PATH		 = "http://dl-ssl.google.com/android/repository/android-16_r04.zip"; 
	private static final String ANDROID_LINUX_TOOLS_PATH	 = "http://dl-ssl.google.com/android/repository/platform-tools_r16.0.2-linux.zip";
	private static final String ANDROID_LINUX_BUILD_TOOLS_PATH	 = "http://dl-ssl.google.com/android/repository/build-tools_r19-linux.zip";
	private static final String	ANDROID_MAC_NDK_PATH 		 = "http://dl.google.com/android/ndk/android-ndk-r7b-darwin-x86.tar.bz2";
	private static final String ANDROID_MAC_SDK_PATH		 = "http://dl.google.com/android/android-sdk_r22-macosx.zip";
	/**
	 * The platform archive has the same address on all three OSes; only the NDK, SDK, tools and
	 * build tools differ.
	 */
	private static final String ANDROID_MAC_PLAT_PATH		 = "http://dl-ssl.google.com/android/repository/android-16_r04.zip";
	private static final String ANDROID_MAC_TOOLS_PATH		 = "http://dl-ssl.google.com/android/repository/platform-tools_r16.0.2-macosx.zip";
	private static final String ANDROID_MAC_BUILD_TOOLS_PATH	 = "http://dl-ssl.google.com/android/repository/build-tools_r19-macosx.zip";

	private static final String ANDROID_WINDOWS_NDK_PATH	 = "http://dl.google.com/android/ndk/android-ndk-r7b-windows.zip"; 
	private static final String ANDROID_WINDOWS_SDK_PATH	 = "http://dl.google.com/android/android-sdk_r22-windows.zip";
	private static final String ANDROID_WINDOWS_PLAT_PATH	 = "http://dl-ssl.google.com/android/repository/android-16_r04.zip";
	private static final String ANDROID_WINDOWS_TOOLS_PATH	 = "http://dl-ssl.google.com/android/repository/platform-tools_r16.0.2-windows.zip";
	private static final String ANDROID_WINDOWS_BUILD_TOOLS_PATH = "http://dl-ssl.google.com/android/repository/build-tools_r19-windows.zip";
	
	// Windows Dependencies
	public static final String APACHE_ANT_URL				= "http://static.studio.example/runtimes/apache-ant.zip";
	public static final String ENIGMA_URL					= "http://static.studio.example/downloads/enigmavbconsole.exe";	
	public static final String VISUAL_STUDIO_2010_URL		= "http://static.studio.example/runtimes/visual-studio.exe";
	public static final String VISUAL_STUDIO_2013_URL		= "http://static.studio.example/runtimes/wdexpress_full.exe";
	/**
	 * Chosen once, at class initialisation, from Util.isWindowsVistaOrNewer(): the newer installer
	 * on that or later systems, the older one otherwise; the choice does not change while the
	 * program runs.
	 */
	public static final String VISUAL_STUDIO_URL			= (Util.isWindowsVistaOrNewer() ? VISUAL_STUDIO_2013_URL : VISUAL_STUDIO_2010_URL);
	public static final String PENCYL_URL					= "http://static.studio.example/downloads/Pencyl.7z";
	
	// Java Dependencies
	public static final String ORACLE_JAVA_JDK_URL			= "http://www.oracle.com/technetwork/java/javase/downloads/jdk8-downloads-2133151.html";
	
	/**
	 * Returns the OS word used in the Android archive names. macOS is tested before Linux, and any
	 * system matching neither gets windows. The getters below test Windows first instead, so a
	 * system that none of the three checks match gets the Linux addresses there.
	 */
	public static String getAndroidPlatform()
	{
		if(Util.isMacOSX())
			return "macosx";
			
		if(Util.isLinux())
			return "linux";

		return "windows";
	}

	/**
	 * Each of these five getters runs the same test order, Windows, then macOS, else Linux, so the
	 * Linux address is what any other system receives.
	 */
	public static String getAndroidNDK()
	{
		if(Util.isWindows())
		{
			return ANDROID_WINDOWS_NDK_PATH;
		}
		else if(Util.isMacOSX())
		{
			return ANDROID_MAC_NDK_PATH;
		}
		else
		{
			return ANDROID_LINUX_NDK_PATH;
		}
	}
	
	public static String getAndroidSDK()
	{
		if(Util.isWindows())
		{
			return ANDROID_WINDOWS_SDK_PATH;
		}
		else if(Util.isMacOSX())
		{
			return ANDROID_MAC_SDK_PATH;
		}
		else
		{
			return ANDROID_LINUX_SDK_PATH;
		}
	}
	
	public static String getJellybean()
	{
		if(Util.isWindows())
		{
			return ANDROID_WINDOWS_PLAT_PATH;
		}
		else if(Util.isMacOSX())
		{
			return ANDROID_MAC_PLAT_PATH;
		}
		else
		{
			return ANDROID_LINUX_PLAT_PATH;
		}
	}
	
	public static String getAndroidTools()
	{
		if(Util.isWindows())
		{
			return ANDROID_WINDOWS_TOOLS_PATH;
		}
		else if(Util.isMacOSX())
		{
			return ANDROID_MAC_TOOLS_PATH;
		}
		else
		{
			return ANDROID_LINUX_TOOLS_PATH;
		}
	}
	
	public static String getAndroidBuildTools()
	{
		if(Util.isWindows())
		{
			return ANDROID_WINDOWS_BUILD_TOOLS_PATH;
		}
		else if(Util.isMacOSX())
		{
			return ANDROID_MAC_BUILD_TOOLS_PATH;
		}
		else
		{
			return ANDROID_LINUX_BUILD_TOOLS_PATH;
		}
	}
	
	/**
	 * Builds a form upload for a Forge endpoint. Only a leading http: is replaced, so an address
	 * already on https, or one with http: later in it, is left as is; for example FORGE_URL +
	 * resources/delete/ becomes the same path over https. A MalformedURLException comes from the
	 * URL constructor when the address is bad. Username and password are read from Session at call
	 * time, so the form holds whatever the session has at that moment.
	 */
	public static Upload createForgeRequest(String url)
		throws MalformedURLException
	{
		// The form carries the password, so it goes over TLS only.
		Upload upload = new Upload(new URL(url.replaceFirst("^http:", "https:")));
		
		upload.addField("username", Session.instance().getUsername());
		upload.addField("password", Session.instance().getPassword());
		// A fixed literal sent with every Forge request, independent of the session.
		upload.addField("appVersion", "3");
		
		return upload;
	}
	
	/**
	 * Static asset addresses are built purely by concatenation, with no check on the ID. For
	 * example, resourceID 42 gives FORGE_STATIC_URL + assets/t42.png, and the t prefix separates
	 * the thumbnail from that resource's zip and swf files in the same folder.
	 */
	public static String getForgeThumbnailURL(int resourceID)
	{
		return Addresses.FORGE_STATIC_URL + "assets/t" + resourceID + ".png";
	}
	
	public static String getForgeLogoURL(int resourceID)
	{
		return Addresses.FORGE_STATIC_URL + "logos/" + resourceID + ".png";
	}
	
	/**
	 * Screenshots are keyed by resource and image together, so resource 12, image 3 gives
	 * screenshots/12-3.png under FORGE_STATIC_URL.
	 */
	public static String getForgeScreenshotURL(int resourceID, int imageID)
	{
		return Addresses.FORGE_STATIC_URL + "screenshots/" + resourceID + "-" + imageID + ".png";
	}
	
	public static String getForgeZipURL(int resourceID)
	{
		return Addresses.FORGE_STATIC_URL + "assets/" + resourceID + ".zip";
	}
	
	public static String getForgeSWFURL(int resourceID)
	{
		return Addresses.FORGE_STATIC_URL + "assets/" + resourceID + ".swf";
	}

	/**
	 * Ends with a slash so callers can append file names directly; resource 7 gives
	 * assets/7-html/.
	 */
	public static String getForgeHTMLDirectory(int resourceID)
	{
		return Addresses.FORGE_STATIC_URL + "assets/" + resourceID + "-html/";
	}
	
	/**
	 * Points at the main site, not the Forge, and adds no trailing slash; for example game 5 gives
	 * BASE_URL + game/play/5.
	 */
	public static String getGameURL(int gameID)
	{
		return Addresses.BASE_URL + "game/play/" + gameID;
	}
	
	/**
	 * Both arguments are inserted verbatim, so lang de and file menus give LANG_URL +
	 * lang/de/menus.lang; a null argument becomes the text null in the address.
	 */
	public static String getLangFileURL(String lang, String file)
	{
		return LANG_URL + "lang/" + lang + "/" + file + ".lang";
	}
}
