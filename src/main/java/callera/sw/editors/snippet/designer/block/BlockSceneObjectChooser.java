/*
 * Offers actor, region and joint values for a block: fixed references such as the behaviour's own
 * actor or the last actor created or collided with, the objects placed in the behaviour's scene,
 * or attributes. The menu entries depend on the value type and on whether the snippet is an actor
 * behaviour. The scene list is built fresh from the loaded game each time it is asked for.
 */
package callera.sw.editors.snippet.designer.block;

import java.util.LinkedHashMap;

import javax.swing.JPopupMenu;

import callera.core.engine.snippet.ISnippet;
import callera.core.lib.Game;
import callera.core.lib.actor.ActorInstance;
import callera.core.lib.joints.CalleraJointDef;
import callera.core.lib.scene.Region;
import callera.core.lib.scene.SceneModel;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.editors.snippet.designer.EditArea;

/**
 * Chooses an actor, region or joint: the actor of the behaviour, the last one created or
 * collided with, one placed in the behaviour's scene, or an attribute holding one.
 */
@SuppressWarnings("serial")
public class BlockSceneObjectChooser extends ObjectChooser
{
	public BlockSceneObjectChooser(Block parent, ISnippet snippet, EditArea editArea, AttributeType type)
	{
		super(parent, snippet, editArea, type);
		finish();
	}

	public void selectThisActor()
	{
		// THIS and LAST_COLLIDED always store the ACTOR type. LAST_CREATED keeps the chooser's own
		// type, so it also stands for the last region or joint.
		choose(AttributeType.ACTOR, THIS, -1);
	}

	public void selectLastCreated()
	{
		choose(type, LAST_CREATED, -1);
	}

	public void selectLastCollided()
	{
		choose(AttributeType.ACTOR, LAST_COLLIDED, -1);
	}

	public boolean choseLastCreated()
	{
		return kind == LAST_CREATED;
	}

	public boolean choseLastCollided()
	{
		return kind == LAST_COLLIDED;
	}

	private boolean inActor()
	{
		return snippet != null && snippet.isActor();
	}

	@Override
	protected String describeOther()
	{
		if(type != AttributeType.ACTOR)
		{
			return lang.get(type == AttributeType.REGION ? "chooser.lastregion" : "chooser.lastjoint");
		}

		// With nothing chosen (NONE), the label is "last created" in a behaviour that is not an
		// actor's, and "self" in an actor's behaviour or when there is no snippet.
		return lang.get(kind == LAST_COLLIDED ? "chooser.lastcollided"
			: kind == LAST_CREATED || kind == NONE && snippet != null && !snippet.isActor() ? "chooser.lastcreated" : "chooser.self");
	}

	@Override
	protected void addChoices(JPopupMenu menu)
	{
		if(type == AttributeType.ACTOR)
		{
			// Self and last collided only make sense inside an actor's behaviour, so they are
			// offered only there.
			if(inActor())
			{
				menu.add(choice(lang.get("chooser.self"), THIS, -1));
				menu.add(choice(lang.get("chooser.lastcollided"), LAST_COLLIDED, -1));
			}

			menu.add(choice(lang.get("chooser.lastcreated"), LAST_CREATED, -1));
		}
		else
		{
			// Regions and joints get a single fixed entry, labelled by describeOther and stored as
			// LAST_CREATED.
			menu.add(choice(describeOther(), LAST_CREATED, -1));
		}

		if(!elements().isEmpty())
		{
			menu.add(elementMenu(lang.get("chooser.inscene")));
		}
	}

	/**
	 * The objects of the type placed in the scene a scene's behaviour belongs to.
	 */
	@Override
	protected LinkedHashMap<Integer, String> elements()
	{
		LinkedHashMap<Integer, String> map = new LinkedHashMap<Integer, String>();
		// The map stays empty unless the snippet belongs to one scene and a game is loaded.
		SceneModel scene = snippet != null && snippet.isSceneSpecific() && Game.getGame() != null
			? Game.getGame().getScene(snippet.getSceneID()) : null;

		if(scene == null)
		{
			return map;
		}

		if(type == AttributeType.ACTOR)
		{
			for(ActorInstance a : scene.getActors())
			{
				map.put(a.getID(), a.getName());
			}
		}
		else if(type == AttributeType.REGION)
		{
			for(Region r : scene.getRegions())
			{
				map.put(r.getID(), r.getName());
			}
		}
		else
		{
			for(CalleraJointDef j : scene.getJoints())
			{
				// Joints are labelled by their ID through a message, since no name is read for
				// them.
				map.put(j.ID, lang.get("chooser.joint", String.valueOf(j.ID)));
			}
		}

		return map;
	}
}
