/*
 * Checks how the background and sound readers fill in values an element leaves out, and that
 * IOHelper gives null for a tag no registered reader takes.
 */
package callera.core.lib.io.read;

import static org.junit.Assert.*;

import java.awt.Color;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import callera.core.api.Reference;
import callera.core.engine.sound.ISoundClip;
import callera.core.lib.background.ColorBackground;
import callera.core.lib.background.GradientBackground;
import callera.core.lib.io.IOHelper;
import callera.sw.util.FileHelper;

public class ReaderDefaultsTest
{
	/**
	 * Builds an element from name/value pairs taken two at a time, so the attributes must come in
	 * pairs.
	 */
	private static Element element(String tag, String... attributes)
	{
		Document doc = FileHelper.newDocument();
		Element e = doc.createElement(tag);
		for(int i = 0; i < attributes.length; i += 2)
		{
			e.setAttribute(attributes[i], attributes[i + 1]);
		}
		return e;
	}

	@Test
	public void colorBackgrounds()
	{
		BackgroundReader reader = new BackgroundReader();
		assertTrue(reader.accepts("color-bg") && reader.accepts("grad-bg") && !reader.accepts("background"));

		// Channels 10, 20 and 30 give a non-empty background of that colour.
		ColorBackground c = (ColorBackground) reader.read(Reference.getNullReference(), "color-bg", "",
			element("color-bg", "red", "10", "green", "20", "blue", "30"), null);
		assertFalse(c.isEmpty());
		assertEquals(new Color(10, 20, 30), c.toColor());
		// The -1 channels SceneWriter writes for an empty background, or no channels at all.
		assertTrue(((ColorBackground) reader.read(Reference.getNullReference(), "color-bg", "",
			element("color-bg", "red", "-1", "green", "-1", "blue", "-1"), null)).isEmpty());
		assertTrue(((ColorBackground) reader.read(Reference.getNullReference(), "color-bg", "", element("color-bg"), null)).isEmpty());

		GradientBackground g = (GradientBackground) reader.read(Reference.getNullReference(), "grad-bg", "",
			element("grad-bg", "r1", "1", "g1", "2", "b1", "3", "r2", "200"), null);
		assertEquals(2, g.getG1());
		assertEquals(200, g.getR2());
		assertEquals(0, g.getB2());
	}

	@Test
	public void soundsAndUnknownTypes()
	{
		SoundReader reader = new SoundReader();
		assertTrue(reader.accepts("music") && reader.accepts("sound") && !reader.accepts("font"));

		// Only stream and atlasID are given. Loop then defaults to true and the online ID to -1,
		// and the atlas ID -3 reads back as 0.
		ISoundClip s = (ISoundClip) reader.read(Reference.createReference(4), "music", "Boom",
			element("music", "stream", "true", "atlasID", "-3"), null);
		assertEquals(4, s.getID());
		assertEquals("Boom", s.getName());
		assertTrue(s.isStream());
		assertTrue(s.isLooping());
		assertEquals(-1, s.getOnlineID());
		assertEquals(0, s.getAtlasID());
		// An explicit loop of "false" turns looping off.
		assertFalse(((ISoundClip) reader.read(Reference.createReference(4), "music", "", element("music", "loop", "false"), null)).isLooping());

		// No registered reader takes the tag.
		assertNull(IOHelper.read(Reference.createReference(1), "no-such-resource", "", element("no-such-resource")));
	}
}
