package callera.sw.data;

import static callera.core.lib.Game.Scale.X1;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import callera.core.api.Reference;
import callera.core.lib.AbstractResource;
import callera.core.lib.Atlas;
import callera.core.lib.AtlasResource;
import callera.core.lib.Game;
import callera.core.lib.Game.Scale;
import callera.core.lib.Resource;
import callera.core.lib.io.IOHelper;
import callera.sw.Session;
import callera.sw.io.read.TilesetReader;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;
import callera.sw.util.gfx.ImageUtil;
import callera.thirdparty.misc.gfx.GraphicsUtilities;

/**
 * Stored data about a tileset, as well as
 * the individual tiles within it and relevant
 * methods to modify the tiles.
 */
@SuppressWarnings("serial")
public final class EditableTileset extends Resource implements AtlasResource
{
	////////////////////////////////////////////////////////
	// VARIABLES
	////////////////////////////////////////////////////////
	private static final Logger log = Logger.getLogger(EditableTileset.class);
	
	private ArrayList<EditableTile> tiles;
	
	private int framesAcross;
	private int framesDown;
	private int atlasID;
	/**
	 * Null means the in-memory usage must be recomputed.
	 */
	private long[] atlasMemory;
	private int tileWidth;
	private int tileHeight;
	
	private boolean mustWriteToCache;
	private boolean mustWriteToDisk;
	
	private ArrayList<Image> images;
	
	////////////////////////////////////////////////////////
	// CONSTRUCTION
	////////////////////////////////////////////////////////
	
	private EditableTileset()
	{
		super("", "", Reference.getNullReference());
		
		tiles = new ArrayList<EditableTile>();
		images = new ArrayList<Image>();
		tileWidth = 32;
		tileHeight = 32;
		mustWriteToCache = false;
		mustWriteToDisk = false;
	}
	
	private EditableTileset(Reference ref, String name, String desc, int framesAcross, int framesDown)
	{
		super(name, desc, ref);
		
		tiles = new ArrayList<EditableTile>();
		images = new ArrayList<Image>();
		tileWidth = 32;
		tileHeight = 32;
		mustWriteToCache = false;
		mustWriteToDisk = false;
		
		this.framesAcross = framesAcross;
		this.framesDown = framesDown;
	}
	
	public EditableTileset(Reference r)
	{
		this(r, "", "", -1, -1);
	}
	
	/**
	 * Loads the tileset images and hands them to TilesetReader.
	 */
	public EditableTileset(Reference ref, String name, String desc, int atlasID, boolean shared, int onlineID, int framesAcross, int framesDown, int tw, int th, Element e)
	{
		this(ref, name, desc, framesAcross, framesDown);
		tileWidth = tw;
		tileHeight = th;
		this.atlasID = atlasID;
		this.shared = shared;
		this.onlineID = onlineID;
		// Only the 1x cells are returned for the reader. Other enabled scales only have missing
		// files generated.
		TilesetReader.load(this, loadImages(framesAcross, framesDown, Game.getGame().projectScales.getEnabledScales()), e);
	}
	
	public int getFramesAcross()
	{
		return framesAcross;
	}
	
	public int getFramesDown()
	{
		return framesDown;
	}
	
	@Override
	public void setTo(AbstractResource r)
	{
		// Throws ClassCastException if r is not an EditableTileset.
		EditableTileset t = (EditableTileset) r;
		setReference(t.getReferenceCopy());
		setName(t.getName());
		// The list is new but holds the same Image objects. Tiles, by contrast, are copied one by
		// one below.
		images = new ArrayList<Image>(t.images);
		tiles = new ArrayList<EditableTile>();
		this.tileWidth = t.tileWidth;
		this.tileHeight = t.tileHeight;
		this.atlasID = t.atlasID;
		this.shared = t.shared;
		this.onlineID = t.onlineID;
		atlasMemory = null;
		setFramesAcross(t.getFramesAcross());
		setFramesDown(t.getFramesDown());
		
		for(EditableTile e : t.tiles)
		{
			if(e != null) tiles.add(e.copy());
			else tiles.add(null);
		}
	}
	
	@Override
	public EditableTileset copy()
	{
		EditableTileset t = new EditableTileset();
		t.setTo(this);
		return t;
	}
	
