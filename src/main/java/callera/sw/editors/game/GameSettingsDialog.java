/*
 * Settings window for the game, with a column of icon toggle buttons on the left and one settings
 * page in the centre. The general page comes from the game properties dialog. The other pages are
 * static: load() builds them once and they are shared by every dialog until reset() drops them. A
 * button click or a named start page is routed through switchToPage, which swaps the centre panel
 * and selects the matching button. OK, cancel and the Save As action all run ok(), which saves the
 * general page and every static page, then hides the window.
 */
package callera.sw.editors.game;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import callera.sw.SW;
import callera.sw.app.modes.AppCapabilities;
import callera.sw.editors.game.advanced.AdvancedPage;
import callera.sw.editors.game.advanced.DesktopPage;
import callera.sw.editors.game.advanced.ExtensionsPage;
import callera.sw.editors.game.atlas.AtlasPage;
import callera.sw.editors.game.attributes.AttributesPage;
import callera.sw.editors.game.cgroups.CollisionGroupsPage;
import callera.sw.editors.game.controls.ControlsPage;
import callera.sw.editors.game.mobile.MobilePage;
import callera.sw.editors.game.preloader.PreloaderPage;
import callera.sw.editors.game.settings.GamePropertiesDialog;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Fonts;
import callera.sw.util.Loader;
import callera.sw.util.Util;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.dg.CalleraDialog;
import callera.sw.util.gfx.ImageUtil;

/*
 * Edit game settings
 */
@SuppressWarnings("serial")
public class GameSettingsDialog extends CalleraDialog
{
	private static final LanguagePack lang = LanguagePack.get();
	
	/**
	 * Fixed pixel size of each toggle button; the bar's width limits use the same width.
	 */
	private static final int BUTTON_WIDTH = 70;
	private static final int BUTTON_HEIGHT = 57;
	
	/**
	 * Page names that are not localized, used as start pages; each opens a section inside the
	 * mobile, desktop or attributes page.
	 */
	public static final String CERTS_PAGE = "Certificates";
	public static final String CERTS_PAGE2 = "Certificates2";
	public static final String TOUCH_PAGE = "Touch";
	public static final String JOYSTICK_PAGE = "Joystick";
	public static final String ADD_ADDON = "Add addon";
	
	public static final String WINDOWS_PAGE = "Windows";
	public static final String MAC_PAGE = "Mac";
	
	/**
	 * Guards load() so the static pages are built only once, until reset() clears it.
	 */
	private static boolean loaded = false;
	
	private JPanel buttonBar;
	private GamePropertiesDialog gameDialog;
	
	private JPanel gamePage;
	/**
	 * These pages outlive any one dialog and keep their state between openings, until reset().
	 */
	private static AdvancedPage webPage;

	private static MobilePage mobilePage;
	private static AtlasPage atlasPage;
	private static DesktopPage desktopPage;
	private static PreloaderPage preloaderPage;
	private static AttributesPage attributesPage;
	private static ControlsPage controlsPage;
	private static CollisionGroupsPage groupsPage;
	private static ExtensionsPage extensionsPage;
	
	private JPanel currentPage;		
	
	/**
	 * Tile image for the button bar background, loaded once per dialog.
	 */
	private final BufferedImage img = ImageUtil.getBufferedImage(Loader.loadIcon("res/patterns/metal.png").getImage());
	
	private ButtonGroup buttonGroup;
	
	private JToggleButton controlsButton;
	private JToggleButton groupsButton;
	private JToggleButton attrButton;
	private JToggleButton mobileButton;
	private JToggleButton desktopButton;
	private JToggleButton atlasButton;

	/**
	 * Opens an 850 by 650 window titled with the localized properties label; the constructor makes
	 * it visible itself.
	 */
	public static GameSettingsDialog showGameSettings(JFrame owner, String startPage) 
	{		
		return new GameSettingsDialog(owner, lang.get("gamecenter.props"), 850, 650, startPage);
	}
		
	public GameSettingsDialog(JFrame owner, String title, int width, int height, String startPage) 
	{
		super(owner, title, width, height);
		
		// switchToPage uses currentPage and the toggle buttons, which createContentPanel and
		// createVerticalButtonBar set up.
		if(startPage != null)
		{
			switchToPage(startPage);
		}
		
		setVisible(true);
	}

