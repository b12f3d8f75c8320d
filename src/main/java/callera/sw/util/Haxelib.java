package callera.sw.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the bundled haxelib repository: each library has a folder holding ".current" (the active
 * version), a folder per version with the dots written as commas, and ".dev" when a development
 * folder is used instead.
 */
public final class Haxelib
{
	private Haxelib()
	{}

	private static final Logger log = Logger.getLogger(Haxelib.class);

	/**
	 * The folder of the library's active version, or null if the library isn't installed.
	 */
	public static String getActiveHaxelibLocation(String name)
	{
		File lib = new File(Locations.HAXE_LIB_FOLDER, name.replace('.', ','));
		String dev = read(new File(lib, ".dev"));

		if(dev != null)
		{
			return dev;
		}

		String version = read(new File(lib, ".current"));

		if(version == null)
		{
			log.error("The haxelib library " + name + " is not installed.");
			return null;
		}

		return new File(lib, version.replace('.', ',')).getAbsolutePath();
	}

	/**
	 * The active version of the library, or null if it isn't installed. A development folder
	 * gives the version in its haxelib.json.
	 */
	public static String getHaxelibVersion(String name)
	{
		File lib = new File(Locations.HAXE_LIB_FOLDER, name.replace('.', ','));
		String dev = read(new File(lib, ".dev"));

		if(dev == null)
		{
			return read(new File(lib, ".current"));
		}

		String json = read(new File(dev, "haxelib.json"));

		try
		{
			return json == null ? null : new JSONObject(json).getString("version");
		}
		catch(JSONException e)
		{
			log.error("No version in " + dev + "/haxelib.json", e);
			return null;
		}
	}

	/**
	 * The trimmed contents, or null if the file is missing or empty.
	 */
	private static String read(File f)
	{
		try
		{
			String s = f.isFile() ? FileUtils.readFileToString(f, StandardCharsets.UTF_8).trim() : "";
			return s.isEmpty() ? null : s;
		}
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
			return null;
		}
	}
}
