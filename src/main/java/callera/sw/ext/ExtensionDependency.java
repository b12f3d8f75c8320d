package callera.sw.ext;

import java.util.ArrayList;
import java.util.Locale;

import callera.sw.ext.net.ExtensionType;
import callera.thirdparty.misc.Version;

/**
 * Something an extension needs, or something the environment provides: a type, an id within the
 * type (empty for Java and Callera) and a version.
 */
public class ExtensionDependency
{
	public enum Type
	{
		JAVA("Java"),
		CALLERA("Callera"),
		HAXELIB("Haxelib"),
		TOOLSET("Toolset Extension"),
		ENGINE("Engine Extension");
		
		private final String displayName;
		
		private Type(String displayName)
		{
			this.displayName = displayName;
		}
		
		/**
		 * The repository's kind of extension for this type, or null for Java, Callera and haxelibs.
		 */
		public ExtensionType toExtensionType()
		{
			switch(this)
			{
				case TOOLSET:
					return ExtensionType.TOOLSET;
				case ENGINE:
					return ExtensionType.ENGINE;
				default:
					return null;
			}
		}
		
		/**
		 * The lower-case name used in dependency lists and identifiers, e.g. "haxelib".
		 */
		@Override
		public String toString()
		{
			return name().toLowerCase(Locale.ROOT);
		}
	}
	
	public final Type type;
	public final String id;
	public final Version version;
	
	public ExtensionDependency(Type type, String id, Version version)
	{
		this.type = type;
		this.id = id;
		this.version = version;
	}
	
	/**
	 * True if this (what is installed) satisfies other (what is needed): same type and id, and a
	 * version at least as high.
	 */
	public boolean meetsDependency(ExtensionDependency other)
	{
		return type == other.type && id.equals(other.id) && version.compareTo(other.version) >= 0;
	}
	
	/**
	 * Type and id, e.g. "toolset-foo", the key under which versions of the same thing replace each
	 * other.
	 */
	public String getVersionlessIdentifier()
	{
		return type + "-" + id;
	}
	
	/**
	 * A readable name for messages, e.g. "Java 11", "foo 1.2" or "Haxelib openfl 8.9.5".
	 */
	public String getSimpleName()
	{
		if(id.isEmpty())
		{
			return type.displayName + " " + version;
		}
		
		return (type == Type.HAXELIB ? type.displayName + " " : "") + id + " " + version;
	}
	
	/**
	 * Type, id and version, e.g. "engine-foo-1.2.0"; also used as the download's file name.
	 */
	@Override
	public String toString()
	{
		return getVersionlessIdentifier() + "-" + version;
	}
	
	/**
	 * Parses a comma-separated list of dependencies. Each item is <code>[type:]id[@version]</code>:
	 * the type is one of java, callera, haxelib, toolset and engine (defaultType if left out), Java
	 * and Callera take an empty id (<code>java:@11</code>), and a missing version means any
	 * version. Example: <code>engine:foo@1.2, haxelib:openfl@8.9.5, callera:@3.3</code>.
	 * A null or blank text gives no dependencies.
	 */
	public static ExtensionDependency[] fromStringList(String text, Type defaultType)
	{
		ArrayList<ExtensionDependency> deps = new ArrayList<ExtensionDependency>();
		
		if(text != null)
		{
			for(String item : text.split(","))
			{
				item = item.trim();
				
				if(item.isEmpty())
				{
					continue;
				}
				
				Type type = defaultType;
				int colon = item.indexOf(':');
				
				if(colon != -1)
				{
					type = Type.valueOf(item.substring(0, colon).trim().toUpperCase(Locale.ROOT));
					item = item.substring(colon + 1).trim();
				}
				
				int at = item.lastIndexOf('@');
				String id = (at == -1 ? item : item.substring(0, at)).trim();
				Version version = new Version(at == -1 ? "0" : item.substring(at + 1));
				deps.add(new ExtensionDependency(type, id, version));
			}
		}
		
		return deps.toArray(new ExtensionDependency[deps.size()]);
	}
}
