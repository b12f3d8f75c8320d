/*
 * Builds the background element from the background's fields and its animation's frame durations,
 * then writes the frame images only for write types other than TO_MEMORY, and only when the write
 * is a share or the dirty flag for its target is set. Which flag is cleared depends on the write
 * type: a sandbox write clears the cache flag, a game save clears the disk flag, and a share
 * clears neither. If writing an image throws an IOException, the error is logged, the flag stays
 * set, and the element is still returned.
 */
package callera.sw.io.write.resource;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import callera.core.api.Reference;
import callera.core.lib.Game;
import callera.core.lib.Game.Scale;
import callera.core.lib.Resource;
import callera.core.lib.io.AbstractWriter;
import callera.core.lib.io.IOHelper;
import callera.sw.data.EditableAnimation;
import callera.sw.data.EditableBackground;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;

/**
 * Writes an EditableBackground as the background element that callera.sw.io.read.BackgroundReader
 * reads. When the frames changed, frame i is written for every enabled scale as
 * resources/&lt;id&gt;-&lt;i&gt;&lt;suffix&gt;.png.
 */
public final class BackgroundWriter implements AbstractWriter
{
	private static final Logger log = Logger.getLogger(BackgroundWriter.class);
	
	@Override
	public boolean accepts(Resource r)
	{
		return r instanceof EditableBackground;
	}
	
	@Override
	public Element write(Document document, Game game, Resource r, Reference ref, IOHelper.WriteType type, int originalID)
	{
		EditableBackground b = (EditableBackground) r;
		EditableAnimation anim = b.getAnimation();
		
		// The durations become one comma-joined attribute: durations 100 and 200 give "100,200",
		// and no frames give an empty string.
		String[] durations = new String[anim.getNumFrames()];
		
		for(int i = 0; i < durations.length; i++)
		{
			durations[i] = String.valueOf(anim.getDuration(i));
		}
		
		Element e = document.createElement("background");
		e.setAttribute("id", String.valueOf(b.getID()));
		e.setAttribute("name", b.getName());
		e.setAttribute("desc", b.getDescription());
		e.setAttribute("shared", String.valueOf(b.isShared()));
		e.setAttribute("oid", String.valueOf(b.getOnlineID()));
		e.setAttribute("atlasID", String.valueOf(b.getAtlasID()));
		e.setAttribute("dx", String.valueOf(b.getXVelocity()));
		e.setAttribute("dy", String.valueOf(b.getYVelocity()));
		e.setAttribute("xpf", String.valueOf(b.getXParallaxFactor()));
		e.setAttribute("ypf", String.valueOf(b.getYParallaxFactor()));
		e.setAttribute("width", String.valueOf(b.getWidth()));
		e.setAttribute("height", String.valueOf(b.getHeight()));
		e.setAttribute("resized", String.valueOf(b.isResized()));
		e.setAttribute("repeats", String.valueOf(b.isRepeats()));
		e.setAttribute("numframes", String.valueOf(anim.getNumFrames()));
		e.setAttribute("durations", String.join(",", durations));
		
		// Sandbox writes follow the cache flag, game saves the disk flag; a share always writes.
		boolean temp = type == IOHelper.WriteType.TO_SANDBOX;
		boolean share = type == IOHelper.WriteType.TO_SHARE;
		
		if(type != IOHelper.WriteType.TO_MEMORY && (share || (temp ? b.mustWriteToCache() : b.mustWriteToDisk())))
		{
			try
			{
				for(Scale scale : game.projectScales.getEnabledScales())
				{
					for(int i = 0; i < anim.getNumFrames(); i++)
					{
						// Passing temp and share lets getResourceLocation choose the target
						// folder; background 7, frame 2 is named 7-2 followed by the scale's
						// suffix and .png.
						String loc = Locations.getResourceLocation(game, b.getID() + "-" + i, scale.getSuffix() + ".png", temp, share);
						FileHelper.writeToPNG(loc, anim.getFrame(i, scale).getImage());
					}
				}
				
				// Clearing comes only after every frame of every scale has been written, so a
				// failure midway leaves the flag set and the next write tries again.
				if(temp)
				{
					b.markCacheAsClean();
				}
				
				else if(!share)
				{
					b.markDiskAsClean();
				}
			}
			
			catch(IOException ex)
			{
				// The exception stops here, so the caller still gets the element even though some
				// images may not have been written.
				log.error(ex.getMessage(), ex);
			}
		}
		
		return e;
	}
}
