/*
 * Builds the Desktop section of the game settings as a Swing panel with a gradient title bar over
 * an edit area, where a toolbar of grouped toggle buttons swaps one of three pages (main, Mac,
 * Windows) into a shared viewport. Every control is filled from Game.getGame() when the pages are
 * built, and values reach the game again only when save() is called. The toolbar buttons reach
 * actionPerformed, which matches their action command against localized labels and calls switchTo.
 * Image rows for the Windows tile and splash are built by createImageSelector, whose returned
 * GameLogoAction is read back in save().
 */
package callera.sw.editors.game.advanced;

import com.jidesoft.combobox.ColorComboBox;
import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.EnumMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import callera.core.lib.Game;
import callera.core.lib.Game.Scale;
import callera.sw.Session;
import callera.sw.app.App;
import callera.sw.editors.font.FontPage;
import callera.sw.editors.game.preloader.PreloaderPage;
import callera.sw.editors.game.settings.GameLogoAction;
import callera.sw.editors.game.settings.GamePropertiesDialog;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Fonts;
import callera.sw.util.HTML;
import callera.sw.util.Loader;
import callera.sw.util.Locations;
import callera.sw.util.UI;
import callera.sw.util.comp.CapsuleButton;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.RoundedPanel;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.comp.text.FieldVerifier;
import callera.sw.util.dg.DialogPanel;
import callera.sw.util.gfx.ImageUtil;

public final class DesktopPage extends JPanel implements ActionListener, FieldVerifier
{
	private static final LanguagePack lang = LanguagePack.get();
	
	/**
	 * Created in createEditPanel and used by switchTo, so no page can be shown before the edit
	 * panel exists.
	 */
	private JPanel viewport;
	private JToggleButton mainButton;
	private JToggleButton macButton;
	private JToggleButton windowsButton;
	
	private final JPanel mainPage;
	private final JPanel macPage;
	private final JPanel windowsPage;
	
	//Mac
	private AutoVerifyField macBundleID;
	
	//Windows
	private AutoVerifyField windowsAppName;
	private AutoVerifyField windowsBundleID;
	private AutoVerifyField windowsAuthor;
	
	private ColorComboBox metroColor;
	private GameLogoAction metroTile;
	private GameLogoAction metroSplash;
	
	private JComboBox<Scale> scaleField;
	private JComboBox<String> scaleMode;
	/**
	 * EnumMap iterates in Scale declaration order, so the checkbox row lists scales in that order.
	 */
	private final EnumMap<Scale, JCheckBox> scaleFields = new EnumMap<>(Scale.class);
	private JCheckBox startInFullScreen;
	
	public DesktopPage()
	{
		setLayout(new BorderLayout());
		setBackground(Theme.BG_COLOR);
		
		// All three pages are built up front and kept, so switching pages never loses unsaved
		// edits in the hidden ones.
		mainPage = createMainPage();
		macPage = createMacPage();
		windowsPage = createWindowsPage();
		
		add(new TitlePanel(), BorderLayout.NORTH);
		// createEditPanel runs here and creates viewport; switchTo on the next line depends on
		// this order.
		add(createEditPanel(), BorderLayout.CENTER);
		
		// Matches the toolbar, where the main button is preselected in createToolbar.
		switchTo(mainPage);
	}
	
