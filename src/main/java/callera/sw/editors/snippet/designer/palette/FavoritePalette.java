/*
 * Shows three favorite-block categories (global, game and picker) in one panel through a
 * SubPaletteContainer, and builds the context menus that add, reorder and remove favorites.
 * createFavorites builds the panel contents, and recreateFavorites rebuilds them while keeping the
 * active category and the vertical scroll offset. Each menu action first changes a
 * FavoriteManager, then calls updateFavorites on the SnippetDesigner found by walking up the
 * block's parent components. close drops the container and edit-area references, so instance
 * methods that use them must not run after it.
 */
package callera.sw.editors.snippet.designer.palette;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import callera.sw.editors.snippet.designer.Context;
import callera.sw.editors.snippet.designer.ContextSet;
import callera.sw.editors.snippet.designer.EditArea;
import callera.sw.editors.snippet.designer.SnippetDesigner;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.palette.tree.SectionNode;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;

@SuppressWarnings("serial")
public class FavoritePalette extends JPanel implements MouseListener
{
	private static final LanguagePack lang = LanguagePack.get();
	
    private SubPaletteContainer favorites;
    private JPanel wrapper; 
    /**
     * Snippet ID used to look up the behavior's context set when the container is built.
     */
    private final int ID;
    private EditArea edit;
    /**
     * Vertical viewport offset saved before a rebuild and restored afterwards.
     */
    private int scrollPosition;
    
    public FavoritePalette(int snippetID, EditArea editArea)
    {	
    	ID = snippetID;
    	edit = editArea;
    	createFavorites();
    }
    
    /**
     * Runs from the constructor and again after removeAll in recreateFavorites, and each call
     * replaces favorites with a new container. The three section labels must equal the localized
     * names that rightClickMenu compares against.
     */
    public void createFavorites()
    {
    	setBackground(Theme.LIGHT_BG_COLOR);
        setBorder(BorderFactory.createEmptyBorder());
        setLayout(new BorderLayout());
        setPreferredSize(new Dimension(430,1));
        
        ArrayList<SectionNode> subcategories = new ArrayList<SectionNode>();
        subcategories.add(new SectionNode(lang.get("cat.globalfav")));
        subcategories.add(new SectionNode(lang.get("cat.gamefav")));
        subcategories.add(new SectionNode(lang.get("cat.pickerfav")));
                
        Palette palette = new Palette(edit.getParentPanel(), edit.getSnippet());
        favorites = new SubPaletteContainer(ContextSet.get(Context.getBehavior(ID)), subcategories, palette, edit);
        
        wrapper = new JPanel();
        wrapper.setLayout(new BorderLayout());
        wrapper.add(favorites, BorderLayout.CENTER);
        
        wrapper.setBackground(getBackground());
        wrapper.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        
        add(wrapper, BorderLayout.CENTER);
        revalidate();
    }
    
    public void recreateFavorites()
    {
    	// The category and scroll offset are read before removeAll, because createFavorites
    	// replaces the container and its state is lost.
    	String category = favorites.getActiveButton().getName();
    	scrollPosition = favorites.getActivePalette().getScrollPane().getViewport().getViewPosition().y;
    	removeAll();
    	createFavorites();
    	// The new container starts on its default tab and at the top, so the saved category is
    	// selected first and the saved offset is applied to that palette's viewport.
    	favorites.refresh(category);
    	favorites.getActivePalette().getScrollPane().getViewport().setViewPosition(new Point(0, scrollPosition));
    }
    
    public void refresh(String buttonName)
    {
    	favorites.refresh(buttonName);
    }
    
    public void close()
    {
    	removeAll();
    	favorites.close();
    	favorites = null;
    	edit = null;
    }
    
    /**
     * All five listener methods are empty, so this panel reacts to no mouse events itself.
     */
    @Override
	public void mouseReleased(MouseEvent e)
    {
    	
    }
    
    @Override
	public void mousePressed(MouseEvent e)
    {
    	
    }

	@Override
	public void mouseClicked(MouseEvent e)
	{
		
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
		
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
		
	}
	
