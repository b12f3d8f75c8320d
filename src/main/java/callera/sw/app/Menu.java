/*
 * Builds the editor's top menu bar: File, Edit, View, Run, Publish, then Extensions and Debug when
 * enabled, and Help last. Each item comes from MenuHelper, wrapping an action looked up by key in
 * Actions, and is labeled through the shared LanguagePack. Which items appear depends on the
 * operating system, on Session flags such as education mode, HTML5 and cppia, and on
 * AppCapabilities. The Run, Publish and Debug menus are kept so refreshRunPublishMenus can empty
 * and refill them in place. The extensions menu is rebuilt from the extension manager's active
 * extensions. The sign-in, sign-out and kit-conversion items are stored so other code can show,
 * hide or rename them later.
 */
package callera.sw.app;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import callera.sw.SW;
import callera.sw.Session;
import callera.sw.actions.Actions;
import callera.sw.app.modes.AppCapabilities;
import callera.sw.ext.BaseExtension;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Loader;
import callera.sw.util.MenuHelper;
import callera.sw.util.Util;

public final class Menu extends JMenuBar
{
	/**
	 * Static because the static builders createEditMenu and createExtensionsMenu also need it;
	 * every label lookup in the class goes through this one pack.
	 */
	private static final LanguagePack lang = LanguagePack.get();
	
	private final JMenu editMenu;
	private final JMenu fileMenu;
	private final JMenu viewMenu;
	/**
	 * Run, Publish and Debug keep the same JMenu objects for the bar's lifetime, because
	 * refreshRunPublishMenus refills them rather than replacing them, so their positions on the
	 * bar never change.
	 */
	private final JMenu runMenu;
	private final JMenu publishMenu;
	private final JMenu debugMenu;
	private final JMenu helpMenu;
	/**
	 * Always created and filled by refreshExtensionsMenu, even when extensions are disabled and
	 * the menu is never added to the bar.
	 */
	private final JMenu extensionsMenu;
	
	/**
	 * Assigned inside createDebugMenu, so every refreshRunPublishMenus call swaps in a new item;
	 * convertKitText acts on whichever item is current.
	 */
	private JMenuItem convertKit;
	
	/**
	 * Both items are assigned in createFileMenu and added on every OS branch there; the sign-out
	 * item starts hidden.
	 */
	private JMenuItem signInItem;
	private JMenuItem signOutItem;
	
	/**
	 * Set on the first open of the extensions menu and never reset in this class, so the open-time
	 * rebuild happens at most once.
	 */
	private boolean refreshedExtensions = false;
	
	// Constructs the main menu at top of Callera window.
	public Menu()
	{	
		fileMenu = createFileMenu();
		editMenu = createEditMenu();
		viewMenu = createViewMenu();
		// Called here rather than inside createEditMenu because that builder is static and cannot
		// reach this instance method; the view menu is populated inside its own builder instead.
		populateEditMenu(editMenu);
		// The Run, Publish and Debug builders take an existing menu and fill it, so the same code
		// serves both construction and the later refill.
		runMenu = createRunMenu(MenuHelper.createTopMenu(lang.get("menu.top.run")));
		publishMenu = createPublishMenu(MenuHelper.createTopMenu(lang.get("menu.top.publish")));
		helpMenu = createHelpMenu();
		// Built even when the debug menu is disabled and never added, which still assigns
		// convertKit.
		debugMenu = createDebugMenu(MenuHelper.createTopMenu(lang.get("menu.top.debug")));
		extensionsMenu = createExtensionsMenu();
		
		// Add order is the left-to-right order on the bar; Help is added after the optional
		// Extensions and Debug menus so it always sits rightmost.
		add(fileMenu);
		add(editMenu);
		add(viewMenu);
		add(runMenu);
		add(publishMenu);
		
		if(AppCapabilities.get().editorExtensionsEnabled())
		{
			add(extensionsMenu);
			
			// Refresh menu items once, the first time the user opens the menu.
			extensionsMenu.addMenuListener(new MenuListener()
			{
				public void menuCanceled(MenuEvent e) {}
				public void menuDeselected(MenuEvent e) {}
				public void menuSelected(MenuEvent e)
				{
					// The constructor already filled this menu; this rebuild picks up whatever
					// extensions are active when the user first opens it.
					if(!refreshedExtensions)
					{
						refreshedExtensions = true;
						refreshExtensionsMenu();
					}
				}
			});
		}
		
		if(AppCapabilities.get().debugMenuEnabled())
		{
			add(debugMenu);
		}
		
		add(helpMenu);
		// Runs whether or not the extensions menu was added to the bar.
		refreshExtensionsMenu();
	}

