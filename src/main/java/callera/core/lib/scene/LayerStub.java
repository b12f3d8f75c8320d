package callera.core.lib.scene;

import java.awt.Color;

import callera.sw.util.gfx.BlendMode;

/**
 * A tile layer as read from a scene header, before the editor makes it a full layer. The handle
 * colour marks the layer in the editor.
 */
public class LayerStub extends LayerBase
{
	private final Color handleColor;

	public LayerStub(int ID, String name, int zOrder, int opacity, BlendMode blendMode, float scrollFactorX,
			float scrollFactorY, boolean visible, boolean locked, Color handleColor)
	{
		super(ID, name, zOrder, opacity, blendMode, scrollFactorX, scrollFactorY, visible, locked);
		this.handleColor = handleColor;
	}

	public Color getHandleColor()
	{
		return handleColor;
	}
}
