/*
 * A Swing panel that edits the web-build settings stored on the shared Game.getGame() object. The
 * constructor builds all three sub-pages at once, and each page reads its starting values from
 * Game as it is built. Toolbar toggle buttons and the public switchTo* methods swap one page at a
 * time into a single viewport. save() copies every control back onto Game in one pass. The
 * preloader combo, the file chooser and the four position spinners call save() as soon as they
 * change; the other controls are written back only when save() is called from outside.
 */
package callera.sw.editors.game.advanced;

import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.EnumMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import callera.core.lib.Game;
import callera.sw.Session;
import callera.sw.app.App;
import callera.sw.editors.font.FontPage;
import callera.sw.editors.game.settings.GamePropertiesDialog;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Fonts;
import callera.sw.util.HTML;
import callera.sw.util.Loader;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.comp.CapsuleButton;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.comp.text.FieldVerifier;
import callera.sw.util.dg.DialogPanel;

/*
 * Settings page for web builds: scaling, services and the preloader.
 */
public final class AdvancedPage extends JPanel implements FieldVerifier, ActionListener
{    
    /**
     * One shared language pack supplies every label, and actionPerformed also uses it to work out
     * which toolbar button was pressed.
     */
    private static final LanguagePack lang = LanguagePack.get();
    
    /**
     * Its selected index, 0 to 3, is what save() stores as Game.preloaderStyle.
     */
    private JComboBox<String> preloaderStyle;
    
    private AutoVerifyField cpm;
  
    /**
     * Holds the value loaded from and saved to Game.ngID; ng2 does the same for Game.ngKey.
     */
    private AutoVerifyField ng1;
    private AutoVerifyField ng2;
    
    private JSpinner swfX;
    private JSpinner swfY;
    private JSpinner swfWidth;
    private JSpinner swfHeight;
    
    private AutoVerifyField swfLoc;
    
    private JComboBox<Game.Scale> scaleField;
    private JComboBox<String> scaleMode;
    
    /**
     * One checkbox per scale, filled by GamePropertiesDialog.createScaleFields; an EnumMap returns
     * its values in enum order, so the checkbox row keeps that order.
     */
    private final EnumMap<Game.Scale, JCheckBox> scaleFields = new EnumMap<>(Game.Scale.class);
    
    private JCheckBox startInFullScreen;
    
    private JPanel viewport;
    private JToggleButton mainButton;
    private JToggleButton servicesButton;
    private JToggleButton splashButton;
    
    /**
     * Built once in the constructor and never rebuilt; switching pages only re-parents one of them
     * into the viewport, so each keeps its control state.
     */
    private final JPanel mainPage;
    private final JPanel servicesPage;
    private final JPanel splashPage;
    
    public AdvancedPage()
    {
        setLayout(new BorderLayout());
        setBackground(Theme.BG_COLOR);
        
        // All three pages are built before anything is shown, so every field save() reads is
        // already set once the constructor returns.
        mainPage = createMainPane();
        servicesPage = createServicesPane();
        splashPage = createSplashPane();
        
        add(new TitlePanel(), BorderLayout.NORTH);
        // createEditPanel assigns viewport, so it must run before the first switchTo call on the
        // next line.
        add(createEditPanel(), BorderLayout.CENTER);
        switchTo(mainPage);
    }
    
    public JPanel createEditPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.setBackground(Theme.LIGHT_BG_COLOR);
        panel.setBorder(BorderFactory.createCompoundBorder
        (
            BorderFactory.createEmptyBorder(0, 0, 0, 0), 
            BorderFactory.createMatteBorder(0, 0, 0, 1, Theme.BORDER_COLOR)
        ));
        // The width of 450 fixes the panel's width, while the height of 1 is ignored because
        // BorderLayout's CENTER region stretches the panel to fill the height.
        panel.setPreferredSize(new Dimension(450, 1));
        
        panel.add(createToolbar(), BorderLayout.NORTH);
        
