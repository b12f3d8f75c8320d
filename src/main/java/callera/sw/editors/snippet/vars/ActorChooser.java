package callera.sw.editors.snippet.vars;

import callera.core.engine.actor.IActorType;
import callera.core.lib.Game;
import callera.sw.loc.LanguagePack;

/**
 * Chooses one of the game's actor types.
 */
@SuppressWarnings("serial")
public class ActorChooser extends ResourceChooser<IActorType>
{
	/**
	 * @param selected the type chosen at first, or null
	 */
	public ActorChooser(IActorType selected)
	{
		super(LanguagePack.get().get("library.actortypes"), Game.getGame().getResourcesOfType(IActorType.class), selected);
	}

	@Override
	protected IActorType[] newArray(int size)
	{
		return new IActorType[size];
	}

	public IActorType getChosenActor()
	{
		return getChosen();
	}
}
