/*
 * Keeps the chosen scene and shows it on the image label with a fixed scene icon and the scene's
 * name; choosing opens a SceneChooser on the current scene.
 */
package callera.sw.editors.behavior;

import javax.swing.JLabel;

import callera.core.lib.scene.SceneModel;
import callera.sw.editors.snippet.vars.SceneChooser;
import callera.sw.util.Loader;

/**
 * Chooses a scene for a behaviour attribute.
 */
@SuppressWarnings("serial")
public class SceneAction extends MyAbstractAction
{
	private SceneModel model;

	public SceneAction(JLabel imageLabel, int width, int height, int padding, boolean compact)
	{
		super(lang.get("scene.choose"), imageLabel, width, height, padding, compact);
	}

	public SceneModel getChosenScene()
	{
		return model;
	}

	/**
	 * Shows the scene; anything else chooses none.
	 */
	public void refresh(Object value)
	{
		model = value instanceof SceneModel ? (SceneModel) value : null;
		// With no scene, both picture and name are null, so show() puts up the warning icon and
		// the action's own name.
		show(model == null ? null : Loader.loadIcon("res/libraries/scene.png").getImage(), model == null ? null : model.getName());
	}

	@Override
	protected void choose()
	{
		SceneChooser chooser = new SceneChooser(model);

		if(chooser.getChosenScene() != null)
		{
			refresh(chooser.getChosenScene());
		}

		chooser.dispose();
	}
}
