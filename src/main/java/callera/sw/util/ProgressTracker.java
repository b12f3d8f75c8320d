package callera.sw.util;

/**
 * Shows the progress of a download of several files.
 */
public interface ProgressTracker
{
	/**
	 * A new file has started: the fileNum'th of totalFiles, described by file.
	 */
	void updateFile(int fileNum, int totalFiles, String file);

	/**
	 * Kilobytes read of the current file, its size, and the estimated time left in milliseconds
	 * (-1 when unknown).
	 */
	void updateFileSize(int size, int totalSize, long time);

	/**
	 * @param pct the percentage of the current file, from 0 to 100
	 */
	void update(double pct);
}
