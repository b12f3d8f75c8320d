package callera.sw.editors.behavior;

import javax.swing.JComponent;

import callera.sw.SW;
import callera.sw.data.EditableAnimation;
import callera.sw.data.EditableSprite;
import callera.sw.editors.snippet.OkCancelDialog;
import callera.sw.loc.LanguagePack;
import callera.sw.util.UI;

/**
 * Chooses one of a sprite's animations, shown as soon as it is made. A double click chooses too.
 */
@SuppressWarnings("serial")
public class AnimationChooser extends OkCancelDialog
{
	private final AnimationList list;

	public AnimationChooser(EditableAnimation chosen, EditableSprite sprite)
	{
		super(SW.get(), LanguagePack.get().get("anim.choose"), 420, 360, false);
		list = new AnimationList(this, chosen, sprite);
		open();
	}

	@Override
	public JComponent createContentPanel()
	{
		return UI.createScrollPane(list);
	}

	@Override
	protected boolean ok()
	{
		return true;
	}

	/**
	 * The chosen animation, or null when cancelled.
	 */
	public EditableAnimation getChosenAnimation()
	{
		return getResult() == 0 ? list.getSelectedValue() : null;
	}
}
