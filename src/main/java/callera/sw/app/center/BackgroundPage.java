/*
 * Library page for backgrounds. It lists them in a grid sized for nano or normal mode and creates
 * empty backgrounds. The preview panel shows each background's size and whether it is animated,
 * and dropped background data is imported. The superclass calls these hooks. createPreviewPanel
 * keeps the panel in preview so selection changes can update it, and those updates are skipped
 * while preview is null.
 */
package callera.sw.app.center;

import java.awt.image.BufferedImage;

import javax.swing.DefaultListModel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import callera.core.api.Reference;
import callera.core.lib.AbstractResource;
import callera.core.lib.Folder;
import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.core.lib.ResourceTypes;
import callera.core.lib.io.ResourceImporter;
import callera.sw.SW;
import callera.sw.app.lists.AbstractList;
import callera.sw.app.lists.ResourceListModel;
import callera.sw.app.lists.background.BackgroundItemRenderer;
import callera.sw.app.notice.CreateEvent;
import callera.sw.data.EditableBackground;
import callera.sw.util.HTML;
import callera.sw.util.comp.GenQuickListFilterField;

@SuppressWarnings("serial")
public class BackgroundPage extends AbstractPage<AbstractResource>
{
    private static final Logger log = Logger.getLogger(BackgroundPage.class);
    
    private PreviewPanel preview;

    public BackgroundPage()
    {
        super(ResourceTypes.background);
    }
    
    public BackgroundPage(boolean isChooser)
    {
        super(ResourceTypes.background, isChooser, false, false, false, false);
    }
    
    public BackgroundPage(boolean isChooser, boolean isNano)
    {
        // Nano pages also pass true in the fifth superclass slot, and their list cannot create new
        // backgrounds.
        super(ResourceTypes.background, isChooser, false, false, true, isNano);
        
        if(isNano)
        {
            list.disableCreateNew();
        }
    }

    @Override
    public void create(Object result)
    {
        String name = (String) result;
        
        // A null name means nothing was given, and nothing is created. Otherwise the background
        // gets the next free resource ID and is moved into the open folder, if there is one. Only
        // then is it marked loaded, broadcast and opened for editing.
        if(name != null)
        {
            int ID = Game.getGame().getNextResourceID();
            EditableBackground model = new EditableBackground(Reference.createReference(ID), null);
            model.setName(name);
            
            if(getCurrentFolder() != null)
            {
            	moveResource(model, getCurrentFolder());
            }         
            
            model.markAsLoaded();
            CreateEvent evt = new CreateEvent(model);
            SW.get().getWorkspace().broadcastEvent(evt);
            
            super.edit(model, true);              
        }
    }
    
    @Override
    protected AbstractList<AbstractResource> createList
    (
        GenQuickListFilterField<AbstractResource> field
    )
    {
        int itemWidth;
        int itemHeight;
        
        // Renderer cells match the item size exactly, with no padding: 64 by 48 in nano mode and
        // 120 by 90 otherwise, both 4:3.
        if(isNano)
        {
            itemWidth = 64;
            itemHeight = 48;
        }
        
        else
        {
            itemWidth = 120;
            itemHeight = 90;
        }
        
        return new AbstractList<>
        (
            this, isChooser,
            new BackgroundItemRenderer(itemWidth, itemHeight, itemWidth, itemHeight), 
            this, field.getGenDisplayListModel(), itemWidth, itemHeight
        );
    }
    
    @Override
    protected DefaultListModel<AbstractResource> getModel()
    {
        return new ResourceListModel(ResourceTypes.background, this);
    }
    
    @Override
    public String getPageName()
    {
        // The same label serves chooser and library use.
        return lang.get("library.bgs");
    }    

    @Override
    public String getPageNameSingular()
    {
        return lang.get("library.bg");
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
            
        	EditableBackground model = (EditableBackground) getSelectedValue();            
	        int w = model.getWidth();
	        int h = model.getHeight();
	        
	        String anim = lang.get("bg.preview.anim");
	        
	        // One frame or none counts as still. A 1-frame background reads as not animated; 2 or
	        // more frames read as animated.
	        if(model.getAnimation().getNumFrames() <= 1)
	        {
	        	anim = lang.get("bg.preview.noanim");
	        }
	        
	        // For example, a 640 by 480 background with 3 frames passes 640, 480 and the animated
	        // text.
	        String s = lang.get("bg.library.preview", new String[]{String.valueOf(w), String.valueOf(h), anim});  
        	preview.setSmallText(HTML.wrap(s));
        }
        
        super.somethingSelected();
    }
    
    @Override
    public void dropImage(BufferedImage img, Element root, boolean openAfterwards)
    {
        log.debug("Dropping into Background Page");
        
        // Data is imported only when the root's type attribute is background; otherwise it is
        // logged and ignored.
        if(!root.getAttribute("type").equals("background"))
        {
            log.warn("Dropped resource is not a background");
            return;
        }
        
        // Only the first background element under the root goes to the importer.
        // getElementsByTagName searches all descendants in document order.
        Element backgroundRootTag = (Element) root.getElementsByTagName("background").item(0);
        ResourceImporter.importResource(img, backgroundRootTag, openAfterwards);
        SW.get().getApp().getGameCenter().refreshPage(this);
    }
}