        viewport = new JPanel();
        viewport.setLayout(new BorderLayout());
        panel.add(viewport, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Shows exactly one page by emptying the viewport first.
     */
    private void switchTo(JPanel p)
    {
        viewport.removeAll();
        viewport.add(p, BorderLayout.CENTER);
        // revalidate and repaint are needed because Swing does not lay out or redraw a visible
        // container again on its own after children are removed or added.
        viewport.revalidate();
        viewport.repaint();
    }
    
    public JPanel createToolbar()
    {
        PaintPanel buttonPanel = UI.createLightButtonPanel1();

        // The ButtonGroup keeps one toggle selected at a time, and mainButton starts selected to
        // match the page the constructor shows.
        ButtonGroup group = new ButtonGroup();
        mainButton = UI.addMacPreferencesButton("web.pages.main", buttonPanel, group, this);
        mainButton.setSelected(true);
	    servicesButton = UI.addMacPreferencesButton("web.pages.services", buttonPanel, group, this);
        splashButton = UI.addMacPreferencesButton("web.pages.splash", buttonPanel, group, this);
        buttonPanel.add(Box.createHorizontalGlue());
        return buttonPanel;    
    }   
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
        String msg = e.getActionCommand();
        
        // Matches the action command against the localized text of the same keys used to create
        // the buttons, so the routing depends on those three strings being different from each
        // other.
        if(msg.equals(lang.get("web.pages.main")))
        {
            switchTo(mainPage);
        }
        
        if(msg.equals(lang.get("web.pages.services")))
        {
            switchTo(servicesPage);
        }
        
        else if(msg.equals(lang.get("web.pages.splash")))
        {
            switchTo(splashPage);
        }
    }

    /**
     * setSelected on a toggle button does not fire an ActionEvent, so the page is switched
     * explicitly to keep the highlighted button and the visible page in step.
     */
    public void switchToMain()
    {
        mainButton.setSelected(true);
        switchTo(mainPage);
    }
    
    public void switchToServices()
    {
        servicesButton.setSelected(true);
        switchTo(servicesPage);
    }
    
    public void switchToSplash()
    {
        splashButton.setSelected(true);
        switchTo(splashPage);
    }
    
    private JPanel createMainPane()
    {
        DialogPanel panel = new DialogPanel(null);

        JLabel title = new JLabel(new HTML(lang.get("web.pages.main")).biggerFont().bold().wrap());
        title.setForeground(Theme.TEXT_COLOR);
        panel.addGenericRow(title);
        panel.finishBlock();
        
        scaleField = new JComboBox<>(Game.Scale.values());
        scaleField.setSelectedItem(Game.getGame().webScale);
        panel.addDropdown(lang.get("globals.scale"), scaleField, 250);
        panel.addDescriptionNoSpace(lang.get("dg.game.scale.info"));
        panel.addSpacerRow();
        
        // The stored scaleModeWeb is used as a position in this list, so it must be a valid index
        // into getScaleModesWebDesktop().
        scaleMode = new JComboBox<>(Game.getScaleModesWebDesktop());
        scaleMode.setSelectedIndex(Game.getGame().scaleModeWeb);
        panel.addDropdown(lang.get("mobile.settings.basic.scale"), scaleMode, 250);
        panel.addDescriptionNoSpace(lang.get("mobile.settings.basic.scale.i2"));
        panel.addSpacerRow();
        
        GamePropertiesDialog.createScaleFields(scaleFields, Game.getGame().webScales);        
        panel.addCheckboxRow("Scales", scaleFields.values());
        panel.addDescriptionNoSpace("Choose which high-resolution assets you want to use in your game.");
        panel.addSpacerRow();
        
        startInFullScreen = new JCheckBox();
        startInFullScreen.setSelected(Game.getGame().startInFullScreenWeb);
        panel.addCheckbox("Start In Full Screen?", startInFullScreen);
        panel.addDescriptionNoSpace("Start the game in Full Screen Mode.");
        
        panel.finishBlock();
        panel.addFinalRow(new JLabel());
        
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setBorder(BorderFactory.createEmptyBorder(20, 20, 0, 0));
        wrapper.add(panel, BorderLayout.CENTER);
        wrapper.setBackground(Theme.LIGHT_BG_COLOR3);
        wrapper.setOpaque(true);
        
        return wrapper;
    }
    
    private JPanel createServicesPane()
    {
        DialogPanel panel = new DialogPanel(null);
        
        JLabel title = new JLabel(new HTML(lang.get("web.services.title")).biggerFont().bold().wrap());
        title.setForeground(Theme.TEXT_COLOR);
        panel.addGenericRow(title);
        panel.finishBlock();
        
        // verifyText below accepts any text, so these fields never reject input; their contents
        // reach Game only when save() runs.
        ng1 = new AutoVerifyField(this, "");
        ng1.setText(Game.getGame().ngID);
        panel.addTextFieldRestrictedWidth(lang.get("web.ng.id"), ng1, 250);
        
        ng2 = new AutoVerifyField(this, "");
        ng2.setText(Game.getGame().ngKey);
        panel.addTextFieldRestrictedWidth(lang.get("web.ng.key"), ng2, 250);
        
        cpm = new AutoVerifyField(this, "");
        cpm.setText(Game.getGame().cpmID);
        panel.addTextFieldRestrictedWidth(lang.get("web.cpm.id"), cpm, 250);

        panel.finishBlock();
        panel.addFinalRow(new JLabel());
        
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setBorder(BorderFactory.createEmptyBorder(20, 20, 0, 0));
        wrapper.add(panel, BorderLayout.CENTER);
        wrapper.setBackground(Theme.LIGHT_BG_COLOR3);
        wrapper.setOpaque(true);
        
        return wrapper;
    }
    
