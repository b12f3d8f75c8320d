/*
 * Holds the animation chosen from one actor type's sprite and shows it on a label. refresh looks
 * the name up among the sprite's animations, and the action opens an AnimationChooser on that
 * sprite, then refreshes with the chosen name. Unlike the MyAbstractAction buttons, it keeps its
 * own label, size and warning icons.
 */
package callera.sw.editors.behavior;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

import callera.core.engine.actor.IActorType;
import callera.sw.app.TaskManager;
import callera.sw.data.EditableAnimation;
import callera.sw.data.EditableSprite;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Loader;
import callera.sw.util.gfx.ImageUtil;

/**
 * Chooses one of an actor type's animations for a behaviour attribute, showing its first frame.
 */
@SuppressWarnings("serial")
public class AnimationAction extends AbstractAction
{
	private static final LanguagePack lang = LanguagePack.get();

	private JLabel imageLabel;
	private final IActorType type;
	private final boolean compact;
	/**
	 * Default preview box in pixels, changed by setImageSize; the first frame is downsized to fit
	 * it.
	 */
	private int width = 90;
	private int height = 60;
	private EditableAnimation chosen;

	public AnimationAction(JLabel imageLabel, IActorType type, boolean compact)
	{
		super(lang.get("anim.choose"));
		this.imageLabel = imageLabel;
		this.type = type;
		this.compact = compact;
	}

	public void setImageLabel(JLabel imageLabel)
	{
		this.imageLabel = imageLabel;
	}

	public void setImageSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	public EditableAnimation getChosenAnimation()
	{
		return chosen;
	}

	private EditableSprite sprite()
	{
		return type == null ? null : type.getSprite();
	}

	/**
	 * Shows the type's animation of the name; none when it has no such animation.
	 */
	public void refresh(String name)
	{
		chosen = null;

		if(sprite() != null && name != null)
		{
			for(EditableAnimation a : sprite().getAnimations())
			{
				// With several animations of one name, the last one wins, since the loop does not
				// stop at a match.
				if(a.getName().equals(name))
				{
					chosen = a;
				}
			}
		}

		if(imageLabel != null)
		{
			// The warning icon shows both when no animation matches and when the match has no
			// first frame; compact picks the small one.
			imageLabel.setIcon(chosen == null || chosen.getImage(0) == null
				? (compact ? Loader.getSmallWarningIcon() : Loader.getWarningIcon())
				: new ImageIcon(ImageUtil.downsize(chosen.getImage(0), width, height)));
			imageLabel.setText(chosen == null ? (String) getValue(NAME) : chosen.getName());
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if(sprite() == null)
		{
			return;
		}

		TaskManager.preShowDialog();
		AnimationChooser chooser = new AnimationChooser(chosen, sprite());

		if(chooser.getChosenAnimation() != null)
		{
			refresh(chooser.getChosenAnimation().getName());
		}

		chooser.dispose();
		TaskManager.postShowDialog();
	}
}
