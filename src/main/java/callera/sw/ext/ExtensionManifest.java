package callera.sw.ext;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import callera.sw.util.Util;
import callera.thirdparty.misc.Version;

/**
 * What a toolset extension says about itself, read from the main attributes of its JAR's
 * META-INF/MANIFEST.MF:
 * <pre>
 * Extension-ID: com.example.foo          (required)
 * Extension-Main-Class: com.example.Foo  (a BaseExtension subclass; required unless a library)
 * Extension-Name: Foo                    (default: the id)
 * Extension-Description, Extension-Author, Extension-Website
 * Extension-Version: 1.2.0               (default 0)
 * Extension-Internal-Version: 3          (an integer, default 0)
 * Extension-Type: normal | game | java_library   (default normal)
 * Extension-Icon: icon.png               (an image entry in the JAR; default icon.png)
 * Extension-Dependencies: see ExtensionDependency.fromStringList, toolset by default
 * </pre>
 */
public class ExtensionManifest
{
	public enum ExtensionCategory
	{
		/** Enabled and disabled by the user for the whole toolset. */
		NORMAL,
		/** Installed per game. */
		GAME,
		/** Only provides classes to other extensions; never instantiated. */
		JAVA_LIBRARY;
		
		/**
		 * Reads a category name in any case, with '-' or ' ' for '_'. Null or unknown gives NORMAL.
		 */
		public static ExtensionCategory fromString(String s)
		{
			if(s != null)
			{
				String name = s.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
				
				for(ExtensionCategory c : values())
				{
					if(c.name().equals(name))
					{
						return c;
					}
				}
			}
			
			return NORMAL;
		}
	}
	
	public File file;
	public String id;
	public String mainClass;
	public String name;
	public String description;
	public String authorName;
	public String website;
	public Version version;
	public int internalVersion;
	public ExtensionCategory category;
	public Icon icon;
	public ExtensionDependency[] dependencies;
	
	/**
	 * Reads the manifest of an extension JAR. Throws if the JAR can't be read or names no id.
	 */
	public static ExtensionManifest fromJar(File jar) throws IOException
	{
		try(JarFile jarFile = new JarFile(jar))
		{
			Manifest mf = jarFile.getManifest();
			Attributes a = mf == null ? new Attributes() : mf.getMainAttributes();
			
			ExtensionManifest m = new ExtensionManifest();
			m.file = jar;
			m.id = a.getValue("Extension-ID");
			
			if(m.id == null || m.id.trim().isEmpty())
			{
				throw new IOException("No Extension-ID in the manifest of " + jar);
			}
			
			m.id = m.id.trim();
			m.mainClass = a.getValue("Extension-Main-Class");
			m.name = get(a, "Extension-Name", m.id);
			m.description = get(a, "Extension-Description", "");
			m.authorName = get(a, "Extension-Author", "");
			m.website = get(a, "Extension-Website", "");
			m.version = new Version(get(a, "Extension-Version", "0"));
			m.internalVersion = Util.parseInt(get(a, "Extension-Internal-Version", "0"), 0);
			m.category = ExtensionCategory.fromString(a.getValue("Extension-Type"));
			m.dependencies = ExtensionDependency.fromStringList(a.getValue("Extension-Dependencies"), ExtensionDependency.Type.TOOLSET);
			
			ZipEntry iconEntry = jarFile.getEntry(get(a, "Extension-Icon", "icon.png"));
			
			if(iconEntry != null)
			{
				try(InputStream in = jarFile.getInputStream(iconEntry))
				{
					Image img = ImageIO.read(in);
					m.icon = img == null ? null : new ImageIcon(img);
				}
			}
			
			return m;
		}
	}
	
	private static String get(Attributes a, String key, String defaultValue)
	{
		String value = a.getValue(key);
		return value == null ? defaultValue : value.trim();
	}
}
