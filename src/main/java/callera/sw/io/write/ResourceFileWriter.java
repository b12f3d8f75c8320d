package callera.sw.io.write;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.core.lib.io.IOHelper;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;

/**
 * Writes the game's own (local) resources to resources/data.xml, a pack element holding one
 * element per resource from the writer registered for it. The writers also write the resources'
 * files that changed. The previous file is kept as a backup.
 */
public final class ResourceFileWriter
{
	private ResourceFileWriter()
	{
	}
	
	private static final Logger log = Logger.getLogger(ResourceFileWriter.class);
	
	public static void write(Game game)
	{
		String loc = Locations.getGameLocation(game) + Locations.RESOURCE_LIST;
		FileHelper.createBackup(loc);
		writePack(game, loc, false);
	}
	
	/**
	 * Writes the linked resources, or the local ones, as a pack element to the file.
	 */
	static void writePack(Game game, String loc, boolean linked)
	{
		try
		{
			Document document = FileHelper.newDocument();
			Element root = document.createElement("pack");
			
			for(Resource r : game.getResources().getResources())
			{
				if(linked ? r.isLinked() : r.isLocal())
				{
					Element e = IOHelper.write(document, game, r, r.getReferenceCopy(), IOHelper.WriteType.TO_DISK, r.getID());
					
					if(e != null)
					{
						root.appendChild(e);
					}
				}
			}
			
			document.appendChild(root);
			FileHelper.writeXMLToFile(document, new File(loc));
		}
		
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
		}
	}
}
