/*
 * Static helpers build the application's Swing widgets: localized yes/no/cancel prompts, white and
 * bold labels, themed scroll panes, gradient button bars, action-backed toolbar, preferences and
 * toggle buttons, menu items with accelerators, dockable frames, file, folder and image choosers,
 * extension-based file filters, source-list items and clipboard image reads. Action-backed
 * builders take an SAction from Actions, attach the caller's listener to a copy, and restyle the
 * button per platform through Util's OS checks. Every file chooser starts in, and on approval
 * updates, one shared static last-used directory, so each chooser opens where the previous
 * accepted one left off. Texts come from the shared LanguagePack.
 */
package callera.sw.util;

import com.explodingpixels.macwidgets.IAppWidgetFactory;
import com.explodingpixels.macwidgets.MacButtonFactory;
import com.explodingpixels.macwidgets.SourceListItem;
import com.explodingpixels.macwidgets.plaf.EmphasizedLabelUI;
import com.explodingpixels.macwidgets.plaf.PreferencesTabBarButtonUI;
import com.explodingpixels.macwidgets.plaf.UnifiedToolbarButtonUI;
import com.explodingpixels.painter.ImagePainter;
import com.explodingpixels.widgets.WindowDragger;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.swing.PaintPanel;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.basic.BasicGraphicsUtils;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

import callera.core.lib.Folder;
import callera.sw.SW;
import callera.sw.actions.Actions;
import callera.sw.actions.SAction;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.loc.Mnemonic;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.GroupToggleButton;
import callera.sw.util.comp.TabGroupButton;
import callera.sw.util.comp.TabGroupButton2;
import callera.sw.util.dg.YesNoCancelQuestionDialog;
import callera.sw.util.dg.YesNoQuestionDialog;
import callera.sw.util.filechooser.ImageFileView;
import callera.thirdparty.misc.comp.ImagePreview;

/**
 * Helper methods for building the user interface.
 */
public final class UI
{
	private UI()
	{}

	private static final Logger log = Logger.getLogger(UI.class);
	private static final LanguagePack lang = LanguagePack.get();
	/**
	 * Shared by every chooser in this class; starts at the user's home and is replaced by the
	 * parent folder of each approved selection, so picking /a/b/c.txt makes the next chooser open
	 * in /a/b. Cancelling leaves it unchanged.
	 */
	private static String lastDirectoryUsed = Locations.getUserHome();

	/**
	 * Used only as the preferred size of the native FileDialog; the Swing JFileChooser path keeps
	 * its own default size.
	 */
	private static final int FILE_CHOOSER_WIDTH = 800;
	private static final int FILE_CHOOSER_HEIGHT = 600;


	/**
	 * The answer a prompt dialog reports; each prompt method returns whatever its dialog's
	 * getResult yields.
	 */
	public enum Choice
	{
		YES,
		NO,
		CANCEL;
	}

	public static Choice showYesNoPrompt(String title, String msg)
	{
	    // Fills the two buttons with the localized "yes" and "no" labels and defers to the
	    // overload that takes custom texts.
	    return showYesNoPrompt(title, msg, lang.get("globals.yes"), lang.get("globals.no"));
	}

    public static Choice showYesNoPrompt(String title, String msg, String yesText, String noText)
    {
		// The title is passed twice to the dialog, and the button labels go in the order yes, then
		// no.
		YesNoQuestionDialog dg = new YesNoQuestionDialog(title, title, msg, new String[]{yesText, noText}, true);
		return dg.getResult();
	}

	public static Choice showYesCancelPrompt(String title, String msg)
	{
	    return showYesCancelPrompt(title, msg, lang.get("globals.yes"), lang.get("globals.cancel"));
	}

	public static Choice showYesCancelPrompt(String title, String msg, String yesText, String cancelText)
	{
	    // Reuses the two-button yes/no dialog, putting the cancel text in the second button's
	    // place; the returned Choice is whatever that dialog reports for it.
	    YesNoQuestionDialog dg = new YesNoQuestionDialog(title, title, msg, new String[]{yesText, cancelText}, true);
	    return dg.getResult();
	}

	public static Choice showYesNoCancelPrompt(String title, String msg)
	{
	    return showYesNoCancelPrompt(title, msg,
	            lang.get("globals.yes"), lang.get("globals.no"), lang.get("globals.cancel"));
	}

	public static Choice showYesNoCancelPrompt(String title, String msg, String yesText, String noText, String cancelText)
	{
	    // Three labels in the order yes, no, cancel, shown by the three-button dialog.
	    YesNoCancelQuestionDialog dg =
	        new YesNoCancelQuestionDialog(title, title, msg, new String[]{yesText, noText, cancelText});
	    return dg.getResult();
	}

    public static JLabel createLabel(String text)
    {
        // Wraps the text in StyledLabelBuilder markup whose annotation sets a white foreground, so
        // the label is built by parsing that markup rather than by plain setters.
        return StyledLabelBuilder.createStyledLabel("{" + text + ":f:white}");
    }

