/*
 * A Swing panel that edits the mobile build settings of the current game. It builds nine pages of
 * widgets up front: app identity, graphics, splash images, touch input, joystick images, OS
 * versions, monetisation, iOS certificates and Android signing. Each page is filled from
 * Game.getGame(), and a toolbar of toggle buttons shows one page at a time in a shared viewport.
 * save() copies the state of every widget back into the same Game object, and RefreshListener
 * calls it whenever one of the listened widgets changes. All page builders must run before
 * createEditPanel, switchToMain and save, because those dereference the fields the builders
 * assign.
 */
package callera.sw.editors.game.mobile;

import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

import callera.core.lib.Atlas;
import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.app.App;
import callera.sw.app.filewatcher.ExternalAppLauncher;
import callera.sw.editors.font.FontPage;
import callera.sw.editors.game.GameSettingsDialog;
import callera.sw.editors.game.settings.GameLogoAction;
import callera.sw.editors.game.settings.GamePropertiesDialog;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;
import callera.sw.util.Fonts;
import callera.sw.util.HTML;
import callera.sw.util.Loader;
import callera.sw.util.Locations;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.VerificationHelper;
import callera.sw.util.comp.CapsuleButton;
import callera.sw.util.comp.DecoratedPanel;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.RoundedPanel;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.comp.text.FieldVerifier;
import callera.sw.util.dg.DialogPanel;
import callera.sw.util.dg.GenericDialog;
import callera.sw.util.dg.MessageDialog;
import callera.sw.util.dg.MessageDialogWithTextArea;
import callera.sw.util.gfx.ImageUtil;

/**
 * The class is also the toolbar's ActionListener, since each toggle button is given this instance.
 * It is also the FieldVerifier handed to every AutoVerifyField built below, so verifyText is asked
 * about all of those fields.
 */
@SuppressWarnings("serial") 
public final class MobilePage extends JPanel implements ActionListener, FieldVerifier
{
	/**
	 * Used only while listing the installed simulator SDKs, to log the raw directory list and any
	 * version that cannot be parsed.
	 */
	private static final Logger log = Logger.getLogger(MobilePage.class);
	
	/**
	 * The toolbar buttons are created from the same keys that actionPerformed later passes to
	 * lang.get, so the two sets of keys must match for a button to switch pages.
	 */
	private static final LanguagePack lang = LanguagePack.get();

	/**
	 * Fixed width and height of each square image preview frame. The preferred, minimum and
	 * maximum sizes are all set to it so the BoxLayout row cannot stretch the frame.
	 */
	private static final int IMAGE_SELECTOR_SIZE = 80;
	/**
	 * Passed to every GameLogoAction as both of its size arguments; it is 16 smaller than the
	 * 80-pixel preview frame.
	 */
	private static final int IMAGE_SELECTOR_SIZE_SMALL = 64;
	
	/**
	 * API level of ANDROID_VERSIONS[0]. The array lists consecutive levels, so the entry at index
	 * i reads "API 9+i"; for example, index 5 is "API 14".
	 */
	public static final int ANDROID_VERSION_FIRST_ENTRY = 9;
	/**
	 * Eleven entries, so the stored androidMinVersion and androidTargetVersion are indexes 0 to
	 * 10. JComboBox.setSelectedIndex throws IllegalArgumentException for any index outside -1 to
	 * 10.
	 */
	private static final String[] ANDROID_VERSIONS = new String[] {"API 9 - 2.3 (Gingerbread)", "API 10 - 2.3 (Gingerbread)", "API 11 - 3.0 (Honeycomb)","API 12 - 3.1 (Honeycomb)","API 13 - 3.2 (Honeycomb)", "API 14 - 4.0 (Ice Cream Sandwich)", "API 15 - 4.0 (Ice Cream Sandwich)", "API 16 - 4.1 (Jellybean)", "API 17 - 4.2 (Jellybean)", "API 18 - 4.3 (Jellybean)", "API 19 - 4.4 (KitKat)" };

	/**
	 * Set by createEditPanel and used by switchTo, which always leaves exactly one page in it.
	 * Calling switchTo before createEditPanel has run dereferences null.
	 */
	private JPanel viewport;
	
	/**
	 * Each page is built once and kept for the panel's lifetime. Switching pages only moves the
	 * same instance in and out of the viewport, so unsaved widget state survives a switch.
	 */
	private DialogPanel mainPage;
	private DialogPanel logoPage;
	private DialogPanel touchPage;
	private DialogPanel joystickPage;
	private DialogPanel versionPage;
	private DialogPanel moneyPage;
	private DialogPanel certsPage;
	private DialogPanel certsPage2;
	private DialogPanel graphicsPage;
	
	/**
	 * The two iOS combos are saved by the text of the selected item. The other combos are saved by
	 * selected index, so their item order is part of the stored format.
	 */
	private JComboBox<String> deviceVersion;
	private JComboBox<String> simulatorVersion;
	private JComboBox<String> androidMinVersion;
	private JComboBox<String> androidTargetVersion;
	/**
	 * Stored as an index: 0 is portrait and 1 is landscape. For appType, built in
	 * createGraphicsPage, 0 is universal, 1 is tablet and 2 is phone.
	 */
	private JComboBox<String> orientation;
	private JComboBox<String> appType;

	/**
	 * Both combos hold indexes into the array from Game.getScaleModesWebDesktop(). The stored
	 * scaleModeIOS and scaleModeAndroid values are positions in that array.
	 */
	private JComboBox<String> scaleModeIOS;
	private JComboBox<String> scaleModeAndroid;
	/**
	 * Keyed by Game.Scale, so values() iterates in enum order. That order is the order in which
	 * the check boxes appear in their row and are attached to the listener. The maps are final so
	 * that refresh and save always see the instances filled in createGraphicsPage.
	 */
	private final EnumMap<Game.Scale, JCheckBox> scaleFieldsIOS = new EnumMap<>(Game.Scale.class);
	private final EnumMap<Game.Scale, JCheckBox> scaleFieldsAndroid = new EnumMap<>(Game.Scale.class);
	
	/**
	 * Spinner values are read back in save by parsing their toString output, which relies on the
	 * spinner holding whole numbers.
	 */
	private JSpinner framerate;
	private JSpinner accelFramerate;
	private AutoVerifyField appName;
	private AutoVerifyField bundleID;
	private AutoVerifyField bundleVersion;
	/**
	 * Version codes; createMainPage raises a stored value of 0 or less to 1 before showing it.
	 */
	private JSpinner internalVersion;
	private JSpinner internalVersionIOS;
	private JCheckBox glossy;
	private JCheckBox autoRotate;
	private JCheckBox multitouch;
	private JCheckBox disableBackButton;
	private AutoVerifyField googleAppID;
	private JCheckBox enableGPG;
	
	/**
	 * One shared instance serves every listened widget. Any change makes save rewrite all Game
	 * fields from all widgets, not just the field that changed.
	 */
	private final RefreshListener listener = new RefreshListener();
	
	/**
	 * Each action is bound to one preview label. save reads its getLogo result into the matching
	 * Game image, so the preview and the saved image come from the same action.
	 */
	private GameLogoAction splash;
	private GameLogoAction splash5;
	private GameLogoAction splashIpad;
	private GameLogoAction innerThumbstick;
	private GameLogoAction outerThumbstick;
	private JCheckBox purchases;
	private JCheckBox ads;
	private JComboBox<String> adsPosition;
	private JTextArea products;
	private AutoVerifyField whirl;
	private AutoVerifyField certificate;
	private AutoVerifyField password;
	private AutoVerifyField provision;
	private AutoVerifyField provisionAdHoc;
	
	/**
	 * These four fields are filled by the user or by the keystore generator on the Android signing
	 * page. They are written to the Game only when save runs.
	 */
	private AutoVerifyField androidCertificate;
	private AutoVerifyField androidPassword;
	private AutoVerifyField androidAlias;
	private AutoVerifyField androidPublicKey;
	
	/**
	 * Static entry point for code outside this panel. It only asks GameSettingsDialog to open with
	 * the given page name string; nothing in this class resolves that name.
	 */
	public static void showCertsPage()
	{
		GameSettingsDialog.showGameSettings(SW.get(), "Certificates");
	}
	
	public static void showCertsPage2()
	{
		GameSettingsDialog.showGameSettings(SW.get(), "Certificates2");
	}
	
	/**
	 * The order of these steps matters. The page builders read the current Game, so one must
	 * exist. createEditPanel creates the viewport that switchToMain needs. save needs every widget
	 * field to be assigned.
	 */
	public MobilePage()
	{
		setLayout(new BorderLayout());
		setBackground(Theme.BG_COLOR);
		
		// The gradient title bar takes the top edge; the edit panel below takes the remaining
		// centre.
		add(new TitlePanel(), BorderLayout.NORTH);
		
		// createMainPage writes default app name, bundle ID, version and version codes straight
		// into the Game, before any other page reads from it.
		createMainPage();
		createGraphicsPage();
		createLogoPage();
		createTouchPage();
		createJoystickPage();
		createVersionPage();
		createMoneyPage();
		createCertsPage();
		createCertsPage2();
		
		// Must run before switchToMain, because it assigns viewport.
		add(createEditPanel(), BorderLayout.CENTER);
		
		// Matches the main toolbar button, which createToolbar pre-selects.
		switchToMain();
		// Writes the initial widget state back once. For example, if the stored deviceOS is not
		// among the offered versions, the combo stays on its first item and this call stores that
		// item.
		save();
		// Listeners are attached last, so the setSelected calls made while building the pages
		// never trigger save on fields that are still null.
		addListeners();
	}
	
	/**
	 * Gradient header bar showing the localized title, with a 10-pixel left gap and glue that
	 * pushes the label to the left.
	 */
	private static final class TitlePanel extends PaintPanel
	{
		public TitlePanel()
		{
			setVertical(true);
			setStartColor(Theme.COMMAND_BAR_START);
			setEndColor(Theme.COMMAND_BAR_END);
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			// BorderLayout.NORTH stretches the bar to the full width, so only the 35-pixel height
			// of this preferred size takes effect.
			setPreferredSize(new Dimension(1, 35));
			
			JLabel title = new JLabel(lang.get("library.mobile"));
			title.setFont(Fonts.getTitleBoldFont());
			title.setForeground(Theme.TEXT_COLOR);
			add(Box.createHorizontalStrut(10));
			title.setAlignmentY(.5f);
			add(title);
			add(Box.createHorizontalGlue());
		}
	}
	
