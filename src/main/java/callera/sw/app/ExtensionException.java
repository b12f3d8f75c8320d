package callera.sw.app;

import callera.sw.ext.BaseExtension;

/**
 * Wraps anything an extension throws, so the error report can name the extension at fault.
 */
@SuppressWarnings("serial")
public class ExtensionException extends RuntimeException
{
	private final String extensionName;
	
	public ExtensionException(BaseExtension extension, Throwable cause)
	{
		super("Error in extension " + extension.getManifest().name + ": " + cause, cause);
		extensionName = extension.getManifest().name;
	}
	
	public String getExtensionName()
	{
		return extensionName;
	}
}
