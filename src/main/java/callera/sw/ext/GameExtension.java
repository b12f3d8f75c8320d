package callera.sw.ext;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.util.FileHelper;
import callera.sw.util.Loader;
import callera.sw.util.Locations;
import callera.sw.util.Util;

/*
 * <h2>Game Extensions</h2>
 *
 * <b>Overview:</b><br>
 * A game extension is a type of extension that allows the installation and storage of <b>per-game</b> data.
 *
 * <b>Data:</b>
 * Once installed for a game, the extension's game data folder holds:
 * <br><br>
 * <code>.version << The current extension version that has been initialized</code>
 * <br>
 * <br>
 * <b>Workflow:</b>
 * You would start your use of this class by creating a class that extends it. The abstract methods are hooks
 * that are called depending on which events are relevant, so all of them must be implemented (even if empty).
 *
 * <b>Naming:</b><br>
 * You should extend {@link GameExtension}, so for a Foo extension, it would read:
 * <br><br>
 * <code>public class FooExtension extends GameExtension {}</code>
 *
 * <b>Installation:</b>
 * {@link #installForGame()} installs the extension for the currently open game and creates its data folders.
 */
public abstract class GameExtension extends BaseExtension
{
	private static final Logger log = Logger.getLogger(GameExtension.class);

	private Game game;

	private File dataFolder;
	private File extrasFolder;

	/*
	 * <b>For game-specific installation.</b>
	 */
	protected boolean isInstalledForGame;
	protected HashMap<String, Object> extensionGameProperties = new HashMap<String, Object>();
	protected File getDataFolder() { return dataFolder; }
	protected File getExtrasFolder() { return extrasFolder; }

	private final void loadGameProperties()
	{
		String loc = Locations.getExtensionGamePrefsLocation(game, this.getManifest().id);
		if(new File(loc).exists())
		{
			Loader.readLocalDictionary(loc, extensionGameProperties);
		}
	}

	private final void saveGameProperties()
	{
		String loc = Locations.getExtensionGamePrefsLocation(game, this.getManifest().id);
		try
		{
			Loader.writeLocalDictionary(loc, extensionGameProperties);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		try
		{
			FileUtils.writeStringToFile(new File(dataFolder, ".version"), "" + getManifest().internalVersion);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	protected int readIntGameProp(String key, int defaultValue)
	{
		return Util.parseInt((String) extensionGameProperties.get(key), defaultValue);
	}

	protected double readDoubleGameProp(String key, double defaultValue)
	{
		return Util.parseDouble((String) extensionGameProperties.get(key), defaultValue);
	}

	protected float readFloatGameProp(String key, float defaultValue)
	{
		return Util.parseFloat((String) extensionGameProperties.get(key), defaultValue);
	}

	protected String readStringGameProp(String key, String defaultValue)
	{
		String value = (String) extensionGameProperties.get(key);
		if(value == null)
		{
			value = defaultValue;
		}
		return value;
	}

	public int getVersionForGame(Game game)
	{
		File checkDataFolder = new File(Locations.getExtensionGameDataLocation(game, this.getManifest().id));
		File checkVersion = new File(checkDataFolder, ".version");

		if(!checkVersion.exists()) return -1;

		String versionContent = "";
		try
		{
			versionContent = FileHelper.readFileToString(checkVersion);
		}
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
		}

		int dataVersion = Util.parseInt(versionContent, -1);
		return dataVersion;
	}

	public boolean isInstalledForGame(Game game)
	{
		return getVersionForGame(game) != -1;
	}

	public void installForGame()
	{
		this.game = Game.getGame();

		log.info("Installing extension " + this.getManifest().name + " for game " + this.game.getName());

		this.isInstalledForGame = true;
		this.dataFolder = new File(Locations.getExtensionGameDataLocation(this.game, this.getManifest().id));
		this.extrasFolder = new File(Locations.getExtensionExtrasDataLocation(this.game, this.getManifest().id));

		dataFolder.mkdirs();
		extrasFolder.mkdirs();

		this.onInstalledForGame();
		this.onGameWithDataOpened();
		this.saveGameProperties();
	}

	public void uninstallForGame()
	{
		log.info("Uninstalling extension " + this.getManifest().name + " for game " + this.game.getName());
		this.isInstalledForGame = false;
		FileHelper.delete(new File(dataFolder, ".version"));
		this.onGameWithDataClosed();
		this.onUninstalledForGame();
		dataFolder = null;
		extrasFolder = null;
		this.game = null;
	}

	public void clearDataForGame(Game game)
	{
		FileHelper.delete(new File(Locations.getExtensionGameDataLocation(game, this.getManifest().id)));
		FileHelper.delete(new File(Locations.getExtensionExtrasDataLocation(game, this.getManifest().id)));
	}

	/*
	 * <b>Client hook:</b>
	 * Called when the extension is installed for the current game, after its data folders have been created.
	 */
	public abstract void onInstalledForGame();

	public abstract void onUninstalledForGame();

	/*
	 * <b>Client hook:</b>
	 * Called when a game is opened. Does nothing unless the extension is installed for that particular game;
	 * older data is updated before the game data is opened.
	 */
	@Override
	public final void onGameOpened(Game game)
	{
		int dataVersion = getVersionForGame(game);

		//Not installed, so don't do anything with further hooks.
		if(dataVersion == -1)
		{
			return;
		}

		this.dataFolder = new File(Locations.getExtensionGameDataLocation(game, this.getManifest().id));
		this.extrasFolder = new File(Locations.getExtensionExtrasDataLocation(game, this.getManifest().id));
		this.game = game;
		this.isInstalledForGame = true;

		this.loadGameProperties();

		if(dataVersion < getManifest().internalVersion)
		{
			updateFromVersion(dataVersion);
			this.saveGameProperties();
		}

		log.debug("Opening extension " + this.getManifest().name + " for game " + game.getName());
		this.onGameWithDataOpened();

		SW.get().getExtensionManager().getActiveGameExtensions().put(this.getManifest().id, this);
	}

	@Override
	public final void onGameSave(Game game)
	{
		if(!isInstalledForGame) return;
		log.debug("Saving extension " + this.getManifest().name + " for game " + game.getName());
		this.onGameWithDataSaved();
		this.saveGameProperties();
	}

	@Override
	public final void onGameClosed(Game game)
	{
		super.onGameClosed(game);

		if(!isInstalledForGame) return;
		log.debug("Closing extension " + this.getManifest().name + " for game " + game.getName());
		this.onGameWithDataClosed();
		SW.get().getExtensionManager().getActiveGameExtensions().remove(this.getManifest().id);
		this.dataFolder = null;
		this.extrasFolder = null;
		this.extensionGameProperties.clear();
		isInstalledForGame = false;
		this.game = null;
	}
	
	/**
	 * Called when a game with this extension's data is opened, and right after installing.
	 */
	public abstract void onGameWithDataOpened();

	/**
	 * Called before this extension's game properties are saved.
	 */
	public abstract void onGameWithDataSaved();

	/**
	 * Called when a game with this extension's data is closed, and when uninstalling.
	 */
	public abstract void onGameWithDataClosed();

	public abstract void updateFromVersion(int dataVersion);

	public Game getGame()
	{
		return game;
	}
}