	/**
	 * Only these widgets save automatically. Text fields, version-code spinners and the
	 * autoRotate, multitouch, disableBackButton, purchases and enableGPG check boxes have no
	 * listener here. Their edits reach the Game the next time save runs for any reason.
	 */
	private void addListeners()
	{
		orientation.addActionListener(listener);
		appType.addActionListener(listener);
		scaleModeIOS.addActionListener(listener);
		scaleModeAndroid.addActionListener(listener);
		// The maps were filled in createGraphicsPage, so one listener per scale check box is added
		// here.
		for (JCheckBox field : scaleFieldsIOS.values()) {
			field.addActionListener(listener);
		}
		for (JCheckBox field : scaleFieldsAndroid.values()) {
			field.addActionListener(listener);
		}
		deviceVersion.addActionListener(listener);
		simulatorVersion.addActionListener(listener);
		androidMinVersion.addActionListener(listener);
		androidTargetVersion.addActionListener(listener);
		
		// Spinners report edits through ChangeListener rather than ActionListener.
		framerate.addChangeListener(listener);
		accelFramerate.addChangeListener(listener);
		
		// On a check box a ChangeListener also fires for rollover and press changes, so save may
		// run several times per click. save only copies state, so repeated runs give the same
		// result.
		ads.addChangeListener(listener);
		adsPosition.addActionListener(listener);
		
		glossy.addChangeListener(listener);
	}
	
	/**
	 * Both callbacks ignore their event and run the same full save.
	 */
	private final class RefreshListener implements ActionListener, ChangeListener
	{
		@Override
		public void actionPerformed(final ActionEvent e)
		{
			save();
		}
		
		@Override
		public void stateChanged(final ChangeEvent e)
		{
			save();
		}
	}
	
	/**
	 * Builds the graphics page in three titled blocks: orientation, app type and frame rate; scale
	 * mode per platform; and the high-resolution scale check boxes per platform.
	 */
	private void createGraphicsPage()
	{
		graphicsPage = new DialogPanel(Theme.LIGHT_BG_COLOR3);
		graphicsPage.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		// Every page nests the same way. An outer DialogPanel with a 10-pixel empty border holds a
		// DecoratedPanel, whose BorderLayout centre is the inner DialogPanel that receives the
		// rows.
		DialogPanel sWrapper = new DialogPanel(Theme.LIGHT_BG_COLOR3);
		JPanel sGroup = new DecoratedPanel();
		sGroup.setLayout(new BorderLayout());
		sGroup.add(sWrapper, BorderLayout.CENTER);
		
		JLabel title = new JLabel(new HTML(lang.get("web.pages.main")).biggerFont().bold().wrap());
		title.setForeground(Theme.TEXT_COLOR);
		sWrapper.addGenericRow(title);
		
		orientation = new JComboBox<String>(new String[] { lang.get("mobile.settings.basic.orient.portrait"), lang.get("mobile.settings.basic.orient.landscape") });
		sWrapper.addDropdown(lang.get("mobile.settings.basic.orient"), orientation, 150);
		// The stored orientation must be 0 or 1; JComboBox rejects other indexes with
		// IllegalArgumentException.
		orientation.setSelectedIndex(Game.getGame().orientation);
		
		appType = new JComboBox<String>(new String[] { lang.get("mobile.settings.basic.apptype.universal"), lang.get("mobile.settings.basic.apptype.tablet"), lang.get("mobile.settings.basic.apptype.phone") });
		sWrapper.addDropdown(lang.get("mobile.settings.basic.apptype"), appType, 150);
		appType.setSelectedIndex(Game.getGame().appType);
		
		framerate = FontPage.createSpinner(60, 0);
		sWrapper.addGenericRow(lang.get("mobile.settings.basic.fps"), FontPage.wrapSpinner(framerate, "fps"));
		// Sets the stored default frame rate on the spinner that save later parses back.
		framerate.setValue(Game.getGame().defaultFramerate);

		sWrapper.addSpacerRow();
		sWrapper.finishBlock();
		
		//High Resolution Assets Section
		title = new JLabel(new HTML(lang.get("mobile.settings.basic.scale")).biggerFont().bold().wrap());
		title.setForeground(Theme.TEXT_COLOR);
		sWrapper.addGenericRow(title);
		
		//Choose scale mode for each platform
		scaleModeIOS = new JComboBox<String>(Game.getScaleModesWebDesktop());
		// Both platforms use separate combos over the same mode array, so the same stored index
		// means the same mode on iOS and Android.
		scaleModeIOS.setSelectedIndex(Game.getGame().scaleModeIOS);
		scaleModeAndroid = new JComboBox<String>(Game.getScaleModesWebDesktop());
		// The stored Android index is applied the same way as the iOS one, against the same mode
		// array.
		scaleModeAndroid.setSelectedIndex(Game.getGame().scaleModeAndroid);
		
		sWrapper.addDropdownIconCombo("iOS", scaleModeIOS, DialogPanel.createDescriptionIconLink("http://www.gamekit.example/help/view/mobile-app-scaling"), 200);
		sWrapper.addDropdownIconCombo("Android", scaleModeAndroid, DialogPanel.createDescriptionIconLink("http://www.gamekit.example/help/view/mobile-app-scaling"), 200);
		sWrapper.addDescriptionNoSpace(lang.get("mobile.settings.basic.scale.i"));
		sWrapper.addSpacerRow();
		sWrapper.finishBlock();
		
		//Choose what scales to include for each platform
		title = new JLabel(new HTML("Scales").biggerFont().bold().wrap());
		title.setForeground(Theme.TEXT_COLOR);
		sWrapper.addGenericRow(title);
		
		//Create checkbox group for each platform under one row
		GamePropertiesDialog.createScaleFields(scaleFieldsIOS, Game.getGame().iOSScales);
		// The check boxes come out of the map in Game.Scale order, so the row lists them in enum
		// order.
		sWrapper.addCheckboxRow("iOS", scaleFieldsIOS.values());
		// createScaleFields fills the Android map from the stored Android scales, the same way the
		// iOS map was filled.
		GamePropertiesDialog.createScaleFields(scaleFieldsAndroid, Game.getGame().androidScales);
		sWrapper.addCheckboxRow("Android", scaleFieldsAndroid.values());
				
		sWrapper.addDescriptionNoSpace("Choose which high-resolution assets you want to use in your game.");
		
		sWrapper.addSpacerRow();
		sWrapper.finishBlock();
		
		
		sWrapper.addFinalRow(new JLabel());
		
		graphicsPage.addGenericRow(sGroup);
		graphicsPage.finishBlock();
		graphicsPage.addFinalRow(new JLabel());
	}
	
