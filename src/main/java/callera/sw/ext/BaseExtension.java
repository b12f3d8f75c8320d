/*
 * Base for extensions. It holds a manifest that can be set once, and a string-keyed properties map
 * stored in a per-extension prefs file. It also offers a per-extension data file that can be read
 * and written as text or bytes. Lifecycle, game, image and sound hooks default to no-ops or
 * pass-through. onStartup copies manifest fields into the deprecated fields and loads the
 * properties; onDestroy and the options dialog's Save write them back. The registered menu item
 * and game-center item let the extension enable or retitle its menu, show a counter and open its
 * addon page; each helper does nothing while its item is null.
 */
package callera.sw.ext;

import com.explodingpixels.macwidgets.SourceListItem;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.app.ExtensionException;
import callera.sw.app.tasks.CalleraWorker;
import callera.sw.editors.snippet.designer.Definitions;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;
import callera.sw.util.Loader;
import callera.sw.util.Locations;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.dg.MessageDialog;
import callera.sw.util.dg.CalleraDialog;

public abstract class BaseExtension
{
	private static final Logger log = Logger.getLogger(BaseExtension.class);
	private static final LanguagePack lang = LanguagePack.get();
	
	/**
	 * Must be set before onStartup, the property and data helpers, or toString, since each of them
	 * reads it.
	 */
	private ExtensionManifest manifest;

	//The loose set of properties that will get saved / loaded from disk
	private final void loadProperties()
	{
        // The location is keyed by the manifest id. When no file exists, properties keeps whatever
        // it already holds.
        String loc = Locations.getExtensionPrefsLocation(getManifest().id);
        
        if(new File(loc).exists())
        {
            Loader.readLocalDictionary(loc, properties);
        }
	}
	
