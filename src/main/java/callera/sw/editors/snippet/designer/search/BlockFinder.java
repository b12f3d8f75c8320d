/*
 * Searches and rewrites blocks across every non-null, non-arbitrary snippet in the current game. A
 * snippet that is open is handled through its editor's SnippetDesigner; any other is handled by
 * parsing its saved XML source. findAllBlocks fills the shared static foundSnippets list on a
 * SwingWorker, then shows a SearchResultsDialog that reads that list and highlights the chosen
 * definition in the editors it opens. Highlighted blocks pulse until clearHighlights stops them.
 * blockSurvey counts element tags in saved sources, folding numbered tag variants into one key.
 */
package callera.sw.editors.snippet.designer.search;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import callera.core.engine.actor.IActorType;
import callera.core.engine.snippet.ISnippet;
import callera.core.lib.AbstractResource;
import callera.core.lib.Game;
import callera.core.lib.scene.SceneModel;
import callera.sw.SW;
import callera.sw.app.OpenResourceDialog;
import callera.sw.app.callbacks.AppCallback;
import callera.sw.app.doc.AbstractEditor;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.editors.actor.ActorEditor;
import callera.sw.editors.scene.SceneEditor;
import callera.sw.editors.snippet.SnippetDesignEditor;
import callera.sw.editors.snippet.designer.Definition;
import callera.sw.editors.snippet.designer.SnippetDesigner;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.io.write.resource.SnippetsWriter;
import callera.sw.util.FileHelper;
import callera.sw.util.comp.PulsatingBorder;

public final class BlockFinder {

    // Cannot be instantiated.
    private BlockFinder()
    {}

    private static final Logger log = Logger.getLogger(BlockFinder.class);
    
    /**
     * Shared by the search and SearchResultsDialog.getResourceList. It is replaced with a new list
     * at the start of each search, and done() sets it to null after start() returns.
     */
    private static List<AbstractResource> foundSnippets;
    
    /**
     * Created on first addHighlight and set back to null by clearHighlights, so null means no
     * block is pulsing.
     */
    private static ArrayList<Block> highlightedBlocks;
    
	/**
	 * The transform hands each element or block back unchanged, so this only prints field 0 of
	 * every code block it matches; the closed snippets' sources are written back as they were.
	 */
	public static void traceCodeExample()
	{
		// One group pattern covering the three code block definitions, so a single walk visits all
		// of them.
		BlockPattern toFind = new BlockPatternGroup().addPattern(new BlockDefinitionPattern("code-long"))
													 .addPattern(new BlockDefinitionPattern("code-short"))
													 .addPattern(new BlockDefinitionPattern("custom-code"));
													 
		BlockTransform tracer = new BlockTransform()
		{
			@Override
			public Element transformXML(Element e)
			{
				System.out.println("XML : " + e.getTagName() + " :\n" + BlockPatternUtils.getFieldLiteral(e, 0));
				return e;
			}
			@Override
			public Block transformBlock(Block b)
			{
				System.out.println("Block: " + b.getDefinition().tag + " :\n" + BlockPatternUtils.getFieldLiteral(b, 0));
				return b;
			}
		};
		BlockFinder.applyToAll(toFind, tracer);
	}
	
