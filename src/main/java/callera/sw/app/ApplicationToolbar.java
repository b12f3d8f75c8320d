/*
 * Builds the main window's horizontal toolbar: a gradient-painted strip of action buttons plus a
 * preview-platform dropdown, styled for the running operating system. The constructor sets the
 * background and border, makes the window draggable through the bar, creates buttons bound to
 * named actions, and lays them out with fixed gaps and a glue that pushes the dropdown and preview
 * button to the right edge. initTestGame fills the dropdown from the OS and session flags and
 * restores the stored choice, which getPreviewPlatform and getPreviewPlatformIndex read back.
 * gainedFocus and lostFocus swap the Mac background, while showSignIn and hideSignIn toggle the
 * sign-in button kept in a field.
 */
package callera.sw.app;

import com.explodingpixels.widgets.WindowDragger;
import com.jidesoft.swing.PaintPanel;

import java.awt.Color;
import java.awt.Window;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicComboBoxUI;

import callera.sw.SW;
import callera.sw.Session;
import callera.sw.actions.Actions;
import callera.sw.app.filewatcher.ExternalAppLauncher;
import callera.sw.app.modes.AppCapabilities;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Loader;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.comp.CalleraComboBoxUI;
import callera.sw.util.dg.DialogPanel;

public final class ApplicationToolbar extends PaintPanel 
{
	private static final LanguagePack lang = LanguagePack.get();
	
	private static final Color OS_X_UNIFIED_TOOLBAR_FOCUSED_BOTTOM_COLOR = new Color( 64,  64,  64);
	private static final Color OS_X_UNIFIED_TOOLBAR_UNFOCUSED_BORDER_COLOR = new Color(135, 135, 135);
	
	/**
	 * These strings are the exact dropdown items, so getPreviewPlatform returns one of them and a
	 * stored platform name is matched against them. STANDALONE is fixed once, when the class
	 * loads, to the running OS.
	 */
	public static final String
	FLASH_BROWSER = "Flash (Browser)",
	FLASH_PLAYER = "Flash (Player)",
	HTML5 = "HTML5 (Experimental)",
	ANDROID = "Android",
	STANDALONE = Util.isMacOSX() ? "Mac" : (Util.isWindows() ? "Windows" : "Linux"),
	CPPIA = "Cppia",
	IOS_SIMULATOR = "iPhone Simulator (Non-Retina)",
	RETINA_SIMULATOR = "iPhone Simulator (3.5\")",
	RETINA4_SIMULATOR = "iPhone Simulator (4\")",
	RETINA47_SIMULATOR = "iPhone Simulator (4.7\")",
	RETINA55_SIMULATOR = "iPhone Simulator (5.5\")",
	IPAD_SIMULATOR = "iPad Simulator",
	RETINA_IPAD_SIMULATOR = "iPad Simulator (Retina)",
	IOS_DEVICE = "iOS Device";
	
	private final JComboBox<String> previewChoices;
	private final AbstractButton signIn;
	
	/**
	 * On Mac the border is rebuilt on each call from the enclosing window's focus, so the bottom
	 * line is dark while focused; a toolbar not yet inside a window counts as unfocused.
	 */
	@Override
	public Border getBorder() {
		if(Util.isMacOSX()) {
			final Window window = SwingUtilities.getWindowAncestor(this);
			return (window != null && window.isFocused()
					? BorderFactory.createMatteBorder(0, 0, 1, 0, OS_X_UNIFIED_TOOLBAR_FOCUSED_BOTTOM_COLOR)
					: BorderFactory.createMatteBorder(0, 0, 1, 0, OS_X_UNIFIED_TOOLBAR_UNFOCUSED_BORDER_COLOR));
		} else {
			return super.getBorder();
		}
	}
	
