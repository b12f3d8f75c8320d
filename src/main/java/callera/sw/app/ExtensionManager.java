/*
 * Keeps the toolset's extensions: builds a class loader over the JAR files in the extensions
 * directory, reads each JAR's manifest into a wrapper keyed by id, and registers each one as a
 * TOOLSET dependency. loadExtensions then uses settings.xml and the dependency check to load
 * classes and fill the active maps, and setGame passes game open, save and close events to active
 * extensions and rebuilds the per-game map. enableExtension and disableExtension change one entry
 * at runtime, while unloadExtensions saves settings.xml, closes the game, destroys active
 * extensions and drops the loader. updateExtensionClassLoader must run before loadExtensions,
 * because loading classes uses the loader it creates.
 */
package callera.sw.app;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.ext.BaseExtension;
import callera.sw.ext.ExtensionDependency;
import callera.sw.ext.ExtensionDependencyManager;
import callera.sw.ext.ExtensionManifest;
import callera.sw.ext.ExtensionManifest.ExtensionCategory;
import callera.sw.ext.ExtensionWrapper;
import callera.sw.ext.GameExtension;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;
import callera.sw.util.NotifierHashMap;
import callera.sw.util.dg.MessageDialog;
import callera.thirdparty.misc.IterableNodeList;

public final class ExtensionManager
{
	private static final Logger log = Logger.getLogger(ExtensionManager.class);
	
	/**
	 * Built by updateExtensionClassLoader from the current JARs and set back to null by
	 * unloadExtensions; loadExtension passes it to each wrapper.
	 */
	private URLClassLoader extensionLoader;
	/**
	 * Every extension whose manifest was read, keyed by manifest id, whether or not its classes
	 * have been loaded.
	 */
	private final NotifierHashMap<String, ExtensionWrapper> extensions;
	/**
	 * Extensions that receive game events; saveExtensionStatus writes enabled as true only for ids
	 * in this map.
	 */
	private final NotifierHashMap<String, BaseExtension> activeExtensions;
	/**
	 * Game extensions installed for the current game; cleared when a game closes and refilled from
	 * activeExtensions when one opens.
	 */
	private final NotifierHashMap<String, GameExtension> activeGameExtensions;
	
	/**
	 * The game whose events were last forwarded, or null when none is open.
	 */
	private Game game;
	
	@Deprecated
	public static ExtensionManager get()
	{
		return SW.get().getExtensionManager();
	}
	
	public ExtensionManager()
	{
		extensions = new NotifierHashMap<String, ExtensionWrapper>();
		activeExtensions = new NotifierHashMap<String, BaseExtension>();
		activeGameExtensions = new NotifierHashMap<String, GameExtension>();
	}
	
	/**
	 * Creates a new URL class loader for the extensions and adds the proper URLs to it
	 */
	public void updateExtensionClassLoader()
	{
		// Replacing the loader first tears down everything loaded through the old one, which also
		// saves the status and closes the open game.
		if(extensionLoader != null)
			unloadExtensions();
		
		ArrayList<URL> urls = new ArrayList<URL>();
		
		File dir = new File(Locations.getExtensionsLocation());
		
		for(File f : FileHelper.listFiles(dir, "jar"))
		{
			try
			{
				urls.add(f.toURI().toURL());
			}
			catch(MalformedURLException e)
			{
			}
		}
		
		// The context class loader is the parent, so extension classes can resolve the
		// application's classes.
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		extensionLoader = new URLClassLoader(urls.toArray(new URL[urls.size()]), classLoader);
		
		// Refills the wrappers and TOOLSET dependencies from the JARs on disk.
		loadExtensionManifests();
	}
	
	public void unloadExtensions()
	{
		// Saving has to come before the maps are cleared, since the enabled flags are read from
		// activeExtensions.
		saveExtensionStatus();
		// Closing the game first gives each active extension onGameSave and onGameClosed before
		// its onDestroy.
		setGame(null);
		
		ExtensionException error = null;
		
		for(BaseExtension e : activeExtensions.values())
		{
			try
			{
				e.onDestroy();
			}
			catch(Throwable ex)
			{
				// A throwing onDestroy is logged and the loop goes on; the first failure is thrown
				// once the maps are cleared and the loader is closed.
				log.error(ex.getMessage(), ex);
				if(error == null)
					error = new ExtensionException(e, ex);
			}
		}
		
		extensions.clear();
		activeExtensions.clear();
		activeGameExtensions.clear();
		SW.get().getExtensionDependencyManager().clear(ExtensionDependency.Type.TOOLSET);
		
		try
		{
			// Closing the loader releases its JAR files; a failure here is only logged, so the
			// field is still cleared.
			extensionLoader.close();
		}
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
		}
		
		extensionLoader = null;
		
