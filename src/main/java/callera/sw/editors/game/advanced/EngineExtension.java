/*
 * Describes one engine extension read from its preferences dictionary. The object is made with the
 * extension's folder name; load() reads the preferences file if it exists, keeps that folder name
 * as the ID and replaces name with the display name from the file. Missing keys read as empty
 * strings and compatibility is forced into COMPATIBILITY_OPTIONS. Instances sort by display name,
 * ignoring case, and turn into an ENGINE dependency built from ID and version.
 */
package callera.sw.editors.game.advanced;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

import callera.sw.ext.ExtensionDependency;
import callera.sw.ext.ExtensionDependencySupplier;
import callera.sw.util.Loader;
import callera.sw.util.Locations;
import callera.thirdparty.misc.Version;

public class EngineExtension implements Comparable<EngineExtension>, ExtensionDependencySupplier
{
	private static final Logger log = Logger.getLogger(EngineExtension.class);

	/**
	 * Accepted compatibility values; load() replaces any other value with "all".
	 */
	public static final String[] COMPATIBILITY_OPTIONS = new String[] {"all", "flash", "desktop", "mobile", "ios", "android"};

	private String bundleID;
	private String name;
	private String description;
	private String authorName;
	private String website;
	private String compatibility;
	private String repository;
	private Version version;

	private ImageIcon icon;
	private ExtensionDependency[] dependencies;

	/**
	 * Raw key/value pairs from the preferences file; empty until load() reads it.
	 */
	private final HashMap<String, String> properties;

	public EngineExtension(String name)
	{
		this.properties = new HashMap<String, String>();
		this.name = name;
	}

	/**
	 * Returns false and sets nothing but name when no preferences file exists, so the getters and
	 * isX checks are for use only after a true result.
	 */
	public boolean load()
	{
		String loc = Locations.getGameExtensionPrefsLocation(this.name);

		if(new File(loc).exists())
		{
			Loader.readLocalDictionary(loc, properties);

			// The ID must be taken from name before the next line overwrites name with the display
			// name.
			bundleID = this.name;
			name = getProperty("name");
			description = getProperty("description");
			authorName = getProperty("author");
			website = getProperty("website");
			compatibility = getProperty("compatibility");
			version = new Version(getProperty("version"));
			dependencies = ExtensionDependency.fromStringList(getProperty("dependencies"), ExtensionDependency.Type.ENGINE);
			repository = getProperty("repository");

			// A missing key reads as "", which is not in the list, so an extension with no
			// compatibility entry is logged and treated as "all".
			if(!Arrays.asList(COMPATIBILITY_OPTIONS).contains(compatibility))
			{
				log.warn("Unknown compatibility value for engine extension " + name
						+ ": " + compatibility + ". It should be one of the following values: " + Arrays.toString(COMPATIBILITY_OPTIONS));
				compatibility = "all";
			}

			// The icon is looked up as icon.png inside the extension's folder, found through the
			// ID.
			icon = Loader.loadLocalIcon(new File(Locations.getGameExtensionLocation(bundleID) + File.separator + "icon.png").getAbsolutePath());

			return true;
		}

		return false;
	}

	/**
	 * Returns "" rather than null for absent keys.
	 */
	private String getProperty(String prop)
	{
		if(properties.containsKey(prop))
		{
			return properties.get(prop);
		}

		return "";
	}

	public String getID()
	{
		return bundleID;
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	public String getAuthorName()
	{
		return authorName;
	}

	public String getWebsite()
	{
		return website;
	}

	public ImageIcon getIcon()
	{
		return icon;
	}

	public String getCompatibility()
	{
		return compatibility;
	}

	public String getRepository()
	{
		return repository;
	}

	public boolean isAll()
	{
		return compatibility.equals("all");
	}

	public boolean isFlashOnly()
	{
		return compatibility.equals("flash");
	}

	public boolean isDesktopOnly()
	{
		return compatibility.equals("desktop");
	}

	public boolean isMobileOnly()
	{
		return compatibility.equals("mobile");
	}

	public boolean isIOSOnly()
	{
		return compatibility.equals("ios");
	}

	public boolean isAndroidOnly()
	{
		return compatibility.equals("android");
	}

	public Version getVersion()
	{
		return version;
	}

	public ExtensionDependency[] getDependencies()
	{
		return dependencies;
	}

	@Override
	public int compareTo(EngineExtension o)
	{
		// A null argument sorts after this object.
		if(o == null)
		{
			return -1;
		}

		// Case-insensitive, so "ads" and "Ads" compare equal.
		return name.compareToIgnoreCase(o.getName());
	}

	@Override
	public String toString()
	{
		return name + " (" + version + ")";
	}

	@Override
	public ExtensionDependency asDependency()
	{
		return new ExtensionDependency(ExtensionDependency.Type.ENGINE, bundleID, version);
	}
}
