/*
 * Reports which editor features are available. Every flag returns true and no custom palette is
 * supplied, so callers that check these see every feature enabled. The instance is held by the SW
 * application object and fetched through get().
 */
package callera.sw.app.modes;

import callera.sw.SW;

public final class AppCapabilities 
{	
	/**
	 * Access goes through SW.get(), so the application object must exist before any flag is read.
	 */
	public static AppCapabilities get()
	{
		return SW.get().getAppCapabilities();
	}
	
	/**
	 * Returns null, so callers must handle a missing palette.
	 */
	public CustomPalette getPalette()
	{
		return null;
	}
	
	public boolean forgeEnabled()
	{
		return true;
	}
	
	public boolean editorExtensionsEnabled()
	{
		return true;
	}

	public boolean debugMenuEnabled()
	{
		return true;
	}
	
	public boolean codeModeEnabled()
	{
		return true;
	}
	
	public boolean packsEnabled()
	{
		return true;
	}
	
	public boolean preloaderEnabled()
	{
		return true;
	}
	
	public boolean atlasesEnabled()
	{
		return true;
	}
	
	public boolean engineExtensionsEnabled()
	{
		return true;
	}
	
	public boolean controlsEnabled()
	{
		return true;
	}
	
	public boolean webSettingsEnabled()
	{
		return true;
	}
	
	public boolean desktopSettingsEnabled()
	{
		return true;
	}
	
	public boolean allMobileEnabled()
	{
		return true;
	}
	
	public boolean advancedSettingsEnabled()
	{
		return true;
	}
	
	public boolean dmFavoritesEnabled()
	{
		return true;
	}
	
	public boolean dmCodePreviewEnabled()
	{
		return true;
	}
	
	public boolean dmAttributesEnabled()
	{
		return true;
	}
	
	public boolean dmAllAttributesEnabled()
	{
		return true;
	}
	
	public boolean actorOriginPointsEnabled()
	{
		return true;
	}
	
	public boolean actorSyncEnabled()
	{
		return true;
	}
	
	public boolean actorAllCollisionOptionsEnabled()
	{
		return true;
	}
	
	public boolean actorAllPhysicsEnabled()
	{
		return true;
	}
	
	public boolean sceneJointsEnabled()
	{
		return true;
	}
	
	public boolean sceneCustomTerrainEnabled()
	{
		return true;
	}
}
