package callera.sw.editors.scene.undo;

import callera.sw.editors.scene.Designer;

/**
 * The cells one fill changed, each a single-cell tile placement; the canvas is repainted
 * once after the whole fill is undone or redone.
 */
public final class FloodFill extends TileFill
{
	public FloodFill(Designer parent)
	{
		super(parent, "tools.fill");
	}
}
