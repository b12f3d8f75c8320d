package callera.core.lib;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import callera.core.lib.Game.Scale;
import callera.sw.util.Locations;

/**
 * A group of resources whose images are packed and loaded together. Atlas 0 is the game's
 * default atlas and cannot be removed.
 */
public final class Atlas implements Comparable<Atlas>
{
	private final int atlasID;
	private String name;
	private final String description;
	private boolean everyScene;
	private final boolean pvr;
	private final int resizeMethod;
	private final int target;
	private boolean dirty;

	private long[] spaceUsage;

	public Atlas(int atlasID, String name, String description, boolean everyScene, boolean pvr, int resizeMethod,
			int target, boolean dirty)
	{
		this.atlasID = atlasID;
		this.name = name;
		this.description = description;
		this.everyScene = everyScene;
		this.pvr = pvr;
		this.resizeMethod = resizeMethod;
		this.target = target;
		this.dirty = dirty;
	}

	/**
	 * The bytes an image resource takes at each scale, in Scale.values() order. Each of animIDs
	 * names a file: -1 the resource's own image (resources/ID.png), anything else an animation
	 * (resources/ID-anim.png); generatedFont instead names the font images made in hx/. Missing
	 * files count 0.
	 */
	public static long[] loadMemory(int ID, int[] animIDs, boolean onDisk, boolean generatedFont)
	{
		long[] mem = new long[Scale.values().length];
		Game game = Game.getGame();
		for(Scale scale : Scale.values())
		{
			for(int anim : animIDs)
			{
				File f = generatedFont
					? new File(Locations.getGamePath(game, "hx") + "font-" + ID + scale.getSuffix() + ".png")
					: new File(Locations.getSavedResourceLocation(game) + ID + (anim == -1 ? "" : "-" + anim) + scale.getSuffix() + ".png");
				mem[scale.ordinal()] += onDisk ? f.length() : decodedSize(f);
			}
		}
		return mem;
	}

	/**
	 * Width * height * 4 bytes, read from the image header.
	 */
	private static long decodedSize(File f)
	{
		if(!f.exists())
		{
			return 0;
		}
		try(ImageInputStream in = ImageIO.createImageInputStream(f))
		{
			Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
			if(!readers.hasNext())
			{
				return 0;
			}
			ImageReader r = readers.next();
			r.setInput(in);
			long size = 4L * r.getWidth(0) * r.getHeight(0);
			r.dispose();
			return size;
		}
		catch(IOException e)
		{
			return 0;
		}
	}

	/**
	 * The summed usage of the atlas's members at each scale. The in-memory figure is kept until
	 * memoryUsageUpdated.
	 */
	public long[] getSpaceUsage(boolean onDisk)
	{
		if(!onDisk && spaceUsage != null)
		{
			return spaceUsage;
		}
		long[] total = new long[Scale.values().length];
		for(Resource r : Game.getGame().getResourcesForAtlas(atlasID))
		{
			long[] m = ((AtlasResource) r).getMemoryUsage(onDisk);
			for(int i = 0; i < total.length; i++)
			{
				total[i] += m[i];
			}
		}
		if(!onDisk)
		{
			spaceUsage = total;
		}
		return total;
	}

	public void memoryUsageUpdated()
	{
		spaceUsage = null;
	}

	/**
	 * Removes the atlas from the game; its members go back to atlas 0.
	 */
	public void delete()
	{
		Game game = Game.getGame();
		for(Resource r : game.getResourcesForAtlas(atlasID))
		{
			((AtlasResource) r).setAtlasID(0);
		}
		game.atlases.remove(atlasID);
		Atlas main = game.getAtlas(0);
		main.memoryUsageUpdated();
		main.markAsDirty();
	}

	public int getAtlasID()
	{
		return atlasID;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	/**
	 * Whether every scene loads this atlas.
	 */
	public boolean isEveryScene()
	{
		return everyScene;
	}

	public void setEveryScene(boolean everyScene)
	{
		this.everyScene = everyScene;
	}

	public boolean isPVR()
	{
		return pvr;
	}

	public int getResizeMethod()
	{
		return resizeMethod;
	}

	public int getTarget()
	{
		return target;
	}

	/**
	 * Whether the atlas's members changed since its images were last packed.
	 */
	public boolean isDirty()
	{
		return dirty;
	}

	public void markAsDirty()
	{
		dirty = true;
	}

	@Override
	public int compareTo(Atlas o)
	{
		return Integer.compare(atlasID, o.atlasID);
	}

	@Override
	public String toString()
	{
		return name;
	}
}
