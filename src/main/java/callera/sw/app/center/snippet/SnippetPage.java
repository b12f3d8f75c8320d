/*
 * Shows the snippet library, either in full or filtered to actor, scene or code snippets, and can
 * also act as a snippet picker or a compact "nano" view. The Type given to the constructor drives
 * the title, the tabs and the flags passed to AbstractPage. In chooser mode, picking an item calls
 * ok() on the SnippetChooser registered through mountSnippetChooser instead of opening an editor.
 * Selecting a pre-shipped library category replaces the list model with SnippetLibraryListModel,
 * which lists PNG files from disk. Create, delete and drop actions broadcast workspace events and
 * ask the game center to refresh its snippet counts and folders.
 */
package callera.sw.app.center.snippet;

import com.explodingpixels.macwidgets.SourceListItem;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JPanel;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import callera.core.engine.snippet.ISnippet;
import callera.core.lib.AbstractResource;
import callera.core.lib.Folder;
import callera.core.lib.ResourceTypes;
import callera.core.lib.io.ResourceImporter;
import callera.sw.SW;
import callera.sw.app.center.AbstractPage;
import callera.sw.app.center.PreviewPanel;
import callera.sw.app.lists.AbstractList;
import callera.sw.app.lists.AbstractListModel;
import callera.sw.app.lists.snippets.SnippetItemRenderer;
import callera.sw.app.lists.snippets.SnippetListModel;
import callera.sw.app.notice.CreateEvent;
import callera.sw.app.notice.RemoveEvent;
import callera.sw.editors.behavior.SnippetChooser;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;
import callera.sw.util.UI;
import callera.sw.util.comp.GenQuickListFilterField;
import callera.sw.util.comp.TabGroupButton;

@SuppressWarnings("unchecked")
public class SnippetPage extends AbstractPage<Object>
{
	public enum Type
	{
		ACTOR,
		SCENE,
		CODE,
		ALL
	}
	
	private static final Logger log = Logger.getLogger(SnippetPage.class);
	private static final LanguagePack lang = LanguagePack.get();
	
	private final Type type;
	
	private PreviewPanel preview;
	private SnippetChooser snippetChooser;
	
	/**
	 * Lists the preview images of one pre-shipped library category. Actor pages read the
	 * category's "Actor" subfolder. Every other type, including CODE and ALL, reads "Scene".
	 */
	@SuppressWarnings("rawtypes")
	private static final class SnippetLibraryListModel extends AbstractListModel<Object>
	{
		private final SnippetPage page;
		private final String category;
		
		public SnippetLibraryListModel(SnippetPage page, String category)
		{
			super(false);
			
			this.page = page;
			this.category = category;
			
			refresh();
		}
		
		@Override
		public void refresh()
		{
			// The model is cleared first so that repeated refreshes do not duplicate entries.
			removeAllElements();
			
        	File folder;
        	
			if(page.isActor())
			{
				folder = new File(Locations.getPreShippedLibraryLocation()+"/"+category+"/Actor/");
			}
			
			else
			{
				folder = new File(Locations.getPreShippedLibraryLocation()+"/"+category+"/Scene/");
			}			
			
			for(File f : FileHelper.listFiles(folder, "png"))
			{
				addElement(f);
			}
		}
	}
	
	public SnippetPage(Type type)
	{
		this(type, false);
	}

	public SnippetPage(Type type, boolean isChooser)
	{
		this(type, isChooser, false);
		
	}
	
	@SuppressWarnings("rawtypes")
	public SnippetPage(Type type, boolean isChooser, boolean isNano)
	{
		// The last two flags tell the base page whether it holds actor or scene snippets. Both are
		// false for CODE and ALL.
		super(ResourceTypes.snippet, isChooser, false, false, true, isNano, (type == Type.ACTOR), (type == Type.SCENE));
		
		this.isNano = isNano;
		this.type = type;
		this.isChooser = isChooser;

		refreshCounterForAllItem();
		
		if (isActor())
		{
			titlePanel.setName(lang.get("library.asnippets.full"));
		}
		else if(isScene())
		{
			titlePanel.setName(lang.get("library.ssnippets.full"));
		}
		else if(isCode())
		{
			titlePanel.setName(lang.get("library.csnippets.full"));
		}

		else
		{
			titlePanel.setName(lang.get("library.snippets.full"));
		}
		
		titlePanel.refreshBreadcrumb();
		
		this.getListModel().refresh();
	}
	
