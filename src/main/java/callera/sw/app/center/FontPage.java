/*
 * Library page for font resources, built on AbstractPage with the font resource type. The
 * constructors pick chooser and nano modes, and nano mode shrinks list tiles and removes the
 * create-new action. create builds a new EditableFont from an entered name, places it in the
 * current folder, broadcasts a CreateEvent and opens it for editing. The selection callbacks fill
 * the preview panel kept from createPreviewPanel, and dropImage imports a dropped font definition
 * together with its image and then refreshes the page.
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
import callera.sw.app.lists.font.FontItemRenderer;
import callera.sw.app.notice.CreateEvent;
import callera.sw.data.EditableFont;
import callera.sw.util.HTML;
import callera.sw.util.comp.GenQuickListFilterField;

public class FontPage extends AbstractPage<AbstractResource>
{
	private static final Logger log = Logger.getLogger(FontPage.class);
	
	private PreviewPanel preview;
	
	public FontPage()
	{
		super(ResourceTypes.font);	
	}
	
	public FontPage(boolean isChooser)
	{
		super(ResourceTypes.font, isChooser, false, false, false, false);
	}
	
	public FontPage(boolean isChooser, boolean isNano)
	{
		super(ResourceTypes.font, isChooser, false, false, true, isNano);
		
		if(isNano)
		{
			// In nano mode the list offers no create-new action, so fonts can't be created from
			// this page.
			list.disableCreateNew();
		}
	}
	
	@Override
	public void create(Object result)
	{
		// The result is expected to be the entered name; a null result creates nothing.
		String name = (String) result;
		
		if(name != null)
		{
			// The next free resource ID from the game becomes the font's Reference.
			int ID = Game.getGame().getNextResourceID();		
			
			EditableFont model = new EditableFont("", name, "", false, -1, 
				0, Reference.createReference(ID));
			model.setName(name);
			
			if(getCurrentFolder() != null)
			{
				// Filing into a folder happens before the CreateEvent, so listeners see the font
				// already inside its folder.
				moveResource(model, getCurrentFolder());
			}
			
			// Marked as loaded before broadcasting and editing, since the font exists only in
			// memory and has nothing on disk to load.
			model.markAsLoaded();

			CreateEvent evt = new CreateEvent(model);
			SW.get().getWorkspace().broadcastEvent(evt);
			
			super.edit(model, true);
		}		
	}
	
	@Override
	protected AbstractList<AbstractResource> createList(GenQuickListFilterField<AbstractResource> field)
	{
		int itemWidth;
		int itemHeight;
		
		// Nano tiles are 64x48 and normal tiles 120x90, both 4:3; the renderer gets the same size
		// for both of its size pairs.
		if (isNano) {
			itemWidth = 64;
			itemHeight = 48;
		}
		else
		{
			itemWidth = 120;
			itemHeight = 90;
		}
		
		return new AbstractList<AbstractResource>(
	        this,
	        isChooser,
	        new FontItemRenderer(itemWidth, itemHeight, itemWidth, itemHeight),
	        this,
	        field.getGenDisplayListModel(),
	        itemWidth,
	        itemHeight);
	}
	
	@Override
	protected DefaultListModel<AbstractResource> getModel()
	{
		return new ResourceListModel(ResourceTypes.font, this);
	}
	
	@Override
	public String getPageName()
	{
		return lang.get("library.fonts");
	}
	
	@Override
	public String getPageNameSingular()
	{
		return lang.get("library.font");
	}
	
	@Override
	protected JPanel createPreviewPanel()
	{
		// Kept in a field so the selection callbacks can update it; they check for null because
		// this method may not have run yet.
		preview = new PreviewPanel(this);

		return preview;
	}
	
	public void nothingSelected()
	{
		if(preview != null)
		{			
			// Both preview lines are cleared so no name or description from an earlier selection
			// stays visible.
			preview.setText("");
			preview.setSmallText("");
		}
		
		super.nothingSelected();
	}
	
	public void somethingSelected()
	{
		if(preview != null)
		{
			preview.setText(((Resource) getSelectedValue()).getName());
			
			// Folders show their child count instead of a description and can't be shared; super
			// is called before the early return, so it runs exactly once on each path.
			if(getSelectedValue() instanceof Folder)
			{
				Folder folder = (Folder) getSelectedValue();
				String s = lang.get("folder.preview", new String[]{String.valueOf(folder.getChildren().size())});
				preview.setSmallText(HTML.wrap(s));
				share.setEnabled(false);
				super.somethingSelected();
				return;
			}
			else
			{
				// Any selection that isn't a Folder is cast to EditableFont, and its description
				// is shown wrapped as HTML.
				preview.setSmallText(HTML.wrap(((EditableFont)getSelectedValue()).getDescription()));
			}	
		}
		
		super.somethingSelected();
	}
	
	@Override
	public void dropImage(BufferedImage img, Element root, boolean openAfterwards)
	{
		log.debug("Dropping into Font Page");
		// Only a root whose type attribute is exactly "font" is imported; anything else is logged
		// and ignored.
		if (!root.getAttribute("type").equals("font")) {
			log.warn("Dropped resource is not a font");
			return;
		}
		// Only the first font element under the root is handed to the importer.
		Element fontRootTag = (Element) root.getElementsByTagName("font").item(0);
		ResourceImporter.importResource(img, fontRootTag, openAfterwards);
		// The page is refreshed after import so the new resource appears in the list.
		SW.get().getApp().getGameCenter().refreshPage(this);
	}
}
