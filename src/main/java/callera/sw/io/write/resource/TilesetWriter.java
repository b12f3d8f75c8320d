package callera.sw.io.write.resource;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import callera.core.api.Reference;
import callera.core.lib.Game;
import callera.core.lib.Game.Scale;
import callera.core.lib.Resource;
import callera.core.lib.io.AbstractWriter;
import callera.core.lib.io.IOHelper;
import callera.core.lib.tile.AutotileFormat;
import callera.sw.data.EditableTile;
import callera.sw.data.EditableTileset;
import callera.sw.data.TileAnimation;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;

/**
 * Writes an EditableTileset as the tileset element TilesetReader reads, with a tile child per
 * tile. When the tiles changed, the tileset image (frame 0 of each tile in its cell) is written
 * for every enabled scale as resources/&lt;id&gt;&lt;suffix&gt;.png, and the frames of each
 * animated tile and autotile side by side as resources/&lt;id&gt;-&lt;tileID&gt;&lt;suffix&gt;.png.
 */
public final class TilesetWriter implements AbstractWriter
{
	private static final Logger log = Logger.getLogger(TilesetWriter.class);
	
	@Override
	public boolean accepts(Resource r)
	{
		return r instanceof EditableTileset;
	}
	
	@Override
	public Element write(Document document, Game game, Resource r, Reference ref, IOHelper.WriteType type, int originalID)
	{
		EditableTileset ts = (EditableTileset) r;
		
		Element e = document.createElement("tileset");
		e.setAttribute("id", String.valueOf(ts.getID()));
		e.setAttribute("name", ts.getName());
		e.setAttribute("desc", ts.getDescription());
		e.setAttribute("shared", String.valueOf(ts.isShared()));
		e.setAttribute("oid", String.valueOf(ts.getOnlineID()));
		e.setAttribute("atlasID", String.valueOf(ts.getAtlasID()));
		e.setAttribute("across", String.valueOf(ts.getFramesAcross()));
		e.setAttribute("down", String.valueOf(ts.getFramesDown()));
		e.setAttribute("tw", String.valueOf(ts.getTileWidth()));
		e.setAttribute("th", String.valueOf(ts.getTileHeight()));
		
		for(int i = 0; i < ts.getTiles().size(); i++)
		{
			EditableTile tile = ts.getTiles().get(i);
			
			if(tile != null)
			{
				e.appendChild(writeTile(document, tile, i));
			}
		}
		
		// Sandbox writes follow the cache flag, game saves the disk flag; a share always writes.
		boolean temp = type == IOHelper.WriteType.TO_SANDBOX;
		boolean share = type == IOHelper.WriteType.TO_SHARE;
		
		if(type != IOHelper.WriteType.TO_MEMORY && (share || (temp ? ts.mustWriteToCache() : ts.mustWriteToDisk())))
		{
			try
			{
				for(Scale scale : game.projectScales.getEnabledScales())
				{
					FileHelper.writeToPNG(Locations.getResourceLocation(game, ts, scale.getSuffix() + ".png", temp, share), writeTilesetImage(ts, scale));
					
					for(EditableTile tile : ts.getTiles())
					{
						if(tile != null && (tile.getAnimation().getNumFrames() > 1 || tile.isAutotile()))
						{
							String loc = Locations.getResourceLocation(game, ts.getID() + "-" + tile.getTileID(), scale.getSuffix() + ".png", temp, share);
							FileHelper.writeToPNG(loc, writeTileAnimation(tile.getAnimation(), ts.getTileWidth(), ts.getTileHeight(), scale, tile.getAutotileFormat()));
						}
					}
				}
				
				if(temp)
				{
					ts.markCacheAsClean();
				}
				
				else if(!share)
				{
					ts.markDiskAsClean();
				}
			}
			
			catch(IOException ex)
			{
				log.error(ex.getMessage(), ex);
			}
		}
		
		return e;
	}
	