    /**
     * Applies a given BlockTransform to all instances of a complex
     * search pattern that can be matched.
     */
	public static void applyToAll(BlockPattern find, BlockTransform transform)
	{
		Game game = Game.getGame();
		foundSnippets = new ArrayList<AbstractResource>();
		// Keyed by the same resource IDs as the game's snippet list, so containsKey tells whether
		// this snippet has a live editor.
		HashMap<Integer, AbstractResource> openedSnippets = SW.get().getWorkspace().getAllOpenedResourcesOfType(ISnippet.class);
		// Null and arbitrary snippets are skipped. An open snippet goes through its live designer,
		// and any other snippet is read from its saved source and written back to it.
		for(Integer ID: game.getSnippetList().keySet())
		{
			ISnippet s = (ISnippet) game.getSnippetList().get(ID);
			if (s == null || s.isArbitrary())
				continue;
			
			if (openedSnippets.containsKey(ID))
			{
				CalleraDoc doc = SW.get().getWorkspace().getDocumentForResource(s);
				AbstractEditor editor = doc.getResourceEditor();
				// Null for any editor that isn't an actor, scene or snippet design editor, and
				// such snippets are then left untouched.
				SnippetDesigner sd = getSnippetDesigner(editor);
				if (sd != null)
					sd.applyTransform(find, transform);
			}
			else
			{
				try
				{
					log.debug("-- Attempting to apply to : " + s.getClassname());
					Document snipDoc = FileHelper.readXMLFromStream(SnippetsWriter.getSourceAsStream(s));
					// The transform works on a freshly parsed DOM, and its return value is
					// ignored. The edited DOM is written back over the saved source.
					applyTransform(snipDoc.getDocumentElement(), find, transform);
					FileHelper.writeXMLToFile(snipDoc, new File(SnippetsWriter.getSourceLocation(game, s)));
				}
				catch(IOException e)
				{
					log.error(e.getMessage(), e);
				}
			}
		}
	}
	
	/**
	 * Walks the tree depth-first, testing each element before its children. The return value of
	 * transformXML is ignored, so a transform must edit the element in place. The child list is
	 * read after the transform runs, so the walk visits the children as the transform left them.
	 * Non-element nodes such as text are skipped.
	 */
	public static void applyTransform(Element e, BlockPattern find, BlockTransform trans)
    {
        if (find.matchesXML(e)) trans.transformXML(e);
        NodeList l = e.getChildNodes();
        for(int i = 0; i < l.getLength(); i++)
        {
            if(l.item(i) instanceof Element) 
            	applyTransform((Element)l.item(i), find, trans);
        }
    }

    /**
     * Finds all of the instances of a given command and creates a
     * SearchResultsDialog. The search is executed in a separate thread.
     */
    public static void findAllBlocks(Definition d)
    {
        // Removes the pulse left by an earlier search before the new results are collected.
        clearHighlights();
        final BlockDefinitionPattern pattern = new BlockDefinitionPattern(d);
        SwingWorker<Integer, Void> worker = new SwingWorker<Integer, Void>()
        {
            // This runs off the event thread. The results dialog is created in done(), on the event
            // thread.
            public Integer doInBackground()
            {
            	long start = System.currentTimeMillis();
            	Game game = Game.getGame();
        		foundSnippets = new ArrayList<AbstractResource>();
        		HashMap<Integer, AbstractResource> openedSnippets = SW.get().getWorkspace().getAllOpenedResourcesOfType(ISnippet.class);
        		for(Integer ID: game.getSnippetList().keySet())
        		{
        			ISnippet s = (ISnippet) game.getSnippetList().get(ID);
        			if (s == null || s.isArbitrary()) {
        				continue;
        			}
        			
        			if (openedSnippets.containsKey(ID))
        			{
        				CalleraDoc doc = SW.get().getWorkspace().getDocumentForResource(s);
        				AbstractEditor editor = doc.getResourceEditor();
        				SnippetDesigner sd = getSnippetDesigner(editor);
        				// For open snippets the live designer is asked, so edits that have not
        				// been saved are searched too.
        				if (sd != null && sd.hasPattern(pattern))
        					foundSnippets.add(s);
        			}
        			else
        			{
        				try
        				{
        					if (patternExists(pattern, FileHelper.readXMLFromStream(SnippetsWriter.getSourceAsStream(s)).getDocumentElement()))
        						foundSnippets.add(s);
        				}
        				catch(IOException e)
        				{
        					log.error(e.getMessage(), e);
        				}
        			}
        		}
        		
                log.debug("Search took " + (System.currentTimeMillis() - start) + " ms");
                return 0;
            }
            
            public void done()
            {
                super.done();
                // pattern.def becomes the dialog's definition, which the editors later highlight.
                SearchResultsDialog dialog = new SearchResultsDialog(SW.get(), pattern.def);
                dialog.start();
                // The list is only needed while the dialog is being built; the next search creates
                // a new one.
                foundSnippets = null;
            }
        };
        worker.execute();
    }
    