	/**
	 * Read images from file. An EnumSet of Scales will be passed in
	 * so that images only in required sizes can be loaded.
	 */
	private Map<Scale, BufferedImage[]> loadImages(int framesAcross, int framesDown, EnumSet<Scale> scales)
	{
		Map<Scale, BufferedImage[]> toReturn = new EnumMap<Scale, BufferedImage[]>(Scale.class);
		for(Scale scale : scales)
		{
			if (scale == X1)
			{
				toReturn.put(X1, loadImagesInternal(framesAcross, framesDown, X1, false));
			}
			else
			{
				// The return value is ignored. This call only creates missing scaled files, and it
				// returns null here anyway because fullLoad is false.
				loadImagesInternal(framesAcross, framesDown, scale, false);
			}
		}
		
		return toReturn;
	}
	
	/**
	 * Loads the images for every enabled non 1x scale and
	 * outputs them to the scaled image cache of all tiles in tileset.
	 */
	public void loadScaledImages()
	{
		// -1 is the marker set by the reference-only constructor.
		if (framesAcross == -1 || framesDown == -1) return; //Images have not yet been loaded.
		
		Map<Scale, BufferedImage[]> toAdd = new EnumMap<Scale, BufferedImage[]>(Scale.class);
		for (Scale scale : Game.getGame().projectScales.getEnabledScales())
		{
			if (scale != X1)
			{
				// The row count comes from the tile count, not from framesDown. For example, 10
				// tiles at 4 across give ceil(2.5) = 3 rows.
				toAdd.put(scale, loadImagesInternal(framesAcross, (int) Math.ceil((float)getNumTiles() / getFramesAcross()), scale, true));
			}
		}
		
		for (EditableTile t : tiles)
		{
			t.loadScaledImages(toAdd, false);
		}
	}
	
	/**
	 * This will load an image from disk, breaking it up into "tiles". Duplicate tiles are not filtered out right now.
	 * If this is called and there's no files for the used scale, it will instead generate them by scaling 1x image then save to disk.
	 * This function will generally only return non-null for textures at 1x scales, will return null if no further processing required by caller.
	 */
	private BufferedImage[] loadImagesInternal(int framesAcross, int framesDown, Scale scale, boolean fullLoad)
	{
		return loadImagesInternal(framesAcross, framesDown, scale, fullLoad, "", scale);
	}

	/**
	 * Overload of the above function to allow for specification of tileset image location from somewhere else than project folder.
	 * The source image is taken to be at sourceScale and is rescaled to the requested scale.
	 */
	private BufferedImage[] loadImagesInternal(int framesAcross, int framesDown, Scale scale, boolean fullLoad, String url, Scale sourceScale)
	{
		// Replaced on every call, so after a load over several scales this list holds only the
		// cells of the last scale processed.
		images = new ArrayList<Image>();
		//Load tileset image from file, breaks up as time allows.

		boolean externalSource = !url.isEmpty();

		if(!externalSource)
		{
			url = "resources" + File.separator + getID() + scale.getSuffix() + ".png";
			// A missing non-1x file is generated from the 1x image and written into the project.
			// With fullLoad false the caller only wanted that side effect, so nothing is split and
			// null comes back.
			if (scale != X1 && !new File(Locations.getCurrentGameLocation() + url).exists())
			{
				log.warn("Missing " + scale + " size tileset image. Write it to " + url);

				//Generate the missing scale from the 1x image
				String standard = "resources" + File.separator + getID() + ".png";
				File res = IOHelper.getResource(standard);
				try
				{
					BufferedImage source = ImageUtil.readRasterImage(res);
					BufferedImage copy = ImageUtil.copyBufferedImage(source);
					BufferedImage scaledImage = ImageUtil.rescaleImage(copy, scale, X1);
					FileHelper.writeToPNG(Locations.getCurrentGameLocation() + "/" + url, scaledImage);
				}
				catch (IOException e)
				{
					log.error("Could not write " + scale + " size tileset image.", e);
				}

				if (!fullLoad) return null;
			}
			else if (scale != X1 && !fullLoad)
			{
				//Is a non-standard scale and we don't want to scale down more than required.
				return null;
			}
		}

		BufferedImage source;
		try
		{
			if (externalSource)
			{
				source = ImageUtil.readRasterImage(new File(url));
			}
			else
			{
				InputStream in = IOHelper.getResourceAsStream(url);
				try
				{
					source = ImageIO.read(in);
				}
				finally
				{
					if (in != null) in.close();
				}
			}
		}
		catch (IOException e)
		{
			log.error("Could not load tileset image: resources/" + getID() + scale.getSuffix() + ".png. " +
					"Falling back to an empty image.", e);
			
			//Just arbitrarily choose the source image to have 1 tile at least, makes rendering work
			framesAcross = Math.max(1, framesAcross);
			framesDown = Math.max(1, framesDown);
			
			int w = (int)(tileWidth * sourceScale.value * framesAcross);
			int h = (int)(tileHeight * sourceScale.value * framesDown);
			
			//Creates an empty image
			source = GraphicsUtilities.createCompatibleImage(w, h);
		}
									
		source = GraphicsUtilities.toCompatibleImage(source);

		int rows = framesDown;
		int cols = framesAcross;
					
		// Cells are cut at the source scale and then resized to the target scale. For example,
		// with tileWidth 32, source scale 2 and target scale 1, 64 px cells are cut and scaled to
		// 32 px.
		int sourceCellWidth = (int)(tileWidth * sourceScale.value);
		int sourceCellHeight = (int)(tileHeight * sourceScale.value);

		int cellWidth = (int)(tileWidth * scale.value);
		int cellHeight = (int)(tileHeight * scale.value);

		for(int y = 0; y < rows; y++)
		{
			for(int x = 0; x < cols; x++)
			{
				BufferedImage img = new BufferedImage(sourceCellWidth, sourceCellHeight, BufferedImage.TYPE_INT_ARGB);
									
				Graphics2D g = img.createGraphics();
				// The cell starts fully transparent, so any part of the cell lying outside the
				// source image stays transparent.
				g.drawImage(source, 0, 0, sourceCellWidth, sourceCellHeight, x * sourceCellWidth, y * sourceCellHeight, x * sourceCellWidth + sourceCellWidth, y * sourceCellHeight + sourceCellHeight, null);
				g.dispose();
	
				if (scale != sourceScale)
				{
					img = ImageUtil.scale(img, cellWidth, cellHeight, Session.instance().getResizeMethod());
				}

				images.add(img);
			}
		}
		
		// The cells are in row-major order, so cell (x, y) is at index y * cols + x.
		return images.toArray(new BufferedImage[images.size()]);
	}
	
