/*
 * Holds a two-colour gradient as a resource with the null reference and an empty name. Getters
 * ending in 1 read the top colour's channels and those ending in 2 read the bottom colour's, and
 * copy and setTo move both colours together.
 */
package callera.core.lib.background;

import java.awt.Color;

import callera.core.api.Reference;
import callera.core.lib.AbstractResource;
import callera.core.lib.Resource;

/**
 * A scene background fading from a top colour to a bottom colour.
 */
public final class GradientBackground extends Resource implements Background
{
	private Color top;
	private Color bottom;

	public GradientBackground(Color top, Color bottom)
	{
		super("", "", Reference.getNullReference());
		this.top = top;
		this.bottom = bottom;
	}

	public int getR1()
	{
		return top.getRed();
	}

	public int getG1()
	{
		return top.getGreen();
	}

	public int getB1()
	{
		return top.getBlue();
	}

	public int getR2()
	{
		return bottom.getRed();
	}

	public int getG2()
	{
		return bottom.getGreen();
	}

	public int getB2()
	{
		return bottom.getBlue();
	}

	@Override
	public GradientBackground copy()
	{
		return new GradientBackground(top, bottom);
	}

	@Override
	public void setTo(AbstractResource r)
	{
		// Throws ClassCastException unless r is a GradientBackground; this object's name and
		// reference stay unchanged.
		GradientBackground b = (GradientBackground) r;
		top = b.top;
		bottom = b.bottom;
	}
}
