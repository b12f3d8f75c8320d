// Stand-in for the vendored pulpcore font converter: renders a font's .fnt settings to a one-row glyph strip.
package callera.thirdparty.pulpcore.assettools;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

import callera.sw.data.EditableFont;
import callera.thirdparty.org.newdawn.slick.font.GlyphPage;

/**
 * Reads a font's settings (.fnt properties: family, size, style, chars, alphabet, color,
 * gradient.color, gradient.offset, stroke.color, stroke.size, shadow.color, shadow.x, shadow.y,
 * shadow.blur, antialias) and draws its characters side by side on one image. A family other
 * than Serif, SansSerif, Monospaced or Dialog names a TrueType file beside the .fnt file.
 * After writeFont: alphabet holds the characters in strip order, offsets the x where each
 * character's cell starts plus the strip's width (comma-separated), height the strip's height and
 * rowHeight the distance between lines of text. Each cell holds the character's advance plus
 * room for its outline and shadow.
 */
public class ConvertFontTask
{
	private static final Logger log = Logger.getLogger(ConvertFontTask.class);

	public int height, rowHeight;
	public String alphabet, offsets;

	private final File src;
	private final CoreProperties props = new CoreProperties();
	private boolean loaded;

	public ConvertFontTask(String src)
	{
		this.src = new File(src);
		try(InputStream in = new FileInputStream(src))
		{
			props.load(in);
			loaded = true;
		}
		catch(IOException e)
		{
			log.warn("Could not read font settings: " + src, e);
		}
	}

	/**
	 * The characters of a set given as in a font's "chars" setting: "0-9" digits, "A-z" letters,
	 * "simple" printable ASCII, "all" (or empty) also the printable Latin-1 letters and signs, and
	 * anything else the custom alphabet (printable ASCII when there is none). Every set but the
	 * custom one starts with a space.
	 */
	public static String alphabet(String chars, String custom)
	{
		StringBuilder s = new StringBuilder();
		if(chars.equals(EditableFont.PATTERN_NUMBERS))
		{
			return " 0123456789";
		}
		if(chars.equals(EditableFont.PATTERN_LETTERS))
		{
			s.append(' ');
			for(char c = 'A'; c <= 'Z'; c++)
			{
				s.append(c).append(Character.toLowerCase(c));
			}
			return s.toString();
		}
		boolean all = chars.equals(EditableFont.PATTERN_ALL) || chars.isEmpty();
		if(!all && !chars.equals(EditableFont.PATTERN_SIMPLE) && custom != null)
		{
			return custom;
		}
		for(char c = 32; c < 256; c++)
		{
			if(c < 127 || all && c > 160)
			{
				s.append(c);
			}
		}
		return s.toString();
	}

	private Font loadFont() throws IOException
	{
		String family = props.getListProperty("family", "dialog")[0];
		String style = props.getProperty("style", "plain").toLowerCase(Locale.ENGLISH);
		int awtStyle = (style.contains("bold") ? Font.BOLD : 0) | (style.contains("italic") ? Font.ITALIC : 0);
		float size = props.getFloatProperty("size", 16);
		if(family.matches("(?i)serif|sansserif|monospaced|dialog"))
		{
			return new Font(family, awtStyle, 1).deriveFont(size);
		}
		try
		{
			return Font.createFont(Font.TRUETYPE_FONT, new File(src.getParentFile(), family)).deriveFont(awtStyle, size);
		}
		catch(FontFormatException e)
		{
			throw new IOException("Not a TrueType font: " + family, e);
		}
	}

	private GlyphPage render(Font font, String chars)
	{
		GlyphPage.Effects fx = new GlyphPage.Effects();
		fx.smooth = props.getProperty("antialias", "true").equals("true");
		fx.color = props.getColorProperty("color", Color.BLACK);
		fx.bottomColor = props.getColorProperty("gradient.color", null);
		fx.gradientOffset = (int) props.getFloatProperty("gradient.offset", 0);
		fx.outlineColor = props.getColorProperty("stroke.color", null);
		fx.outlineWidth = props.getFloatProperty("stroke.size", 0);
		fx.shadowColor = props.getColorProperty("shadow.color", null);
		fx.shadowX = (int) props.getFloatProperty("shadow.x", 0);
		fx.shadowY = (int) props.getFloatProperty("shadow.y", 0);
		fx.blurKernel = props.getIntProperty("shadow.blur", 0);
		int edge = (int) Math.ceil(fx.outlineWidth / 2) + (fx.shadowColor != null ? fx.blurKernel : 0);
		int sx = fx.shadowColor != null ? fx.shadowX : 0, sy = fx.shadowColor != null ? fx.shadowY : 0;
		fx.pad = new Insets(edge + Math.max(0, -sy), edge + Math.max(0, -sx), edge + Math.max(0, sy), edge + Math.max(0, sx));
		return new GlyphPage(font, chars, fx);
	}

	/**
	 * Draws the strip, writes it as a PNG file, and sets the fields that describe it.
	 */
	public void writeFont(String pngFile) throws IOException
	{
		if(!loaded)
		{
			throw new IOException("Could not read font settings: " + src);
		}
		Font font = loadFont();
		StringBuilder chars = new StringBuilder();
		for(char c : alphabet(props.getProperty("chars", ""), props.getProperty("alphabet")).toCharArray())
		{
			if(font.canDisplay(c))
			{
				chars.append(c);
			}
		}
		GlyphPage page = render(font, chars.toString());
		int width = 0;
		StringBuilder xs = new StringBuilder();
		for(BufferedImage cell : page.cells)
		{
			xs.append(width).append(',');
			width += cell.getWidth();
		}
		height = page.cells.length > 0 ? page.cells[0].getHeight() : page.ascent + page.descent;
		BufferedImage strip = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = strip.createGraphics();
		for(int i = 0, x = 0; i < page.cells.length; x += page.cells[i++].getWidth())
		{
			g.drawImage(page.cells[i], x, 0, null);
		}
		g.dispose();
		ImageIO.write(strip, "png", new File(pngFile));
		alphabet = page.chars;
		offsets = xs.append(width).toString();
		rowHeight = page.ascent + page.descent + page.leading;
	}

	/**
	 * A sample ("Aa", or the first two characters the font has) drawn as the font looks, or null
	 * when the font cannot be read.
	 */
	public BufferedImage getFontPreviewImage()
	{
		if(!loaded)
		{
			return null;
		}
		String chars = alphabet(props.getProperty("chars", ""), props.getProperty("alphabet"));
		String sample = chars.indexOf('A') >= 0 && chars.indexOf('a') >= 0 ? "Aa" : chars.trim();
		sample = sample.substring(0, Math.min(2, sample.length()));
		try
		{
			GlyphPage page = render(loadFont(), sample.isEmpty() ? "Aa" : sample);
			int width = 0;
			for(BufferedImage cell : page.cells)
			{
				width += cell.getWidth();
			}
			return page.pack(width + page.cells.length, 1);
		}
		catch(IOException e)
		{
			log.warn("Could not load font for " + src, e);
			return null;
		}
	}
}
