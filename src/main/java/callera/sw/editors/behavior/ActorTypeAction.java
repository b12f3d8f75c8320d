/*
 * Keeps the chosen actor type and shows it on the image label through show(). The picture is the
 * first frame of the type's default animation, or the warning icon when the type has no sprite or
 * no such animation.
 */
package callera.sw.editors.behavior;

import javax.swing.JLabel;

import callera.core.engine.actor.IActorType;
import callera.sw.data.EditableAnimation;
import callera.sw.data.EditableSprite;
import callera.sw.editors.snippet.vars.ActorChooser;

/**
 * Chooses an actor type for a behaviour attribute, showing the type's default animation.
 */
@SuppressWarnings("serial")
public class ActorTypeAction extends MyAbstractAction
{
	private IActorType model;

	public ActorTypeAction(JLabel imageLabel, int width, int height, int padding, boolean compact)
	{
		super(lang.get("actor.choose.type"), imageLabel, width, height, padding, compact);
	}

	public IActorType getModel()
	{
		return model;
	}

	/**
	 * Shows the actor type; anything else chooses none.
	 */
	public void refresh(Object value)
	{
		model = value instanceof IActorType ? (IActorType) value : null;

		if(model == null)
		{
			show(null, null);
			return;
		}

		EditableSprite s = model.getSprite();
		EditableAnimation anim = s == null ? null : s.getAnimation(s.getDefaultAnimation());
		show(anim == null ? null : anim.getImage(0), model.getName());
	}

	@Override
	protected void choose()
	{
		// The chooser opens on the current type; when nothing is chosen, the current type stays.
		ActorChooser chooser = new ActorChooser(model);

		if(chooser.getChosenActor() != null)
		{
			refresh(chooser.getChosenActor());
		}

		chooser.dispose();
	}

	public void dispose()
	{
		model = null;
		// With the label gone, show() returns at once, so a later refresh only sets the model.
		imageLabel = null;
	}
}
