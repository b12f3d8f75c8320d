package callera.sw.app.welcome;

import com.explodingpixels.macwidgets.HudWidgetFactory;
import com.explodingpixels.widgets.WindowDragger;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;
import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.interpolation.PropertySetter;

import callera.core.lib.Folder;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.actions.Actions;
import callera.sw.actions.SAction;
import callera.sw.app.App;
import callera.sw.app.TaskManager;
import callera.sw.app.center.Page;
import callera.sw.app.forge.HomePageListModel;
import callera.sw.app.forge.OnlinePage;
import callera.sw.app.forge.OnlinePageListModel;
import callera.sw.app.lists.AbstractList;
import callera.sw.app.lists.ListListener;
import callera.sw.app.lists.game.GameItemRenderer;
import callera.sw.app.lists.game.GameListModel;
import callera.sw.app.lists.game.KitListModel;
import callera.sw.app.tasks.ExportGameTask;
import callera.sw.app.tasks.ImportGameTask;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;
import callera.sw.util.Fonts;
import callera.sw.util.Loader;
import callera.sw.util.Locations;
import callera.sw.util.UI;
import callera.sw.util.comp.CapsuleButton;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.RoundedPanel;
import callera.sw.util.dg.MessageDialog;

/**
 * Registers itself as ListListener so the lists can call pickedItem, as selection listener on both
 * local lists, and as a Page for the surrounding app.
 */
@SuppressWarnings("serial")
public class WelcomeCenter extends JPanel implements ListListener, ListSelectionListener, Page
{
	//==========================================================
	// CONSTANTS
	//==========================================================
	
    private static final Logger log = Logger.getLogger(WelcomeCenter.class);
    /**
     * Static so that the static nested WelcomePanel can read localized strings without an outer
     * instance.
     */
    private static final LanguagePack lang = LanguagePack.get();
	    
    /**
     * Minimum size of the central welcome area, 300 by 270 pixels, so the layout cannot shrink it
     * below that.
     */
    private static final Dimension TARGET_SIZE = new Dimension(300, 270);
    
    //==========================================================
	// MEMBERS
	//==========================================================

	private AbstractList<String> currentList;
	
	/**
	 * The local game list and its model, built together in createGameList; refreshGameList and
	 * delete change the list through the model.
	 */
	private AbstractList<String> gameList;
	private GameListModel gameListModel;
	
	/**
	 * The kit list mirrors the game list; delete removes a name from both models, whichever list
	 * it came from.
	 */
	private AbstractList<String> kitList;
	private KitListModel kitListModel;
	
	/**
	 * Shared by both local lists to open the delete/export menu; setupPopupActions must create it
	 * before the lists are built, or the lists get no popup listener.
	 */
	private MouseAdapter popupListener;
	private SAction delete;
	private SAction export;
	
	/**
	 * Assigned inside the InstructionPanel and WelcomeBottomPanel constructors, so both stay null
	 * until those panels exist.
	 */
	private JButton exportButton;
	private JButton openButton;
	
	/**
	 * Holds exactly one page at a time; switchToPage empties it before adding the next, and
	 * refreshExportButton reads its first child to find the current page.
	 */
	private final JPanel viewport;
	private final JComponent gamePage;
	private final JComponent kitPage;
	
	/**
	 * Null until the matching switchToOnline method loads a page or a sort link supplies one; goUp
	 * sets them back to null before reloading.
	 */
	private OnlinePage onlineGamePage;
	private OnlinePage onlineKitPage;
	private OnlinePage onlineExtensionPage;
	
	private final MasterLibrary library;
	private final InstructionPanel inst;
	
	/**
	 * Set by markAsOnSpecificPage when an online page drills into one item; the back button shows
	 * only while a specific flag and the matching online flag are both true.
	 */
	private boolean onSpecificGamePage;
	private boolean onSpecificKitPage;
	private boolean onSpecificExtensionPage;
	
	/**
	 * At most one is true, because every switchToOnline method sets all three and the local
	 * switches clear them all.
	 */
	private boolean onOnlineGamePage;
	private boolean onOnlineKitPage;
	private boolean onOnlineExtensionPage;
	
	//==========================================================
	// INITIALIZE
	//==========================================================
	
