/*
 * Builds and runs the single main editor window. It sets up Swing defaults, checks the workspace
 * at startup, creates the shared managers, then lays out the menu, toolbar and workspace and shows
 * the frame. main runs on the event thread in a fixed order: static look-and-feel and startup
 * setup, then the constructor through get(), then showWindow. The instance holds the open game,
 * the modifier-key state and the icon caches, and other code reaches them through get(). Files or
 * HTML dropped onto the window become images, animations, snippet blocks or sounds, depending on
 * the active document and the file type. Sound imports finish asynchronously through callback.
 */
package callera.sw;

import com.explodingpixels.macwidgets.IAppWidgetFactory;
import com.explodingpixels.macwidgets.MacUtils;
import com.jidesoft.plaf.LookAndFeelFactory;
import com.jidesoft.swing.JideSwingUtilities;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.ListModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.plaf.InsetsUIResource;

import net.sf.jmimemagic.Magic;
import net.sf.jmimemagic.MagicException;
import net.sf.jmimemagic.MagicMatch;
import net.sf.jmimemagic.MagicMatchNotFoundException;
import net.sf.jmimemagic.MagicParseException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import callera.core.api.Reference;
import callera.core.engine.actor.IActorType;
import callera.core.engine.snippet.ISnippet;
import callera.core.engine.sound.ISoundClip;
import callera.core.lib.AbstractResource;
import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.core.lib.io.IOHelper;
import callera.core.lib.io.ResourceImporter;
import callera.core.lib.io.read.ActorTypeReader;
import callera.core.lib.io.read.SoundReader;
import callera.core.lib.scene.SceneModel;
import callera.sw.actions.ActionManager;
import callera.sw.actions.Actions;
import callera.sw.actions.AnimationManager;
import callera.sw.app.App;
import callera.sw.app.ApplicationToolbar;
import callera.sw.app.ExtensionManager;
import callera.sw.app.Menu;
import callera.sw.app.TaskManager;
import callera.sw.app.center.AbstractPage;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.app.doc.Workspace;
import callera.sw.app.filewatcher.ExternalAppLauncher;
import callera.sw.app.lists.AbstractList;
import callera.sw.app.lists.game.GameListModel;
import callera.sw.app.lists.game.KitListModel;
import callera.sw.app.modes.AppCapabilities;
import callera.sw.app.notice.CreateEvent;
import callera.sw.app.tasks.ImportGameTask;
import callera.sw.app.tasks.SoundImportTask;
import callera.sw.editors.actor.ActorTab;
import callera.sw.editors.actor.appearance.AppearancePage;
import callera.sw.editors.actor.appearance.ImageSelection;
import callera.sw.editors.animation.AnimationEditor;
import callera.sw.editors.game.advanced.EngineExtensionManager;
import callera.sw.editors.scene.GlobalKeyDispatcher;
import callera.sw.editors.scene.MenuAcceleratorBypass;
import callera.sw.editors.snippet.CodeSnippetPreviewDialog;
import callera.sw.editors.snippet.CodeSnippetViewer;
import callera.sw.editors.snippet.SnippetDesignTab;
import callera.sw.editors.snippet.designer.EventListingRegister;
import callera.sw.editors.snippet.designer.dnd.BlockDragManager;
import callera.sw.editors.snippet.designer.palette.tree.BlockListRegister;
import callera.sw.editors.sound.SoundImportCallback;
import callera.sw.editors.sound.SoundPage;
import callera.sw.editors.sound.SoundPlaybackPanel;
import callera.sw.editors.sound.SoundTab;
import callera.sw.ext.ExtensionDependencyManager;
import callera.sw.ext.net.ExtensionRepositoryManager;
import callera.sw.io.read.BackgroundReader;
import callera.sw.io.read.CustomBlockReader;
import callera.sw.io.read.FontReader;
import callera.sw.io.read.SpriteReader;
import callera.sw.io.read.TilesetReader;
import callera.sw.io.write.resource.ActorTypeWriter;
import callera.sw.io.write.resource.BackgroundWriter;
import callera.sw.io.write.resource.CustomBlockWriter;
import callera.sw.io.write.resource.FontWriter;
import callera.sw.io.write.resource.SoundWriter;
import callera.sw.io.write.resource.SpriteWriter;
import callera.sw.io.write.resource.TilesetWriter;
import callera.sw.lnf.AluminumJideTabbedPaneUI;
import callera.sw.lnf.CalleraPainter;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;
import callera.sw.util.Fonts;
import callera.sw.util.JIDE;
import callera.sw.util.Loader;
import callera.sw.util.Locations;
import callera.sw.util.Util;
import callera.sw.util.dg.MessageDialog;
import callera.sw.util.gfx.ImageUtil;
import callera.thirdparty.misc.MacHandler;
import callera.thirdparty.misc.ModifierTracker;
import callera.thirdparty.misc.comp.FileDrop;
import callera.thirdparty.misc.gfx.GraphicsUtilities;

public final class SW extends JFrame implements SoundImportCallback
{
	private static final Logger log = Logger.getLogger(SW.class);
	private static final LanguagePack lang = LanguagePack.get();
	/**
	 * Only set by main and cleared at the end of finalizeWindow. initLNF and finalizeWindow
	 * dereference it, so startup must come through main with a non-null splash.
	 */
	private static Splash splash;
	/**
	 * Created lazily by get(). The startup path first calls get() on the event thread, after the
	 * static setup in init.
	 */
	private static SW instance;
	
	private final String version;
	
	private final App app;
	private final AppCapabilities appCapabilities;
	private final ActionManager actionManager;
	private final Actions actions;
	private final AnimationManager animationManager;
	private final BlockDragManager blockDragManager;
	private final BlockListRegister blockListRegister;
	private final CodeSnippetPreviewDialog codeSnippetPreviewDialog;
	private final ExtensionManager extensionManager;
	private final EngineExtensionManager engineExtensionManager;
	private final ExtensionDependencyManager extensionDependencyManager;
	private final ExtensionRepositoryManager extensionRepositoryManager;
	private final EventListingRegister eventListingRegister;
	private final GlobalKeyDispatcher globalKeyDispatcher;
	private final MenuAcceleratorBypass menuAcceleratorBypass;
	private final MacHandler macHandler;
	private final TaskManager taskManager;
	private final UncaughtExceptionHandler uncaughtExceptionHandler;
	private final Workspace workspace;
	
