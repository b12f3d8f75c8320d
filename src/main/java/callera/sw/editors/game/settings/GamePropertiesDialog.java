/*
 * Swing dialog that creates a new game or kit (blank, or copied from a kit folder), starts a game
 * from a tutorial, or edits the open game's settings. The mode comes from the boolean flags that
 * each static factory passes to the private constructor. In creation mode the user first picks an
 * entry on the kit page; next() then rebuilds the main page through createContentPanel, which
 * reassigns every input field and rewires the shared OK button, so field references are current
 * only after the latest rebuild. Validation in verifyText here and in SizePanel drives the enabled
 * state of that one button. Pressing it either asks the app to save and then create the game, or
 * writes the settings into Game.getGame(), directly or through a GameSettingsCallback when the
 * name changed.
 */
package callera.sw.editors.game.settings;

import com.explodingpixels.macwidgets.HudWidgetFactory;
import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import callera.core.engine.actor.ActorGroup;
import callera.core.engine.actor.CollisionGroup;
import callera.core.engine.input.IControl;
import callera.core.lib.FolderMap;
import callera.core.lib.Game;
import callera.core.lib.Game.Scale;
import callera.core.lib.tile.AutotileFormat;
import callera.sw.Launcher;
import callera.sw.SW;
import callera.sw.app.App;
import callera.sw.app.TaskManager;
import callera.sw.app.callbacks.GameCreateCallback;
import callera.sw.app.callbacks.GameCreatedCallback;
import callera.sw.app.callbacks.GameSettingsCallback;
import callera.sw.app.lists.AbstractList;
import callera.sw.app.lists.ListListener;
import callera.sw.app.lists.game.GameListModel;
import callera.sw.app.lists.game.KitItemRenderer;
import callera.sw.app.lists.game.KitListModel;
import callera.sw.app.modes.AppCapabilities;
import callera.sw.editors.font.FontPage;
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
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.RoundedPanel;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.comp.text.FieldVerifier;
import callera.sw.util.dg.DialogPanel;
import callera.sw.util.dg.MessageDialog;
import callera.sw.util.dg.CalleraDialog;
import callera.sw.util.gfx.ImageUtil;

/**
 * Implements FieldVerifier for the name and description fields, ListListener and
 * ListSelectionListener for the kit list, and ActionListener for the settings page toolbar.
 */
@SuppressWarnings("serial")
public final class GamePropertiesDialog extends CalleraDialog implements FieldVerifier, ListListener, ListSelectionListener, ActionListener 
{
	private static final Logger log = Logger.getLogger(GamePropertiesDialog.class);    
  
    private static final LanguagePack lang = LanguagePack.get();
       
    /**
     * WIDTH is the edit-mode width everywhere except Linux, where the constructor uses 500
     * instead.
     */
    private static final int WIDTH  = 460;
    private static final int HEIGHT = 550;
    /**
     * Starting texts of the size fields; tutorial mode never adds those fields to the page, so a
     * tutorial game is created from these 640 by 480 texts.
     */
    private static final int DEFAULT_SCREEN_WIDTH   = 640;
    private static final int DEFAULT_SCREEN_HEIGHT  = 480;
    
    /*
     * Modes that determine how the dialog is configured.
     */
    
    private final boolean creatingNewGame;
    /**
     * Set once by the constructor; the factories use four combinations: tutorial (new game plus
     * tutorial), new game, new kit (new game plus kit) and edit (all false).
     */
    private final boolean creatingNewKit;
    private final boolean fromWelcomePage;
    private final boolean fromTutorialPage;
    /**
     * Set when a project scale checkbox becomes ticked; finishSaveSettings shows a reopen notice
     * and clears it.
     */
    private boolean dirtyScales;
    
    private final String gameName;
    
    private JButton okButton;
    private JButton nextButton;
    
    /**
     * Stays 0 on create or save; cancel, a canceled save prompt and an I/O failure during creation
     * set it to 2.
     */
    private int result = 0;
    
    private AutoVerifyField nameField;
    private JLabel errorRow;
    
    private JButton saveAsButton;
    /**
     * Logo chooser action; created only when a game is open, and finishSaveSettings reads its logo
     * unconditionally.
     */
    private GameLogoAction act;
    private SizePanel sizePanel;
    
    private JComboBox<String> physicsField;
    private JComboBox<String> aaField;
    private JComboBox<String> pixelsnapField;
    private JComboBox<String> telemetryField;
    private AutoVerifyField descriptionField;
    private JTextArea haxeExtras;
    private JTextArea openflExtras;
    /**
     * One checkbox per Scale, refilled by createProjectScaleFields on each edit-mode rebuild; the
     * EnumMap key replaces the old box, so no duplicates build up.
     */
    private final EnumMap<Game.Scale, JCheckBox> scaleFields = new EnumMap<Game.Scale, JCheckBox>(Game.Scale.class);
   
    private final JPanel viewport;

    /**
     * Replaced by a fresh createContentPanel result on every switchToMainPage, so it is not final
     * like kitPage.
     */
    private JComponent mainPage;
    
    /**
     * Built once by createKitPage and re-added to the viewport whenever the kit page is shown
     * again.
     */
    private final JComponent kitPage;
        
    private AbstractList<String> kitList;
    private KitListModel kitListModel;
    
    private final InstructionPanel instPanel;
    private JLabel iconPlaceholder;
        
    /**
     * Master icon action, created only in edit mode; finishSaveSettings checks it for null before
     * using it.
     */
    private GameLogoAction icon;
    
    /**
     * Edit-mode page switcher: settingsViewport shows one of the three DialogPanels chosen through
     * the toolbar.
     */
    private JPanel settingsViewport;
    private DialogPanel settingsPage;
    private DialogPanel screenPage;
    private DialogPanel otherPage;
    
    /**
     * The icon box is 80 by 80 pixels and holds a 64 by 64 image.
     */
    private final static int IMG_SELECTOR_SIZE = 80;
    private final static int IMG_SELECTOR_SIZE_SMALL = 64;
	
	// Create a new Tutorial Game
	public static int showTutorialGameDialog(JFrame owner, String gameName)
	{
		// The dialog is shown because show is passed as !closeImmediately, which is true.
		boolean closeImmediately = (false);
		GamePropertiesDialog dialog = new GamePropertiesDialog(owner, (true), (false), (false), (true), !closeImmediately, gameName);
		return dialog.getResult();
	}
    
    /**
     * Called when creating a new game.
     */
    public static int showNewGameDialog(JFrame owner)
    {
		boolean closeImmediately = (false);
		GamePropertiesDialog dialog = new GamePropertiesDialog(owner, (true), (false), (false), (false), !closeImmediately, null);
        return dialog.getResult();
    }

    /**
     * Called when creating a new kit.
     */   
    public static int showNewKitDialog(JFrame owner)
    {
		boolean closeImmediately = (false);
		GamePropertiesDialog dialog = new GamePropertiesDialog(owner, (true), (true), (false), (false), !closeImmediately, null);
        return dialog.getResult();
    }

	/**
	 * Called when editing the properties of a game.
	 */
    public static GamePropertiesDialog getEditGameDialog(JFrame owner)
	{
		// show is false here, so the caller receives the dialog hidden and decides when to display
		// it.
		return new GamePropertiesDialog(owner, (false), (false), (false), (false), (false), null);
	}

