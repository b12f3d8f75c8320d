package callera.sw.ext;

import callera.sw.app.ExtensionException;

/**
 * A toolset extension found in the extensions folder: its manifest, whether it is installed
 * (listed in the extension settings) and activated (its class loaded and started), and, once
 * loaded, the extension itself.
 */
public class ExtensionWrapper implements ExtensionDependencySupplier
{
	private final ExtensionManifest manifest;
	private BaseExtension extension;
	private boolean installed;
	private boolean activated;
	
	public ExtensionWrapper(ExtensionManifest manifest)
	{
		this.manifest = manifest;
	}
	
	/**
	 * Creates the extension from its main class and starts it: onStartup, onInstall the first time
	 * (when not yet installed), then onActivate. Anything the extension throws is wrapped in an
	 * ExtensionException.
	 */
	public void loadExtension(ClassLoader loader) throws InstantiationException, IllegalAccessException, ClassNotFoundException
	{
		@SuppressWarnings("deprecation")
		BaseExtension e = (BaseExtension) Class.forName(manifest.mainClass, true, loader).newInstance();
		e.setManifest(manifest);
		
		try
		{
			e.onStartup();
			
			if(!installed)
			{
				e.onInstall();
				installed = true;
			}
			
			e.onActivate();
		}
		catch(Throwable ex)
		{
			throw new ExtensionException(e, ex);
		}
		
		extension = e;
		activated = true;
	}
	
	/**
	 * Drops the loaded extension; it is no longer activated.
	 */
	public void unloadExtension()
	{
		extension = null;
		activated = false;
	}
	
	public ExtensionManifest getManifest()
	{
		return manifest;
	}
	
	public BaseExtension getExtension()
	{
		return extension;
	}
	
	public boolean isInstalled()
	{
		return installed;
	}
	
	public void setInstalled(boolean installed)
	{
		this.installed = installed;
	}
	
	public boolean isActivated()
	{
		return activated;
	}
	
	public void setActivated(boolean activated)
	{
		this.activated = activated;
	}
	
	@Override
	public ExtensionDependency asDependency()
	{
		return new ExtensionDependency(ExtensionDependency.Type.TOOLSET, manifest.id, manifest.version);
	}
}
