/*
 * Holds three lists of favorite palette blocks, one for the game, one global and one for the
 * picker. Each list is read from its own XML file when built and written back by save. The static
 * getters build all three together on first use through loadFavorites, and closeFavorites drops
 * them so the next access reloads from disk. Blocks are stored as templates of their definitions,
 * and a block whose definition tag is already present is not added. Only the global list saves
 * itself: edits restart a five-second Swing timer whose tick calls save.
 */
package callera.sw.editors.snippet.designer.palette;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.Timer;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import callera.sw.editors.snippet.designer.Definition;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;

public final class FavoriteManager
{
    private static final Logger log = Logger.getLogger(FavoriteManager.class);

	private static FavoriteManager gameFavs = null;
	private static FavoriteManager globalFavs = null;
	private static FavoriteManager pickerFavs = null;

    /**
     * Milliseconds between the last edit of the global list and its automatic save.
     */
    private static final int SAVE_DELAY = 5000;

    private final Category category;
	private final ArrayList<Block> blocks;
    /**
     * The handler stops the timer because a Swing Timer repeats by default. Each edit calls stop
     * and then start, so a burst of edits saves once, five seconds after the last one.
     */
    private final Timer t = new Timer(SAVE_DELAY, new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            save();
            t.stop();
        }
    });

    private enum Category
	{
        GAME, GLOBAL, PICKER
	}

	private FavoriteManager(final Category category)
	{
		blocks = new ArrayList<Block>();
		this.category = category;

        try
        {
			File file;
			if (category == Category.GLOBAL)
			{
				file = new File(Locations.getFavsLocation());
			}
            else if (category == Category.PICKER)
            {
            	file = new File(Locations.getPickerFavsLocation());
            }
			else
			{
				file = new File(Locations.getCurrentGameLocation() + "favorites.xml");
			}

			// A missing file leaves the list empty. Non-element children such as whitespace text
			// are skipped, and unreadable blocks are logged and left out.
			if (file.exists())
			{
				Document doc = FileHelper.readXMLFromFile(file);
	   		 	Element e = doc.getDocumentElement();
	   			NodeList itemList = e.getChildNodes();

	   			for (int i = 0; i < itemList.getLength(); i++)
	   			{
			 		if (itemList.item(i) instanceof Element)
			 		{
			 			Element g = (Element) itemList.item(i);

                        Block b = Block.fromXML(g, null, null, null, true, null);

                        if (b == null)
                        {
                            log.error("Could not add block to favorites. (Block could not be read.)");
                        }
                        else
                        {
			 			    // Passing false keeps loading from scheduling a save.
			 			    addBlock(b, false);
                        }
	 			   	}
	   			}
			}
            else
            {
                log.debug("Favorites file " + file + " does not exist.");
            }
		}
        catch (IOException ex)
		{
            log.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Rebuilds all three lists even when only one is missing, replacing any existing lists.
	 */
	public static void loadFavorites()
	{
		gameFavs = new FavoriteManager(Category.GAME);
		globalFavs = new FavoriteManager(Category.GLOBAL);
        pickerFavs = new FavoriteManager(Category.PICKER);
	}

	public static void closeFavorites()
	{
		gameFavs = null;
		globalFavs = null;
        pickerFavs = null;
	}

	public static FavoriteManager getGameFavorites()
	{
		if(gameFavs == null)
		{
			loadFavorites();
		}

		return gameFavs;
	}

	public static FavoriteManager getGlobalFavorites()
	{
		if(globalFavs == null)
		{
			loadFavorites();
		}

		return globalFavs;
	}

	public static FavoriteManager getPickerFavorites()
	{
		if(pickerFavs == null)
		{
			loadFavorites();
		}

		return pickerFavs;
	}
	
	public Block getBlock(int n)
	{
		// Returns a copy so callers cannot alter the stored template.
		return blocks.get(n).clone(false);
	}
	
	public ArrayList<Block> getBlocks()
	{
		// Returns the live list: changes made through it skip the duplicate check and the save
		// timer.
		return blocks;
	}
	
	public void removeBlock(int n)
	{
		blocks.remove(n);

        if (category == Category.GLOBAL)
        {
            t.stop();
            t.start();
        }
	}
	
	public void moveBlockUp(int n)
	{
		// Index 0 cannot move up. Example: [A, B, C] with n = 2 becomes [A, C, B].
		if(n <= 0)
		{
			return;
		}
		
		Block temp = blocks.get(n);
		blocks.set(n, blocks.get(n - 1));
		blocks.set(n - 1, temp);

        if (category == Category.GLOBAL)
        {
            t.stop();
            t.start();
        }
	}
	
	public void moveBlockDown(int n)
	{
		// The last index cannot move down: with three blocks, n = 2 returns, and n = 1 swaps
		// positions 1 and 2 through moveBlockUp.
		if(n > blocks.size() - 2)
		{
			return;
		}
		
		moveBlockUp(n + 1);
	}
	
	public void addBlock(Block b, boolean refresh)
	{
		boolean toAdd = true;

        Definition def = b.getDefinition();

        if (def == null)
        {
            log.error("Could not add block " + b + " to favorites. (Missing definition.)");
            return;
        }

		String tag1 = def.tag;
		
		for(Block b0 : blocks)
		{
			// Duplicates are judged by definition tag alone, so two blocks of the same kind with
			// different settings count as the same favorite.
			String tag2 = b0.getDefinition().tag;
			
			if(tag2.equals(tag1))
			{
				log.debug("Duplicate: don't add to favorites.");
				toAdd = false;
				break;
			}
		}
		
		if(toAdd)
		{
			Block temp = stripDown(b);
			blocks.add(temp);

            if (category == Category.GLOBAL && refresh)
            {
                t.stop();
                t.start();
            }
		}
	}

    public void addBlock(Block b)
    {
        addBlock(b, true);
    }
	
	public int numberOfBlocks()
	{
		return blocks.size();
	}
	
    /**
     * Builds the whole XML string before touching the file, so a failure while serializing writes
     * nothing; returns false if either step fails.
     */
    public boolean save()
    {
    	String toSave = null;

        try
        {
            Document document = FileHelper.newDocument();
            Element favorites = document.createElement("favorites");
            document.appendChild(favorites);

            for (Block b : blocks)
            {
            	favorites.appendChild(b.toXML(document));
            }

            toSave = FileHelper.writeXMLToString(document);
        }
        catch (IOException e)
        {
            log.error(e.getMessage(), e);
            return false;
        }

		try
		{
	    	if(category == Category.GLOBAL)
			{
                // Cancels a pending timed save, since this call already writes the file.
                t.stop();

	            FileHelper.writeStringToFile(Locations.getFavsLocation(), toSave);
	            return true;
			}

            else if(category == Category.PICKER)
            {
                FileHelper.writeStringToFile(Locations.getPickerFavsLocation(), toSave);
                return true;
            }

			else
			{
	            FileHelper.writeStringToFile(Locations.getCurrentGameLocation() + "favorites.xml", toSave);
	            return true;
			}
		}
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
			return false;
		}
	}
    
    private static Block stripDown(Block b)
    {
        Definition def = b.getDefinition();
        // Stores a template built from the definition and its block type, not the block passed in.
        return Block.createTemplateBlock(def, def.blockType, null);
    }
}