	/**
	 * Builds the tab row, adding a type-specific tab only for actor, scene or code pages, with "by
	 * category" selected. The whole panel is made invisible before it is returned, so none of
	 * these tabs shows.
	 */
	public JPanel createTabPanel()
	{
		JPanel panel = new JPanel();
		panel.setOpaque(false);
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(4, 0, 6, 0));

		ButtonGroup group = new ButtonGroup();

		TabGroupButton byCategory = new TabGroupButton(1, lang.get("snip.tab.bycategory"));
		panel.add(byCategory);
		byCategory.switchToBlueTheme();

		TabGroupButton byScene = null;
		if (isScene())
		{
			byScene = new TabGroupButton(2, lang.get("snip.tab.byscene"));
			panel.add(byScene);
			byScene.switchToBlueTheme();
		}

		TabGroupButton byActor = null;
		if (isActor())
		{
			byActor = new TabGroupButton(2, lang.get("snip.tab.byactor"));
			panel.add(byActor);
			byActor.switchToBlueTheme();
		}	
		
		TabGroupButton byCode = null;
		if (isCode())
		{
			byCode = new TabGroupButton(2, lang.get("snip.tab.bycode"));
			panel.add(byCode);
			byCode.switchToBlueTheme();
		}

		TabGroupButton all = new TabGroupButton(3, lang.get("snip.tab.all"));
		TabGroupButton popular = new TabGroupButton(2, lang.get("snip.tab.popular"));
		TabGroupButton recent = new TabGroupButton(3, lang.get("snip.tab.recent"));
		
		panel.add(all);
		all.switchToBlueTheme();
		
		//popular and recent are themed and grouped but not added to the panel
		popular.switchToBlueTheme();
		recent.switchToBlueTheme();

		group.add(byCategory);
		if (isScene())
		{
			group.add(byScene);
		}
		if (isActor())
		{
			group.add(byActor);
		}
		if (isCode())
		{
			group.add(byCode);
		}
		group.add(all);
		group.add(popular);
		group.add(recent);

		byCategory.setSelected(true);

		panel.setVisible(false);

