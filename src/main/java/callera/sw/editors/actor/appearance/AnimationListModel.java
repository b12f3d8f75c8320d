package callera.sw.editors.actor.appearance;

import javax.swing.DefaultListModel;

import callera.sw.data.EditableAnimation;
import callera.sw.data.EditableSprite;
import callera.sw.editors.actor.collision.CollisionPage;
import callera.sw.editors.actor.collision.ShapePane;

/**
 * The sprite's animations, shared by the Appearance and Collision pages' lists. Each animation in
 * the model has an AnimationPane in the appearance page's editors and a ShapePane in the collision
 * page's; adding and removing an animation here makes and disposes both.
 */
@SuppressWarnings("serial")
public final class AnimationListModel extends DefaultListModel<EditableAnimation>
{
	private EditableSprite sprite;
	private AppearancePage appearance;
	private CollisionPage collision;

	public AnimationListModel(EditableSprite sprite)
	{
		this.sprite = sprite;
	}

	/**
	 * Fills the model with the sprite's animations, once both pages exist.
	 */
	public void init(AppearancePage appearance, CollisionPage collision)
	{
		this.appearance = appearance;
		this.collision = collision;

		for(EditableAnimation a : sprite.getAnimations())
		{
			added(a);
		}
	}

	/**
	 * The editors are made first, since adding the element can select it and show its editor.
	 */
	public void added(EditableAnimation a)
	{
		appearance.getEditors().put(a, new AnimationPane(appearance, collision, a, sprite));

		ShapePane shapes = new ShapePane(collision, a);
		shapes.getPreviewPanel().setAnimationName(a.getName());
		collision.getEditors().put(a, shapes);

		addElement(a);
	}

	public void removed(EditableAnimation a)
	{
		removeElement(a);

		AnimationPane pane = appearance.getEditors().remove(a);
		ShapePane shapes = collision.getEditors().remove(a);

		if(pane != null)
		{
			pane.dispose();
		}

		if(shapes != null)
		{
			shapes.dispose();
		}
	}

	public void dispose()
	{
		clear();
		sprite = null;
		appearance = null;
		collision = null;
	}
}
