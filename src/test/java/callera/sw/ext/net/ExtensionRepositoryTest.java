package callera.sw.ext.net;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;

import callera.standin.StandInRule;
import callera.sw.util.ProgressBar;
import callera.thirdparty.misc.Version;

public class ExtensionRepositoryTest
{
	@Rule
	public StandInRule standIn = new StandInRule();
	
	/**
	 * An added repository lists its extensions with their details, icon and versions, and hands
	 * out the archive of the version asked for.
	 */
	@Test
	public void repositoryListsAndDeliversItsExtensions() throws Exception
	{
		// Files under extensions/toolset/<id> make up one toolset extension; the engine list stays
		// empty because nothing is placed under an engine folder.
		File demo = new File(standIn.folder(), "extensions/toolset/com.demo");
		FileUtils.writeStringToFile(new File(demo, "info.txt"), "Name=Demo\nAuthor=Ann\nDescription=Does things\nWebsite=http://demo.example/\n", StandardCharsets.UTF_8);
		ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", new File(demo, "icon.png"));
		FileUtils.writeStringToFile(new File(demo, "1.0.0.zip"), "first", StandardCharsets.UTF_8);
		// Each "<version>.zip" counts as one version, so two archives give two versions.
		FileUtils.writeStringToFile(new File(demo, "1.10.0.zip"), "second", StandardCharsets.UTF_8);
		// A "<version>.changes" file holds that version's change note, keyed by version text in
		// the changeset.
		FileUtils.writeStringToFile(new File(demo, "1.10.0.changes"), "Faster", StandardCharsets.UTF_8);
		String url = "http://extensions.example/repository";
		
		assertTrue(ExtensionRepository.verifyUrl(url));
		ExtensionRepository repo = new ExtensionRepository(url);
		repo.loadExtensions();
		NetExtension ext = repo.allExtensions.get(ExtensionType.TOOLSET).get("com.demo");
		assertEquals("Demo", ext.name);
		assertEquals("Ann", ext.author);
		assertNotNull(ext.icon);
		assertEquals(2, ext.versions.size());
		assertEquals("1.10.0", repo.getLatestVersionForThisBuild(ext).toString());
		// Asking for changes since 1.0.0 yields the note of the later 1.10.0.
		assertEquals("Faster", repo.getChangesetFrom(ext, new Version("1.0.0")).get("1.10.0"));
		assertTrue(repo.allExtensions.get(ExtensionType.ENGINE).isEmpty());
		
		File to = new File(standIn.tmp.getRoot(), "com.demo.zip");
		// The completion callback counts the latch down, and the 60-second wait bounds a download
		// that may finish on another thread.
		CountDownLatch done = new CountDownLatch(1);
		repo.downloadExtension(ExtensionType.TOOLSET, "com.demo", new Version("1.10.0"), to, done::countDown, new ProgressBar());
		assertTrue(done.await(60, TimeUnit.SECONDS));
		// "second" proves the archive of the requested 1.10.0 was fetched, not 1.0.0.
		assertEquals("second", FileUtils.readFileToString(to, StandardCharsets.UTF_8));
	}
}