	@Override
	public void cancel() 
	{
		// Cancelling saves just like OK, so there is no path that throws edits away.
		ok();
	}

	public void ok() 
	{	
		save();
		removeAll();
		setVisible(false);
	}
	
	public void save()
	{		
		// Every page is saved in turn, so load() must have run; after reset() without a new load
		// the page fields are null.
		gameDialog.saveChanges();
		
		mobilePage.save();
		desktopPage.save();
		controlsPage.save();
		groupsPage.save();
		attributesPage.save();
		webPage.save();
		preloaderPage.save();
		extensionsPage.save();
		atlasPage.save();
	}
	
	public static void reset()
	{
		// The next load() builds fresh pages. The atlas page gets its own reset before its
		// reference is dropped.
		loaded = false;
		mobilePage = null;
		desktopPage = null;
		controlsPage = null;
		groupsPage = null;
		attributesPage = null;
		webPage = null;
		preloaderPage = null;
		extensionsPage = null;
		
		if(atlasPage != null)
		{
			atlasPage.reset();
		}
		
		atlasPage = null;
	}
	
	public static void load()
	{
		// Repeated calls are no-ops while the pages from an earlier load are still in place.
		if(loaded) return;
		
		attributesPage = new AttributesPage();	
		controlsPage = new ControlsPage();		
		groupsPage = new CollisionGroupsPage();
		
		webPage = new AdvancedPage();
		mobilePage = new MobilePage();
		desktopPage = new DesktopPage();
		preloaderPage = new PreloaderPage();
		extensionsPage = new ExtensionsPage();
		atlasPage = new AtlasPage();
		
		loaded = true;
	}
	
