/*
 * Imports a sound file through the sound editor's page and saves the game. It then checks that the
 * resource location for that clip holds the imported bytes. The sound is registered with the game
 * before the editor opens it.
 */
package callera.sw.editors.sound;

import static callera.sw.editors.game.SettingsFixture.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;

import callera.core.api.Reference;
import callera.core.engine.sound.ISoundClip;
import callera.core.lib.GameTest;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.editors.game.SettingsFixture;
import callera.sw.io.write.MasterWriter;
import callera.sw.util.Locations;

public class SoundPageTest
{
	@Rule
	public SettingsFixture f = new SettingsFixture();

	@BeforeClass
	public static void registerIO()
	{
		GameTest.registerIO();
	}

	/**
	 * A sound file imported in the sound editor is written into the game's resources when the
	 * game is saved, where the editor reads it back.
	 */
	@Test
	public void importedSoundIsSavedWithTheGame() throws Exception
	{
		// The content only has to survive the copy unchanged; it is not a playable clip.
		File ogg = f.tmp.newFile("beep.ogg");
		FileUtils.writeStringToFile(ogg, "OggS beep", StandardCharsets.UTF_8);
		ISoundClip sound = new ISoundClip(Reference.createReference(f.game.getNextResourceID()), "Beep", "", false, -1, "", false, false, 0);
		f.game.addResource(sound);

		// Runs on the event thread, where Swing components must be built and used.
		edt(() -> new SoundTab(CalleraDoc.createNormalDocument(sound), sound).getSoundPage().callbackRefresh(ogg));
		assertTrue(MasterWriter.saveGame(new HashSet<CalleraDoc>(), false, f.game, null));

		// The ".ogg" extension here has to match the imported file's extension for the lookup to
		// find what was written.
		assertEquals("OggS beep", FileUtils.readFileToString(new File(Locations.getResourceLocation(f.game, sound, ".ogg", false, false)), StandardCharsets.UTF_8));
	}
}