	/**
	 * The appropriate tileset image will be loaded and split for every enabled scale
	 * and then set to existing tiles.
	 *
	 * @param url The url of the image to use as the new source for tileset, format is absolute path or empty string to keep current.
	 */
	public void reloadImages(String url)
	{
		Map<Scale, BufferedImage[]> allImages = new EnumMap<Scale, BufferedImage[]>(Scale.class);
		Scale defaultScale = Session.instance().getDefaultScale();
		for(Scale scale : Game.getGame().projectScales.getEnabledScales())
		{
			// Every scale is a full load, so each entry is a real array. Cells are cut at the
			// session default scale for an external url, and at each scale's own size otherwise.
			allImages.put(scale, loadImagesInternal(framesAcross, (int) Math.ceil((float)getNumTiles() / getFramesAcross()), scale, true, url, url.isEmpty() ? scale : defaultScale));
		}
		int frameIndex = 0;
		for (EditableTile t : tiles)
		{
			// Frame indices are renumbered in list order so that each tile takes its cell from the
			// freshly split arrays.
			t.setFrameIndex(frameIndex++);
			t.getAnimation().disposeScales();
			t.loadScaledImages(allImages, true);
		}
	}
	
	/**
	 * Deallocate all the scales of the tiles in this tileset.
	 */
	public void disposeScaledImages()
	{
		for (EditableTile t : tiles)
		{
			t.getAnimation().disposeScales();
		}
	}
	
	public int getNextID()
	{
		int toReturn = -1;
		for(int i = 0; i < tiles.size(); i++)
		{
			EditableTile t = tiles.get(i);
			
			if(t != null)
			{
				toReturn = Math.max(t.getTileID(), toReturn);
			}
		}
		
		// This is one more than the highest tile ID, or 0 when there are no non-null tiles. For
		// example, IDs 0, 3 and 5 give 6.
		toReturn++;
		return toReturn;
	}
	
	public EditableTile getFirstTile()
	{
		for(EditableTile t : tiles)
		{
			if(t != null)
			{
				return t;
			}
		}
		
		return null;
	}
	
	public ArrayList<EditableTile> getTiles()
	{
		return tiles;
	}
	
	public EditableTile getTile(int tileID)
	{
		for(EditableTile t : tiles)
		{
			if(t != null && t.getTileID() == tileID)
			{
				return t;
			}
		}
		
		return null;
	}
	
	public void addTile(EditableTile t, int index)
	{	
		tiles.add(index, t);
	}
	
	public void addTile(EditableTile t)
	{	
		tiles.add(t);
	}
	
	public boolean removeTile(EditableTile t)
	{
		return tiles.remove(t);
	}
	
	public EditableTile removeTile(int index)
	{
		return tiles.remove(index);
	}
	
	public void clearTile(EditableTile t)
	{
		if(t != null && tiles.contains(t))
		{
			// The tile is replaced by a blank rather than removed, so the grid layout is
			// unchanged.
			tiles.set(tiles.indexOf(t), EditableTile.createBlankTile(this));
		}
	}
	
