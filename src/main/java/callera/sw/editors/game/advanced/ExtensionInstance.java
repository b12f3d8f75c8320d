package callera.sw.editors.game.advanced;

import callera.sw.SW;

/**
 * A game's record of one engine extension: its id and whether the game uses it. Kept in the
 * game file's exts section.
 */
public class ExtensionInstance
{
	private final String extensionID;
	private boolean enabled;
	
	public ExtensionInstance(String extensionID, boolean enabled)
	{
		this.extensionID = extensionID;
		this.enabled = enabled;
	}
	
	public String getExtensionID()
	{
		return extensionID;
	}
	
	/**
	 * The installed engine extension with this id, or null if none is installed.
	 */
	public EngineExtension getExtension()
	{
		return SW.get().getEngineExtensionManager().getExtensions().get(extensionID);
	}
	
	public boolean isEnabled()
	{
		return enabled;
	}
	
	public void enable()
	{
		enabled = true;
	}
	
	public void disable()
	{
		enabled = false;
	}
	
	public void toggle()
	{
		enabled = !enabled;
	}
}