	/**
     * Here is where the primary work begins.
     */
    private GamePropertiesDialog(JFrame owner, boolean creatingNewGame, boolean creatingNewKit, boolean fromWelcomePage, boolean fromTutorialPage, boolean show, String gameName)
	{
        // Title and size follow the mode; for example a new kit gets dg.kit.new.title at 740 by
        // 550, a tutorial gets its game name at 400 by 300, and edit mode gets 460 (500 on Linux)
        // by 570.
        super(owner, 
        	(fromTutorialPage ? gameName : 
        	 (creatingNewGame ?
        		 (creatingNewKit ? lang.get("dg.kit.new.title") : lang.get("dg.game.new.title"))
        		 :
        		 lang.get("gamecenter.props")
        	 )),
  		 (fromTutorialPage || fromWelcomePage ? 400 : (creatingNewGame ? 740 : (Util.isLinux() ? 500 : WIDTH))),
  		 (fromTutorialPage ? 300 : (fromWelcomePage ? 450 : (creatingNewGame ? 550 : 570))),
            false);
        
        this.gameName = gameName;
        this.creatingNewGame = creatingNewGame;
        this.creatingNewKit = creatingNewKit;
        this.fromWelcomePage = fromWelcomePage;
        this.fromTutorialPage = fromTutorialPage;
 
        // Order matters: createKitPage creates kitList, which next() and the selection at the end
        // read, and createContentPanel ends in verify(), which needs okButton to exist already.
        instPanel = new InstructionPanel();
        kitPage = createKitPage();
        mainPage = createContentPanel();
        
        viewport = new JPanel();
        viewport.setOpaque(false);
        viewport.setLayout(new BorderLayout());
        
		// A plain new game starts on the kit page; every other mode goes straight to the main page
		// through next().
		if(creatingNewGame && !creatingNewKit && !fromWelcomePage && !fromTutorialPage)
		{
			switchToKitPage();
		}
		
		else if(creatingNewKit)
		{
			// Selecting the blank entry first lets next() label step 2 with it; createNewGame
			// takes the blank path for kits regardless of the selection.
			kitList.setSelectedValue(lang.get("dg.game.kits.blank"), true);
			next();
		}

		else
		{
			next();
		}
        
        add(viewport, BorderLayout.CENTER);
        
        //If editing properties, set the name and description fields to the game properties.
        
        if(!creatingNewGame)
        {
            // This text is set after next(), because next() installs a new action on the same
            // button and that would replace an earlier label.
            okButton.setText(lang.get("globals.savechanges"));

            // Filled after next() because next() rebuilt these fields; values set before the
            // rebuild would be lost.
            nameField.setText(Game.getGame().getName());
            descriptionField.setText(Game.getGame().getDescription());
            
            int sWidth = Game.getGame().getScreenWidth();
            int sHeight = Game.getGame().getScreenHeight();
            
            sizePanel.wField.setText(String.valueOf(sWidth));
            sizePanel.hField.setText(String.valueOf(sHeight));
            
            sizePanel.wField.getTextField().setEnabled(true);
            sizePanel.hField.getTextField().setEnabled(true);
        }
        
        // Selecting index 0 fires both selection listeners, so the kit preview and the Next button
        // state are set before the dialog appears.
        kitList.setSelectedIndex(0);
        this.setVisible(show);
    }
	
	public JPanel getMainPage()
	{
		// Adding mainPage to this new panel takes it out of the viewport, since a Swing component
		// has only one parent.
		JPanel p = new JPanel(new BorderLayout());
		p.add(new TitlePanel(), BorderLayout.NORTH);
		p.add(mainPage, BorderLayout.CENTER);
		
		return p;
	}
    
    public JButton getSaveAsButton()
    {
    	return saveAsButton;
    }
    
    /**
     * This tells us why the game properties dialog was closed.
     */
    private int getResult()
    {
        // Read only by the factories, after the constructor has run.
        return result; //result Codes 0 = pressed OK  2 = pressed Cancel
    }
    
    /**
     * Switching between the kit page and the main page.
     */
    public void switchToMainPage()
    {
        // The viewport is cleared first so the old main or kit page does not stay beside the new
        // one.
        viewport.removeAll();
        
        // The step banner appears only for a plain new game, the one mode that shows the kit page
        // first.
        if (creatingNewGame && !creatingNewKit && !fromWelcomePage && !fromTutorialPage)
        {
            viewport.add(instPanel, BorderLayout.NORTH);
        }
        
        // Rebuilding here reassigns nameField, sizePanel, the combos and the logo actions, so
        // values typed on an earlier main page do not carry over.
        mainPage = createContentPanel();
        viewport.add(mainPage, BorderLayout.CENTER);
        
        viewport.revalidate();
        viewport.repaint();
    }

    public void switchToKitPage()
    {
        viewport.removeAll();
        
        if (creatingNewGame && !creatingNewKit && !fromWelcomePage && !fromTutorialPage)
        {
            viewport.add(instPanel, BorderLayout.NORTH);
        }
        
        viewport.add(kitPage, BorderLayout.CENTER);
        
        viewport.revalidate();
        viewport.repaint();
        
        // Re-enabled so the user can leave the kit page again even if a previous page had disabled
        // the shared button.
        nextButton.setEnabled(true);
    }
    
    /**
     * Gradient header with a step title on the left and a hint on the right; next() rewrites both
     * labels for step 2.
     */
    private static final class InstructionPanel extends PaintPanel
    {
        JLabel label;
        JLabel label2;

        public InstructionPanel()
        {
            setVertical(true);
            setStartColor(Theme.COMMAND_BAR_START);
            setEndColor(Theme.COMMAND_BAR_END);
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            setBorder(BorderFactory.createMatteBorder(0, 1, 1, 0, Theme.BORDER_COLOR));

            label = HudWidgetFactory.createHudLabel(lang.get("dg.game.step1"));
            label.setForeground(Theme.TEXT_COLOR);
            label.setFont(Fonts.getTitleBoldFont());
            add(Box.createRigidArea(new Dimension(5, 30)));
            add(label);
            add(Box.createHorizontalGlue());
            label2 = HudWidgetFactory.createHudLabel(lang.get("dg.game.step1.info"));
	        label2.setForeground(Theme.TEXT_COLOR);
            label2.setFont(Fonts.getNormalFont());
            add(label2);
            add(Box.createHorizontalStrut(5));
        }
    }
    
