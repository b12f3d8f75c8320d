/*
 * Holds a flat background colour as a resource with the null reference and an empty name and
 * description. The empty flag travels beside the colour, so copy and setTo always carry both
 * together.
 */
package callera.core.lib.background;

import java.awt.Color;

import callera.core.api.Reference;
import callera.core.lib.AbstractResource;
import callera.core.lib.Resource;

/**
 * A scene's flat background colour. An empty one stands for "no colour set" and is written with
 * -1 channels.
 */
public final class ColorBackground extends Resource implements Background
{
	private Color color;
	private boolean empty;

	public ColorBackground(Color color, boolean empty)
	{
		super("", "", Reference.getNullReference());
		this.color = color;
		this.empty = empty;
	}

	/**
	 * The channel getters read the held colour even when the background is empty, so callers tell
	 * the two cases apart only through isEmpty.
	 */
	public int getRed()
	{
		return color.getRed();
	}

	public int getGreen()
	{
		return color.getGreen();
	}

	public int getBlue()
	{
		return color.getBlue();
	}

	public boolean isEmpty()
	{
		return empty;
	}

	public Color toColor()
	{
		return color;
	}

	@Override
	public ColorBackground copy()
	{
		// The copy shares the same immutable Color instance.
		return new ColorBackground(color, empty);
	}

	@Override
	public void setTo(AbstractResource r)
	{
		ColorBackground b = (ColorBackground) r;
		color = b.color;
		empty = b.empty;
	}
}
