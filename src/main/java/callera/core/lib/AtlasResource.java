package callera.core.lib;

/**
 * A resource whose images are packed into one of the game's atlases.
 */
public interface AtlasResource
{
	int getAtlasID();

	void setAtlasID(int ID);

	/**
	 * The size at each Game.Scale, in Scale.values() order: file sizes when onDisk, else the
	 * decoded images.
	 */
	long[] getMemoryUsage(boolean onDisk);

	/**
	 * Drops any cached usage, so the next getMemoryUsage computes it again.
	 */
	void memoryUsageUpdated();
}
