package callera.sw.editors.scene.undo;

import javax.swing.undo.CompoundEdit;

import callera.sw.editors.scene.Designer;
import callera.sw.loc.LanguagePack;

/**
 * The cells one fill tool changed, each a single-cell tile placement; the canvas is repainted
 * once after the whole fill is undone or redone.
 */
abstract class TileFill extends CompoundEdit
{
	private static final LanguagePack lang = LanguagePack.get();

	private final Designer parent;
	private final String nameKey;

	TileFill(Designer parent, String nameKey)
	{
		this.parent = parent;
		this.nameKey = nameKey;
	}

	@Override
	public void undo()
	{
		super.undo();
		parent.repaint();
	}

	@Override
	public void redo()
	{
		super.redo();
		parent.repaint();
	}

	@Override
	public String getPresentationName()
	{
		return lang.get(nameKey);
	}
}
