/*
 * Keeps the engine extensions found in the game extensions folder, keyed by ID in a sorted
 * TreeMap, and registers each in the shared dependency manager as an ENGINE dependency. Folder
 * names in DEFAULT_EXTENSIONS are skipped, as are folders whose load() fails. Whether an extension
 * is enabled lives in the game's own extension map, where entries are created disabled the first
 * time an ID is asked about. Enabling or disabling also adds or removes the extension's
 * definitions and refreshes the extensions page if it is open.
 */
package callera.sw.editors.game.advanced;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;

import org.apache.log4j.Logger;

import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.editors.game.GameSettingsDialog;
import callera.sw.editors.snippet.designer.DefinitionParser;
import callera.sw.ext.ExtensionDependency;
import callera.sw.ext.ExtensionDependencyManager;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;

public final class EngineExtensionManager
{
	private static final Logger log = Logger.getLogger(EngineExtensionManager.class);

	/**
	 * Folder names that loadExtensions always skips as core extensions.
	 */
	public static final ArrayList<String> DEFAULT_EXTENSIONS;
	static
	{
		DEFAULT_EXTENSIONS = new ArrayList<String>();
		DEFAULT_EXTENSIONS.add("ads");
		DEFAULT_EXTENSIONS.add("gamecenter");
		DEFAULT_EXTENSIONS.add("gestures");
		DEFAULT_EXTENSIONS.add("joystick");
		DEFAULT_EXTENSIONS.add("native");
		DEFAULT_EXTENSIONS.add("purchases");
		DEFAULT_EXTENSIONS.add("hypertouch");
	}

	/**
	 * Sorted by ID, so iteration and the logged list follow alphabetical ID order.
	 */
	private final TreeMap<String, EngineExtension> allExtensions = new TreeMap<>();

	public EngineExtensionManager()
	{
	}

	/**
	 * Returns the live map, so callers see later reloads and any changes they make affect this
	 * manager.
	 */
	public TreeMap<String, EngineExtension> getExtensions()
	{
		return allExtensions;
	}

	public void reload()
	{
		allExtensions.clear();
		// ENGINE dependencies are cleared together with the map so a rescan does not register them
		// twice.
		SW.get().getExtensionDependencyManager().clear(ExtensionDependency.Type.ENGINE);
		loadExtensions();
	}

	public void loadExtensions()
	{
		log.debug("Loading engine extensions...");
		ExtensionDependencyManager depManager = SW.get().getExtensionDependencyManager();

		Collection<File> list = FileHelper.listDirs(new File(Locations.getGameExtensionsLocation()));

		for(File f : list)
		{
			// Anything that is not a directory is skipped.
			if(f.isDirectory())
			{
				if(DEFAULT_EXTENSIONS.contains(f.getName()))
				{
					log.debug(f.getName() + " is a core engine extension. Skip.");
					continue;
				}

				EngineExtension e = new EngineExtension(f.getName());

				boolean result = e.load();

				if(!result)
				{
					log.debug(f.getName() + " is not a valid engine extension. Skip.");
					continue;
				}

				log.debug(f.getName() + " is engine extension: " + e + ".");

				// IDs are folder names, which are unique within the one directory scanned.
				allExtensions.put(e.getID(), e);
				depManager.add(new ExtensionDependency(ExtensionDependency.Type.ENGINE, e.getID(), e.getVersion()));
			}
		}

		log.info("Engine Extensions: " + allExtensions.values());
	}

	/**
	 * Inserts a disabled ExtensionInstance on first use, so every lookup has an entry; the cast
	 * assumes every value stored under these IDs is an ExtensionInstance.
	 */
	private ExtensionInstance getInst(String id)
	{
		if(Game.getGame().getExtensions().get(id) == null)
		{
			Game.getGame().getExtensions().put(id, new ExtensionInstance(id, false));
		}

		return (ExtensionInstance) Game.getGame().getExtensions().get(id);
	}

	/**
	 * Asking about an unknown ID adds a disabled entry to the game as a side effect.
	 */
	public boolean isEnabled(String id)
	{
		return getInst(id).isEnabled();
	}

	public void enableExtension(String id)
	{
		// id must be a loaded extension; the game entry is enabled before ext is read for the log
		// line.
		EngineExtension ext = allExtensions.get(id);

		getInst(id).enable();

		log.debug("Adding extension definitions for: " + ext.getName() + " (" + ext.getVersion() + ")");
		DefinitionParser.addDefinitionsForExtension(allExtensions.get(id));

		// The page exists only while the settings dialog has built it, so the refresh is skipped
		// otherwise.
		if(GameSettingsDialog.getExtensionsPage() != null)
		{
			GameSettingsDialog.getExtensionsPage().refreshList();
		}
	}

	public void disableExtension(String id)
	{
		EngineExtension ext = allExtensions.get(id);

		// Same order as enableExtension: the flag changes first, then the definitions are removed.
		getInst(id).disable();

		log.debug("Removing extension definitions for: " + ext.getName() + " (" + ext.getVersion() + ")");
		DefinitionParser.removeDefinitionsForExtension(allExtensions.get(id));

		if(GameSettingsDialog.getExtensionsPage() != null)
		{
			GameSettingsDialog.getExtensionsPage().refreshList();
		}
	}
}
