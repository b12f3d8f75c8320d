package callera.sw.io.write.resource;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import callera.core.api.Reference;
import callera.core.engine.sound.ISoundClip;
import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.core.lib.io.AbstractWriter;
import callera.core.lib.io.IOHelper;
import callera.sw.util.Locations;

/**
 * Writes an ISoundClip as the element SoundReader reads. The tag is "music", the one
 * ResourceImporter takes sound data from. The mp3 and ogg data it holds are written to
 * resources/&lt;id&gt;.mp3 and .ogg: a sound holds them only once the sound editor has loaded or
 * imported them, and the editor marks nothing, so holding them is what says they may have changed.
 * A share copies the game's files instead.
 */
public final class SoundWriter implements AbstractWriter
{
	private static final Logger log = Logger.getLogger(SoundWriter.class);
	
	@Override
	public boolean accepts(Resource r)
	{
		return r instanceof ISoundClip;
	}
	
	@Override
	public Element write(Document document, Game game, Resource r, Reference ref, IOHelper.WriteType type, int originalID)
	{
		ISoundClip sound = (ISoundClip) r;
		
		Element e = document.createElement("music");
		e.setAttribute("id", String.valueOf(sound.getID()));
		e.setAttribute("name", sound.getName());
		e.setAttribute("desc", sound.getDescription());
		e.setAttribute("shared", String.valueOf(sound.isShared()));
		e.setAttribute("oid", String.valueOf(sound.getOnlineID()));
		e.setAttribute("atlasID", String.valueOf(sound.getAtlasID()));
		e.setAttribute("stream", String.valueOf(sound.isStream()));
		e.setAttribute("loop", String.valueOf(sound.isLooping()));
		
		boolean temp = type == IOHelper.WriteType.TO_SANDBOX;
		
		try
		{
			if(type == IOHelper.WriteType.TO_SHARE)
			{
				for(String ext : new String[] { ".mp3", ".ogg" })
				{
					File src = new File(Locations.getResourceLocation(game, String.valueOf(originalID), ext, false, false));
					
					if(src.exists())
					{
						FileUtils.copyFile(src, new File(Locations.getResourceLocation(game, sound, ext, false, true)));
					}
				}
			}
			
			// Sandbox writes follow the cache flag, game saves the disk flag, unless the sound holds
			// its data.
			else if(type != IOHelper.WriteType.TO_MEMORY && (sound.getBytesMP3() != null || sound.getBytesOGG() != null
				|| (temp ? sound.mustWriteToCache() : sound.mustWriteToDisk())))
			{
				if(sound.getBytesMP3() != null)
				{
					FileUtils.writeByteArrayToFile(new File(Locations.getResourceLocation(game, sound, ".mp3", temp, false)), sound.getBytesMP3());
				}
				
				if(sound.getBytesOGG() != null)
				{
					FileUtils.writeByteArrayToFile(new File(Locations.getResourceLocation(game, sound, ".ogg", temp, false)), sound.getBytesOGG());
				}
				
				if(temp)
				{
					sound.markCacheAsClean();
				}
				
				else
				{
					sound.markDiskAsClean();
				}
			}
		}
		
		catch(IOException ex)
		{
			log.error(ex.getMessage(), ex);
		}
		
		return e;
	}
}
