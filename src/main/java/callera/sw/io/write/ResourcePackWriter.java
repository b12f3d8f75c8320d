package callera.sw.io.write;

import callera.core.lib.Game;
import callera.sw.util.Locations;

/**
 * Writes the resources linked into the game, rather than its own, to linked/data.xml: a pack
 * element like resources/data.xml. With no linked resources it is an empty pack.
 */
public final class ResourcePackWriter
{
	private ResourcePackWriter()
	{
	}
	
	public static void write(Game game)
	{
		ResourceFileWriter.writePack(game, Locations.getGamePath(game, "linked") + "data.xml", true);
	}
}
