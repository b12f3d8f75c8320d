/*
 * Library page for actor types. It lists them in a grid sized for normal or nano mode and creates
 * new ones with a default sprite. It also fills the preview panel when the selection changes and
 * imports dropped actor data. The superclass drives these hooks and holds the shared fields used
 * here: list, lang, share, export, isChooser and isNano. createPreviewPanel stores the panel in
 * preview so the selection hooks can update it, and they skip that work while preview is null.
 */
package callera.sw.app.center;

import java.awt.image.BufferedImage;

import javax.swing.DefaultListModel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import callera.core.api.Reference;
import callera.core.engine.actor.ActorGroup;
import callera.core.engine.actor.IActorType;
import callera.core.lib.AbstractResource;
import callera.core.lib.Folder;
import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.core.lib.ResourceTypes;
import callera.core.lib.io.ResourceImporter;
import callera.sw.SW;
import callera.sw.app.lists.AbstractList;
import callera.sw.app.lists.ResourceListModel;
import callera.sw.app.lists.actor.ActorItemRenderer;
import callera.sw.app.lists.actor.TinyActorItemRenderer;
import callera.sw.app.notice.CreateEvent;
import callera.sw.data.EditableSprite;
import callera.sw.util.HTML;
import callera.sw.util.comp.GenQuickListFilterField;

@SuppressWarnings("serial")
public class ActorPage extends AbstractPage<AbstractResource>
{
    private static final Logger log = Logger.getLogger(ActorPage.class);
    
    private PreviewPanel preview;
    
    public ActorPage()
    {
        super(ResourceTypes.actor);
    }
    
    public ActorPage(boolean isChooser)
    {
        super(ResourceTypes.actor, isChooser, false, false, false, false);
    }
    
    /**
     * Nano pages also pass true in the fifth superclass slot, and their list cannot create new
     * actors.
     */
    public ActorPage(boolean isChooser, boolean isNano)
    {
        super(ResourceTypes.actor, isChooser, false, false, true, isNano);
        
        if(isNano)
        {
            list.disableCreateNew();
        }
    }
    
    @Override
    public void create(Object result)
    {
        String name = (String) result;
        
        // A null result means no name came back, and nothing is created.
        if(name != null)
        {
            IActorType model = IActorType.createNewActorType(Game.getGame());
            model.setName(name);
            
            if(getCurrentFolder() != null)
            {
            	// The new actor is moved only when a folder is open; otherwise it is not moved.
            	moveResource(model, getCurrentFolder());
            }         
            
            // Default Sprite
            int ID = Game.getGame().getNextResourceID();
            // Each new actor gets its own sprite under a fresh resource ID and the same name. Both
            // are marked loaded before the create event is broadcast.
            EditableSprite sprite = new EditableSprite(Reference.createReference(ID));
            sprite.setName(name);
            sprite.markAsLoaded();
            model.setSprite(sprite);
            model.markAsLoaded();
            
            CreateEvent evt = new CreateEvent(model);
            SW.get().getWorkspace().broadcastEvent(evt);    
            
            // The broadcast comes first, so listeners already know the actor when its editor
            // opens.
            super.edit(model, true);
        }
    }
    
    @Override
    protected AbstractList<AbstractResource> createList
    (
        GenQuickListFilterField<AbstractResource> field
    )
    {
        // Renderer cells are the item size minus the padding. Nano: 63 by 56 minus 5 gives 58 by
        // 51. Normal: 92 by 80 minus 8 gives 84 by 72.
        if(isNano)
        {
            int itemWidth = 63;
            int itemHeight = 56;
            int padding = 5;
            
            return new AbstractList<>
            (
                this, isChooser,
                new TinyActorItemRenderer(itemWidth, itemHeight, itemWidth - padding, itemHeight - padding),
                this, field.getGenDisplayListModel(), itemWidth, itemHeight
            );
        }
        
        else
        {
            int itemWidth = 92;
            int itemHeight = 80;
            int padding = 8;
            
            return new AbstractList<>
            (
                this, isChooser,
                new ActorItemRenderer(itemWidth, itemHeight, itemWidth - padding, itemHeight - padding),
                this, field.getGenDisplayListModel(), itemWidth, itemHeight
            );
        }
    }
    
    @Override
    protected DefaultListModel<AbstractResource> getModel()
    {
        return new ResourceListModel(ResourceTypes.actor, this);
    }
    
    @Override
    public String getPageName()
    {
        // Chooser pages use the actor-types label; the normal library uses the actors label.
        if(!isChooser)
        {
            return lang.get("library.actors");
        }
        
        else
        {
            return lang.get("library.actortypes");
        }
    }
    
    @Override
    public String getPageNameSingular()
    {
        return lang.get("library.actor");
    }

    @Override
    protected JPanel createPreviewPanel()
    {
        return preview = new PreviewPanel(this);
    }
    
    @Override
    public void nothingSelected()
    {
        if(preview != null)
        {
            preview.setText("");
            preview.setSmallText("");
        }
        
        super.nothingSelected();
    }    
    
    @Override
    public void somethingSelected()
    {
        if(preview != null)
        {
        	preview.setText(((Resource) getSelectedValue()).getName());
        	
            // Folders show their child count and disable share and export. The branch returns
            // right after calling super, so super runs only once.
            if(getSelectedValue() instanceof Folder)
            {
            	Folder folder = (Folder) getSelectedValue();
            	String s = lang.get("folder.preview", new String[]{String.valueOf(folder.getChildren().size())});
            	preview.setSmallText(HTML.wrap(s));
            	
            	share.setEnabled(false);
            	export.setEnabled(false);
            	
            	super.somethingSelected();
            	
            	return;
            }
            
        	IActorType model = (IActorType) getSelectedValue();            
	        // The group is looked up by the actor's group ID. A missing group shows as an empty
	        // name instead of failing.
	        ActorGroup group = Game.getGame().getActorGroups().get(model.getGroupID());
	        String groupName;
	        
	        if(group != null)
	        {
	        	groupName = group.getName();
	        }
	        
	        else
	        {
	        	groupName = "";
	        }
	        
	        // The preview text receives the group name and the number of snippets on the actor.
	        String s = lang.get("actor.preview", new String[]{groupName, String.valueOf(model.getSnippets().size())});  
        	preview.setSmallText(HTML.wrap(s));
        }
        
        super.somethingSelected();
    }
    
    @Override
    public void dropImage(BufferedImage img, Element root, boolean openAfterwards)
    {
        log.debug("Dropping into Actor Page");
        
        // Only data whose root type attribute is actor is imported; anything else is logged and
        // dropped. The whole root goes to the importer, and the page is then refreshed to show the
        // result.
        if(!root.getAttribute("type").equals("actor"))
        {
            log.warn("Dropped resource is not an actor");
            return;
        }
        
        ResourceImporter.importResource(img, root, openAfterwards);
        SW.get().getApp().getGameCenter().refreshPage(this);
    }
}
