/*
 * Links a snippet resource to its design tab and passes favorites updates, error highlighting,
 * definition highlighting and designer access on to that tab. Its main work happens when a
 * resource is deleted: onDeleteResource walks every group and every top-level block in the tab's
 * edit area. purgeBlock then recurses depth-first through the child groups, and cleanBlock
 * rebuilds the dropdown lists of blocks whose tag can refer to the deleted kind of resource. After
 * dispose the tab reference is null, so the forwarding methods must not be called.
 */
package callera.sw.editors.snippet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import callera.core.engine.actor.IActorType;
import callera.core.engine.snippet.ISnippet;
import callera.core.engine.sound.ISoundClip;
import callera.core.lib.AbstractResource;
import callera.core.lib.scene.SceneModel;
import callera.sw.app.doc.AbstractEditor;
import callera.sw.editors.snippet.designer.Definition;
import callera.sw.editors.snippet.designer.EditArea;
import callera.sw.editors.snippet.designer.SnippetDesigner;
import callera.sw.editors.snippet.designer.block.AbstractField;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.block.Group;
import callera.sw.editors.snippet.designer.dropdown.BlockDropdown;
import callera.sw.editors.snippet.designer.dropdown.DropdownData;
import callera.sw.io.write.resource.HXError;

public class SnippetDesignEditor extends AbstractEditor
{
	/**
	 * This is the same object passed to super as the component, kept under its own type so the
	 * tab-specific calls need no cast.
	 */
	private SnippetDesignTab tab;

	public SnippetDesignEditor(ISnippet r, SnippetDesignTab component)
	{
		super(r, component);
		tab = component;
	}

	/**
	 * Revert, create, modify and group changes need no action in the design editor, so these
	 * callbacks are empty.
	 */
	@Override
	public void onRevert()
	{
	}

	@Override
	public void onCreateResource(AbstractResource resource)
	{
	}

	@Override
	public void onModifyResource(AbstractResource resource)
	{
	}

	@Override
	public void onModifyGroup()
	{
	}

	@Override
	public void onDeleteResource(AbstractResource resource)
	{
		// Both the group map and the top-level block list are cleaned, and each block found is
		// purged together with all of its nested children.
		EditArea edit = tab.getSnippetDesigner().getEditArea();
        ArrayList<Block> blocks = edit.getAllBlocks();

        HashMap<Integer, Group> groups = edit.getAllGroups();
        
        for(Group g : groups.values())
        {
        	// Null entries in the group map are skipped.
        	if(g != null)
        	{
	        	for(Block b : g.getBlocks())
	        	{
	        		purgeBlock(resource, b);
	        	}
        	}
        }

	    for(Block b : blocks)
	    {
	        purgeBlock(resource, b);
	    }
	}

    public static void purgeBlock(AbstractResource resource, Block b)
    {
        cleanBlock(resource, b);

        // Children are reached only through the child group; a null group ends the recursion on
        // that branch.
        if(b.hasChildBlocks())
        {
            Group g = b.getChildGroup();

            if(g != null)
            {
	            for(Block child : g.getBlocks())
	            {
	                purgeBlock(resource, child);
	            }
            }
        }
    }
    
    // Reloads any dropdowns that may use the resource that was deleted
    public static void cleanBlock(AbstractResource resource, Block b)
    {
        HashMap<Integer,AbstractField> fields = b.getFields();

        for(AbstractField f : fields.values())
        {
       		String tag = b.getDefinition().tag;
        
            // Only dropdown fields are changed; all other fields keep their state.
            if(f instanceof BlockDropdown)
            {
            	BlockDropdown dropdown = (BlockDropdown) f;
            	DropdownData data = (DropdownData) dropdown.getModel();
            
	            // Key-event blocks are refreshed on every deletion, whatever type of resource was
	            // deleted.
	            if(tag.equals("keydown") || tag.equals("keyup") || tag.equals("keypress") || tag.equals("keyrelease"))
	            {
	            	// initList rebuilds the list of choices, and setting the selected item again
	            	// applies the current choice to the rebuilt list.
	            	data.initList();
	            	dropdown.setSelectedItem(dropdown.getSelectedItem());
	            }
            
            	// Deleted Sound
	            if(resource instanceof ISoundClip)
	            {
	            	// For example, deleting a sound clip refreshes the dropdowns in loop-sound,
	            	// play-sound and set-val-sound blocks but leaves the scene and actor-type
	            	// dropdowns unchanged.
	            	if(tag.equals("loop-sound") || tag.equals("play-sound") || tag.equals("set-val-sound"))
	            	{
	            		data.initList();
	            		dropdown.setSelectedItem(dropdown.getSelectedItem());
	            	}
	            }
            	
        		// Deleted Scene
	            if(resource instanceof SceneModel)
	            {
	            	if(tag.equals("scene-change") || tag.equals("set-val-scene"))
	            	{
	            		data.initList();
	            		dropdown.setSelectedItem(dropdown.getSelectedItem());
	            	}
	            }
	            
        		// Deleted Actor Type
	            if(resource instanceof IActorType)
	            {
	            	if(tag.equals("set-val-actortype") || tag.equals("create-actor"))
	            	{
	            		data.initList();
	            		dropdown.setSelectedItem(dropdown.getSelectedItem());
	            	}
	            }
            }
        }
    }
    
    public void updateFavorites()
	{
    	tab.updateFavorites();
	}
    
    public void highlightDesignModeErrors(List<HXError> errorOutput)
	{
    	tab.highlightDesignModeErrors(errorOutput);
	}

	@Override
	public void dispose()
	{
		// The superclass cleanup runs while tab is still set; clearing tab afterwards lets the tab
		// be released.
		super.dispose();
		tab = null;
	}

	public SnippetDesigner getSnippetDesigner()
	{
		return tab.getSnippetDesigner();
	}

	public void highlightDefinition(Definition d)
	{
		tab.highlightDefinition(d);
	}
}