	public void clearTileAt(int col, int row)
	{
		// For example, at 4 across, col 1 and row 2 is index 9.
		tiles.set(row * getFramesAcross() + col, EditableTile.createBlankTile(this));
	}
	
	public int getIndexOf(EditableTile t)
	{
		if(t != null && tiles.contains(t))
		{
			return tiles.indexOf(t);
		}
		
		return -1;
	}

	public void copyColumn(int col)
	{
		addColumnAfter(col);
		
		// framesAcross already includes the new column here. For example, copying column 1 of a
		// 3-wide set fills indices 2, 6 and 10 from their left neighbours.
		int offset = (col + 1) % getFramesAcross();			
		for(int i = 0; i < getFramesDown(); i++)
		{
			if(offset < tiles.size())
			{
				// The copy holds the same EditableTile objects as the source column, not copies of
				// them.
				tiles.set(offset, tiles.get(offset-1));
				offset += getFramesAcross();
			}
		}
	}
	
	public void appendColumnAtEnd()
	{
		appendColumnImpl(getFramesAcross());
	}
	
	/**
	 * Inserts a blank column before the specified column.
	 */
	public void addColumnBefore(int col)
	{
		appendColumnImpl(col % getFramesAcross());
	}
	
	public void addColumnAfter(int col)
	{
		if(col == getFramesAcross() - 1)
		{
			appendColumnAtEnd();			
		}
		else
		{		
			appendColumnImpl((col + 1) % getFramesAcross());
		}
	}
	
	private void appendColumnImpl(int offset)
	{
		// The width is bumped before inserting so that the step between inserts accounts for the
		// earlier inserts. For example, at 3 across, inserting at 1 puts blanks at 1 and 5.
		setFramesAcross(getFramesAcross() + 1);
		memoryUsageUpdated();
		for(int i = 0; i < getFramesDown(); i++)
		{
			// <= allows an insert at the very end of the list for the last row.
			if(offset <= tiles.size())
			{
				tiles.add(offset, EditableTile.createBlankTile(this));
				offset += getFramesAcross();
			}
		}
	}
	
	public void removeColumn(int col)
	{
		int offset = col;
		// This starts at the last row and walks upward, so each removal shifts only rows already
		// handled. For example, at 4 across and 3 down, removing column 1 removes 9, then 5, then
		// 1.
		offset += getFramesAcross() * (getFramesDown()-1);
		for(int i = 0; i < getFramesDown(); i++)
		{
			if(offset < tiles.size())
			{
				tiles.remove(offset);
			}
			
			offset -= getFramesAcross();
		}
		
		setFramesAcross(getFramesAcross() - 1);
		memoryUsageUpdated();
	}
	
	public void copyRow(int row)
	{
		addRowAfter(row);
		
		int offset = getFramesAcross() * (row + 1);
		for(int i = 0; i < getFramesAcross(); i++)
		{
			if(offset < tiles.size())
			{
				// The new row holds the same EditableTile objects as the row above it.
				tiles.set(offset, tiles.get(offset - getFramesAcross()));
				offset++;
			}
		}
	}
	
	public void appendRowAtEnd()
	{
		setFramesDown(getFramesDown() + 1);
		memoryUsageUpdated();
		
		for(int i = 0; i < getFramesAcross(); i++)
		{
			tiles.add(EditableTile.createBlankTile(this));
		}
	}
	
	/**
	 * Inserts a blank row before the specified row.
	 */
	public void addRowBefore(int row)
	{
		appendRowImpl(getFramesAcross() * row);
	}
	
	public void addRowAfter(int row)
	{
		if(row == getFramesDown() - 1)
		{
			appendRowAtEnd();	
		}
		else
		{
			appendRowImpl(getFramesAcross() * (row + 1));
		}
	}
	
	private void appendRowImpl(int offset)
	{
		setFramesDown(getFramesDown() + 1);
		memoryUsageUpdated();

		for(int i = 0; i < getFramesAcross(); i++)
		{
			tiles.add(offset, EditableTile.createBlankTile(this));
			offset++;
		}
	}
	
	public void removeRow(int row)
	{
		int offset = getFramesAcross() * row;
		// A row index past the end removes the last framesAcross entries instead.
		if(offset >= tiles.size())
		{
			for(int i = 0; i < getFramesAcross(); i++)
			{
				tiles.remove(tiles.size() - 1);
			}
		}
		else
		{
			for(int i = 0; i < getFramesAcross(); i++)
			{
				if(offset < tiles.size())
				{
					// The same offset is removed repeatedly, because each removal shifts the next
					// tile of the row into place.
					tiles.remove(offset);
				}
			}
		}
		
		setFramesDown(getFramesDown() - 1);
		memoryUsageUpdated();
	}
	
