package callera.sw.editors.snippet.vars;

import callera.core.lib.Game;
import callera.core.lib.scene.SceneModel;
import callera.sw.loc.LanguagePack;

/**
 * Chooses one of the game's scenes.
 */
@SuppressWarnings("serial")
public class SceneChooser extends ResourceChooser<SceneModel>
{
	/**
	 * @param selected the scene chosen at first, or null
	 */
	public SceneChooser(SceneModel selected)
	{
		super(LanguagePack.get().get("library.scenes"), Game.getGame().getScenes(), selected);
	}

	@Override
	protected SceneModel[] newArray(int size)
	{
		return new SceneModel[size];
	}

	public SceneModel getChosenScene()
	{
		return getChosen();
	}
}