	public ApplicationToolbar()
	{
		if(Util.isMacOSX())
		{
			setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
			// The gradient runs vertically; on Mac its colors come from setNormalBackground, which
			// picks them by OS version.
			setVertical(true);
			setNormalBackground();
		}
		else if(Util.isWindows())
		{
			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.BG_COLOR), BorderFactory.createEmptyBorder(6, 6, 6, 6)));
			setVertical(true);
			setStartColor(new Color(222, 222, 225));
			setEndColor(new Color(205, 205, 210));
		}
		else
		{
			setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.BG_COLOR), BorderFactory.createEmptyBorder(6, 6, 6, 6)));
			setVertical(true);
			setStartColor(new Color(187, 187, 185));
			setEndColor(new Color(167, 167, 165));
		}
        
        // The dragger is not kept; it is created only so that dragging this panel moves the window
        // returned by SW.get().
        new WindowDragger(SW.get(), this);
        
        // Children appear left to right in the order of the add calls below, so the add sequence
        // is the visual order.
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		
		final AbstractButton create = UI.createMacButton(Actions.getAction("menu.file.new.scene"), lang.get("bar.create"));
		create.setIconTextGap(create.getIconTextGap() + 1);
		
		final AbstractButton saveGame = UI.createMacButton(Actions.getAction("menu.file.savegame"), lang.get("bar.savegame"));
		final AbstractButton reload = UI.createMacButton(Actions.getAction("menu.file.reload"), lang.get("bar.reload"));
		reload.setIconTextGap(reload.getIconTextGap() + 1);
		final AbstractButton importResource = UI.createMacButton(Actions.getAction("menu.file.import"), lang.get("bar.import"));
		final AbstractButton settings = UI.createMacButton(Actions.getAction("library.settings"), lang.get("bar.settings"));
		final AbstractButton logs = UI.createMacButton(Actions.getAction("menu.file.logs.show"), lang.get("menu.file.logs.show"));
		final AbstractButton forgeCenter = UI.createMacButton(Actions.getAction("menu.window.show.forgecenter"), lang.get("bar.forgecenter"));
		signIn = UI.createMacButton(Actions.getAction("menu.file.signin"), lang.get("menu.file.signin"));
		// Hidden until showSignIn is called.
		signIn.setVisible(false);
		
		final AbstractButton chat = UI.createMacButton(Actions.getAction("sb.chat.toggle"), lang.get("sb.chat.toggle"));
		final AbstractButton answers = UI.createMacButton(Actions.getAction("sb.answers"), lang.get("sb.answers"));
		final AbstractButton game = UI.createMacButton(Actions.getAction("gamecenter.props"), lang.get("bar.game"));
		
		final AbstractButton api = UI.createMacButton(Actions.getAction("sb.help.javadoc"), lang.get("sb.help.javadoc"));
		final AbstractButton feedback = UI.createMacButton(Actions.getAction("menu.file.feedback"), lang.get("menu.file.feedback"));
		final AbstractButton help = UI.createMacButton(Actions.getAction("sb.help.toggle"), lang.get("sb.help.toggle"));
		final AbstractButton callForHelp = UI.createMacButton(Actions.getAction("sb.help.call"), lang.get("sb.help.call"));
		
		final AbstractButton preview = UI.createMacButton(Actions.getAction("menu.file.preview"), lang.get("bar.preview"));
		final AbstractButton publish = UI.createMacButton(Actions.getAction("menu.file.publish"), lang.get("bar.publish"));
		
		/*
		 * Set icons.
		 */
		create.setIcon(Loader.loadIcon("res/toolbar/new.png"));
		importResource.setIcon(Loader.loadIcon("res/toolbar/plus.png"));
		
		saveGame.setIcon(Loader.loadIcon("res/toolbar/save.png"));
		reload.setIcon(Loader.loadIcon("res/toolbar/refresh.png"));
		settings.setIcon(Loader.loadIcon("res/toolbar/game_settings.png"));
		logs.setIcon(Loader.loadIcon("res/toolbar/logs.png"));
		signIn.setIcon(Loader.loadIcon("res/toolbar/key.png"));
		forgeCenter.setIcon(Loader.loadIcon("res/toolbar/forge.png"));
		
		api.setIcon(Loader.loadIcon("res/toolbar/api.png"));
		chat.setIcon(Loader.loadIcon("res/toolbar/chat.png"));
		answers.setIcon(Loader.loadIcon("res/toolbar/answers.png"));
		game.setIcon(Loader.loadIcon("res/toolbar/game_settings.png"));
		feedback.setIcon(Loader.loadIcon("res/toolbar/feedback.png"));
		help.setIcon(Loader.loadIcon("res/toolbar/help.png"));
		callForHelp.setIcon(Loader.loadIcon("res/toolbar/call.png"));
		
		preview.setIcon(Loader.loadIcon("res/toolbar/test.png"));
		publish.setIcon(Loader.loadIcon("res/toolbar/publish.png"));
				
		final JPanel pcPanel = new JPanel();
		pcPanel.setLayout(new BoxLayout(pcPanel, BoxLayout.Y_AXIS));
		pcPanel.setOpaque(false);
		
		final JLabel label = new JLabel(lang.get("bar.platform"));
		label.setHorizontalTextPosition(SwingConstants.CENTER);
		label.setVerticalTextPosition(SwingConstants.CENTER);
		label.setAlignmentX(0.5f);
		
		previewChoices = new JComboBox<String>();
		previewChoices.setUI((BasicComboBoxUI) CalleraComboBoxUI.createUI(previewChoices, SwingConstants.TOP));
		previewChoices.setAlignmentX(0.5f);
		
		// Must run after previewChoices exists, because it replaces the combo's model and
		// selection.
		initTestGame();
		
		DialogPanel.lockComponentSize(previewChoices, 200, 20, 200);
		
		// The struts put 5 pixels above the dropdown and 7 between it and the label, so the label
		// sits under the dropdown.
		pcPanel.add(Box.createVerticalStrut(5));
		pcPanel.add(previewChoices);
		pcPanel.add(Box.createVerticalStrut(7));
		pcPanel.add(label);
		
		DialogPanel.lockComponentSize(pcPanel, 200, 50, 200);
				
		addButton(create);
		addButton(saveGame);
		addButton(importResource);
		
		addSpacing();
		
		addButton(settings);
		addButton(logs);
		
		addSpacing();
		
		addButton(signIn);
		// Only add Forge Center button if app supports Forge
		if(AppCapabilities.get().forgeEnabled()) {
			addButton(forgeCenter);
		}
		
		addButton(help);
		
		addSpacing();
		
		// The glue takes all spare width, pushing the platform panel and preview button to the
		// right edge.
		add(Box.createHorizontalGlue());
		
		addSpacing();
		
		addDropdownPanel(pcPanel);

		addButton(preview);
	}
	
	public String getPreviewPlatform()
	{
		// String.valueOf turns an empty selection into the text "null", so callers never receive a
		// null reference.
		return String.valueOf(previewChoices.getSelectedItem());
	}
	
	public int getPreviewPlatformIndex()
	{
		// Returns -1 when nothing is selected. The index depends on the list built by
		// initTestGame: on Mac, index 4 is Cppia when it is enabled and Android otherwise.
		return previewChoices.getSelectedIndex();
	}
	
	/**
	 * Can be called again to rebuild the list after session flags change; each call swaps in a new
	 * model and then restores the stored selection.
	 */
	public void initTestGame()
	{
		final ArrayList<String> choices = new ArrayList<String>();
		
		if(Util.isMacOSX())
		{
			choices.add(FLASH_PLAYER);
			choices.add(FLASH_BROWSER);
			choices.add(HTML5);
			choices.add(STANDALONE);
			if(Session.instance().isCppiaEnabled())
				choices.add(CPPIA);
			choices.add(ANDROID);
			choices.add(IOS_DEVICE);
			// The non-Retina iPhone simulator is offered only when the installed Xcode is older
			// than version 5.
			if(!ExternalAppLauncher.isXCode5OrNewer())
				choices.add(IOS_SIMULATOR);
			choices.add(RETINA_SIMULATOR);
			choices.add(RETINA4_SIMULATOR);
			choices.add(RETINA47_SIMULATOR);
			choices.add(RETINA55_SIMULATOR);
			choices.add(IPAD_SIMULATOR);
			choices.add(RETINA_IPAD_SIMULATOR);
		}
		else
		{
			choices.add(FLASH_PLAYER);
			choices.add(FLASH_BROWSER);
			// Unlike on Mac, HTML5 is listed here only when the session enables it.
			if (Session.instance().isHTML5Enabled())
				choices.add(HTML5);
			choices.add(STANDALONE);
			if(Session.instance().isCppiaEnabled())
				choices.add(CPPIA);
			choices.add(ANDROID);
		}
		
		previewChoices.setModel(new DefaultComboBoxModel<String>(choices.toArray(new String[choices.size()])));
		// The row count equals the item count, so the popup shows every platform without
		// scrolling.
		previewChoices.setMaximumRowCount(choices.size());
		
		try
		{
			// The stored platform may be a list position or a platform name, so it is read as a
			// position first and as a name only when it does not parse. A stored position that lies
			// outside the list built above is ignored.
			final int index = Integer.parseInt(Session.instance().fetchString("global.runplatform"));
			// Example on a non-Mac system with HTML5 and Cppia off: the list is Flash (Player),
			// Flash (Browser), the OS name and Android, so a stored "3" selects Android, while "9"
			// is ignored and the model's default first item stays selected. A stored -1 clears the
			// selection.
			if(index >= -1 && index < choices.size())
				previewChoices.setSelectedIndex(index);
		}
		catch(NumberFormatException e)
		{
			// A missing stored value also lands here, because parseInt rejects null with the same
			// exception.
			previewChoices.setSelectedItem(Session.instance().fetchString("global.runplatform"));
		}
	}
	
	private void addDropdownPanel(JPanel panel)
	{
		add(panel);
		add(Box.createHorizontalStrut(8));
	}
	
	private void addButton(AbstractButton b)
	{
		// Each button is followed by an 8-pixel gap, so consecutive buttons never touch.
		add(b);
		add(Box.createHorizontalStrut(8));
	}	
	
	private void addSpacing()
	{
		// A 30-pixel gap separates button groups; it adds to the 8-pixel gap left by the preceding
		// button.
		add(Box.createHorizontalStrut(30));
	}	
	
	public void gainedFocus()
	{
		// Only Mac changes on focus; other systems keep the gradient set in the constructor.
		if(Util.isMacOSX())
			setNormalBackground();
	}
	
	public void lostFocus()
	{
		if(Util.isMacOSX())
			setFadedBackground();
	}
	
	private void setFadedBackground()
	{
		// Newer versions are tested first because a newer system also satisfies the older
		// "OrNewer" checks, so the first match wins.
		if(Util.isMacOSXYosemiteOrNewer())
			setStartColor(new Color(0xf6f6f6));
		else if(Util.isMacOSXLionOrNewer())
			setStartColor(new Color(0xf3f3f3));
		else
			setStartColor(new Color(0xe9e9e9));
		
		setEndColor(new Color(0xcfcfcf));
		// Repaint is requested because changing the gradient colors alone does not redraw the
		// panel.
		repaint();
	}
	
	private void setNormalBackground()
	{
		// Yosemite and Mountain Lion use equal start and end colors, giving a flat fill instead of
		// a gradient; the check order matters as in setFadedBackground.
		if(Util.isMacOSXYosemiteOrNewer()) {
			setStartColor(new Color(0xd4d4d4));
			setEndColor(new Color(0xd4d4d4));
		} else if (Util.isMacOSXMountainLionOrNewer()) {
			setStartColor(new Color(0xececec));
			setEndColor(new Color(0xececec));
		} else if(Util.isMacOSXLionOrNewer()) {
			setStartColor(new Color(221, 221, 221));
			setEndColor(new Color(167, 167, 165));
		} else {
			setStartColor(new Color(200, 200, 200));
			setEndColor(new Color(167, 167, 165));
		}
		repaint();
	}
	
	public void showSignIn()
	{
		// Only visibility changes; the button keeps its slot in the layout, so showing it does not
		// reorder the bar.
		signIn.setVisible(true);
	}
	
	public void hideSignIn()
	{
		signIn.setVisible(false);
	}
}
