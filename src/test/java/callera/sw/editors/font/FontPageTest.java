/*
 * Round-trips every font setting through the font page: a font is built from key=value text, the
 * page's save writes the settings back into that font's text, and a second font parsed from the
 * result must hold the same values.
 */
package callera.sw.editors.font;

import static org.junit.Assert.*;

import java.awt.Color;

import org.junit.Test;

import callera.core.api.Reference;
import callera.sw.data.EditableFont;

public class FontPageTest
{
	private static EditableFont font(String text)
	{
		return new EditableFont(text, "Title", "", false, -1, 0, Reference.createReference(3));
	}

	/**
	 * The font page writes the settings into the font's text, and a font read from that text has
	 * the same family, size, style, colours, effects and characters.
	 */
	@Test
	public void settingsAreWrittenAndReadBack()
	{
		// Colours are eight hex digits with alpha first, as the assertions show: ffff0000 reads
		// back as opaque red and 80000000 as black with alpha 128. The alphabet value holds "="
		// and ":", so parsing must keep the rest of the line after the first "=".
		EditableFont f = font("family=Monospaced\nsize=24\nstyle=bold italic\ncolor=ffff0000\ngradient.color=ff0000ff\n"
			+ "gradient.offset=3\nstroke.color=ff00ff00\nstroke.size=2\nshadow.color=80000000\nshadow.x=1\nshadow.y=2\n"
			+ "shadow.blur=4\nantialias=false\nchars=custom\nalphabet=abc=:\n");

		// Save writes into f itself, which is why the second font is read from f.getText().
		new FontPage(null, f).save();
		EditableFont back = font(f.getText());

		assertEquals(EditableFont.Face.MONO, back.getFace());
		assertEquals(24, back.getSize());
		assertEquals(EditableFont.Style.BOTH, back.getStyle());
		assertEquals(Color.RED, back.getColor());
		assertEquals(Color.BLUE, back.getGradientColor());
		assertEquals(3, back.getGradientOffset());
		assertEquals(Color.GREEN, back.getStrokeColor());
		assertEquals(2, back.getStrokeSize());
		assertEquals(new Color(0, 0, 0, 128), back.getShadowColor());
		assertEquals(1, back.getShadowX());
		assertEquals(2, back.getShadowY());
		assertEquals(4, back.getShadowBlur());
		assertFalse(back.isSmoothing());
		assertEquals(EditableFont.Charset.CUSTOM, back.getSet());
		// The expected alphabet goes through EditableFont.purgeDuplicates, not the raw string.
		assertEquals(EditableFont.purgeDuplicates("abc=:"), back.getCustomAlphabet());
	}
}