    /**
     * Here we're selecting whether we'll start with a Blank Game, or a predetermined Kit.
     * Also contains an image and preview text, displaying a Predetermined Kit's logo, name, and description.
     */
    public JComponent createKitPage()
    {
        // Builds the kit chooser on the left and a preview with logo, name and description on the
        // right; this is what the plain new-game flow shows first.
        JLabel l = new JLabel();
        l.setForeground(Theme.TEXT_COLOR);
        l.setFont(Fonts.getPlainFont());
        
        // This local ImageIcon shadows the icon field; the preview JLabel holds this same object,
        // so setImage plus repaint in the listener updates the preview.
        ImageIcon icon = new ImageIcon();

        JPanel wrapper = new JPanel(new BorderLayout());
        
        int ITEM_WIDTH  = 64;
        int ITEM_HEIGHT = 64;
        
        // kitList and kitListModel are assigned together here; the renderer draws 64 by 64 items.
        kitList = new AbstractList<String>(null, new KitItemRenderer(ITEM_WIDTH, ITEM_HEIGHT, ITEM_WIDTH, ITEM_HEIGHT), this, kitListModel = new KitListModel(false, false), 160, 34);
        kitList.enablePlainMode();
        kitList.setFixedCellWidth(340);
        
        // The blank entry is added by its localized name, and that name is what the preview
        // listener and createNewGame compare against.
        kitListModel.addElement(lang.get("dg.game.kits.blank"));
        
        kitList.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        kitList.setBackground(Theme.EDITOR_BG_COLOR);
        // The dialog itself listens for Next button state, while the anonymous listener below
        // updates the preview.
        kitList.addListSelectionListener(this);
        kitList.addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent e)
            {
                // Adjusting events and an empty selection are ignored, so the preview updates once
                // per finished selection.
                if (!e.getValueIsAdjusting() && kitList.getSelectedValue() != null)
                {
                    String desc = "";
                    String url;
                    // This local gameName shadows the field that holds the tutorial name.
                    String gameName = kitList.getSelectedValue().toString();
                    if (gameName.equals(lang.get("dg.game.kits.blank")))
                    {
                        desc = lang.get("dg.game.kits.blank.desc");
                    }
                    else
                    {
                        // The description comes from the desc attribute of the kit's game.xml; if
                        // reading fails the error is logged and desc stays empty.
                        try
                        {
                            url = Locations.getGameLocation(gameName);
                            String str = FileUtils.readFileToString(new File(url + "game.xml"));
                            Document doc = FileHelper.readXMLFromString(str);
                            Element root = doc.getDocumentElement();
                            desc = root.getAttribute("desc");
                        } catch (IOException ex)
                        {
                            log.error(ex.getMessage(), ex);
                        }
                    }
                    // Shows the name in huge bold type, two line breaks, then the description in
                    // small type, wrapped as HTML.
                    l.setText(HTML.wrap(new HTML(gameName).hugeFont().bold() + "<br>" + "<br>" + new HTML(desc).smallFont()));
                    
                    String locBig = Locations.getGameLocation(gameName) + "logo-big.png";
                    String loc = Locations.getGameLocation(gameName) + "logo.png";
                    File file = new File(loc);
                    File fileBig = new File(locBig);
                    
                    // Prefers logo-big.png, then logo.png, then the bundled default icon.
                    if (fileBig.exists())
                    {
                    	Image img = new ImageIcon(locBig).getImage();
                    	icon.setImage(img);
                    }
                    
                    else if(file.exists())
                    {
                    	Image img = new ImageIcon(loc).getImage();
                    	icon.setImage(img);
                    }
                    else
                    {
                    	Image img = Loader.loadIcon("res/dialogs/game/icon_default.png").getImage();
                    	icon.setImage(img);
                    }
                    
                    repaint();
                }
            }
        });
        
        // The create-new entry is turned off, so the list offers only what the model holds.
        kitList.disableCreateNew();
        
        JScrollPane scroller = UI.createScrollPane(kitList);
        scroller.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, Theme.BORDER_COLOR));

        JPanel details = new JPanel();
        details.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        details.setLayout(new BoxLayout(details, BoxLayout.Y_AXIS));
        details.setOpaque(true);
        details.setBackground(Theme.BG_COLOR);
        
        details.add(new JLabel(icon));
        details.add(Box.createVerticalStrut(20));
        details.add(l);
        details.add(Box.createVerticalGlue());
        
        //We wrap scroller with a new panel so it doesn't fill the vertical.
        JPanel westWrapper = new JPanel(new BorderLayout());
        westWrapper.add(scroller, BorderLayout.CENTER);

        wrapper.add(westWrapper, BorderLayout.WEST);
        
        wrapper.add(details, BorderLayout.CENTER);
        
        return wrapper;
    }
    
    /**
     * Ignores adjusting events, so the button state follows only the final selection.
     */
    @Override
	public void valueChanged(ListSelectionEvent e)
	{
		if(!e.getValueIsAdjusting())
		{
			refreshButtonStates();
		}
	}
    
    private void refreshButtonStates()
	{
		// Next is enabled exactly when some kit entry is selected; nextButton is also okButton, so
		// this touches the OK button as well.
		if(kitList.getSelectedIndex() != -1)
		{
			somethingSelected();
		}
		
		else
		{
			nothingSelected();
		}
	}
	
	private void somethingSelected()
	{
		nextButton.setEnabled(true);
	}
	
	private void nothingSelected()
	{
		nextButton.setEnabled(false);
	}
	
	@Override
	public void pickedItem(Object value)
	{
		next();
	}
	
	private void switchTo(JPanel p)
	{
		// Swaps the current settings page in the edit-mode viewport and re-lays it out.
		settingsViewport.removeAll();
		settingsViewport.add(p, BorderLayout.CENTER);
		
		settingsViewport.revalidate();
		settingsViewport.repaint();
	}
	
	private JPanel createSettingsToolbar()
	{
		PaintPanel buttonPanel = UI.createLightButtonPanel1();
		// The ButtonGroup keeps one page button selected; Main starts selected to match the page
		// switchTo shows first.
		ButtonGroup group = new ButtonGroup();
		
		JToggleButton b = UI.addMacPreferencesButton("general.pages.main", buttonPanel, group, this);
		b.setSelected(true);
		UI.addMacPreferencesButton("general.pages.screen", buttonPanel, group, this);
		
		// The Other page, which holds physics, rendering, extras and scales, gets a button only
		// when advanced settings are enabled.
		if(AppCapabilities.get().advancedSettingsEnabled())
		{
			UI.addMacPreferencesButton("general.pages.other", buttonPanel, group, this);
		}
		
		buttonPanel.add(Box.createHorizontalGlue());
	
		return buttonPanel;
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Dispatches by comparing the action command with the localized page titles; a command
		// matching none changes nothing.
		String msg = e.getActionCommand();
		
		if(msg.equals(lang.get("general.pages.main")))
		{
			switchTo(settingsPage);
		}
		
		else if(msg.equals(lang.get("general.pages.screen")))
		{
			switchTo(screenPage);
		}
		
		else if(msg.equals(lang.get("general.pages.other")))
		{
			switchTo(otherPage);
		}
	}
    
    /**
     * Builds the main page; when editing settings, it is split into main, screen and other pages.
     */
    @Override
    public JComponent createContentPanel()
    {
    	// True only in edit mode, since tutorial mode also has creatingNewGame set.
    	boolean fromSettingsPage = !creatingNewGame && !fromTutorialPage;
        // Content is added through the panel variable, which starts on settingsPage and, in edit
        // mode, moves on to screenPage and then otherPage; in creation modes everything stays on
        // this one panel.
        DialogPanel panel = new DialogPanel(fromWelcomePage ? new Color(82,80,78) : Theme.LIGHT_BG_COLOR);
        settingsPage = panel;
        screenPage = new DialogPanel(Theme.LIGHT_BG_COLOR);
        otherPage = new DialogPanel(Theme.LIGHT_BG_COLOR);
        
        iconPlaceholder = new JLabel("", SwingConstants.CENTER);
        
        // The kit or tutorial picture row appears only while creating; tutorial mode closes one
        // block more than a plain new game.
        if (fromTutorialPage)
        {
            panel.addGenericRow(iconPlaceholder);
            
            panel.finishBlock();
            panel.finishBlock();
        }
        
        else if (creatingNewGame)
        {
            panel.addGenericRow(iconPlaceholder);
            
            panel.finishBlock();
        }
        
        if (!creatingNewGame)
        {
        	panel.finishBlock();
        }

        // The Basic Info header shows only for a plain new game or kit.
        if (!fromTutorialPage && !fromSettingsPage)
        {
	        panel.addHeader(lang.get("dg.game.new.info.basic"));
        }
        
        errorRow = new JLabel();
        errorRow.setForeground(Theme.TEXT_COLOR.darker());
        errorRow.setIconTextGap(8);
        
        // This dialog is the verifier, so every edit of the name runs verifyText.
        nameField = new AutoVerifyField(16, this, "");
        
        nameField.disableErrorIcon();
        
        // In edit mode the name cannot be typed here and sits beside saveAsButton, which
        // getSaveAsButton exposes.
        if (fromSettingsPage)
        {		
            saveAsButton = new GroupButton(4);
        	
        	nameField.getTextField().setEditable(false);
        	panel.addExpandableTextFieldButtonCombo(lang.get("dg.game.new.info.name"), nameField, saveAsButton);
        }
        
        else
        {
	       panel.addTextField(lang.get("dg.game.new.info.name"), nameField, errorRow, 200);
        }

        JLabel l = new JLabel(HTML.wrap("Only use letters, numbers and spaces."));

        l.setForeground(Theme.TEXT_COLOR.darker());

        panel.addGenericRow("", l);
        
        panel.addGenericRow("", new JLabel(HTML.WRAPPED_BREAK));
        
        // Added to a page only in edit mode; in creation modes it stays empty, so a new game or
        // kit gets an empty description.
        descriptionField = new AutoVerifyField(16, this, "");
        
        descriptionField.disableErrorIcon();
        descriptionField.setText("");

        if (!fromWelcomePage && !fromTutorialPage && !creatingNewGame)
        {
        	panel.addTextField(lang.get("actor.description"), descriptionField);
        }
        
        JPanel logoPanel = new JPanel();
        logoPanel.setOpaque(false);
        logoPanel.setLayout(new BoxLayout(logoPanel, BoxLayout.X_AXIS));

        RoundedPanel imgPanel = new RoundedPanel(0);
        imgPanel.setLayout(new BorderLayout());
        
        // The logo box background depends on whether a game is open.
        imgPanel.setBackground(Game.getGame() == null ? Theme.BG_COLOR : Theme.LIGHT_BG_COLOR);
            
        Dimension d = new Dimension(160, 120);
        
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

        // The logo row needs an open game, because the action loads that game's logo or its
        // logo.png.
        if (Game.getGame() != null)
        {
            GroupButton button = new GroupButton(0);
            button.disableEtching();
            
            Dimension d2 = new Dimension(160, 25);
            
            button.setPreferredSize(d2);
            button.setMinimumSize(d2);
            button.setMaximumSize(d2);
            
            act = new GameLogoAction(imageLabel);
            button.setAction(act);
            
            logoPanel.add(imgPanel);
            logoPanel.add(Box.createHorizontalStrut(10));
            logoPanel.add(button);
            logoPanel.add(Box.createHorizontalStrut(25));
            
            JLabel l1 = new JLabel(HTML.wrap(lang.get("dg.game.logo.info")));
            l1.setForeground(Theme.TEXT_COLOR.darker());
            l1.setIcon(Loader.loadIcon("res/common/validate/required.png"));
            l1.setIconTextGap(5);
                        
            logoPanel.add(l1);
            logoPanel.add(Box.createHorizontalGlue());
            panel.addGenericRow(lang.get("dg.game.logo"), logoPanel);
            
            // Set image
            File file = new File(Locations.getCurrentGameLocation() + "logo.png");
            // The cached logo image or logo.png from the current game's folder is loaded into the
            // action.
            act.refresh(ImageUtil.imageFromCacheOrFile(Game.getGame().getLogo(), file));
        }
        
		// The icon selector exists only in edit mode and loads the cached icon or master-icon.png
		// from the current game folder.
		if(fromSettingsPage)
		{
			JPanel iconPanel = new JPanel();
			iconPanel.setOpaque(false);
			iconPanel.setLayout(new BoxLayout(iconPanel, BoxLayout.X_AXIS));
			
			imgPanel = new RoundedPanel(0);
			imgPanel.setLayout(new BorderLayout());
		    
		    if(Game.getGame() == null)
		    {
		    	imgPanel.setBackground(Theme.BG_COLOR);
		    }
		    
		    else
		    {
		    	imgPanel.setBackground(Theme.LIGHT_BG_COLOR);
		    }
		        
			d = new Dimension(IMG_SELECTOR_SIZE, IMG_SELECTOR_SIZE);
			
			imgPanel.setPreferredSize(d);
			imgPanel.setMinimumSize(d);
			imgPanel.setMaximumSize(d);
			
			imageLabel = new JLabel();
			imageLabel.setHorizontalAlignment(JLabel.CENTER);
			imageLabel.setVerticalAlignment(JLabel.CENTER);
			imageLabel.setHorizontalTextPosition(JLabel.CENTER);
			imageLabel.setVerticalTextPosition(JLabel.BOTTOM);
			imageLabel.setForeground(Theme.TEXT_COLOR);
			
			imgPanel.add(imageLabel, BorderLayout.CENTER);
			
		    GroupButton button = new GroupButton(0);
		    button.disableEtching();
		    
		    Dimension d2 = new Dimension(160, 25);
		    
		    button.setPreferredSize(d2);
		    button.setMinimumSize(d2);
		    button.setMaximumSize(d2);
		    
		    icon = new GameLogoAction(imageLabel, IMG_SELECTOR_SIZE_SMALL, IMG_SELECTOR_SIZE_SMALL);
		    button.setAction(icon);
		        
		    iconPanel.add(imgPanel);
		    iconPanel.add(Box.createHorizontalStrut(10));
		    iconPanel.add(button);
			
			panel.addGenericRow(lang.get("dg.game.icon"), iconPanel);
			
            // Set image
			File file = new File(Locations.getCurrentGameLocation() + "master-icon.png");
			icon.refresh(ImageUtil.imageFromCacheOrFile(Game.getGame().getIcon(), file));
			
	        JLabel l1 = new JLabel(HTML.wrap(lang.get("dg.game.icon.info")));
	        l1.setForeground(Theme.TEXT_COLOR.darker());
	        panel.addGenericRow("", l1);
		}
        
        panel.finishBlock();
        
        // In edit mode the identity section ends here and the size section goes onto the Screen
        // page.
        if (fromSettingsPage)
        {
        	panel.addVerticalGlue();
        	panel = screenPage;
        }

        // Dimension.
        
        if(!fromTutorialPage)
        {
        	// Tutorial mode gets neither the size header nor the size row, though sizePanel is
        	// still built.
        	panel.addHeader(lang.get("dg.game.new.info.size"));
        }
        
        JPanel sPanel = new JPanel();
        sPanel.setOpaque(false);
        sPanel.setLayout(new FlowLayout(FlowLayout.LEADING, 0, 0));
        // sizePanel is created after nameField, so verifyText can run while it is still null on
        // the first build; that is why verifyText checks it.
        sizePanel = new SizePanel();
        sizePanel.setOpaque(false);
        sPanel.add(sizePanel);
        
        JPanel test = new JPanel();
        test.setLayout(new BorderLayout());
        test.setOpaque(false);
        test.setBackground(Theme.LIGHT_BG_COLOR);
        
        test.add(sPanel, BorderLayout.WEST);
        
        JLabel l1 = new JLabel(HTML.wrap(lang.get("dg.game.new.info.size.info")));
        l1.setIcon(Loader.loadIcon("res/common/validate/required.png"));
        l1.setIconTextGap(5);
        l1.setForeground(Theme.TEXT_COLOR.darker());
        l1.setBorder(BorderFactory.createEmptyBorder(0, 30, 0, 0));
        
        test.add(l1, BorderLayout.CENTER);
        
        if(!fromTutorialPage)
        {
        	panel.addGenericRow(test);
        }
        
        panel.finishBlock();
        panel.finishBlock();
        
        // In edit mode the remaining options go onto the Other page.
        if(fromSettingsPage)
        {
        	panel.addVerticalGlue();
        	panel = otherPage;
        }
        
        // The combos are always built so finishSaveSettings can read them, but they are added to a
        // page only in edit mode.
        physicsField = new JComboBox<String>(new String[] {lang.get("dg.game.phys1"), lang.get("dg.game.phys2")});
        aaField = new JComboBox<String>(new String[] { lang.get("globals.on"), lang.get("globals.off") });
        pixelsnapField = new JComboBox<String>(new String[] { lang.get("globals.on"), lang.get("globals.off") });
        telemetryField = new JComboBox<String>(new String[] { lang.get("globals.on"), lang.get("globals.off") });
        
        if (Game.getGame() != null)
        {
            physicsField.setSelectedIndex(Game.getGame().physicsMode);
            // Index 0 means on and 1 off; for example antialias true selects index 0, and
            // finishSaveSettings maps index 0 back to true.
            aaField.setSelectedIndex(Game.getGame().antialias ? 0 : 1);
            pixelsnapField.setSelectedIndex(Game.getGame().pixelsnap ? 0 : 1);
            telemetryField.setSelectedIndex(Game.getGame().telemetry ? 0 : 1);
        }

        // Edit-only section; haxeExtras, openflExtras and scaleFields are filled only here, and
        // finishSaveSettings depends on that.
        if (!creatingNewGame && !fromTutorialPage)
        {        	
            l1 = new JLabel(HTML.wrap(lang.get("dg.game.phys")));
            l1.setForeground(Theme.TEXT_COLOR.darker());
            l1.setIcon(Loader.loadIcon("res/common/validate/required.png"));
            l1.setIconTextGap(10);

            panel.addDropdownIconCombo(lang.get("globals.physics"), physicsField, l1, 200);
            
            l1 = new JLabel(HTML.wrap("Keeps the image smooth when rotating or scaling actors."));
            l1.setForeground(Theme.TEXT_COLOR.darker());
            l1.setIcon(Loader.loadIcon("res/common/validate/required.png"));
            l1.setIconTextGap(10);
            
            panel.addDropdownIconCombo(lang.get("globals.aa"), aaField, l1, 200);
            
            l1 = new JLabel(HTML.wrap("Snap actor images to the pixel grid."));
            l1.setForeground(Theme.TEXT_COLOR.darker());
            l1.setIcon(Loader.loadIcon("res/common/validate/required.png"));
            l1.setIconTextGap(10);
            
            panel.addDropdownIconCombo("Pixel-Snapping", pixelsnapField, l1, 200);

	        l1 = new JLabel(HTML.wrap("Enable frame-by-frame performance analysis."));
	        l1.setForeground(Theme.TEXT_COLOR.darker());
	        l1.setIcon(Loader.loadIcon("res/common/validate/required.png"));
	        l1.setIconTextGap(10);
	
	        panel.addDropdownIconCombo("Telemetry", telemetryField, l1, 200);
	        
	        panel.finishBlock();
	        panel.finishBlock();
	
	        haxeExtras = new JTextArea(10, 5);
	        haxeExtras.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	        // Needs an open game, because it reads the current game's text.
	        haxeExtras.setText(Game.getGame().haxeExtras);
	        haxeExtras.setLineWrap(true);
	        haxeExtras.setWrapStyleWord(true);
	
	        JScrollPane scroll = UI.createScrollPane(haxeExtras);
	        scroll.setMinimumSize(new Dimension(100, 80));
	
	        panel.addGenericRow("Haxe Flags", scroll);
	        panel.addDescriptionNoSpace("Add additional lines to the Haxe project file.");
	        panel.addSpacerRow();
	
	        openflExtras = new JTextArea(10, 5);
	        openflExtras.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	        openflExtras.setText(Game.getGame().openflExtras);
	        openflExtras.setLineWrap(true);
	        openflExtras.setWrapStyleWord(true);
	        JScrollPane scroll2 = UI.createScrollPane(openflExtras);
	        scroll2.setMinimumSize(new Dimension(100, 80));
	
	        panel.addGenericRow("OpenFL Settings", scroll2);
	        panel.addDescriptionNoSpace("Add additional lines to the OpenFL project file.");
	        panel.finishBlock();
	        
	        // The checkboxes are rebuilt from the game's project scales on each rebuild before
	        // being placed in one row.
	        createProjectScaleFields();
	        panel.addCheckboxRow("Project Scales", scaleFields.values());
	        panel.addDescriptionNoSpace("Exclude high-resolution assets to reduce the project size. Use Debug > Game > Clean Unused Files to delete the assets after excluding a scale.");
	        panel.finishBlock();
        }
        
        panel.finishBlock();
        panel.addVerticalGlue();
        
        // Sets the OK button from the name and size fields of this freshly built page.
        verify();
        
        // Edit mode returns a wrapper with the page toolbar above the viewport, starting on
        // settingsPage; other modes return the single panel.
        if(fromSettingsPage)
        {
        	settingsViewport = new JPanel(new BorderLayout());
        	JPanel p = new JPanel(new BorderLayout());
        	p.add(createSettingsToolbar(), BorderLayout.NORTH);
        	p.add(settingsViewport, BorderLayout.CENTER);
        	
        	switchTo(settingsPage);
        	
        	return p;
        }
        
        return panel;
    }
    
    /**
     * This is where the icon and description is determined.
     */
    public void next()
    {
        // Rebuilds the main page first, so the instruction labels and iconPlaceholder below refer
        // to the new page.
        switchToMainPage();
        
        // With a kit selected, the banner switches to step 2 naming that kit and the picture row
        // shows the kit's logo.png.
        if (kitList != null && kitList.getSelectedValue() != null)
        {
            //Instruction label code
            String selectedValue = kitList.getSelectedValue();
            instPanel.label.setText(lang.get("dg.game.step2", new String[] { selectedValue }));
            instPanel.label2.setText(lang.get("dg.game.step2.info"));  
            
            String img = Locations.getGameLocation(selectedValue) + File.separator + "logo.png";
            iconPlaceholder.setIcon(new ImageIcon(img));
        }
        
        // The tutorial's logo and its help/intro.txt are shown beside each other; if the text
        // cannot be read a localized fallback is used.
        if (fromTutorialPage)
        {
            String img = Locations.getGameLocation(gameName) + File.separator + "logo.png";
            iconPlaceholder.setIcon(new ImageIcon(img));
            
            iconPlaceholder.setForeground(Theme.TEXT_COLOR);
            iconPlaceholder.setIconTextGap(10);
            
            try
            {
                String s = FileUtils.readFileToString(new File(Locations.getPath(new String[] { 
                        Locations.getGameLocation(gameName), "help" }) + "intro.txt"));
                s = HTML.wrap(s);
                
                iconPlaceholder.setText(s);
            } catch (IOException e)
            {
                iconPlaceholder.setText(HTML.wrap(lang.get("dg.game.new.tutorial")));
            }
        }

        // Create for new games and kits, Continue for tutorials; edit mode later replaces this
        // label with Save Changes.
        String buttonText = lang.get("globals.create");

        if (fromTutorialPage)
        {
            buttonText = lang.get("globals.continue");
        }

        // This replaces the Next action on the shared button, so from now on it creates the game
        // or saves the settings.
        okButton.setAction(new AbstractAction(buttonText)
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Nothing happens unless the name and size pass; creation modes go through
                // tryToCreateNewGame and edit mode through saveChanges.
                if (verify())
                {
                    if(creatingNewGame)
                    {
                        tryToCreateNewGame();
                    }
                    
                    else
                    {
                        saveChanges();
                    }
                    
                    if (fromWelcomePage)
                    {
                        TaskManager.postShowDialog();
                    }
                }
            }
        });
        
        // Needed after setAction, which copies the action's enabled state onto the button; without
        // it an invalid form would leave the button enabled.
        verify();
    }
    
    /**
     * Builds the button bar, including a link for downloading sample games and kits.
     */
    @Override
    public JPanel createButtonPanel()
    {
        nextButton = new GroupButton(0);
        // One button serves as Next and OK; next() later swaps its action, so okButton and
        // nextButton always refer to the same object.
        okButton = nextButton;
        
        JButton cancelButton = new GroupButton(0);
        JButton getButton = new GroupButton(0);
        
        String buttonText = "Get Sample Games / Kits";

        getButton.setAction(new AbstractAction(buttonText)
        {
            @Override
            public void actionPerformed(ActionEvent e)
            { 
                // Opens the samples page and then closes the dialog as a cancel, so result becomes
                // 2.
                App.showWebpage("http://www.gamesamples.example/developers/samples/");
                cancel();
                
                if (fromWelcomePage)
                {
                    TaskManager.postShowDialog();
                }
            }
        });
        
        buttonText = lang.get("globals.next");
        
        nextButton.setAction(new AbstractAction(buttonText)
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                next();
            }
        });

        cancelButton.setAction(new AbstractAction(lang.get("globals.cancel"))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                cancel();
                
                if (fromWelcomePage)
                {
                    TaskManager.postShowDialog();
                }
            }
        });
        
		// The get button goes in the first group and Next and Cancel in the second.
		return ButtonBarFactory.createCurvedButtonBar(new AbstractButton[] { getButton }, new AbstractButton[] { nextButton, cancelButton }, 0, true);
    }

    @Override
    public void cancel()
    {
        // Result 2 tells the factory callers the dialog was closed without creating anything.
        result = 2;
        this.setVisible(false);
    }

    //Returns true if the name and the screen size are valid
    private boolean verify()
    {
        // The name and the screen size are checked here. SizePanel's verifier also sets okButton,
        // so the last check to run decides whether the button is enabled.
        boolean ok = nameField.verify() && sizePanel.verify();
        
        // Because && short-circuits, sizePanel.verify() runs only when the name passes; either way
        // this line writes the combined outcome to the button last.
        okButton.setEnabled(ok);
        
        return ok;
    }

    /**
     * This verifies to make certain the name is unique and correctly formatted.
     */
    @Override
    public boolean verifyText(JTextField field, String text)
    {
        // Stays true for any other field such as the description, so only the name can fail here.
        boolean result = true;
        
        if(field.equals(nameField.getTextField()))
        {
            boolean empty = VerificationHelper.isNullOrEmpty(text);
            boolean duplicateName = gameExists(text);
            boolean invalidChars = !VerificationHelper.isValidGameName(text);
            
            result = !empty && !duplicateName && !invalidChars;
            
            // Duplicate is reported before empty and invalid characters, and the OK label shows
            // only when all three checks pass.
            if(duplicateName)
            {
                VerificationHelper.refreshErrorLabel(errorRow, lang.get("actor.warning.name"), VerificationHelper.LabelType.ERROR);
            }
            
            else if(empty)
            {
                VerificationHelper.refreshErrorLabel(errorRow, lang.get("actor.warning.blank"), VerificationHelper.LabelType.REQUIRED);
            }
            
            else if(invalidChars)
            {
                VerificationHelper.refreshErrorLabel(errorRow, lang.get("actor.warning.name.invalid"), VerificationHelper.LabelType.ERROR);
            }
            
            else if(result)
            {
                VerificationHelper.refreshErrorLabel(errorRow, lang.get("globals.ok"), VerificationHelper.LabelType.OK);
            }
            
            // Keeps the field's own state in step with the result, which isBadInput reads below.
            nameField.setState(result);
        }
        
        // The button follows the name field's state and the screen size even when the description
        // field triggered this check.
        boolean ok = !nameField.isBadInput() && (sizePanel == null || sizePanel.verify());
        okButton.setEnabled(ok);
        
        return result;
    }
    
    private static boolean gameExists(String name)
    {
        // A name equal, ignoring case, to the open game's own name is never a duplicate, so
        // re-verifying the unchanged name in edit mode passes.
        return new GameListModel(true).contains(name) && (Game.getGame() == null || !name.equalsIgnoreCase(Game.getGame().getName()));
    }
    
    private void tryToCreateNewGame()
    {
        // The current game may be saved first; the GameCreateCallback holds this dialog, and a
        // false return from trySaveGame counts as canceled.
        boolean canceled = !SW.get().getApp().trySaveGame(new GameCreateCallback(SW.get().getApp(), this), lang.get("dg.game.new.save.prompt"));
        
        if (canceled)
        {
            log.debug("Canceled creation of New Game.");
            result = 2;
            this.setVisible(false);
            return;
        }
    }

    /**
     * Creates the new game, either blank or by copying the selected kit.
     */
    public void createNewGame()
    {
        // Set before any work. An I/O failure below changes it to 2.
        result = 0;
                
        try
        {
            //Don't copy if we're creating a blank game.
            if (creatingNewKit || (!fromTutorialPage && kitList.getSelectedValue().equals(lang.get("dg.game.kits.blank"))))
            {
                // New kits and the blank entry build a game from scratch; everything else copies a
                // kit or tutorial folder.
                log.info("Creating a " + (creatingNewKit ? "new kit" : "blank game."));
                // Seven default controls, keyed 0 to 6; each IControl gets a name, a number and
                // the same index as its key.
                HashMap<Integer, IControl> controls = new HashMap<Integer, IControl>();
                
                controls.put(0, new IControl("up", 38, 0));
                controls.put(1, new IControl("down", 40, 1));
                controls.put(2, new IControl("left", 37, 2));
                controls.put(3, new IControl("right", 39, 3));
                controls.put(4, new IControl("action1", 90, 4));
                controls.put(5, new IControl("action2", 88, 5));
                controls.put(6, new IControl("enter", 10, 6));
                
                ArrayList<CollisionGroup> cgroups = new ArrayList<CollisionGroup>();
                
                // Default collision pairs: player with tiles, actors with tiles, and actors with
                // each other.
                cgroups.add(new CollisionGroup(ActorGroup.PLAYER_GROUP.getID(), ActorGroup.TILE_GROUP.getID()));
                cgroups.add(new CollisionGroup(ActorGroup.ACTOR_GROUP.getID(), ActorGroup.TILE_GROUP.getID()));
                cgroups.add(new CollisionGroup(ActorGroup.ACTOR_GROUP.getID(), ActorGroup.ACTOR_GROUP.getID()));
                
                Game.ScaleSettings projectScales = new Game.ScaleSettings();
                Game.ScaleSettings webScales = new Game.ScaleSettings();
                Game.ScaleSettings desktopScales = new Game.ScaleSettings();
                Game.ScaleSettings iOSScales = new Game.ScaleSettings();
                Game.ScaleSettings androidScales = new Game.ScaleSettings();
                
                // All five scale settings start from their defaults.
                projectScales.setToDefaultScales();
                webScales.setToDefaultScales();
                desktopScales.setToDefaultScales();
                iOSScales.setToDefaultScales();
                androidScales.setToDefaultScales();
    			
    			HashMap<Integer, AutotileFormat> autotileFormats = new HashMap<Integer, AutotileFormat>();
                                
                // The Game gets its folder and name from the typed name, the typed description,
                // the size from sizePanel, the creatingNewKit flag, and the controls, collision
                // groups, autotile map and scale settings built above; the other arguments are
                // fixed starting values.
                new Game(Locations.getGameLocation(nameField.getText()), -1, nameField.getText(), descriptionField.getText(), Launcher.GAME_FORMAT, sizePanel.getScreenWidth(), sizePanel.getScreenHeight(), 0, creatingNewKit, "", 0, -1, -1, false, new HashMap<>(), new HashMap<>(), cgroups, controls, new HashMap<>(), new HashMap<>(), new HashMap<>(), autotileFormats, new HashMap<>(), new HashMap<>(), new FolderMap(), new HashMap<>(), new HashMap<>(), new Color(0x121212), new Color(0x888888), new Color(0x444444), new Color(0x444444), 2, 120, 8, 0, 0, 0, 0, 0, 1.0f, 0,0, 2.0f, "", "", 0, null, "", "", "", "", "", "", Color.DARK_GRAY, "", 1, 1, 0, 60, 0, 0, projectScales, webScales, desktopScales, iOSScales, androidScales, 0, 0, 0, 0, Scale.X1, Scale.X1, false, false, "5.0", "5.0", 0, 7, false, false, false, 0, false, false, null, false, false, false, true, "", "", "", "", "", "", 0, "", 0, 0, 0, 0, "Name", "Description", "1.0", "", "", "", "", "", "", "", "", "", "", true, false, false,"","");
                
                // Saving goes through a GameCreatedCallback on the app.
                SW.get().getApp().saveGame(new GameCreatedCallback(SW.get().getApp()));
            }
    
            //Copy files if we have selected a predetermined Kit!
            else
    	    {
                // Outside the tutorial a kit entry must be selected here, since its name is the
                // source folder.
                String oldName = kitList.getSelectedValue();
                String newName = nameField.getText();
    
                //The tutorial is also using this code to create a game, but it is running from a slightly different usecase.
                if (fromTutorialPage)
                {
                    // Tutorials copy the folder named by gameName instead of the list selection.
                    oldName = gameName;
                    log.info("Creating a game from a Tutorial");
                }
                
                else
                {
    	            log.info("Creating a game from a Kit.");
                }
    	        
    	        //If the kit has been deleted, we can't proceed.
                if (!new File(Locations.getGameLocation(oldName)).exists())
                {
            	    // The dialog is hidden before the error so the message is not behind it;
            	    // result is left unchanged.
            	    setVisible(false);
            	    
            		MessageDialog.showErrorDialog(lang.get("dg.game.kit.missing", new String[] { oldName }), lang.get("dg.game.kit.missing.i"));
            		return;
                }
                
                // The whole source folder is copied under the new name, and game.xml and kit.xml
                // are then edited in the copy.
                FileHelper.copyDirectory(new File(Locations.getGameLocation(oldName)), new File(Locations.getGameLocation(newName)));
                
                //Modify game.xml
                String url = Locations.getGameLocation(newName);
                Document doc = FileHelper.readXMLFromFile(new File(url + "game.xml"));
                Element root = doc.getDocumentElement();

                //Read kit.xml
                Document kitDoc = FileHelper.readXMLFromFile(new File(url + "kit.xml"));
                Element kitRoot = kitDoc.getDocumentElement();

                // The copy is renamed, marked as not a kit, and given the typed description.
                root.setAttribute("name", newName);
                root.setAttribute("kit", String.valueOf(false));
                root.setAttribute("desc", descriptionField.getText());
    
                NodeList itemList = root.getChildNodes();
                Element props = null;
                
                // Finds the first props child element of game.xml; the copied game.xml must have
                // one, because kit properties are appended to it.
                for (int i = 0; i < itemList.getLength(); i++)
                {
                    if (itemList.item(i) instanceof Element)
                    {
                        Element e = (Element) itemList.item(i);

                        if (e.getTagName().equals("props"))
                        {
                            props = e;
                            break;
                        }
                    }
                }

                // Each element child of kit.xml becomes a p element in props with only its name
                // and value attributes; for example an element with name "speed" and value "3"
                // becomes p with name "speed" and value "3", whatever its tag.
                itemList = kitRoot.getChildNodes();
                
                for(int i = 0; i < itemList.getLength(); i++)
                {
                    if (itemList.item(i) instanceof Element)
                    {
                        Element e = (Element) itemList.item(i);
                        Element newElement = root.getOwnerDocument().createElement("p");
                                            
                        newElement.setAttribute("name", e.getAttribute("name"));
                        newElement.setAttribute("value", e.getAttribute("value"));
                        props.appendChild(newElement);
                    }
                }
                
                // kit.xml is removed from the copy, then the edited game.xml is written before the
                // new game is opened.
                FileHelper.delete(new File(url + "kit.xml"));
                FileHelper.writeXMLToFile(root.getOwnerDocument(), new File(url + "game.xml"));
                SW.get().getApp().tryOpenGame(newName);
    	    }
            
            this.setVisible(false);
        } catch (IOException e2)
        {
            // Any I/O failure hides the dialog, sets result 2 and shows the message;
            // String.valueOf turns a null message into the text "null".
            log.error(e2.getMessage(), e2);
            result = 2;
            setVisible(false);
            MessageDialog.showErrorDialog("Could not create the game", String.valueOf(e2.getMessage()));
        }
    }

    /**
     * If the user makes any changes in the Game Properties window
     * and tries to rename their game, we'll have to do some
     * extra steps to save properly.
     * Otherwise, just save settings and exit.
     */    
    public void saveChanges()
    {
        // Reset before saving so a dialog that was once canceled reports success after a save.
        result = 0;
        
        String newName = nameField.getText().trim();

        // Names are compared after trimming, so only leading or trailing spaces do not count as a
        // rename.
        if (!Game.getGame().getName().equals(nameField.getText().trim()))
        {
            if (UI.showYesCancelPrompt(lang.get("dg.game.rename"),
            		lang.get("dg.game.rename2"),
                    lang.get("globals.yes"),
                    lang.get("globals.no"))
                    == UI.Choice.YES)
            {            
                // Yes hands the old and new names to the app's save through a
                // GameSettingsCallback; No leaves the dialog open with nothing saved.
                GameSettingsCallback callback = new GameSettingsCallback(SW.get().getApp(), this, Game.getGame().getName(), newName, false);
                SW.get().getApp().saveGame(callback);
            }
        }
        
        else
        {
        	finishSaveSettings();
        }
    }
    
    /**
     * Assuming all went well, we'll change our game settings!
     */
    public void finishSaveSettings()
    {
        // Writes the fields of the current page into the open game, so it relies on the edit-mode
        // build of createContentPanel.
        Game.getGame().setDescription(descriptionField.getText());
        
        // An invalid screen size is not saved; the game keeps its old one.
        if (sizePanel.verify())
        {
            Game.getGame().setScreenWidth(sizePanel.getScreenWidth());
            Game.getGame().setScreenHeight(sizePanel.getScreenHeight());
        }
        
        // Combo indexes map back to settings: the physics index is stored as-is, and index 0 of
        // the on/off combos means true.
        Game.getGame().physicsMode = physicsField.getSelectedIndex();
        Game.getGame().antialias = (aaField.getSelectedIndex() == 0);
        Game.getGame().pixelsnap = (pixelsnapField.getSelectedIndex() == 0);
        Game.getGame().telemetry = (telemetryField.getSelectedIndex() == 0);
        Game.getGame().haxeExtras = haxeExtras.getText();
        Game.getGame().openflExtras = openflExtras.getText();

        // The project scales take the ticked state of the checkboxes; X1 stays ticked because its
        // box is locked on.
        Game.getGame().projectScales.setScales(scaleFields);
        
        // act exists because edit mode requires an open game, which makes createContentPanel build
        // the logo row.
        Game.getGame().setLogo(act.getLogo());
        
        if (icon != null)
        {
        	Game.getGame().setIcon(icon.getLogo());
        }
                
        this.setVisible(false);

        // Only a newly ticked scale sets this, so only that case shows the reopen notice before
        // the flag is cleared.
        if (dirtyScales)
        {
            MessageDialog.showGenericDialog("Close and reopen your game", "In order to recreate high-resolution assets, close and reopen your game.");

            dirtyScales = false;
        }
    }
    
    /**
     * Here we're handling screen resolution options.
     */

    private final class SizePanel extends JPanel implements FieldVerifier
    {       
        /**
         * Width and height entry fields; SizePanel is their verifier, so each edit re-checks both.
         */
        private AutoVerifyField wField;
        private AutoVerifyField hField;

        public SizePanel() 
        {
            setLayout(new BorderLayout());
            this.setBackground(Theme.LIGHT_BG_COLOR);
            this.setOpaque(false);
            add(createContentPanel(), BorderLayout.CENTER);
        }

        /**
         * The parsed width of the width field; DEFAULT_SCREEN_WIDTH is passed to Util.parseInt
         * along with the text.
         */
        public int getScreenWidth()
        {
            return Util.parseInt(wField.getText(), DEFAULT_SCREEN_WIDTH);
        }

        public int getScreenHeight()
        {
            return Util.parseInt(hField.getText(), DEFAULT_SCREEN_HEIGHT);
        }

        public JComponent createContentPanel() 
        {
            // Uses the same background choice as the main page.
            DialogPanel panel = new DialogPanel(fromWelcomePage ? new Color(82,80,78) : Theme.LIGHT_BG_COLOR);
            panel.setOpaque(false);
            panel.setBorder(BorderFactory.createEmptyBorder());
            
            Dimension d = new Dimension(40, 22);
            wField = new AutoVerifyField(6, this, "");
            // During this setText hField is still null, so verifyText returns false early and
            // leaves the OK button alone.
            wField.setText(String.valueOf(DEFAULT_SCREEN_WIDTH));
            wField.requestFocusInWindow();
            wField.setPreferredSize(d);
            wField.setMinimumSize(d);
            wField.setMaximumSize(d);
            wField.setBackground(null);            
            wField.setOpaque(false);
            panel.addGenericRow(lang.get("dg.game.new.info.width"), FontPage.wrapSpinner(wField, "px"));
            
            hField = new AutoVerifyField(6, this, "");
            hField.setText(String.valueOf(DEFAULT_SCREEN_HEIGHT));
            hField.setPreferredSize(d);
            hField.setMinimumSize(d);
            hField.setMaximumSize(d);
            hField.setBackground(null);            
            hField.setOpaque(false);
            panel.addGenericRow(lang.get("dg.game.new.info.height"), FontPage.wrapSpinner(hField, "px"));
          
            // The block is closed with different first spacing on Mac OS X.
            panel.finishBlock(Util.isMacOSX() ? 10 : 0, 5, true);
            
            // Checks both starting values once both fields exist.
            verify();
            
            return panel;
        }

        private boolean verify()
        {
            // Short-circuits, so hField is checked only when the width passes.
            return wField.verify() && hField.verify();
        }        

        @Override
        public boolean verifyText(JTextField field, String text)
        {
            // Guards the calls made while the fields are still being built.
            if(wField == null || hField == null)
            {
                return false;
            }

            // The OK button follows both fields, while the return value judges only the edited
            // field; for example width "0" and height "480" disable the button, fail the width
            // field and pass the height field.
            boolean result = VerificationHelper.isPositiveInteger(wField.getText()) && VerificationHelper.isPositiveInteger(hField.getText());

            GamePropertiesDialog.this.okButton.setEnabled(result);
            return VerificationHelper.isPositiveInteger(text);
        }
    }
	
	/**
	 * Gradient bar 35 pixels high with a Settings title, used by getMainPage.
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
            
            JLabel title = new JLabel("Settings");
            
            title.setFont(Fonts.getTitleBoldFont());
            title.setForeground(Theme.TEXT_COLOR);
            
            add(Box.createHorizontalStrut(10));
            
            title.setAlignmentY(0.5f);
            add(title);
            add(Box.createHorizontalGlue());
		}
	}

    private void createProjectScaleFields()
    {
        // Builds one checkbox per Scale for the Other page, reading the open game's project
        // scales.
        for (final Scale scale : Scale.values())
        {
            final JCheckBox field = new JCheckBox();

            // X1 is locked on and cannot be excluded.
            if (scale == Scale.X1)
            {
                field.setSelected(true);
                field.setEnabled(false);
            }

            else
            {
                field.setSelected(Game.getGame().projectScales.isScaleEnabled(scale));
            }

            field.setName(scale.name);

            // Only ticking counts; unticking a scale leaves dirtyScales as it was.
            field.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt)
                {
                    if (field.isSelected())
                    {
                        dirtyScales = true;
                    }
                }
            });

            this.scaleFields.put(scale, field);
        }
    }

    /**
     * Builds checkboxes for another ScaleSettings into the caller's map and needs an open game.
     */
    public static void createScaleFields(EnumMap<Scale, JCheckBox> fields, Game.ScaleSettings status)
    {
        for (final Scale scale : Scale.values())
        {
            final JCheckBox field = new JCheckBox();

            // X1 is locked on, scales the project excludes are locked off, and the rest show
            // status.
            if (scale == Scale.X1)
            {
                field.setSelected(true);
                field.setEnabled(false);
            }

            //Disable scales that the project excludes.
            else if (!Game.getGame().projectScales.isScaleEnabled(scale))
            {
                field.setSelected(false);
                field.setEnabled(false);
            }

            else
            {
                field.setSelected(status.isScaleEnabled(scale));
            }

            field.setName(scale.name);
            
            fields.put(scale, field);
        }
    }

    /**
     * Matches the caller's checkboxes to this dialog's project scale boxes, so scaleFields must
     * already hold an entry for each non-X1 key.
     */
    public void refreshScaleFields(EnumMap<Scale, JCheckBox> fields)
    {
        for (Map.Entry<Scale, JCheckBox> entry : fields.entrySet())
        {
            if (entry.getKey() == Scale.X1)
            {
                continue;
            }

            // A ticked project scale enables the matching box; an unticked one disables and clears
            // it, for example excluding a scale in the project also unticks it in the caller's
            // map.
            if (scaleFields.get(entry.getKey()).isSelected())
            {
                entry.getValue().setEnabled(true);
            }

            else
            {
                entry.getValue().setEnabled(false);
                entry.getValue().setSelected(false);
            }
        }
    }
}
