package callera.core.lib.io.read;

import java.util.HashMap;

import org.w3c.dom.Element;

import callera.core.api.Reference;
import callera.core.engine.sound.ISoundClip;
import callera.core.lib.Resource;
import callera.core.lib.io.AbstractReader;

/**
 * Reads a "sound" element (or "music", as imported sounds are tagged): its file type, whether
 * it streams and loops, and the common desc, shared, oid and atlasID. The sound data stays in
 * resources/ID.mp3 and ID.ogg.
 */
public final class SoundReader extends AbstractReader
{
	@Override
	public boolean accepts(String type)
	{
		return type.equals("sound") || type.equals("music");
	}

	/**
	 * A missing "loop" means looping; a missing oid is -1; a missing or negative atlasID is 0.
	 */
	@Override
	public Resource read(Reference r, String type, String name, Element e, HashMap<Integer, Integer> map)
	{
		return new ISoundClip(r, name, readString(e, "desc"), readBool(e, "shared"), readInt(e, "oid", -1),
			readString(e, "type"), readBool(e, "stream"), Boolean.parseBoolean(readString(e, "loop", "true")),
			Math.max(0, readInt(e, "atlasID", 0)));
	}
}
