package callera.sw.editors.snippet.designer.block;

import java.awt.Color;
import java.util.HashMap;
import java.util.Locale;

/**
 * The colors blocks are painted in: the main color, two lighter edges and a shadow.
 */
public enum BlockTheme
{
	ORANGE(new Color(232, 147, 28)),
	ORANGE2(new Color(207, 124, 14)),
	BLUE(new Color(50, 120, 200)),
	LBLUE(new Color(72, 162, 214)),
	GREEN(new Color(78, 168, 58)),
	LIME(new Color(124, 178, 42)),
	RED(new Color(200, 64, 52)),
	PURPLE(new Color(140, 82, 190)),
	GRAY(new Color(122, 122, 122)),
	DARK_GRAY(new Color(72, 72, 72));

	/**
	 * The themes by lowercase name without underscores ("green", "darkgray"), as extensions name
	 * the colors of their blocks.
	 */
	public static final HashMap<String, BlockTheme> THEMES = new HashMap<String, BlockTheme>();

	static
	{
		for(BlockTheme t : values())
		{
			THEMES.put(t.name().replace("_", "").toLowerCase(Locale.ENGLISH), t);
		}
	}

	public final Color main;
	public final Color light1;
	public final Color light2;
	public final Color shadow;

	BlockTheme(Color main)
	{
		this.main = main;
		light1 = mix(main, Color.WHITE, 0.45f);
		light2 = mix(main, Color.WHITE, 0.25f);
		shadow = mix(main, Color.BLACK, 0.35f);
	}

	private static Color mix(Color a, Color b, float f)
	{
		return new Color(Math.round(a.getRed() + (b.getRed() - a.getRed()) * f), Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * f),
			Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * f));
	}
}
