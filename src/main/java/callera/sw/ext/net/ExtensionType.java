package callera.sw.ext.net;

import java.util.Locale;

import callera.sw.ext.ExtensionDependency;

/**
 * The two kinds of extension a repository lists. toString() gives the name used in repository
 * addresses ("engine", "toolset").
 */
public enum ExtensionType
{
	ENGINE,
	TOOLSET;
	
	public ExtensionDependency.Type toExtensionDependencyType()
	{
		return this == ENGINE ? ExtensionDependency.Type.ENGINE : ExtensionDependency.Type.TOOLSET;
	}
	
	@Override
	public String toString()
	{
		return name().toLowerCase(Locale.ROOT);
	}
}
