package callera.core.lib.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import callera.core.api.Reference;
import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;

/**
 * The registry of resource readers and writers, and access to the current game's files by their
 * path inside the game folder.
 */
public final class IOHelper
{
	private IOHelper()
	{
	}

	private static final Logger log = Logger.getLogger(IOHelper.class);

	/**
	 * Where a write goes: the game folder, memory only (the element alone), the sandbox used for
	 * test runs, or the folder of a resource being shared.
	 */
	public enum WriteType
	{
		TO_DISK, TO_MEMORY, TO_SANDBOX, TO_SHARE
	}

	private static final ArrayList<AbstractReader> readers = new ArrayList<AbstractReader>();
	private static final ArrayList<AbstractWriter> writers = new ArrayList<AbstractWriter>();

	public static void registerReader(AbstractReader reader)
	{
		readers.add(reader);
	}

	public static void registerWriter(AbstractWriter writer)
	{
		writers.add(writer);
	}

	public static Resource read(Reference r, String type, String name, Element e)
	{
		return read(r, type, name, e, new HashMap<Integer, Integer>());
	}

	/**
	 * Reads the element with the first registered reader that accepts type; null when none does.
	 */
	public static Resource read(Reference r, String type, String name, Element e, HashMap<Integer, Integer> map)
	{
		for(AbstractReader reader : readers)
		{
			if(reader.accepts(type))
			{
				return reader.read(r, type, name, e, map);
			}
		}
		log.error("No reader for resource type: " + type);
		return null;
	}

	/**
	 * Writes the resource with the first registered writer that accepts it; null when none does.
	 */
	public static Element write(Document document, Game game, Resource r, Reference ref, WriteType type, int originalID)
	{
		for(AbstractWriter writer : writers)
		{
			if(writer.accepts(r))
			{
				return writer.write(document, game, r, ref, type, originalID);
			}
		}
		log.error("No writer for resource: " + r.getName());
		return null;
	}

	/**
	 * The file at url inside the current game's folder.
	 */
	public static File getResource(String url)
	{
		return new File(Locations.getCurrentGameLocation() + url);
	}

	public static InputStream getResourceAsStream(String url) throws IOException
	{
		return new FileInputStream(getResource(url));
	}

	public static Document readXMLFromResource(String url) throws IOException
	{
		return FileHelper.readXMLFromFile(getResource(url));
	}
}
