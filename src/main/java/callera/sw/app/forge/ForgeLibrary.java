/*
 * Builds the sidebar's list model once, in the constructor, recording for each item the value to
 * pass on when it is clicked. Items in the browse category carry a HomePageListModel.Type, while
 * those in the user's category carry a String. Only a single left click on an item is forwarded to
 * the store centre.
 */
package callera.sw.app.forge;

import com.explodingpixels.macwidgets.SourceList;
import com.explodingpixels.macwidgets.SourceListCategory;
import com.explodingpixels.macwidgets.SourceListClickListener;
import com.explodingpixels.macwidgets.SourceListDarkColorScheme;
import com.explodingpixels.macwidgets.SourceListItem;
import com.explodingpixels.macwidgets.SourceListModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Loader;
import callera.sw.util.gfx.ImageUtil;

/**
 * The store centre's sidebar: the categories to browse, and the user's own resources by kind and
 * those with new comments. Clicking an item hands its name to ForgeCenter.pickedItem: a category
 * (HomePageListModel.Type), "self", "self.<kind>" or "unread.my".
 */
@SuppressWarnings("serial")
public final class ForgeLibrary extends JPanel implements SourceListClickListener
{
	private static final LanguagePack lang = LanguagePack.get();
	private static final int LIBRARY_WIDTH = 210;
	private static final int ICON_SIZE = 16;
	
	private final ForgeCenter center;
	/**
	 * Filled only by addItem; an item without an entry would forward null.
	 */
	private final Map<SourceListItem, Object> values = new HashMap<SourceListItem, Object>();
	
	public ForgeLibrary(ForgeCenter center)
	{
		this.center = center;
		
		SourceListModel model = new SourceListModel();
		SourceListCategory browse = new SourceListCategory(lang.get("forge.library.browse"));
		SourceListCategory mine = new SourceListCategory(lang.get("share.library.mine"));
		model.addCategory(browse);
		model.addCategory(mine);
		
		for(HomePageListModel.Type t : HomePageListModel.Type.values())
		{
			// Every Type is listed here, HOME included, each carrying the Type itself as its
			// value.
			addItem(model, browse, HomePageListModel.phrases.get(t), t.icon, t);
		}
		
		// The "all" item reuses the HOME picture and stands for every kind of the user's own
		// resources.
		addItem(model, mine, lang.get("forge.library.all"), HomePageListModel.Type.HOME.icon, "self");
		
		for(HomePageListModel.Type t : HomePageListModel.Type.values())
		{
			// HOME is skipped since "self" already covers every kind; ACTOR, for example, yields
			// "self.actor", and Locale.ENGLISH keeps the lower-casing from depending on the
			// default locale.
			if(t != HomePageListModel.Type.HOME)
			{
				addItem(model, mine, HomePageListModel.phrases.get(t), t.icon, "self." + t.toString().toLowerCase(Locale.ENGLISH));
			}
		}
		
		addItem(model, mine, lang.get("share.library.comment"), "res/common/comment.png", "unread.my");
		
		SourceList sourceList = new SourceList(model);
		sourceList.setColorScheme(new SourceListDarkColorScheme());
		sourceList.useIAppStyleScrollBars();
		sourceList.addSourceListClickListener(this);
		
		setLayout(new BorderLayout());
		add(sourceList.getComponent(), BorderLayout.CENTER);
		setOpaque(false);
		setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Theme.BORDER_COLOR));
		// Fixes the sidebar's width at 210 pixels; the height of 1 leaves the height to the
		// container's layout.
		setPreferredSize(new Dimension(LIBRARY_WIDTH, 1));
	}
	
	private void addItem(SourceListModel model, SourceListCategory category, String text, String icon, Object value)
	{
		// Each icon is loaded from its resource path and shrunk to ICON_SIZE before it goes into
		// the list.
		SourceListItem item = new SourceListItem(text, new ImageIcon(ImageUtil.downsize(Loader.loadIcon(icon).getImage(), ICON_SIZE)));
		model.addItemToCategory(item, category);
		values.put(item, value);
	}
	
	@Override
	public void sourceListItemClicked(SourceListItem item, Button button, int clickCount)
	{
		// Right clicks and double clicks are ignored; the second click of a double click comes
		// with clickCount 2, so it doesn't forward the value again.
		if(button == Button.LEFT && clickCount == 1)
		{
			center.pickedItem(values.get(item));
		}
	}
	
	@Override
	public void sourceListCategoryClicked(SourceListCategory category, Button button, int clickCount)
	{
	}
}
