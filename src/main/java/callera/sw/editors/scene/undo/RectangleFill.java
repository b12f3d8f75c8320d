package callera.sw.editors.scene.undo;

import callera.sw.editors.scene.Designer;

/**
 * The cells one rectangle changed, each a single-cell tile placement; the canvas is repainted
 * once after the whole rectangle is undone or redone.
 */
public final class RectangleFill extends TileFill
{
	public RectangleFill(Designer parent)
	{
		super(parent, "tools.rectangle");
	}
}
