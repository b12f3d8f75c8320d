/*
 * Builds the sprite element with one anim child per animation, each carrying its layout, timing,
 * origin and shape children. Image files are written under the same write-type and dirty-flag
 * rules as the other resource writers, with flags cleared only after every sheet has been written.
 * layout is shared by writeAnimation and writeAnimationSheet, so the across, down, width and
 * height attributes describe the same grid that the PNG is drawn in. writeFullSpriteSheet reuses
 * writeAnimationSheet at 1x to build a single image and writes nothing to disk.
 */
package callera.sw.io.write.resource;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import callera.core.api.Reference;
import callera.core.engine.shapes.ShapeEntry;
import callera.core.lib.Game;
import callera.core.lib.Game.Scale;
import callera.core.lib.Resource;
import callera.core.lib.io.AbstractWriter;
import callera.core.lib.io.IOHelper;
import callera.sw.data.EditableAnimation;
import callera.sw.data.EditableSprite;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;
import callera.thirdparty.org.jbox2d.collision.CircleDef;
import callera.thirdparty.org.jbox2d.collision.PolygonDef;
import callera.thirdparty.org.jbox2d.collision.ShapeDef;
import callera.thirdparty.org.jbox2d.common.Vec2;

/**
 * Writes an EditableSprite as the sprite element SpriteReader reads, one anim child per animation
 * with its collision shapes. When the frames changed, each animation's frames are written as one
 * sheet per enabled scale, resources/&lt;spriteID&gt;-&lt;animationID&gt;&lt;suffix&gt;.png: a
 * grid ceil(sqrt(n)) frames across for version 2 and up, as EditableAnimation loads them, else
 * one row.
 */
public final class SpriteWriter implements AbstractWriter
{
	private static final Logger log = Logger.getLogger(SpriteWriter.class);
	
	@Override
	public boolean accepts(Resource r)
	{
		return r instanceof EditableSprite;
	}
	
	@Override
	public Element write(Document document, Game game, Resource r, Reference ref, IOHelper.WriteType type, int originalID)
	{
		EditableSprite sprite = (EditableSprite) r;
		
		Element e = document.createElement("sprite");
		e.setAttribute("id", String.valueOf(sprite.getID()));
		e.setAttribute("name", sprite.getName());
		e.setAttribute("desc", sprite.getDescription());
		e.setAttribute("shared", String.valueOf(sprite.isShared()));
		e.setAttribute("oid", String.valueOf(sprite.getOnlineID()));
		e.setAttribute("atlasID", String.valueOf(sprite.getAtlasID()));
		e.setAttribute("defaultAnimation", String.valueOf(sprite.getDefaultAnimation()));
		e.setAttribute("width", String.valueOf(sprite.getWidth()));
		e.setAttribute("height", String.valueOf(sprite.getHeight()));
		
		// The anim children follow getAnimations order, which is the same order
		// writeFullSpriteSheet stacks the sheets in.
		for(EditableAnimation a : sprite.getAnimations())
		{
			e.appendChild(writeAnimation(document, a));
		}
		
		// Sandbox writes follow the cache flag, game saves the disk flag; a share always writes.
		boolean temp = type == IOHelper.WriteType.TO_SANDBOX;
		boolean share = type == IOHelper.WriteType.TO_SHARE;
		
		if(type != IOHelper.WriteType.TO_MEMORY && (share || (temp ? sprite.mustWriteToCache() : sprite.mustWriteToDisk())))
		{
			try
			{
				for(EditableAnimation a : sprite.getAnimations())
				{
					for(Scale scale : game.projectScales.getEnabledScales())
					{
						// An animation with no frames gets no file, because writeAnimationSheet
						// reads frame 0 to size the sheet.
						if(a.getNumFrames() > 0)
						{
							String loc = Locations.getResourceLocation(game, sprite.getID() + "-" + a.getID(), scale.getSuffix() + ".png", temp, share);
							FileHelper.writeToPNG(loc, writeAnimationSheet(a, scale));
						}
					}
				}
				
				if(temp)
				{
					sprite.markCacheAsClean();
				}
				
				else if(!share)
				{
					sprite.markDiskAsClean();
				}
			}
			
			catch(IOException ex)
			{
				// The IOException is logged, the dirty flag stays set, and the element is still
				// returned.
				log.error(ex.getMessage(), ex);
			}
		}
		
		return e;
	}
	
	private static Element writeAnimation(Document document, EditableAnimation a)
	{
		int[] size = layout(a);
		String[] durations = new String[a.getNumFrames()];
		
		for(int i = 0; i < durations.length; i++)
		{
			durations[i] = String.valueOf(a.getDuration(i));
		}
		
		Element e = document.createElement("anim");
		e.setAttribute("id", String.valueOf(a.getID()));
		e.setAttribute("name", a.getName());
		e.setAttribute("version", String.valueOf(a.getVersion()));
		e.setAttribute("across", String.valueOf(size[0]));
		e.setAttribute("down", String.valueOf(size[1]));
		e.setAttribute("numframes", String.valueOf(a.getNumFrames()));
		e.setAttribute("durations", String.join(",", durations));
		// The origin is truncated to whole numbers, so 3.7 becomes 3.
		e.setAttribute("originx", String.valueOf((int) a.getOriginPoint().x));
		e.setAttribute("originy", String.valueOf((int) a.getOriginPoint().y));
		e.setAttribute("loop", String.valueOf(a.isLooping()));
		e.setAttribute("sync", String.valueOf(a.isSynced()));
		
		// The size of the 1x sheet, which writeFullSpriteSheet stacks.
		int w = a.getNumFrames() == 0 ? 0 : a.getImage(0).getWidth(null);
		int h = a.getNumFrames() == 0 ? 0 : a.getImage(0).getHeight(null);
		e.setAttribute("width", String.valueOf(w * size[0]));
		e.setAttribute("height", String.valueOf(h * size[1]));
		
		for(ShapeEntry entry : a.getShapes().values())
		{
			// Null entries in the shape map are skipped.
			if(entry != null)
			{
				e.appendChild(writeShape(document, entry));
			}
		}
		
		return e;
	}
	
