/*
 * Library page listing sound resources, as a full page, a chooser or a smaller nano list. New
 * sounds are built from a name with the next free resource ID, filed into the open folder, marked
 * loaded, announced to the workspace and opened for editing. The preview bar shows the selected
 * name, and selecting a folder turns off sharing. Dropped items are imported only when the drop's
 * root element declares the type "music".
 */
package callera.sw.app.center;

import java.awt.image.BufferedImage;

import javax.swing.DefaultListModel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import callera.core.api.Reference;
import callera.core.engine.sound.ISoundClip;
import callera.core.lib.AbstractResource;
import callera.core.lib.Folder;
import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.core.lib.ResourceTypes;
import callera.core.lib.io.ResourceImporter;
import callera.sw.SW;
import callera.sw.app.lists.AbstractList;
import callera.sw.app.lists.ResourceListModel;
import callera.sw.app.lists.sounds.SoundItemRenderer;
import callera.sw.app.notice.CreateEvent;
import callera.sw.util.comp.GenQuickListFilterField;

public class SoundPage extends AbstractPage<AbstractResource>
{
	private static final Logger log = Logger.getLogger(SoundPage.class);
	
	private PreviewPanel preview;
	
	public SoundPage()
	{
		super(ResourceTypes.sound);
	}
	
	public SoundPage(boolean isChooser)
	{
		super(ResourceTypes.sound, isChooser, false, false, false, false);
	}
	
	public SoundPage(boolean isChooser, boolean isNano)
	{
		super(ResourceTypes.sound, isChooser, false, false, true, isNano);
		
		if(isNano)
		{
			// Nano pages drop the list's create-new entry.
			list.disableCreateNew();
		}
	}
	
	@Override
	public void create(Object result)
	{
		// The result is the name entered for the new sound; null skips creation.
		String name = (String) result;
		
		if(name != null)
		{
			// The ID comes from the game's counter, so every new sound gets its own reference.
			int ID = Game.getGame().getNextResourceID();
			ISoundClip model = new ISoundClip(Reference.createReference(ID), "", "", false, -1, "", false, true, 0);
			model.setName(name);

			if(getCurrentFolder() != null)
			{
				// Filed into the open folder before the CreateEvent, so listeners see its final
				// place.
				moveResource(model, getCurrentFolder());
			}
			
			// Marked loaded before the broadcast and before editing starts.
			model.markAsLoaded();
			
			CreateEvent evt = new CreateEvent(model);
			SW.get().getWorkspace().broadcastEvent(evt);
			
			super.edit(model, true);
		}
	}
	
	@Override
	protected AbstractList<AbstractResource> createList(GenQuickListFilterField<AbstractResource> field)
	{
		int itemWidth = 100;
		int itemHeight = 80;
		int padding = 4;
		
		// Nano cells are 64 by 48 with no padding; normal cells are 100 by 80 and the renderer
		// draws 4 pixels smaller, at 96 by 76.
		if(isNano)
		{
			itemWidth = 64;
			itemHeight = 48;
			padding = 0;
		}
		
		else
		{
			itemWidth = 100;
			itemHeight = 80;
			padding = 4;
		}
		
		return new AbstractList<AbstractResource>(this, new SoundItemRenderer(itemWidth, itemHeight, itemWidth - padding, itemHeight - padding), this, field.getGenDisplayListModel(), itemWidth, itemHeight);
	}

	@Override
	protected DefaultListModel<AbstractResource> getModel()
	{
		return new ResourceListModel(ResourceTypes.sound, this);
	}

	@Override
	public String getPageName()
	{
		return lang.get("library.sounds");
	}
	
	@Override
	public String getPageNameSingular() 
	{
		return lang.get("library.sound");
	}

	@Override
	protected JPanel createPreviewPanel()
	{
		return preview = new PreviewPanel(this, true, true, true);
	}
	
	@Override
	public void nothingSelected()
	{
		// The preview label is only written outside chooser mode.
		if(!isChooser)
		{
			preview.setText("");
		}
		
		super.nothingSelected();
	}
	
	@Override
	public void somethingSelected()
	{
		if(!isChooser)
		{
			preview.setText(((Resource) getSelectedValue()).getName());
		}
		
		if(getSelectedValue() instanceof Folder)
		{
			// A folder cannot be shared, so share is turned off before the base class handles the
			// selection.
			share.setEnabled(false);
			super.somethingSelected();
			return;
		}

		super.somethingSelected();
	}

	@Override
	public void dropImage(BufferedImage img, Element root, boolean openAfterwards)
	{
		log.debug("Dropping into Sound Page");
		
		// Drops whose type attribute is anything but "music" are logged and ignored.
		if(!root.getAttribute("type").equals("music"))
		{
			log.warn("Dropped resource is not a sound");
			return;
		}
		
		// The first music element under the root is what the importer reads.
		Element sndRootTag = (Element) root.getElementsByTagName("music").item(0);
		
		ResourceImporter.importResource(img, sndRootTag, openAfterwards);
		
		// The page is refreshed so the imported sound appears in the list.
		SW.get().getApp().getGameCenter().refreshPage(this);
	}
}
