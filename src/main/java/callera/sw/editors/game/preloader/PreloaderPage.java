/*
 * Builds a Swing editor for a game's loading screen: four settings pages (basics, background, bar
 * geometry, bar colors) are picked from a toggle toolbar and shown in a left-hand viewport, beside
 * a scaled, zoomable preview. Every control takes its starting value from the shared
 * Game.getGame() object while the pages are built. refresh() copies all controls back into that
 * object and repaints the preview, which draws only from Game fields and never reads the controls.
 * RefreshListener triggers refresh on the combo, color and spinner changes registered in
 * addListeners. The constructor's order matters: the pages, viewport and preview must all exist
 * before the first page is shown and before refresh runs.
 */
package callera.sw.editors.game.preloader;

import com.jidesoft.combobox.ColorComboBox;
import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

import callera.core.lib.Game;
import callera.sw.Session;
import callera.sw.app.App;
import callera.sw.editors.font.FontPage;
import callera.sw.editors.game.settings.GameLogoAction;
import callera.sw.lnf.AluminumTabbedPaneUI;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Fonts;
import callera.sw.util.HTML;
import callera.sw.util.Loader;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.comp.DecoratedPanel;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.RoundedPanel;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.comp.text.FieldVerifier;
import callera.sw.util.dg.DialogPanel;

@SuppressWarnings("serial")
public final class PreloaderPage extends JPanel implements ActionListener, FieldVerifier
{
    /**
     * Used only to log a stored splash style that falls outside the combo's range.
     */
    private static final Logger log = Logger.getLogger(PreloaderPage.class);
    
    /**
     * Translated strings serve both as visible labels and as the action commands that
     * actionPerformed matches against.
     */
    private static final LanguagePack lang = LanguagePack.get();
    
    /**
     * Holds exactly one settings page at a time, swapped by switchTo; it is null until
     * createEditPanel runs.
     */
    private JPanel viewport;
    /**
     * Created in createCenterPanel; refresh and the zoom commands repaint it, so it must exist
     * before either is used.
     */
    private LoaderPreviewPane preview;

    /**
     * Each page is built once and kept, so switching pages never loses what the user has entered.
     */
    private DialogPanel mainPage, stylePage, barPage, colorPage;

    private JComboBox<String> splashStyle, barLocation;

    private ColorComboBox backgroundColor, barColor, barBackgroundColor, borderColor;

    /**
     * Only the size, thickness and web offset spinners are registered in addListeners; the phone
     * and tablet spinners reach Game on the next refresh started by another control or by save.
     */
    private JSpinner borderThickness, barWidth, barHeight, barOffsetX, barOffsetY, barOffsetXPhone, barOffsetYPhone, barScalePhone, barOffsetXTablet, barOffsetYTablet, barScaleTablet;

    private AutoVerifyField lockUrl, url;

    /**
     * Holds the chosen background image; refresh copies getLogo() into Game.
     */
    private GameLogoAction act;

    /**
     * A single instance is shared by every registered control, so any change leads to the same
     * full refresh.
     */
    private final RefreshListener listener = new RefreshListener();