		if(error != null)
			throw error;
	}
	
	public void loadExtensionManifests()
	{
		ExtensionDependencyManager depManager = SW.get().getExtensionDependencyManager(); 
		// Clears old TOOLSET entries before one is added back for each manifest read below.
		depManager.clear(ExtensionDependency.Type.TOOLSET);
		
		File extDir = new File(Locations.getExtensionsLocation());
		// Creates the extensions directory if it is absent, so settings.xml can later be written
		// there.
		extDir.mkdirs();
		
		for(File f : FileHelper.listFiles(extDir, false, true, new String[] {"jar"}))
		{
			try
			{
				// A JAR whose manifest can't be read is skipped after its stack trace is printed.
				ExtensionManifest manifest = ExtensionManifest.fromJar(f);
				extensions.put(manifest.id, new ExtensionWrapper(manifest));
				depManager.add(new ExtensionDependency(ExtensionDependency.Type.TOOLSET, manifest.id, manifest.version));
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public void loadExtensions()
	{
		ExtensionDependencyManager depManager = SW.get().getExtensionDependencyManager(); 
		
		// The status is read once and walked twice: first to mark listed extensions installed,
		// then, after loading, to pick the enabled normal ones.
		Iterable<Element> status = loadExtensionStatus();
		
		for(Element e : status)
		{
			ExtensionWrapper ext = extensions.get(e.getAttribute("name"));
			if(ext != null)
				ext.setInstalled(true);
		}
		
		for(ExtensionWrapper ext : extensions.values())
		{
			// Java library extensions are only marked activated and their classes aren't loaded
			// here; other categories load through the extension loader. An extension failing the
			// dependency check gets a warning dialog listing what is missing.
			if(depManager.canBeActivated(ext))
			{
				if(ext.getManifest().category != ExtensionCategory.JAVA_LIBRARY)
					loadExtension(ext);
				else
					ext.setActivated(true);
			}else{
				List<String> warnings = depManager.getMissingDependencyWarnings(ext.getManifest().dependencies);
				MessageDialog.showWarningDialog("Couldn't load extension " + ext.getManifest().name, StringUtils.join(warnings, "\n"));
			}
		}
		
		for(Element e : status)
		{
			ExtensionWrapper ext = extensions.get(e.getAttribute("name"));
			
			// A normal extension becomes active only if it was activated and settings.xml has
			// enabled="true" for it; one absent from the file stays inactive.
			if(ext != null  && ext.isActivated() && Boolean.parseBoolean(e.getAttribute("enabled")) && ext.getManifest().category == ExtensionCategory.NORMAL)
				activeExtensions.put(ext.getManifest().id, ext.getExtension());
		}
		
		// Game-category extensions become active whenever activated, whatever settings.xml says;
		// whether they apply to a game is decided per game in setGame.
		for(ExtensionWrapper ext : extensions.values())
			if(ext.isActivated() && ext.getManifest().category == ExtensionCategory.GAME)
				activeExtensions.put(ext.getManifest().id, ext.getExtension());
		
		// If this differs from the game held, the extensions just made active get onGameOpened.
		setGame(Game.getGame());
		
		log.info("Toolset Extensions: " + getExtensions().values());
	}
	
	public void loadExtension(ExtensionWrapper toLoad)
	{
		try
		{
			// Reflection failures are logged and not rethrown, so loadExtensions goes on to the
			// next extension.
			toLoad.loadExtension(extensionLoader);
		}
		catch(InstantiationException | IllegalAccessException | ClassNotFoundException e)
		{
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * A game extension counts as enabled only when it is in activeGameExtensions for the current
	 * game, any other only when it is in activeExtensions; an unknown or unactivated id logs an
	 * error and gives false.
	 */
	public boolean isEnabled(String extensionID)
	{
		ExtensionWrapper ext = extensions.get(extensionID);
		if(ext != null && ext.isActivated())
		{
			if(ext.getExtension() instanceof GameExtension)
				return activeGameExtensions.containsKey(extensionID);
			else
				return activeExtensions.containsKey(extensionID);
		}else{
			log.error("Extension not loaded: " + extensionID);
			return false;
		}
	}
	
	public void enableExtension(String extensionID)
	{
		ExtensionWrapper ext = extensions.get(extensionID);
		
		if(ext != null && ext.isActivated())
		{
			// A game extension needs an open game because it is installed for that game and added
			// only to activeGameExtensions; it isn't put into activeExtensions here.
			if(ext.getExtension() instanceof GameExtension)
			{
				if(Game.getGame() == null)
				{
					log.error("Can't enable game extension with no game open: " + extensionID);
					return;
				}
				
				((GameExtension) ext.getExtension()).installForGame();
				activeGameExtensions.put(extensionID, (GameExtension) ext.getExtension());
			}else if(ext.getExtension() instanceof BaseExtension){
				activeExtensions.put(extensionID, ext.getExtension());
			}
		}else{
			log.error("Can't enable extension: " + extensionID);
		}
	}
	
	public void disableExtension(String extensionID)
	{
		ExtensionWrapper ext = extensions.get(extensionID);
		
		if(ext != null && ext.isActivated())
		{
			// Mirrors enableExtension: a game extension is uninstalled for the open game and only
			// its per-game entry is removed.
			if(ext.getExtension() instanceof GameExtension)
			{
				if(Game.getGame() == null)
				{
					log.error("Can't disable game extension with no game open: " + extensionID);
					return;
				}
				
				((GameExtension) ext.getExtension()).uninstallForGame();
				activeGameExtensions.remove(extensionID);
			}else if(ext.getExtension() instanceof BaseExtension){
				activeExtensions.remove(extensionID);
			}
		}else{
			log.error("Can't disable extension: " + extensionID);
		}
	}
	
	/**
	 * Uninstalls an extension. This first calls onUninstall(), then deletes the
	 * JAR file for the extension from the extension directory. Don't use this
	 * method to disable an extension. Call disableExtension() instead.
	 * @param ext The extension to uninstall.
	 */
	public void uninstallExtension(ExtensionWrapper ext)
	{
		// Only an activated extension has an instance to notify; a throwing onUninstall aborts
		// before anything is removed or deleted.
		if(ext.isActivated())
		{
			BaseExtension e = ext.getExtension();
			
			try
			{
				e.onUninstall();
			}
			catch(Throwable ex)
			{
				throw new ExtensionException(e, ex);
			}
			
			ext.unloadExtension();
			activeExtensions.remove(ext.getManifest().id);
			activeGameExtensions.remove(ext.getManifest().id);
		}
		
		// The JAR is deleted and the wrapper dropped either way, so a later saveExtensionStatus no
		// longer lists the extension.
		ext.setInstalled(false);
		FileHelper.delete(ext.getManifest().file);
		extensions.remove(ext.getManifest().id);
	}
	
	/**
	 * Switching games closes the old one on all active extensions before opening the new one;
	 * passing the held game again does nothing. The first throwing callback aborts the switch and
	 * leaves this.game unchanged.
	 */
	public void setGame(Game game)
	{
		if(this.game == game)
		{
			return;
		}
		
		if(this.game != null)
		{
			for(BaseExtension e : activeExtensions.values())
			{
				try
				{
					e.onGameSave(this.game);
					e.onGameClosed(this.game);
				}
				catch(Throwable ex)
				{
					throw new ExtensionException(e, ex);
				}
			}
			
			activeGameExtensions.clear();
		}
		
		if(game != null)
		{
			// The per-game map is filled before onGameOpened runs, so isEnabled already answers
			// for the new game during those callbacks.
			for(BaseExtension e : activeExtensions.values())
			{
				if(e instanceof GameExtension)
				{
					GameExtension ge = (GameExtension) e;
					if(ge.isInstalledForGame(game))
						activeGameExtensions.put(ge.getManifest().id, ge);
				}
			}
			
			for(BaseExtension e : activeExtensions.values())
			{
				try
				{
					e.onGameOpened(game);
				}
				catch(Throwable ex)
				{
					throw new ExtensionException(e, ex);
				}
			}
		}
		
		this.game = game;
	}
	
	public boolean isExtensionInstalled(String extensionID)
	{
		return extensions.containsKey(extensionID);
	}
	
	public NotifierHashMap<String, ExtensionWrapper> getExtensions()
	{
		return extensions;
	}
	
	public NotifierHashMap<String, BaseExtension> getActiveExtensions()
	{
		return activeExtensions;
	}
	
	public NotifierHashMap<String, GameExtension> getActiveGameExtensions()
	{
		return activeGameExtensions;
	}
	
	public Iterable<Element> loadExtensionStatus()
	{
		try
		{
			// An IOException while reading settings.xml yields an empty list, so no extension is
			// marked installed and no normal one becomes active.
			Element settings = FileHelper.readXMLFromFile(new File(Locations.getExtensionsLocation(), "settings.xml")).getDocumentElement();
			return IterableNodeList.elements(settings.getElementsByTagName("extension"));
		}
		catch(IOException e)
		{
			log.warn("Couldn't load extension settings.");
			return new ArrayList<Element>();
		}
	}
	
	public void saveExtensionStatus()
	{
		Document document = FileHelper.newDocument();
		Element root = document.createElement("extensions");
		
		for(ExtensionWrapper ext : extensions.values())
		{
			// Extensions not marked installed are left out of the file, so loadExtensions won't
			// mark them installed or enable them next time.
			if(!ext.isInstalled())
			{
				continue;
			}
			
			Element extension = document.createElement("extension");
			extension.setAttribute("name", ext.getManifest().id);
			extension.setAttribute("enabled", activeExtensions.containsKey(ext.getManifest().id) ? "true" : "false");
			root.appendChild(extension);
		}
		
		document.appendChild(root);
		
		try
		{
			FileHelper.writeXMLToFile(document, new File(Locations.getExtensionsLocation(), "settings.xml"));
		}
		catch(IOException e)
		{
			// A failed write is only printed; callers such as unloadExtensions carry on.
			e.printStackTrace();
		}
	}
}