	private Menu menu;
	private ApplicationToolbar toolbar;
	
	/**
	 * Sounds being imported, keyed by the SoundPlaybackPanel.counter value that dropSound saw.
	 * callback reads and removes each entry when its conversion finishes.
	 */
	private final HashMap<Integer, ISoundClip> workingModelMap;
	
	/**
	 * Null while no game is open. Both drop handlers and dropSound check it before doing anything.
	 */
	private Game openedGame;
	private boolean shift;	
	private boolean alt;

/* **********************/
	/* Initialization */
	/* **********************/
	
	public static void main(Splash splash)
	{
		// Stored before anything else because initLNF writes progress text to the splash, and
		// finalizeWindow later disposes it.
		SW.splash = splash;
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				init();
				SW sw = SW.get();
				sw.showWindow();
			}
		});
	}

	/**
	 * A lazily created singleton with no locking. It relies on the first call coming from the
	 * event thread inside main's Runnable. Later callers, such as the drop listener, get the same
	 * frame.
	 */
	public static SW get()
	{
		if(instance == null)
		{
			instance = new SW();
		}
		
		return instance;
	}
	
	private static void init()
	{
		log.info("Initializing Callera.");
		// Loads the AWT toolkit before the look-and-feel and UIManager work that follows.
		Toolkit.getDefaultToolkit();
		JIDE.verify();
		initLNF();
		// customizeSwing runs after initLNF and before the frame exists, so every component built
		// later picks up these UIManager defaults.
		customizeSwing();
		startUpChecks();
	}

	/**
	 * Each check only shows a dialog and startup continues whatever the outcome. A user can
	 * therefore see several warnings in a row before the window appears.
	 */
	private static void startUpChecks()
	{
		File workspace = new File(Locations.getWorkspaceRoot());
		if(!FileHelper.checkDirectoryReadWritePermissions(workspace))
		{
			MessageDialog.showGenericDialog(
				"Insufficient Workspace Permissions",
				"You do not have write permissions for your current workspace: " + workspace,
				Util.isWindows() ? 
				"Change your workspace in the preferences, or run Callera as administrator." :
				"Change your workspace in the preferences, or make sure that you have sufficient permissions."
			);
		}
		
		File prefs = new File(Locations.getPrefsLocation());
		if(!FileHelper.checkFileReadPermissions(prefs))
		{
			MessageDialog.showGenericDialog(
				"Insufficient Workspace Permissions",
				"You do not have read permissions for your main preference file: " + prefs,
				Util.isWindows() ? 
				"Change your workspace in the preferences, or run Callera as administrator." :
				"Change your workspace in the preferences, or make sure that you have sufficient permissions."
			);
		}
		
		//Safe time to initialize the sandbox...
		new File(Locations.getSandboxLocation()).mkdir();
		// File.mkdir creates one level at a time, so the sandbox, then test, then res are made
		// parent first. The return values are ignored, so folders that already exist cause no
		// problem.
		new File(Locations.getSandboxLocation() + "/test").mkdir();
		new File(Locations.getSandboxLocation() + "/test/res").mkdir();

		// Matches on the OS version string prefix. Any 10.5, 10.6 or 10.7 release gets the
		// warning, and later versions pass silently.
		if(Util.isMacOSX() && (Util.OS_VERSION.startsWith("10.5") || Util.OS_VERSION.startsWith("10.6") || Util.OS_VERSION.startsWith("10.7")))
		{
			MessageDialog.showGenericDialog(
				"Unsupported OS",
				"Mac OS X 10.5 - 10.7 are unsupported.",
				"Callera requires Mac OS X 10.8 or higher to operate. Please upgrade your Mac.");
		}
		
		// Either leftover engine file is enough to show the dirty-installation warning.
		if(new File(Locations.HAXE_LIB_FOLDER + "hxlibc").exists() || new File(Locations.getPath(Locations.PLAF_FOLDER, "haxe", "std", "flash", "_std", "Xml.hx")).exists())
		{
			MessageDialog.showGenericDialog(
				"Dirty Installation",
				"You seem to have installed Callera 3.3 or later in the same folder as a previous version. ",
				"Engine files from the old version can prevent Callera from working properly. Either install Callera to a new folder or delete the existing folder and reinstall.");
		}
		
		if(Util.isMacOSX())
		{
			ExternalAppLauncher.detectXcode();
		}
	}

	// initialize the Look and Feel for this application.
	private static void initLNF()
	{
		// Uses the static splash, which main must have set already.
		splash.setMessage(lang.get("load.lnf"));
		UIManager.getInstalledLookAndFeels();
	}

	private static void customizeSwing()
	{
		//Sometimes we can access mac-specific stuff...
		if(Util.isMacOSX())
		{
			// These Apple properties are set as system properties before any frame or menu bar is
			// created, so the platform reads them while the UI is being built.
			System.setProperty("apple.awt.textantialiasing", "true");
			System.setProperty("apple.awt.antialiasing", "true");
			System.setProperty("com.apple.macos.useScreenMenuBar", "true");
			System.setProperty("apple.laf.useScreenMenuBar", "true");
			System.setProperty("apple.awt.showGrowBox", "true");
		}
		
		loadXerto();
		
		// getDefaults().put writes into the table of the current look and feel. It therefore comes
		// after loadXerto, which may install a new look and feel.
		UIManager.getDefaults().put("JideTabbedPaneUI", AluminumJideTabbedPaneUI.class.getName());
		
		//Text antialiasing for pre-1.6 Java outside OSX
		if(!Util.isMacOSX() && !Util.isJava16orNewer())
		{
			System.setProperty("swing.aatext", "true");
		}

		UIManager.put("JideSplitPane.dividerSize", 8);
		UIManager.put("JideTabbedPane.fixedStyleRectSize", 110);
		UIManager.put("JideTabbedPane.iconTextGap", 0);
		UIManager.put("JideTabbedPane.border", BorderFactory.createEmptyBorder(0, 0, 0, 0));
		UIManager.put("JideTabbedPane.tabAreaBackground", Theme.BG_COLOR);
		UIManager.put("JideTabbedPane.background", Theme.BG_COLOR);
		UIManager.put("JideTabbedPane.foreground", Color.BLACK);
		UIManager.put("JideTabbedPane.light", Theme.BUTTON_BAR_START);
		UIManager.put("JideTabbedPane.highlight", Theme.BUTTON_BAR_START);
		UIManager.put("JideTabbedPane.shadow", Theme.LIGHT_BG_COLOR);
		UIManager.put("JideTabbedPane.darkShadow", Theme.BG_COLOR);
		UIManager.put("JideTabbedPane.tabInsets", new Insets(3, 10, 3, 10));
		UIManager.put("JideTabbedPane.tabAreaInsets", new Insets(0, 0, 0, 0));
		UIManager.put("JideTabbedPane.contentBorderInsets", new Insets(0, 0, 0, 0));
		UIManager.put("DockableFrame.background", Theme.BG_COLOR);
		UIManager.put("DockableFrameTitlePane.titleAlignment", SwingConstants.LEADING);
		UIManager.put("DockableFrame.border", BorderFactory.createEmptyBorder(0, 0, 0, 0));
		UIManager.put("DockableFrameTitlePane.showIcon", Boolean.FALSE);
		UIManager.put("ContentContainer.background", Theme.APP_COLOR);
		UIManager.put("ContentContainer.vgap", 5);
		UIManager.put("ContentContainer.hgap", 5);
		UIManager.put("Workspace.background", Theme.APP_COLOR);
		UIManager.put("StatusBarItem.border", BorderFactory.createEmptyBorder());
		UIManager.put("FrameContainer.contentBorderInsets", new InsetsUIResource(0, 0, 0, 0));
		
		// On Mac with Java 1.6 or newer the title border is set twice, and the empty border set
		// second is the one that stays.
		if(Util.isMacOSX())
		{
			UIManager.put("DockableFrame.titleBorder", BorderFactory.createEmptyBorder(2, 2, 2, 2));
			if(Util.isJava16orNewer())
			{
				UIManager.put("DockableFrameTitlePane.margin", new Insets(1, 8, 0, 0));
				UIManager.put("DockableFrame.titleBorder", BorderFactory.createEmptyBorder());
			}
			
			UIManager.put("DockableFrameTitlePane.font", new Font("Lucida Grande", Font.BOLD, 11));
			UIManager.put("StatusBar.font", new Font("Lucida Grande", Font.PLAIN, 9));
			UIManager.put("JideTabbedPane.font", new Font("Lucida Grande", Font.PLAIN, 11));
			UIManager.put("JideTabbedPane.selectedTabFont", new Font("Lucida Grande", Font.BOLD, 11));
			UIManager.put("JideTabbedPane.border", BorderFactory.createEmptyBorder());
			UIManager.put("JideTabbedPane.contentBorderInsets", new Insets(0, 0, 0, 0));
			UIManager.put("jide.aqua.graphite", Boolean.TRUE);
			UIManager.put("DockableFrame.usingMacStandardIcons", Boolean.TRUE);
		}
		else if(Util.isWindows())
		{
			UIManager.put("DockableFrame.titleBorder", BorderFactory.createEmptyBorder(0, 0, 0, 0));
			UIManager.put("DockableFrameTitlePane.margin", new Insets(2, 8, 2, 0));
			UIManager.put("DockableFrame.activeTitleForeground", Color.BLACK);
			UIManager.put("DockableFrame.inactiveTitleForeground", Color.BLACK);
			UIManager.put("DockableFrameTitlePane.font", new Font("Tahoma", Font.BOLD, 11));
			UIManager.put("StatusBar.font", new Font("Tahoma", Font.PLAIN, 11));
			UIManager.put("JideTabbedPane.font", new Font("Tahoma", Font.PLAIN, 11));
			UIManager.put("JideTabbedPane.selectedTabFont", new Font("Tahoma", Font.BOLD, 11));
		}
		else
		{
			UIManager.put("DockableFrame.titleBorder", BorderFactory.createEmptyBorder(0, 0, 0, 0));
			UIManager.put("DockableFrameTitlePane.margin", new Insets(2, 8, 2, 0));
			UIManager.put("DockableFrame.activeTitleForeground", Color.BLACK);
			UIManager.put("DockableFrame.inactiveTitleForeground", Color.BLACK);
			UIManager.put("DockableFrameTitlePane.font", new Font("DejaVu Sans", Font.BOLD, 11));
			UIManager.put("StatusBar.font", new Font("DejaVu Sans", Font.PLAIN, 11));
			UIManager.put("JideTabbedPane.font", new Font("DejaVu Sans", Font.PLAIN, 11));
			UIManager.put("JideTabbedPane.selectedTabFont", new Font("DejaVu Sans", Font.BOLD, 11));
		}
		
		UIManager.put("JideSplitPaneDivider.background", Theme.LIGHT_BG_COLOR);
	}
	
	// Xerto setup takes place here.
	private static void loadXerto()
	{
		// JIDE's default look and feel and its extension are installed only off Mac. Mac keeps the
		// platform look and feel.
		if(!Util.isMacOSX())
		{
			LookAndFeelFactory.installDefaultLookAndFeel();
			LookAndFeelFactory.installJideExtension(4);
			
			if(Util.isWindows())
			{
				UIManager.put("ComboBox.border", BorderFactory.createEmptyBorder());
				UIManager.put("TextField.border", BorderFactory.createEmptyBorder(3, 3, 3, 3));
				UIManager.put("ComboBox.opaque", Boolean.FALSE);
				UIManager.put("ComboBox.background", null);
				UIManager.put("JSlider.opaque", Boolean.FALSE);
				UIManager.put("JSlider.background", null);
			}
		}
		
		// The painter is registered on every platform, whichever branch above ran.
		UIManager.put("Theme.painter", new CalleraPainter());
	}
	
	/**
	 * Private so that get() is the only way to create the frame. The field order matters: version
	 * must be set before setAppTitle reads it, and app must exist before actionManager.register,
	 * initMacHandler and Workspace use it.
	 */
	private SW()
	{
		version = parseVersion();
		setAppTitle("");
		customizeLNF();
		// Turns off ImageIO's disk cache, so image streams are buffered in memory instead of in
		// temporary files.
		ImageIO.setUseCache(false);
		
		app = new App();
		appCapabilities = new AppCapabilities();
		actionManager = new ActionManager();
		actionManager.register(app);
		actions = new Actions();
		animationManager = new AnimationManager();
		blockDragManager = new BlockDragManager();
		blockListRegister = new BlockListRegister();
		// The preview dialog takes this frame as its owner, so it is created inside the
		// constructor rather than statically.
		codeSnippetPreviewDialog = new CodeSnippetPreviewDialog(this, new CodeSnippetViewer());
		extensionManager = new ExtensionManager();
		engineExtensionManager = new EngineExtensionManager();
		extensionDependencyManager = new ExtensionDependencyManager();
		extensionRepositoryManager = new ExtensionRepositoryManager();
		eventListingRegister = new EventListingRegister();
		globalKeyDispatcher = new GlobalKeyDispatcher();
		macHandler = initMacHandler(app);
		taskManager = new TaskManager(this);
		menuAcceleratorBypass = new MenuAcceleratorBypass();
		// The installed default handler is cast to this package's UncaughtExceptionHandler type,
		// so whatever was installed before must be of that type.
		uncaughtExceptionHandler = (UncaughtExceptionHandler) Thread.getDefaultUncaughtExceptionHandler();
		workspace = new Workspace(app);
		workingModelMap = new HashMap<Integer, ISoundClip>();
		
		initLanguage();
		customizeFonts();
		initRepaintListener();
		initModifierKeyListener();
		
		// The glass pane comes from blockDragManager, so block drags can be drawn above the whole
		// frame.
		setGlassPane(blockDragManager.getGlassPane());
	}

	/**
	 * Returns the Shift state kept by the global key listener. It reflects the last press or
	 * release of that key that reached this application.
	 */
	public boolean isShiftDown()
	{
		return shift;
	}
	
	public boolean isAltDown()
	{
		return alt;
	}
	// Retrieve the build number from the session
	private static String parseVersion()
	{
		// The session value is parsed and printed again, so for example "0042" becomes "42". A
		// missing or non-numeric value, including null, throws NumberFormatException and gives
		// "Unknown". The method never returns null.
		String build = Session.instance().fetchString("build");
		try
		{
			return String.valueOf(Integer.parseInt(build));
		}
		catch (NumberFormatException e)
		{
			log.error("Could not parse build number: " + build);
			return "Unknown";
		}
	}

	// Customize Callera's LAF.
	private void customizeLNF()
	{
		if(Util.isMacOSX())
		{
			getRootPane().putClientProperty("apple.awt.brushMetalLook", Boolean.TRUE);
			Fonts.setUIDefaultFonts("Lucida Grande", 11, this);
			
			String className = "com.apple.eawt.FullScreenUtilities";
			String methodName = "setWindowCanFullScreen";
	
			// The Apple full-screen class is reached by reflection, so the code builds and runs
			// without it. Each of the four checked failures is only logged, and the frame simply
			// is not full-screen capable.
			try
			{
				Class<?> clazz = Class.forName(className);
				Method method = clazz.getMethod(methodName, new Class<?>[] { Window.class, boolean.class });
				method.invoke(null, new Object[] { this, Boolean.TRUE });
			}
			catch (ClassNotFoundException e)
			{
				log.error(e.getMessage(), e);
			}
			catch (IllegalAccessException e)
			{
				log.error(e.getMessage(), e);
			}
			catch (InvocationTargetException e)
			{	
				log.error(e.getMessage(), e);
			}
			catch (NoSuchMethodException e)
			{
				log.error(e.getMessage(), e);
			}
		}
		else
		{
			// The served mac_widgets has no setIAppScrollBarButtonsSeparate(true); its IApp scroll bars keep their buttons apart already.
		}
	}
	
	// Register cross-platform actions.
	private void initActions()
	{
		Actions.loadActions();
	}
	
	// Sets the undo/redo texts from the language pack.
	private static void initLanguage()
	{
		UIManager.put("AbstractUndoableEdit.undoText", lang.get("menu.edit.undo"));
		UIManager.put("AbstractUndoableEdit.redoText", lang.get("menu.edit.redo"));
	}
	
	// Ensure Callera's fonts are in accordance with system conventions.
	private void customizeFonts()
	{
		if (Util.isMacOSX())
		{
			MacUtils.makeWindowLeopardStyle(getRootPane());
			getRootPane().putClientProperty("apple.awt.brushMetalLook", Boolean.TRUE);
			Fonts.setUIDefaultFonts("Lucida Grande", 11, this);
		}
	}
	
	// Ensures the window is repainted after it gains/loses focus.
	private void initRepaintListener()
	{
		WindowFocusListener windowFocusListener = new WindowFocusListener()
		{
			@Override
			public void windowGainedFocus(WindowEvent e)
			{
				e.getWindow().repaint();
			}
			@Override
			public void windowLostFocus(WindowEvent e)
			{
				e.getWindow().repaint();
			}
		};
		
		addWindowFocusListener(windowFocusListener);
	}
	
	// Tracks the state of the Shift and Alt keys.
	private void initModifierKeyListener()
	{
		// The listener is registered on the toolkit rather than on a component, so it sees key
		// events for every window of the application. It only tracks VK_SHIFT and VK_ALT. A key
		// press or release that the application never receives leaves the flag as it was.
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener()
		{
			@Override
			public void eventDispatched(AWTEvent event)
			{
				if (event instanceof KeyEvent)
				{
					KeyEvent kevt = (KeyEvent) event;
					
					if (kevt.getID() == KeyEvent.KEY_PRESSED)
					{
						if (kevt.getKeyCode() == KeyEvent.VK_SHIFT)
						{
							shift = true;
						}
						else if (kevt.getKeyCode() == KeyEvent.VK_ALT)
						{
							alt = true;
						}
					}
					else if (kevt.getID() == KeyEvent.KEY_RELEASED)
					{
						if (kevt.getKeyCode() == KeyEvent.VK_SHIFT)
						{
							shift = false;
						}
						else if (kevt.getKeyCode() == KeyEvent.VK_ALT)
						{
							alt = false;
						}
					}
				}
			}
		}, AWTEvent.KEY_EVENT_MASK);
	}
	
	// Spawns the Mac handler (Mac OS X only).
	public static MacHandler initMacHandler(App app)
	{
		// Returns null on other platforms, so callers of getMacHandler must handle null.
		if (Util.isMacOSX())
		{
			MacHandler macHandler = new MacHandler();
			macHandler.setApp(app);
			return macHandler;
		}
		
		return null;
	}
	
	/**
	 * Runs on the event thread after the constructor. finalizeWindow must come last because its
	 * listeners use the toolbar from initMainUI, and it is the step that makes the frame visible.
	 * Actions are loaded before the menu and main UI are built, and readers and writers are
	 * registered before extensions load.
	 */
	private void showWindow()
	{
		initActions();
		initMemoryWatcher();
		initUI();
		initCloseBehavior();
		initMenu();
		initMainUI();
		initIO();
		initExtensions();
		finalizeWindow();
	}
	
	private boolean showedMemory = false;
	private void initMemoryWatcher()
	{
		// Runs on the Timer's own thread, not the event thread. The showedMemory flag limits the
		// dialog to one per session, but the warning is logged on every tick that stays over the
		// limit.
		TimerTask task = new TimerTask()
		{
			public void run()
			{
				double heapUsedSize = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
				double heapMaxSize = Runtime.getRuntime().maxMemory();
				
				// This compares the heap currently in use against its ceiling. For example, 930 MB
				// used of a 1024 MB maximum gives about 0.91, which triggers the warning. The log
				// line reports the same ratio as a percentage.
				if(heapUsedSize / heapMaxSize > 0.9)
				{
					log.warn("Running low on free memory: " + heapUsedSize / heapMaxSize * 100);
					
					if(!showedMemory)
					{
						showedMemory = true;
						MessageDialog.showWarningDialog(lang.get("error.memory.usage"), lang.get("error.memory.usage.i"));
					}
				}
			}
		};
		
		Timer timer = new Timer(); 
		// Starts immediately and then repeats every 3000 ms. The Timer is never cancelled, so it
		// runs for the life of the process.
		timer.schedule(task, new Date(), 3000); 
	}
	
	// Sets up basic UI elements - the DnD adapter and app. icon.
	private void initUI()
	{
		setBackground(Theme.LIGHT_BG_COLOR);
		getContentPane().setBackground(Theme.LIGHT_BG_COLOR);
		
		// Setup the drag-and-drop adapter. This makes Callera receive input from drop events (i.e., from the OS)
		new FileDrop(getContentPane(), BorderFactory.createEmptyBorder(), true, new FileDrop.Listener()
		{
			public void filesDropped(File[] files)
			{
				// Delegates to the singleton and passes the content pane as the source, so a drop
				// here is never treated as coming from a list or an AnimationEditor.
				SW.get().handleDrop(getContentPane(), files);
			}

			public void stringDropped(String s, String type)
			{
				SW.get().handleStringDrop(s, type);
			}
		});
		
		// SW.WIDTH and SW.HEIGHT here are this class's constants, 1024 and 700. They hide the
		// inherited ImageObserver fields of the same name.
		setMinimumSize(new Dimension(SW.WIDTH, SW.HEIGHT));
		
		loadAppIcon();
	}
	
	private void loadAppIcon()
	{
		// Java 1.6 or newer accepts several sizes from 16 to 64 pixels and the platform picks one.
		// Older runtimes only get the 64-pixel icon.
		if(Util.isJava16orNewer())
		{
			ArrayList<Image> icons = new ArrayList<Image>();
			
			icons.add(Loader.loadIcon("res/global/icon16.png").getImage());
			icons.add(Loader.loadIcon("res/global/icon22.png").getImage());
			icons.add(Loader.loadIcon("res/global/icon32.png").getImage());
			icons.add(Loader.loadIcon("res/global/icon48.png").getImage());
			icons.add(Loader.loadIcon("res/global/icon64.png").getImage());
			
			setIconImages(icons);
		}
		else
		{
			setIconImage(Loader.loadIcon("res/global/icon64.png").getImage());
		}
	}
	
	// The close button (X) is handed to the app instead of closing the frame directly.
	private void initCloseBehavior()
	{
		// With DO_NOTHING_ON_CLOSE the frame stays open unless app.appClosing decides to close it.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				app.appClosing();
			}
		});
	}
	
	// Create the menubar and insert it into the application window.
	private void initMenu()
	{
		setJMenuBar(menu = new Menu());
	}
	
	// Set up the main view of the application and its toolbar buttons.
	private void initMainUI()
	{
		toolbar = new ApplicationToolbar();
		
		getContentPane().add(workspace, BorderLayout.CENTER);
		getContentPane().add(toolbar, BorderLayout.PAGE_START);
		
		// The toolbar is always added to the layout. The session flag global.toolbar only controls
		// whether it is visible.
		toolbar.setVisible(Session.instance().fetchBool("global.toolbar"));
	}
	
	// Registration of the data IO and binding to the specific data types that the application is expected to utilize internally.
	private static void initIO()
	{
		IOHelper.registerReader(new SpriteReader());
		IOHelper.registerReader(new ActorTypeReader());
		IOHelper.registerReader(new TilesetReader());
		IOHelper.registerReader(new BackgroundReader());
		IOHelper.registerReader(new FontReader());
		IOHelper.registerReader(new SoundReader());
		IOHelper.registerReader(new CustomBlockReader());
		
		IOHelper.registerWriter(new SpriteWriter());
		IOHelper.registerWriter(new ActorTypeWriter());
		IOHelper.registerWriter(new TilesetWriter());
		IOHelper.registerWriter(new SoundWriter());
		IOHelper.registerWriter(new BackgroundWriter());
		IOHelper.registerWriter(new FontWriter());
		IOHelper.registerWriter(new CustomBlockWriter());
	}

	private void initExtensions()
	{
		// The order matters: dependencies load first, then the extension class loader is
		// refreshed, then engine extensions and editor extensions load on the event thread.
		extensionDependencyManager.load();
		extensionManager.updateExtensionClassLoader();
		engineExtensionManager.loadExtensions();
		extensionManager.loadExtensions();
		
		// Loading the repositories runs in the background through the task manager, so it does not
		// block startup. The Integer result is not used.
		taskManager.run(new SwingWorker<Integer, Void>()
		{
			@Override
			protected Integer doInBackground() throws Exception
			{
				extensionRepositoryManager.loadRepositories();
				return 0;
			}
		});
	}
	
	// Ensure all final state commands run.
	private void finalizeWindow()
	{
		Actions.gameClosed(false);
		
		// Set the window size to what the user used previously, but only if it fits screen
		// Otherwise pick a default size based on the screen size.
		Util.center(this);
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		// A maximized session wins over everything else. Otherwise a saved size is used only if it
		// is set (not -1) and fits the screen in both directions.
		if(Session.instance().isMaximized())
		{
			log.debug("Maximized frame.");
			setExtendedState(JFrame.MAXIMIZED_BOTH);
		}
		else if(Session.instance().getWidth() != -1 && Session.instance().getWidth() <= dim.width && Session.instance().getHeight() <= dim.height)
		{
			setSize(Session.instance().getWidth(), Session.instance().getHeight());
		}
		else
		{
			// For example, a 1366x768 screen with no saved size passes the height check (768 is at
			// least 700) and the 1280 width check. It then hits the under-1440 case and gets
			// 1280x750. A 1024x600 screen gets 1024x600.
			if(dim.height < SW.HEIGHT)
			{
				setSize(SW.WIDTH, SW.HEIGHT_SM);
			}
			else if(dim.width < SW.WIDTH2)
			{
				setSize(SW.WIDTH, SW.HEIGHT);
			}
			else if(dim.width < 1440)
			{
				setSize(SW.WIDTH2, SW.HEIGHT2);
			}
			else
			{
				setSize(SW.WIDTH3, SW.HEIGHT3);
			}
		}
		
		// Centers again after the size is set. The Util.center call above ran while the frame
		// still had its old size.
		JideSwingUtilities.globalCenterWindow(this);
		toFront();
		
		addWindowListener(new WindowAdapter()
		{
			public void windowOpened(WindowEvent e)
			{		
				setAlwaysOnTop(false);
				app.getWelcomeCenter().setupFocus();
			}
			
			public void windowActivated(WindowEvent e)
			{
				setAlwaysOnTop(false);
				toolbar.gainedFocus();
				ModifierTracker.releaseAlt();
			}
			
			public void windowDeactivated(WindowEvent e)
			{
				setAlwaysOnTop(false);
				toolbar.lostFocus();
				ModifierTracker.releaseAlt();
			}
			
			public void windowGainedFocus(WindowEvent e)
			{
				// These focus methods just forward to the activate and deactivate handlers, so
				// both paths release Alt and update the toolbar in the same way.
				windowActivated(e);
			}
			
			public void windowLostFocus(WindowEvent e)
			{
				windowDeactivated(e);
			}
		});
		
		addWindowStateListener(new WindowAdapter()
		{
			public void windowStateChanged(WindowEvent evt)
			{
				int newState = evt.getNewState();
				
				// MAXIMIZED_BOTH covers both axis bits, so maximizing on either axis counts. Any
				// new state that is maximized stores true; every other state change stores false.
				if((newState & Frame.MAXIMIZED_BOTH) != 0)
				{
					log.debug("Frame was maximized");
					Session.instance().put("global.maximized", true);
				}
				else
				{
					Session.instance().put("global.maximized", false);
				}
			}
		});
		
		// The app is told it is initializing and then starting while the splash is still showing,
		// and only after that is the frame made visible.
		app.appIniting();
		app.appStarting();
		
		splash.disposeSplash();
		splash = null;
		
		setVisible(true);
	}
	
	/* *********************/
	/* General */
	/* *********************/
	
	public String getVersion()
	{
		return version;
	}
	
	/**
	 * Called from the constructor once version is set, so the build suffix is present from the
	 * first title onwards.
	 */
	public void setAppTitle(String gameName)
	{
		String extra = "";
		
		if (version != null)
		{
			extra = "Build " + version;
		}
		
		// A null or empty game name drops the middle part of the title, giving for example
		// "Callera - Build 42" instead of "Callera - Game - Build 42".
		if(gameName != null && !gameName.isEmpty())
		{
			setTitle("Callera - " + gameName + " - " + extra);
		}
		else
		{
			setTitle("Callera - " + extra);
		}
	}
	
	public App getApp()
	{
		return app;
	}
	
	public Workspace getWorkspace()
	{
		return workspace;
	}
	
	public ApplicationToolbar getToolbar()
	{
		return toolbar;
	}
	
	public Menu getMenu()
	{
		return menu;
	}
	
	public ActionManager getActionManager()
	{
		return actionManager;
	}

	public Actions getActions()
	{
		return actions;
	}

	public AnimationManager getAnimationManager()
	{
		return animationManager;
	}
	
	public BlockDragManager getBlockDragManager()
	{
		return blockDragManager;
	}
	
	public BlockListRegister getBlockListRegister()
	{
		return blockListRegister;
	}

	public CodeSnippetPreviewDialog getCodeSnippetPreviewDialog()
	{
		return codeSnippetPreviewDialog;
	}
	
	public AppCapabilities getAppCapabilities()
	{
		return appCapabilities;
	}
	
	public ExtensionManager getExtensionManager()
	{
		return extensionManager;
	}
	
	public EngineExtensionManager getEngineExtensionManager()
	{
		return engineExtensionManager;
	}
	
	public ExtensionDependencyManager getExtensionDependencyManager()
	{
		return extensionDependencyManager;
	}
	
	public ExtensionRepositoryManager getExtensionRepositoryManager()
	{
		return extensionRepositoryManager;
	}
	
	public EventListingRegister getEventListingRegister()
	{
		return eventListingRegister;
	}
	
	public GlobalKeyDispatcher getGlobalKeyDispatcher()
	{
		return globalKeyDispatcher;
	}
	
	public MenuAcceleratorBypass getMenuAcceleratorBypass()
	{
		return menuAcceleratorBypass;
	}
	
	public MacHandler getMacHandler()
	{
		return macHandler;
	}
	
	public TaskManager getTaskManager()
	{
		return taskManager;
	}
	
	public UncaughtExceptionHandler getUncaughtExceptionHandler()
	{
		return uncaughtExceptionHandler;
	}
	
	public void switchToGameCenter()
	{
		workspace.setActiveDocument(lang.get("gamecenter.title"));
	}
	
	public Game getOpenedGame() 
	{
		return openedGame;
	}
	
	public void setOpenedGame(Game openedGame) 
	{
		this.openedGame = openedGame;
	}
	
		/**
		 * Eight image caches keyed by resource. When a resource changes, removeFromIconCache must
		 * be called so that no stale icon is left in any of them.
		 */
		public final HashMap<AbstractResource, Image> iconCache = new HashMap<AbstractResource, Image>();
		public final HashMap<AbstractResource, Image> renderedIconCache = new HashMap<AbstractResource, Image>();
		
		public final HashMap<AbstractResource, Image> packIconCache = new HashMap<AbstractResource, Image>();
		public final HashMap<AbstractResource, Image> packRenderedIconCache = new HashMap<AbstractResource, Image>();
		
		public final HashMap<AbstractResource, Image> iconCache2 = new HashMap<AbstractResource, Image>();
		public final HashMap<AbstractResource, Image> renderedIconCache2 = new HashMap<AbstractResource, Image>();
		
		public final HashMap<AbstractResource, Image> packIconCache2 = new HashMap<AbstractResource, Image>();
		public final HashMap<AbstractResource, Image> packRenderedIconCache2 = new HashMap<AbstractResource, Image>();

	/**
	 * Removes the resource from all eight caches. A resource that is not in a cache is simply
	 * skipped by HashMap.remove.
	 */
	public void removeFromIconCache(AbstractResource r)
	{
		iconCache.remove(r);
		renderedIconCache.remove(r);
		
		packIconCache.remove(r);
		packRenderedIconCache.remove(r);
		
		iconCache2.remove(r);
		renderedIconCache2.remove(r);
		
		packIconCache2.remove(r);
		packRenderedIconCache2.remove(r);
	}
	
	/* *********************/
	/* Drop Handling */
	/* *********************/
	
	public void handleStringDrop(String s, String type)
	{
		//Drag from web? Paste in block canvas/image definition canvas
		//(if applicable)

		if(openedGame == null)
		{
			return;
		}
		
		// The active document decides where the drop goes. A snippet document gets a paste, and
		// anything else tries the image metadata import path.
		CalleraDoc doc = workspace.getCurrentDocument();

		boolean isSnippet = doc != null && doc.getResource() != null && doc.getResource() instanceof ISnippet;
		
		// Only HTML drops are handled. Any other type returns without doing anything.
		if(type.equals("text/html"))
		{
			// Finds the first src attribute after the first <img tag. For example, <img
			// src="pic.png"> puts beginIndex on the p of pic and endIndex on the closing quote,
			// giving "pic.png". If either marker is missing, the method returns silently.
			int imgIndex = s.indexOf("<img");
			int beginIndex = imgIndex < 0 ? -1 : s.indexOf("src=\"", imgIndex);
			if(beginIndex < 0)
			{
				return;
			}
			beginIndex += "src=\"".length();
			int endIndex = s.indexOf('"', beginIndex + 1);
			if(endIndex < 0)
			{
				return;
			}
			
			String url = s.substring(beginIndex, endIndex);			

			if(isSnippet)
			{
				SnippetDesignTab tab = (SnippetDesignTab) workspace.getCurrentComponent();
	
				// The URL goes through the system clipboard, so the snippet edit area pastes it as
				// if the user had copied it. This replaces whatever was on the clipboard before.
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(url), null);
				tab.getSnippetDesigner().getEditArea().paste(10, 10);						
			}

			else
			{
				// The URL is opened twice: once for the pixels and once, through is, for the PNG
				// metadata.
				try(InputStream is = new URL(url).openStream())
				{
					BufferedImage img = ImageIO.read(new URL(url));
					String metadata = ImageUtil.readMetadataFromPNG(is);
					
					//See if this image is an exported resource from CalleraWorks
					if(metadata != null && !metadata.isEmpty())
					{
						Element root = FileHelper.readXMLFromBase64String(metadata).getDocumentElement();
						
						// The metadata is base64 XML, and its root type attribute picks the
						// target. "pack" imports the whole pack, and any other value is looked up
						// as a game center page tag that receives the image.
						if(root.getAttribute("type").equals("pack"))
						{
							ResourceImporter.importPack(root);
						}
						else
						{
							AbstractPage<?> page = SW.get().getApp().getGameCenter().getPageByTag(root.getAttribute("type"));
							
							page.dropImage(img, root, true);
						}
					}
				} 
				
				catch (IOException ex)
				{
					log.error(ex.getMessage(), ex);
				}		
			}
		}
	}
		
	/**
	 * Only the first file is examined, on the game or kit list, when no game is open. Once a game
	 * is open, every dropped file is handled by its extension or MIME type, and files of any other
	 * type are ignored.
	 */
	public void handleDrop(Container source, File[] files)
	{
		if(openedGame == null)
		{
			if(source instanceof AbstractList)
			{
				ListModel<?> m = ((AbstractList) source).getModel();
				
				if(m instanceof GameListModel)
				{
					// With no game open, a drop only does something on the game or kit list, and
					// only the first file is looked at. That file must end in .callera; anything
					// else is ignored.
					if(files[0].getName().endsWith(".callera"))
					{
						log.debug("Importing zipped game/kit.");
						getApp().getTaskManager().run(new ImportGameTask(files[0]));
					}
				}
				else if(m instanceof KitListModel)
				{
					if(files[0].getName().endsWith(".callera"))
					{
						log.debug("Importing zipped game/kit.");
						getApp().getTaskManager().run(new ImportGameTask(files[0]));
					}
				}
			}
			
			return;
		}
		
		CalleraDoc doc = workspace.getCurrentDocument();
		
		// These three flags are computed once per drop and apply to every file in it.
		boolean isActor = doc != null && doc.getResource() != null && doc.getResource() instanceof IActorType;
		boolean isSound = doc != null && doc.getResource() != null && doc.getResource() instanceof ISoundClip;
		boolean isSnippet = doc != null && doc.getResource() != null && doc.getResource() instanceof ISnippet;
		
		for(File f : files)
		{
			String name = f.getName();
			String extension = FilenameUtils.getExtension(name);
			
			String type = "";
			
			log.debug("Dragged In: " + f.getAbsolutePath());
			
			StringBuilder proposedName = new StringBuilder(FilenameUtils.getBaseName(name));
			
			// The counter is shared by all three name checks below, so suffixes accumulate. For
			// example, "hero" clashing with a resource becomes "hero-0", and if a snippet is also
			// named "hero-0" it becomes "hero-0-1". The lists are scanned again until no name
			// clashes.
			int counter = 0;
			
			try
			{
				// MIME detection is best effort. If any of the listed failures happens, type stays
				// "" and only the file extension decides the branch.
				MagicMatch match = Magic.getMagicMatch(f, false);
				type = match.getMimeType();
			} 
			catch (MagicException e)
			{
				log.warn("Cannot determine MIME type for file.", e);
			} 
			catch (MagicParseException e)
			{
				log.warn("Cannot determine MIME type for file.", e);
			} 
			catch (MagicMatchNotFoundException e)
			{
				log.warn("Cannot determine MIME type for file.", e);
			}
			catch(NoClassDefFoundError e)
			{
				//Magic depends on a library that may be missing at runtime
				log.warn("Cannot determine MIME type for file.", e);
			}

			//Can we save this resource? This is irrelevant when drop-ing into
			//an actor page or sound page.

			boolean renamed = !isActor && !isSound && !isSnippet;
			// Names are only made unique when the drop creates new resources. Dropping onto an
			// actor, sound or snippet document reuses the open resource.
			while(renamed)
			{
				renamed = false;
				for(Resource r : openedGame.getResources().getResources())
				{
					if(r.getName().equals(proposedName.toString()))
					{
						proposedName.append("-").append(counter);
						counter++;
						renamed = true;
					}
				}	
				
				for(SceneModel m : openedGame.getScenes())
				{
					if(m.getName().equals(proposedName.toString()))
					{
						proposedName.append("-").append(counter);
						counter++;
						renamed = true;
					}
				}
				
				for(ISnippet s : openedGame.getSnippets())
				{
					if(s.getName().equals(proposedName.toString()))
					{
						proposedName.append("-").append(counter);
						counter++;
						renamed = true;
					}
				}
			}
			
			// The extension check ignores case and only accepts png, gif or jpg. A file with
			// another extension still counts as an image if its detected MIME type is image/png.
			if(extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("gif") || extension.equalsIgnoreCase("jpg") || type.equals("image/png"))
			{
				if(isActor)
				{
					ActorTab tab = (ActorTab) workspace.getCurrentComponent();
					tab.flipToAppearance();
					
					AppearancePage page = tab.getAppearancePage();
					
					try
					{
						BufferedImage img = GraphicsUtilities.toCompatibleImage(ImageUtil.readRasterImage(f));
						
						// A drop from an AnimationEditor pastes the image into that editor through
						// the clipboard. Any other source adds a new animation to the actor's
						// appearance page.
						if(source instanceof AnimationEditor)
						{
							ImageSelection imgSel = new ImageSelection(img);
							Toolkit.getDefaultToolkit().getSystemClipboard().setContents(imgSel, null);
							
							AnimationEditor editor = (AnimationEditor) source;
							editor.getHandler().pasteImage();
						}
						else
						{
							page.newAnimation(img);
						}
					} 
					catch (IOException e)
					{
						log.error(e.getMessage(), e);
					}
				}
				else if(isSnippet)
				{
					SnippetDesignTab tab = (SnippetDesignTab) workspace.getCurrentComponent();
					
					try
					{
						// Only PNGs carrying embedded metadata do anything here. The metadata text
						// is pasted into the snippet canvas at offset 10,10.
						String metadata = ImageUtil.readMetadataFromPNG(f);
						
						if(metadata != null && !metadata.isEmpty())
						{
							Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(metadata), null);
							tab.getSnippetDesigner().getEditArea().paste(10, 10);
						}
					} 
					catch (IOException e)
					{
						log.error(e.getMessage(), e);
					}
				}
				else
				{
					App.dropInResource(f, true);
				}
			}
			else if(extension.equalsIgnoreCase("ogg") || extension.equalsIgnoreCase("mp3"))
			{
				// When a sound document is open, its sound data is replaced with the file.
				// Otherwise a new sound resource is created under the name chosen above.
				if(isSound)
				{
					SoundTab tab = (SoundTab) workspace.getCurrentComponent();
					
					SoundPage page = tab.getSoundPage();
					page.refreshSoundData(f);
				}
				else
				{
					dropSound(f, proposedName.toString());
					
					// The counter is incremented after dropSound has used its current value as the
					// map key, so each dropped sound gets its own key.
					SoundPlaybackPanel.counter++;
				}
			}	
		}
	}
	
	/**
	 * Does nothing when no game is open. The new clip takes the game's next resource ID and is
	 * marked to be written. Conversion then runs on a SoundImportTask that reports back to this
	 * frame through callback.
	 */
	public void dropSound(File file, String proposedName)
	{
		//Ensure we are in a game...
		if(openedGame == null)
		{
			return;
		}
		
		int ID = openedGame.getNextResourceID();
		ISoundClip workingModel = new ISoundClip(Reference.createReference(ID), "", "", false, -1, "", false, true, 0);
		workingModel.setName(proposedName);
		workingModel.markAsMustWrite();
		// The key is the current SoundPlaybackPanel.counter value, so callback can only find this
		// clip if the task reports that same counter.
		workingModelMap.put(SoundPlaybackPanel.counter, workingModel);
		
		SoundImportTask worker = new SoundImportTask(this, file.toString(), ISoundClip.SoundFormat.fromFile(file));
		worker.execute();
	}
	
	@Override
	public void callback(int taskCounter, ISoundClip.SoundFormat format)
	{
		// Expects an entry stored by dropSound under the same counter value.
		ISoundClip workingModel = workingModelMap.get(taskCounter);
		
		try
		{
			// The converted file is read from the scratch directory at "convert-", then the
			// counter, a dot and the format's string form. For counter 3 that begins "convert-3.".
			String temp = Locations.getScratchDirectory() + "convert-" + taskCounter + "." + format;
			if(format == ISoundClip.SoundFormat.OGG) workingModel.setBytesOGG(FileUtils.readFileToByteArray(new File(temp))); else workingModel.setBytesMP3(FileUtils.readFileToByteArray(new File(temp)));
			workingModel.markAsLoaded();
			workingModel.setStream(true);
			
			// Other components are told about the new clip first, and then it is opened in the
			// workspace.
			CreateEvent evt = new CreateEvent(workingModel);
			get().getWorkspace().broadcastEvent(evt);
			
			// Opens the new sound in the workspace.
			get().getWorkspace().openResource(workingModel, true);
		}
		catch (IOException e)
		{
			log.error("Could not load sound due to unrecognized format (or blank file).", e);
		}

		// The entry is removed whether or not the read succeeded, so a failed import leaves
		// nothing pending in the map.
		workingModelMap.remove(taskCounter);
	}

	/* *********************/
	/* App Size */
	/* *********************/
	
	//If not all prefs are set, we'll calculate based on your screen res
	private static final int WIDTH_SM = 1024;
	/**
	 * The fallback sizes from finalizeWindow: 1024x600 for short screens, 1024x700 below 1280
	 * wide, 1280x750 below 1440 wide, and 1360x820 otherwise. The 1024x700 pair is also the
	 * window's minimum size.
	 */
	private static final int HEIGHT_SM = 600;
	private static final int WIDTH = 1024;
	private static final int HEIGHT = 700;
	private static final int WIDTH2 = 1280;
	private static final int HEIGHT2 = 750;
	private static final int WIDTH3 = 1360;
	private static final int HEIGHT3 = 820;
}