    /**
     * Picks the designer from the three editor types that embed one; the order of the checks only
     * matters if one of these types extends another.
     */
    public static SnippetDesigner getSnippetDesigner(AbstractEditor editor)
    {
    	if (editor instanceof ActorEditor)
    	{
    		return ((ActorEditor) editor).getSnippetDesigner();
    	}
    	else if (editor instanceof SceneEditor)
    	{
    		return ((SceneEditor) editor).getSnippetDesigner();
    	}
    	else if (editor instanceof SnippetDesignEditor)
    	{
    		return ((SnippetDesignEditor) editor).getSnippetDesigner();
    	}
    	return null;
    }
    
    /**
     * Stops at the first match, so a snippet is added at most once however many matching blocks it
     * holds.
     */
    private static boolean patternExists(BlockPattern pattern, Element e)
    {
        if(pattern.matchesXML(e)) return true;
        NodeList l = e.getChildNodes();
        for(int i = 0; i < l.getLength(); i++)
        {
            if(l.item(i) instanceof Element && patternExists(pattern, (Element)l.item(i))) return true;
        }
        return false;
    }

    /**
     * A specific ResourceDialog in order to display a given command's instances.
     */
    private static class SearchResultsDialog extends OpenResourceDialog
    {
        /**
         * Passed to highlightDefinition on each editor that the user opens from the results.
         */
        private final Definition def;
        
        public SearchResultsDialog(JFrame owner, Definition def)
        {
            super(owner);
            this.def = def;
            // Multiple selection lets several matching snippets be opened in one go.
            setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        }
        
        /**
         * Returns the list of all of our resources.
         */
        protected List<AbstractResource> getResourceList()
        {
            return foundSnippets;
        }
        
        /**
         * Opens a list of clicked resources.
         */
        protected void resourcesSelected(final AbstractResource[] r)
        {
            final List<AbstractResource> resources = Arrays.asList(r);
            SW.get().getWorkspace().openResources(resources, new AppCallback(SW.get().getApp())
            {
                public void callWhenDone(boolean openedAllSuccessfully)
                {
                    for(AbstractResource resource : resources)
                    {
                        // When only some resources opened, only those that are now open get
                        // highlighted.
                        if(openedAllSuccessfully || SW.get().getWorkspace().isResourceOpen(resource))
                        {
                            CalleraDoc doc = SW.get().getWorkspace().getDocumentForResource(resource);
                            // The editor cast follows the resource type: a SceneModel gets a
                            // SceneEditor, an IActorType gets an ActorEditor, and anything else is
                            // treated as a SnippetDesignEditor.
                            if(doc.getResource() instanceof SceneModel)
                            {
                                ((SceneEditor)doc.getResourceEditor()).highlightDefinition(def);
                            }
                            	
                            else if(doc.getResource() instanceof IActorType)
                            {
                                ((ActorEditor)doc.getResourceEditor()).highlightDefinition(def);
                            }
                                
                            else
                            {
                                ((SnippetDesignEditor)doc.getResourceEditor()).highlightDefinition(def);
                            }
                        }
                    }
                }
            });
            // The dialog closes as soon as the open request is made. Highlighting happens later,
            // in callWhenDone.
            cancel();
        }
    }

    /**
     * Duplicates are not checked. Adding the same block twice stores it twice and starts its pulse
     * again.
     */
    public static void addHighlight(Block b)
    {
        if(highlightedBlocks == null)
            highlightedBlocks = new ArrayList<Block>();
        highlightedBlocks.add(b);
        PulsatingBorder.indefinitePulse(b);
    }

    /**
     * Each pulse is stopped before the list is dropped. The list is reset to null so that
     * addHighlight builds a new one.
     */
    public static void clearHighlights()
    {
        if(highlightedBlocks != null)
        {
            for(Block b : highlightedBlocks)
                PulsatingBorder.stopPulse(b);
            highlightedBlocks.clear();
            highlightedBlocks = null;
        }
    }
    
