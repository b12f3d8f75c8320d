package callera.sw.data;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import callera.core.engine.shapes.ShapeEntry;
import callera.core.lib.Game.Scale;
import callera.core.lib.io.IOHelper;
import callera.core.lib.tile.AutotileFormat;
import callera.sw.actions.AnimationManager;
import callera.sw.util.FileHelper;
import callera.sw.util.gfx.ImageUtil;

/**
 * The frames of one tile. A still tile's image is its cell of the tileset image. An animated
 * tile, or an autotile, keeps its frames side by side in resources/&lt;tilesetID&gt;-&lt;tileID&gt;
 * &lt;scale suffix&gt;.png; an autotile frame is the whole autotile source, tilesAcross by
 * tilesDown tiles.
 */
public final class TileAnimation extends EditableAnimation
{
	private static final Logger log = Logger.getLogger(TileAnimation.class);
	
	private final EditableTileset tileset;
	
	public TileAnimation(EditableTileset parent, int animationID)
	{
		super(parent, animationID);
		tileset = parent;
	}
	
	/**
	 * @param frameIndex the tile's cell in the tileset image
	 * @param allImages the cells of the tileset image at each scale to load
	 */
	public TileAnimation(EditableTileset parent, int tileID, int frameIndex, String name, HashMap<Integer, ShapeEntry> shape, boolean looping, boolean sync, 
			AutotileFormat format, int[] durations, Map<Scale, BufferedImage[]> allImages)
	{
		super(parent.getReferenceCopy(), tileID, name, shape, looping, sync);
		tileset = parent;
		initImageList();
		
		for(Map.Entry<Scale, BufferedImage[]> entry : allImages.entrySet())
		{
			loadFrames(entry.getKey(), tileID, frameIndex, format, durations, entry.getValue());
		}
	}
	
	@Override
	public TileAnimation copy()
	{
		TileAnimation t = new TileAnimation(tileset, getID());
		copyTo(t);
		return t;
	}
	
	/**
	 * Loads the tile's frames for the scales in allImages, the 1x one only when allScales is set.
	 * A still tile takes its cell again; an animated tile or autotile reads its frames only for
	 * scales that hold none yet.
	 */
	public void setScaleImages(EditableTile tile, Map<Scale, BufferedImage[]> allImages, boolean allScales)
	{
		int[] durations = new int[tile.getAutotileFormat() == null ? getNumFrames() : Math.max(1, getNumFrames())];
		
		for(int i = 0; i < getNumFrames(); i++)
		{
			durations[i] = getDuration(i);
		}
		
		for(Map.Entry<Scale, BufferedImage[]> entry : allImages.entrySet())
		{
			if(entry.getKey() != Scale.X1 || allScales)
			{
				loadFrames(entry.getKey(), tile.getTileID(), tile.getFrameIndex(), tile.getAutotileFormat(), durations, entry.getValue());
			}
		}
	}
	
	private void loadFrames(Scale scale, int tileID, int frameIndex, AutotileFormat format, int[] durations, BufferedImage[] cells)
	{
		List<Frame> frames = imageList.get(scale);
		
		if(durations.length <= 1 && format == null)
		{
			// A tile past the end of the image has no cell.
			if(frameIndex < cells.length)
			{
				if(frames.isEmpty())
				{
					frames.add(new Frame(cells[frameIndex], durations.length == 0 ? 100 : durations[0]));
				}
				
				else
				{
					frames.get(0).setImage(cells[frameIndex]);
				}
			}
		}
		
		else if(frames.isEmpty())
		{
			BufferedImage[] strip = loadStrip(scale, tileID, format, durations.length);
			
			for(int i = 0; i < strip.length; i++)
			{
				frames.add(new Frame(strip[i], durations[i]));
			}
		}
	}
	
	/**
	 * A missing scaled file is made from the 1x one and written beside it; an unreadable file
	 * gives blank frames.
	 */
	private BufferedImage[] loadStrip(Scale scale, int tileID, AutotileFormat format, int count)
	{
		int w = (int) (tileset.getTileWidth() * (format == null ? 1 : format.tilesAcross) * scale.value);
		int h = (int) (tileset.getTileHeight() * (format == null ? 1 : format.tilesDown) * scale.value);
		String url = "resources" + File.separator + tileset.getID() + "-" + tileID;
		File file = IOHelper.getResource(url + scale.getSuffix() + ".png");
		BufferedImage source;
		
		try
		{
			if(scale != Scale.X1 && !file.exists())
			{
				source = ImageUtil.rescaleImage(ImageUtil.readRasterImage(IOHelper.getResource(url + ".png")), scale, Scale.X1);
				FileHelper.writeToPNG(file.getPath(), source);
				log.warn("Missing " + scale + " size tile animation image. Wrote it to " + file);
			}
			
			else
			{
				source = ImageUtil.readRasterImage(file);
			}
		}
		
		catch(IOException e)
		{
			log.error("Could not load the animation of tile " + tileID + " in tileset " + tileset.getID() + ". Using blank frames.", e);
			source = new BufferedImage(w * count, h, BufferedImage.TYPE_INT_ARGB);
		}
		
		BufferedImage[] strip = new BufferedImage[count];
		
		for(int i = 0; i < count; i++)
		{
			strip[i] = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = strip[i].createGraphics();
			g.drawImage(source, 0, 0, w, h, i * w, 0, (i + 1) * w, h, null);
			g.dispose();
		}
		
		return strip;
	}
	
	/**
	 * Builds one tile-sized animation per entry of the format, each frame put together from four
	 * quarter tiles of the matching autotile frame. They run on the animation timer.
	 */
	public TileAnimation[] createAutotileAnimations(AutotileFormat format)
	{
		TileAnimation[] anims = new TileAnimation[format.autotileArrayLength];
		
		for(int a = 0; a < anims.length; a++)
		{
			AutotileFormat.Corners c = format.animCorners[a];
			int[] quarters = { c.topLeft, c.topRight, c.bottomLeft, c.bottomRight };
			
			anims[a] = new TileAnimation(tileset, getID());
			anims[a].looping = looping;
			anims[a].sync = sync;
			anims[a].shapes = shapes;
			
			for(Map.Entry<Scale, List<Frame>> entry : imageList.entrySet())
			{
				for(Frame f : entry.getValue())
				{
					BufferedImage sheet = f.getImage();
					int cols = 2 * format.tilesAcross;
					int qw = sheet.getWidth() / cols;
					int qh = sheet.getHeight() / (2 * format.tilesDown);
					
					BufferedImage img = new BufferedImage(2 * qw, 2 * qh, BufferedImage.TYPE_INT_ARGB);
					Graphics2D g = img.createGraphics();
					
					for(int q = 0; q < 4; q++)
					{
						int sx = (quarters[q] % cols) * qw;
						int sy = (quarters[q] / cols) * qh;
						int dx = (q % 2) * qw;
						int dy = (q / 2) * qh;
						g.drawImage(sheet, dx, dy, dx + qw, dy + qh, sx, sy, sx + qw, sy + qh, null);
					}
					
					g.dispose();
					anims[a].addFrame(new Frame(img, f.getDuration()), entry.getKey());
				}
			}
			
			AnimationManager.instance().addListener(anims[a]);
		}
		
		return anims;
	}
}
