/*
 * Runs a dialog for creating a new library resource, with one toggle button per resource kind
 * across the top and a form for the selected kind below. The constructor preselects the toggle
 * that matches the calling page and then runs actionPerformed once, so the matching form is in
 * place before the dialog is shown. Each later toggle click runs actionPerformed again, which
 * builds a fresh CreateNewPage, installs it through switchToPage and resizes the dialog to fit it.
 * Pressing Create asks the current page to build the resource and keeps it for getResult. Cancel
 * clears the result. Both hide the dialog, after which callers read getResult and getSelectedType.
 */
package callera.sw.app.center.create;

import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import callera.core.engine.actor.IActorType;
import callera.core.engine.snippet.ISnippet;
import callera.core.engine.sound.ISoundClip;
import callera.core.lib.Game;
import callera.core.lib.Pack;
import callera.core.lib.scene.SceneModel;
import callera.sw.SW;
import callera.sw.app.center.AbstractPage;
import callera.sw.app.center.ActorPage;
import callera.sw.app.center.BackgroundPage;
import callera.sw.app.center.FontPage;
import callera.sw.app.center.ScenePage;
import callera.sw.app.center.SoundPage;
import callera.sw.app.center.TilesetPage;
import callera.sw.app.center.snippet.SnippetPage;
import callera.sw.data.EditableBackground;
import callera.sw.data.EditableFont;
import callera.sw.data.EditableTileset;
import callera.sw.editors.scene.dialogs.ScenePropertiesPanel;
import callera.sw.editors.snippet.SnippetPropertyPanel;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.dg.CalleraDialog;

/**
 * The toggles share one ButtonGroup, so at most one is selected, and the if-else chains in
 * actionPerformed and getSelectedType each act on that single selection.
 */
@SuppressWarnings({ "serial", "rawtypes", "unchecked" })
public final class CreateNewDialog extends CalleraDialog implements ActionListener
{
	private static final LanguagePack lang = LanguagePack.get();
	
	private static final int WIDTH = 520;
	private static final int HEIGHT = 600;

	private JPanel panel;
	// Set only by switchToPage. It stays null if no toggle was ever selected, and create() checks
	// for that.
	private CreateNewPage currPage;
	
	// Assigned in createButtonPanel and handed to every page constructor in actionPerformed.
	private AbstractButton okButton;
	private JToggleButton actor;
	private JToggleButton background;
	private JToggleButton font;
	private JToggleButton scene;
	private JToggleButton snippet;
	private JToggleButton sound;
	private JToggleButton tileset;
	private JToggleButton pack;
	
	// Holds whatever the current page returned from create(). Cancel resets it to null.
	private Object result;
	private Class<?> type;
	
    // A page type with no branch below, such as a non-null page of another kind, leaves every
    // toggle unselected. In that case actionPerformed installs no form and Create does nothing.
    public CreateNewDialog(JFrame parent, AbstractPage<?> page)
	{
        super(parent, lang.get("bar.create"), WIDTH, HEIGHT, false);
        
        if(!Util.isMacOSX())
        {
        	setBackground(Theme.EDITOR_BG_COLOR);
        }
                
        // The content panel builds the toggle buttons, so it must be added before the selection
        // chain below touches them.
        add(createContentPanel(), BorderLayout.CENTER);
        
        if(page instanceof ActorPage)
        {
			actor.setSelected(true);
        }
        
        else if(page instanceof BackgroundPage)
        {
			background.setSelected(true);
        }
        
        else if(page instanceof ScenePage)
        {
			scene.setSelected(true);
        }        
        
        else if(page instanceof SnippetPage)
        {
			snippet.setSelected(true);
        }
        
        else if(page instanceof SoundPage)
        {
			sound.setSelected(true);
        }
        
        else if(page instanceof TilesetPage)
        {
			tileset.setSelected(true);
        }
        
        else if(page instanceof FontPage)
        {
			font.setSelected(true);
        }
        
        else if(page == null)
        {
        	pack.setSelected(true);
        }
        
		// Called with a null event so the preselected toggle's form is installed before the first
		// paint. The method never reads its event argument.
		actionPerformed(null);
        setVisible(true);
    }
	
