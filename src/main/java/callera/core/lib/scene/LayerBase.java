package callera.core.lib.scene;

import java.awt.Rectangle;
import java.util.Comparator;

import callera.sw.editors.scene.Designer;
import callera.sw.util.gfx.BlendMode;

/**
 * What every scene layer has: an ID, a name, a place in the z-order, how it is drawn and how
 * fast it scrolls. A lower z-order lies in front.
 */
public abstract class LayerBase
{
	/**
	 * Lowest z-order first, so front to back.
	 */
	public static final Comparator<LayerBase> orderComparator = new Comparator<LayerBase>()
	{
		@Override
		public int compare(LayerBase a, LayerBase b)
		{
			return Integer.compare(a.zOrder, b.zOrder);
		}
	};

	private final int ID;
	private String name;
	private int zOrder;
	private int opacity;
	private BlendMode blendMode;
	private float scrollFactorX;
	private float scrollFactorY;
	private boolean visible;
	private boolean locked;

	private int xOffset;
	private int yOffset;

	/**
	 * The editor canvas the layer is shown on, set by prepareForEditing.
	 */
	protected Designer canvas;

	protected LayerBase(int ID, String name, int zOrder, int opacity, BlendMode blendMode, float scrollFactorX,
			float scrollFactorY, boolean visible, boolean locked)
	{
		this.ID = ID;
		this.name = name;
		this.zOrder = zOrder;
		this.opacity = opacity;
		this.blendMode = blendMode;
		this.scrollFactorX = scrollFactorX;
		this.scrollFactorY = scrollFactorY;
		this.visible = visible;
		this.locked = locked;
	}

	public void prepareForEditing(Designer canvas)
	{
		this.canvas = canvas;
	}

	/**
	 * Moves the layer against the camera by what its scroll factors leave over: a factor of 1
	 * keeps it in place, 0.5 lets it trail at half speed.
	 */
	public void updateCamera(Rectangle camera)
	{
		xOffset = (int) (camera.x * (1 - getScrollFactorX()));
		yOffset = (int) (camera.y * (1 - getScrollFactorY()));
	}

	public int getXOffset()
	{
		return xOffset;
	}

	public int getYOffset()
	{
		return yOffset;
	}

	public int getID()
	{
		return ID;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getZOrder()
	{
		return zOrder;
	}

	public void setZOrder(int zOrder)
	{
		this.zOrder = zOrder;
	}

	public int getOpacity()
	{
		return opacity;
	}

	public void setOpacity(int opacity)
	{
		this.opacity = opacity;
	}

	public BlendMode getBlendMode()
	{
		return blendMode;
	}

	public void setBlendMode(BlendMode blendMode)
	{
		this.blendMode = blendMode;
	}

	public float getScrollFactorX()
	{
		return scrollFactorX;
	}

	public float getScrollFactorY()
	{
		return scrollFactorY;
	}

	protected void setScrollFactors(float scrollFactorX, float scrollFactorY)
	{
		this.scrollFactorX = scrollFactorX;
		this.scrollFactorY = scrollFactorY;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public boolean isLocked()
	{
		return locked;
	}

	public void setLocked(boolean locked)
	{
		this.locked = locked;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
