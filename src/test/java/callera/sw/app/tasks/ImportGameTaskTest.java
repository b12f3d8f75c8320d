/*
 * Feeds a file that isn't an archive to the game import task and checks that no game folder named
 * after the file appears. The file's name without its extension is the game name it would have
 * taken.
 */
package callera.sw.app.tasks;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import callera.sw.Session;
import callera.sw.util.Locations;

public class ImportGameTaskTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A file that isn't a game archive leaves nothing in the games folder under its name.
	 */
	@Test
	public void brokenFileAddsNoGame() throws Exception
	{
		Session.instance().getGlobalMap().put(Session.GLOBAL_WORKDIR, tmp.newFolder("workspace").getPath());
		// The games folder exists beforehand, so a missing game folder afterwards is down to the
		// task and not to a missing parent.
		new File(Locations.getGamesLocation()).mkdirs();
		File broken = tmp.newFile("Broken Quest.callera");
		FileUtils.writeStringToFile(broken, "not an archive", StandardCharsets.UTF_8);

		// The task runs directly on the test thread, so it has finished before the check.
		new ImportGameTask(broken).doInBackground();

		assertFalse(new File(Locations.getGameLocation("Broken Quest")).exists());
	}
}