	@Override
	public JComponent createContentPanel()
	{
		gameDialog = GamePropertiesDialog.getEditGameDialog(SW.get());
				
		// Save As first runs ok(), so settings are saved and the window hidden before the
		// application's save-as starts.
		gameDialog.getSaveAsButton().setAction(new AbstractAction(lang.get("menu.file.saveas"))
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				ok();
				SW.get().getApp().saveAs();
			}
		});
		
		gamePage = gameDialog.getMainPage();
		
		load();
		
		// The button bar sits on the leading edge; the general game page is the initial centre
		// content.
		add(createVerticalButtonBar(), BorderLayout.BEFORE_LINE_BEGINS);	
		
		currentPage = gamePage;
		
		return currentPage;
	}

	public JPanel createVerticalButtonBar()
	{
		buttonBar = new JPanel()
		{
			public void paintComponent(Graphics g)
			{	
				// Tiles the image from the origin at its natural size across the whole bar.
				Graphics2D g2 = (Graphics2D) g;
				Rectangle2D tr = new Rectangle2D.Double(0, 0, img.getWidth(null), img.getHeight(null));
				TexturePaint tp = new TexturePaint(img, tr);
				g2.setPaint(tp);
				
				g2.fill(new Rectangle(0, 0, getWidth(), getHeight()));
			}
		};
		
		buttonBar.setBorder(BorderFactory.createMatteBorder(1, 1, 0, 1, new Color(0x333333)));
		
		buttonBar.setLayout(new BoxLayout(buttonBar, BoxLayout.Y_AXIS));
		buttonBar.setBackground(Theme.DARK_BG_COLOR);
		
		buttonBar.setMaximumSize(new Dimension(BUTTON_WIDTH, 1000));
		buttonBar.setMinimumSize(new Dimension(BUTTON_WIDTH, 100));
		
		buttonGroup = new ButtonGroup();
	
		// The general settings button starts selected, matching the initial gamePage.
		JToggleButton settingsButton = createButton(lang.get("library.settings"), Loader.loadIcon("res/global/settings-game.png"));
		buttonBar.add(settingsButton);
		settingsButton.setSelected(true);
		
		if(AppCapabilities.get().webSettingsEnabled())
		{
			buttonBar.add(createButton(lang.get("library.web"), Loader.loadIcon("res/global/settings-web.png")));
		}
		
		// The mobile, desktop, controls and atlas buttons are kept in fields even when the
		// capability leaves them off the bar, because switchToPage selects them.
		mobileButton = createButton(lang.get("library.mobile"), Loader.loadIcon("res/global/settings-mobile.png"));

		if(AppCapabilities.get().allMobileEnabled())
		{
			buttonBar.add(mobileButton);
		}
		
		desktopButton = createButton(lang.get("library.desktop"), Loader.loadIcon("res/global/settings-desktop.png"));

		if(AppCapabilities.get().desktopSettingsEnabled())
		{
			buttonBar.add(desktopButton);
		}
		
		if(AppCapabilities.get().preloaderEnabled())
		{
			buttonBar.add(createButton(lang.get("library.preloader"), Loader.loadIcon("res/global/settings-loading.png")));
		}
		
		buttonBar.add(attrButton = createButton(lang.get("library.attributes"), Loader.loadIcon("res/global/settings-attribute.png")));
		controlsButton = createButton(lang.get("library.controls"), Loader.loadIcon("res/global/settings-controls.png"));
		
		if(AppCapabilities.get().controlsEnabled())
		{
			buttonBar.add(controlsButton);
		}
		
		buttonBar.add(groupsButton = createButton(lang.get("library.groups"), Loader.loadIcon("res/global/settings-collision.png")));
		atlasButton = createButton(lang.get("library.atlas"), Loader.loadIcon("res/global/settings-atlas.png"));

		if(AppCapabilities.get().atlasesEnabled())
		{
			buttonBar.add(atlasButton);
		}
		
		if(AppCapabilities.get().engineExtensionsEnabled())
		{
			buttonBar.add(createButton(lang.get("library.addons"), Loader.loadIcon("res/global/settings-ext.png")));
		}
		
		return buttonBar;
	}
	
	public JToggleButton createButton(String name, ImageIcon icon)
	{
		// The icon is scaled to 70% so it fits the 70 by 57 button with its label below.
		icon = Loader.resizeIcon(icon, 0.7f);
		
		JToggleButton button = new JToggleButton()
		{
			public void paintComponent(Graphics g)
			{
				// A selected button gets a solid mid-grey fill and full-strength text; the others
				// keep the darker text.
				if(!isSelected())
				{
					super.paintComponent(g);
					setForeground(Theme.TEXT_COLOR.darker());
				}

				else
				{
					g.setColor(new Color(0x666666));
					setForeground(Theme.TEXT_COLOR);
					g.fillRect(0, 0, getWidth(), getHeight());
					super.paintComponent(g);
				}
			}
		};
	
		button.setIconTextGap(8);
		button.setContentAreaFilled(false);	
		button.setFocusPainted(false);
		button.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(0x454545)), BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(0x333333))));		
		button.setHorizontalAlignment(SwingConstants.CENTER);
		button.setVerticalAlignment(SwingConstants.CENTER);
		button.setHorizontalTextPosition(SwingConstants.CENTER);
		button.setVerticalTextPosition(SwingConstants.BOTTOM);
		button.setForeground(Theme.TEXT_COLOR.darker());
		
		button.setMinimumSize(new Dimension(BUTTON_WIDTH, BUTTON_HEIGHT));
		button.setMaximumSize(new Dimension(BUTTON_WIDTH, BUTTON_HEIGHT));
		button.setPreferredSize(new Dimension(BUTTON_WIDTH, BUTTON_HEIGHT));
		
		// Through setAction the button's text is the localized name. Its action command falls back
		// to that text, so switchToPage gets the same label that appears on the button.
		button.setAction(new AbstractAction(name, icon)
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				switchToPage(e.getActionCommand());
			}
		});
		
		if(Util.isLinux())
		{				
			button.setFont(Fonts.getToolbarFont());			
		}
		
		// buttonGroup must exist before any button is made, since createVerticalButtonBar creates
		// it first.
		buttonGroup.add(button);
		
		return button;
	}
	
	@Override
	public JPanel createButtonPanel()
	{
		JButton okButton = new GroupButton(0);
		
		okButton.setAction(new AbstractAction(lang.get("globals.ok"))
		{
			public void actionPerformed(ActionEvent e)
			{
				ok();
			}
		});
		
		return ButtonBarFactory.createCurvedButtonBar(this, new AbstractButton[] {okButton}, 0);
	}
	
	public void switchToPage(String pageName)
	{
		// The outgoing page is removed before the new one is picked; an unmatched name re-adds the
		// same page.
		remove(currentPage);

		// This check is not part of the else-chain below, so the settings label is tested against
		// every later branch as well; none of them match it, so gamePage stays.
		if(pageName.equals(lang.get("library.settings")))
		{
			currentPage = gamePage;
		}
		
		if(pageName.equals(lang.get("library.attributes")))
		{
			currentPage = attributesPage;
			attrButton.setSelected(true);
		}
		
		else if(pageName.equals(lang.get("library.controls")))
		{
			currentPage = controlsPage;
			controlsButton.setSelected(true);
		}
		
		else if(pageName.equals(lang.get("library.groups")))
		{
			currentPage = groupsPage;
			groupsButton.setSelected(true);
		}
		
		else if(pageName.equals(lang.get("library.web")))
		{
			// The web, desktop and mobile pages are refreshed from the game dialog each time they
			// are shown.
			webPage.refresh(gameDialog);
			currentPage = webPage;
		}
		
		else if(pageName.equals(lang.get("library.desktop")))
		{
			desktopPage.refresh(gameDialog);
			currentPage = desktopPage;
		}
		
		else if(pageName.equals(lang.get("library.preloader")))
		{
			currentPage = preloaderPage;
		}
		
		else if(pageName.equals(lang.get("library.mobile")))
		{
			mobilePage.refresh(gameDialog);
			currentPage = mobilePage;
		}
		
		else if(pageName.equals(lang.get("library.atlas")))
		{
			currentPage = atlasPage;
			atlasButton.setSelected(true);
		}
		
		else if(pageName.equals(lang.get("library.addons")))
		{
			currentPage = extensionsPage;
		}
		
		else if(pageName.equals(CERTS_PAGE))
		{			
			// The certificates, touch and joystick names open a section of the mobile page and
			// select the mobile button by hand, since no button click happened.
			currentPage = mobilePage;
			mobilePage.switchToCerts();
			mobileButton.setSelected(true);
		}
		
		else if(pageName.equals(CERTS_PAGE2))
		{			
			currentPage = mobilePage;
			mobilePage.switchToCerts2();
			mobileButton.setSelected(true);
		}
		
		else if(pageName.equals(TOUCH_PAGE))
		{			
			currentPage = mobilePage;
			mobilePage.switchToTouch();
			mobileButton.setSelected(true);
		}
		
		else if(pageName.equals(JOYSTICK_PAGE))
		{			
			currentPage = mobilePage;
			mobilePage.switchToJoystick();
			mobileButton.setSelected(true);
		}
		
		else if(pageName.equals(MAC_PAGE))
		{						
			// The Mac and Windows names open a section of the desktop page without calling its
			// refresh.
			currentPage = desktopPage;
			desktopPage.switchToMac();
			desktopButton.setSelected(true);
		}
		
		else if(pageName.equals(WINDOWS_PAGE))
		{			
			currentPage = desktopPage;
			desktopPage.switchToWindows();
			desktopButton.setSelected(true);
		}
		
		else if(pageName.equals(ADD_ADDON))
		{			
			currentPage = attributesPage;
			attrButton.setSelected(true);
			// Opens the attributes page and calls addAddon with an empty string.
			attributesPage.addAddon("");
		}
		
		// After swapping the centre child, the content pane is revalidated and repainted.
		add(currentPage, BorderLayout.CENTER);
		
		((JPanel) getContentPane()).revalidate();
		((JPanel) getContentPane()).repaint();
	}
	
	public static AtlasPage getAtlasPage()
	{
		// Null before load() and after reset().
		return atlasPage;
	}
	
	public static ExtensionsPage getExtensionsPage()
	{
		return extensionsPage;
	}
	
	public static void showNewGameAttributeDialog()
	{
		// Works only while the static pages are loaded; otherwise attributesPage is null.
		attributesPage.addAddon("");
	}
}
