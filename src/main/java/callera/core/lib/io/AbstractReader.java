package callera.core.lib.io;

import java.awt.Color;
import java.util.HashMap;

import org.w3c.dom.Element;

import callera.core.api.Reference;
import callera.core.lib.Resource;

/**
 * Reads one kind of resource element. IOHelper hands each element to the first registered reader
 * that accepts its tag. The static helpers read attributes: those without a default throw
 * NumberFormatException on a missing or malformed number, those with one return it instead.
 */
public abstract class AbstractReader
{
	public abstract boolean accepts(String type);

	/**
	 * map holds old to new IDs of snippets remapped on import; it may be empty.
	 */
	public abstract Resource read(Reference r, String type, String name, Element e, HashMap<Integer, Integer> map);

	public static int readInt(Element e, String name)
	{
		return Integer.parseInt(e.getAttribute(name).trim());
	}

	public static int readInt(Element e, String name, int def)
	{
		try
		{
			return readInt(e, name);
		}
		catch(NumberFormatException ex)
		{
			return def;
		}
	}

	public static float readFloat(Element e, String name, float def)
	{
		try
		{
			return Float.parseFloat(e.getAttribute(name).trim());
		}
		catch(NumberFormatException ex)
		{
			return def;
		}
	}

	public static double readDouble(Element e, String name)
	{
		return Double.parseDouble(e.getAttribute(name).trim());
	}

	/**
	 * False unless the attribute is "true", ignoring case.
	 */
	public static boolean readBool(Element e, String name)
	{
		return Boolean.parseBoolean(e.getAttribute(name));
	}

	/**
	 * "" when the attribute is missing.
	 */
	public static String readString(Element e, String name)
	{
		return e.getAttribute(name);
	}

	public static String readString(Element e, String name, String def)
	{
		return e.hasAttribute(name) ? e.getAttribute(name) : def;
	}

	/**
	 * A comma-separated list such as "100,100,200"; empty or missing gives an empty array.
	 */
	public static int[] readIntArray(Element e, String name)
	{
		String s = e.getAttribute(name).trim();
		if(s.isEmpty())
		{
			return new int[0];
		}
		String[] parts = s.split(",");
		int[] values = new int[parts.length];
		for(int i = 0; i < parts.length; i++)
		{
			values[i] = Integer.parseInt(parts[i].trim());
		}
		return values;
	}

	/**
	 * An opaque colour from an RGB integer such as Color.getRGB() gives.
	 */
	public static Color readIntColor(Element e, String name, Color def)
	{
		try
		{
			return new Color(readInt(e, name));
		}
		catch(NumberFormatException ex)
		{
			return def;
		}
	}
}