    public PreloaderPage()
    {
        super();
        
        // BorderLayout holds the title at the top, the settings column on the left and the preview
        // in the center.
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Theme.BORDER_COLOR));
        setBackground(Theme.BG_COLOR);

        add(new TitlePanel(), BorderLayout.NORTH);

        // Each create*Page call assigns control fields that refresh later reads, so all four must
        // finish before refresh runs.
        createMainPage();
        createStylePage();
        createBarPage();
        createBarColorPage();

        // createEditPanel creates viewport and createCenterPanel creates preview; switchToMain and
        // refresh both dereference these, so they come after.
        add(createEditPanel(), BorderLayout.WEST);  
        add(createCenterPanel(), BorderLayout.CENTER);
        switchToMain();
        
        // Runs before listeners are attached so Game receives the initial state once, including a
        // splash style that was reset to 0. A listener firing during page construction would call
        // refresh while later control fields are still null.
        refresh();
        addListeners();

        preview.repaint();
    }

    /**
     * Gradient header with the page title; the preferred width of 1 is a placeholder because the
     * NORTH region stretches it to the full width.
     */
    private static final class TitlePanel extends PaintPanel
    {
        public TitlePanel()
        {
            super();

            setVertical(true);
            setStartColor(Theme.COMMAND_BAR_START);
            setEndColor(Theme.COMMAND_BAR_END);
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            setPreferredSize(new Dimension(1, 35));

            JLabel title = new JLabel(lang.get("library.preloader"));
            title.setFont(Fonts.getTitleBoldFont());
            title.setForeground(Theme.TEXT_COLOR);
            // A 10-pixel strut gives the left inset, and the trailing glue keeps the title pinned
            // to the left.
            add(Box.createHorizontalStrut(10));
            title.setAlignmentY(0.5f);
            add(title);
            add(Box.createHorizontalGlue());
        }
    }

    /**
     * Connects combos and color boxes through their action events and spinners through change
     * events; both paths end in refresh.
     */
    private void addListeners()
    {
        barLocation.addActionListener(listener);
        splashStyle.addActionListener(listener);

        backgroundColor.addActionListener(listener);
        barColor.addActionListener(listener);
        barBackgroundColor.addActionListener(listener);
        borderColor.addActionListener(listener);
        
        borderThickness.addChangeListener(listener);
        barWidth.addChangeListener(listener);
        barHeight.addChangeListener(listener);
        barOffsetX.addChangeListener(listener);
        barOffsetY.addChangeListener(listener);
    }

    /**
     * Adapts both Swing event kinds to the same refresh call.
     */
    private final class RefreshListener implements ActionListener, ChangeListener
    {
        public void actionPerformed(ActionEvent e)
        {
            refresh();
        }

        public void stateChanged(ChangeEvent e)
        {
            refresh();
        }
    }

    /**
     * Saving only pushes the current control values into the shared Game object; no separate
     * storage step happens here.
     */
    public void save()
    {
        refresh();
    }

    /**
     * Builds the bar size and offset page. Each control is created, added to its row and then
     * given its Game value, and spinner limits come from the current screen size.
     */
    private void createBarPage()
    {
        barPage = new DialogPanel(Theme.EDITOR_BG_COLOR);
        barPage.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        final DialogPanel wrapper = new DialogPanel(Theme.LIGHT_BG_COLOR3); 
        final JPanel group = new DecoratedPanel();
        group.setLayout(new BorderLayout());
        group.add(wrapper, BorderLayout.CENTER);
        
        JLabel title = new JLabel(new HTML(lang.get("loader.bar.title")).biggerFont().bold().wrap());
        title.setForeground(Theme.TEXT_COLOR);
        wrapper.addGenericRow(title);
        wrapper.finishBlock();

        // The index order is the contract with paintComponent: 0 is middle, 1 is top, 2 is bottom.
        barLocation = new JComboBox<String>(new String [] {lang.get("globals.middle"), lang.get("globals.top"), lang.get("globals.bottom")});
        wrapper.addDropdown(lang.get("loader.bar.loc"), barLocation);
        barLocation.setSelectedIndex(Game.getGame().barLocation);

        // The upper limit is the screen width, so the spinner cannot go wider than the screen.
        barWidth = FontPage.createSpinner(Game.getGame().getScreenWidth(), 0);
        wrapper.addGenericRow(lang.get("loader.bar.width"), FontPage.wrapSpinner(barWidth));
        barWidth.setValue(Game.getGame().barWidth);

        barHeight = FontPage.createSpinner(Game.getGame().getScreenHeight(), 0);
        wrapper.addGenericRow(lang.get("loader.bar.height"), FontPage.wrapSpinner(barHeight));
        barHeight.setValue(Game.getGame().barHeight);
        
        // Border thickness is limited to 1000 regardless of screen size.
        borderThickness = FontPage.createSpinner(1000, 0);
        wrapper.addGenericRow(lang.get("loader.bar.thickness"), FontPage.wrapSpinner(borderThickness));
        borderThickness.setValue(Game.getGame().borderThickness);

        wrapper.finishBlock();

        JTabbedPane tabs = new JTabbedPane();
        tabs.setBackground(Theme.LIGHT_BG_COLOR3);
        tabs.setUI(new AluminumTabbedPaneUI());

        // DialogPanel gets a null background color except on Linux, where the tab panels use
        // LIGHT_BG_COLOR2.
        Color color = null;
        if(Util.isLinux())
        {
            color = Theme.LIGHT_BG_COLOR2;
        }
        
        DialogPanel p;
        
        p = new DialogPanel(color);
        tabs.add(p, lang.get("globals.web"));
        DialogPanel webOffsets = p;
        
        // The range runs from minus to plus the screen width, so the bar can be shifted until it
        // is fully off either edge.
        barOffsetX = FontPage.createSpinner(-Game.getGame().getScreenWidth(), Game.getGame().getScreenWidth(), 0);
        p.addGenericRow(lang.get("loader.bar.offset.x"), FontPage.wrapSpinner(barOffsetX));
        barOffsetX.setValue(Game.getGame().barOffsetX);
        
        barOffsetY = FontPage.createSpinner(-Game.getGame().getScreenHeight(), Game.getGame().getScreenHeight(), 0);
        p.addGenericRow(lang.get("loader.bar.offset.y"), FontPage.wrapSpinner(barOffsetY));
        barOffsetY.setValue(Game.getGame().barOffsetY);
        
        p.finishBlock();
        
        
        p = new DialogPanel(color);
        tabs.add(p, "iPhone");
        
        barOffsetXPhone = FontPage.createSpinner(-Game.getGame().getScreenWidth(), Game.getGame().getScreenWidth(), 0);
        p.addGenericRow(lang.get("loader.bar.offset.x"), FontPage.wrapSpinner(barOffsetXPhone));
        barOffsetXPhone.setValue(Game.getGame().barOffsetXPhone);
        
        barOffsetYPhone = FontPage.createSpinner(-Game.getGame().getScreenHeight(), Game.getGame().getScreenHeight(), 0);
        p.addGenericRow(lang.get("loader.bar.offset.y"), FontPage.wrapSpinner(barOffsetYPhone));
        barOffsetYPhone.setValue(Game.getGame().barOffsetYPhone);
        
        // The stored float is widened to double for setValue; refresh turns it back with
        // Float.parseFloat on the spinner value's text.
        barScalePhone = FontPage.createSpinner(1, 10, 1, .01f);
        p.addGenericRow(lang.get("loader.bar.scale"), FontPage.wrapSpinner(barScalePhone, "x"));
        barScalePhone.setValue((double) Game.getGame().barScalePhone);
        
        p.finishBlock();
        
        
        p = new DialogPanel(color);
        tabs.add(p, "iPad");
        
        barOffsetXTablet = FontPage.createSpinner(-Game.getGame().getScreenWidth(), Game.getGame().getScreenWidth(), 0);
        p.addGenericRow(lang.get("loader.bar.offset.x"), FontPage.wrapSpinner(barOffsetXTablet));
        barOffsetXTablet.setValue(Game.getGame().barOffsetXTablet);
        
        barOffsetYTablet = FontPage.createSpinner(-Game.getGame().getScreenHeight(), Game.getGame().getScreenHeight(), 0);
        p.addGenericRow(lang.get("loader.bar.offset.y"), FontPage.wrapSpinner(barOffsetYTablet));
        barOffsetYTablet.setValue(Game.getGame().barOffsetYTablet);
        
        barScaleTablet = FontPage.createSpinner(1, 10, 2, .01f);
        p.addGenericRow(lang.get("loader.bar.scale"), FontPage.wrapSpinner(barScaleTablet, "x"));
        barScaleTablet.setValue((double) Game.getGame().barScaleTablet);
        
        p.finishBlock();
        
        
        wrapper.addGenericRow(webOffsets);
        wrapper.finishBlock();
        
        barPage.addGenericRow(group);
        barPage.finishBlock();
        
        barPage.addFinalRow(new JLabel());
    }

    /**
     * Builds the bar color page with three color boxes for fill, border and track. An empty
     * selection is turned into transparent black in refresh.
     */
    private void createBarColorPage()
    {
        colorPage = new DialogPanel(Theme.EDITOR_BG_COLOR);
        colorPage.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        final DialogPanel wrapper = new DialogPanel(Theme.LIGHT_BG_COLOR3); 
        final JPanel group = new DecoratedPanel();
        group.setLayout(new BorderLayout());
        group.add(wrapper, BorderLayout.CENTER);
        
        JLabel title = new JLabel(new HTML(lang.get("loader.color.title")).biggerFont().bold().wrap());
        title.setForeground(Theme.TEXT_COLOR);
        wrapper.addGenericRow(title);
        wrapper.finishBlock();

        barColor = FontPage.createColorBox(true);
        wrapper.addColorPicker(lang.get("loader.color.color"), barColor);
        barColor.setSelectedColor(Game.getGame().barColor);
        
        borderColor = FontPage.createColorBox(true);
        wrapper.addColorPicker(lang.get("loader.color.border"), borderColor);
        borderColor.setSelectedColor(Game.getGame().borderColor);
        
        barBackgroundColor = FontPage.createColorBox(true);
        wrapper.addColorPicker(lang.get("loader.color.bg"), barBackgroundColor);
        barBackgroundColor.setSelectedColor(Game.getGame().barBackgroundColor);

        wrapper.finishBlock();      
        
        colorPage.addGenericRow(group);
        colorPage.finishBlock();
        
        colorPage.addFinalRow(new JLabel());
    }

    /**
     * Builds the basics page: author and lock URLs, the splash style combo, and either a thank-you
     * note or an upgrade button, depending on the session.
     */
    private void createMainPage()
    {
        mainPage = new DialogPanel(Theme.EDITOR_BG_COLOR);
        mainPage.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        final DialogPanel sWrapper = new DialogPanel(Theme.LIGHT_BG_COLOR3); 
        final JPanel sGroup = new DecoratedPanel();
        sGroup.setLayout(new BorderLayout());
        sGroup.add(sWrapper, BorderLayout.CENTER);
        
        JLabel sTitle = new JLabel(new HTML(lang.get("globals.basics")).biggerFont().bold().wrap());
        sTitle.setForeground(Theme.TEXT_COLOR);
        sWrapper.addGenericRow(sTitle);
        sWrapper.finishBlock();

        // This page serves as the field's verifier, and verifyText accepts any text, so the error
        // icon is turned off.
        url = new AutoVerifyField(16, this, "");
        url.disableErrorIcon();
        url.setText(Game.getGame().authorURL);
        sWrapper.addTextField(lang.get("loader.url"), url);

        lockUrl = new AutoVerifyField(16, this, "");
        lockUrl.disableErrorIcon();
        lockUrl.setText(Game.getGame().lockURL);
        sWrapper.addTextField(lang.get("loader.lock"), lockUrl);

        JLabel l = new JLabel(HTML.wrap(lang.get("loader.lock.info")));
        l.setForeground(Theme.TEXT_COLOR.darker());          
        sWrapper.addGenericRow("", l);

        sWrapper.addGenericRow("", new JLabel(HTML.WRAPPED_BREAK));

        splashStyle = new JComboBox<String>(new String [] {lang.get("loader.splash2"), lang.get("loader.splash3"), lang.get("loader.splash4")});
        sWrapper.addDropdown(lang.get("loader.splash"), splashStyle);

        // JComboBox.setSelectedIndex throws on an index outside 0..itemCount-1, so a stored style
        // beyond the three entries is logged and replaced by 0. refresh then writes 0 back into
        // Game.
        if(Game.getGame().splashStyle < 0 || Game.getGame().splashStyle >= splashStyle.getItemCount())
        {
            log.error("Used splash screen style that 3.0 no longer offers. Defaulting to banner instead.");
            splashStyle.setSelectedIndex(0);
        }
        else
        {
            splashStyle.setSelectedIndex(Game.getGame().splashStyle);
        }

        l = new JLabel(HTML.wrap(lang.get("loader.splash.info")));

        // When isFlashSubscriber is true the splash style is locked and the info text becomes a
        // thank-you message; otherwise the upgrade button below is added.
        if(Session.instance().isFlashSubscriber())
        {
            splashStyle.setEnabled(false);
            l.setText(HTML.wrap(lang.get("loader.splash.thanks")));                  
        }

        l.setForeground(Theme.TEXT_COLOR.darker());
        sWrapper.addGenericRow("", l);
        
        if(!Session.instance().isFlashSubscriber())
        {
            final GroupButton upgradeButton = new GroupButton(0);
            upgradeButton.disableEtching();
            upgradeButton.setText(lang.get("loader.upgrade"));
            upgradeButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    App.showUpsellPage(); 
                }
            });
            
            sWrapper.addGenericRow("", upgradeButton);
        }
        
        sWrapper.addGenericRow("", new JLabel(HTML.WRAPPED_BREAK));
        sWrapper.finishBlock();

        mainPage.addGenericRow(sGroup);
        mainPage.finishBlock();
        
        mainPage.addFinalRow(new JLabel());
    }
    
    /**
     * Builds the background page: a color box, a fixed-size image thumbnail with a picker button,
     * and a button that clears the image.
     */
    private void createStylePage()
    {
        stylePage = new DialogPanel(Theme.EDITOR_BG_COLOR);
        stylePage.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        final DialogPanel sWrapper = new DialogPanel(Theme.LIGHT_BG_COLOR3); 
        final JPanel sGroup = new DecoratedPanel();
        sGroup.setLayout(new BorderLayout());
        sGroup.add(sWrapper, BorderLayout.CENTER);
        
        JLabel sTitle = new JLabel(new HTML(lang.get("loader.style")).biggerFont().bold().wrap());
        sTitle.setForeground(Theme.TEXT_COLOR);
        sWrapper.addGenericRow(sTitle);
        sWrapper.finishBlock();

        backgroundColor = FontPage.createColorBox(true);
        sWrapper.addColorPicker(lang.get("font.color"), backgroundColor);
        backgroundColor.setSelectedColor(Game.getGame().backgroundColor);

        // Setting minimum, preferred and maximum to the same 120x90 keeps the thumbnail from
        // resizing with the layout.
        final RoundedPanel imgPanel = new RoundedPanel(0);
        imgPanel.setLayout(new BorderLayout());        
        imgPanel.setBackground(Theme.LIGHT_BG_COLOR);
        final Dimension d = new Dimension(120, 90);
        imgPanel.setPreferredSize(d);
        imgPanel.setMinimumSize(d);
        imgPanel.setMaximumSize(d);
        final JLabel imageLabel = new JLabel();
        imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        imageLabel.setVerticalAlignment(SwingConstants.CENTER);
        imageLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        imageLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
        imageLabel.setForeground(Theme.TEXT_COLOR);
        imgPanel.add(imageLabel, BorderLayout.CENTER);

        final GroupButton button = new GroupButton(0);
        button.disableEtching();
        // The action updates imageLabel with the chosen image; refresh(backgroundImage) fills in
        // the thumbnail from the stored image.
        act = new GameLogoAction(imageLabel, this);
        button.setAction(act);
        act.refresh(Game.getGame().backgroundImage);

        final GroupButton clearButton = new GroupButton(0);
        clearButton.disableEtching();
        clearButton.setText(lang.get("loader.bg.clear"));
        clearButton.addActionListener(new ActionListener()
        {
            // Clears the action's image first, so the refresh that follows writes a null
            // backgroundImage into Game and the preview drops the image.
            public void actionPerformed(ActionEvent e)
            {
                act.refresh(null);
                refresh();
            }
        });

        sWrapper.addGenericRow(lang.get("loader.bg"), imgPanel);
        sWrapper.addGenericRow("", button);
        sWrapper.addGenericRow("", clearButton);

        JLabel l = new JLabel(HTML.wrap(lang.get("loader.bg.info")));
        l.setText(HTML.wrap(lang.get("loader.bg.info2")));
        l.setForeground(Theme.TEXT_COLOR.darker());          
        sWrapper.addGenericRow("", l);

        sWrapper.addGenericRow("", new JLabel(HTML.WRAPPED_BREAK));
        
        sWrapper.finishBlock();
        
        stylePage.addGenericRow(sGroup);
        stylePage.finishBlock();
        
        stylePage.addFinalRow(new JLabel());
    }
    
    /**
     * Left column: a category toolbar above the viewport. The preferred width of 400 is kept,
     * while WEST stretches the height.
     */
    public JPanel createEditPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.setBackground(Theme.LIGHT_BG_COLOR);
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0), BorderFactory.createMatteBorder(0, 0, 0, 1, Theme.BORDER_COLOR)));
        panel.setPreferredSize(new Dimension(400, 1));
 
        panel.add(createToolbar(), BorderLayout.NORTH);
        
        // Left empty here; switchTo fills it.
        viewport = new JPanel();
        viewport.setLayout(new BorderLayout());
        
        panel.add(viewport, BorderLayout.CENTER); 
        return panel;
    }

    /**
     * Right side: a zoom toolbar above a scroll pane holding the preview, with a 20-pixel inset
     * around it.
     */
    public JPanel createCenterPanel()
    {
        JPanel centerPanel = new JPanel();
        centerPanel.setLayout(new BorderLayout());
        centerPanel.setBackground(Theme.LIGHT_BG_COLOR);
        centerPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20), BorderFactory.createLineBorder(Theme.BORDER_COLOR, 0)));

        preview = new LoaderPreviewPane(); 
        
        JScrollPane scroller = UI.createScrollPane(preview);
        
        scroller.setBackground(Theme.LIGHT_BG_COLOR);
        scroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        scroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        
        // The preview takes its size only from resetSize, so it needs a size before the scroll
        // pane lays it out.
        preview.resetSize();
        preview.revalidate();
        preview.repaint();
        scroller.revalidate();

        JPanel rightSide = new JPanel(new BorderLayout());
        // This page is the zoom toolbar's listener, so its commands arrive in actionPerformed.
        rightSide.add(UI.createZoomToolbar(this), BorderLayout.NORTH);
        rightSide.add(scroller, BorderLayout.CENTER);

        centerPanel.add(rightSide, BorderLayout.CENTER);
        
        return centerPanel;
    }
    
    /**
     * Centered toggle buttons in one ButtonGroup, so only one category is selected at a time. The
     * first one starts selected to match switchToMain in the constructor.
     */
    public JPanel createToolbar()
    {
        PaintPanel buttonPanel = UI.createLightButtonPanel1();
        ButtonGroup group = new ButtonGroup();
        
        buttonPanel.add(Box.createHorizontalGlue());
        JToggleButton b = UI.addMacPreferencesButton("loader.cat.main", buttonPanel, group, this);
        b.setSelected(true);
        UI.addMacPreferencesButton("loader.cat.style", buttonPanel, group, this);
        UI.addMacPreferencesButton("loader.cat.bar", buttonPanel, group, this);
        UI.addMacPreferencesButton("loader.cat.color", buttonPanel, group, this);
        buttonPanel.add(Box.createHorizontalGlue());
        
        return buttonPanel;
    }

    /**
     * Dispatches by comparing the action command with the translated text for each key, which
     * covers both the category buttons and the zoom buttons. Unknown commands are ignored.
     */
    public void actionPerformed(ActionEvent e)
    {
        String msg = e.getActionCommand();
        
        if(msg.equals(lang.get("loader.cat.main")))
        {
            switchToMain();
        }
        
        else if(msg.equals(lang.get("loader.cat.style")))
        {
            switchToStyle();
        }
        
        else if(msg.equals(lang.get("loader.cat.bar")))
        {
            switchToBar();            
        }
        
        else if(msg.equals(lang.get("loader.cat.color")))
        {
            switchToBarColor();            
        }
        
        else if(msg.equals(lang.get("tools.zoom.in")))
        {
            preview.zoomIn();
            // The whole page is revalidated so the scroll pane picks up the preview's new
            // preferred size.
            revalidate();
            repaint();
        }
        
        else if(msg.equals(lang.get("tools.zoom.out")))
        {
            preview.zoomOut();
            revalidate();
            repaint();
        }
    }

    /**
     * Removes the current page and adds the new one. Revalidate and repaint are needed because
     * Swing does not lay out or redraw a container after removeAll/add by itself.
     */
    private void switchTo(JPanel p)
    {
        viewport.removeAll();
        viewport.add(p, BorderLayout.CENTER);
        viewport.revalidate();
        viewport.repaint();
    }
    
    public void switchToMain()
    {
        switchTo(mainPage);
    }

    public void switchToStyle()
    {
        switchTo(stylePage);
    }

    public void switchToBar()
    {
        switchTo(barPage);
    }

    public void switchToBarColor()
    {
        switchTo(colorPage);
    }
  
    /**
     * Turns a null color into fully transparent black, so Game never stores a null color and the
     * painter never sets one. Non-null colors are returned as they are.
     */
    public static Color handleColor(Color c)
    {
        if(c == null)
        {
            return new Color(0, 0, 0, 0);
        }
        
        return c;
    }

    /**
     * Copies every control into the shared Game object, then repaints the preview. Spinner values
     * are read back by parsing their text, for example an integer spinner holding 12 gives "12"
     * and then 12.
     */
    public void refresh()
    {
        // An empty color box becomes transparent through handleColor.
        Game.getGame().backgroundColor = handleColor(backgroundColor.getSelectedColor());
        Game.getGame().barColor = handleColor(barColor.getSelectedColor());
        Game.getGame().barBackgroundColor = handleColor(barBackgroundColor.getSelectedColor());
        Game.getGame().borderColor = handleColor(borderColor.getSelectedColor());
        
        // The index uses the same 0 middle, 1 top, 2 bottom order that paintComponent branches on.
        Game.getGame().barLocation = barLocation.getSelectedIndex();
        Game.getGame().borderThickness = Integer.parseInt(borderThickness.getValue().toString());
        Game.getGame().barWidth = Integer.parseInt(barWidth.getValue().toString());
        Game.getGame().barHeight = Integer.parseInt(barHeight.getValue().toString());
        Game.getGame().barOffsetX = Integer.parseInt(barOffsetX.getValue().toString());
        Game.getGame().barOffsetY = Integer.parseInt(barOffsetY.getValue().toString());
        
        Game.getGame().barOffsetXPhone = Integer.parseInt(barOffsetXPhone.getValue().toString());
        Game.getGame().barOffsetYPhone = Integer.parseInt(barOffsetYPhone.getValue().toString());
        Game.getGame().barScalePhone = Float.parseFloat(barScalePhone.getValue().toString());
        
        Game.getGame().barOffsetXTablet = Integer.parseInt(barOffsetXTablet.getValue().toString());
        Game.getGame().barOffsetYTablet = Integer.parseInt(barOffsetYTablet.getValue().toString());
        Game.getGame().barScaleTablet = Float.parseFloat(barScaleTablet.getValue().toString());
                
        Game.getGame().authorURL = url.getText();
        Game.getGame().lockURL = lockUrl.getText();

        // Null when no image is set or after the clear button, and the preview then skips drawing
        // an image.
        Game.getGame().backgroundImage = act.getLogo();

        Game.getGame().splashStyle = splashStyle.getSelectedIndex();
        
        // Only the preview is repainted; the edit controls already show their own state.
        preview.repaint();
    }

    /**
     * Draws the loading screen in game coordinates, shrunk so that at zoom 1 the full screen width
     * fills 332 pixels, then multiplied by zoomScale.
     */
    private static final class LoaderPreviewPane extends JPanel
    {
        private static final int IDEAL_WIDTH = 332;
        private final float defaultScale;
        
        private float zoomScale = 1.0f;

        public LoaderPreviewPane()
        {
            super();
            setBackground(Theme.LIGHT_BG_COLOR);
            // Fixed when the pane is built, so a later change to the screen width is not
            // reflected. For example, a 640-wide screen gives 332/640 = 0.51875.
            defaultScale = (float) IDEAL_WIDTH / Game.getGame().getScreenWidth();
        }

        /**
         * Paints the background color and image, then the border, track and half-filled bar, then
         * the splash banner. Later fills cover earlier ones, so this order is needed.
         */
        public void paintComponent(Graphics gg)
        {
            super.paintComponent(gg);
            
            Graphics2D g2 = (Graphics2D) gg;
            
            // After this scale every coordinate below is in game pixels; at zoom 2 with
            // defaultScale 0.51875 one game pixel is about 1.04 screen pixels.
            g2.scale(
                defaultScale * zoomScale, 
                defaultScale * zoomScale);
            
            int scaledW = Game.getGame().getScreenWidth();
            int scaledH = Game.getGame().getScreenHeight();
            
            Rectangle clip = gg.getClipBounds();

            gg.setColor(PreloaderPage.handleColor(Game.getGame().backgroundColor));
            gg.fillRect(0, 0, scaledW, scaledH);

            if(Game.getGame().backgroundImage != null)
            {
                gg.drawImage(Game.getGame().backgroundImage, 0, 0, null);
            }
            
            int barWidth = Game.getGame().barWidth;
            int barHeight = Game.getGame().barHeight;
            int barOffsetX = Game.getGame().barOffsetX;
            int barOffsetY = Game.getGame().barOffsetY;
            int borderThickness = Game.getGame().borderThickness;
            
            int barX;
            int barY;
            
            // With a 640x480 screen and a 200x20 bar, middle gives (220, 230), and bottom gives y
            // = 460, flush with the lower edge.
            if(Game.getGame().barLocation == 0)
            {
                barX = scaledW/2 - barWidth/2;
                barY = scaledH/2 - barHeight/2;                    
            }
            
            else if(Game.getGame().barLocation == 1)
            {
                barX = scaledW/2 - barWidth/2;
                // Top placement starts one border thickness down, so the outer border begins at y
                // = 0.
                barY = 0 + borderThickness;                    
            }
            
            else
            {
                barX = scaledW/2 - barWidth/2;
                barY = scaledH - barHeight;
            }
            
            gg.setColor(PreloaderPage.handleColor(Game.getGame().borderColor));
            // The border rectangle grows outward by the thickness on every side; with thickness 2
            // and the bar at (220, 230) it fills (218, 228) at 204x24. The track drawn next covers
            // the middle.
            gg.fillRect(-borderThickness + barX + barOffsetX, -borderThickness + barY + barOffsetY, barWidth + 2 * borderThickness, barHeight + 2 * borderThickness);
            
            gg.setColor(PreloaderPage.handleColor(Game.getGame().barBackgroundColor));
            gg.fillRect(barX + barOffsetX, barY + barOffsetY, barWidth, barHeight);    
            
            // The preview always shows the bar half loaded: a 200-wide bar is filled 100 pixels.
            int currentLoaded = (int) (barWidth * 0.5);

            gg.setColor(PreloaderPage.handleColor(Game.getGame().barColor));
            gg.fillRect(barX + barOffsetX, barY + barOffsetY, currentLoaded, barHeight);

            //Splash banner in the lower right corner, sized by the web scale
            int scale = (int) Game.getGame().webScale.value;
            
            // Integer division: with scale 1 the banner is 114x62 at (W-116, H-62); with scale 2
            // it is 57x31 at (W-59, H-31).
            int x1 = scaledW - 114 / scale - 2;
            int y1 = scaledH - 62 / scale;
            int x2 = 114 / scale;
            int y2 = 62 / scale;
            
            // Indexes 0 to 2 match the three splash combo entries; any other value draws no
            // banner.
            if(Game.getGame().splashStyle == 0)
            {
                g2.drawImage(Loader.loadIcon("res/snippet/b1.png").getImage(), x1, y1, x2, y2, null);
            }

            else if(Game.getGame().splashStyle == 1)
            {
                g2.drawImage(Loader.loadIcon("res/snippet/b2.png").getImage(), x1, y1, x2, y2, null);
            }

            else if(Game.getGame().splashStyle == 2)
            {
                g2.drawImage(Loader.loadIcon("res/snippet/b3.png").getImage(), x1, y1, x2, y2, null);
            }

            // Restores the clip read before drawing.
            gg.setClip(clip);
            
            g2.scale(1, 1);
        }
        
        /**
         * Each step doubles or halves the zoom within the limits set by setZoomScale. The new size
         * must be set before revalidate so the scroll pane can lay out again.
         */
        public void zoomIn()
        { 
            setZoomScale(zoomScale * 2.0f); 
            resetSize();
            revalidate();
            repaint();    
        }
        
        public void zoomOut()
        {
            setZoomScale(zoomScale / 2.0f);
            resetSize();
            revalidate();
            repaint();
        }
        
        public void resetSize()
        {
            // The pixel size equals the painted area: a 640x480 screen at zoom 1 gives 332x249,
            // and at zoom 2 gives 664x498.
            int w = (int) (defaultScale * zoomScale * Game.getGame().getScreenWidth());
            int h = (int) (defaultScale * zoomScale * Game.getGame().getScreenHeight());    
            
            Dimension d = new Dimension(w, h);
            setMinimumSize(d);
            setPreferredSize(d);   
            setMaximumSize(d);
        }
        
        /**
         * Limits zoom to 0.25..4, so a zoom in from 4 stays at 4 and a zoom out from 0.25 stays at
         * 0.25.
         */
        private void setZoomScale(float scale)
        {
            if(scale > 4.0f) { scale = 4.0f; }
            else if(scale < 0.25f) { scale = 0.25f; }
            zoomScale = scale;
        }
    }

    /**
     * Accepts any text for both URL fields.
     */
    public boolean verifyText(JTextField f, String s)
    {        
        return true;
    }
}
