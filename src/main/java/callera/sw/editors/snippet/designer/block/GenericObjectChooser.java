/*
 * Offers one of the loaded game's actor types, fonts, sounds, scenes, actor groups or controls as
 * a block value. The menu is built by elements, which picks the game collection by value type and
 * maps each item's ID to its name. When no game is loaded, the list is empty.
 */
package callera.sw.editors.snippet.designer.block;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

import javax.swing.JPopupMenu;

import callera.core.engine.actor.ActorGroup;
import callera.core.engine.actor.IActorType;
import callera.core.engine.input.IControl;
import callera.core.engine.snippet.ISnippet;
import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.core.lib.scene.SceneModel;
import callera.sw.data.EditableFont;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.editors.snippet.designer.EditArea;

/**
 * Chooses one of the game's actor types, groups, controls, sounds, scenes or fonts, or an
 * attribute holding one.
 */
@SuppressWarnings("serial")
public class GenericObjectChooser extends ObjectChooser
{
	/**
	 * Only the first title is read: it labels the list of game objects.
	 */
	private final String[] choices;

	/**
	 * @param choices the titles of the list of the game's objects and of the attributes
	 */
	public GenericObjectChooser(Block parent, ISnippet snippet, EditArea editArea, AttributeType type, String[] choices)
	{
		super(parent, snippet, editArea, type);
		this.choices = choices;
		finish();
	}

	@Override
	protected String describeOther()
	{
		// Without titles, the label is empty.
		return choices == null ? "" : choices[0];
	}

	@Override
	protected void addChoices(JPopupMenu menu)
	{
		menu.add(elementMenu(choices[0]));
	}

	@Override
	protected LinkedHashMap<Integer, String> elements()
	{
		LinkedHashMap<Integer, String> map = new LinkedHashMap<Integer, String>();
		Game game = Game.getGame();

		if(game == null)
		{
			return map;
		}

		// Any type other than these six gives an empty list, so the submenu has no entries.
		Collection<?> items = type == AttributeType.ACTORTYPE ? game.getResourcesOfType(IActorType.class)
			: type == AttributeType.FONT ? game.getResourcesOfType(EditableFont.class)
			: type == AttributeType.SOUND ? game.getAllSounds()
			: type == AttributeType.SCENE ? game.getScenes()
			: type == AttributeType.ACTORGROUP ? game.getActorGroups().values()
			: type == AttributeType.CONTROL ? game.getNewController().values() : new ArrayList<Object>();

		for(Object o : items)
		{
			// Items that match none of these four kinds are skipped. A repeated ID keeps its first
			// position in the map and takes the later name.
			if(o instanceof Resource)
			{
				map.put(((Resource) o).getID(), ((Resource) o).getName());
			}
			else if(o instanceof SceneModel)
			{
				map.put(((SceneModel) o).getID(), ((SceneModel) o).getName());
			}
			else if(o instanceof ActorGroup)
			{
				map.put(((ActorGroup) o).getID(), ((ActorGroup) o).getName());
			}
			else if(o instanceof IControl)
			{
				map.put(((IControl) o).getID(), ((IControl) o).getName());
			}
		}

		return map;
	}
}