    private JPanel createSplashPane()
    {
        RefreshListener listener = new RefreshListener();
        DialogPanel panel = new DialogPanel(null);
        
        // Created before the Choose button because the button's listener writes into this field.
        swfLoc = new AutoVerifyField(this, "");
        swfLoc.setText(Game.getGame().swfLoc);
                
        //Choose
        GroupButton button = new GroupButton(SwingConstants.CENTER);
        button.setText(lang.get("globals.choose2"));
        button.disableEtching();
        button.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                File file = UI.showOpenFileChooser(lang.get("globals.chooseswf")); 

                if(file != null)
                {
                    // Backslashes become forward slashes, so C:\games\intro.swf is stored as
                    // C:/games/intro.swf; save() then runs at once, and a null result leaves both
                    // the field and Game unchanged.
                    swfLoc.setText(file.getAbsolutePath().replace('\\', '/'));
                    save();
                }
            }
        });
        
        JLabel title = new JLabel(new HTML(lang.get("web.style.title")).biggerFont().bold().wrap());
        title.setForeground(Theme.TEXT_COLOR);
        panel.addGenericRow(title);
        panel.finishBlock();
        
        preloaderStyle = new JComboBox<>(new String[]
        {
            lang.get("globals.default"), 
            lang.get("web.swf"), 
            lang.get("web.ad.cpm"),
            lang.get("web.ad.ng")
        });
        
        //Clamp styles beyond the listed options to the last one.
        if (Game.getGame().preloaderStyle >= 4)
        {
            Game.getGame().preloaderStyle = 3;
        }
        
        // JComboBox.setSelectedIndex throws IllegalArgumentException for an index past the end,
        // which is why values of 4 and up are clamped first. The listener is added only after this
        // call, so the first selection does not run save() while the spinners and location field
        // below are still null.
        preloaderStyle.setSelectedIndex(Game.getGame().preloaderStyle);
        
        panel.addGenericRowNoFill(preloaderStyle);
        preloaderStyle.addActionListener(new ActionListener()
        {    
            @Override
            public void actionPerformed(ActionEvent e)
            {
                save();
            }    
        });
        
        
        preloaderStyle.setRenderer(new DefaultListCellRenderer()
        {
            // Loaded once per renderer and reused for every row rather than reloaded each time a
            // row is painted.
            ImageIcon icon = Loader.loadIcon("res/global/pro.png");
            
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
            {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                setText(value.toString());
                setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
                setHorizontalTextPosition(SwingConstants.LEFT);
                
                // On macOS the label is opaque only when selected, so unselected rows let the list
                // background show through.
                if (Util.isMacOSX())
                {
                    setOpaque(isSelected);
                }
                
                // Index -1 is the closed combo's display area and index 0 is the default style, so
                // both get an empty icon and only the three other styles show the badge. The empty
                // icon clears the one left from an earlier row, because the same label is reused
                // for every row.
                if (index > 0)
                {
                    setIcon(icon);
                }
                
                else
                {
                    setIcon(new ImageIcon());
                }
                
                return this;
            }
        });
        
        panel.addGenericRow("", new JLabel(HTML.WRAPPED_BREAK));
        panel.finishBlock();        
        
        title = new JLabel(new HTML(lang.get("web.swf.title")).biggerFont().bold().wrap());
        title.setHorizontalTextPosition(SwingConstants.LEFT);
        title.setIconTextGap(6);
        title.setIcon(Loader.loadIcon("res/global/pro-orange.png"));
        title.setForeground(Theme.TEXT_COLOR);
        panel.addGenericRow(title);
        panel.finishBlock();
        
        panel.addExpandableTextFieldButtonCombo(lang.get("globals.loc"), swfLoc, button);
        
        JLabel l = new JLabel(HTML.wrap(lang.get("web.swf.title.info")));
        l.setForeground(Theme.TEXT_COLOR.darker());
        
        panel.addGenericRow("", l);
        panel.addGenericRow("", new JLabel(HTML.WRAPPED_BREAK));
        
        swfX = FontPage.createSpinner(5000, 0);
        panel.addGenericRow(lang.get("globals.xpos"), FontPage.wrapSpinner(swfX, "px"));
        // The stored value is set before the listener is attached, so the initial value does not
        // trigger save(); the same order holds for all four spinners.
        swfX.setValue(Game.getGame().swfX);
        swfX.addChangeListener(listener);
        
        swfY = FontPage.createSpinner(5000, 0);
        panel.addGenericRow(lang.get("globals.ypos"), FontPage.wrapSpinner(swfY, "px"));
        swfY.setValue(Game.getGame().swfY);
        swfY.addChangeListener(listener);
        
        swfWidth = FontPage.createSpinner(5000, 0);
        panel.addGenericRow(lang.get("globals.width"), FontPage.wrapSpinner(swfWidth, "px"));
        swfWidth.setValue(Game.getGame().swfWidth);
        swfWidth.addChangeListener(listener);
        
        swfHeight = FontPage.createSpinner(5000, 0);
        panel.addGenericRow(lang.get("globals.height"), FontPage.wrapSpinner(swfHeight, "px"));
        swfHeight.setValue(Game.getGame().swfHeight);
        swfHeight.addChangeListener(listener);
        
        panel.finishBlock();
        panel.addFinalRow(new JLabel());
        
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setBorder(BorderFactory.createEmptyBorder(20, 20, 0, 0));
        wrapper.add(panel, BorderLayout.CENTER);
        wrapper.setBackground(Theme.LIGHT_BG_COLOR3);
        wrapper.setOpaque(true);
        
        return wrapper;
    }
    
    /**
     * Both the ActionEvent and ChangeEvent paths run save(); in this panel it is attached only as
     * the spinners' ChangeListener.
     */
    private final class RefreshListener implements ActionListener, ChangeListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        { 
            save();
        }
        
        @Override
        public void stateChanged(ChangeEvent e)
        { 
            save();
        }
    }
    
    /**
     * Static nested class, so it can use only the static lang field and none of the page's
     * controls.
     */
    private static final class TitlePanel extends PaintPanel
    {
        public TitlePanel()
        {
            setVertical(true);
            setStartColor(Theme.COMMAND_BAR_START);
            setEndColor(Theme.COMMAND_BAR_END);
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            // The width of 1 is a placeholder because the NORTH region stretches the bar to the
            // parent's width; only the height of 35 takes effect.
            setPreferredSize(new Dimension(1, 35));
            
            JLabel title = new JLabel(lang.get("globals.web"));
            title.setFont(Fonts.getTitleBoldFont());
            title.setForeground(Theme.TEXT_COLOR);
            
            add(Box.createHorizontalStrut(10));
            title.setAlignmentY(0.5f);
            add(title);        
            
            add(Box.createHorizontalGlue());
            
            // Subscription status is checked only once, when the panel is built, so the upgrade
            // button does not appear or disappear while the page is open.
            if(!Session.instance().isFlashSubscriber())
            {
                CapsuleButton upgradeButton = new CapsuleButton();
                upgradeButton.setText(lang.get("loader.upgrade"));
                upgradeButton.addActionListener(new ActionListener()
                {    
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        App.showUpsellPage();
                    }    
                });
                
                add(upgradeButton);
                add(Box.createHorizontalStrut(10));
            }
        }
    }    
    
    /**
     * Writes every control back to Game, including fields not covered by any change listener.
     * Casting getValue() to int unboxes it as an Integer, so each spinner's model must produce
     * Integer values or a ClassCastException is thrown.
     */
    public void save()
    {
        Game.getGame().cpmID = cpm.getText();
        Game.getGame().ngID = ng1.getText();
        Game.getGame().ngKey = ng2.getText();
        Game.getGame().preloaderStyle = preloaderStyle.getSelectedIndex();
        Game.getGame().swfX = (int) swfX.getValue();   
        Game.getGame().swfY = (int) swfY.getValue();   
        Game.getGame().swfWidth = (int) swfWidth.getValue();   
        Game.getGame().swfHeight = (int) swfHeight.getValue();
        Game.getGame().swfLoc = swfLoc.getText();
        Game.getGame().webScale = (Game.Scale) scaleField.getSelectedItem();
        Game.getGame().scaleModeWeb = scaleMode.getSelectedIndex();
        // The whole checkbox map is handed over, and webScales takes its scale settings from it.
        Game.getGame().webScales.setScales(scaleFields);
        Game.getGame().startInFullScreenWeb = startInFullScreen.isSelected();
    }
    
    /**
     * Returns true for every field and text, so no text field on this page is ever marked invalid.
     */
    @Override
    public boolean verifyText(JTextField field, String text)
    {
        return true;
    }

    /**
     * Passes this page's scale checkboxes to the given dialog, which refreshes them through
     * refreshScaleFields.
     */
    public void refresh(GamePropertiesDialog properties) 
    {
        properties.refreshScaleFields(scaleFields);
    }
}
