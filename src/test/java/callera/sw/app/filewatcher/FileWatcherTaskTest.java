package callera.sw.app.filewatcher;

import static org.junit.Assert.*;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class FileWatcherTaskTest
{
	/**
	 * An editor that writes the file it is handed at once, before the watch has begun, is still
	 * synced.
	 */
	@Test
	public void aWriteBeforeTheWatchBeginsIsSynced() throws Exception
	{
		File temp = FileWatcherTask.generateTemporaryFile(new byte[] { 1 }, -1, "png");
		FileUtils.writeByteArrayToFile(temp, new byte[] { 2 });
		CountDownLatch synced = new CountDownLatch(1);
		new FileWatcherTask().watchFile(0, temp.getAbsolutePath(), (ID, file) -> synced.countDown());

		assertTrue(synced.await(5, TimeUnit.SECONDS));
	}
}
