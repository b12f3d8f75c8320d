package callera.sw.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Static helpers: platform and Java checks, parsing with defaults, colours, ids, sorting, hashing,
 * dates and running outside commands.
 */
public final class Util
{
	private Util()
	{}

	private static final Logger log = Logger.getLogger(Util.class);

	public static final String OS_NAME = System.getProperty("os.name");
	public static final String OS_VERSION = System.getProperty("os.version");
	public static final String JAVA_VERSION = System.getProperty("java.version");
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");

	private static final String OS = OS_NAME.toLowerCase(Locale.ENGLISH);

	// ------------------------------------------------------------ Platform

	public static boolean isMacOSX()
	{
		return OS.startsWith("mac");
	}

	public static boolean isWindows()
	{
		return OS.startsWith("windows");
	}

	public static boolean isLinux()
	{
		return OS.startsWith("linux");
	}

	/**
	 * The 64-bit Windows system, whatever the JVM's own width: only there is "ProgramFiles(x86)" set.
	 */
	public static boolean isWindows64Bit()
	{
		return isWindows() && System.getenv("ProgramFiles(x86)") != null;
	}

	public static boolean isWindowsVistaOrNewer()
	{
		return isWindows() && versionAtLeast(6, 0);
	}

	public static boolean isWindows8OrNewer()
	{
		return isWindows() && versionAtLeast(6, 2);
	}

	public static boolean isMacOSXSnowLeopardOrNewer()
	{
		return isMacOSX() && versionAtLeast(10, 6);
	}

	public static boolean isMacOSXLionOrNewer()
	{
		return isMacOSX() && versionAtLeast(10, 7);
	}

	public static boolean isMacOSXMountainLionOrNewer()
	{
		return isMacOSX() && versionAtLeast(10, 8);
	}

	public static boolean isMacOSXYosemiteOrNewer()
	{
		return isMacOSX() && versionAtLeast(10, 10);
	}

	public static boolean isMacOSXElCapitanOrNewer()
	{
		return isMacOSX() && versionAtLeast(10, 11);
	}

	/**
	 * Compares the first two numbers of os.version: "10.11.6" is at least 10.11, and "11.2" is at
	 * least 10.15.
	 */
	private static boolean versionAtLeast(int major, int minor)
	{
		String[] parts = OS_VERSION.split("\\.");
		int ma = parseInt(parts[0], 0);
		int mi = parts.length > 1 ? parseInt(parts[1], 0) : 0;
		return ma > major || (ma == major && mi >= minor);
	}

	/**
	 * "1.6.0_45" gives 6, "17.0.2" gives 17.
	 */
	private static int javaMajorVersion()
	{
		String[] parts = System.getProperty("java.specification.version").split("\\.");
		return parts[0].equals("1") ? parseInt(parts[1], 0) : parseInt(parts[0], 0);
	}

	/**
	 * Java 1.6 or newer.
	 */
	public static boolean isJava16orNewer()
	{
		return javaMajorVersion() >= 6;
	}

	/**
	 * Java 17 or newer.
	 */
	public static boolean isJava17orNewer()
	{
		return javaMajorVersion() >= 17;
	}

	/**
	 * The platform part of the bundled tool folders: "mac", "windows" or "linux".
	 */
	public static String getShortPlatformName()
	{
		return isMacOSX() ? "mac" : isWindows() ? "windows" : "linux";
	}

	public static String getSystemPathVariable()
	{
		return System.getenv("PATH");
	}

	/**
	 * Every system property as "key=value" lines, sorted by key.
	 */
	public static String getSystemProperties()
	{
		StringBuilder s = new StringBuilder();

		for(Map.Entry<Object, Object> e : new TreeMap<Object, Object>(System.getProperties()).entrySet())
		{
			s.append(e.getKey()).append('=').append(e.getValue()).append(LINE_SEPARATOR);
		}

		return s.toString();
	}

	public static void center(Window w)
	{
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		w.setLocation((screen.width - w.getWidth()) / 2, (screen.height - w.getHeight()) / 2);
	}

	// ------------------------------------------------------------ Parsing

	/**
	 * The trimmed text as an int, or the default when it is null or not a whole number.
	 */
	public static int parseInt(String s, int defaultValue)
	{
		try
		{
			return Integer.parseInt(s.trim());
		}
		catch(RuntimeException e)
		{
			return defaultValue;
		}
	}

	public static float parseFloat(String s, float defaultValue)
	{
		try
		{
			return Float.parseFloat(s.trim());
		}
		catch(RuntimeException e)
		{
			return defaultValue;
		}
	}