    public static JLabel createBoldLabel(String text)
    {
        // An empty string yields a default JLabel without the bold font or white colour; a null
        // text fails here on length().
        if (text.length() == 0)
        {
            return new JLabel();
        }

        JLabel label = new JLabel(text);
        label.setFont(Fonts.getBoldFont());
        label.setForeground(Color.WHITE);
        return label;
    }

    public static JScrollPane createScrollPane(Component component)
    {
        JScrollPane pane = new JScrollPane(component);
        // The vertical bar is always shown, so the viewport width does not jump when content grows
        // past the visible height.
        pane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

        // Yosemite and newer keep the standard scroll pane with only its border removed; older
        // systems get the iApp-styled pane returned by the factory, which is why pane is
        // reassigned.
        if(Util.isMacOSXYosemiteOrNewer())
        {
	        pane.setBorder(BorderFactory.createEmptyBorder());
        }
        else
        {
        	pane = IAppWidgetFactory.makeIAppScrollPane(pane);
        }

        //Make it scroll a little faster than default.
        pane.getHorizontalScrollBar().setUnitIncrement(24);
        // 24 pixels per arrow click or wheel step on both bars.
        pane.getVerticalScrollBar().setUnitIncrement(24);

        // The lower-right corner image must match the scroll pane style chosen above: a bundled
        // corner image for the plain pane, the iApp corner resource for the iApp pane.
        if(Util.isMacOSXYosemiteOrNewer())
        {
	        pane.setCorner(ScrollPaneConstants.LOWER_RIGHT_CORNER, new ImageComp(Loader.loadIcon("res/ui/scrollpane_corner.png").getImage()));
        }
        else
        {
	        pane.setCorner(ScrollPaneConstants.LOWER_RIGHT_CORNER,
	                new ImageComp(new ImageIcon(IAppWidgetFactory.class.getResource("/com/explodingpixels/macwidgets/images/iapp_scrollpane_corner.png")).getImage()));
	    }
        return pane;
    }

    public static PaintPanel createButtonPanel()
    {
        PaintPanel buttonPanel = new PaintPanel();
        // setVertical controls the gradient direction, not the layout; the gradient runs top to
        // bottom while the BoxLayout places children left to right.
        buttonPanel.setVertical(true);
        buttonPanel.setStartColor(Theme.BUTTON_BAR_START);
        buttonPanel.setEndColor(Theme.BUTTON_BAR_END);
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        return buttonPanel;
    }

    public static PaintPanel createButtonPanel(Border border)
    {
        // Same horizontal gradient bar as the no-argument version, with the given border added.
        PaintPanel buttonPanel = createButtonPanel();
        buttonPanel.setBorder(border);
        return buttonPanel;
    }