	private final void saveProperties()
	{
		String loc = Locations.getExtensionPrefsLocation(getManifest().id);
		// A write failure is only printed; callers are not told.
		try
		{
			Loader.writeLocalDictionary(loc, properties);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	protected int readIntProp(String key, int defaultValue)
	{
		// The stored value is cast to String, so a non-String value under the key throws
		// ClassCastException. The default is handed to Util.parseInt for it to fall back on.
		return Util.parseInt((String) properties.get(key), defaultValue);
	}
	
	protected double readDoubleProp(String key, double defaultValue)
	{
		return Util.parseDouble((String) properties.get(key), defaultValue);
	}
	
	protected float readFloatProp(String key, float defaultValue)
	{
		return Util.parseFloat((String) properties.get(key), defaultValue);
	}
	
	/**
	 * A missing key or a stored null yields the default, while an empty string is returned as
	 * stored.
	 */
	protected String readStringProp(String key, String defaultValue)
	{
		String value = (String) properties.get(key);
		if(value == null)
		{
			value = defaultValue;
		}

		return value;
	}
	
	@Deprecated
	protected String classname;
	
	protected int ID;
	
	@Deprecated
	protected String name;
	
	@Deprecated
	protected String description;
	
	@Deprecated
	protected String authorName;
	
	@Deprecated
	protected String website;
	
	@Deprecated
	protected int internalVersion;
	
	@Deprecated
	protected String version;
	
	protected int category;
	
	/**
	 * Starts true. The shown code only changes it through the deprecated setActive.
	 */
	protected boolean isActive = true;
	
	@Deprecated
	protected Icon icon;
	
	protected boolean isInMenu = false;
	
	protected boolean isMenuItemInitiallyEnabled = true;
	
	protected String menuName = "Name";
	
	private JMenuItem menuItem;
	
	protected boolean isInGameCenter = false;
	
	/**
	 * Field initializers run in order, so this starts as "Name", copied from menuName. A later
	 * setMenuName does not change it.
	 */
	protected String gameCenterName = menuName;
	
	private SourceListItem gameCenterItem;
	
	//Loaded on startup; saved when onDestroy is called and when the options dialog is saved.
	protected HashMap<String, Object> properties = new HashMap<String, Object>();
	
	/**
	 * Shows a generic message dialog with the specified title and text.
	 */
	protected final void showMessageDialog(String title, String text)
	{
		MessageDialog.showGenericDialog(title, text);
	}
	
	/**
	 * Static, so it is tied to no extension. mainTask runs in the task manager's background
	 * worker, whose result is always 0. onFinish runs after super.done whether success is true or
	 * false.
	 */
	public static final void doLongTask(final Runnable mainTask, final Runnable onFinish)
	{
		SW.get().getApp().getTaskManager().run(new CalleraWorker() 
		{
			@Override
			public Integer doInBackground() 
			{				
				mainTask.run();
				return 0;
			}
			
			@Override
			public void done(boolean success) 
			{
				super.done(success);
				onFinish.run();
			}	
		});
	}
	
	//Shows the given message in the task manager's progress display.
	protected final void setProgressMessage(String msg)
	{
		SW.get().getApp().getTaskManager().showProgress(msg);
	}
	
	protected final void showProgressSpinner()
	{
		SW.get().getApp().getTaskManager().showProgress("");
	}
	
	protected final void hideProgressSpinner()
	{
		SW.get().getApp().getTaskManager().hideProgress();
	}
	
	/**
	 * Returns "" when the file is missing or reading fails, with the failure logged. The
	 * single-argument readFileToString decodes with the platform default charset.
	 */
	protected final String readData()
	{
		File dataFile = new File(Locations.getExtensionDataLocation(getManifest().id));
		
		if(dataFile.exists())
		{
			try 
			{
				return FileUtils.readFileToString(dataFile);
			}
			catch (IOException e) 
			{	
				log.error(e.getMessage(), e);
			}
		}
		
		return "";
	}
	
	/**
	 * Unlike readData there is no existence check: a missing or unreadable file is logged and the
	 * method returns null, so callers must handle null.
	 */
	protected final byte[] readDataAsBytes()
	{
		byte[] bytes = null;
		
		try 
		{
			bytes = FileUtils.readFileToByteArray(new File(Locations.getExtensionDataLocation(getManifest().id)));
		} 
		catch (IOException e) 
		{
			log.error(e.getMessage(), e);
		}
		
		return bytes;
	}
	
	protected final void saveData(String data)
	{
		try 
		{
			FileHelper.writeStringToFile(Locations.getExtensionDataLocation(getManifest().id), data);
		} 
		catch (IOException e) 
		{	
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * The finally block closes the stream even when the copy throws. The method returns true only
	 * when both the copy and the close succeed; any IOException is logged and gives false.
	 */
	protected final boolean saveDataAsBytes(byte[] b)
	{
		boolean saved = false;
		
		try 
		{
			FileOutputStream out = new FileOutputStream(Locations.getExtensionDataLocation(getManifest().id));
			try
			{
				IOUtils.copy(new ByteArrayInputStream(b), out);
			}
			finally
			{
				out.close();
			}
			
			saved = true;
		} 
		catch (IOException e) 
		{	
			log.error(e.getMessage(), e);
		}
		
		return saved;
	}
		
	/**
	 * The defaults report no image or sound handling and give the input back unchanged, so
	 * subclasses override them in pairs.
	 */
	public boolean handlesImages(boolean requiresSameSize)
	{
		return false;
	}
	
	public BufferedImage processImage(BufferedImage in)
	{
		return in;
	}
	
	public boolean handlesSounds()
	{
		return false;
	}

	public byte[] processSound(byte[] in, String format)
	{
		return in;
	}
	
	/**
	 * The deprecated fields are filled from the manifest so code that reads them sees the
	 * manifest's values. m.version must be non-null for toString. A subclass that overrides this
	 * without calling super skips loadProperties.
	 */
	public void onStartup()
	{
		ExtensionManifest m = getManifest();

		classname = getClass().getSimpleName();
		name = m.name;
		description = m.description;
		authorName = m.authorName;
		website = m.website;
		internalVersion = m.internalVersion;
		version = m.version.toString();
		icon = m.icon;
		loadProperties();
	}
	
	@Deprecated
	public void extensionsReady() {}
	
	public abstract void onActivate();
	
	/**
	 * Create the JPanel that will be displayed when showInGameCenter() is called.
	 * @return A JPanel for the Game Center page. Null if you don't want to use it.
	 */
	public JPanel onGameCenterActivate()
	{
		return null;
	}
		
	/**
	 * A subclass that overrides this without calling super will not save its properties.
	 */
	public void onDestroy()
	{
		saveProperties();
	}
	
	public abstract void onGameSave(Game game);
	
	public abstract void onGameOpened(Game game);
	
	public void onGameClosed(Game game)
	{
		// Clearing the item lets setGameCenterItem accept a new one for the next game. Until then,
		// showInGameCenter and setGameCenterCount do nothing.
		gameCenterItem = null;
	}
	
	public void onScreenCapture(BufferedImage img)
	{
		
	}
	
	public abstract OptionsPanel onOptions();
	
	public abstract void onInstall();
	
	public abstract void onUninstall();
	
	public void onGameBuild(Game game) {}
	
	public boolean isKitSpecific()
	{
		return false;
	}
	
	public void onGameCreatedFromKit()
	{
		
	}
	
	protected boolean hasOptions()
	{
	    return true;
	}
	
	/**
	 * Returns early when hasOptions is false. A failure in onOptions is rethrown as an
	 * ExtensionException that names this extension. A null panel shows no dialog.
	 */
	protected void showOptions()
	{
	    if(!hasOptions())
	    {
	        return;
	    }
	    
	    OptionsPanel options;
	    
	    try
	    {
            options = onOptions();
	    }
	    catch (Throwable ex)
        {
            // We throw a new ExtensionException because we want the parent context (getMessage and getStackTrace)
            // to report context relevant to THIS scope, not this scope's parent scope.
            // i.e. this gives us information about which extension caused the exception as well as where the original
            // error occurred.
            throw new ExtensionException(this, ex);
        }
	    
	    if(options != null)
	    {
	        final OptionsPanel finalOptions = options;
	        
	        // Built outside createButtonPanel so the same button can be given to
	        // options.setSaveButton once the dialog exists.
	        final GroupButton yesButton = new GroupButton(0);
	        
            CalleraDialog dg = new CalleraDialog(SW.get(), lang.get("globals.options2", new String[]{getManifest().name}), 500, 400)
            {
                @Override
                public void cancel() 
                {   
                    finalOptions.onPressedCancel();
                    setVisible(false);
                }

                @Override
                public JComponent createContentPanel() 
                {
                    JPanel panel = new JPanel(new BorderLayout());
                    panel.setBackground(Theme.EDITOR_BG_COLOR);
                    
                    JScrollPane scroller = UI.createScrollPane(finalOptions);
                    
                    scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
                    
                    panel.add(scroller, BorderLayout.CENTER);
                    
                    return panel;
                }
                
                @Override
                public JPanel createButtonPanel() 
                {
                    GroupButton noButton = new GroupButton(0);
                    
                    yesButton.setAction(new AbstractAction(lang.get("globals.save"))
                    {
                        @Override
                        public void actionPerformed(ActionEvent evt) 
                        {
                            // onPressedOK runs before saveProperties, so the panel's changes reach
                            // disk as soon as Save is pressed. Cancel, both this button and the
                            // dialog's own cancel, only calls onPressedCancel.
                            finalOptions.onPressedOK();
                            saveProperties();
                            setVisible(false);
                        }
                    });
                                
                    noButton.setAction(new AbstractAction(lang.get("globals.cancel"))
                    {           
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            finalOptions.onPressedCancel();
                            setVisible(false);
                        }
                    });
                    
                    // On Mac OS X and Linux the order is Cancel then Save, with 1 passed;
                    // elsewhere it is Save then Cancel, with 0 passed. In both cases the number is
                    // yesButton's index in the array.
                    if(Util.isMacOSX() || Util.isLinux())
                    {
                        JButton[] buttons = {noButton, yesButton};
                        return ButtonBarFactory.createButtonBar(this, buttons, 1);
                    }
                    
                    else
                    {
                        JButton[] buttons = {yesButton, noButton};
                        return ButtonBarFactory.createButtonBar(this, buttons, 0);
                    }                      
                }
            };
            
	        // The panel gets the save button and its onShown call before the dialog is displayed.
	        options.setSaveButton(yesButton);	        
	        options.onShown();	        	        
	        dg.setVisible(true);
	    }
	}
	
	public int getID()
	{
		return ID;
	}

	public void setID(int id) 
	{
		this.ID = id;	
	}

	@Deprecated
	public String getName()
	{
		return name;
	}

	@Deprecated
	public void setName(String name) 
	{
		this.name = name;
	}
	
	@Deprecated
	public String getDescription()
	{
		return description;
	}
	
	@Deprecated
	public void setDescription(String description) 
	{
		this.description = description;
	}
	
	@Deprecated
	public String getAuthorName()
	{
		return authorName;
	}
	
	@Deprecated
	public void setAuthorName(String authorName) 
	{
		this.authorName = authorName;
	}
	
	@Deprecated
	public String getWebsite()
	{
		return website;
	}
	
	@Deprecated
	public void setWebsite(String website) 
	{
		this.website = website;
	}
	
	@Deprecated
	public int getInternalVersion()
	{
		return internalVersion;
	}

	@Deprecated
	public void setInternalVersion(int internalVersion) 
	{
		this.internalVersion = internalVersion;
	}
	
	@Deprecated
	public String getVersion()
	{
		return version;
	}
	
	@Deprecated
	public void setVersion(String version) 
	{
		this.version = version;
	}
	
	public int getCategory() 
	{
		return category;
	}

	public void setCategory(int category) 
	{
		this.category = category;
	}
	
	@Deprecated
	public boolean isActive() 
	{
		return isActive;
	}

	@Deprecated
	public void setActive(boolean isActive) 
	{
		this.isActive = isActive;
	}
	
	//Only allow to be set once.
	public void setMenuItem(JMenuItem item)
	{
		if(menuItem == null)
		{
			this.menuItem = item;
		}
	}

	public boolean isInMenu() 
	{
		return isInMenu;
	}
	
	public boolean isMenuItemInitiallyEnabled()
	{
		return isMenuItemInitiallyEnabled;
	}

	public void setInMenu(boolean isInMenu) 
	{
		this.isInMenu = isInMenu;
	}
	
	public String getMenuName() 
	{
		return menuName;
	}

	public void setMenuName(String menuName) 
	{
		this.menuName = menuName;
	}
	
	//Only allow to be set once.
	public void setGameCenterItem(SourceListItem item)
	{
		if(gameCenterItem == null)
		{
			this.gameCenterItem = item;
		}
	}

	public boolean isInGameCenter() 
	{
		return isInGameCenter;
	}
	
	public void setInGameCenter(boolean isInGameCenter) 
	{
		this.isInGameCenter = isInGameCenter;
	}
	
	public String getGameCenterName() 
	{
		return gameCenterName;
	}

	public void setGameCenterName(String gameCenterName) 
	{
		this.gameCenterName = gameCenterName;
	}
	
	public void enableMenu()
	{
		if(menuItem != null)
		{
			menuItem.setEnabled(true);
		}
	}
	
	public void disableMenu()
	{
		if(menuItem != null)
		{
			menuItem.setEnabled(false);
		}
	}
	
	public void setMenuText(String t)
	{
		if(menuItem != null)
		{
			menuItem.setText(t);
		}
	}
	
	public void setGameCenterCount(int count)
	{
		if(gameCenterItem != null)
		{
			gameCenterItem.setCounterValue(count);
		}
	}

	/**
	 * Only acts once a game-center item is registered. It shows the game center and switches it to
	 * this extension's addon page.
	 */
	public void showInGameCenter()
	{
		if(gameCenterItem != null)
		{
			SW.get().getApp().showGameCenter();
			SW.get().getApp().getGameCenter().switchToAddonPage(this);
		}
	}
	
	@Deprecated
	public Icon getIcon() 
	{
		return icon;
	}
		
	public Integer getImageSaveRequest()
	{
		return 0;
	}

	public Definitions.DefinitionMap getDesignModeBlocks()
	{
		return null;
	}
	
	@Override
	public String toString()
	{
		// Throws NullPointerException if called before setManifest.
		return manifest.name + " (" + manifest.version + ")";
	}

	public ExtensionManifest getManifest()
	{
		return manifest;
	}

	//Only allow to be set once.
	public void setManifest(ExtensionManifest manifest)
	{
		// A second call throws even when it passes the same manifest.
		if (this.manifest == null)
		{
			this.manifest = manifest;
		}
		else
		{
			throw new RuntimeException("Cannot change already set ExtensionManifest");
		}
	}	
}
