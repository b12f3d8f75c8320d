/*
 * Library page listing scene resources, optionally as a chooser or in a smaller nano form.
 * Creating a scene places it in the open folder, announces it to the workspace and opens it for
 * editing. Selection changes update the preview bar: folders show their child count and turn off
 * share and mark-default, scenes show tile size and snippet count. The mark-default action stores
 * the selected scene's ID as the game's default scene.
 */
package callera.sw.app.center;

import java.awt.image.BufferedImage;

import javax.swing.DefaultListModel;
import javax.swing.JPanel;

import org.w3c.dom.Element;

import callera.core.lib.AbstractResource;
import callera.core.lib.Folder;
import callera.core.lib.Game;
import callera.core.lib.ResourceTypes;
import callera.core.lib.scene.SceneModel;
import callera.sw.SW;
import callera.sw.app.lists.AbstractList;
import callera.sw.app.lists.ResourceListModel;
import callera.sw.app.lists.scene.SceneItemRenderer;
import callera.sw.app.notice.CreateEvent;
import callera.sw.util.HTML;
import callera.sw.util.comp.GenQuickListFilterField;

public class ScenePage extends AbstractPage<AbstractResource>
{	
	/**
	 * Assigned in createPreviewPanel; null until then, so every use below is guarded.
	 */
	private PreviewPanel preview;
	
	public ScenePage()
	{
		super(ResourceTypes.scene);
	}
	
	public ScenePage(boolean isChooser)
	{
		super(ResourceTypes.scene, isChooser, false, false, false, false);
	}
	
	public ScenePage(boolean isChooser, boolean isNano)
	{
		super(ResourceTypes.scene, isChooser, false, false, true, isNano);
		
		if(isNano)
		{
			// Nano pages drop the list's create-new entry.
			list.disableCreateNew();
		}
	}
	
	@Override
	public void create(Object result)
	{
		// A null result skips creation entirely.
		SceneModel scene = (SceneModel) result;
		
		if(scene != null)
		{
			if(getCurrentFolder() != null)
			{
				// The move happens before the CreateEvent, so listeners see the scene already in
				// the open folder.
				moveResource(scene, getCurrentFolder());
			}
			
			CreateEvent evt = new CreateEvent(scene);
			SW.get().getWorkspace().broadcastEvent(evt);

			// Opens the new scene in its editor right after it is announced.
			super.edit(scene, true);
			
			markDefault.setEnabled(true);
		}
	}
	
	@Override
	protected AbstractList<AbstractResource> createList(GenQuickListFilterField<AbstractResource> field)
	{
		int itemWidth;
		int itemHeight;
		
		// Nano cells are 64 by 48 pixels, normal cells 120 by 90; the renderer gets the same size,
		// with no padding.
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
		
		return new AbstractList<AbstractResource>(this, new SceneItemRenderer(itemWidth, itemHeight, itemWidth, itemHeight), this, field.getGenDisplayListModel(), itemWidth, itemHeight);
	}

	@Override
	protected DefaultListModel<AbstractResource> getModel()
	{
		return new ResourceListModel(ResourceTypes.scene, this);
	}

	@Override
	public String getPageName()
	{
		return lang.get("library.scenes");
	}
	
	@Override
	public String getPageNameSingular() 
	{
		return lang.get("library.scene");
	}

	@Override
	protected JPanel createPreviewPanel()
	{
		return preview = new PreviewPanel(this, true, true, false, true);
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
			preview.setText(getSelectedValue().getName());
		}
		
		if(getSelectedValue() instanceof Folder)
		{
			Folder folder = (Folder) getSelectedValue();
			// The folder preview line is built from the number of direct children, e.g. a folder
			// with 3 items passes "3".
			String s = lang.get("folder.preview", new String[]{String.valueOf(folder.getChildren().size())});
			
			if(preview != null)
			{
				preview.setSmallText(HTML.wrap(s));
			}
			
			share.setEnabled(false);
			
			markDefault.setEnabled(false);
			
			// Returns after the folder branch so the scene cast below is never reached for a
			// folder.
			super.somethingSelected();
			return;
		}
		
		markDefault.setEnabled(true);
		
		SceneModel model = (SceneModel) getSelectedValue();
		// Only the header is loaded, enough for size and snippet count, and the returned model is
		// used from here on.
		model = model.headerLoad();

		int snippetCount = 0;

		// A null snippet list counts as zero, so a 20 by 15 tile scene without snippets passes
		// "20", "15" and "0".
		if(model.getSnippets() != null)
		{
			snippetCount = model.getSnippets().size();
		}
		
		String s = lang.get("scene.preview", new String[]{String.valueOf(model.getWidthInTiles()), String.valueOf(model.getHeightInTiles()), String.valueOf(snippetCount)});
		
		if(preview != null)
		{
			preview.setSmallText(HTML.wrap(s));
		}
		
		super.somethingSelected();
	}
	
	@Override
	public void markDefault()
	{
		SceneModel model = (SceneModel) getSelectedValue();
		// With nothing selected the default is left as it is and the page is only repainted.
		if(model != null)
		{
			Game.getGame().setDefaultScene(model.getID());
		}
		
		this.repaint();
	}
	
	@Override
	public void dropImage(BufferedImage img, Element root, boolean openAfterwards)
	{
		
	}
}
