/*
 * Shows a filterable list of the game's resources, scenes and snippets, and opens the chosen entry
 * in the workspace. A sorted DefaultListModel feeds a quick filter field, and the JList shows the
 * field's filtered view, so typing narrows the list. Every change to that view selects its first
 * row. Enter in the field or the list, a double-click and the Open button all go through
 * openSelectedResources. That method falls back to the first row when nothing is selected, then
 * routes to resourceSelected or resourcesSelected depending on the selection mode.
 */
package callera.sw.app;

import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import callera.core.engine.actor.IActorType;
import callera.core.engine.snippet.ISnippet;
import callera.core.engine.sound.ISoundClip;
import callera.core.lib.AbstractResource;
import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.core.lib.background.Background;
import callera.core.lib.scene.SceneModel;
import callera.sw.SW;
import callera.sw.data.CustomBlock;
import callera.sw.data.EditableAnimation;
import callera.sw.data.EditableSprite;
import callera.sw.data.EditableTileset;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Loader;
import callera.sw.util.UI;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GenFilterableListModel;
import callera.sw.util.comp.GenQuickListFilterField;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.RoundedPanel;
import callera.sw.util.dg.CalleraDialog;
import callera.sw.util.gfx.ImageUtil;

public class OpenResourceDialog extends CalleraDialog
{
    private final static LanguagePack lang = LanguagePack.get();
    private final static int WIDTH = 320, HEIGHT = 480;
    
    private JButton okButton;
    /**
     * Holds 0 after the Open button and 2 after cancel(). Because resourceSelected calls cancel(),
     * opening an entry with Enter or a double-click leaves 2, while the Open button writes 0
     * afterwards.
     */
    private int result = 0;
    
    private JPanel wrapper;
    private GenQuickListFilterField<AbstractResource> field;
    private ResourceList list;
    /**
     * Tracks the list's selection mode, and only setSelectionMode changes it. It starts false to
     * match the SINGLE_SELECTION that ResourceList sets.
     */
    private boolean multiSelect = false;
        
    public OpenResourceDialog(JFrame owner)
    {
        super(owner, lang.get("menu.file.open"), WIDTH, HEIGHT);
        
        // The dialog is non-modal, so the constructor returns as soon as it is shown and result is
        // still 0 at that point. A caller must wait for the dialog to hide before getResult means
        // anything.
        setModal(false);
        setAlwaysOnTop(true);
        setVisible(true);
    }

    public int getResult()
    {
        return result;
    }