	@Override
	public void paintComponent(Graphics g)
	{		
		super.paintComponent(g);
		
		// Only Windows gets custom painting; other platforms keep the look-and-feel background
		// drawn by super. Swing paints child menus after paintComponent, so they appear on top of
		// this fill.
		if(Util.isWindows())
		{
			// The vertical gradient spans the full height: for a 20-pixel bar it runs from y=0 to
			// y=20, light at the top, and fillRect then covers the whole area.
			Paint p = new GradientPaint(0,0, new Color(249, 252, 253), 0, getHeight(), new Color(217, 230, 246));
			((Graphics2D) g).setPaint(p);
			
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(new Color(151, 167, 189));
			// Draws a one-pixel darker line on the last row, for example y=19 when the height is
			// 20.
			g.fillRect(0, getHeight()-1, getWidth(), 1);
		}
	}

	public JMenu getEditMenu()
	{
		return editMenu;
	}
	
	public JMenu getViewMenu()
	{
		return viewMenu;
	}
	
	// Constructs the "File" menu.
	private JMenu createFileMenu() {
		JMenu menu = MenuHelper.createTopMenu(lang.get("menu.top.file"));
		
		// Created before the rest of the File menu but added near the end, in whichever OS branch
		// below applies.
		signInItem = MenuHelper.createMenuItem(Actions.getAction("menu.file.signin"));
		signOutItem = MenuHelper.createMenuItem(Actions.getAction("menu.file.signout"));
		
		//File -> New        
		
		JMenu newMenu = MenuHelper.createTopMenu(lang.get("menu.file.new"));
		JMenuItem item;
		
		newMenu.add(item = MenuHelper.createMenuItem(Actions.getAction("menu.file.new.game")));
		// The flag true means Shift plus the platform menu key. New Game is Shift+menu+N, while
		// New Scene below uses plain menu+N.
		setAccelerator(item, KeyEvent.VK_N, true);		
		
		newMenu.addSeparator();
		
		newMenu.add(item = MenuHelper.createMenuItem(Actions.getAction("menu.file.new.scene")));
		setAccelerator(item, KeyEvent.VK_N, false);		
		
		newMenu.add(item = MenuHelper.createMenuItem(Actions.getAction("menu.file.new.actor")));
		
		newMenu.add(item = MenuHelper.createMenuItem(Actions.getAction("menu.file.new.bg")));
		
		newMenu.add(item = MenuHelper.createMenuItem(Actions.getAction("menu.file.new.font")));
		
		newMenu.add(item = MenuHelper.createMenuItem(Actions.getAction("menu.file.new.snippet")));
		
		newMenu.add(item = MenuHelper.createMenuItem(Actions.getAction("menu.file.new.sound")));
		
		newMenu.add(item = MenuHelper.createMenuItem(Actions.getAction("menu.file.new.tset")));
		
		newMenu.addSeparator();
		
		newMenu.add(item = MenuHelper.createMenuItem(Actions.getAction("menu.file.new.rpack")));
		
		menu.add(newMenu);
		
		//File -> Open, Import
		
		menu.addSeparator();
		
		menu.add(item = MenuHelper.createMenuItem(Actions.getAction("menu.file.open")));
		setAccelerator(item, KeyEvent.VK_O, false);
		menu.add(item = MenuHelper.createMenuItem(Actions.getAction("menu.file.import")));
		setAccelerator(item, KeyEvent.VK_M, false);
		
		menu.addSeparator();
		
		//File -> Close
		
		menu.add(item = MenuHelper.createMenuItem(Actions.getAction("menu.file.closemap")));
		setAccelerator(item, KeyEvent.VK_W, false);
		menu.add(item = MenuHelper.createMenuItem(Actions.getAction("menu.file.close")));
		setAccelerator(item, KeyEvent.VK_W, true);		
		
		//File -> Save Game, Save As
		
		menu.addSeparator();
		menu.add(item = MenuHelper.createMenuItem(Actions.getAction("menu.file.savegame")));
		setAccelerator(item, KeyEvent.VK_S, false);
		menu.add(item = MenuHelper.createMenuItem(Actions.getAction("menu.file.saveas")));

		//File -> Import/Export Game
		
		menu.addSeparator();
		menu.add(item = MenuHelper.createMenuItem(Actions.getAction("menu.file.importgame")));	
		menu.add(item = MenuHelper.createMenuItem(Actions.getAction("menu.file.exportgame")));
		
		//File -> Reload
		
		menu.addSeparator();
		menu.add(item = MenuHelper.createMenuItem(Actions.getAction("menu.file.reload")));
		setAccelerator(item, KeyEvent.VK_R, false);	
		
		//File -> Update
		
		item = MenuHelper.createMenuItem(Actions.getAction("menu.file.update"));

		// The Update item is always created but only added, with its separator, outside education
		// mode.
		if(!Session.instance().isEducationMode())
		{
			menu.addSeparator();
			menu.add(item);
		}
		
		//File -> Preferences
		
		if(!Util.isMacOSX())
		{
			// Off macOS, Preferences is added only on Windows or Linux. Its shortcut is set
			// directly to Alt+Enter, bypassing setAccelerator, so no platform menu key is
			// involved.
			if(Util.isWindows() || Util.isLinux())
			{
				menu.addSeparator();			
				menu.add(item = MenuHelper.createMenuItem(Actions.getAction("menu.file.prefs")));
				item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.ALT_DOWN_MASK));
			}
			