	public void swapTiles(Rectangle r1, Rectangle r2)
	{
		//Both rectangles must have the same size
		if (!r1.getSize().equals(r2.getSize()))
		{
			return;
		}
		
		//The tileset swap drop is invalid if the copy region and
		//the region to copy intersect.
		if (r1.intersects(r2))
		{
			return;
		}		
		
		//Must convert tileset selection representation from separate fields to a rectangle
		Rectangle tset = new Rectangle(0, 0, getFramesAcross(), getFramesDown());
		if (!tset.contains(r1) || !tset.contains(r2))
		{
			//Rectangles from source and target should be within tileset
			return;
		}
		
		int r1index, r2index;
		int cols = r1.width;
		int rows = r1.height;
		
		EditableTile[] temp = new EditableTile[r1.width * r1.height];
		
		//1. Copy range 1 to temp
		 
		for (int i = 0; i < rows; i++)
		{
			for (int j = 0; j < cols; j++)
			{
				// For example, at 5 across, cell (2, 1) of the rectangle at x=1, y=0 is index 1 *
				// 5 + 1 + 2 = 8.
				r1index = (r1.y+i) * getFramesAcross() + r1.x + j;
				temp[i * cols + j] = tiles.get(r1index);
			}
		}
		
		//2. Copy range 2 to range 1
		
		for (int i = 0; i < rows; i++)
		{
			for (int j = 0; j < cols; j++)
			{
				r1index = (r1.y+i) * getFramesAcross() + r1.x + j;
				r2index = (r2.y+i) * getFramesAcross() + r2.x + j;
				tiles.set(r1index, tiles.get(r2index));
			}
		}
		
		//3. Copy temp to range 2
		
		for (int i = 0; i < rows; i++)
		{
			for (int j = 0; j < cols; j++)
			{
				r2index = (r2.y+i) * getFramesAcross() + r2.x + j;
				tiles.set(r2index, temp[i * cols + j]);
			}
		}
	}
	
	public int getNumTiles()
	{
		return tiles.size();
	}
	
	protected void clearAllTiles()
	{
		tiles.clear();
	}
	
	public void setFramesAcross(int framesAcross)
	{
		this.framesAcross = framesAcross;
	}
	
	public void setFramesDown(int framesDown)
	{
		this.framesDown = framesDown;
	}
	
	public void setTileWidth(int w)
	{
		this.tileWidth = w;
	}
	
	public void setTileHeight(int h)
	{
		this.tileHeight = h;
	}
	
	public int getTileWidth()
	{
		return tileWidth;
	}
	
	public int getTileHeight()
	{
		return tileHeight;
	}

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
		// The in-memory figure is cached until memoryUsageUpdated clears it. The on-disk figure is
		// recomputed on every call.
		if (!onDisk && atlasMemory != null)
		{
			return atlasMemory;
		}
		
		if(onDisk)
		{
			ArrayList<Integer> animIDs = new ArrayList<Integer>();
			// -1 is always the first entry, followed by the IDs of tiles that are animated or
			// autotiled.
			animIDs.add(-1);

			for(EditableTile t : getTiles())
			{
				if(t.getAnimation().getNumFrames() > 1 || t.isAutotile())
				{
					animIDs.add(t.getID());
				}
			}
			
			int i = 0;
			int [] aid = new int[animIDs.size()];
			for (int animID : animIDs)
			{
				aid[i++] = animID;
			}
			
			return Atlas.loadMemory(getID(), aid, onDisk, false);
		}
		
		else 
		{
		
			long l = 0;
			for(EditableTile t : getTiles())
			{
				l += t.getAnimation().getSizeInMemory();
			}
			
			atlasMemory = new long[Scale.values().length];
			
			int i = 0;
			for (Scale scale : Scale.values())
			{
				// The entries follow Scale.values() order, with the summed size multiplied by the
				// square of each scale's value.
				atlasMemory[i++] = (long) (l * scale.value * scale.value);
			}
		}
		
		return atlasMemory;
	}
	
	/**
	 * Set memory usage to be null, it will be updated.
	 */
	@Override
	public void memoryUsageUpdated()
	{
		// The owning atlas is notified as well, so its totals are recomputed too.
		atlasMemory = null;
		Game.getGame().getAtlas(getAtlasID()).memoryUsageUpdated();
	}
	
	public void markAsMustWrite()
	{
		// Both targets are dirtied together, and each one is cleared on its own.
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
