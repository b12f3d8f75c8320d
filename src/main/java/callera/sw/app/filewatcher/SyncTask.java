package callera.sw.app.filewatcher;

import java.io.File;

/**
 * Takes a file changed by an outside editor back into the resource it came from.
 */
public interface SyncTask
{
	void syncFile(int ID, File file);
}
