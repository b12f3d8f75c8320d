package callera.core.engine.sound;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

import callera.core.engine.sound.ISoundClip.SoundFormat;

public class SoundFormatTest
{
	/**
	 * The sound editor imports a file in the format its extension names, whatever its case, and
	 * refuses any other file.
	 */
	@Test
	public void formatFollowsTheExtension()
	{
		assertEquals(SoundFormat.MP3, SoundFormat.fromFile(new File("music/Theme.MP3")));
		assertEquals(SoundFormat.OGG, SoundFormat.fromFile(new File("jump.ogg")));
		assertTrue(SoundFormat.OGG.isFileOfFormat(new File("a.Ogg")));
		assertFalse(SoundFormat.MP3.isFileOfFormat(new File("a.ogg")));

		for(String name : new String[] { "beep.wav", "noext" })
		{
			try
			{
				SoundFormat.fromFile(new File(name));
				fail(name + " is not a sound format");
			}
			catch(IllegalArgumentException expected)
			{
			}
		}
	}
}
