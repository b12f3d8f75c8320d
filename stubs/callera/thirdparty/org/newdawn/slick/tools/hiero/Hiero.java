// Stand-in for the vendored slick Hiero bitmap-font tool: writes a BMFont .fnt and .png from a TrueType font.
package callera.thirdparty.org.newdawn.slick.tools.hiero;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import callera.sw.data.EditableFont;
import callera.thirdparty.org.newdawn.slick.SlickException;
import callera.thirdparty.org.newdawn.slick.font.GlyphPage;
import callera.thirdparty.pulpcore.assettools.ConvertFontTask;

/**
 * Renders a font with Java2D and writes it as out.png and out.fnt (AngelCode BMFont text format)
 * into a folder. The settings are lines of key=value: font.size, font.bold, font.italic, pad.top,
 * pad.right, pad.bottom, pad.left, pad.advance.x, glyph.page.width, glyph.page.height, then for
 * each effect an effect.class line followed by its values: ShadowEffect (Color, Opacity, X
 * distance, Y distance, Blur kernel size, Blur passes), ColorEffect (Color), GradientEffect (Top
 * color, Bottom color, Offset) and OutlineEffect (Color, Width, Join).
 */
public class Hiero
{
	/**
	 * Does the whole job. The characters are those of the set (custom: the given alphabet) that
	 * the font has; the smoothing is that last set on GlyphPage.
	 */
	public Hiero(int id, String settings, String ttfFile, String outDir, EditableFont.Charset set, String customAlphabet)
		throws SlickException
	{
		try
		{
			int size = 16, advanceX = 0, pageWidth = 1024, pageHeight = 1024;
			boolean bold = false, italic = false;
			GlyphPage.Effects fx = new GlyphPage.Effects();
			String effect = "";
			for(String line : settings.split("\n"))
			{
				int eq = line.indexOf('=');
				if(eq < 0)
				{
					continue;
				}
				String key = line.substring(0, eq).trim(), value = line.substring(eq + 1).trim();
				switch(key)
				{
					case "font.size": size = Integer.parseInt(value); break;
					case "font.bold": bold = Boolean.parseBoolean(value); break;
					case "font.italic": italic = Boolean.parseBoolean(value); break;
					case "pad.top": fx.pad.top = Integer.parseInt(value); break;
					case "pad.right": fx.pad.right = Integer.parseInt(value); break;
					case "pad.bottom": fx.pad.bottom = Integer.parseInt(value); break;
					case "pad.left": fx.pad.left = Integer.parseInt(value); break;
					case "pad.advance.x": advanceX = Integer.parseInt(value); break;
					case "glyph.page.width": pageWidth = Integer.parseInt(value); break;
					case "glyph.page.height": pageHeight = Integer.parseInt(value); break;
					case "effect.class": effect = value.substring(value.lastIndexOf('.') + 1); break;
					default: setEffectValue(fx, effect, key.substring(key.indexOf('.') + 1), value);
				}
			}

			Font font = Font.createFont(Font.TRUETYPE_FONT, new File(ttfFile))
				.deriveFont((bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0), (float) size);
			String pattern = set == EditableFont.Charset.DIGITS ? EditableFont.PATTERN_NUMBERS
				: set == EditableFont.Charset.CHARS ? EditableFont.PATTERN_LETTERS
				: set == EditableFont.Charset.SIMPLE ? EditableFont.PATTERN_SIMPLE
				: set == EditableFont.Charset.CUSTOM ? EditableFont.PATTERN_CUSTOM : EditableFont.PATTERN_ALL;
			StringBuilder chars = new StringBuilder();
			for(char c : ConvertFontTask.alphabet(pattern, customAlphabet).toCharArray())
			{
				if(font.canDisplay(c) && chars.indexOf(String.valueOf(c)) < 0)
				{
					chars.append(c);
				}
			}

			GlyphPage page = new GlyphPage(font, chars.toString(), fx);
			BufferedImage image = page.pack(pageWidth, pageHeight);
			ImageIO.write(image, "png", new File(outDir, "out.png"));

			Insets pad = fx.pad;
			StringBuilder fnt = new StringBuilder()
				.append("info face=\"").append(font.getFontName()).append("\" size=").append(size)
				.append(" bold=").append(bold ? 1 : 0).append(" italic=").append(italic ? 1 : 0)
				.append(" charset=\"\" unicode=1 stretchH=100 smooth=").append(fx.smooth ? 1 : 0).append(" aa=1 padding=")
				.append(pad.top).append(',').append(pad.right).append(',').append(pad.bottom).append(',').append(pad.left)
				.append(" spacing=1,1\n")
				.append("common lineHeight=").append(page.ascent + page.descent + page.leading).append(" base=").append(page.ascent)
				.append(" scaleW=").append(image.getWidth()).append(" scaleH=").append(image.getHeight()).append(" pages=1 packed=0\n")
				.append("page id=0 file=\"out.png\"\n")
				.append("chars count=").append(chars.length()).append('\n');
			for(int i = 0; i < chars.length(); i++)
			{
				fnt.append("char id=").append((int) chars.charAt(i)).append(" x=").append(page.x[i]).append(" y=").append(page.y[i])
					.append(" width=").append(page.cells[i].getWidth()).append(" height=").append(page.cells[i].getHeight())
					.append(" xoffset=").append(-pad.left).append(" yoffset=").append(-pad.top)
					.append(" xadvance=").append(page.advances[i] + advanceX).append(" page=0 chnl=15\n");
			}
			Files.write(new File(outDir, "out.fnt").toPath(), fnt.toString().getBytes(StandardCharsets.UTF_8));
			}
		catch(IOException | FontFormatException | RuntimeException e)
		{
			throw new SlickException("Could not make bitmap font " + id + " from " + ttfFile, e);
		}
	}

	private static void setEffectValue(GlyphPage.Effects fx, String effect, String name, String value)
	{
		switch(effect + "." + name)
		{
			case "ShadowEffect.Color": fx.shadowColor = new Color(Integer.parseInt(value, 16)); break;
			case "ShadowEffect.Opacity": fx.shadowOpacity = Float.parseFloat(value); break;
			case "ShadowEffect.X distance": fx.shadowX = Integer.parseInt(value); break;
			case "ShadowEffect.Y distance": fx.shadowY = Integer.parseInt(value); break;
			case "ShadowEffect.Blur kernel size": fx.blurKernel = Integer.parseInt(value); break;
			case "ShadowEffect.Blur passes": fx.blurPasses = Integer.parseInt(value); break;
			case "ColorEffect.Color": case "GradientEffect.Top color": fx.color = new Color(Integer.parseInt(value, 16)); break;
			case "GradientEffect.Bottom color": fx.bottomColor = new Color(Integer.parseInt(value, 16)); break;
			case "GradientEffect.Offset": fx.gradientOffset = Integer.parseInt(value); break;
			case "OutlineEffect.Color": fx.outlineColor = new Color(Integer.parseInt(value, 16)); break;
			case "OutlineEffect.Width": fx.outlineWidth = Float.parseFloat(value); break;
			case "OutlineEffect.Join": fx.outlineJoin = Integer.parseInt(value); break;
			default: // other values (the gradient's Scale and Cyclic) are not used
		}
	}
}