    /**
     * Counts come from each snippet's saved source, including snippets that are currently open.
     * Per-snippet counts are summed into one map, for example a running "if" of 3 plus 2 from the
     * next snippet gives 5.
     */
    public static HashMap<String, Integer> blockSurvey()
    {
    	Game game = Game.getGame();
		HashMap<String, Integer> survey = new HashMap<String, Integer>(128);
		for(Integer ID: game.getSnippetList().keySet())
		{
			ISnippet s = (ISnippet) game.getSnippetList().get(ID);
			if (s == null || s.isArbitrary()) {
				continue;
			}
			try
			{
				HashMap<String, Integer> temp = blockSurvey(FileHelper.readXMLFromStream(SnippetsWriter.getSourceAsStream(s)).getDocumentElement());
				for (Map.Entry<String, Integer> entry : temp.entrySet())
				{
					String key = entry.getKey();
					Integer value = entry.getValue();
					if (survey.containsKey(key))
					{
						Integer i = survey.get(key) + value;
						survey.put(key, i);
					}
					else
					{
						survey.put(key, value);
					}
				}
				
			}
			catch(IOException e)
			{
				log.error(e.getMessage(), e);
			}	
		}
		 log.debug("Total Block Usage");
		
		//Sort the map
		ArrayList<String> list = new ArrayList<String>(survey.keySet());
		// Comparing o2 with o1 sorts by count in descending order. Collections.sort is stable, so
		// ties keep the map's key order.
		Collections.sort(list, new Comparator<String>()
		{
			@Override
			public int compare(String o1, String o2)
			{
				return survey.get(o2).compareTo(survey.get(o1));
			}
			
		});
		//display the usage of blocks in descending order
		for (String key: list)
		{
			// Left-aligns the key in a 30-character column so that the counts line up.
			String display = String.format("%1$-30s", key);
			log.debug(display + survey.get(key));
		}
		return survey;
    }
	
    /**
     * The root element itself is not counted, only the elements below it.
     */
    public static HashMap<String, Integer> blockSurvey(Element e)
    {
        HashMap<String, Integer> survey = new HashMap<String, Integer>(128);
        NodeList l = e.getChildNodes();
        for(int i = 0; i < l.getLength(); i++)
        {
            if(l.item(i) instanceof Element) 
            	blockSurvey(survey, ((Element)l.item(i)));
        }
        return survey;
    }

    /**
     * A "group" element is not counted, but its children still are. Numbered tags are folded into
     * one key. For example "abc-game-val-5" has "-game-val-" at index 3 to 13 and becomes
     * "abc-game-val-#". "abc-val-3-7" becomes "abc-val-#-#". "custom-x" becomes "custom-#". The
     * length checks keep substring in range for short tags.
     */
    private static void blockSurvey(HashMap<String, Integer> survey, Element e)
    {
        String key = e.getTagName();
        if (!key.equals("group"))
        {
        	int j = key.length();
        	if (j >= 13 && key.substring(3,13).equals("-game-val-"))
        		key = key.substring(0, 13) + "#";	
        	else if (j >= 8 && key.substring(3,8).equals("-val-"))
        		key = key.substring(0, 8) + "#-#";
        	else if (j >= 7 && key.substring(0,7).equals("custom-"))
        		key = "custom-#";
        	else if (j >= 9 && key.substring(0,9).equals("receiver-"))
        		key = "receiver-#-#";
        	else if (j >= 12 && key.substring(0,12).equals("get-byobval-"))
        		key = "get-byobval-#-#-#";
        		
	        // The first sighting stores 1, and each later one adds 1 to the stored count.
	        if (!survey.containsKey(key))
	        {
	        	survey.put(key, 1);
	        }
	        else
	        {
	        	survey.put(key, survey.get(key) + 1);
	        }

    	
    	}      
        
        // Recursion runs after the parent is counted, so every element in the subtree is counted
        // once.
        NodeList l = e.getChildNodes();
        for(int i = 0; i < l.getLength(); i++)
        {
            if(l.item(i) instanceof Element) 
            	blockSurvey(survey, ((Element)l.item(i)));
        }
    }
    
	
}
