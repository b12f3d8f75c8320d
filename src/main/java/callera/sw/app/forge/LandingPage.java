package callera.sw.app.forge;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import callera.core.lib.Folder;
import callera.sw.app.center.Page;
import callera.sw.app.lists.AbstractList;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Fonts;
import callera.sw.util.UI;

/**
 * The store's front page for one category, or for the whole store (type null): the featured and
 * the newest resources of that category, and on the front page of the store the categories to
 * browse. Picking a resource opens its page in the store centre.
 */
@SuppressWarnings("serial")
public class LandingPage extends JPanel implements Page
{
	private static final LanguagePack lang = LanguagePack.get();
	private static final int ITEM_SIZE = 100;
	
	private final String type;
	private final List<OnlinePage> sections = new ArrayList<OnlinePage>();
	
	public LandingPage(final ForgeCenter center, String type)
	{
		this.type = type;
		
		setLayout(new BorderLayout());
		setBackground(Theme.EDITOR_BG_COLOR);
		
		if(type == null)
		{
			AbstractList<HomePageListModel.Type> categories = new AbstractList<HomePageListModel.Type>
			(
				this,
				new HomePageItemRenderer(ITEM_SIZE, ITEM_SIZE, ITEM_SIZE, ITEM_SIZE),
				value -> center.pickedItem(value),
				new HomePageListModel(),
				ITEM_SIZE,
				ITEM_SIZE
			);
			
			categories.disableCreateNew();
			categories.setBackground(Theme.EDITOR_BG_COLOR);
			
			JScrollPane scroller = UI.createScrollPane(categories);
			scroller.setPreferredSize(new Dimension(1, 2 * (ITEM_SIZE + 30) + 4));
			add(scroller, BorderLayout.NORTH);
		}
		
		String listing = type == null ? "home" : type;
		
		JPanel lists = new JPanel(new GridLayout(2, 1));
		lists.add(createSection(center, listing, "official", lang.get("forge.sort.official")));
		lists.add(createSection(center, listing, "new", lang.get("forge.sort.newest")));
		add(lists, BorderLayout.CENTER);
	}
	
	private JPanel createSection(final ForgeCenter center, String listing, String sorter, String title)
	{
		final OnlinePage page = new OnlinePage(listing, false, title, true, sorter, false, false, null);
		
		// As on the store's listings, the resource opened is the one selected.
		page.setPickedItemHandler(value -> center.switchToPage(String.format("forge://resource/%s/", ((OnlineResource) page.getSelectedValue()).getID())));
		sections.add(page);
		
		JLabel label = new JLabel(title);
		label.setForeground(Theme.TEXT_COLOR);
		label.setFont(Fonts.getTitleBoldFont());
		label.setBorder(BorderFactory.createEmptyBorder(8, 15, 8, 15));
		
		JPanel section = new JPanel(new BorderLayout());
		section.setBackground(Theme.LIGHT_BG_COLOR);
		section.add(label, BorderLayout.NORTH);
		section.add(page, BorderLayout.CENTER);
		
		return section;
	}
	
	/**
	 * Fetches the lists of resources shown, so that the page is filled when it goes up. Call it
	 * off the event thread.
	 */
	public void preload()
	{
		for(OnlinePage page : sections)
		{
			page.getModel();
		}
	}
	
	/**
	 * The category shown, or null on the store's front page.
	 */
	public String getType()
	{
		return type;
	}
	
	/**
	 * Empty on the store's front page.
	 */
	@Override
	public String getPageName()
	{
		return type == null ? "" : HomePageListModel.phrases.get(HomePageListModel.Type.valueOf(type.toUpperCase(Locale.ENGLISH)));
	}
	
	@Override
	public String getPageNameSingular()
	{
		return getPageName();
	}
	
	@Override
	public boolean isChooser()
	{
		return false;
	}
	
	@Override
	public Folder getCurrentFolder()
	{
		return null;
	}
	
	@Override
	public void create()
	{
		// Nothing is made on the store's pages.
	}
	
	@Override
	public void delete()
	{
		// Resources are deleted from their listings, not from here.
	}
}