    public JComponent createContentPanel()
    {   
        wrapper = new JPanel(new BorderLayout());
        wrapper.setOpaque(true);
        wrapper.setBackground(Theme.EDITOR_BG_COLOR);
        
        // The model is filled once, here, from getResourceList; it is not refilled while the
        // dialog is open.
        field = new GenQuickListFilterField<AbstractResource>(createResourceListModel());
        // Fixes the field's height at 20 px.
        field.setPreferredSize(new Dimension(1, 20));
        field.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 8));
        field.setBackground(Color.WHITE);
        field.setOpaque(false);
        field.getTextField().setBackground(Color.WHITE);
        field.getTextField().setOpaque(false);
        field.getTextField().setForeground(Color.DARK_GRAY);
        field.getTextField().setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        // Filter options: wildcard patterns, matching from the start of the text, and a search
        // delay of zero.
        field.setWildcardEnabled(true);
        field.setFromStart(true);
        field.setSearchingDelay(0);
            
        // The list is built on the filtered view, so list indices and list.getModel() refer to the
        // filtered rows, not to the full model.
        list = new ResourceList(field.getGenDisplayListModel());
        
        field.addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent e)
            {
                if(e.getKeyCode() == KeyEvent.VK_ENTER)
                {
                    openSelectedResources();
                }
            }
        });
        
        // Up and Down move focus from the text field into the list, so the arrow keys can then
        // walk the matches.
        field.getTextField().registerKeyboardAction(new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                list.requestFocus();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), JComponent.WHEN_FOCUSED);
            
        field.getTextField().registerKeyboardAction(new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                list.requestFocus();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), JComponent.WHEN_FOCUSED);
        
        // Enter while typing opens the current match, which the auto-selection below makes the
        // first filtered row.
        field.getTextField().registerKeyboardAction(new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                openSelectedResources();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
            
        // Enter also opens the selection while the list itself has focus.
        list.registerKeyboardAction(new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                openSelectedResources();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
        
        
        // Fires on every add, remove or change in the filtered view, including each time the
        // filter text changes it.
        field.getDisplayListModel().addListDataListener(new ListDataListener()
        {
            public void intervalAdded(ListDataEvent e)
            {
                updateLabel();
            }
            
            public void intervalRemoved(ListDataEvent e)
            {
                updateLabel();
            }
            
            public void contentsChanged(ListDataEvent e)
            {
                updateLabel();
            }
                        
            private void updateLabel()
            {
                // Selects row 0 when the filtered view has any rows and passes -1 when it is
                // empty. For example, typing until no names match gives a size of 0, so i is -1.
                int i = field.getDisplayListModel().getSize() > 0 ? 0 : -1;
                list.setSelectionInterval(i, i);
            }
        });

        RoundedPanel roundedPanel = new RoundedPanel(0, 20);
        roundedPanel.setBackground(Color.WHITE);
        roundedPanel.setLayout(new BorderLayout());
        roundedPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        roundedPanel.add(field, BorderLayout.CENTER);
        
        // Header strip with a 1 px bottom line in the border colour and 5 px of padding. It sits
        // above the scrolling list and holds the rounded white search box.
        PaintPanel panel = UI.createButtonPanel(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.BORDER_COLOR),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        panel.add(roundedPanel);
        wrapper.add(panel, BorderLayout.NORTH);
        
        JScrollPane scroll = UI.createScrollPane(this.list);
        // Left and right 1 px lines frame the list; the header already supplies the top line.
        scroll.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 1, Theme.BORDER_COLOR));
        scroll.setBackground(Theme.LIGHT_BG_COLOR);
        wrapper.add(scroll, BorderLayout.CENTER);

        return wrapper;
    }
    
    public void setSelectionMode(int value)
    {
        // Any mode other than SINGLE_SELECTION counts as multiple, so SINGLE_INTERVAL_SELECTION
        // also routes to resourcesSelected. list is created only in createContentPanel, so this
        // must be called after that method has run.
        multiSelect = value != ListSelectionModel.SINGLE_SELECTION;
    	list.setSelectionMode(value);
    }
    
    public void start()
    {
        // Like setSelectionMode, this needs createContentPanel to have created the field first.
        field.getTextField().requestFocus();
    }

    public JPanel createButtonPanel()
    {
        okButton = new GroupButton(0);
        JButton cancelButton = new GroupButton(0);
        
        okButton.setAction(new AbstractAction(lang.get("globals.open"))
        {
            public void actionPerformed(ActionEvent e)
            {
                // openSelectedResources may call cancel() through resourceSelected, which sets
                // result to 2. Writing 0 afterwards makes the Open button always report 0, and the
                // hide also covers the case where nothing was opened.
                openSelectedResources();
                result = 0;
                setVisible(false);
            } 
        });
        
        cancelButton.setAction(new AbstractAction(lang.get("globals.cancel"))
        {
            public void actionPerformed(ActionEvent e)
            {
                cancel();
            } 
        });
        
        return ButtonBarFactory.createCurvedButtonBar(this, new AbstractButton[]{ cancelButton, okButton },
                0);
    }
    
    public void cancel()
    {
        result = 2;
        setVisible(false);
    }
    
    // =================== Resource List =================== //
    
    private final class ResourceList extends JList<AbstractResource>
    {
        /** Creates the resource list. */
        public ResourceList(GenFilterableListModel<AbstractResource> model)
        {
            super(model);
            setCellRenderer(new CustomRenderer());
            setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            setBackground(Theme.LIGHT_BG_COLOR);
            setForeground(Color.WHITE);
            setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Rows have a fixed 22 px height, so the list does not ask the renderer for each row's
            // size.
            setFixedCellHeight(22);
            setVisibleRowCount(-1);
            
            addMouseListener(new MouseAdapter()
            {
                public void mouseClicked(MouseEvent e)
                {
                    // The first press of a double-click already selects the row under the pointer,
                    // so the second click opens that row.
                    if(e.getClickCount() == 2)
                    {
                        OpenResourceDialog.this.openSelectedResources();
                    }
                }
            });
        }
    }
    
    public void openSelectedResources()
    {
        if(multiSelect)
        {
            // The selected rows come back in list order, and toArray with a zero-length array
            // allocates one of the right size.
            AbstractResource[] r = list.getSelectedValuesList().toArray(new AbstractResource[0]);
            
            // With nothing selected, the first filtered row is used. If the filtered view is
            // empty, the array stays empty and is still passed on.
            if(r.length == 0 && list.getModel().getSize() != 0)
            {
                r = new AbstractResource[]{list.getModel().getElementAt(0)};
            }
            
            resourcesSelected(r);
        }
        
        else
        {
            AbstractResource r = list.getSelectedValue();
        
            // The same fallback for single selection. An empty filtered view passes null, which
            // resourceSelected ignores.
            if(r == null && list.getModel().getSize() != 0)
            {
                r = list.getModel().getElementAt(0);
            }   
        
            resourceSelected(r);
        }
    }
    
    /**
     * Does nothing in this class, so with multiple selection turned on nothing opens unless a
     * subclass overrides this method.
     */
    protected void resourcesSelected(AbstractResource[] r)
    {        
    }
    
    protected void resourceSelected(AbstractResource r)
    {
        // A null value means the filtered list was empty. After the resource opens, cancel() hides
        // the dialog and sets result to 2.
        if(r != null)
        {
            SW.get().getWorkspace().openResource(r,false);
            cancel();
        }
    }
    
    /**
     * Protected, so a subclass can supply a different set of entries. The order in which entries
     * are added here does not matter, because createResourceListModel sorts them.
     */
    protected List<AbstractResource> getResourceList()
    {
        List<AbstractResource> list = new ArrayList<AbstractResource>();
        
        for(Resource r : Game.getGame().getResources().getResources())
        {
            // Sprites and custom blocks are excluded; all other resources are listed, followed by
            // every scene and every snippet.
            if(!(r instanceof EditableSprite) && !(r instanceof CustomBlock))
            {
                list.add(r);
            }
        }
        
        for(SceneModel r : Game.getGame().getScenes())
        {
            list.add(r);
        }
        
        for(ISnippet r : Game.getGame().getSnippets())
        {
            list.add(r);
        }
        
        return list;
    }
	
    private DefaultListModel<AbstractResource> createResourceListModel()
    {    
        DefaultListModel<AbstractResource> model = new DefaultListModel<AbstractResource>();
        
        List<AbstractResource> list = getResourceList();
        // Sorts in the reverse of the elements' natural order. Collections.reverseOrder casts each
        // element to Comparable, so all elements must be comparable with each other or this throws
        // ClassCastException.
        Collections.sort(list, Collections.reverseOrder());
                    
        for(AbstractResource r : list)
        {
            model.addElement(r);
        }
        
        return model;
    }
    
    /**
     * A single label paints every row. Each call therefore resets the colours, icon and text, or
     * values from the previously painted row would carry over.
     */
    private static final class CustomRenderer extends JLabel implements ListCellRenderer<AbstractResource>
    {
        public CustomRenderer()
        {
            // A JLabel is transparent by default; making it opaque lets the selection background
            // paint.
            setOpaque(true);
        }
        
        public Component getListCellRendererComponent(JList<? extends AbstractResource> list, AbstractResource r, int index, boolean isSelected, boolean cellHasFocus)
        {
            if(isSelected)
            {
                setForeground(list.getForeground());
                // Selected rows use a fixed background colour instead of a theme colour; the
                // foreground is the list's own in both branches.
                setBackground(new Color(0x336699));
            }
            else
            {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }
            
            // The type checks run top to bottom, so a resource matching several types gets the
            // first matching icon, and anything unmatched falls through to the actor icon.
            if(r instanceof IActorType)
			{
				IActorType type = (IActorType) r;
				EditableSprite sprite = type.getSprite();
				Image img = null;
				
				if(sprite != null)
				{
					// Uses the first frame of the sprite's default animation. A missing sprite,
					// animation or frame leaves img null.
					int def = type.getSprite().getDefaultAnimation();
					EditableAnimation anim = type.getSprite().getAnimation(def);
					
					if(anim != null)
					{
						img = anim.getImage(0);
					}
				}
				
				if(img == null)
				{
					// Fall back to the default actor icon
					img = Loader.loadIcon("res/libraries/actor.png").getImage();
					// The fallback icon image is converted to a buffered image before the shared
					// downsizing step below.
					img = ImageUtil.getBufferedImage(img);
				}
			
				// A new scaled icon is built on every call, so actor rows are scaled again each
				// time they are painted.
				ImageIcon icon = new ImageIcon(ImageUtil.downsize(img, 16));
				setIcon(icon);
            }
            
            else if(r instanceof EditableTileset)
            {
                setIcon(Loader.loadIcon("res/libraries/tileset.png"));
            }
            
            else if(r instanceof Background)
            {
                setIcon(Loader.loadIcon("res/libraries/background.png"));
            }
            
            else if(r instanceof ISoundClip)
            {
                setIcon(Loader.loadIcon("res/libraries/sound.png"));
            }
            
            else if(r instanceof ISnippet)
            {
                setIcon(Loader.loadIcon("res/libraries/snippet.png"));
            }
            
            else if(r instanceof SceneModel)
            {
                setIcon(Loader.loadIcon("res/libraries/scene.png"));
            }
            
            else
            {
                setIcon(Loader.loadIcon("res/libraries/actor.png"));
            }
            
            // The name is set as both the row text and its tooltip.
            setText(r.getName());
            setToolTipText(r.getName());
            return this;
        }
    }
}