			menu.addSeparator();			
			menu.add(signInItem);
			menu.add(signOutItem);
			// Hidden until other code reveals it through getSignOutItem.
			signOutItem.setVisible(false);
			
			//File -> Exit
			
			menu.addSeparator();
			menu.add(MenuHelper.createMenuItem(Actions.getAction("menu.file.exit")));
		}
		
		else
		{
			// The macOS branch adds only the sign-in and sign-out pair, with no Preferences or
			// Exit item.
			menu.addSeparator();
			menu.add(signInItem);
			menu.add(signOutItem);
			signOutItem.setVisible(false);
		}
			
		return menu;
	}
	
	public JMenuItem getSignInItem()
	{
		return signInItem;
	}
	
	public JMenuItem getSignOutItem()
	{
		return signOutItem;
	}
	
	public void refreshRunPublishMenus()
	{
		// Records the toolbar's preview platform index in the session under "global.runplatform"
		// before rebuilding.
		Session.instance().put("global.runplatform", SW.get().getToolbar().getPreviewPlatformIndex());
		
		// Menus are cleared first so the builders below append to empty menus instead of
		// duplicating items. Their return values are ignored because they fill these menus in
		// place. The rebuild also rereads Session flags such as HTML5, cppia, showfps and
		// debugdraw.
		runMenu.removeAll();
		publishMenu.removeAll();
		debugMenu.removeAll();
		
		createRunMenu(runMenu);
		createPublishMenu(publishMenu);
		createDebugMenu(debugMenu);
	}
	
	// Constructs the "Run" menu.
	private JMenu createRunMenu(JMenu menu) {	
		JMenuItem item;
		menu.add(item = MenuHelper.createMenuItem(Actions.getAction("menu.file.preview")));
		// Preview is menu+Enter, without Shift.
		setAccelerator(item, KeyEvent.VK_ENTER, false);
				
		menu.addSeparator();
		
		JMenu flashMenu = new JMenu(lang.get("menu.file.preview.flash.menu"));
		menu.add(flashMenu);
		flashMenu.add(item = MenuHelper.createMenuItem(Actions.getAction("menu.file.preview.haxe.flash")));
		flashMenu.add(item = MenuHelper.createMenuItem(Actions.getAction("menu.file.preview.haxe.flash.browser")));
    	
    	if(Session.instance().isHTML5Enabled())
    	{
			menu.add(item = MenuHelper.createMenuItem(Actions.getAction("menu.file.preview.haxe.html5")));
		}
		
		menu.add(item = MenuHelper.createMenuItem(Actions.getAction("menu.file.preview.haxe.app")));
		
		// Overwrites the native-app item's label with the OS name. Any system that is neither
		// macOS nor Windows is labeled Linux.
		if(Util.isMacOSX())
		{
			item.setText("Mac");
		}
		
		else if(Util.isWindows())
		{
			item.setText("Windows");
		}
		
		else
		{
			item.setText("Linux");
		}
		
		menu.addSeparator();

		menu.add(item = MenuHelper.createMenuItem(Actions.getAction("menu.file.preview.haxe.android")));
		
		if(Util.isMacOSX())
		{
			menu.addSeparator();

			JMenu simMenu = new JMenu(lang.get("menu.file.preview.ios.sim"));
			menu.add(simMenu);
			
			simMenu.add(item = MenuHelper.createMenuItem(Actions.getAction("menu.file.preview.haxe.ios")));
			setAccelerator(item, KeyEvent.VK_I, false);
			simMenu.add(item = MenuHelper.createMenuItem(Actions.getAction("menu.file.preview.haxe.ipad")));	
			setAccelerator(item, KeyEvent.VK_P, false);
			
			menu.add(item = MenuHelper.createMenuItem(Actions.getAction("menu.file.preview.haxe.ios.device")));	
			setAccelerator(item, KeyEvent.VK_I, true);
		}	
		
		menu.addSeparator();
		
		// Checkbox states are read from the session at build time, so a refresh reflects the
		// current stored values.
		menu.add(item = MenuHelper.createCheckboxMenuItem(Actions.getAction("menu.file.preview.monitor"), Session.instance().fetchBool("preview.showfps")));		
		menu.add(item = MenuHelper.createCheckboxMenuItem(Actions.getAction("menu.file.preview.debugdraw"), Session.instance().fetchBool("preview.debugdraw")));
				
		menu.addSeparator();
		menu.add(item = MenuHelper.createMenuItem(Actions.getAction("menu.file.clean")));	
		
		return menu;
	}
	
	private JMenu createPublishMenu(JMenu menu)
	{
		//File -> Publish
		
		JMenu webMenu = new JMenu(lang.get("globals.web"));
		JMenu desktopMenu = new JMenu(lang.get("globals.desktop"));
		JMenu mobileMenu = new JMenu(lang.get("globals.mobile"));
		JMenu calleraMenu = new JMenu("Callera");
		
		// The pro icon marks the Desktop and Mobile submenus only outside education mode.
		if(!Session.instance().isEducationMode())
		{
			desktopMenu.setIcon(Loader.loadIcon("res/global/pro.png"));
			mobileMenu.setIcon(Loader.loadIcon("res/global/pro.png"));
		}
		
		menu.add(webMenu);
		menu.add(calleraMenu);
		
		menu.addSeparator();

		menu.add(desktopMenu);
		menu.add(mobileMenu);
		
		webMenu.add(MenuHelper.createMenuItem(Actions.getAction("menu.file.export.flash")));
		webMenu.add(MenuHelper.createMenuItem(Actions.getAction("menu.file.export.html5")));
		webMenu.add(MenuHelper.createMenuItem(Actions.getAction("menu.file.export.chrome")));
		
		mobileMenu.add(MenuHelper.createMenuItem(Actions.getAction("menu.file.export.droid")));
		mobileMenu.add(MenuHelper.createMenuItem(Actions.getAction("menu.file.export.ios")));
		mobileMenu.add(MenuHelper.createMenuItem(Actions.getAction("menu.file.export.xcode")));
		
		desktopMenu.add(MenuHelper.createMenuItem(Actions.getAction("menu.file.export.windows")));
		desktopMenu.addSeparator();
		desktopMenu.add(MenuHelper.createMenuItem(Actions.getAction("menu.file.export.mac")));
		desktopMenu.add(MenuHelper.createMenuItem(Actions.getAction("menu.file.export.mac.store")));
		desktopMenu.addSeparator();		
		desktopMenu.add(MenuHelper.createMenuItem(Actions.getAction("menu.file.export.linux")));
		
		calleraMenu.add(MenuHelper.createMenuItem(Actions.getAction("menu.file.export.arcade")));
		calleraMenu.add(MenuHelper.createMenuItem(Actions.getAction("menu.file.export.forge")));
		
		return menu;
	}
	
	// Constructs the "Debug" menu.
	private JMenu createDebugMenu(JMenu menu) {
		
		JMenu view = new JMenu(lang.get("globals.view"));		
		JMenu logs = new JMenu(lang.get("globals.logs"));
		JMenu game = new JMenu(lang.get("globals.game"));
		JMenu android = new JMenu(lang.get("plaf.android"));
		JMenu cppia = new JMenu(lang.get("plaf.cppia"));
		
		view.add(MenuHelper.createMenuItem(Actions.getAction("menu.file.reveal.this")));

		view.add(MenuHelper.createMenuItem(Actions.getAction("menu.file.reveal.workspace")));
		view.add(MenuHelper.createMenuItem(Actions.getAction("menu.file.reveal.games")));

		logs.add(MenuHelper.createMenuItem(Actions.getAction("menu.file.logs")));
		logs.add(MenuHelper.createMenuItem(Actions.getAction("menu.file.logs.clear")));

		game.add(MenuHelper.createMenuItem(Actions.getAction("menu.file.crush")));
		game.add(MenuHelper.createMenuItem(Actions.getAction("menu.file.clean.graphics")));

		game.addSeparator();
		// Reassigned each time this builder runs, so the field always points at the item actually
		// on the bar.
		game.add(convertKit = MenuHelper.createMenuItem(Actions.getAction("menu.file.saveaskit")));

		game.addSeparator();
		game.add(MenuHelper.createMenuItem(Actions.getAction("menu.file.debug.standalone")));

		game.add(MenuHelper.createMenuItem(Actions.getAction("menu.file.debug.ios")));
		game.add(MenuHelper.createMenuItem(Actions.getAction("menu.file.debug.android")));

		android.add(MenuHelper.createMenuItem(Actions.getAction("menu.file.android.ddms")));
		android.add(MenuHelper.createMenuItem(Actions.getAction("menu.file.android.reinstall")));
		
		android.add(MenuHelper.createMenuItem(Actions.getAction("menu.file.android.jdk")));

		cppia.add(MenuHelper.createMenuItem(Actions.getAction("menu.file.cppia.rebuild")));		
		
		menu.add(view);
		menu.add(logs);
		menu.add(game);
		menu.add(android);
		
		// The cppia submenu is always built but attached only when the session flag is set. The
		// Windows submenu below is added only on Windows.
		if(Session.instance().fetchBool("cppia.enabled"))
		{
			menu.add(cppia);
		}
		
		if(Util.isWindows())
		{
			JMenu windows = new JMenu("Windows");
			windows.add(MenuHelper.createMenuItem(Actions.getAction("menu.file.windows.reinstallvs")));
			
			menu.add(windows);
		}

		return menu;
	}
	
	// Rebuilds the extensions menu from the currently active extensions.
	public void refreshExtensionsMenu()
	{
		final JMenu menu = extensionsMenu;
		// Clearing first makes repeated calls safe: each call yields exactly two fixed items, a
		// separator, then the listed extensions.
		menu.removeAll();
		
		JMenuItem item;
		
		menu.add(item = MenuHelper.createMenuItem(Actions.getAction("menu.extensions.main")));
		menu.add(item = MenuHelper.createMenuItem(Actions.getAction("menu.extensions.get")));
		
		//List extensions that can be accessed from the menu.
		menu.addSeparator();
		// Iterates the values of the active-extensions map in that map's order. Extensions whose
		// isInMenu returns false get no item.
		for(final BaseExtension e : SW.get().getExtensionManager().getActiveExtensions().values())
		{
			if(!e.isInMenu())
			{
				continue;
			}
			
			item = new JMenuItem(e.getMenuName());
			
			item.addActionListener
			(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					try
					{
						// Anything thrown by onActivate, including errors, is wrapped with the
						// extension in an ExtensionException and rethrown from the action
						// listener.
						e.onActivate();
					}
					catch(Throwable t)
					{
						throw new ExtensionException(e, t);
					}
				}});
			
			menu.add(item);
			// The initial enabled state comes from the extension. The item is handed over through
			// setMenuItem, and each rebuild hands over a fresh item.
			item.setEnabled(e.isMenuItemInitiallyEnabled());
			e.setMenuItem(item);
		}
	}
	
	private static JMenu createExtensionsMenu() {
		return MenuHelper.createTopMenu(lang.get("menu.extensions"));
	}

	// Constructs the "Edit" menu.
	private static JMenu createEditMenu() {
		return MenuHelper.createTopMenu(lang.get("menu.top.edit"));
	}	
	
	// Constructs the "View" menu.
	private JMenu createViewMenu() {
		JMenu menu = MenuHelper.createTopMenu(lang.get("menu.top.view"));
		populateViewMenu(menu);
		return menu;
	}
	
	/** Adds items to the Edit menu; currently adds none. */
	public void populateEditMenu(JMenu editMenu) {}
	
	public void populateViewMenu(JMenu viewMenu) 
	{		
		JMenuItem item;
		
		viewMenu.add(item = MenuHelper.createMenuItem(Actions.getAction("menu.view.prevtab")));
		// The View shortcuts are all Shift+menu plus a key: 9 and 0 for the previous and next tab,
		// then 1 to 5 for the items below.
		setAccelerator(item, KeyEvent.VK_9, true);
		viewMenu.add(item = MenuHelper.createMenuItem(Actions.getAction("menu.view.nexttab")));
		setAccelerator(item, KeyEvent.VK_0, true);
		
		viewMenu.addSeparator();

		viewMenu.add(item = MenuHelper.createCheckboxMenuItem(Actions.getAction("menu.window.toolbar"), Session.instance().fetchBool("global.toolbar")));
		setAccelerator(item, KeyEvent.VK_1, true);		
		
		viewMenu.addSeparator();
		
		if(AppCapabilities.get().forgeEnabled())
		{
			viewMenu.add(item = MenuHelper.createMenuItem(Actions.getAction("menu.window.show.forgecenter")));
			// Shift+menu+2 is bound only when forge is enabled.
			setAccelerator(item, KeyEvent.VK_2, true);
		}

		item = MenuHelper.createMenuItem(Actions.getAction("sb.chat.toggle"));
		viewMenu.add(item = MenuHelper.createMenuItem(Actions.getAction("sb.help.toggle")));
		setAccelerator(item, KeyEvent.VK_3, true);
		viewMenu.add(item = MenuHelper.createMenuItem(Actions.getAction("library.settings")));		
		setAccelerator(item, KeyEvent.VK_4, true);
		// Replaces the library settings action's label with the localized settings-toggle text,
		// only on this menu's copy of the item.
		item.setText(lang.get("sb.settings.toggle"));		
		
		viewMenu.addSeparator();
		
		viewMenu.add(item = MenuHelper.createMenuItem(Actions.getAction("menu.file.logs.show")));		
		setAccelerator(item, KeyEvent.VK_5, true);
	}
	
	// Constructs the "Help" menu.
	private JMenu createHelpMenu() {
		JMenu menu = MenuHelper.createTopMenu(lang.get("menu.top.help"));
		
		menu.add(MenuHelper.createMenuItem(Actions.getAction("sb.help.crashcourse")));
		
		menu.addSeparator();
		menu.add(MenuHelper.createMenuItem(Actions.getAction("sb.help.faq")));
		
		menu.addSeparator();
		menu.add(MenuHelper.createMenuItem(Actions.getAction("sb.help.javadoc")));
		
		// About is added only off macOS.
		if(!Util.isMacOSX())
		{
			menu.addSeparator();		
			menu.add(MenuHelper.createMenuItem(Actions.getAction("menu.help.about")));
		}
		
		return menu;
	}
	
	/**
	 * Combines Shift, when requested, with the toolkit's menu shortcut mask using bitwise OR. For
	 * example, VK_S without Shift gives Ctrl+S on Windows and Command+S on macOS.
	 */
	public static void setAccelerator(JMenuItem item, int key, boolean shift)
	{
		if(shift)
		{
			item.setAccelerator(KeyStroke.getKeyStroke(key, InputEvent.SHIFT_MASK | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		}
		
		else
		{
			item.setAccelerator(KeyStroke.getKeyStroke(key, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		}		
	}
	
	public static void setDirectAccelerator(JMenuItem item, String s)
	{
		// The string is parsed by KeyStroke, as in "control S". An unparsable string yields null,
		// which leaves the item with no accelerator.
		item.setAccelerator(KeyStroke.getKeyStroke(s));
	}
	
	public void convertKitText(String text)
	{		
		// Only the current convertKit item is renamed. After refreshRunPublishMenus builds a new
		// item with its default text, the label must be set again.
		convertKit.setText(text);
	}
}