	public static double parseDouble(String s, double defaultValue)
	{
		try
		{
			return Double.parseDouble(s.trim());
		}
		catch(RuntimeException e)
		{
			return defaultValue;
		}
	}

	/**
	 * "r,g,b,a" (or "r,g,b", opaque) with each part 0 to 255, as written for colour attributes. Any
	 * other text gives the default.
	 */
	public static Color parseRGBAColor(String s, Color defaultValue)
	{
		try
		{
			String[] p = s.split(",");

			if(p.length != 3 && p.length != 4)
			{
				return defaultValue;
			}

			return new Color(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()),
				p.length == 4 ? Integer.parseInt(p[3].trim()) : 255);
		}
		catch(RuntimeException e)
		{
			return defaultValue;
		}
	}

	/**
	 * "3, 5,8" gives {3, 5, 8}.
	 */
	public static int[] readIntArray(String s)
	{
		String[] parts = s.split(",");
		int[] result = new int[parts.length];

		for(int i = 0; i < parts.length; i++)
		{
			result[i] = Integer.parseInt(parts[i].trim());
		}

		return result;
	}

	public static String repeatString(String s, int times)
	{
		StringBuilder b = new StringBuilder();

		for(int i = 0; i < times; i++)
		{
			b.append(s);
		}

		return b.toString();
	}

	/**
	 * Escapes text for a double-quoted Haxe string literal.
	 */
	public static String escapeForString(String s)
	{
		return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
	}

	// ------------------------------------------------------------ IDs and sorting

	/**
	 * One more than the highest key, and never below start: {2, 5} gives 6, an empty map gives
	 * start.
	 */
	public static int nextID(Map<Integer, ?> map, int start)
	{
		int id = start;

		for(int key : map.keySet())
		{
			id = Math.max(id, key + 1);
		}

		return id;
	}

	public static int nextID(Map<Integer, ?> map)
	{
		return nextID(map, 0);
	}

	/**
	 * A new list in the reverse of the elements' natural order. The resource, variable and letter
	 * types compare in reverse, so this lists them forward (by name, or by order).
	 */
	public static <T extends Comparable<? super T>> List<T> sortBackward(Collection<T> c)
	{
		List<T> list = new ArrayList<T>(c);
		Collections.sort(list, Collections.reverseOrder());
		return list;
	}

	public static <T> List<T> sortForward(Collection<T> c, Comparator<? super T> comparator)
	{
		List<T> list = new ArrayList<T>(c);
		Collections.sort(list, comparator);
		return list;
	}

	// ------------------------------------------------------------ Hashing, dates, network

	/**
	 * The SHA-1 digest of the UTF-8 text, as 40 lower-case hex digits.
	 */
	public static String getSHA1Hash(String s)
	{
		return DigestUtils.sha1Hex(s);
	}

	public static long now()
	{
		return System.currentTimeMillis();
	}

	/**
	 * A server date "yyyy-MM-dd HH:mm:ss" (or just "yyyy-MM-dd") in milliseconds, or -1 if it can't
	 * be read.
	 */
	public static long convertDateToTimestamp(String date)
	{
		for(String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"})
		{
			try
			{
				return new SimpleDateFormat(pattern, Locale.ENGLISH).parse(date.trim()).getTime();
			}
			catch(ParseException e)
			{
				// Try the next pattern.
			}
		}

		return -1;
	}

	/**
	 * "Today", "Yesterday", or the date in the user's medium format; "" for -1.
	 */
	public static String convertTimestampToFriendlyDate(long timestamp)
	{
		if(timestamp < 0)
		{
			return "";
		}

		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(timestamp);
		Calendar today = Calendar.getInstance();

		if(sameDay(day, today))
		{
			return "Today";
		}

		today.add(Calendar.DAY_OF_YEAR, -1);

		if(sameDay(day, today))
		{
			return "Yesterday";
		}

		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(day.getTime());
	}

	private static boolean sameDay(Calendar a, Calendar b)
	{
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Whether the address answers a HEAD request with 200.
	 */
	public static boolean doesURLExist(String url)
	{
		try
		{
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod("HEAD");
			con.setConnectTimeout(5000);
			con.setReadTimeout(5000);
			return con.getResponseCode() == HttpURLConnection.HTTP_OK;
		}
		catch(IOException e)
		{
			return false;
		}
	}

	// ------------------------------------------------------------ Haxe

	/**
	 * The Haxe name of a key code, as in the engine's Keyboard class: VK_A gives "A", VK_1 gives
	 * "NUMBER_1", VK_NUMPAD1 gives "NUMPAD_1", VK_LEFT gives "LEFT".
	 */
	public static String javaToHXKey(int keyCode)
	{
		if(keyCode >= KeyEvent.VK_A && keyCode <= KeyEvent.VK_Z)
		{
			return String.valueOf((char) keyCode);
		}

		if(keyCode >= KeyEvent.VK_0 && keyCode <= KeyEvent.VK_9)
		{
			return "NUMBER_" + (char) keyCode;
		}

		if(keyCode >= KeyEvent.VK_NUMPAD0 && keyCode <= KeyEvent.VK_NUMPAD9)
		{
			return "NUMPAD_" + (keyCode - KeyEvent.VK_NUMPAD0);
		}

		if(keyCode >= KeyEvent.VK_F1 && keyCode <= KeyEvent.VK_F12)
		{
			return "F" + (keyCode - KeyEvent.VK_F1 + 1);
		}

		switch(keyCode)
		{
			case KeyEvent.VK_ENTER: return "ENTER";
			case KeyEvent.VK_SPACE: return "SPACE";
			case KeyEvent.VK_TAB: return "TAB";
			case KeyEvent.VK_BACK_SPACE: return "BACKSPACE";
			case KeyEvent.VK_ESCAPE: return "ESCAPE";
			case KeyEvent.VK_SHIFT: return "SHIFT";
			case KeyEvent.VK_CONTROL: return "CONTROL";
			case KeyEvent.VK_ALT: return "ALTERNATE";
			case KeyEvent.VK_CAPS_LOCK: return "CAPS_LOCK";
			case KeyEvent.VK_LEFT: return "LEFT";
			case KeyEvent.VK_RIGHT: return "RIGHT";
			case KeyEvent.VK_UP: return "UP";
			case KeyEvent.VK_DOWN: return "DOWN";
			case KeyEvent.VK_PAGE_UP: return "PAGE_UP";
			case KeyEvent.VK_PAGE_DOWN: return "PAGE_DOWN";
			case KeyEvent.VK_HOME: return "HOME";
			case KeyEvent.VK_END: return "END";
			case KeyEvent.VK_INSERT: return "INSERT";
			case KeyEvent.VK_DELETE: return "DELETE";
			case KeyEvent.VK_SEMICOLON: return "SEMICOLON";
			case KeyEvent.VK_EQUALS: return "EQUAL";
			case KeyEvent.VK_COMMA: return "COMMA";
			case KeyEvent.VK_MINUS: return "MINUS";
			case KeyEvent.VK_PERIOD: return "PERIOD";
			case KeyEvent.VK_SLASH: return "SLASH";
			case KeyEvent.VK_BACK_QUOTE: return "BACKQUOTE";
			case KeyEvent.VK_OPEN_BRACKET: return "LEFTBRACKET";
			case KeyEvent.VK_BACK_SLASH: return "BACKSLASH";
			case KeyEvent.VK_CLOSE_BRACKET: return "RIGHTBRACKET";
			case KeyEvent.VK_QUOTE: return "QUOTE";
			case KeyEvent.VK_ADD: return "NUMPAD_ADD";
			case KeyEvent.VK_SUBTRACT: return "NUMPAD_SUBTRACT";
			case KeyEvent.VK_MULTIPLY: return "NUMPAD_MULTIPLY";
			case KeyEvent.VK_DIVIDE: return "NUMPAD_DIVIDE";
			case KeyEvent.VK_DECIMAL: return "NUMPAD_DECIMAL";
			default: return String.valueOf(keyCode);
		}
	}

	/**
	 * The environment for the bundled Haxe tools: the system's, with the Haxe, haxelib and Neko
	 * folders set and put first on the path. The map is a copy the caller may change.
	 */
	public static Map<String, String> getHaxeEnvironment()
	{
		Map<String, String> env = new HashMap<String, String>(System.getenv());
		String haxe = new File(Locations.HAXE_FOLDER).getAbsolutePath();
		String neko = new File(Locations.getNekoFolder()).getAbsolutePath();

		env.put("HAXEPATH", haxe);
		env.put("HAXE_STD_PATH", haxe + File.separator + "std");
		env.put("HAXELIB_PATH", new File(Locations.HAXE_LIB_FOLDER).getAbsolutePath());
		env.put("NEKOPATH", neko);

		String pathKey = isWindows() && env.containsKey("Path") ? "Path" : "PATH";
		String path = env.get(pathKey);
		env.put(pathKey, haxe + File.pathSeparator + neko + (path == null ? "" : File.pathSeparator + path));

		if(!isWindows())
		{
			String libKey = isMacOSX() ? "DYLD_LIBRARY_PATH" : "LD_LIBRARY_PATH";
			String lib = env.get(libKey);
			env.put(libKey, neko + (lib == null ? "" : File.pathSeparator + lib));
		}

		return env;
	}

	/**
	 * On newer macOS the Neko libraries must sit in /usr/local/lib: every libneko library of the
	 * bundled Neko folder is there.
	 */
	public static boolean isNekoInstalled()
	{
		File[] libs = new File(Locations.getNekoFolder()).listFiles((dir, name) -> name.startsWith("libneko"));

		if(libs == null || libs.length == 0)
		{
			return false;
		}

		for(File lib : libs)
		{
			if(!new File("/usr/local/lib", lib.getName()).exists())
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Copies the Neko libraries to /usr/local/lib, asking the user for an administrator password.
	 */
	public static boolean installNeko()
	{
		String neko = new File(Locations.getNekoFolder()).getAbsolutePath().replace("'", "'\\''");
		runCommand(true, new String[]{"osascript", "-e",
			"do shell script \"mkdir -p /usr/local/lib && cp '" + neko + "'/libneko* /usr/local/lib/\" with administrator privileges"});
		return isNekoInstalled();
	}

	// ------------------------------------------------------------ Commands

	/**
	 * Starts the command without waiting for it; its output is logged.
	 */
	public static void runCommand(String[] command)
	{
		runCommand(false, command);
	}

	/**
	 * Runs the command, its error output merged into its output. When waiting, returns everything
	 * it printed, one line per line; otherwise returns "" at once and logs the output.
	 */
	public static String runCommand(boolean wait, String[] command)
	{
		Process p = start(null, Arrays.asList(command), null);

		if(p == null)
		{
			return "";
		}

		StreamGobbler g = new StreamGobbler(command[0], p.getInputStream(), wait, Level.DEBUG);
		g.start();
		return wait ? g.getOutput() : "";
	}

	/**
	 * Runs the command in the folder, logging its output at the level; when waiting, returns once
	 * it has ended.
	 */
	public static void runCommand(File dir, boolean wait, Level level, String... command)
	{
		Process p = start(dir, Arrays.asList(command), null);

		if(p == null)
		{
			return;
		}

		StreamGobbler g = new StreamGobbler(command[0], p.getInputStream(), false, level);
		g.start();

		if(wait)
		{
			g.getOutput();
		}
	}

	public static void runCommand(StreamGobbler.StreamRunnable r, String[] command)
	{
		runCommand(r, null, Arrays.asList(command), null);
	}

	public static void runCommand(StreamGobbler.StreamRunnable r, File dir, String... command)
	{
		runCommand(r, dir, Arrays.asList(command), null);
	}

	/**
	 * Runs the command in the folder (null: the current one) with the environment (null: the
	 * system's). Each output line goes to r.parse on a background thread, then "<EOF>", then
	 * r.done with the exit code (-1 if it could not start). Returns at once.
	 */
	public static void runCommand(final StreamGobbler.StreamRunnable r, File dir, List<String> command, Map<String, String> env)
	{
		final Process p = start(dir, command, env);

		if(p == null)
		{
			r.parse("<EOF>");
			r.done(-1);
			return;
		}

		final StreamGobbler g = new StreamGobbler(command.get(0), p.getInputStream(), r);
		g.start();

		Thread waiter = new Thread(() ->
		{
			int code = -1;

			try
			{
				g.getOutput();
				code = p.waitFor();
			}
			catch(InterruptedException e)
			{
				log.error(e.getMessage(), e);
			}

			r.done(code);
		}, "Command: " + command.get(0));
		waiter.setDaemon(true);
		waiter.start();
	}

	private static Process start(File dir, List<String> command, Map<String, String> env)
	{
		log.debug("Running: " + command + (dir == null ? "" : " in " + dir));
		ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);

		if(dir != null)
		{
			pb.directory(dir);
		}

		if(env != null)
		{
			pb.environment().clear();
			pb.environment().putAll(env);
		}

		try
		{
			return pb.start();
		}
		catch(IOException e)
		{
			log.error("Could not run " + command + ": " + e.getMessage(), e);
			return null;
		}
	}
}