	public JComponent createContentPanel()
	{
		JPanel panel = new JPanel();		
		panel.setLayout(new BorderLayout());				
		panel.setBackground(Theme.LIGHT_BG_COLOR);				
		
		// Draws one-pixel lines only on the left and right edges.
		panel.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 1, Theme.DIALOG_BORDER));						
		
		panel.add(createTopPanel(), BorderLayout.NORTH);
		panel.add(createMainPanel(), BorderLayout.CENTER);			
		
		return panel;
	}
	
	public JComponent createTopPanel()
	{        
        PaintPanel buttonPanel = UI.createButtonPanel(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.BORDER_COLOR), BorderFactory.createEmptyBorder(3, 6, 3, 6)));
        ButtonGroup group = new ButtonGroup();
        
		// The glue before and after the buttons centres the row of toggles horizontally.
		buttonPanel.add(Box.createHorizontalGlue());
		
		actor = createItem("actor", "library.actor", buttonPanel, group);
		background = createItem("background", "library.bg", buttonPanel, group);
		font = createItem("font", "library.font", buttonPanel, group);
		scene = createItem("scene", "library.scene", buttonPanel, group);
		snippet = createItem("snippet", "library.snippet", buttonPanel, group);
		sound = createItem("sound", "library.sound", buttonPanel, group);
		tileset = createItem("tileset", "library.tset", buttonPanel, group);
		pack = createItem("pack", "library.pack", buttonPanel, group);
		
		buttonPanel.add(Box.createHorizontalGlue());
		
		return buttonPanel;
	}
	
	// Builds one toggle from its icon file "res/libraries/<ico>.png" and a language key for its
	// label. The dialog is passed in as the button's listener, which is how clicks reach
	// actionPerformed.
	private JToggleButton createItem(String ico, String name, JPanel panel, ButtonGroup group)
	{
		// Spacing between toggles is narrower on Linux (2) than on other platforms (8).
		int strut = Util.isLinux() ? 2 : 8;
		
		JToggleButton button = UI.addSimpleMacPreferencesButton(name, panel, group, "res/libraries/" + ico + ".png", strut, this);
		button.setIconTextGap(5);
		
		return button;
	}

	// Each branch replaces the form with a new instance, so switching kinds discards anything
	// typed into the old form. Only the height changes: 250 for the name-only forms and packs, 540
	// for scenes and 650 for snippets, while the width stays at WIDTH.
	public void actionPerformed(ActionEvent e)
	{
		if(actor.isSelected())
		{
			switchToPage(new GenericNamePage(okButton));
            setSize(WIDTH, 250);
		}
		
		else if(background.isSelected())
		{
			switchToPage(new GenericNamePage(okButton));
            setSize(WIDTH, 250);
		}
		
		else if(font.isSelected())
		{
			switchToPage(new GenericNamePage(okButton));
            setSize(WIDTH, 250);
		}
		
		else if(scene.isSelected())
		{
			switchToPage(new ScenePropertiesPanel(Game.getGame(), null, okButton));
            setSize(WIDTH, 540);
		}
		
		else if(snippet.isSelected())
		{
			SnippetPropertyPanel snippetPage = new SnippetPropertyPanel(okButton, true);
			// Preselects the snippet kind that matches whichever snippet page (actor, scene or
			// code) is active in the game center.
			snippetPage.selectDefaults(SW.get().getApp().getGameCenter().isActorSnippetPageActive(),
									   SW.get().getApp().getGameCenter().isSceneSnippetPageActive(),
									   SW.get().getApp().getGameCenter().isCodeSnippetPageActive());
			switchToPage(snippetPage);
            setSize(WIDTH, 650);
		}
		
		else if(sound.isSelected())
		{
			switchToPage(new GenericNamePage(okButton));
            setSize(WIDTH, 250);
		}
		
		else if(tileset.isSelected())
		{
			switchToPage(new GenericNamePage(okButton));
            setSize(WIDTH, 250);
		}

		else if(pack.isSelected())
		{
			switchToPage(new PackPanel(null, okButton));
            setSize(WIDTH, 250);
		}
	}

	public JComponent createMainPanel()
	{	  
        panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.setOpaque(false);
        
		return panel;
	}
	
	// The page must also be a JPanel, otherwise the casts below throw ClassCastException.
	// Revalidate and repaint are needed because the child is swapped after the dialog may already
	// be laid out.
	public void switchToPage(CreateNewPage page)
	{
        panel.removeAll();
        panel.add((JPanel) page, BorderLayout.CENTER);
        panel.revalidate();
        panel.repaint();
        
        currPage = (CreateNewPage) page;
        ((JPanel) page).transferFocus();
        
        // Snippet forms get an extra focus step: the page picks its own focus target, and then
        // focus is transferred once more.
        if(snippet.isSelected())
        {
            page.assignFocus();
            ((JPanel) page).transferFocus();
        }
	}
	
	public JPanel createButtonPanel()
	{
		okButton = new GroupButton(0);
		okButton.setAction(new AbstractAction(lang.get("globals.create")) 
		{
            public void actionPerformed(ActionEvent e)
            {
                create();
            }
        });
		
        AbstractButton cancelButton = new GroupButton(0);
		cancelButton.setAction(new AbstractAction(lang.get("globals.cancel")) 
		{
            public void actionPerformed(ActionEvent e)
            {
                cancel();
            }
        });
		
		return ButtonBarFactory.createButtonBar(this, new AbstractButton[] {okButton, cancelButton}, 0);
	}

	// With no page installed, the dialog stays open and result keeps its previous value.
	public void create()
	{				
		if(currPage == null)
		{
			return;
		}
		
		result = currPage.create();
		setVisible(false);
	}
	
	public Object getResult()
	{
		return result;
	}
	
	// The chosen class is stored in the type field. If nothing is selected, the method returns the
	// value from the previous call, or null on the first call.
	public Class<?> getSelectedType()
	{
		if(actor.isSelected())
		{
			type = IActorType.class;
		}
		
		else if(background.isSelected())
		{
			type = EditableBackground.class;
		}
		
		else if(scene.isSelected())
		{
			type = SceneModel.class;
		}
		
		else if(snippet.isSelected())
		{
			type = ISnippet.class;	
		}
		
		else if(sound.isSelected())
		{
			type = ISoundClip.class;
		}
		
		else if(tileset.isSelected())
		{
			type = EditableTileset.class;
		}
		
		else if(font.isSelected())
		{
			type = EditableFont.class;
		}
		
		else if(pack.isSelected())
		{
			type = Pack.class;
		}
		
		return type;
	}

	public void cancel()
	{		
		result = null;
		setVisible(false);
	}
}