	/**
	 * The element's tag is the shape type that ShapeFactory.create takes, "circle" with "r,x,y" as
	 * whole numbers or "poly" with the vertex count and then x,y pairs.
	 */
	private static Element writeShape(Document document, ShapeEntry entry)
	{
		ShapeDef shape = entry.getShape();
		Element e;
		
		if(shape instanceof CircleDef)
		{
			CircleDef c = (CircleDef) shape;
			e = document.createElement("circle");
			// The circle's values are truncated by the int casts, so a radius of 5.9 is written as
			// 5, while polygon coordinates keep their fractions.
			e.setAttribute("data", (int) c.radius + "," + (int) c.localPosition.x + "," + (int) c.localPosition.y);
		}
		
		else
		{
			// Any shape that isn't a CircleDef is cast to PolygonDef, so it must be one.
			Vec2[] pts = ((PolygonDef) shape).getVertexArray();
			// A triangle (0,0), (4,0), (0,3) gives the count 3 followed by the six coordinates in
			// vertex order.
			StringBuilder data = new StringBuilder().append(pts.length);
			
			for(Vec2 v : pts)
			{
				data.append(",").append(v.x).append(",").append(v.y);
			}
			
			e = document.createElement("poly");
			e.setAttribute("data", data.toString());
		}
		
		e.setAttribute("id", String.valueOf(entry.getID()));
		e.setAttribute("name", entry.getName());
		e.setAttribute("fric", String.valueOf(shape.friction));
		e.setAttribute("rest", String.valueOf(shape.restitution));
		e.setAttribute("density", String.valueOf(shape.density));
		e.setAttribute("sensor", String.valueOf(shape.isSensor));
		e.setAttribute("gid", String.valueOf(shape.groupID));
		return e;
	}
	
	/**
	 * @return frames across and down in the animation's sheet
	 */
	private static int[] layout(EditableAnimation a)
	{
		int n = a.getNumFrames();
		
		// Below version 2, every frame sits in one row: 5 frames give 5 across by 1 down.
		if(a.getVersion() < 2)
		{
			return new int[] { n, 1 };
		}
		
		// 5 frames give across 3 and down ceil(5/3) = 2, leaving one cell empty; 0 frames give 0
		// by 0.
		int across = (int) Math.ceil(Math.sqrt(n));
		return new int[] { across, across == 0 ? 0 : (int) Math.ceil((float) n / across) };
	}
	
	private static BufferedImage writeAnimationSheet(EditableAnimation a, Scale scale)
	{
		int[] size = layout(a);
		// Frame 0 at this scale sets the cell size for every frame, so the animation needs at
		// least one frame.
		int w = a.getFrame(0, scale).getImage().getWidth();
		int h = a.getFrame(0, scale).getImage().getHeight();
		
		BufferedImage sheet = new BufferedImage(w * size[0], h * size[1], BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = sheet.createGraphics();
		
		for(int i = 0; i < a.getNumFrames(); i++)
		{
			// Frame i goes to column i % across and row i / across; with 3 across, frame 4 lands
			// in column 1 of row 1.
			g.drawImage(a.getFrame(i, scale).getImage(), (i % size[0]) * w, (i / size[0]) * h, null);
		}
		
		g.dispose();
		return sheet;
	}
	
	/**
	 * The 1x sheets of all animations stacked from the top, in the order of the anim elements, as
	 * ResourceImporter cuts them apart.
	 */
	public static BufferedImage writeFullSpriteSheet(EditableSprite sprite)
	{
		ArrayList<BufferedImage> sheets = new ArrayList<BufferedImage>();
		// Width starts at 1 and height is raised to at least 1 below, because BufferedImage
		// rejects a zero size when no animation has frames.
		int width = 1;
		int height = 0;
		
		for(EditableAnimation a : sprite.getAnimations())
		{
			if(a.getNumFrames() > 0)
			{
				// Animations without frames add no rows, so the sheets after them move up instead
				// of leaving a gap.
				BufferedImage sheet = writeAnimationSheet(a, Scale.X1);
				sheets.add(sheet);
				width = Math.max(width, sheet.getWidth());
				height += sheet.getHeight();
			}
		}
		
		BufferedImage full = new BufferedImage(width, Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = full.createGraphics();
		int y = 0;
		
		for(BufferedImage sheet : sheets)
		{
			// Each sheet is drawn at x 0; a sheet narrower than the widest leaves transparent
			// space to its right.
			g.drawImage(sheet, 0, y, null);
			y += sheet.getHeight();
		}
		
		g.dispose();
		return full;
	}
}