	/**
	 * Builds the iOS certificate page: a help button, then three path fields (p12 certificate,
	 * store profile, ad hoc profile) with a choose button each, and a password field between the
	 * first two.
	 */
	private void createCertsPage()
	{
		certsPage = new DialogPanel(Theme.LIGHT_BG_COLOR3);
		certsPage.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		DialogPanel sWrapper = new DialogPanel(Theme.LIGHT_BG_COLOR3);
		JPanel sGroup = new DecoratedPanel();
		sGroup.setLayout(new BorderLayout());
		sGroup.add(sWrapper, BorderLayout.CENTER);
		
		CapsuleButton help = new CapsuleButton();
		help.setText(lang.get("mobile.settings.help"));
		help.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				App.showWebpage("http://www.gamekit.example/help/view/ios-certificates-guide");
			}
		});
		
		sWrapper.addGenericRowNoFillCenter(help);
		sWrapper.finishBlock();
		
		sWrapper.startBlock();
				
		GroupButton button = new GroupButton(JButton.CENTER);
		button.setText(lang.get("globals.choose2"));
		button.disableEtching();
		button.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Stays null when the user cancels, so the field keeps its previous path.
				File file = null;

				// On macOS the native AWT FileDialog is used; everywhere else a Swing JFileChooser
				// is used.
				if(Util.isMacOSX())
				{
					FileDialog fc = new FileDialog(SW.get(), lang.get("globals.choose2"));
					fc.setPreferredSize(new Dimension(800, 600));
					// The dialog is modal, so setVisible(true) returns only after it closes.
					// getFile() then returns null if it was cancelled.
					fc.setVisible(true);
					
					if(fc.getFile() != null)
					{
						// Joins the chosen directory and file name into one File.
						file = new File(fc.getDirectory(), fc.getFile());
					}
				}
				
				else
				{
					JFileChooser fc = new JFileChooser();
					fc.setAcceptAllFileFilterUsed(true);
	
					int returnVal = fc.showDialog(SW.get(), lang.get("globals.choose2"));
	
					// Only an approved choice is taken; a cancelled or failed chooser leaves file
					// null.
					if (returnVal == JFileChooser.APPROVE_OPTION)
					{
						file = fc.getSelectedFile();
					}
				}
				
				if(file != null)
				{
					// certificate is assigned after this listener is created, but the listener
					// reads it only on a click, by which time it is set. The new path reaches the
					// Game when save next runs.
					certificate.setText(file.getAbsolutePath());
				}
			}
		});
		
		certificate = new AutoVerifyField(16, this, "");
		certificate.disableErrorIcon();
		// Shows the stored p12 path; save writes the field back to the same Game field.
		certificate.setText(Game.getGame().p12);
		sWrapper.addExpandableTextFieldButtonCombo(lang.get("mobile.settings.certs.ios"), certificate, button);
		
		JLabel l = new JLabel(HTML.wrap(lang.get("mobile.settings.certs.ios.info")));
		l.setForeground(Theme.TEXT_COLOR.darker());
		sWrapper.addGenericRow("", l);
		
		sWrapper.addGenericRow("", new JLabel(HTML.WRAPPED_BREAK));
		
		password = new AutoVerifyField(0, this, "", true);
		password.disableErrorIcon();
		password.setText(Game.getGame().p12Password);
		sWrapper.addTextField(lang.get("mobile.settings.certs.pass"), password);
		
		l = new JLabel(HTML.wrap(lang.get("mobile.settings.certs.pass.info")));
		l.setForeground(Theme.TEXT_COLOR.darker());
		sWrapper.addGenericRow("", l);
		
		sWrapper.addGenericRow("", new JLabel(HTML.WRAPPED_BREAK));
		
		GroupButton button1 = new GroupButton(JButton.CENTER);
		button1.setText(lang.get("globals.choose2"));
		button1.disableEtching();
		button1.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				File file = null;
				
				if(Util.isMacOSX())
				{
					FileDialog fc = new FileDialog(SW.get(), lang.get("globals.choose2"));
					fc.setPreferredSize(new Dimension(800, 600));
					fc.setVisible(true);
					
					if(fc.getFile() != null)
					{
						file = new File(fc.getDirectory(), fc.getFile());
					}
				}
				
				else
				{
					JFileChooser fc = new JFileChooser();
					fc.setAcceptAllFileFilterUsed(true);
					
					int returnVal = fc.showDialog(SW.get(), lang.get("globals.choose2"));
					
					if (returnVal == JFileChooser.APPROVE_OPTION)
					{
						file = fc.getSelectedFile();
					}
				}
				
				if(file != null)
				{
					// Same chooser flow as the certificate button, writing into the store
					// provisioning profile field.
					provision.setText(file.getAbsolutePath());
				}
			}
		});
		
		provision = new AutoVerifyField(16, this, "");
		provision.disableErrorIcon();
		provision.setText(Game.getGame().mobileProvisionStore);
		
		sWrapper.addExpandableTextFieldButtonCombo(lang.get("mobile.settings.certs.profile"), provision, button1);
		l = new JLabel(HTML.wrap(lang.get("mobile.settings.certs.profile.info")));
		l.setForeground(Theme.TEXT_COLOR.darker());
		sWrapper.addGenericRow("", l);
		
		sWrapper.addGenericRow("", new JLabel(HTML.WRAPPED_BREAK));
		
		GroupButton button2 = new GroupButton(JButton.CENTER);
		button2.setText(lang.get("globals.choose2"));
		button2.disableEtching();
		button2.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				File file = null;
				
				if(Util.isMacOSX())
				{
					FileDialog fc = new FileDialog(SW.get(), lang.get("globals.choose2"));
					fc.setPreferredSize(new Dimension(800, 600));
					fc.setVisible(true);
					
					if(fc.getFile() != null)
					{
						file = new File(fc.getDirectory(), fc.getFile());
					}
				}
				
				else
				{
					JFileChooser fc = new JFileChooser();
					fc.setAcceptAllFileFilterUsed(true);
					
					int returnVal = fc.showDialog(SW.get(), lang.get("globals.choose2"));
					
					if (returnVal == JFileChooser.APPROVE_OPTION)
					{
						file = fc.getSelectedFile();
					}
				}
				
				if(file != null)
				{
					// Same chooser flow, writing into the ad hoc provisioning profile field.
					provisionAdHoc.setText(file.getAbsolutePath());
				}
			}
		});
		
		provisionAdHoc = new AutoVerifyField(16, this, "");
		provisionAdHoc.disableErrorIcon();
		provisionAdHoc.setText(Game.getGame().mobileProvisionAdHoc);
		
		sWrapper.addExpandableTextFieldButtonCombo(lang.get("mobile.settings.certs.adhoc"), provisionAdHoc, button2);
		l = new JLabel(HTML.wrap(lang.get("mobile.settings.certs.adhoc.info")));
		l.setForeground(Theme.TEXT_COLOR.darker());
		sWrapper.addGenericRow("", l);
		
		sWrapper.addGenericRow("", new JLabel(HTML.WRAPPED_BREAK));
		
		sWrapper.finishBlock();
		sWrapper.addFinalRow(new JLabel());
		
		certsPage.addGenericRow(sGroup);
		certsPage.finishBlock();
		certsPage.addFinalRow(new JLabel());
	}
	
	/**
	 * Builds the Android signing page: a row of four keystore buttons (generate, reveal,
	 * fingerprints, delete), then certificate path, alias, password, a Google Play Games toggle
	 * and the Google app ID field.
	 */
	private void createCertsPage2()
	{
		certsPage2 = new DialogPanel(Theme.LIGHT_BG_COLOR3);
		certsPage2.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		DialogPanel sWrapper = new DialogPanel(Theme.LIGHT_BG_COLOR3);
		JPanel sGroup = new DecoratedPanel();
		sGroup.setLayout(new BorderLayout());
		sGroup.add(sWrapper, BorderLayout.CENTER);
		
		CapsuleButton reveal = new CapsuleButton();
		reveal.setText("View Certificate");
		reveal.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The reveal, fingerprint, delete and generate buttons all act on the default
				// keystore location from Locations. They ignore whatever path is typed into
				// androidCertificate.
				String keystoreLocation = Locations.getKeystoreLocation();
				File f = new File(keystoreLocation);
				
				if(f.exists())
				{
					FileHelper.revealInExplorer(f);
				}
				
				else
				{
					MessageDialog.showGenericDialog("Can't locate certificate", "No certificate exists yet.");
				}
			}
		});
		
		CapsuleButton fingerprints = new CapsuleButton();
		fingerprints.setText("View Fingerprints");
		fingerprints.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The release fingerprint is read with the password stored in the Game, not the
				// text currently in androidPassword. An edited password is used only after save
				// has run.
				String releaseFinger = getSHA1Fingerprint(Locations.getKeystoreLocation(), Game.getGame().androidPassword);
				// "android" is the fixed password of the standard Android debug keystore; with no
				// debug keystore there is no location to look in.
				String debugLocation = Locations.getDebugKeystoreLocation();
				String debugFinger = debugLocation == null ? "Not Found" : getSHA1Fingerprint(debugLocation, "android");
				
				new MessageDialogWithTextArea
				(
					"",
					"Certificate SHA1 Fingerprints",
					"",
					"Release: " + releaseFinger + "\nDebug: " + debugFinger
				);
			}
		});
		
		CapsuleButton delete = new CapsuleButton();
		delete.setText("Delete Certificate");
		delete.useRedTheme();
		delete.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The delete button has three outcomes: deleted, delete failed, or nothing at the
				// default path. Each outcome reports the path it concerns. The androidCertificate
				// field keeps its text in every case.
				String keystoreLocation = Locations.getKeystoreLocation();
				File f = new File(keystoreLocation);
				
				if(f.exists())
				{
					if(FileHelper.delete(f))
					{
						MessageDialog.showGenericDialog("", "Certificate has been successfully deleted.");
					}
					
					else
					{
						MessageDialog.showGenericDialog("Can't delete certificate", "Failed to delete certificate: " + f.getAbsolutePath());
					}
				}
				
				else
				{
					MessageDialog.showGenericDialog("Can't delete certificate", "No certificate exists in the default location: " + f.getAbsolutePath());
				}
			}
		});
		
		CapsuleButton help = new CapsuleButton();
		help.setText(lang.get("mobile.settings.android.keystore.title"));
		help.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// keytool comes with a Java JDK, so without one nothing is generated.
				if(!ExternalAppLauncher.checkJavaJDK())
				{
					return;
				}
				
				// The first array holds field labels and the second their hints, paired by
				// position. The name and country fields have empty hints.
				GenericDialog dg = new GenericDialog
				(
					lang.get("mobile.settings.android.keystore.title"),
					new String[]{
						lang.get("mobile.settings.android.keystore.alias"),
						lang.get("mobile.settings.android.keystore.pass"),
						lang.get("mobile.settings.android.keystore.name"),
						lang.get("mobile.settings.android.keystore.company"),
						lang.get("mobile.settings.android.keystore.country"),
					},
					new String[]{
						lang.get("mobile.settings.android.keystore.alias.i"),
						lang.get("mobile.settings.android.keystore.pass.i"),
						"",
						lang.get("mobile.settings.android.keystore.company.i"),
						""
					}
				);
				
				// The result map is keyed by the same localized label strings, which is why the
				// lookups below call lang.get again. A null result ends the handler without doing
				// anything.
				HashMap<String,String> values = dg.getValues();
				
				if(values != null)
				{
					// A complete answer has one entry per label, five in all. Anything less shows
					// the same error that a keytool failure shows.
					if(values.size() < 5)
					{
						MessageDialog.showGenericDialog(
							lang.get("mobile.settings.android.keystore.error1"),
							lang.get("mobile.settings.android.keystore.error2")
						);
						return;
					}
					
					String aliasName = values.get(lang.get("mobile.settings.android.keystore.alias"));
					String pwd = values.get(lang.get("mobile.settings.android.keystore.pass"));
					
					String keystoreLocation = Locations.getKeystoreLocation();
					
					// Builds keytool's distinguished name. The company answer fills both the ou
					// and the o parts; for example, name A, company B and country C give "cn=A,
					// ou=B, o=B, c=C".
					String details = String.format
					(
						"cn=%s, ou=%s, o=%s, c=%s",
						values.get(lang.get("mobile.settings.android.keystore.name")),
						values.get(lang.get("mobile.settings.android.keystore.company")),
						values.get(lang.get("mobile.settings.android.keystore.company")),
						values.get(lang.get("mobile.settings.android.keystore.country"))
					);
					
					// Generates an RSA key pair into the default keystore. The same password
					// protects both the key and the store, which lets getSHA1Fingerprint later
					// open the store with the single androidPassword value. 18250 days of validity
					// is about 50 years.
					String output = Util.runCommand
					(
						true,
						new String[]{
							"keytool",
							"-genkeypair",
							
							"-keyalg",
							"RSA",
							
							"-dname",
							details,
							
							"-alias",
							aliasName,
											
							"-keypass",
							pwd,
							
							"-keystore",
							keystoreLocation,
							
							"-storepass",
							pwd,
							
							"-validity",
							String.valueOf(18250)
						}
					);
					
					// keytool reports a failure, such as an alias already in the keystore, as
					// "keytool error: ..."; nothing is then created or filled in.
					if(output.contains("keytool error"))
					{
						MessageDialog.showGenericDialog(
							lang.get("mobile.settings.android.keystore.error1"),
							lang.get("mobile.settings.android.keystore.error2")
						);
						return;
					}
					
					MessageDialog.showGenericDialog
					(
						lang.get("mobile.settings.android.keystore.success1"),
						lang.get("mobile.settings.android.keystore.success2")
					);

					// On success the keystore is revealed in the file browser, and its path,
					// password and alias are copied into the signing fields. The Game itself is
					// updated only when save next runs.
					FileHelper.revealInExplorer(new File(keystoreLocation));
					
					androidCertificate.setText(keystoreLocation);
					androidPassword.setText(pwd);
					androidAlias.setText(aliasName);
				}
			}
		});
		
		// A null background makes Swing paint this row with its parent's background. The four
		// buttons are separated by 10-pixel struts.
		JPanel buttonPanel = new JPanel();
		buttonPanel.setBackground(null);
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.add(help);
		buttonPanel.add(Box.createHorizontalStrut(10));
		buttonPanel.add(reveal);
		buttonPanel.add(Box.createHorizontalStrut(10));
		buttonPanel.add(fingerprints);
		buttonPanel.add(Box.createHorizontalStrut(10));
		buttonPanel.add(delete);
		
		sWrapper.addGenericRowNoFillCenter(buttonPanel);
		sWrapper.finishBlock();

		sWrapper.startBlock();
		
		GroupButton button = new GroupButton(JButton.CENTER);
		button.setText(lang.get("globals.choose2"));
		button.disableEtching();
		button.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				File file = null;
				
				if(Util.isMacOSX())
				{
					FileDialog fc = new FileDialog(SW.get(), lang.get("globals.choose2"));
					fc.setPreferredSize(new Dimension(800, 600));
					fc.setVisible(true);
					
					if(fc.getFile() != null)
					{
						file = new File(fc.getDirectory(), fc.getFile());
					}
				}
				
				else
				{
					JFileChooser fc = new JFileChooser();
					fc.setAcceptAllFileFilterUsed(true);
					
					int returnVal = fc.showDialog(SW.get(), lang.get("globals.choose2"));
					
					if (returnVal == JFileChooser.APPROVE_OPTION)
					{
						file = fc.getSelectedFile();
					}
				}
				
				if(file != null)
				{
					// The chosen path replaces the text field only; the Game field follows on the
					// next save.
					androidCertificate.setText(file.getAbsolutePath());
				}
			}
		});
		
		androidCertificate = new AutoVerifyField(16, this, "");
		androidCertificate.disableErrorIcon();
		androidCertificate.setText(Game.getGame().androidCert);
		sWrapper.addExpandableTextFieldButtonCombo(lang.get("mobile.settings.android.cert"), androidCertificate, button);
		
		JLabel l = new JLabel(HTML.wrap(lang.get("mobile.settings.android.cert.i")));
		l.setForeground(Theme.TEXT_COLOR.darker());
		sWrapper.addGenericRow("", l);
		
		sWrapper.addGenericRow("", new JLabel(HTML.WRAPPED_BREAK));
		
		androidAlias = new AutoVerifyField(16, this, "");
		androidAlias.disableErrorIcon();
		androidAlias.setText(Game.getGame().androidAlias);
		sWrapper.addTextField(lang.get("mobile.settings.android.alias"), androidAlias);
		
		l = new JLabel(HTML.wrap(lang.get("mobile.settings.android.alias.i")));
		l.setForeground(Theme.TEXT_COLOR.darker());
		sWrapper.addGenericRow("", l);
		
		sWrapper.addGenericRow("", new JLabel(HTML.WRAPPED_BREAK));
		
		// Holds the password that save stores as androidPassword, which the fingerprint button
		// later uses to open the release keystore.
		androidPassword = new AutoVerifyField(0, this, "", true);
		androidPassword.disableErrorIcon();
		androidPassword.setText(Game.getGame().androidPassword);
		sWrapper.addTextField(lang.get("mobile.settings.android.pass"), androidPassword);
		
		l = new JLabel(HTML.wrap(lang.get("mobile.settings.android.pass.i")));
		l.setForeground(Theme.TEXT_COLOR.darker());
		sWrapper.addGenericRow("", l);
		
		sWrapper.addGenericRow("", new JLabel(HTML.WRAPPED_BREAK));
		
		// The initial state comes from the Game; save reads it back into enableGPG.
		enableGPG = new JCheckBox();
		enableGPG.setSelected(Game.getGame().enableGPG);
		sWrapper.addCheckbox("Enable Google Play Games", enableGPG);
		
		googleAppID = new AutoVerifyField(16, this, "");
		googleAppID.disableErrorIcon();
		googleAppID.setText(Game.getGame().googleAppID);
		sWrapper.addTextFieldRestrictedWidth("Google App ID", googleAppID, 300);
		l = new JLabel(HTML.wrap("Google App ID associated with this game"));
		l.setForeground(Theme.TEXT_COLOR.darker());
		sWrapper.addGenericRow("", l);
		
		sWrapper.addGenericRow("", new JLabel(HTML.WRAPPED_BREAK));
		
		sWrapper.finishBlock();
		sWrapper.addFinalRow(new JLabel());
		
		certsPage2.addGenericRow(sGroup);
		certsPage2.finishBlock();
		certsPage2.addFinalRow(new JLabel());
	}
	
	/**
	 * Builds the touch page: auto-rotate, multitouch and back-button check boxes, plus the
	 * accelerometer frame-rate spinner with its hint.
	 */
	private void createTouchPage()
	{
		touchPage = new DialogPanel(Theme.LIGHT_BG_COLOR3);
		touchPage.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		DialogPanel sWrapper = new DialogPanel(Theme.LIGHT_BG_COLOR3);
		JPanel sGroup = new DecoratedPanel();
		sGroup.setLayout(new BorderLayout());
		sGroup.add(sWrapper, BorderLayout.CENTER);
		
		autoRotate = new JCheckBox();
		autoRotate.setSelected(Game.getGame().autoRotate);
		sWrapper.addCheckbox(lang.get("mobile.settings.input.rotate"), autoRotate);
		
		multitouch = new JCheckBox();
		multitouch.setSelected(Game.getGame().multitouch);
		sWrapper.addCheckbox(lang.get("mobile.settings.input.multi"), multitouch);
		
		disableBackButton = new JCheckBox();
		disableBackButton.setSelected(Game.getGame().disableBackButton);
		sWrapper.addCheckbox(lang.get("mobile.settings.input.back"), disableBackButton);
		
		JLabel al = new JLabel(HTML.wrap(lang.get("mobile.settings.input.back2")));
		al.setForeground(Theme.TEXT_COLOR.darker());
		sWrapper.addGenericRow("", al);
		
		// Like the main frame rate, this spinner's value is parsed back as an integer in save.
		accelFramerate = FontPage.createSpinner(60, 0);
		accelFramerate.setValue(Game.getGame().accelFramerate);
		al = new JLabel(HTML.wrap("Set to 0 FPS to increase game performance if the accelerometer is unused."));
		al.setForeground(Theme.TEXT_COLOR.darker());
		sWrapper.addGenericRow("Accelerometer", FontPage.wrapSpinner(accelFramerate, "fps"));
		sWrapper.addGenericRow("", al);
		
		sWrapper.finishBlock();
		touchPage.addGenericRow(sGroup);
		touchPage.finishBlock();
		touchPage.addFinalRow(new JLabel());
	}
	
	/**
	 * Builds the joystick page: two identical image pickers, for the outer and inner thumbstick,
	 * each in its own block.
	 */
	private void createJoystickPage()
	{
		joystickPage = new DialogPanel(Theme.LIGHT_BG_COLOR3);
		joystickPage.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		DialogPanel sWrapper = new DialogPanel(Theme.LIGHT_BG_COLOR3);
		JPanel sGroup = new DecoratedPanel();
		sGroup.setLayout(new BorderLayout());
		sGroup.add(sWrapper, BorderLayout.CENTER);
		
		JPanel iconPanel = new JPanel();
		iconPanel.setOpaque(false);
		iconPanel.setLayout(new BoxLayout(iconPanel, BoxLayout.X_AXIS));
		
		RoundedPanel imgPanel = new RoundedPanel(0);
		imgPanel.setLayout(new BorderLayout());
		
		// The preview background depends on whether Game.getGame() returns a game.
		if(Game.getGame() == null)
		{
			imgPanel.setBackground(Theme.BG_COLOR);
		}
		
		else
		{
			imgPanel.setBackground(Theme.LIGHT_BG_COLOR);
		}
		
		// Width, height and all three size hints are fixed to the same square so the BoxLayout row
		// keeps the frame at 80 by 80.
		Dimension d = new Dimension(IMAGE_SELECTOR_SIZE, IMAGE_SELECTOR_SIZE);
		imgPanel.setPreferredSize(d);
		imgPanel.setMinimumSize(d);
		imgPanel.setMaximumSize(d);
		
		JLabel imageLabel = new JLabel();
		imageLabel.setHorizontalAlignment(JLabel.CENTER);
		imageLabel.setVerticalAlignment(JLabel.CENTER);
		imageLabel.setHorizontalTextPosition(JLabel.CENTER);
		imageLabel.setVerticalTextPosition(JLabel.BOTTOM);
		imageLabel.setForeground(Theme.TEXT_COLOR);
		imgPanel.add(imageLabel, BorderLayout.CENTER);
		
		GroupButton button = new GroupButton(JButton.CENTER);
		button.disableEtching();
		// The action owns the preview label and later reports the chosen image through getLogo,
		// which save stores as outerThumbstick.
		outerThumbstick = new GameLogoAction(imageLabel, IMAGE_SELECTOR_SIZE_SMALL, IMAGE_SELECTOR_SIZE_SMALL);
		button.setAction(outerThumbstick);
				
		iconPanel.add(imgPanel);    
		iconPanel.add(Box.createHorizontalStrut(10));
		iconPanel.add(button);  
		
		sWrapper.addGenericRow(lang.get("mobile.settings.input.joystick.outer"), iconPanel);
		
		// The game folder path is joined by plain string concatenation, so it must already end
		// with a separator. The preview comes from ImageUtil.imageFromCacheOrFile, given the
		// stored image and this file.
		File file = new File(Locations.getCurrentGameLocation() + "outer-joystick@4x.png");
		outerThumbstick.refresh(ImageUtil.imageFromCacheOrFile(Game.getGame().outerThumbstick, file));
		
		//The atlas holds a copy of this image, so it must be marked dirty when the image is replaced.
		button.addActionListener(new ActionListener()
		{
			// This runs on every click of the pick button, whether or not a new image is chosen.
			// Only the first atlas in the game's list is marked.
			public void actionPerformed(ActionEvent e)
			{
				((Atlas) Game.getGame().getAtlases().get(0)).markAsDirty();
			}
		});
		
		JLabel l = new JLabel(HTML.wrap(lang.get("mobile.settings.input.joystick.outer.i")));
		l.setForeground(Theme.TEXT_COLOR.darker());
		sWrapper.addGenericRow("", l);
		
		sWrapper.finishBlock();
		
		JPanel iconPanel1 = new JPanel();
		iconPanel1.setOpaque(false);
		iconPanel1.setLayout(new BoxLayout(iconPanel1, BoxLayout.X_AXIS));
		
		RoundedPanel imgPanel1 = new RoundedPanel(0);
		imgPanel1.setLayout(new BorderLayout());
		
		if(Game.getGame() == null)
		{
			imgPanel1.setBackground(Theme.BG_COLOR);
		}
		
		else
		{
			imgPanel1.setBackground(Theme.LIGHT_BG_COLOR);
		}
		
		Dimension d1 = new Dimension(IMAGE_SELECTOR_SIZE, IMAGE_SELECTOR_SIZE);
		imgPanel1.setPreferredSize(d1);
		imgPanel1.setMinimumSize(d1);
		imgPanel1.setMaximumSize(d1);
		
		JLabel imageLabel1 = new JLabel();
		imageLabel1.setHorizontalAlignment(JLabel.CENTER);
		imageLabel1.setVerticalAlignment(JLabel.CENTER);
		imageLabel1.setHorizontalTextPosition(JLabel.CENTER);
		imageLabel1.setVerticalTextPosition(JLabel.BOTTOM);
		imageLabel1.setForeground(Theme.TEXT_COLOR);
		imgPanel1.add(imageLabel1, BorderLayout.CENTER);
		
		GroupButton button1 = new GroupButton(JButton.CENTER);
		button1.disableEtching();
		// Same setup as the outer picker; save stores this action's logo as innerThumbstick.
		innerThumbstick = new GameLogoAction(imageLabel1, IMAGE_SELECTOR_SIZE_SMALL, IMAGE_SELECTOR_SIZE_SMALL);
		button1.setAction(innerThumbstick);
				
		iconPanel1.add(imgPanel1);    
		iconPanel1.add(Box.createHorizontalStrut(10));
		iconPanel1.add(button1);  
		
		sWrapper.addGenericRow(lang.get("mobile.settings.input.joystick.inner"), iconPanel1);
		
		File file1 = new File(Locations.getCurrentGameLocation() + "inner-joystick@4x.png");
		// Same lookup as the outer thumbstick, with the inner image file name.
		innerThumbstick.refresh(ImageUtil.imageFromCacheOrFile(Game.getGame().innerThumbstick, file1));
		
		button1.addActionListener(new ActionListener()
		{
			// Like the outer picker, this marks the first atlas dirty on every click.
			public void actionPerformed(ActionEvent e)
			{
				((Atlas) Game.getGame().getAtlases().get(0)).markAsDirty();
			}
		});
		
		l = new JLabel(HTML.wrap(lang.get("mobile.settings.input.joystick.inner.i")));
		l.setForeground(Theme.TEXT_COLOR.darker());
		sWrapper.addGenericRow("", l);
		
		sWrapper.finishBlock();
		
		joystickPage.addGenericRow(sGroup);
		joystickPage.finishBlock();
		joystickPage.addFinalRow(new JLabel());
	}
	
	/**
	 * Builds the splash page with three image pickers (splash, splash5 and iPad splash). In
	 * education mode the pick buttons are left out and the previews load fixed files from the
	 * bundled data folder instead of the game folder.
	 */
	private void createLogoPage()
	{
		logoPage = new DialogPanel(Theme.LIGHT_BG_COLOR3);
		logoPage.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
				
		DialogPanel sWrapper = new DialogPanel(Theme.LIGHT_BG_COLOR3);
		JPanel sGroup = new DecoratedPanel();
		sGroup.setLayout(new BorderLayout());
		sGroup.add(sWrapper, BorderLayout.CENTER);
		
		glossy = new JCheckBox();
		// The initial state comes from the Game; save reads it back as useGlossyIcon.
		glossy.setSelected(Game.getGame().useGlossyIcon);
		
		JPanel iconPanel = new JPanel();
		iconPanel.setOpaque(false);
		iconPanel.setLayout(new BoxLayout(iconPanel, BoxLayout.X_AXIS));
		
		RoundedPanel imgPanel = new RoundedPanel(0);
		imgPanel.setLayout(new BorderLayout());
		imgPanel.setBackground(Theme.LIGHT_BG_COLOR);
		Dimension d = new Dimension(IMAGE_SELECTOR_SIZE, IMAGE_SELECTOR_SIZE);
		imgPanel.setPreferredSize(d);
		imgPanel.setMinimumSize(d);
		imgPanel.setMaximumSize(d);
		
		JLabel imageLabel = new JLabel();
		imageLabel.setHorizontalAlignment(JLabel.CENTER);
		imageLabel.setVerticalAlignment(JLabel.CENTER);
		imageLabel.setHorizontalTextPosition(JLabel.CENTER);
		imageLabel.setVerticalTextPosition(JLabel.BOTTOM);
		imageLabel.setForeground(Theme.TEXT_COLOR);
		imgPanel.add(imageLabel, BorderLayout.CENTER);
		
		GroupButton button = new GroupButton(JButton.CENTER);
		button.disableEtching();
		// The action still exists in education mode; only its button is hidden, so save still
		// reads a logo from it.
		splash = new GameLogoAction(imageLabel, IMAGE_SELECTOR_SIZE_SMALL, IMAGE_SELECTOR_SIZE_SMALL);
		button.setAction(splash);
				
		iconPanel.add(imgPanel);    
		iconPanel.add(Box.createHorizontalStrut(10));
		
		// Hiding the button is the only thing that prevents a new image from being picked in
		// education mode.
		if(!Session.instance().isEducationMode())
		{
			iconPanel.add(button);  
		}
		
		sWrapper.addGenericRow(lang.get("mobile.settings.splash1"), iconPanel);
		
		File file = new File(Locations.getCurrentGameLocation() + "ios-splash.png");
		
		// Replaces the game-folder path chosen just above, so the education preview never depends
		// on the game's own files.
		if(Session.instance().isEducationMode())
		{
			file = new File("data/edu/media/iphone-splash.png");
		}
		
		splash.refresh(ImageUtil.imageFromCacheOrFile(Game.getGame().getSplash(), file));
		
		// The two numbers fill the placeholders of the shared hint text; the other two pickers
		// pass 1242 and 2208, and 1536 and 2048.
		JLabel l = new JLabel(HTML.wrap(lang.get("mobile.settings.splash.i", new String[]{"640", "960"})));
		l.setForeground(Theme.TEXT_COLOR.darker());
		sWrapper.addGenericRow("", l);
		
		JPanel iconPanel1 = new JPanel();
		iconPanel1.setOpaque(false);
		iconPanel1.setLayout(new BoxLayout(iconPanel1, BoxLayout.X_AXIS));
		
		RoundedPanel imgPanel1 = new RoundedPanel(0);
		imgPanel1.setLayout(new BorderLayout());
		imgPanel1.setBackground(Theme.LIGHT_BG_COLOR);
		Dimension d1 = new Dimension(IMAGE_SELECTOR_SIZE, IMAGE_SELECTOR_SIZE);
		imgPanel1.setPreferredSize(d1);
		imgPanel1.setMinimumSize(d1);
		imgPanel1.setMaximumSize(d1);
		
		JLabel imageLabel1 = new JLabel();
		imageLabel1.setHorizontalAlignment(JLabel.CENTER);
		imageLabel1.setVerticalAlignment(JLabel.CENTER);
		imageLabel1.setHorizontalTextPosition(JLabel.CENTER);
		imageLabel1.setVerticalTextPosition(JLabel.BOTTOM);
		imageLabel1.setForeground(Theme.TEXT_COLOR);
		imgPanel1.add(imageLabel1, BorderLayout.CENTER);
		
		GroupButton button1 = new GroupButton(JButton.CENTER);
		button1.disableEtching();
		splash5 = new GameLogoAction(imageLabel1, IMAGE_SELECTOR_SIZE_SMALL, IMAGE_SELECTOR_SIZE_SMALL);
		button1.setAction(splash5);
				
		iconPanel1.add(imgPanel1);    
		iconPanel1.add(Box.createHorizontalStrut(10));
		
		if(!Session.instance().isEducationMode())
		{		
			iconPanel1.add(button1); 
		}
		
		sWrapper.addGenericRow(lang.get("mobile.settings.splash2"), iconPanel1);
		
		File file1 = new File(Locations.getCurrentGameLocation() + "ios-splash5.png");
		
		if(Session.instance().isEducationMode())
		{
			file1 = new File("data/edu/media/iphone-splash5.png");
		}
		
		// Loaded through the same cache-or-file lookup as the first splash, using the second
		// splash file.
		splash5.refresh(ImageUtil.imageFromCacheOrFile(Game.getGame().getSplash5(), file1));
		
		JLabel l1 = new JLabel(HTML.wrap(lang.get("mobile.settings.splash.i", new String[]{"1242", "2208"})));
		l1.setForeground(Theme.TEXT_COLOR.darker());
		sWrapper.addGenericRow("", l1);
		
		JPanel iconPanel2 = new JPanel();
		iconPanel2.setOpaque(false);
		iconPanel2.setLayout(new BoxLayout(iconPanel2, BoxLayout.X_AXIS));
		
		RoundedPanel imgPanel2 = new RoundedPanel(0);
		imgPanel2.setLayout(new BorderLayout());
		imgPanel2.setBackground(Theme.LIGHT_BG_COLOR);
		Dimension d2 = new Dimension(IMAGE_SELECTOR_SIZE, IMAGE_SELECTOR_SIZE);
		imgPanel2.setPreferredSize(d2);
		imgPanel2.setMinimumSize(d2);
		imgPanel2.setMaximumSize(d2);
		
		JLabel imageLabel2 = new JLabel();
		imageLabel2.setHorizontalAlignment(JLabel.CENTER);
		imageLabel2.setVerticalAlignment(JLabel.CENTER);
		imageLabel2.setHorizontalTextPosition(JLabel.CENTER);
		imageLabel2.setVerticalTextPosition(JLabel.BOTTOM);
		imageLabel2.setForeground(Theme.TEXT_COLOR);
		imgPanel2.add(imageLabel2, BorderLayout.CENTER);
		
		GroupButton button2 = new GroupButton(JButton.CENTER);
		button2.disableEtching();
		splashIpad = new GameLogoAction(imageLabel2, IMAGE_SELECTOR_SIZE_SMALL, IMAGE_SELECTOR_SIZE_SMALL);
		button2.setAction(splashIpad);
				
		iconPanel2.add(imgPanel2);    
		iconPanel2.add(Box.createHorizontalStrut(10));
		
		if(!Session.instance().isEducationMode())
		{
			iconPanel2.add(button2);  
		}
		
		sWrapper.addGenericRow(lang.get("mobile.settings.splash3"), iconPanel2);
		
		File file2 = new File(Locations.getCurrentGameLocation() + "ipad-splash.png");
		
		if(Session.instance().isEducationMode())
		{
			file2 = new File("data/edu/media/ipad-splash.png");
		}
		
		// Loaded through the same cache-or-file lookup, using the iPad splash file.
		splashIpad.refresh(ImageUtil.imageFromCacheOrFile(Game.getGame().getSplashIpad(), file2));
		
		JLabel l2 = new JLabel(HTML.wrap(lang.get("mobile.settings.splash.i", new String[]{"1536", "2048"})));
		l2.setForeground(Theme.TEXT_COLOR.darker());
		sWrapper.addGenericRow("", l2);
		
		JLabel l3 = new JLabel(HTML.wrap(lang.get("mobile.settings.splash.i2")));
		l3.setForeground(Theme.TEXT_COLOR.darker());
		// The general hint goes into a block of its own after the three pickers, rather than under
		// the last one.
		sWrapper.finishBlock();
		sWrapper.startBlock();
		sWrapper.addGenericRow("", l3);
		
		sWrapper.finishBlock();
		
		logoPage.addGenericRow(sGroup);
		logoPage.finishBlock();
		logoPage.addFinalRow(new JLabel());
	}
	
	/**
	 * Builds the main page: app name, bundle ID, version string and the two integer version codes.
	 * Empty or non-positive stored values are replaced by defaults in the Game itself before they
	 * are shown.
	 */
	private void createMainPage()
	{
		mainPage = new DialogPanel(Theme.LIGHT_BG_COLOR3);
		mainPage.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		DialogPanel sWrapper = new DialogPanel(Theme.LIGHT_BG_COLOR3);
		JPanel sGroup = new DecoratedPanel();
		sGroup.setLayout(new BorderLayout());
		sGroup.add(sWrapper, BorderLayout.CENTER);
		
		// Unlike the other fields, bundleID keeps its error icon. It is the only field that
		// verifyText actually checks.
		bundleID = new AutoVerifyField(16, this, "");
		
		appName = new AutoVerifyField(16, this, "");
		appName.disableErrorIcon();
		
		// The default is written into the Game rather than only into the field, so it persists
		// even if no widget changes. Calling isEmpty requires appName to be non-null.
		if(Game.getGame().appName.isEmpty())
		{
			Game.getGame().appName = "My Game";
		}
		
		appName.setText(Game.getGame().appName);
		sWrapper.addTextFieldRestrictedWidth(lang.get("mobile.settings.basic.name"), appName, 300);
		
		JLabel l = new JLabel(HTML.wrap(lang.get("mobile.settings.basic.name.i")));
		l.setForeground(Theme.TEXT_COLOR.darker());
		sWrapper.addGenericRow("", l);
		
		sWrapper.addGenericRow("", new JLabel(HTML.WRAPPED_BREAK));
		
		// The same default-filling rule applies to the bundle ID, with a placeholder
		// reverse-domain identifier.
		if(Game.getGame().bundleID.isEmpty())
		{
			Game.getGame().bundleID = "com.yourname.gamename";
		}
		
		bundleID.setText(Game.getGame().bundleID);
		sWrapper.addTextFieldRestrictedWidth(lang.get("mobile.settings.basic.id"), bundleID, 300);
		
		l = new JLabel(HTML.wrap(lang.get("mobile.settings.basic.id.i")));
		l.setForeground(Theme.TEXT_COLOR.darker());
		sWrapper.addGenericRow("", l);
		
		sWrapper.addGenericRow("", new JLabel(HTML.WRAPPED_BREAK));
		
		bundleVersion = new AutoVerifyField(16, this, "");
		bundleVersion.disableErrorIcon();
		
		// An empty version string becomes "1.0" in the Game.
		if(Game.getGame().bundleVersion.isEmpty())
		{
			Game.getGame().bundleVersion = "1.0";
		}
		
		bundleVersion.setText(Game.getGame().bundleVersion);
		sWrapper.addTextFieldRestrictedWidth(lang.get("mobile.settings.basic.version"), bundleVersion, 300);
		
		l = new JLabel(HTML.wrap(lang.get("mobile.settings.basic.version.i")));
		l.setForeground(Theme.TEXT_COLOR.darker());
		sWrapper.addGenericRow("", l);
		
		sWrapper.addGenericRow("", new JLabel(HTML.WRAPPED_BREAK));
		
		internalVersionIOS = FontPage.createSpinner(Integer.MAX_VALUE, 0);
		
		// A stored 0 or negative value becomes 1, so the spinner never starts below 1 even though
		// its other bound is 0.
		if(Game.getGame().internalVersionIOS <= 0)
		{
			Game.getGame().internalVersionIOS = 1;
		}
		
		internalVersionIOS.setValue(Game.getGame().internalVersionIOS);
		sWrapper.addGenericRow(lang.get("mobile.settings.basic.versioncode2"), FontPage.wrapSpinner(internalVersionIOS, ""));
		
		l = new JLabel(HTML.wrap(lang.get("mobile.settings.basic.versioncode2.i")));
		l.setForeground(Theme.TEXT_COLOR.darker());
		sWrapper.addGenericRow("", l);
		
		sWrapper.addGenericRow("", new JLabel(HTML.WRAPPED_BREAK));
		
		internalVersion = FontPage.createSpinner(Integer.MAX_VALUE, 0);
		
		// Same normalisation for the second version code.
		if(Game.getGame().internalVersion <= 0)
		{
			Game.getGame().internalVersion = 1;
		}
		
		internalVersion.setValue(Game.getGame().internalVersion);
		sWrapper.addGenericRow(lang.get("mobile.settings.basic.versioncode"), FontPage.wrapSpinner(internalVersion, ""));
		
		l = new JLabel(HTML.wrap(lang.get("mobile.settings.basic.versioncode.i")));
		l.setForeground(Theme.TEXT_COLOR.darker());
		sWrapper.addGenericRow("", l);
		
		sWrapper.addGenericRow("", new JLabel(HTML.WRAPPED_BREAK));
		
		RoundedPanel imgPanel = new RoundedPanel(0);
		imgPanel.setLayout(new BorderLayout());
		imgPanel.setBackground(Theme.LIGHT_BG_COLOR);
		Dimension d = new Dimension(120, 90);
		imgPanel.setPreferredSize(d);
		imgPanel.setMinimumSize(d);
		imgPanel.setMaximumSize(d);
		
		JLabel imageLabel = new JLabel();
		imageLabel.setHorizontalAlignment(JLabel.CENTER);
		imageLabel.setVerticalAlignment(JLabel.CENTER);
		imageLabel.setHorizontalTextPosition(JLabel.CENTER);
		imageLabel.setVerticalTextPosition(JLabel.BOTTOM);
		imageLabel.setForeground(Theme.TEXT_COLOR);
		imgPanel.add(imageLabel, BorderLayout.CENTER);
				
		sWrapper.finishBlock();
		
		mainPage.addGenericRow(sGroup);
		mainPage.finishBlock();
		mainPage.addFinalRow(new JLabel());
	}
	
	/**
	 * Builds the monetisation page: a titled header with an icon, the ad position combo, the ad
	 * key field, the purchases toggle, the Android public key field and a help button. The ads
	 * check box and products text area are also filled here, and save reads them.
	 */
	private void createMoneyPage()
	{
		moneyPage = new DialogPanel(Theme.LIGHT_BG_COLOR3);
		moneyPage.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		DialogPanel sWrapper = new DialogPanel(Theme.LIGHT_BG_COLOR3);
		JPanel sGroup = new DecoratedPanel();
		sGroup.setLayout(new BorderLayout());
		sGroup.add(sWrapper, BorderLayout.CENTER);
		
		JLabel sTitle = new JLabel(new HTML(lang.get("mobile.settings.money.title")).biggerFont().bold().wrap());
		sTitle.setHorizontalTextPosition(JLabel.LEFT);
		sTitle.setIconTextGap(6);
		sTitle.setIcon(Loader.loadIcon("res/global/pro-orange.png"));
		sTitle.setForeground(Theme.TEXT_COLOR);
		sWrapper.addGenericRow(sTitle);
		
		sWrapper.finishBlock();
		
		adsPosition = new JComboBox<String>(new String[] { lang.get("globals.bottom"), lang.get("globals.top") });
		sWrapper.addDropdown(lang.get("mobile.settings.money.ads"), adsPosition, 200);
		sWrapper.addDescriptionRow(lang.get("mobile.settings.money.ads.i"));
		// The stored index must be 0 (bottom) or 1 (top), matching the order of the array above.
		adsPosition.setSelectedIndex(Game.getGame().adsPosition);
		
		whirl = new AutoVerifyField(16, this, "");
		whirl.disableErrorIcon();
		whirl.setText(Game.getGame().whirlKey);
		sWrapper.addTextFieldRestrictedWidth(lang.get("mobile.settings.money.whirl"), whirl, 300);
		
		JLabel l = new JLabel(HTML.wrap(lang.get("mobile.settings.money.whirl.i")));
		l.setForeground(Theme.TEXT_COLOR.darker());
		sWrapper.addGenericRow("", l);
		
		sWrapper.addGenericRow("", new JLabel(HTML.WRAPPED_BREAK));
		
		purchases = new JCheckBox();
		purchases.setSelected(Game.getGame().enablePurchases);
		sWrapper.addCheckbox("Enable Purchases", purchases);
		
		l = new JLabel(HTML.wrap("Android-only. Defaults to off because Google blocks apps with purchases from some countries."));
		l.setForeground(Theme.TEXT_COLOR.darker());
		sWrapper.addGenericRow("", l);
		
		sWrapper.addGenericRow("", new JLabel(HTML.WRAPPED_BREAK));
		
		androidPublicKey = new AutoVerifyField(16, this, "");
		androidPublicKey.disableErrorIcon();
		androidPublicKey.setText(Game.getGame().androidPublicKey);
		sWrapper.addTextField(lang.get("mobile.settings.money.android"), androidPublicKey);
		
		l = new JLabel(HTML.wrap(lang.get("mobile.settings.money.android.i")));
		l.setForeground(Theme.TEXT_COLOR.darker());
		sWrapper.addGenericRow("", l);
		
		sWrapper.addGenericRow("", new JLabel(HTML.WRAPPED_BREAK));
		
		ads = new JCheckBox();
		// The initial state comes from the Game; save reads it back as showAds.
		ads.setSelected(Game.getGame().showAds);
		
		products = new JTextArea(10, 5);
		products.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		// save stores the area's full text back as products.
		products.setText(Game.getGame().products);
		products.setLineWrap(true);
		products.setWrapStyleWord(true);
		
		JScrollPane scroll = UI.createScrollPane(products);
		scroll.setMinimumSize(new Dimension(100, 100));
		
		GroupButton docButton = new GroupButton(JButton.CENTER);
		docButton.disableEtching();
		docButton.setText(lang.get("mobile.settings.money.help"));
		docButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				App.showWebpage("http://www.gamekit.example/help/view/in-app-purchases/");
			}
		});
		
		sWrapper.addGenericRow("", docButton);
		sWrapper.addGenericRow("", new JLabel(HTML.WRAPPED_BREAK));
		
		sWrapper.finishBlock();
		
		moneyPage.addGenericRow(sGroup);
		moneyPage.finishBlock();
		moneyPage.addFinalRow(new JLabel());
	}
	
	/**
	 * Builds the version page. iOS device and simulator lists are built from the SDK folders found
	 * on disk, a fixed set of device versions is added, then both Android combos are created over
	 * ANDROID_VERSIONS.
	 */
	private void createVersionPage()
	{
		versionPage = new DialogPanel(Theme.LIGHT_BG_COLOR3);
		versionPage.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		DialogPanel sWrapper = new DialogPanel(Theme.LIGHT_BG_COLOR3);
		JPanel sGroup = new DecoratedPanel();
		sGroup.setLayout(new BorderLayout());
		sGroup.add(sWrapper, BorderLayout.CENTER);
		
		ArrayList<String> deviceVersions = new ArrayList<String>();
		ArrayList<String> simulatorVersions = new ArrayList<String>();
		
		// SDK folders are scanned only on macOS 10.6 or newer with a developer folder found.
		// Otherwise both lists get the single entry "4.3".
		if(Util.isMacOSXSnowLeopardOrNewer() && ExternalAppLauncher.getAppleDevFolder() != null)
		{
			// The subfolder is appended to the developer folder by plain concatenation, so that
			// path must end with a separator.
			File f = new File(ExternalAppLauncher.getAppleDevFolder() + "iPhoneOS.platform/Developer/SDKs/");
			for(File s : FileHelper.listDirs(f))
			{
				String dirName = s.getName();
				
				// Skips the unversioned "iPhoneOS.sdk" and any folder without the prefix or
				// without "sdk"; for example, "iPhoneOS7.1.sdk" passes.
				if (dirName.equals("iPhoneOS.sdk") || (!dirName.startsWith("iPhoneOS") || !dirName.contains("sdk")))
				{
					continue;
				}
				
				// Worked example: "iPhoneOS7.1.sdk" becomes "7.1.sdk" here. Keeping the first two
				// parts below then leaves "7.1", which also drops the ".sdk" suffix.
				String version = dirName.substring("iPhoneOS".length());
				
				//Let's always simplify "x.y.z" down to "x.y"
				if(version.length() > 3)
				{
					// simplifyVersion keeps the first two dotted parts; see the worked example
					// above.
					version = simplifyVersion(version);
				}
				
				deviceVersions.add(version);
			}
			
			// Reverses the order in which FileHelper.listDirs returned the folders, so the last
			// folder listed becomes the combo's first entry.
			Collections.reverse(deviceVersions);
			
			f = new File(ExternalAppLauncher.getAppleDevFolder() + "iPhoneSimulator.platform/Developer/SDKs/");
			
			Collection<File> list = FileHelper.listDirs(f);
			log.debug("Found the following simulator versions: " + list);
			
			// The simulator list is built in two passes. The first finds the highest leading
			// number, starting from 3. The second keeps only versions whose leading number reaches
			// that maximum. For example, with SDKs 6.1 and 7.0, maxSeries becomes 7 and only 7.0
			// is offered. If every SDK is series 2 or lower, none is kept.
			int maxSeries = 3;
			
			// First pass: only the highest leading number is computed here; nothing is added to
			// the list.
			for(File dir : list)
			{
				String dirName = dir.getName();
				
				if (dirName.equals("iPhoneSimulator.sdk") || (!dirName.startsWith("iPhoneSimulator") || !dirName.contains("sdk")))
				{
					continue;
				}
				
				String version = dirName.substring("iPhoneSimulator".length());
								
				try
				{
					// Only the part before the first dot is parsed, so "7.0" counts as series 7. A
					// non-numeric leading part is logged and the entry is skipped, and it does not
					// affect maxSeries.
					int series = Integer.parseInt(version.split("\\.")[0]);
					maxSeries = Math.max(maxSeries, series);
				}
				
				catch(NumberFormatException e)
				{
					log.warn("Could not parse the version number of one of your iPhoneSimulator SDK: " + dirName);
				}
			}
			
			// Second pass, with the same name filter. For example, with maxSeries 7,
			// "iPhoneSimulator6.1.sdk" becomes "6.1", series 6, and is dropped.
			for(File dir : list)
			{
				String dirName = dir.getName();
				
				if (dirName.equals("iPhoneSimulator.sdk") || (!dirName.startsWith("iPhoneSimulator") || !dirName.contains("sdk")))
				{
					continue;
				}
				
				String version = dirName.substring("iPhoneSimulator".length());
				
				//Let's always simplify "x.y.z" down to "x.y"
				if(version.length() > 3)
				{
					version = simplifyVersion(version);
				}
				
				try
				{
					// The version has already been simplified, so "7.0.sdk" is parsed as "7.0",
					// series 7.
					int series = Integer.parseInt(version.split("\\.")[0]);
					
					if(series >= maxSeries)
					{
						simulatorVersions.add(version);
					}
				}
				
				catch(NumberFormatException e)
				{
					log.warn("Could not parse the version number of one of your iPhoneSimulator SDK: " + dirName);
				}
			}
			
			// Reversed for the same reason as the device list.
			Collections.reverse(simulatorVersions);
		}
		
		else
		{
			// Without a scan, both combos offer only this one version.
			deviceVersions.add("4.3");
			simulatorVersions.add("4.3");
		}
		
		//Always offer these device versions
		if(!deviceVersions.contains("8.0"))
		{
			// These checks compare exact strings, so an SDK found on disk as "7.1" is not listed
			// twice. Missing fixed versions are appended after the scanned ones, in the order of
			// the checks.
			deviceVersions.add("8.0");
		}
		
		if(!deviceVersions.contains("7.1"))
		{
			deviceVersions.add("7.1");
		}
		
		if(!deviceVersions.contains("7.0"))
		{
			deviceVersions.add("7.0");
		}
		
		if(!deviceVersions.contains("6.1"))
		{
			deviceVersions.add("6.1");
		}
		
		if(!deviceVersions.contains("6.0"))
		{
			deviceVersions.add("6.0");
		}
		
		if(!deviceVersions.contains("5.1.1"))
		{
			// Unlike the simplified scanned entries, this fixed version keeps three dotted parts.
			deviceVersions.add("5.1.1");
		}
		
		deviceVersion = new JComboBox<String>(deviceVersions.toArray(new String[deviceVersions.size()]));
		sWrapper.addDropdown(lang.get("mobile.settings.version.ios"), deviceVersion, 150);
		// On a non-editable JComboBox, an item that is not in the list leaves the first entry
		// selected. save then stores that first entry as deviceOS.
		deviceVersion.setSelectedItem(Game.getGame().deviceOS);
		
		simulatorVersion = new JComboBox<String>(simulatorVersions.toArray(new String[simulatorVersions.size()]));
		sWrapper.addDropdown(lang.get("mobile.settings.version.sim"), simulatorVersion, 150);
		// The simulator list can be empty, for example if no SDK reaches maxSeries.
		// getSelectedItem then returns null, and save keeps the old simulatorOS.
		simulatorVersion.setSelectedItem(Game.getGame().simulatorOS);
		
		androidMinVersion = new JComboBox<String>(ANDROID_VERSIONS);
		sWrapper.addDropdown(lang.get("mobile.settings.version.android.min"), androidMinVersion, 250);
		// Both Android combos restore their stored positions in ANDROID_VERSIONS.
		androidMinVersion.setSelectedIndex(Game.getGame().androidMinVersion);
		
		androidTargetVersion = new JComboBox<String>(ANDROID_VERSIONS);
		sWrapper.addDropdown(lang.get("mobile.settings.version.android.target"), androidTargetVersion, 250);
		androidTargetVersion.setSelectedIndex(Game.getGame().androidTargetVersion);
		
		sWrapper.finishBlock();
		
		versionPage.addGenericRow(sGroup);
		versionPage.finishBlock();
		versionPage.addFinalRow(new JLabel());
	}
	
	/**
	 * Keeps only the first two dot-separated parts when there are more than two. "7.1.sdk" gives
	 * "7.1" and "8.1.2" gives "8.1", while two-part inputs such as "7.1" or "7.sdk" come back
	 * unchanged.
	 */
	private static String simplifyVersion(String version)
	{
		String[] parts = version.split("\\.");
		
		if(parts.length > 2)
		{
			return parts[0] + "." + parts[1];
		}
		
		return version;
	}
	
	/**
	 * Builds the right-hand editor: the toolbar on top and the empty viewport below. It assigns
	 * viewport, so it must run before any switchTo call.
	 */
	public JPanel createEditPanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBackground(Theme.LIGHT_BG_COLOR);
		// The compound border pairs an empty inner spacing of zero with a one-pixel line on the
		// right edge only.
		panel.setBorder
		(
			BorderFactory.createCompoundBorder
			(
				BorderFactory.createEmptyBorder(0, 0, 0, 0),
				BorderFactory.createMatteBorder(0, 0, 0, 1, Theme.BORDER_COLOR)
			)
		);
		// Only the width of 450 matters here; the height of 1 is overridden by the layout that
		// places this panel.
		panel.setPreferredSize(new Dimension(450, 1));
		panel.add(createToolbar(), BorderLayout.NORTH);
		
		viewport = new JPanel();
		viewport.setLayout(new BorderLayout());
		panel.add(viewport, BorderLayout.CENTER);
		
		return panel;
	}
		
	/**
	 * Adds one toggle button per page to a ButtonGroup, so only one stays selected. Glue on both
	 * ends centres the row. Linux gets a 2-pixel strut instead of 8.
	 */
	public JPanel createToolbar()
	{
		PaintPanel buttonPanel = UI.createLightButtonPanel1();
		ButtonGroup group = new ButtonGroup();
		buttonPanel.add(Box.createHorizontalGlue());
		
		int strut = 8;
		
		if(Util.isLinux())
		{
			strut = 2;
		}
		
		// Pre-selected because the constructor shows the main page first.
		JToggleButton b = UI.addMacPreferencesButton("loader.cat.main", buttonPanel, group, strut, this);
		b.setSelected(true);
		
		UI.addMacPreferencesButton("general.pages.screen", buttonPanel, group, strut, this);
		UI.addMacPreferencesButton("mobile.pages.logo", buttonPanel, group, strut, this);
		UI.addMacPreferencesButton("mobile.pages.touch", buttonPanel, group, strut, this);
		UI.addMacPreferencesButton("mobile.pages.joystick", buttonPanel, group, strut, this);
		UI.addMacPreferencesButton("mobile.pages.version", buttonPanel, group, strut, this);
		
		// In education mode the monetisation button is left out. The page is still built, but the
		// toolbar gives no way to reach it.
		if(!Session.instance().isEducationMode())
		{
			UI.addMacPreferencesButton("mobile.pages.money", buttonPanel, group, strut, this);
		}
		
		UI.addMacPreferencesButton("mobile.pages.certs", buttonPanel, group, strut, this);
		UI.addMacPreferencesButton("mobile.pages.certs2", buttonPanel, group, strut, this);
		
		buttonPanel.add(Box.createHorizontalGlue());
		
		return buttonPanel;
	}

	/**
	 * Matches the clicked button's action command against the localized label of each page key. If
	 * two keys localized to the same text, the first branch would win. An unknown command changes
	 * nothing.
	 */
	@Override
	public void actionPerformed(ActionEvent e) 
	{		
		String msg = e.getActionCommand();
		
		if(msg.equals(lang.get("loader.cat.main")))
		{
			switchToMain();
		}
		
		else if(msg.equals(lang.get("general.pages.screen")))
		{
			switchToGraphics();
		}
		
		else if(msg.equals(lang.get("mobile.pages.version")))
		{
			switchToVersion();
		}
		
		else if(msg.equals(lang.get("mobile.pages.logo")))
		{
			switchToSplash();
		}
		
		else if(msg.equals(lang.get("mobile.pages.touch")))
		{
			switchToTouch();
		}
		
		else if(msg.equals(lang.get("mobile.pages.joystick")))
		{
			switchToJoystick();
		}
		
		else if(msg.equals(lang.get("mobile.pages.money")))
		{
			switchToMoney();
		}
		
		else if(msg.equals(lang.get("mobile.pages.certs")))
		{
			switchToCerts();
		}
		
		else if(msg.equals(lang.get("mobile.pages.certs2")))
		{
			switchToCerts2();
		}
	}
	
	/**
	 * Swaps in the page's single instance. revalidate makes the viewport lay out the new child,
	 * and repaint clears pixels left by the removed page.
	 */
	private void switchTo(JPanel p)
	{
		viewport.removeAll();
		viewport.add(p, BorderLayout.CENTER);
		
		viewport.revalidate();
		viewport.repaint();
	}
	
	/**
	 * Each public switch method shows one prebuilt page; the viewport must exist first.
	 */
	public void switchToMain()
	{
		switchTo(mainPage);
	}
	
	public void switchToGraphics()
	{
		switchTo(graphicsPage);
	}
	
	public void switchToVersion()
	{
		switchTo(versionPage);
	}
	
	public void switchToSplash()
	{
		switchTo(logoPage);
	}
	
	public void switchToTouch()
	{
		switchTo(touchPage);
	}
	
	public void switchToJoystick()
	{
		switchTo(joystickPage);
	}
	
	public void switchToMoney()
	{
		switchTo(moneyPage);
	}
	
	public void switchToCerts()
	{
		switchTo(certsPage);
	}
	
	public void switchToCerts2()
	{
		switchTo(certsPage2);
	}

	/**
	 * Every AutoVerifyField here is given this page as its verifier, but only the bundle ID is
	 * checked, through VerificationHelper. Every other field accepts any text.
	 */
	@Override
	public boolean verifyText(JTextField field, String text) 
	{
		if(field == bundleID.getTextField())
		{
			return VerificationHelper.isValidBundleID(bundleID.getText());
		}
				
		return true;
	}
	
	/**
	 * Runs keytool -list -v on the keystore and returns the text after the first "SHA1:" up to the
	 * end of that line, trimmed. For example, a line "SHA1: AB:CD" gives "AB:CD". If the output
	 * has no such label, such as after a wrong password, it returns "Not Found".
	 */
	private String getSHA1Fingerprint(String location, String password)
	{
		String output = Util.runCommand
		(
			true,
			new String[]{
				"keytool",
				"-list",
				"-v",			
				"-keystore",
				location,
	
				"-storepass",
				password
			}
		);
		
		int shaLoc = output.indexOf("SHA1:");
		
		if(shaLoc != -1)
		{
			int shaEnd = output.indexOf('\n', shaLoc);
			
			// Adding 5 skips the five characters of "SHA1:" itself.
			String fingerprint = output.substring(shaLoc + 5, shaEnd).trim();
			return fingerprint;
		}
		
		return "Not Found";
	}
	
	/**
	 * Copies every widget into the current Game. Most combos are stored by index; the iOS versions
	 * are stored as text. Splash images go through setters, while thumbsticks are assigned
	 * directly. All page builders must have run first, or a field dereference fails.
	 */
	public void save()
	{		
		Game.getGame().orientation = orientation.getSelectedIndex();
		
		Game.getGame().appName = appName.getText();
		Game.getGame().bundleID = bundleID.getText();
		Game.getGame().bundleVersion = bundleVersion.getText();
		// Spinner values come back as Object, so they are converted to text and parsed back to
		// int.
		Game.getGame().internalVersion = Integer.parseInt(internalVersion.getValue().toString());
		Game.getGame().internalVersionIOS = Integer.parseInt(internalVersionIOS.getValue().toString());
		
		Game.getGame().appType = appType.getSelectedIndex();
		Game.getGame().defaultFramerate = Integer.parseInt(framerate.getValue().toString());
		Game.getGame().accelFramerate = Integer.parseInt(accelFramerate.getValue().toString());
		
		Game.getGame().enablePurchases = purchases.isSelected();
		Game.getGame().enableGPG = enableGPG.isSelected();
		Game.getGame().showAds = ads.isSelected();
		Game.getGame().adsPosition = adsPosition.getSelectedIndex();
		Game.getGame().disableBackButton = disableBackButton.isSelected();
		
		Game.getGame().useGlossyIcon = glossy.isSelected();
		Game.getGame().autoRotate = autoRotate.isSelected();
		Game.getGame().multitouch = multitouch.isSelected();
		
		Game.getGame().setSplash(splash.getLogo());
		Game.getGame().setSplash5(splash5.getLogo());
		Game.getGame().setSplashIpad(splashIpad.getLogo());
		
		Game.getGame().innerThumbstick = innerThumbstick.getLogo();
		Game.getGame().outerThumbstick = outerThumbstick.getLogo();
		
		// Stored as the selected text, so deviceOS matches one of the offered version strings.
		Game.getGame().deviceOS = deviceVersion.getSelectedItem().toString();
		Object simulatorItem = simulatorVersion.getSelectedItem();
		
		// An empty simulator list has no selection; the stored simulatorOS is then left as it was.
		if(simulatorItem != null)
		{
			Game.getGame().simulatorOS = simulatorItem.toString();
		}
		
		Game.getGame().androidMinVersion = androidMinVersion.getSelectedIndex();
		Game.getGame().androidTargetVersion = androidTargetVersion.getSelectedIndex();
		
		Game.getGame().products = products.getText();
		Game.getGame().googleAppID = googleAppID.getText();
		Game.getGame().whirlKey = whirl.getText();
		
		Game.getGame().p12 = certificate.getText();
		Game.getGame().p12Password = password.getText();
		Game.getGame().mobileProvisionStore = provision.getText();
		Game.getGame().mobileProvisionAdHoc = provisionAdHoc.getText();
		
		Game.getGame().androidCert = androidCertificate.getText();
		Game.getGame().androidPassword = androidPassword.getText();
		Game.getGame().androidAlias = androidAlias.getText();
		Game.getGame().androidPublicKey = androidPublicKey.getText();

		Game.getGame().scaleModeIOS = scaleModeIOS.getSelectedIndex();
		Game.getGame().scaleModeAndroid = scaleModeAndroid.getSelectedIndex();
		
		// Passes the whole check box maps, so every scale is written from the current check box
		// states.
		Game.getGame().iOSScales.setScales(scaleFieldsIOS);
		Game.getGame().androidScales.setScales(scaleFieldsAndroid);
	}
	
	
	/**
	 * Lets GamePropertiesDialog update both maps of scale check boxes to match its state. The Game
	 * is not written until save next runs.
	 */
	public void refresh(GamePropertiesDialog properties)
	{
		properties.refreshScaleFields(scaleFieldsIOS);
		properties.refreshScaleFields(scaleFieldsAndroid);
	}
}