	@SuppressWarnings("unchecked")
	public WelcomeCenter()
	{
		setOpaque(false);
		setLayout(new BorderLayout());
		
		// Outer frame with a vertical gradient and a top border line; every other part of the
		// screen sits inside it.
		PaintPanel wrapper = new PaintPanel();
		wrapper.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.BORDER_COLOR));
		wrapper.setVertical(true);
		wrapper.setStartColor(Theme.LIGHT_BG_COLOR3);
		wrapper.setEndColor(Theme.LIGHT_BG_COLOR2);
		wrapper.setLayout(new BorderLayout());
		
		JPanel welcomeArea = new JPanel();
		welcomeArea.setOpaque(false);
		welcomeArea.setLayout(new BorderLayout());
		welcomeArea.setAlignmentY(0.5f);
		welcomeArea.setMinimumSize(TARGET_SIZE);
		
		//-------------------------
		
		welcomeArea.add(new WelcomeBottomPanel(), BorderLayout.SOUTH);
		
		new JideButton(Actions.getAction("menu.file.gameopen"));
		new JideButton(Actions.getAction("menu.file.new.game"));
        new JideButton(Actions.getAction("menu.help.tour"));
		
		// Must run before the lists are created so popupListener is not null when it is attached
		// to them.
		setupPopupActions();
		JScrollPane scroller = createGameList();
		kitPage = createKitList();
		viewport = new JPanel();
		viewport.setLayout(new BorderLayout());
		viewport.setBackground(Theme.LIGHT_BG_COLOR);		
		
		// The sidebar gets this center, and refreshGameCount is called on it after every list
		// refresh or delete.
		library = new MasterLibrary(this);
		
		JPanel openWrapper = new JPanel();
		openWrapper.setLayout(new BorderLayout());
		openWrapper.setOpaque(false);
		
		// Has to exist before switchToGames, which writes its label and reads its search panel and
		// back button.
		inst = new InstructionPanel();
		
		openWrapper.add(inst, BorderLayout.NORTH);
		// The crash-course banner appears only while the session flag is true; its dismiss button
		// stores false, so later welcome screens leave it out.
		if(Session.instance().fetchBool("once.welcome"))
		{
		    openWrapper.add(new WelcomePanel(), BorderLayout.SOUTH); 
		}
		openWrapper.add(viewport, BorderLayout.CENTER);
		welcomeArea.add(openWrapper, BorderLayout.CENTER);
		welcomeArea.add(library, BorderLayout.WEST);
		
		wrapper.add(welcomeArea, BorderLayout.CENTER);
		
		add(wrapper, BorderLayout.CENTER);
		
		// Assigned before switchToGames, which adds gamePage to the viewport, so the viewport is
		// filled before refreshButtonStates calls refreshExportButton, which reads its first
		// child.
		gamePage = scroller;
		switchToGames();
		refreshButtonStates();
		// Selecting row 0 fires valueChanged, which enables Open; an empty library disables it
		// instead.
		selectFirst();
	}
	
	/**
	 * Every call builds a new default game listing and throws away the previous page, search
	 * results included; the left border matches the local list scrollers.
	 */
	private void loadOnlineGamePage()
	{
		onlineGamePage = new OnlinePage("game", false, HomePageListModel.phrases.get(HomePageListModel.Type.GAME), true, null, false, true, null);
		onlineGamePage.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, Theme.BORDER_COLOR)); 
	}
	
	private void loadOnlineKitPage()
	{
		onlineKitPage = new OnlinePage("kit", false, HomePageListModel.phrases.get(HomePageListModel.Type.KIT), true, null, false, true, null);
		onlineKitPage.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, Theme.BORDER_COLOR));
	}
	
	private void loadOnlineExtensionPage()
	{
		onlineExtensionPage = new OnlinePage("addon", false, HomePageListModel.phrases.get(HomePageListModel.Type.ADDON), true, null, false, true, null);
		onlineExtensionPage.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, Theme.BORDER_COLOR));
	}
	
	/**
	 * Looks only at the game list, whatever page is showing.
	 */
	public void selectFirst()
	{
		if(gameList.getModel().getSize() > 0)
		{
			gameList.setSelectedIndex(0);
		}
		
		else
		{
			nothingSelected();
		}
	}	
	
	/**
	 * Opens the game by name; both a list pick and the Open button arrive here, and a null value
	 * from an empty selection is ignored.
	 */
	public void pickedItem(Object value)
	{
	    if(value != null)
	    {
	        SW.get().getApp().tryOpenGame((String) value);
	    }
	}
	
	/**
	 * Top command bar; its label doubles as page state, because isOnKitPage, delete and export
	 * compare its text with the kit title.
	 */
	private final class InstructionPanel extends PaintPanel
	{
	    JLabel label;
        GroupButton up;
	    JTextField field;
	    RoundedPanel roundedPanel;
	    
	    public InstructionPanel()
        {
	        setVertical(true);
            setStartColor(Theme.COMMAND_BAR_START);
            setEndColor(Theme.COMMAND_BAR_END);
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            setBorder(BorderFactory.createMatteBorder(0, 1, 1, 0, Theme.BORDER_COLOR));
            
            label = HudWidgetFactory.createHudLabel(WelcomeCenter.lang.get("welcome.title1"));
            label.setForeground(Theme.TEXT_COLOR);
            label.setFont(Fonts.getTitleBoldFont());
            
            //---------------------------------------------------
            
            add(Box.createRigidArea(new Dimension(5, 35)));
            // Fixed 30 by 23 size for the back button, applied as minimum, preferred and maximum
            // so BoxLayout neither stretches nor shrinks it.
            Dimension d = new Dimension(30, 23);

            up = new GroupButton(4);
            up.disableEtching();
            up.setIcon(Loader.loadPunchIcon("res/common/back_up.png"));
            up.setTargetHeight(23);
            up.setMargin(new Insets(0, 0, 0, 0));
            up.setMinimumSize(d);
            up.setPreferredSize(d);
            up.setMaximumSize(d);
            // The back button is hidden unless a specific online item is shown, so goUp runs only
            // from that state.
            up.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    goUp();
                }
            });
            
            add(up);
            add(Box.createHorizontalStrut(16));
            add(label);
            add(Box.createHorizontalGlue());
            
            // Search text field, transparent and without a border, so the rounded white panel
            // behind it shows through as the visible box.
            field = new JTextField(5);
            field.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            field.setBackground(Theme.TEXT_COLOR);
            field.setOpaque(false);
            field.setForeground(Color.black);
            // Registered WHEN_IN_FOCUSED_WINDOW, so Enter triggers the search while any component
            // in the window has focus, not only the field itself.
            field.registerKeyboardAction(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // Picks the online page by flag: game first, then kit, otherwise extension;
                    // the trimmed text is then searched once on that page's model.
                    OnlinePage curr = WelcomeCenter.this.onOnlineGamePage
                            ? WelcomeCenter.this.onlineGamePage
                            : WelcomeCenter.this.onOnlineKitPage
                                    ? WelcomeCenter.this.onlineKitPage : WelcomeCenter.this.onlineExtensionPage;
                    
                    ((OnlinePageListModel) curr.getModel()).searchOnce(field.getText().trim());
                }
            }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JTextField.WHEN_IN_FOCUSED_WINDOW);

            // Search box is painted by hand: a filled white rounded rectangle with 25-pixel corner
            // arcs, the normal panel painting, then the magnifier icon at 6,5.
            roundedPanel = new RoundedPanel(0) {
                    
                ImageIcon icon = Loader.loadIcon("res/common/search.png");
                
                public void paintComponent(Graphics g) { 
                
                    ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                    
                    g.setColor(getBackground());                    
                    g.fillRoundRect(0, 0, getSize().width, getSize().height, 25, 25);
                    super.paintComponent(g);
                    // Drawn after super.paintComponent so the panel's own painting cannot cover
                    // the icon; the 25-pixel left border keeps the field clear of it.
                    g.drawImage(icon.getImage(), 6, 5, null);
                    
                    ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);                          
                }
            };
            
            // Caps the search box at 150 by 23 so the horizontal glue, not the box, takes up any
            // extra width.
            roundedPanel.setMaximumSize(new Dimension(150, 23));
            roundedPanel.setPreferredSize(new Dimension(150, 23));
            roundedPanel.setBackground(Color.WHITE);
            roundedPanel.setLayout(new BorderLayout());
            roundedPanel.setBorder(BorderFactory.createEmptyBorder(0,25,0,12)); //this is for spacing after the magnifying glass
            roundedPanel.add(field, BorderLayout.CENTER);
            add(Box.createHorizontalStrut(8));
            add(roundedPanel);
            add(Box.createHorizontalStrut(8));

            // The green capsule opens the new-game dialog directly through its listener.
            CapsuleButton createButton = new CapsuleButton();
            createButton.setText(lang.get("welcome.newgame"));
            createButton.setActionCommand("menu.file.new.game");
            createButton.useGreenTheme();
            createButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    SW.get().getApp().showNewGameDialog();
                }
            });            
            add(createButton);
            add(Box.createHorizontalStrut(8));
            
            // Import opens a file chooser through ImportGameTask and works on no list selection.
            CapsuleButton importButton = new CapsuleButton();
            importButton.setText(lang.get("welcome.importgame"));
            importButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    ImportGameTask.importWithFileChooser();
                }
            });           
            add(importButton);
            add(Box.createHorizontalStrut(8));
            
            // Fills the outer exportButton field, which refreshExportButton later enables or
            // disables to match the selection.
            exportButton = new CapsuleButton();
            exportButton.setText(lang.get("welcome.exportgame"));
            exportButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    export();
                }
            });           
            add(exportButton);
            add(Box.createHorizontalStrut(8));
        }
	 }	
	
	 /**
	  * Leaves a specific online item for the default listing of the same kind: the page is dropped
	  * and the specific flag is cleared before the switch, so switchToPage hides the back button
	  * and switchToOnline with false builds a fresh page.
	  */
	 public void goUp()
	 {
	     // Each branch needs both flags, so a specific flag left over from another kind of page
	     // does nothing here.
	     if(onSpecificGamePage && onOnlineGamePage)
	     {
	         onlineGamePage = null;
	         onSpecificGamePage = false;
	         switchToOnlineGames(false);
	     }
	     
	     else if(onSpecificKitPage && onOnlineKitPage)
         {
	         onlineKitPage = null;
	         onSpecificKitPage = false;
	         switchToOnlineKits(false);
         }
	     
	     else if(onSpecificExtensionPage && onOnlineExtensionPage)
	     {
	         onlineExtensionPage = null;
	         onSpecificExtensionPage = false;
	         switchToOnlineExtensions(false);
	     }
	 }
	 
	 /**
	  * Game takes precedence over kit, and when both are false the extension page is marked. Only
	  * goUp and the switches to the local pages clear these flags.
	  */
	 public void markAsOnSpecificPage(boolean game, boolean kit)
	 {
	     if(game)
	     {
	         onSpecificGamePage = true;
	     }
	     
	     else if(kit) 
	     {
	         onSpecificKitPage = true;
	     }
	     
	     else
	     {
	         onSpecificExtensionPage = true;
	     }
	     
	     // Shown here directly because this method does not call switchToPage, which would
	     // otherwise work out the visibility from the flags.
	     inst.up.setVisible(true);
	 }
	 
	/**
	 * Static nested banner with a fixed gradient colour; it offers to start the crash course or to
	 * hide itself for good.
	 */
	private static final class WelcomePanel extends PaintPanel
    {
	    JLabel label;
	    
	    public WelcomePanel()
	    {
            setVertical(true);
            setStartColor(new Color(6200689));
            setEndColor(new Color(6200689).darker());
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.BORDER_COLOR));
            
            label = HudWidgetFactory.createHudLabel(lang.get("welcome.cc.panel.title"));
            label.setForeground(Theme.TEXT_COLOR);
            label.setFont(Fonts.getTitleBoldFont());
            
            add(Box.createRigidArea(new Dimension(5, 35)));
            

            GroupButton up = new GroupButton(4);
            up.disableEtching();
            up.setText(lang.get("welcome.cc.panel.start"));
            up.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    App.showCrashCourse();
                }
            });
            
            GroupButton dismiss = new GroupButton(4);
            dismiss.disableEtching();
            dismiss.setText(lang.get("globals.noshowagain"));
            dismiss.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // Storing false in the session stops the constructor from adding the banner
                    // again; hiding the panel removes it from the current screen at once.
                    Session.instance().put("once.welcome", Boolean.FALSE);
                    
                    WelcomePanel.this.setVisible(false);
                }
            });
            
            add(Box.createHorizontalStrut(5));
            add(label);
            add(Box.createHorizontalGlue());
            add(up);
            add(Box.createHorizontalStrut(5));
            add(dismiss);
            add(Box.createHorizontalStrut(5));
        }
    }
	
	/**
	 * Bottom button bar; it also works as a drag handle for the main window through WindowDragger.
	 */
	private final class WelcomeBottomPanel extends PaintPanel
	{
		/**
		 * These public colours are copied into the gradient only once, in the constructor, so
		 * changing them later does not repaint the bar.
		 */
		public Color gradientStart = Theme.BUTTON_BAR_START;
		public Color gradientEnd = Theme.BUTTON_BAR_END;
		
		public WelcomeBottomPanel()
		{
			new WindowDragger(SW.get(), this);
			
			setVertical(true);
			setStartColor(gradientStart);
			setEndColor(gradientEnd);
			
			setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createMatteBorder(1 ,0 ,0 ,0, Theme.BORDER_COLOR),
					BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.TEXT_COLOR)
					));
			
			// In BorderLayout.SOUTH only the 35-pixel height counts; the width of 1 is stretched
			// to fill.
			setPreferredSize(new Dimension(1, 35));
			
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			
			JButton viewButton = new GroupButton(0);
			viewButton.setText(lang.get("welcome.workspace.games"));
			viewButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent arg0) 
				{
                    FileHelper.revealInExplorer(Locations.getGamesLocation());
					
				}				
			});
			
			// Open always uses the game list's selection, even while the kit page is showing.
			openButton = new GroupButton(0);
			openButton.setText(lang.get("welcome.opengame"));
			openButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent arg0) 
				{
					pickedItem(gameList.getSelectedValue());					
				}				
			});
			
			add(Box.createHorizontalStrut(10));
			add(viewButton);
			add(Box.createHorizontalGlue());
			add(openButton);
			add(Box.createHorizontalStrut(10));
		}
	}
	
	/**
	 * Both local lists report here; events still adjusting during a drag are skipped, so the
	 * buttons update once the selection settles.
	 */
	public void valueChanged(ListSelectionEvent e)
	{		
		if (!e.getValueIsAdjusting())
		{
			refreshButtonStates();
		}
	}
	
	/**
	 * Open depends only on the game list, while Export follows whichever local page is in the
	 * viewport.
	 */
	private void refreshButtonStates()
	{
		int i = gameList.getSelectedIndex();
		
		if(i != -1)
		{		
			somethingSelected();
		}
		
		else
		{
			nothingSelected();
		}
		
        refreshExportButton();
	}

	private void somethingSelected()
	{
		openButton.setEnabled(true);
	}

	private void nothingSelected()
	{		
		openButton.setEnabled(false);
	}
	
	/**
	 * True only after switchToKits, since online pages and the game page set other titles.
	 */
	public boolean isOnKitPage()
	{
	    return inst.label.getText().equals(lang.get("welcome.title2"));
	}
    
    /**
     * Clears all six flags first so switchToPage hides the back button, then shows the game
     * scroller, hides search and makes the game list the popup target.
     */
    public void switchToGames()
    {
        onOnlineGamePage = onOnlineKitPage = onOnlineExtensionPage = false;
        onSpecificGamePage = onSpecificKitPage = onSpecificExtensionPage = false;
        switchToPage(gamePage);
        inst.label.setText(lang.get("welcome.title1"));
        inst.roundedPanel.setVisible(false);
        currentList = gameList;
        // Asks for focus both ways so the list can take keys at once.
        gameList.requestFocus();
        gameList.requestFocusInWindow();
    }
    
    public void switchToKits()
    {
        onOnlineGamePage = onOnlineKitPage = onOnlineExtensionPage = false;
        onSpecificGamePage = onSpecificKitPage = onSpecificExtensionPage = false;
        switchToPage(kitPage);
        inst.label.setText(lang.get("welcome.title2"));
        inst.roundedPanel.setVisible(false);
        currentList = kitList;
        kitList.requestFocus();
        kitList.requestFocusInWindow();
    }
    
    /**
     * With dontLoad true the caller has already stored onlineGamePage, as SortPanel does; with
     * false a default page is built first.
     */
    public void switchToOnlineGames(boolean dontLoad)
    {
        log.debug("Switch to Online Games");
        
        inst.roundedPanel.setVisible(true);
        
        if (!dontLoad) { loadOnlineGamePage(); }
        
        onOnlineGamePage = true;
        onOnlineKitPage = false;
        onOnlineExtensionPage = false;
        
        // The SortPanel is made after the flags are set because its links capture the listing type
        // from those flags when they are created.
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.add(new SortPanel(), BorderLayout.NORTH);
        wrapper.add(onlineGamePage, BorderLayout.CENTER);
        
        switchToPage(wrapper);
        
        inst.label.setText(lang.get("library.games.online"));
        
        // The page may have no list yet, so focus is only requested when one exists.
        if(onlineGamePage.getList() != null)
        {
            onlineGamePage.getList().requestFocus();
            onlineGamePage.getList().requestFocusInWindow();
        }
    }
    
    /**
     * Same sequence as switchToOnlineGames, but for kits and the kit listing title.
     */
    public void switchToOnlineKits(boolean dontLoad)
    {
        log.debug("Switch to Online Kits");
        
        inst.roundedPanel.setVisible(true);
        
        if (!dontLoad) { loadOnlineKitPage(); }
        
        onOnlineGamePage = false;
        onOnlineKitPage = true;
        onOnlineExtensionPage = false;
        
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.add(new SortPanel(), BorderLayout.NORTH);
        wrapper.add(onlineKitPage, BorderLayout.CENTER);
        
        switchToPage(wrapper);
        
        inst.label.setText(lang.get("library.kits.online"));
        
        if(onlineKitPage.getList() != null)
        {
            onlineKitPage.getList().requestFocus();
            onlineKitPage.getList().requestFocusInWindow();
        }
    }
    
    /**
     * Same sequence for extensions; the listing type used is "addon".
     */
    public void switchToOnlineExtensions(boolean dontLoad)
    {
        log.debug("Switch to Online Extensions");
        
        inst.roundedPanel.setVisible(true);
        
        if (!dontLoad) { loadOnlineExtensionPage(); }
        
        onOnlineGamePage = false;
        onOnlineKitPage = false;
        onOnlineExtensionPage = true;
    
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.add(new SortPanel(), BorderLayout.NORTH);
        wrapper.add(onlineExtensionPage, BorderLayout.CENTER);
        
        switchToPage(wrapper);
        
        inst.label.setText(lang.get("library.addons"));
        
        if(onlineExtensionPage.getList() != null)
        {
            onlineExtensionPage.getList().requestFocus();
            onlineExtensionPage.getList().requestFocusInWindow();
        }
    }
	
	/**
	 * Public, and also the single place where the back button's visibility is set from the flag
	 * pairs; the SortPanel method with the same name takes a query string instead.
	 */
	public void switchToPage(JComponent page)
	{	    
	    inst.up.setVisible(((onSpecificGamePage && onOnlineGamePage) || (onSpecificKitPage && onOnlineKitPage) || (onSpecificExtensionPage && onOnlineExtensionPage)));
	    
		// Removing first keeps exactly one page inside the viewport; revalidate and repaint make
		// the swap show up right away.
		viewport.removeAll();
		viewport.add(page, BorderLayout.CENTER);	
		viewport.revalidate();
		viewport.repaint();
	}
	
	/**
	 * Reloads the model and then updates the sidebar count, so the count reflects the refreshed
	 * list.
	 */
	public void refreshGameList()
	{
		gameListModel.refresh();
		library.refreshGameCount();
	}
	
	public void refreshKitList()
	{
	    kitListModel.refresh();
	    library.refreshGameCount(); //KITS ARE GAMES
	}
	
	/**
	 * Export is on only while a local page is showing and its own list has a selection; on any
	 * online page it is off.
	 */
	public void refreshExportButton()
	{
	    // Expects the viewport to hold a component; the constructor makes sure of that by calling
	    // switchToGames before refreshButtonStates.
	    JComponent curPage = (JComponent) viewport.getComponents()[0];
	    
	    boolean enabled = false;
	    
	    if(curPage == gamePage && gameList.getSelectedIndex() != -1)
	    {
	        enabled = true;
	    }
	    
	    else if(curPage == kitPage && kitList.getSelectedIndex() != -1)
	    {
	        enabled = true;
	    }
	    
	    // Keeps the global menu action and the export button in step.
	    Actions.getAction("menu.file.exportgame").setEnabled(enabled);
	    exportButton.getModel().setEnabled(enabled);
	}
	
	public void setupFocus()
	{
		gameList.requestFocus();
		gameList.requestFocusInWindow();
	}
	
	/**
	 * Tiles are 120 by 90, the same size passed to the renderer and to the list, so cells and
	 * artwork line up.
	 */
	public JScrollPane createGameList()
	{
		int ITEM_WIDTH = 120;
		int ITEM_HEIGHT = 90;
		
		// This center is passed twice to the list; the model is stored in gameListModel inline so
		// refresh and delete can reach it.
		gameList = new AbstractList<String>(
			this, 
			new GameItemRenderer(ITEM_WIDTH, ITEM_HEIGHT, ITEM_WIDTH, ITEM_HEIGHT),
			this, 
			gameListModel = new GameListModel(false), 
			ITEM_WIDTH, 
			ITEM_HEIGHT
		);
		
		gameList.setBackground(Theme.EDITOR_BG_COLOR);
		gameList.addListSelectionListener(this);
		// Attached here, so setupPopupActions must already have run.
		gameList.addMouseListener(popupListener);
		
		JScrollPane scroller = UI.createScrollPane(gameList);
	    scroller.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, Theme.BORDER_COLOR));

		return scroller;
	}
	
    /**
     * Builds the delete and export actions shared by every popup, and the mouse listener that
     * opens the popup.
     */
    public void setupPopupActions()
    {        
        delete = new SAction("menu.gameedit", lang.get("library.menu.delete"));
        delete.setListener(new ActionListener(){
            public void actionPerformed(ActionEvent arg0)
            {
                delete();
            }});
            
        export = new SAction("menu.gameedit", lang.get("library.menu.export"));
        export.setListener(new ActionListener(){
            public void actionPerformed(ActionEvent arg0)
            {
                export();
            }});
        
        popupListener = new MouseAdapter() {
          // Checked on both press and release because Swing platforms differ on which event is the
          // popup trigger.
          public void mousePressed(MouseEvent e) {
            maybeShowPopup(e);
          }
     
          public void mouseReleased(MouseEvent e) {
            maybeShowPopup(e);
          }
     
          private void maybeShowPopup(MouseEvent e) {
            if (e.isPopupTrigger()) 
            {                
                int index = currentList.getSelectedIndex();
                // Shows the menu only when the click lands inside the selected cell of
                // currentList; a right-click on an empty area or an unselected tile does nothing.
                if(index != -1 && currentList.getCellBounds(index, index).contains(e.getPoint()))
                {
                  JPopupMenu popupMenu = createPopup();
                  popupMenu.show(e.getComponent(), e.getX(), e.getY());
                }
            }
          }
        };      
    }
    
    /**
     * A new menu is built each time, but both items reuse the same two actions.
     */
    public JPopupMenu createPopup()
    {
        JPopupMenu popup = new JPopupMenu();
        
        JMenuItem menuItem = new JMenuItem(delete);
        popup.add(menuItem);
        
        menuItem = new JMenuItem(export);
        popup.add(menuItem);
        
        return popup;
    }
    
    /**
     * Page contract: this page is never a chooser and has no folder, so getCurrentFolder returns
     * null.
     */
    public boolean isChooser()
    {
        return false;
    }
    
    public String getPageName()
    {
        return lang.get("library.games");
    }
    
    public String getPageNameSingular()
    {
        return lang.get("menu.file.new.game");
    }
    
    public Folder getCurrentFolder()
    {
        return null;
    }
    
    /**
     * Page's create action opens the same new-game dialog as the green button.
     */
    public void create()
    {
        SW.get().getApp().showNewGameDialog();
    }
    
    /**
     * Deletes the selected game or kit folder after a confirm prompt; the list is chosen by title
     * text, so on an online page the game list is used.
     */
    public void delete()
    {
        String gameName;
        
        if(inst.label.getText().equals(lang.get("welcome.title2")))
        {
            gameName = kitList.getSelectedValue();
        }
        
        else
        {
            gameName = gameList.getSelectedValue();
        }
        
        // Null, blank or "/" names are rejected before any file work, so the path passed to the
        // delete is never built from an empty or root name.
        if(gameName == null || gameName.trim().isEmpty() || gameName.equals("/"))
        {
            return;
        }
        
        // The prompt is wrapped in preShowDialog and postShowDialog calls on TaskManager.
        TaskManager.preShowDialog();
        
        UI.Choice result = UI.showYesNoPrompt(
            lang.get("globals.confirmdelete", new String[] {gameName}),
            "",
            lang.get("globals.remove"),
            lang.get("globals.noremove")
        );
        
        TaskManager.postShowDialog();
        
        if(result == UI.Choice.YES)
        {
            // Only a YES answer reaches the file delete, and its result decides between updating
            // the lists and reporting the error.
            boolean success = FileHelper.delete(new File(Locations.getGameLocation(gameName)));
            
            if(success)
            {
                // The name is removed from both models whichever list it came from, then the
                // sidebar count is refreshed.
                gameListModel.removeElement(gameName);
                kitListModel.removeElement(gameName); library.refreshGameCount();
            }
            
            else
            {
                // If the delete fails, an error dialog is shown and the folder is revealed in the
                // file browser.
                MessageDialog.showErrorDialog(
                    lang.get("welcome.delete.title"),
                    lang.get("welcome.delete.desc")
                );
                
                FileHelper.revealInExplorer(new File(Locations.getGameLocation(gameName)));
            }
        }
    }
    
    /**
     * Uses the same list choice and the same name checks as delete, then hands the name to
     * ExportGameTask.
     */
    public void export()
    {
        String gameName;
        
        if(inst.label.getText().equals(lang.get("welcome.title2")))
        {
            gameName = kitList.getSelectedValue();
        }
        
        else
        {
            gameName = gameList.getSelectedValue();
        }
        
        if(gameName == null || gameName.trim().isEmpty() || gameName.equals("/"))
        {
            return;
        }
        
        new ExportGameTask(gameName).begin();
    }
    
    /**
     * Same 120 by 90 setup as createGameList, with a KitListModel, the shared selection listener
     * and the shared popup listener.
     */
    public JScrollPane createKitList()
    {
        int ITEM_WIDTH = 120;
        int ITEM_HEIGHT = 90;
        
        kitList = new AbstractList<String>(
            this, 
            new GameItemRenderer(ITEM_WIDTH, ITEM_HEIGHT, ITEM_WIDTH, ITEM_HEIGHT),
            this, 
            kitListModel = new KitListModel(true, true), 
            ITEM_WIDTH, 
            ITEM_HEIGHT
        );
        
        kitList.setBackground(Theme.EDITOR_BG_COLOR);
        kitList.addListSelectionListener(this);
        kitList.addMouseListener(popupListener);
        
        JScrollPane scroller = UI.createScrollPane(kitList);
        scroller.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, Theme.BORDER_COLOR));

        return scroller;
    }
    
    private final class SortPanel extends PaintPanel 
    {        
        public SortPanel()
        {
            setVertical(true);
            setStartColor(Theme.COMMAND_BAR_MID);
            setEndColor(Theme.COMMAND_BAR_MID);
            
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            setPreferredSize(new Dimension(1, 35));
            setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.BG_COLOR), BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.BORDER_COLOR.darker())));
            
            add(Box.createHorizontalStrut(23));
            add(createLink(lang.get("forge.sort.official")));
            add(Box.createHorizontalStrut(15));
            add(createDivider()); 
            add(Box.createHorizontalStrut(15));
            add(createLink(lang.get("forge.sort.useful")));
            add(Box.createHorizontalStrut(15));
            add(createLink(lang.get("forge.sort.popular")));
            add(Box.createHorizontalStrut(15));
            add(createLink(lang.get("forge.sort.newest")));
            add(Box.createHorizontalStrut(15));
            add(createLink(lang.get("forge.sort.best")));
            add(Box.createHorizontalGlue());
            add(Box.createHorizontalStrut(10));
        }
        
        public void switchToPage(String URL)
        {
            URL = URL.substring("forge://".length());
            
            // parts[0] is the page kind and parts[1] the listing type; only "listing" queries are
            // handled, all others are ignored.
            String [] parts = URL.split("/");
            String pageType = parts[0];
            
            //We clicked a listing.
            if (pageType.equals("listing"))
            {           
                Map<String, String> params = new HashMap<String, String>();
                
                if (URL.contains("?"))
                {
                    // Everything after the question mark is split on & and then on =, so sort=new
                    // becomes key sort with value new.
                    String paramPart = URL.split("\\?")[1];
                    String[] pairs = paramPart.split("&");

                    for (String s : pairs)
                    {
                        String[] pair = s.split("=");
                        params.put(pair[0], pair[1]);
                    }
                }
                
                String listingType = parts[1];
                
                // The listing type is upper-cased with Locale.ENGLISH to match the Type constant,
                // so "addon" becomes ADDON in any default locale; a missing sort parameter passes
                // null.
                OnlinePage page = new OnlinePage(listingType, false, HomePageListModel.phrases.get(HomePageListModel.Type.valueOf(listingType.toUpperCase(Locale.ENGLISH))), true, params.get("sort"), false, true, null);
                
                page.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, Theme.BORDER_COLOR));
                
                // The new page is stored first and then switched to with dontLoad true, so
                // switchToOnline keeps it instead of loading the default page.
                if(listingType.equals("game"))
                {
                    onlineGamePage = page;
                    switchToOnlineGames(true);
                }
                
                else if(listingType.equals("kit"))
                {
                    onlineKitPage = page;
                    switchToOnlineKits(true);
                }
                
                else
                {
                    onlineExtensionPage = page;                    
                    switchToOnlineExtensions(true);
                }
            }
        }
        
        /**
         * Non-clickable "|" separator styled like the links, placed between "official" and the
         * other sort options.
         */
        private JLabel createDivider()
        {
            JLabel l = new JLabel("|");
            l.setFont(Fonts.getNormalFont());
            l.setForeground(new Color(240, 240, 240));
            l.setIconTextGap(7);
            l.setAlignmentX(Component.LEFT_ALIGNMENT);
            
            return l;
        }
        
        /**
         * Makes a label act as a hyperlink: orange on hover, a hand cursor, and a listing query on
         * press.
         */
        private JLabel createLink(String text)
        {
            final JLabel l = new JLabel(text);
            l.setFont(Fonts.getNormalFont());
            l.setForeground(new Color(240, 240, 240));
            l.setIconTextGap(7);
            l.setAlignmentX(Component.LEFT_ALIGNMENT);
            
            // The type is fixed when the link is created, from flags the switchToOnline caller has
            // just set; for example a bar built for kits always queries kit listings.
            final String type = onOnlineKitPage ? "kit" : onOnlineExtensionPage ? "addon" : "game";
            
            l.addMouseListener(new MouseAdapter()
            {
                public void mousePressed(MouseEvent evt)
                {
                    log.debug("Clicked on sorting button.");
                    
                    // Colour and cursor are reset before the page switch, since the hover state
                    // would otherwise stay on this label.
                    l.setForeground(new Color(240, 240, 240));
                    l.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                                                         
                    // Maps the clicked label's text back to its sort key; "newest" becomes
                    // sort=new, and the others keep their own names.
                    String query = "";
                
                    if (text.equals(lang.get("forge.sort.official")))
                    {
                        query = String.format("forge://listing/%s/?sort=official", type);
                    }
                    
                    else if (text.equals(lang.get("forge.sort.best")))
                    {
                        query = String.format("forge://listing/%s/?sort=best", type);
                    }
                    
                    else if (text.equals(lang.get("forge.sort.popular")))
                    {
                        query = String.format("forge://listing/%s/?sort=popular", type);
                    }
                    
                    else if (text.equals(lang.get("forge.sort.useful")))
                    {
                        query = String.format("forge://listing/%s/?sort=useful", type);
                    }
                    
                    else if (text.equals(lang.get("forge.sort.newest")))
                    {
                        query = String.format("forge://listing/%s/?sort=new", type);
                    }
                    
                    switchToPage(query);
                }
                
                public void mouseEntered(MouseEvent e)
                {
                    // Fades the foreground to orange over 100 ms, easing in for the first 10
                    // percent and out for the last 70 percent.
                    Animator animator = new Animator(100);
                    animator.addTarget(new PropertySetter(l, "foreground", Color.orange));
                    animator.setAcceleration(0.1f);
                    animator.setDeceleration(0.7f);
                    animator.start();
                    
                    l.setCursor(new Cursor(Cursor.HAND_CURSOR));
                }
                
                // Mirror of mouseEntered: fades back to the same light grey the link starts with.
                public void mouseExited(MouseEvent e)
                {
                    Animator animator = new Animator(100);
                    animator.addTarget(new PropertySetter(l, "foreground", new Color(240, 240, 240)));
                    animator.setAcceleration(0.1f);
                    animator.setDeceleration(0.7f);
                    animator.start();
                    
                    l.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                }
                
            });
            
            return l;
        }        
    } 
}
