package callera.sw.ext.net;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import callera.sw.ext.ExtensionManifest;
import callera.thirdparty.misc.Version;

/**
 * An extension listed by a repository, with the details from its info page and its versions.
 */
public class NetExtension
{
	public final ExtensionType type;
	public final String id;
	
	public Icon icon;
	public String name;
	public String author;
	public String description;
	public String website;
	/** Toolset extensions only. */
	public ExtensionManifest.ExtensionCategory cat;
	/** The address of the repository that lists it. */
	public String repository;
	/** Oldest first. */
	public List<ExtensionRepository.ExtensionVersion> versions = new ArrayList<ExtensionRepository.ExtensionVersion>();
	
	public NetExtension(ExtensionType type, String id)
	{
		this.type = type;
		this.id = id;
	}
	
	/**
	 * The listed version equal to the given one, or null if the repository doesn't list it.
	 */
	public ExtensionRepository.ExtensionVersion getVersion(Version version)
	{
		for(ExtensionRepository.ExtensionVersion v : versions)
		{
			if(v.version.equals(version))
			{
				return v;
			}
		}
		
		return null;
	}
	
	/**
	 * The display name, or the id while the info is not loaded.
	 */
	public String getSimpleName()
	{
		return name == null ? id : name;
	}
}