	/**
	 * Picks the FavoriteManager whose localized name matches the active tab, or returns without a
	 * menu if none matches. Move items are offered only when the palette holds more than one
	 * block. With size 3, index 0 gets only Down, index 2 gets only Up, and index 1 gets both.
	 */
	public void rightClickMenu(final Block b, final Palette p, MouseEvent e)
	{
		int xLocation = e.getX();
		int yLocation = e.getY();
			            	    
		int size = p.getNumberOfBlocks();			 
		final FavoriteManager fm;
		
		if(favorites.getActiveButton().getName().equals(lang.get("cat.globalfav")))
		{
			fm = FavoriteManager.getGlobalFavorites();
		}
		else if(favorites.getActiveButton().getName().equals(lang.get("cat.gamefav")))
		{
			fm = FavoriteManager.getGameFavorites();
		}
		else if(favorites.getActiveButton().getName().equals(lang.get("cat.pickerfav")))
		{
			fm = FavoriteManager.getPickerFavorites();
		}
		else
		{
			return;
		}
		
		JPopupMenu popupMenu = new JPopupMenu();
		final JMenuItem delete = new JMenuItem(lang.get("block.act.remove"));
		final JMenuItem up = new JMenuItem(lang.get("block.act.favup"));
		final JMenuItem down = new JMenuItem(lang.get("block.act.favdown"));
		final JMenuItem help = new JMenuItem(lang.get("block.act.help"));	
		
		help.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) 
			{
				b.getDefinition().showHelp();
			}
		});		        		
				
		// The block's palette tag must be a decimal position; Integer.parseInt throws
		// NumberFormatException otherwise. The listeners below capture this index at the moment
		// the menu is built.
		final int index = Integer.parseInt(p.getTag(b));
		if(size > 1)
		{
			if(index != 0)
			{
				up.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e) 
					{
						fm.moveBlockUp(index);
						// Requires the block to sit inside a SnippetDesigner, since
						// parentSnippetDesigner returns null otherwise.
						parentSnippetDesigner(b).updateFavorites();
					}
				});        		
				popupMenu.add(up);
			}
			
			if(index < (size-1))
			{
				down.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e) 
					{
						fm.moveBlockDown(index);
						parentSnippetDesigner(b).updateFavorites();
					}
				});	
				popupMenu.add(down);
			}
			
			popupMenu.addSeparator();
		}
		
		delete.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) 
			{
				fm.removeBlock(index);
				parentSnippetDesigner(b).updateFavorites();
			}
		});        		
		popupMenu.add(delete);
		popupMenu.addSeparator();
		
		popupMenu.add(help);
		
		// The coordinates come from the event, so they are relative to its source and the menu
		// opens at the click point on the block.
		popupMenu.show(b, xLocation, yLocation);
		// Marks the event as handled so later listeners that check isConsumed can skip it.
		e.consume();
	}
	
	
	/**
	 * Returns the nearest SnippetDesigner among the block's ancestors, or null if none is found.
	 */
	public static SnippetDesigner parentSnippetDesigner(Block b)
	{					
		Component c = b.getParent();
		while(c != null)
		{
			if(c instanceof callera.sw.editors.snippet.designer.SnippetDesigner)
			{
				return (SnippetDesigner) c;
			}					
			c = c.getParent();
		}
		
		return null;
	} 
	
	/**
	 * Returns null for attribute, special-event, BYOB and BYOB-parameter blocks, so callers must
	 * check for null. When gotoPalette is true, each add also switches the designer to the
	 * matching favorites tab.
	 */
	public static JMenu getAddMenu(final Block thisBlock, final boolean gotoPalette)
	{		
		JMenu addFavorites = null;
		
		JMenuItem addGlobalFav = new JMenuItem(lang.get("cat.globalfav"));
		JMenuItem addGameFav = new JMenuItem(lang.get("cat.gamefav"));
		JMenuItem addPickerFav = new JMenuItem(lang.get("cat.pickerfav"));	
		
		if(!thisBlock.isAttributeBlock() && !thisBlock.isSpecialEvent() && !thisBlock.isBYOB() && !thisBlock.isBYOBParameter())
		{		
			addFavorites = new JMenu(lang.get("block.act.addfav"));
			addGameFav.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e) 
				{								
					FavoriteManager fm = FavoriteManager.getGameFavorites();
					fm.addBlock(thisBlock);
					parentSnippetDesigner(thisBlock).updateFavorites();
					if(gotoPalette)
					{
						parentSnippetDesigner(thisBlock).showGameFavorites();
					}
				}
			});	
			addFavorites.add(addGameFav);
			
			// Custom and game-attribute blocks can be added only to game favorites; global and
			// picker favorites exclude them.
			if(!thisBlock.isCustom() && !thisBlock.isBYOB() && !thisBlock.isGameAttributeBlock())
			{
				addGlobalFav.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e) 
					{								
						FavoriteManager fm = FavoriteManager.getGlobalFavorites();
						fm.addBlock(thisBlock);
						parentSnippetDesigner(thisBlock).updateFavorites();
						if(gotoPalette)
						{
							parentSnippetDesigner(thisBlock).showGlobalFavorites();
						}
					}
				});	
				addFavorites.add(addGlobalFav);
				
				addPickerFav.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e) 
					{								
						FavoriteManager fm = FavoriteManager.getPickerFavorites();
						fm.addBlock(thisBlock);
						parentSnippetDesigner(thisBlock).updateFavorites();
						if(gotoPalette)
						{
							parentSnippetDesigner(thisBlock).showPickerFavorites();
						}
					}
				});	
				addFavorites.add(addPickerFav);
			}
		}
		
		return addFavorites;
	}
	
	/**
	 * Stops and returns null as soon as a PaletteContainer is met, so only a FavoritePalette
	 * reached before any PaletteContainer counts.
	 */
	public static FavoritePalette parentFavoritePalette(Block b)
	{					
		Component c = b.getParent();
		while(c != null)
		{
			if(c instanceof PaletteContainer)
			{
				break;
			}
			else if(c instanceof FavoritePalette)
			{
				return (FavoritePalette) c;
			}					
			c = c.getParent();
		}
		
		return null;
	}
}