    public static PaintPanel createVerticalButtonPanel(Border border)
    {
        PaintPanel buttonPanel = new PaintPanel();
        buttonPanel.setBorder(border);
        // The inverse of createButtonPanel: gradient runs across horizontally while children stack
        // top to bottom.
        buttonPanel.setVertical(false);
        buttonPanel.setStartColor(Theme.BUTTON_BAR_START);
        buttonPanel.setEndColor(Theme.BUTTON_BAR_END);
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));
        return buttonPanel;
    }

    public static PaintPanel createVerticalButtonPanel1()
    {
        // A one-pixel line on all four sides in the theme border colour, then padding of 5 above
        // and below and 4 at the sides.
        return createVerticalButtonPanel(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 1, 1, 1, Theme.BORDER_COLOR),
                BorderFactory.createEmptyBorder(5, 4, 5, 4)));
    }

    public static PaintPanel createLightButtonPanel(Border border)
    {
        // Starts from the normal horizontal bar, so layout and gradient direction stay the same,
        // and only swaps in the lighter gradient colours.
        PaintPanel buttonPanel = createButtonPanel(border);
        buttonPanel.setStartColor(Theme.LIGHT_BUTTON_BAR_START);
        buttonPanel.setEndColor(Theme.LIGHT_BUTTON_BAR_END);

        return buttonPanel;
    }

    public static PaintPanel createLightButtonPanel1()
    {
        // Lines only on top and bottom in the background colour, with 6 pixels of side padding and
        // none vertically.
        return createLightButtonPanel(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 1, 0, Theme.BG_COLOR),
                BorderFactory.createEmptyBorder(0, 6, 0, 6)));
    }

    public static PaintPanel createLightButtonPanel2()
    {
        // Same lines as createLightButtonPanel1 but with 8 pixels of top and 6 of bottom padding,
        // giving the taller bar the zoom toolbar uses.
        return createLightButtonPanel(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 1, 0,  Theme.BG_COLOR),
                BorderFactory.createEmptyBorder(8, 6, 6, 6)));
    }

    public static PaintPanel createBlankBottomBar()
    {
        // Two one-pixel top lines nested: the outer in the border colour and the inner in the text
        // colour just beneath it, giving a two-pixel top edge and no other sides.
        PaintPanel bottomBar = createButtonPanel(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.BORDER_COLOR),
                BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.TEXT_COLOR)));

        // Only the 35-pixel height is meant to count; the width of 1 leaves the width to whatever
        // layout stretches the bar.
        bottomBar.setPreferredSize(new Dimension(1, 35));

        //Lets the main window be moved by dragging the bottom bar.
        new WindowDragger(SW.get(), bottomBar);

        return bottomBar;
    }

    public static JPanel createZoomToolbar(ActionListener listener)
    {
        // Builds an icon-only zoom-in and zoom-out pair on the light bar, each followed by an
        // 8-pixel gap, including after the last button.
        PaintPanel buttonPanel = createLightButtonPanel2();

        // The listener is set on the copy from getCopy, so the object Actions hands out keeps no
        // reference to this toolbar's listener.
        SAction zoomIn = Actions.getAction("tools.zoom.in").getCopy();
        zoomIn.setListener(listener);
        AbstractButton b;
        buttonPanel.add(b = createMacButton(zoomIn, lang.get("tools.zoom.in")));
        buttonPanel.add(Box.createHorizontalStrut(8));
        // createMacButton set both text and tooltip to the label; clearing only the text leaves an
        // icon-only button that still shows the localized tooltip.
        b.setText("");

        SAction zoomOut = Actions.getAction("tools.zoom.out").getCopy();
        zoomOut.setListener(listener);
        buttonPanel.add(b = createMacButton(zoomOut, lang.get("tools.zoom.out")));
        buttonPanel.add(Box.createHorizontalStrut(8));
        b.setText("");

        return buttonPanel;
    }

    public static JComponent createSmallButton(SAction action, Icon icon, ActionListener listener)
    {
        // The click goes straight to the listener; the SAction is not attached to the button and
        // supplies only its action command, which lets the listener tell which button fired.
        JComponent button = MacButtonFactory.createGradientButton(icon, listener);
        button.setBorder(BorderFactory.createEmptyBorder());
        ((JButton)button).setActionCommand((String)action.getValue(Action.ACTION_COMMAND_KEY));
        return button;
    }

    public static AbstractButton createMacButton(SAction a)
    {
        // Uses the action's short description as both the visible text and the tooltip.
        return createMacButton(a, (String) a.getValue(Action.SHORT_DESCRIPTION));
    }

    public static AbstractButton createMacButton(SAction a, String text)
    {
        AbstractButton b = new JButton();

        // setAction first copies the action's own properties onto the button; setText and
        // setToolTipText afterwards override them, so swapping these lines would let the action's
        // name win.
        b.setAction(a);
        b.setText(text);
        b.setToolTipText(text);

        // Non-opaque so the custom UI draws the text over the parent's gradient instead of filling
        // a background.
        b.setOpaque(false);
        b.setUI(new SmoothButtonUI());
        b.setFont(Fonts.getToolbarFont());

        b.setIconTextGap(4);
        return b;
    }

	private static JToggleButton createMacToggleButton(SAction a, String text)
	{
		JToggleButton b = new JToggleButton();

		b.setAction(a);
		b.setText(text);
		b.setToolTipText(text);

		b.setOpaque(false);

        if(Util.isMacOSX())
        {
			// On a Mac the factory's unified toolbar styling replaces the UI and the result is
			// cast back; elsewhere the antialiased SmoothButtonUI and toolbar font are applied
			// instead.
			b = (JToggleButton) MacButtonFactory.makeUnifiedToolBarButton(b);
        }
        else
        {
    		b.setUI(new SmoothButtonUI());
			b.setFont(Fonts.getToolbarFont());
        }

		b.setIconTextGap(4);
		return b;
	}

	private static JToggleButton createMacPreferencesButton(SAction a, String text)
	{
		JToggleButton b = createMacToggleButton(a, text);
		// Tab-bar styling is applied after the toggle-button styling, so on a Mac the
		// MacSmoothButtonUI set next is the UI that finally stays.
		MacButtonFactory.makePreferencesTabBarButton(b);

        if(Util.isMacOSX())
        {
        	b.setUI(new MacSmoothButtonUI());
        }

        if(Util.isLinux())
        {
			// On Linux the toolbar font is set again after the tab-bar styling so the button keeps
			// it.
			b.setFont(Fonts.getToolbarFont());
        }

		return b;
	}

	public static JToggleButton addMacPreferencesButton(String actionKey, JPanel buttonPanel, ButtonGroup group, int strut, ActionListener listener)
	{
		// Builds the toggle from a copied action named by actionKey, uses the same key as the
		// language entry for its text, then adds it and a gap of strut pixels to the panel and
		// joins the group, which lets only one button in the group be selected at a time.
		SAction action = Actions.getAction(actionKey).getCopy();
		action.setListener(listener);
		JToggleButton button = UI.createMacPreferencesButton(action, lang.get(actionKey));
		button.setBorder(BorderFactory.createEmptyBorder(3, 7, 3, 7));
		button.setIconTextGap(5);
		buttonPanel.add(button);
		buttonPanel.add(Box.createHorizontalStrut(strut));
		group.add(button);
		return button;
	}

	public static JToggleButton addMacPreferencesButton(String actionKey, JPanel buttonPanel, ButtonGroup group, ActionListener listener)
	{
		// Default gap of 8 pixels after the button.
		return addMacPreferencesButton(actionKey, buttonPanel, group, 8, listener);
	}

	public static JToggleButton addMacPreferencesButton(String actionKey, JPanel buttonPanel, ButtonGroup group, String iconPath, ActionListener listener)
	{
		JToggleButton button = addMacPreferencesButton(actionKey, buttonPanel, group, listener);
		// The loaded icon replaces whatever icon the action gave the button.
		button.setIcon(Loader.loadIcon(iconPath));
		return button;
	}

	public static JToggleButton addSimpleMacPreferencesButton(String text, JPanel buttonPanel, ButtonGroup group, String iconPath, int strut, ActionListener listener)
	{
		// Unlike the action-based variants, text is a language key resolved here, and the listener
		// is added directly because there is no action.
		JToggleButton button = new JToggleButton(lang.get(text));
		button.setIcon(Loader.loadIcon(iconPath));
		button.addActionListener(listener);
		MacButtonFactory.makePreferencesTabBarButton(button);

        if(Util.isMacOSX())
        {
        	button.setUI(new MacSmoothButtonUI());
        }

        // The toolbar font is applied on a Mac and on Linux, after the tab-bar styling; other
        // platforms keep the font that styling leaves.
        if(Util.isMacOSX() || Util.isLinux())
        {
			button.setFont(Fonts.getToolbarFont());
        }

		buttonPanel.add(button);
		buttonPanel.add(Box.createHorizontalStrut(strut));
		group.add(button);
		return button;
	}

	public static JToggleButton addSimpleMacPreferencesButton(String text, JPanel buttonPanel, ButtonGroup group, String iconPath, ActionListener listener)
	{
		return addSimpleMacPreferencesButton(text, buttonPanel, group, iconPath, 8, listener);
	}

	public static AbstractButton createGroupButton(int style, SAction a, String text)
	{
		// The style value is passed through unchanged to GroupButton.
		GroupButton b = new GroupButton(style);

		b.setAction(a);
		b.setText(text);
		b.setToolTipText(text);

		b.setIconTextGap(5);
		return b;
	}

	private static JToggleButton createToggleButton(SAction a, Insets i)
	{
		GroupToggleButton b = new GroupToggleButton(0);
		b.switchToRolloverOnly();
		b.setAction(a);
		// Text is cleared after setAction so the toggle shows only its icon.
		b.setText("");
		b.setMargin(i);

		b.setIconTextGap(4);
        // On a Mac with Java 1.6 or newer an empty 3,5,3,5 border is set; an EmptyBorder does not
        // read the margin, so there the insets argument no longer decides the padding.
        if(Util.isMacOSX() && Util.isJava16orNewer())
        {
			b.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
        }

		// The tooltip comes from the mnemonic parsed from the action's short description; when
		// getMnemonic returns null, the tooltip stays as setAction left it.
		Mnemonic m = Mnemonic.getMnemonic((String) a.getValue(Action.SHORT_DESCRIPTION));

		if(m != null)
		{
			b.setToolTipText(m.value);
		}

		return b;
	}

	public static JToggleButton createToggleButton(SAction a)
	{
	    // Default insets of 3 above and below and 5 at the sides.
	    return createToggleButton(a, new Insets(3, 5, 3, 5));
	}

	public static JToggleButton createToggleButtonNoMnemonic(int style, SAction a)
	{
		// Text and tooltip are left exactly as the action sets them, with no mnemonic lookup.
		JToggleButton b = new GroupToggleButton(style);
		b.setAction(a);

        if(Util.isMacOSX() && Util.isJava16orNewer())
        {
			b.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
        }

		return b;
	}

	public static JToggleButton createGroupToggleButton(int style, SAction a, String text)
	{
		GroupToggleButton b =  new GroupToggleButton(style);
		b.setAction(a);
        if(Util.isMacOSX() && Util.isJava16orNewer())
        {
			b.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
        }
		// Text and tooltip are set after setAction so they override the action's values.
		b.setText(text);
		b.setToolTipText(text);
		return b;
	}

	public static TabGroupButton addButton(int style, String s, JPanel panel, ButtonGroup group)
	{
		TabGroupButton b;
		panel.add(b = new TabGroupButton(style, s));

		// A null group is allowed; the button is then added to the panel without mutual exclusion.
		if(group != null)
		{
			group.add(b);
		}

		b.switchToBlueTheme();
		return b;
	}

	public static TabGroupButton2 addButton2(int style, String s, JPanel panel)
	{
		TabGroupButton2 b;
		// Unlike the overload with a group, this one does not switch the button to the blue theme.
		panel.add(b = new TabGroupButton2(style, s));
		return b;
	}

	public static TabGroupButton2 addButton2(int style, String s, JPanel panel, ButtonGroup group)
	{
		TabGroupButton2 b;
		panel.add(b = new TabGroupButton2(style, s));

		if(group != null)
		{
			group.add(b);
		}

		// The blue theme is applied whether or not a group was given.
		b.switchToBlueTheme();
		return b;
	}

	public static Border createShadowBorder(boolean top, boolean left, boolean bottom, boolean right)
	{
		// Each flag turns one side on with a width of 1 or off with 0; with only top true, all
		// three lines sit on the top edge for a 3-pixel top inset and nothing elsewhere.
		int t = top ? 1 : 0;
		int l = left ? 1 : 0;
		int b = bottom ? 1 : 0;
		int r = right ? 1 : 0;

		// Nesting puts grey 87 outermost, then 72, then 57 innermost, so the shadow darkens toward
		// the content.
		return BorderFactory.createCompoundBorder(
			BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(t, l, b, r, new Color(87, 87, 87)),
				BorderFactory.createMatteBorder(t, l, b, r, new Color(72, 72, 72))
			),

			BorderFactory.createMatteBorder(t, l, b, r, new Color(57, 57, 57))
		);
	}

	public static JMenuItem createMenuItem(SAction a)
	{
		JMenuItem item = new JMenuItem(a);

        if(Util.isMacOSX())
        {
	        // On a Mac the menu item carries no icon; elsewhere it keeps the icon and gets a
	        // minimum size of 175 by 20.
	        item.setIcon(null);
        }
        else
        {
		    item.setMinimumSize(new Dimension(175, 20));
        }

		Mnemonic m = Mnemonic.getMnemonic((String) a.getValue(Action.SHORT_DESCRIPTION));

		if(m != null)
		{
			// The mnemonic's value replaces the action's text and also becomes the tooltip.
			item.setText(m.value);
			item.setToolTipText(m.value);

			// Each kind of mnemonic maps to one key stroke string: "control X" ("meta X" on a Mac),
			// "control shift X", or the key alone.
			if(m.isCtrl())
			{
                if(Util.isMacOSX())
                {
                    item.setAccelerator(KeyStroke.getKeyStroke("meta " + m.m));
                }
                else
                {
                    item.setAccelerator(KeyStroke.getKeyStroke("control " + m.m));
                }
			}

			else if (m.isCtrlShift())
			{
			    // Unlike the plain control case, control-shift shortcuts use "control" on a Mac
			    // too.
			    item.setAccelerator(KeyStroke.getKeyStroke("control shift " + m.m));
			}

			else if(m.isNone())
			{
				// KeyStroke.getKeyStroke returns null for a string it cannot parse, and setting a
				// null accelerator leaves the item without a shortcut.
				item.setAccelerator(KeyStroke.getKeyStroke(String.valueOf(m.m)));
			}
		}

		return item;
	}

	public static DockableFrame createDockableFrame(String key, Icon icon, int width, int height)
	{
		// A null icon selects the constructor without an icon; both branches give the frame the
		// same preferred size.
		if(icon == null)
		{
			DockableFrame frame = new DockableFrame(key);
			frame.setPreferredSize(new Dimension(width, height));
			return frame;
		}

		else
		{
			DockableFrame frame = new DockableFrame(key, icon);
			frame.setPreferredSize(new Dimension(width, height));
			return frame;
		}
	}

	/**
	 * Component that paints one image stretched to its bounds; used as the scroll pane corner
	 * piece.
	 */
	private static class ImageComp extends JComponent
	{
		private final ImagePainter p;

		private ImageComp(Image image)
		{
			p = new ImagePainter(image);
		}

		@Override
		protected void paintComponent(Graphics g)
		{
			// Paints on a copy of the Graphics and disposes it so no painter settings leak into
			// the caller's context.
			Graphics2D graphics = (Graphics2D)g.create();
			p.paint(graphics, this, getWidth(), getHeight());
			graphics.dispose();
		}

		@Override
		public Dimension getPreferredSize()
		{
			// The image's natural size; Image.getWidth and getHeight return -1 while the size is
			// not yet known.
			return new Dimension(p.getImage().getWidth(null), p.getImage().getHeight(null));
		}
	}

    public static JFormattedTextField getTextFieldForSpinner(JSpinner spinner)
    {
        JComponent editor = spinner.getEditor();
        // Only the default spinner editors expose a text field; a custom editor gives null, so
        // callers must check the result.
        if (editor instanceof JSpinner.DefaultEditor) {
            return ((JSpinner.DefaultEditor)editor).getTextField();
        } else {
            return null;
        }
    }

    public static void scrollPaneToBottom(JScrollPane s)
    {
        // The scroll bar model clamps the value to its maximum minus the visible extent, so this
        // lands at the bottom as laid out now; content added later is not followed.
        s.getVerticalScrollBar().setValue(Integer.MAX_VALUE);
    }

    private static class SmoothButtonUI extends UnifiedToolbarButtonUI
    {
        @Override
        protected void paintText(Graphics g, JComponent c, Rectangle r, String text)
        {
            // Works on a copy of the Graphics so enabling antialiasing does not affect later
            // painting by the caller.
            Graphics2D graphics = (Graphics2D)g.create();
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            AbstractButton b = (AbstractButton) c;
            ButtonModel model = b.getModel();
            FontMetrics fm = c.getFontMetrics(c.getFont());
            graphics.setColor(model.isEnabled() ? EmphasizedLabelUI.DEFAULT_FOCUSED_FONT_COLOR : EmphasizedLabelUI.DEFAULT_DISABLED_FONT_COLOR);
            // An underline index of -1 draws no mnemonic underline; the baseline is the text
            // rectangle's top plus the font ascent.
            BasicGraphicsUtils.drawStringUnderlineCharAt(graphics, text, -1, r.x, r.y + fm.getAscent());
            graphics.dispose();
        }
    }

    private static class MacSmoothButtonUI extends PreferencesTabBarButtonUI
    {
        @Override
        public void paint(Graphics g, JComponent c)
		{
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The antialiasing hint is set on the passed Graphics itself, before the superclass
            // paints, so it applies to everything the superclass draws with it.
            super.paint(g, c);
        }
    }

    /**
     * Prompts the user to save a file, using a proper file chooser window.
     *
     * @param selectedFile the starting filename
     * @return the File selected
     */
	public static File showSaveFileChooser(String selectedFile)
	{
	    // Uses the localized "save" label as the title.
	    return showSaveFileChooser(lang.get("globals.save"), selectedFile);
	}

    /**
     * Prompts the user to save a file, using a proper file chooser window.
     *
     * @param title the title of the dialog
     * @param selectedFile the starting filename
     * @return the File selected
     */
	public static File showSaveFileChooser(String title, String selectedFile)
	{
	    // Save mode with no starting directory, so the shared last-used directory is used, and no
	    // filter.
	    return showFileChooser(title, null, selectedFile, false, true, null);
	}

    /**
     * Prompts the user to open a file, using a proper file chooser window.
     *
     * @param title the title of the dialog
     * @return the File selected
     */
	public static File showOpenFileChooser(String title)
	{
		// No starting directory and no filter.
		return showOpenFileChooser(title, null, null);
	}

	/**
     * Prompts the user to open a file, using a proper file chooser window.
     *
	 * @param title the title of the dialog
	 * @param filter the type of file shown and accepted
	 * @return the File selected
	 */
	public static File showOpenFileChooser(String title, FileFilter filter)
	{
	    return showOpenFileChooser(title, null, filter);
	}

	/**
     * Prompts the user to open a file, using a proper file chooser window.
     *
	 * @param title the title of the dialog
	 * @param selectedDir the directory that is shown when the chooser opens
	 * @param filter the type of file shown and accepted
	 * @return the File selected
	 */
	public static File showOpenFileChooser(String title, String selectedDir, FileFilter filter)
	{
	    // Open mode for files only; a null or empty selectedDir falls back to the last-used
	    // directory.
	    return showFileChooser(title, selectedDir, null, false, false, filter);
	}

    /**
     * Prompts the user to open a folder, using a proper file chooser window.
     *
     * @param title the title of the dialog
     * @return the File selected
     */
	public static File showOpenFolderChooser(String title)
	{
	    // Folder mode with the filter whose extension set is empty, so it accepts directories
	    // only.
	    return showFileChooser(title, null, null, true, false, ExtensionFilter.FOLDER_FILTER);
	}

    /**
     * Shows a file chooser.
     *
     * @param title the title of the dialog
     * @param selectedDir the directory that is shown when the chooser opens
     * @param selectedFile the currently selected file
     * @param dirsOnly whether only folders are shown
     * @param save whether this is a "save" dialog or an "open"
     * @param filter the file filter
     */
	private static File showFileChooser(String title, String selectedDir, String selectedFile, boolean dirsOnly, boolean save, final FileFilter filter)
	{
		File file = null;

		// Null and empty both fall back to the shared directory.
		if(selectedDir == null || selectedDir.isEmpty())
		{
            selectedDir = lastDirectoryUsed;
		}

        //On a Mac, and on Windows when choosing files, use the native dialog.
		if(Util.isMacOSX() || (Util.isWindows() && !dirsOnly))
		{
            // Set property so that on Macs it displays a file dialog for
            // choosing a directory.
            if (Util.isMacOSX() && dirsOnly)
            {
                // The native Mac dialog picks folders only while this system property is true, so
                // it is set before the dialog is created and reset to false after it closes.
                System.setProperty("apple.awt.fileDialogForDirectories", "true");
            }

            // The dialog type follows the save flag: SAVE for saving, LOAD for opening.
            FileDialog fc = new FileDialog(SW.get(), title, save ? FileDialog.SAVE : FileDialog.LOAD);

            fc.setPreferredSize(new Dimension(FILE_CHOOSER_WIDTH, FILE_CHOOSER_HEIGHT));

            fc.setDirectory(selectedDir);
            fc.setFile(selectedFile);

            if(filter != null)
            {
                // The Swing filter is adapted to the AWT FilenameFilter by rebuilding a File from
                // the folder and the entry name.
                fc.setFilenameFilter(new FilenameFilter()
                {
                    @Override
                    public boolean accept(File dir, String name)
                    {
                        return filter.accept(new File(dir, name));
                    }
                });
            }

            // A FileDialog is modal, so this call returns only after the user closes it.
            fc.setVisible(true);

            // getFile is null when the user cancels, in which case file stays null and the shared
            // directory is unchanged.
            if(fc.getFile() != null)
            {
                file = new File(fc.getDirectory(), fc.getFile());
                lastDirectoryUsed = file.getParent();
            }

            if (Util.isMacOSX() && dirsOnly)
            {
                System.setProperty("apple.awt.fileDialogForDirectories", "false");
            }
		}

		//Otherwise, we'll use a custom dialog.
        else
		{
            // Linux, and Windows when choosing folders, use the Swing chooser opened in the
            // resolved directory.
            JFileChooser fc = new JFileChooser(selectedDir);
            fc.setFileSelectionMode(dirsOnly ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);

            if (filter != null)
            {
                // A given filter replaces the "all files" choice, so it is the only one the user
                // can pick.
                fc.setAcceptAllFileFilterUsed(false);
                fc.addChoosableFileFilter(filter);
            }

            if (selectedFile != null)
            {
                // A relative name such as one given without a folder keeps the chooser in
                // selectedDir; an absolute path in another folder moves the chooser there.
                fc.setSelectedFile(new File(selectedFile));
            }

    		// The title is passed as the approve button text.
    		int returnVal = fc.showDialog(SW.get(), title);

    		if(returnVal == JFileChooser.APPROVE_OPTION)
    		{
 	    		file = fc.getSelectedFile();
	    		lastDirectoryUsed = file.getParent();
	    	}
        }

		return file;
	}

	public static File showOpenImageChooser(String title)
	{
		return showOpenImageChooser(title, null);
	}

   /**
	* Shows a file chooser for image files, with a preview where a custom dialog is used.
	*/
	public static File showOpenImageChooser(String title, String selectedDir)
	{
        //If on a Mac or Win, want to use native dialog.
		if(Util.isMacOSX() || Util.isWindows())
		{
		    // On a Mac or Windows the image filter goes through the general open chooser and its
		    // native dialog, without the preview.
		    return showOpenFileChooser(title, selectedDir, ExtensionFilter.IMAGE_FILTER);
        }

        //Otherwise, we'll use a custom dialog.
		else
		{
            if(selectedDir == null || selectedDir.isEmpty())
        	{
                selectedDir = lastDirectoryUsed;
        	}

            File file = null;

    		// Same directory fallback and result handling as showFileChooser, but with only the
    		// image filter, an image file view and a preview accessory bound to this chooser.
    		JFileChooser fc = new JFileChooser(selectedDir);
            fc.setAcceptAllFileFilterUsed(false);
    		fc.addChoosableFileFilter(ExtensionFilter.IMAGE_FILTER);
    		fc.setFileView(new ImageFileView());
    		fc.setAccessory(new ImagePreview(fc));

    		int returnVal = fc.showDialog(SW.get(), title);

    		if(returnVal == JFileChooser.APPROVE_OPTION)
    		{
 	    		file = fc.getSelectedFile();
	    		lastDirectoryUsed = file.getParent();
	    	}

            return file;
        }
	}

	public static final class ExtensionFilter extends FileFilter
	{
		/**
		 * Extensions are stored lowercase because accept lowercases the name's extension before
		 * looking it up; this set is public and shared by reference with IMAGE_FILTER.
		 */
		public static final Set<String> IMAGE_EXTENTIONS = new HashSet<String>();

		static
		{
			IMAGE_EXTENTIONS.add("jpeg");
			IMAGE_EXTENTIONS.add("jpg");
			IMAGE_EXTENTIONS.add("gif");
			IMAGE_EXTENTIONS.add("tiff");
			IMAGE_EXTENTIONS.add("tif");
			IMAGE_EXTENTIONS.add("png");
			IMAGE_EXTENTIONS.add("svg");
			IMAGE_EXTENTIONS.add("svgz");
		}

		public static final ExtensionFilter ZIP_FILTER;
		public static final ExtensionFilter CALLERA_FILTER;
		public static final ExtensionFilter IMAGE_FILTER;
		public static final ExtensionFilter FOLDER_FILTER;

		// ------------------------------------------------------------
		// -------------------------------------------------- Constants

		static
		{
			// Each single-extension filter accepts files with that extension plus any directory.
			ZIP_FILTER = new ExtensionFilter("zip");
			CALLERA_FILTER = new ExtensionFilter("callera");
			IMAGE_FILTER = new ExtensionFilter("Image", IMAGE_EXTENTIONS);
			// An empty extension set makes accept true only for directories.
			FOLDER_FILTER = new ExtensionFilter("Folder", new HashSet<String>());
		}

		// -----------------------------------------------------------
		// ---------------------------------------------------- Fields

		private final String         description;
		private final Set<String> 	 extensions;

		// ------------------------------------------------------------
		// ----------------------------------------------- Constructors

		/** Creates a new ExtensionFilter object.
		 * @param extension file extension
		 */
		public ExtensionFilter(final String extension)
		{
		    extensions = new HashSet<String>();
			extensions.add(extension);
		    // The description is the extension in upper case after a dot, for example "zip"
		    // becomes ".ZIP"; the extension is stored as given, so one passed in upper case never
		    // matches.
		    this.description = "." + extension.toUpperCase(Locale.ENGLISH);

		}

		/** Creates a new ExtensionFilter object.
		 * @param description Description shown in the file chooser for the
		 *      selected file extension(s)
		 * @param extension Allowed file extension(s)
		 */
		public ExtensionFilter(final String description, final Set<String> extension)
		{
			// The given set is kept, not copied, so later changes to it change what this filter
			// accepts.
			extensions = extension;
		    this.description = description;
		}

        /** Creates a new ExtensionFilter object.
         * @param description Description shown in the file chooser for the
         *      selected file extension(s)
         * @param extension Allowed file extension(s)
         */
        public ExtensionFilter(final String description, final String[] extension)
        {
            // The array is copied into a new set; duplicate entries collapse into one.
            extensions = new HashSet<String>(Arrays.asList(extension));
            this.description = description;
        }

		// ------------------------------------------------------------
		// ---------------------------------------------- Public Methods

		@Override
		public boolean accept(final File f)
		{
			// The extension is taken after the last dot and lowercased: "PHOTO.JPG" gives "jpg"
			// and is accepted by the image filter, while a name without a dot gives "" and is
			// rejected unless it is a directory.
			String extension = FilenameUtils.getExtension(f.getName()).toLowerCase(Locale.ENGLISH);
			// Directories always pass so the user can navigate through folders whatever the
			// filter.
			return f.isDirectory() || extensions.contains(extension);
		}

		@Override
		public String getDescription()
		{
			// The shown text is the localized filter template with this filter's description
			// filled in.
			return lang.get("menu.file.importgame.filter", new String[]{description});
		}
	}

	public static SourceListItem createItem(String url, String name)
	{
		// The icon path is built from the given url, for example "x" loads "res/libraries/x.png".
		Icon projectIcon = Loader.loadIcon("res/libraries/" + url + ".png");
		return new SourceListItem(name, projectIcon);
	}

    public static SourceListItem createFolderItem(Folder f)
	{
	    Icon projectIcon;
	    // Folders without their own icon use the small bundled folder icon; a custom icon is
	    // scaled to 16 by 16 pixels to match it.
	    if(f.getIcon() == null)
	    {
			projectIcon = Loader.loadIcon("res/libraries/folder-small.png");
	    }
	    else
	    {
	        projectIcon = new ImageIcon(f.getIcon().getScaledInstance(16, 16, Image.SCALE_DEFAULT));
	    }
		return new SourceListItem(f.getName(), projectIcon);
	}

    /**
     * Gets an image on the clipboard
     * @return the clipboard image, or null if there is none
     */
    public static Image getImageFromClipboard()
    {
        // Reads whatever the system clipboard currently holds, with no requestor.
        Transferable transferable = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);

        // Only content offering the standard image flavor is read; anything else is logged at
        // debug level and gives null.
        if(transferable != null && transferable.isDataFlavorSupported(DataFlavor.imageFlavor))
        {
            try
            {
                return (Image)transferable.getTransferData(DataFlavor.imageFlavor);
            }
            catch (UnsupportedFlavorException e)
            {
                // A flavor that disappears between the check and the read, or a failed read, is
                // logged and the method falls through to return null.
                log.error(e.getMessage(), e);
            }
            catch (IOException e)
            {
                log.error(e.getMessage(), e);
            }
        }
        else
	    {
	        log.debug("That wasn't an image.");
	    }

        return null;
    }
}
