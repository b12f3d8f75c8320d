package callera.sw.app.filewatcher;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.Timer;

import org.apache.commons.io.FileUtils;

import callera.sw.util.Locations;

/**
 * Watches a file handed to an outside editor. Each time the editor saves it, once the file has
 * stopped changing, the SyncTask is run with it on the event thread. Watching stops when the file
 * is gone.
 */
public final class FileWatcherTask implements ActionListener
{
	private static final int INTERVAL = 1000;
	
	// A temporary file is handed over dated 2000-01-01, on every file clock's tick, so that any
	// save by the editor, however soon, gives it a later date.
	private static final long HANDED_OVER = 946684800000L;
	
	private final Timer timer = new Timer(INTERVAL, this);
	
	private int ID;
	private File file;
	private SyncTask task;
	private long seen, synced;
	
	/**
	 * A new file in the scratch folder holding the bytes, named uniquely with the ID and the
	 * extension.
	 */
	public static File generateTemporaryFile(byte[] bytes, int ID, String extension) throws IOException
	{
		return generateTemporaryFile("edit" + ID, bytes, extension, true);
	}
	
	/**
	 * A file in the scratch folder holding the bytes, named name.extension, or with a unique
	 * suffix after the name.
	 */
	public static File generateTemporaryFile(String name, byte[] bytes, String extension, boolean unique) throws IOException
	{
		File dir = new File(Locations.getScratchDirectory());
		File f = unique ? File.createTempFile(name + "-", "." + extension, dir) : new File(dir, name + "." + extension);
		FileUtils.writeByteArrayToFile(f, bytes);
		f.setLastModified(HANDED_OVER);
		return f;
	}
	
	public void watchFile(int ID, String path, SyncTask task)
	{
		this.ID = ID;
		this.file = new File(path);
		this.task = task;
		seen = synced = HANDED_OVER;
		timer.start();
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		long modified = file.lastModified();
		
		if(modified == 0)
		{
			timer.stop();
			return;
		}
		
		// A change is taken once it is a tick old, so a file still being written is not read.
		if(modified != synced && modified == seen)
		{
			synced = modified;
			task.syncFile(ID, file);
		}
		
		seen = modified;
	}
}
