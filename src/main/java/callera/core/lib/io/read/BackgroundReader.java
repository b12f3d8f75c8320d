package callera.core.lib.io.read;

import java.awt.Color;
import java.util.HashMap;

import org.w3c.dom.Element;

import callera.core.api.Reference;
import callera.core.lib.Resource;
import callera.core.lib.background.ColorBackground;
import callera.core.lib.background.GradientBackground;
import callera.core.lib.io.AbstractReader;

/**
 * Reads a scene's colour backgrounds: "color-bg" with red, green and blue, and "grad-bg" with
 * r1, g1, b1 at the top and r2, g2, b2 at the bottom. A colour with a missing or negative channel
 * is the empty background; a missing gradient channel is 0. Image backgrounds are read by
 * callera.sw.io.read.BackgroundReader.
 */
public final class BackgroundReader extends AbstractReader
{
	@Override
	public boolean accepts(String type)
	{
		return type.equals("color-bg") || type.equals("grad-bg");
	}

	@Override
	public Resource read(Reference r, String type, String name, Element e, HashMap<Integer, Integer> map)
	{
		if(type.equals("grad-bg"))
		{
			return new GradientBackground(
				new Color(readInt(e, "r1", 0), readInt(e, "g1", 0), readInt(e, "b1", 0)),
				new Color(readInt(e, "r2", 0), readInt(e, "g2", 0), readInt(e, "b2", 0)));
		}
		int red = readInt(e, "red", -1);
		int green = readInt(e, "green", -1);
		int blue = readInt(e, "blue", -1);
		if(red < 0 || green < 0 || blue < 0)
		{
			return new ColorBackground(Color.WHITE, true);
		}
		return new ColorBackground(new Color(red, green, blue), false);
	}
}
