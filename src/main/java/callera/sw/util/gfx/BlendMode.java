/*
 * Defines a closed set of named blend modes, each pairing a display name with a BlendComposite,
 * and offers lookup by lower-case key. The static block fills modes in declaration order and
 * builds blendMap from that list. Static initializers run in textual order, so all the constants
 * already exist when the block runs.
 */
package callera.sw.util.gfx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import callera.thirdparty.misc.BlendComposite;

public final class BlendMode
{
	public static final BlendMode Add = new BlendMode("Add", BlendComposite.Add);
	public static final BlendMode Darken = new BlendMode("Darken", BlendComposite.Darken);
	public static final BlendMode Difference = new BlendMode("Difference", BlendComposite.Difference);
	public static final BlendMode Hardlight = new BlendMode("Hardlight", BlendComposite.HardLight);
	public static final BlendMode Invert = new BlendMode("Invert", BlendComposite.Inverse);
	public static final BlendMode Lighten = new BlendMode("Lighten", BlendComposite.Lighten);
	public static final BlendMode Multiply = new BlendMode("Multiply", BlendComposite.Multiply);
	public static final BlendMode Normal = new BlendMode("Normal", BlendComposite.Normal);
	public static final BlendMode Overlay = new BlendMode("Overlay", BlendComposite.Overlay);
	public static final BlendMode Screen = new BlendMode("Screen", BlendComposite.Screen);
	public static final BlendMode Subtract = new BlendMode("Subtract", BlendComposite.Subtract);
	
	public static final ArrayList<BlendMode> modes = new ArrayList<BlendMode>();
	/**
	 * Keys are the names lower-cased with Locale.ENGLISH, the same value getKey returns, so lookup
	 * does not depend on the default locale.
	 */
	public static final HashMap<String, BlendMode> blendMap;
    
	private final String name;
	private final String key;
	private final BlendComposite composite;
	
	static
	{
		modes.add(Add);
		modes.add(Darken);
		modes.add(Difference);
		modes.add(Hardlight);
		modes.add(Invert);
		modes.add(Lighten);
		modes.add(Multiply);
		modes.add(Normal);
		modes.add(Overlay);
		modes.add(Screen);
		modes.add(Subtract);
		
		blendMap = new HashMap<String, BlendMode>();
        for (BlendMode mode : modes)
        {
            blendMap.put(mode.getName().toLowerCase(Locale.ENGLISH), mode);
        }
	}
	
	private BlendMode(String name, BlendComposite composite)
	{
		this.name = name;
		this.key = name.toLowerCase(Locale.ENGLISH);
		this.composite = composite;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getKey()
	{
		return key;
	}
	
	/**
	 * Gives the stored composite at the given alpha through derive. The no-argument version
	 * returns the stored composite itself.
	 */
	public BlendComposite getComposite(float alpha)
	{
		return composite.derive(alpha);
	}
	
	
	public BlendComposite getComposite()
	{
		return composite;
	}
	
	public String toString()
	{
		return name;
	}
	
	public static BlendMode get(String key)
    {
		
        // The key is not lower-cased here, so callers must pass getKey values. get("add") returns
        // Add, while get("Add"), null or any unknown key returns Normal.
        if (blendMap.containsKey(key))
        {
            return blendMap.get(key);
        }
        
        return Normal;
    }
}
