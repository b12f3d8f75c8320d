// Stand-in for the vendored pulpcore asset-tools properties: a font's .fnt settings, with typed getters.
package callera.thirdparty.pulpcore.assettools;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Properties read as UTF-8, with getters that fall back to a default when a value is missing or
 * cannot be read.
 */
public class CoreProperties extends Properties
{
	@Override
	public synchronized void load(InputStream in) throws IOException
	{
		load(new InputStreamReader(in, StandardCharsets.UTF_8));
	}

	/**
	 * A comma-separated value as its trimmed items; the default is split the same way.
	 */
	public String[] getListProperty(String key, String defaultValue)
	{
		String[] items = getProperty(key, defaultValue).split(",");
		for(int i = 0; i < items.length; i++)
		{
			items[i] = items[i].trim();
		}
		return items;
	}

	public float getFloatProperty(String key, float defaultValue)
	{
		try
		{
			return Float.parseFloat(getProperty(key, "").trim());
		}
		catch(NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public int getIntProperty(String key, int defaultValue)
	{
		try
		{
			return Integer.parseInt(getProperty(key, "").trim());
		}
		catch(NumberFormatException e)
		{
			return defaultValue;
		}
	}

	/**
	 * A colour written in hex, with or without a leading # or 0x: RRGGBB (opaque) or AARRGGBB.
	 */
	public Color getColorProperty(String key, Color defaultValue)
	{
		String s = getProperty(key, "").trim().replaceFirst("^(#|0x|0X)", "");
		try
		{
			if(s.length() == 6)
			{
				return new Color(Integer.parseInt(s, 16));
			}
			if(s.length() == 8)
			{
				return new Color((int) Long.parseLong(s, 16), true);
			}
		}
		catch(NumberFormatException e)
		{
			// falls back to the default
		}
		return defaultValue;
	}
}
