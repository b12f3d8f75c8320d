package callera.sw.app.welcome;

import com.explodingpixels.macwidgets.SourceList;
import com.explodingpixels.macwidgets.SourceListCategory;
import com.explodingpixels.macwidgets.SourceListDarkColorScheme;
import com.explodingpixels.macwidgets.SourceListItem;
import com.explodingpixels.macwidgets.SourceListModel;
import com.explodingpixels.macwidgets.SourceListSelectionListener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import callera.sw.app.lists.game.GameListModel;
import callera.sw.app.lists.game.KitListModel;
import callera.sw.app.modes.AppCapabilities;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.UI;

/**
 * The welcome centre's sidebar: the workspace's games and kits, with their counts, and, when the
 * online store is on, its games, kits and extensions. Selecting an item shows its page.
 */
@SuppressWarnings("serial")
public final class MasterLibrary extends JPanel implements SourceListSelectionListener
{
	private static final LanguagePack lang = LanguagePack.get();
	private static final int LIBRARY_WIDTH = 210;
	
	private final WelcomeCenter center;
	private final SourceListItem gamesItem;
	private final SourceListItem kitsItem;
	private final SourceListItem onlineGamesItem;
	private final SourceListItem onlineKitsItem;
	private final SourceListItem extensionsItem;
	
	public MasterLibrary(WelcomeCenter center)
	{
		this.center = center;
		
		SourceListModel model = new SourceListModel();
		SourceListCategory local = new SourceListCategory(title("welcome.tabtitle"));
		model.addCategory(local);
		model.addItemToCategory(gamesItem = UI.createItem("game", lang.get("welcome.title1")), local);
		model.addItemToCategory(kitsItem = UI.createItem("box", lang.get("welcome.title2")), local);
		
		onlineGamesItem = UI.createItem("game", lang.get("library.games.online"));
		onlineKitsItem = UI.createItem("box", lang.get("library.kits.online"));
		extensionsItem = UI.createItem("library", lang.get("library.addons"));
		
		if(AppCapabilities.get().forgeEnabled())
		{
			SourceListCategory online = new SourceListCategory(title("forgecenter.title"));
			model.addCategory(online);
			model.addItemToCategory(onlineGamesItem, online);
			model.addItemToCategory(onlineKitsItem, online);
			model.addItemToCategory(extensionsItem, online);
		}
		
		SourceList sourceList = new SourceList(model);
		sourceList.useIAppStyleScrollBars();
		sourceList.setColorScheme(new SourceListDarkColorScheme());
		
		// The centre shows its games itself while it is still being built, so the listener
		// comes after this first selection.
		sourceList.setSelectedItem(gamesItem);
		sourceList.addSourceListSelectionListener(this);
		
		setLayout(new BorderLayout());
		add(sourceList.getComponent(), BorderLayout.CENTER);
		setOpaque(false);
		setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Theme.BORDER_COLOR));
		setPreferredSize(new Dimension(LIBRARY_WIDTH, 1));
		
		refreshGameCount();
	}
	
	/**
	 * Category titles are in capitals in English, as in the game center's library.
	 */
	private static String title(String key)
	{
		return lang.usingEnglish() ? lang.get(key).toUpperCase(Locale.ENGLISH) : lang.get(key);
	}
	
	/**
	 * Counts the games and the kits (which are games too) afresh.
	 */
	public void refreshGameCount()
	{
		gamesItem.setCounterValue(new GameListModel(false).getSize());
		kitsItem.setCounterValue(new KitListModel(true, true).getSize());
	}
	
	@Override
	public void sourceListItemSelected(SourceListItem item)
	{
		if(item == gamesItem)
		{
			center.switchToGames();
		}
		
		else if(item == kitsItem)
		{
			center.switchToKits();
		}
		
		else if(item == onlineGamesItem)
		{
			center.switchToOnlineGames(false);
		}
		
		else if(item == onlineKitsItem)
		{
			center.switchToOnlineKits(false);
		}
		
		else if(item == extensionsItem)
		{
			center.switchToOnlineExtensions(false);
		}
	}
}
