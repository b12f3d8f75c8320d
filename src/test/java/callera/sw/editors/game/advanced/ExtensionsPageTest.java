/*
 * Checks that the extensions page enables an engine extension together with the extension it
 * depends on, and that disabling it later leaves that dependency enabled. Two extensions are
 * written as folders under the fixture's temporary workspace. The dependency manager and the
 * engine extension manager are then loaded, a page is built on the event thread, and its buttons
 * are pressed with a save after each step.
 */
package callera.sw.editors.game.advanced;

import static callera.sw.editors.game.SettingsFixture.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;

import callera.sw.SW;
import callera.sw.editors.game.SettingsFixture;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Locations;

public class ExtensionsPageTest
{
	private static final LanguagePack lang = LanguagePack.get();
	
	@Rule
	public SettingsFixture f = new SettingsFixture();
	
	/**
	 * Each extension is a folder with an info.txt of name, version 1.0 and dependencies, plus a
	 * blocks.xml holding an empty palette.
	 */
	private static void install(String id, String dependencies) throws IOException
	{
		File dir = new File(Locations.getGameExtensionLocation(id));
		FileUtils.writeStringToFile(new File(dir, "info.txt"), "name=" + id + "\nversion=1.0\ndependencies=" + dependencies + "\n", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(dir, "blocks.xml"), "<palette/>", StandardCharsets.UTF_8);
	}
	
	/**
	 * An engine extension enabled on the page is enabled for the game on save, with the engine
	 * extension it depends on; disabling it leaves that one enabled.
	 */
	@Test
	public void enableAndDisable() throws Exception
	{
		// Dependencies take the form id@version, so arcade needs zoom at 1.0 and zoom needs
		// nothing.
		install("arcade", "zoom@1.0");
		install("zoom", "");
		
		edt(() ->
		{
			// Both managers load only after the folders exist, so the page built next lists both
			// extensions.
			SW.get().getExtensionDependencyManager().load();
			EngineExtensionManager manager = SW.get().getEngineExtensionManager();
			manager.reload();
			ExtensionsPage page = new ExtensionsPage();
			
			// Press clicks the first Enable button found depth first; the assertions show that
			// this enables arcade and pulls in zoom.
			press(page, lang.get("globals.enable"));
			page.save();
			assertTrue(manager.isEnabled("arcade"));
			assertTrue(manager.isEnabled("zoom"));
			
			press(page, lang.get("globals.disable"));
			page.save();
			// Arcade is checked through the game's own extension record rather than through the
			// manager.
			assertFalse(f.game.getExtensions().get("arcade").isEnabled());
			assertTrue(manager.isEnabled("zoom"));
		});
	}
}
