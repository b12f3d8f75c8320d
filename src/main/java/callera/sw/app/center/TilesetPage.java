/*
 * Library page listing tilesets, as a full page, a chooser or a smaller nano list. A new tileset
 * is built from an entered name and the next free resource ID, filed into the open folder, marked
 * loaded, announced with a CreateEvent and opened in its editor. The preview bar shows the name
 * plus either a folder's child count or a tileset's tile count, and folders turn off share and
 * export. Drops are imported only when the drop's root element declares the type "tileset", after
 * which the page reloads.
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
import callera.sw.app.lists.tileset.TilesetItemRenderer;
import callera.sw.app.notice.CreateEvent;
import callera.sw.data.EditableTileset;
import callera.sw.util.HTML;
import callera.sw.util.comp.GenQuickListFilterField;

public class TilesetPage extends AbstractPage<AbstractResource>
{
	private static final Logger log = Logger.getLogger(TilesetPage.class);
	
	/**
	 * Assigned in createPreviewPanel and null before that, so the selection handlers check it.
	 */
	private PreviewPanel preview;
	
	public TilesetPage()
	{
		super(ResourceTypes.tileset);
	}
	
	public TilesetPage(boolean isChooser)
	{
		super(ResourceTypes.tileset, isChooser, false, false, false, false);
	}
	
	public TilesetPage(boolean isChooser, boolean isNano)
	{
		super(ResourceTypes.tileset, isChooser, false, false, true, isNano);
		
		if(isNano)
		{
			// Nano pages drop the list's create-new entry.
			list.disableCreateNew();
		}
	}
	
	@Override
	public void create(Object result)
	{	
		// The result is the entered name; a null result creates nothing.
		String name = (String) result;
		
		if(name != null)
		{
			int ID = Game.getGame().getNextResourceID();
			EditableTileset model = new EditableTileset(Reference.createReference(ID));
			model.setName(name);
			
			if(getCurrentFolder() != null)
			{
				// The folder move comes before the broadcast, so listeners see the tileset in its
				// final folder.
				moveResource(model, getCurrentFolder());
			}
			
			// Marked loaded before it is announced and opened for editing.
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
		int padding;
		
		// Nano cells are 63 by 56 with the renderer 5 pixels smaller, at 58 by 51; normal cells
		// are 92 by 80 drawn at 84 by 72.
		if(isNano)
		{
			itemWidth = 63;
			itemHeight = 56;
			padding = 5;
		}
		
		else
		{
			itemWidth = 92;
			itemHeight = 80;
			padding = 8;
		}
		
		return new AbstractList<AbstractResource>(this, new TilesetItemRenderer(itemWidth, itemHeight, itemWidth - padding, itemHeight - padding), this, field.getGenDisplayListModel(), itemWidth, itemHeight);
	}

	@Override
	protected DefaultListModel<AbstractResource> getModel()
	{
		return new ResourceListModel(ResourceTypes.tileset, this);
	}
	
	@Override
	public String getPageName()
	{
		return lang.get("library.tsets");
	}
	
	@Override
	public String getPageNameSingular() 
	{
		return lang.get("library.tset");
	}

	@Override
	protected JPanel createPreviewPanel()
	{
		return preview = new PreviewPanel(this, true, true, true);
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
		// All preview work, including the folder handling, runs only once a preview panel exists;
		// otherwise the selection goes straight to the base class.
		if(preview != null)
		{
			preview.setText(((Resource)getSelectedValue()).getName());
			
			if(getSelectedValue() instanceof Folder)
			{
				Folder folder = (Folder) getSelectedValue();
				// A folder with 5 direct children passes "5" to the folder preview text.
				String s = lang.get("folder.preview", new String[]{String.valueOf(folder.getChildren().size())});
				preview.setSmallText(HTML.wrap(s));
				share.setEnabled(false);
				// Folders can be neither shared nor exported, so both are turned off before the
				// base class runs.
				export.setEnabled(false);
				super.somethingSelected();
				return;
			}
			
			EditableTileset model = (EditableTileset) getSelectedValue();
			// The tileset preview line carries the tileset's tile count.
			String s = lang.get("tileset.preview", new String[]{String.valueOf(model.getNumTiles())});
			preview.setSmallText(HTML.wrap(s));
		}
		
		super.somethingSelected();
	}

	@Override
	public void dropImage(BufferedImage img, Element root, boolean openAfterwards)
	{
		log.debug("Dropping into Tileset Page");
		
		// Drops whose type attribute is anything but "tileset" are logged and ignored.
		if(!root.getAttribute("type").equals("tileset"))
		{
			log.warn("Dropped resource is not a tileset");
			return;
		}
		
		// The first tileset element under the root is handed to the importer with the image.
		Element tilesetRootTag = (Element) root.getElementsByTagName("tileset").item(0);

		ResourceImporter.importResource(img, tilesetRootTag, openAfterwards);
		
		// Refreshes this page so the imported tileset shows up.
		SW.get().getApp().getGameCenter().refreshPage(this);
	}
}
