package callera.sw.data;

import callera.core.api.Reference;
import callera.core.lib.Atlas;
import callera.core.lib.AtlasResource;
import callera.core.lib.Game;
import callera.core.lib.Game.Scale;
import callera.core.lib.Resource;

/**
 * A resource of images in an atlas, with its usage cached per scale and flags for what still
 * has to be written to disk and to the cache.
 */
public abstract class EditableAtlasResource extends Resource implements AtlasResource
{
	protected int atlasID;
	
	/** Null means the in-memory usage must be recomputed. */
	protected long[] atlasMemory;
	
	private boolean mustWriteToCache;
	private boolean mustWriteToDisk;
	
	protected EditableAtlasResource(String name, String description, Reference reference)
	{
		super(name, description, reference);
	}
	
	/**
	 * The IDs of the image sets stored in the atlas, as Atlas.loadMemory takes them.
	 */
	protected abstract int[] getImageSetIDs();
	
	/**
	 * The size of the 1x images in memory.
	 */
	protected abstract long getSizeInMemory();
	
	@Override
	public int getAtlasID()
	{
		return atlasID;
	}
	
	@Override
	public void setAtlasID(int ID)
	{
		atlasID = ID;
	}
	
	@Override
	public long[] getMemoryUsage(boolean onDisk)
	{
		if(onDisk)
		{
			return Atlas.loadMemory(getID(), getImageSetIDs(), true, false);
		}
		
		if(atlasMemory == null)
		{
			long size = getSizeInMemory();
			atlasMemory = new long[Scale.values().length];
			
			for(Scale scale : Scale.values())
			{
				atlasMemory[scale.ordinal()] = (long) (size * scale.value * scale.value);
			}
		}
		
		return atlasMemory;
	}
	
	@Override
	public void memoryUsageUpdated()
	{
		atlasMemory = null;
		Game.getGame().getAtlas(getAtlasID()).memoryUsageUpdated();
	}
	
	public void markAsMustWrite()
	{
		mustWriteToDisk = true;
		mustWriteToCache = true;
	}
	
	public void markDiskAsClean()
	{
		mustWriteToDisk = false;
	}
	
	public boolean mustWriteToDisk()
	{
		return mustWriteToDisk;
	}
	
	public void markCacheAsClean()
	{
		mustWriteToCache = false;
	}
	
	public boolean mustWriteToCache()
	{
		return mustWriteToCache;
	}
}