	private static Element writeTile(Document document, EditableTile tile, int order)
	{
		TileAnimation anim = tile.getAnimation();
		String[] durations = new String[anim.getNumFrames()];
		
		for(int i = 0; i < durations.length; i++)
		{
			durations[i] = String.valueOf(anim.getDuration(i));
		}
		
		Element e = document.createElement("tile");
		e.setAttribute("id", String.valueOf(tile.getTileID()));
		e.setAttribute("order", String.valueOf(order));
		e.setAttribute("collision", String.valueOf(tile.getCollisionID()));
		e.setAttribute("loop", String.valueOf(tile.isLooping()));
		e.setAttribute("data", tile.getData());
		e.setAttribute("durations", String.join(",", durations));
		
		if(tile.getAutotileFormat() != null)
		{
			e.setAttribute("autotile", String.valueOf(tile.getAutotileFormat().id));
		}
		
		if(tile.getAutotileMergeSet() != null)
		{
			ArrayList<String> ids = new ArrayList<String>();
			
			for(int id : tile.getAutotileMergeSet())
			{
				ids.add(String.valueOf(id));
			}
			
			e.setAttribute("merge", String.join(",", ids));
		}
		
		return e;
	}
	
	/**
	 * The tileset image at the scale: frame 0 of each tile (an autotile's default look) in its
	 * cell, row by row, framesAcross cells wide.
	 */
	public static BufferedImage writeTilesetImage(EditableTileset ts, Scale scale)
	{
		int w = (int) (ts.getTileWidth() * scale.value);
		int h = (int) (ts.getTileHeight() * scale.value);
		int across = Math.max(1, ts.getFramesAcross());
		int down = Math.max(ts.getFramesDown(), (ts.getNumTiles() + across - 1) / across);
		
		BufferedImage img = new BufferedImage(w * across, Math.max(1, h * down), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		
		for(int i = 0; i < ts.getNumTiles(); i++)
		{
			EditableTile tile = ts.getTiles().get(i);
			
			if(tile != null && tile.getDefaultAnimation().getNumFrames() > 0)
			{
				g.drawImage(tile.getDefaultAnimation().getFrame(0, scale).getImage(), (i % across) * w, (i / across) * h, w, h, null);
			}
		}
		
		g.dispose();
		return img;
	}
	
	/**
	 * The frames at the scale side by side, each one tile, or for an autotile format tilesAcross by
	 * tilesDown tiles.
	 */
	public static BufferedImage writeTileAnimation(TileAnimation anim, int tw, int th, Scale scale, AutotileFormat format)
	{
		int w = (int) (tw * (format == null ? 1 : format.tilesAcross) * scale.value);
		int h = (int) (th * (format == null ? 1 : format.tilesDown) * scale.value);
		
		BufferedImage strip = new BufferedImage(Math.max(1, w * anim.getNumFrames()), h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = strip.createGraphics();
		
		for(int i = 0; i < anim.getNumFrames(); i++)
		{
			g.drawImage(anim.getFrame(i, scale).getImage(), i * w, 0, w, h, null);
		}
		
		g.dispose();
		return strip;
	}
	
	/**
	 * The 1x tileset image, framesAcross by framesDown tiles, with below it one row per animated
	 * tile (in tile order) holding its frames side by side, as ResourceImporter cuts it apart.
	 */
	public static BufferedImage writeFullTilesetImage(EditableTileset ts)
	{
		int tw = ts.getTileWidth();
		int th = ts.getTileHeight();
		ArrayList<TileAnimation> animated = new ArrayList<TileAnimation>();
		int width = tw * ts.getFramesAcross();
		
		for(EditableTile tile : ts.getTiles())
		{
			if(tile != null && tile.getAnimation().getNumFrames() > 1)
			{
				animated.add(tile.getDefaultAnimation());
				width = Math.max(width, tw * tile.getAnimation().getNumFrames());
			}
		}
		
		BufferedImage full = new BufferedImage(Math.max(1, width), Math.max(1, th * (ts.getFramesDown() + animated.size())), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = full.createGraphics();
		g.drawImage(writeTilesetImage(ts, Scale.X1), 0, 0, null);
		
		int y = th * ts.getFramesDown();
		
		for(TileAnimation anim : animated)
		{
			g.drawImage(writeTileAnimation(anim, tw, th, Scale.X1, null), 0, y, null);
			y += th;
		}
		
		g.dispose();
		return full;
	}
}
