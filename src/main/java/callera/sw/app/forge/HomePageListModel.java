package callera.sw.app.forge;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import callera.sw.app.lists.AbstractListModel;
import callera.sw.loc.LanguagePack;

/**
 * The store's categories, to browse by. Each Type's lower-case name is the store's name for that
 * kind of resource ("actor", "game"...); HOME stands for every kind at once.
 */
@SuppressWarnings("serial")
public class HomePageListModel extends AbstractListModel<HomePageListModel.Type>
{
	public enum Type
	{
		HOME("res/libraries/library.png"),
		GAME("res/libraries/game.png"),
		KIT("res/libraries/box.png"),
		ACTOR("res/libraries/actor.png"),
		BACKGROUND("res/libraries/background.png"),
		FONT("res/libraries/font.png"),
		SOUND("res/libraries/sound.png"),
		TILESET("res/libraries/tileset.png"),
		SNIPPET("res/libraries/snippet.png"),
		PACK("res/libraries/pack.png"),
		ADDON("res/ext/default.png"),
		GUIDE("res/common/question.png");
		
		/**
		 * The picture shown for the category.
		 */
		public final String icon;
		
		private Type(String icon)
		{
			this.icon = icon;
		}
	}
	
	/**
	 * The display name of each category, such as "Actors".
	 */
	public static final Map<Type, String> phrases = new EnumMap<Type, String>(Type.class);
	
	static
	{
		for(Type t : Type.values())
		{
			phrases.put(t, LanguagePack.get().get("forge.type." + t.toString().toLowerCase(Locale.ENGLISH)));
		}
	}
	
	public HomePageListModel()
	{
		super(true);
	}
	
	/**
	 * Lists every category but HOME.
	 */
	@Override
	public void refresh()
	{
		removeAllElements();
		
		for(Type t : Type.values())
		{
			if(t != Type.HOME)
			{
				addElement(t);
			}
		}
	}
}