	public JPanel createEditPanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBackground(Theme.LIGHT_BG_COLOR);
		// The empty border adds no inset; only the 1-pixel matte on the right edge is drawn.
		panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), BorderFactory.createMatteBorder(0, 0, 0, 1, Theme.BORDER_COLOR)));
		// Width 450 is the wanted size; the height of 1 leaves the height to the parent's
		// BorderLayout.
		panel.setPreferredSize(new Dimension(450, 1));
		
		panel.add(createToolbar(), BorderLayout.NORTH);
		
		viewport = new JPanel();
		viewport.setLayout(new BorderLayout());
		panel.add(viewport, BorderLayout.CENTER);
		
		return panel;
	}
	
	private void switchTo(JPanel p)
	{
		// Only one page is ever a child of viewport; revalidate and repaint are needed because
		// Swing does not lay out or redraw again on its own after children change.
		viewport.removeAll();
		viewport.add(p, BorderLayout.CENTER);
		viewport.revalidate();
		viewport.repaint();
	}
	
	public JPanel createToolbar()
	{
		PaintPanel buttonPanel = UI.createLightButtonPanel1();
		ButtonGroup group = new ButtonGroup();
		
		// actionPerformed compares the action command with lang.get of these same keys, so a key
		// changed here must also change there.
		mainButton = UI.addMacPreferencesButton("web.pages.main", buttonPanel, group, this);
		mainButton.setSelected(true);
		
		macButton = UI.addMacPreferencesButton("desktop.pages.mac", buttonPanel, group, this);
		windowsButton = UI.addMacPreferencesButton("desktop.pages.windows", buttonPanel, group, this);
		buttonPanel.add(Box.createHorizontalGlue());
		
		return buttonPanel;
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		String msg = e.getActionCommand();
		
		// A command matching none of the three labels is ignored and the current page stays.
		if(msg.equals(lang.get("desktop.pages.mac")))
		{
			switchTo(macPage);
		}
		else if(msg.equals(lang.get("desktop.pages.windows")))
		{
			switchTo(windowsPage);
		}
		else if(msg.equals(lang.get("web.pages.main")))
		{
			switchTo(mainPage);
		}
	}
	
	/**
	 * setSelected on a toggle button fires no ActionEvent, so the page must be switched here
	 * directly as well as the button selected.
	 */
	public void switchToMac()
	{
		macButton.setSelected(true);
		switchTo(macPage);
	}
	
	public void switchToWindows()
	{
		windowsButton.setSelected(true);
		switchTo(windowsPage);
	}
	
	private JPanel createMainPage()
	{
		DialogPanel panel = new DialogPanel(null);
		
		JLabel title = new JLabel(new HTML(lang.get("web.pages.main")).biggerFont().bold().wrap());
		title.setForeground(Theme.TEXT_COLOR);
		panel.addGenericRow(title);
		
		panel.finishBlock();
		
		// The combo holds every Scale value, so any stored desktopScale can be selected.
		scaleField = new JComboBox<Scale>(Scale.values());
		scaleField.setSelectedItem(Game.getGame().desktopScale);
		panel.addDropdown(lang.get("globals.scale"), scaleField, 250);
		panel.addDescriptionNoSpace(lang.get("dg.game.scale.info"));
		
		panel.addSpacerRow();
		
		scaleMode = new JComboBox<String>(Game.getScaleModesWebDesktop());
		// The mode is stored as an index, so it relies on the order of
		// Game.getScaleModesWebDesktop(); JComboBox throws IllegalArgumentException for an index
		// below -1 or past the list end.
		scaleMode.setSelectedIndex(Game.getGame().scaleModeDesktop);
		panel.addDropdown(lang.get("mobile.settings.basic.scale"), scaleMode, 250);
		panel.addDescriptionNoSpace(lang.get("mobile.settings.basic.scale.i2"));
		
		panel.addSpacerRow();
		
		// Fills scaleFields with one checkbox per scale from the game's desktopScales; save()
		// hands the same map back to setScales.
		GamePropertiesDialog.createScaleFields(scaleFields, Game.getGame().desktopScales);
		panel.addCheckboxRow("Scales", scaleFields.values());
		panel.addDescriptionNoSpace("Choose which high-resolution assets you want to use in your game.");
		
		panel.addSpacerRow();
		
		startInFullScreen = new JCheckBox();
		startInFullScreen.setSelected(Game.getGame().startInFullScreenDesktop);
		panel.addCheckbox("Start In Full Screen?", startInFullScreen);
		panel.addDescriptionNoSpace("Start the game in Full Screen Mode.");
		
		panel.finishBlock();
		panel.addFinalRow(new JLabel());
		
		// The main page gets its 20-pixel top and left padding and background from this wrapper,
		// while the Mac and Windows pages set them on their DialogPanel.
		JPanel wrapper = new JPanel(new BorderLayout());
		wrapper.setBorder(BorderFactory.createEmptyBorder(20, 20, 0, 0));
		wrapper.add(panel, BorderLayout.CENTER);
		wrapper.setBackground(Theme.LIGHT_BG_COLOR3);
		wrapper.setOpaque(true);
		
		return wrapper;
	}
	
	private JPanel createMacPage()
	{
		DialogPanel panel = new DialogPanel(Theme.LIGHT_BG_COLOR3);
		panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 0, 0));
		
		JLabel title = new JLabel(new HTML(lang.get("desktop.pages.mac")).biggerFont().bold().wrap());
		title.setForeground(Theme.TEXT_COLOR);
		title.setHorizontalTextPosition(SwingConstants.LEFT);
		title.setIconTextGap(6);
		title.setIcon(Loader.loadIcon("res/global/pro-orange.png"));
		panel.addGenericRow(title);
		
		panel.finishBlock();
		
		// This page is the verifier for each of its AutoVerifyFields, so verifyText decides what
		// these fields accept.
		macBundleID = new AutoVerifyField(this, "");
		macBundleID.setText(Game.getGame().macBundleID);
		panel.addTextFieldRestrictedWidth("App ID", macBundleID, 350);
		
		panel.finishBlock();
		panel.addFinalRow(new JLabel());
		
		return panel;
	}
	
	private JPanel createWindowsPage()
	{
		DialogPanel panel = new DialogPanel(Theme.LIGHT_BG_COLOR3);
		panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 0, 0));
		
		JLabel title = new JLabel(new HTML(lang.get("desktop.pages.windows")).biggerFont().bold().wrap());
		title.setForeground(Theme.TEXT_COLOR);
		title.setHorizontalTextPosition(SwingConstants.LEFT);
		title.setIconTextGap(6);
		title.setIcon(Loader.loadIcon("res/global/pro-orange.png"));
		panel.addGenericRow(title);
		
		panel.finishBlock();
		
		windowsAppName = new AutoVerifyField(this, "");
		windowsAppName.setText(Game.getGame().windowsAppName);
		panel.addTextFieldRestrictedWidth(lang.get("general.info.appname"), windowsAppName, 350);
		panel.addDescriptionNoSpace("No spaces allowed in the App Name.");
		
		windowsBundleID = new AutoVerifyField(this, "");
		windowsBundleID.setText(Game.getGame().windowsBundleID);
		panel.addTextFieldRestrictedWidth(lang.get("general.info.appid"), windowsBundleID, 350);
		
		windowsAuthor = new AutoVerifyField(this, "");
		windowsAuthor.setText(Game.getGame().windowsAuthor);
		panel.addTextFieldRestrictedWidth(lang.get("general.info.author"), windowsAuthor, 350);
		
		metroColor = FontPage.createColorBox(true);
		panel.addColorPicker(lang.get("windows.bgcolor"), metroColor);
		// The color is applied after the picker is added to the panel.
		metroColor.setSelectedColor(Game.getGame().metroColor);
		
		// The getter supplies both the tile image held in the game and the file in the game
		// folder; createImageSelector passes both to ImageUtil.imageFromCacheOrFile.
		metroTile = createImageSelector(panel, lang.get("windows.tile"), lang.get("windows.tile.info"), new ImageSelectorGetter()
		{
			@Override
			public Image getImage()
			{
				return Game.getGame().metroTile;
			}
			
			@Override
			public File getImageFromDisk()
			{
				// Plain string concatenation, so the file name is appended directly to whatever
				// getCurrentGameLocation returns, with no separator added.
				return new File(Locations.getCurrentGameLocation() + "win8-tile.png");
			}
		});
		
		metroSplash = createImageSelector(panel, lang.get("windows.splash"), lang.get("windows.splash.info"), new ImageSelectorGetter()
		{
			@Override
			public Image getImage()
			{
				return Game.getGame().metroSplash;
			}
			
			@Override
			public File getImageFromDisk()
			{
				return new File(Locations.getCurrentGameLocation() + "win8-splash.png");
			}
		});
		
		panel.finishBlock();
		
		panel.addFinalRow(new JLabel());
		
		return panel;
	}
	
	/**
	 * Gradient header 35 pixels high with the section title on the left and, for users who are not
	 * Flash subscribers, an upgrade button on the right.
	 */
	private static final class TitlePanel extends PaintPanel
	{
		public TitlePanel()
		{
			setVertical(true);
			setStartColor(Theme.COMMAND_BAR_START);
			setEndColor(Theme.COMMAND_BAR_END);
			
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			setPreferredSize(new Dimension(1, 35));
			
			JLabel title = new JLabel(lang.get("globals.desktop"));
			title.setFont(Fonts.getTitleBoldFont());
			title.setForeground(Theme.TEXT_COLOR);

			add(Box.createHorizontalStrut(10));
			title.setAlignmentY(0.5f);
			add(title);

			// Glue pushes the optional upgrade button to the right edge.
			add(Box.createHorizontalGlue());

			// Subscription status is read once, when the panel is built.
			if(!Session.instance().isFlashSubscriber())
			{
				CapsuleButton upgradeButton = new CapsuleButton();
				upgradeButton.setText(lang.get("loader.upgrade"));

				upgradeButton.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						App.showIndieUpsell();
					}
				});

				add(upgradeButton);
				add(Box.createHorizontalStrut(10));
			}
		}
	}
	
	/**
	 * Copies every control back into the shared Game object; the color goes through
	 * PreloaderPage.handleColor and the scale mode is stored as the combo index, not its text.
	 */
	public void save()
	{
		Game.getGame().macBundleID = macBundleID.getText();
		
		Game.getGame().windowsBundleID = windowsBundleID.getText();
		Game.getGame().windowsAppName = windowsAppName.getText();
		Game.getGame().windowsAuthor = windowsAuthor.getText();
		
		Game.getGame().metroTile = metroTile.getLogo();
		Game.getGame().metroSplash = metroSplash.getLogo();
		Game.getGame().metroColor = PreloaderPage.handleColor(metroColor.getSelectedColor());
		
		Game.getGame().desktopScale = (Scale) scaleField.getSelectedItem();
		Game.getGame().scaleModeDesktop = scaleMode.getSelectedIndex();
		Game.getGame().desktopScales.setScales(scaleFields);
		Game.getGame().startInFullScreenDesktop = startInFullScreen.isSelected();
	}

	/**
	 * Accepts every text, so each field on the Mac and Windows pages takes whatever is typed.
	 */
	@Override
	public boolean verifyText(JTextField field, String text)
	{
		return true;
	}
	
	/**
	 * Gives createImageSelector the image held in the game and the file it may be loaded from.
	 */
	private interface ImageSelectorGetter
	{
		public Image getImage();
		public File getImageFromDisk();
	}
	
	/**
	 * Builds an 80×80 preview panel beside a button bound to a GameLogoAction that shows images at
	 * 64×64, adds it as a row named rowName plus a description row, and returns the action so its
	 * getLogo can be read later.
	 */
	public static GameLogoAction createImageSelector(DialogPanel sWrapper, String rowName, String additional, ImageSelectorGetter getter)
	{
		int imageSelectorSize = 80;
		int imageSelectorSizeSmall = 64;

		JPanel iconPanel = new JPanel();
		iconPanel.setOpaque(false);
		iconPanel.setLayout(new BoxLayout(iconPanel, BoxLayout.X_AXIS));

		RoundedPanel imgPanel = new RoundedPanel(0);
		imgPanel.setLayout(new BorderLayout());
		imgPanel.setBackground(Theme.LIGHT_BG_COLOR);

		// Equal minimum, preferred and maximum sizes stop the X-axis BoxLayout from stretching or
		// shrinking the preview.
		Dimension d = new Dimension(imageSelectorSize, imageSelectorSize);
		imgPanel.setPreferredSize(d);
		imgPanel.setMinimumSize(d);
		imgPanel.setMaximumSize(d);

		JLabel imageLabel = new JLabel();
		imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
		imageLabel.setVerticalAlignment(SwingConstants.CENTER);
		imageLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		imageLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
		imageLabel.setForeground(Theme.TEXT_COLOR);

		imgPanel.add(imageLabel, BorderLayout.CENTER);

		GroupButton button = new GroupButton(0);
		button.disableEtching();

		GameLogoAction icon = new GameLogoAction(imageLabel, imageSelectorSizeSmall, imageSelectorSizeSmall);
		button.setAction(icon);

		iconPanel.add(imgPanel);
		iconPanel.add(Box.createHorizontalStrut(10));
		iconPanel.add(button);

		sWrapper.addGenericRow(rowName, iconPanel);

		File file = getter.getImageFromDisk();
		// The preview is loaded only after the row is added; this sets the action's initial image.
		icon.refresh(ImageUtil.imageFromCacheOrFile(getter.getImage(), file));

		JLabel l = new JLabel(HTML.wrap(additional));
		l.setForeground(Theme.TEXT_COLOR.darker());
		sWrapper.addGenericRow("", l);

		return icon;
	}
	
	/**
	 * Lets the settings dialog refresh this page's scale checkboxes from its own state.
	 */
	public void refresh(GamePropertiesDialog properties)
	{
		properties.refreshScaleFields(scaleFields);
	}
}