		return panel;
	}
	
	/**
	 * The starting sizes are overwritten in both branches. Nano pages use 70x60 cells, others use
	 * 120x90.
	 */
	protected AbstractList<Object> createList(GenQuickListFilterField<Object> field)
	{
		int itemWidth = 120; //default values
		int itemHeight = 90;
		
		if(isNano)
		{
			itemWidth = 70;
			itemHeight = 60;
		}
		else
		{
			itemWidth = 120;
			itemHeight = 90;
		}
		
		return new AbstractList<Object>
			(
					this, isChooser(),
					new SnippetItemRenderer(itemWidth, itemHeight, itemWidth, itemHeight),
					this, field.getGenDisplayListModel(), itemWidth, itemHeight
			);
	}
	
	protected DefaultListModel<Object> getModel()
	{
		return new SnippetListModel(this);
	}
	
	/**
	 * In chooser mode with no resource selected, the selected list entry is a library file path.
	 * Its last three characters are replaced with "txt", for example "Jump.png" becomes
	 * "Jump.txt", and that file's text is shown as the preview.
	 */
	public void somethingSelected()
	{
		try
		{
			if(isChooser && getSelectedValue() == null)
			{
				String path = getList().getSelectedValue().toString();
				
				String s = path.substring(0, path.length() - 3);
				s = s + "txt";		
				
				s = FileUtils.readFileToString(new File(s));				
				preview.setSmallText(s);
			}			
			
			if(preview != null && getSelectedValue() instanceof ISnippet)
			{
				String s = ((ISnippet) getSelectedValue()).getDescription();
				
				// Outside chooser mode, descriptions longer than 54 characters are cut to 53 and
				// given "...". A 60-character description becomes 56 characters.
				if(!isChooser && s.length() > 54)
				{
					s = s.substring(0, 53) + "...";
				}
				
				preview.setSmallText(s);				
			}
			
			super.somethingSelected();
		}
		
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
		}
	}
	
	public void sourceListItemSelected(SourceListItem item)
	{
		// Entries from the pre-shipped library category switch the list to that category's files.
		// All other source-list entries use the base page's handling.
		if(libraryCategory != null && libraryCategory.containsItem(item))
		{
			refreshLibraryFolder(item.getText());			
		}
		
		else
		{
			super.sourceListItemSelected(item);
		}
	}
	
	public void dropImage(BufferedImage img, Element root, boolean openAfterwards)
	{
		log.debug("Dropping into Snippet Page");
		
		// Only drops whose XML root is typed "snippet" are imported. Anything else is logged and
		// ignored.
		if(!root.getAttribute("type").equals("snippet"))
		{
			log.warn("Dropped resource is not a snippet");
			return;
		}
		
		ResourceImporter.importResource(img, root, openAfterwards);			
		SW.get().getApp().getGameCenter().refreshSnippetPages();
	}
	
	protected JPanel createPreviewPanel()
	{
		return preview = new PreviewPanel(this, false, !isChooser, !isChooser);
	}
	
	/**
	 * The result from the create dialog is expected to be an ISnippet or null. A null result means
	 * the dialog was cancelled, so nothing happens.
	 */
	public void create(Object result)
	{
		ISnippet snip = (ISnippet) result;

		if(snip != null)
		{
			//Move the new snippet into the current folder, if any.
			if(getCurrentFolder() != null)
			{
				moveResource(snip, getCurrentFolder());
			}

			SW.get().getApp().getGameCenter().refreshSnippetCounts();
			
			CreateEvent evt = new CreateEvent(snip);
			SW.get().getWorkspace().broadcastEvent(evt);
		
			// Calls the base edit directly, so a new snippet opens in its editor even when this
			// page is a chooser, where the overridden edit would call the chooser's ok() instead.
			super.edit(snip, true);
		}
	}
	
	public void delete()
	{
		// Folders are deleted by the base page, with no prompt here, and the counts, the snippet
		// folders and the library folders are then refreshed.
		if(getSelectedValue() instanceof Folder)
		{
			super.delete();
			SW.get().getApp().getGameCenter().refreshSnippetCounts();
			SW.get().getApp().getGameCenter().refreshSnippetFolders();
			SW.get().getApp().getGameCenter().getLibrary().refreshFolders();
			return;
		}
		
		AbstractResource r = getSelectedValue();
		
		if
		(
			UI.showYesNoPrompt
			(
				lang.get("globals.confirmdelete", new String[] { r.getName() }) , 
				"", 
				lang.get("globals.remove"), 
				lang.get("globals.noremove")
			)
			==
			UI.Choice.YES
		)
		{
			// For resources, removal is signalled only by broadcasting a RemoveEvent after the
			// user confirms.
			RemoveEvent evt = new RemoveEvent(r);
			SW.get().getWorkspace().broadcastEvent(evt);
	
			SW.get().getApp().getGameCenter().refreshSnippetCounts();
			
			preview.setSmallText("");
	
			selectFirst();
		}
	}
	
	public void pickedItem(Object value)
	{
		// In chooser mode, picking a snippet confirms the chooser, while picking a folder still
		// navigates into it through the base page.
		if(isChooser && !(value instanceof Folder))
		{
			edit(value, false);
		}
		
		else
		{
			super.pickedItem(value);
		}
	}
	
	public void edit(Object value, boolean isNew)
	{	
		// Needs mountSnippetChooser to have been called first, otherwise snippetChooser is null
		// here.
		if(isChooser)
		{
			snippetChooser.ok();
		}		
		
		else
		{
			super.edit(value, isNew);
		}
	}
	
	/**
	 * Library folders are read-only views of files on disk. Clearing currentFolder and disabling
	 * the create-folder and up buttons keeps folder actions from applying to them.
	 */
	public void refreshLibraryFolder(String category)
	{
		currentFolder = null;
		createFolder.setEnabled(false);
		
		list.setModel(new SnippetLibraryListModel(this, category));
		
		titlePanel.setName(category);
		titlePanel.refreshBreadcrumb();
		
		up.setEnabled(false);
	}
	
	public String getPageName()
	{
		return lang.get("library.snippets");
	}

	public String getPageNameSingular()
	{
		return lang.get("library.snippet");
	}

	public boolean isActor()
	{
		return type == Type.ACTOR;
	}

	public boolean isScene()
	{
		return type == Type.SCENE;
	}
	
	public boolean isCode()
	{
		return type == Type.CODE;
	}

	public boolean isAll()
	{
		return type == Type.ALL;
	}
	
	public void mountSnippetChooser(SnippetChooser chooser)
	{
		this.snippetChooser = chooser;
	}
	
	/**
	 * Drops the references to the preview and the chooser. Methods that use them must not be
	 * called after this.
	 */
	public void dispose()
	{
		removeAll();
		preview = null;
		snippetChooser = null;
	}
}
