package callera.sw.io.write;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import callera.core.lib.Game;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;

/**
 * Writes kit.xml for a game that is a kit: a p element (name, value) per kit property. A game
 * made from the kit takes each of them into the props of its game.xml.
 */
public final class KitFileWriter
{
	private KitFileWriter()
	{
	}
	
	private static final Logger log = Logger.getLogger(KitFileWriter.class);
	
	public static void write(Game game)
	{
		try
		{
			Document document = FileHelper.newDocument();
			Element root = document.createElement("kit");
			
			for(Map.Entry<String, String> p : game.getKitProperties().entrySet())
			{
				Element e = document.createElement("p");
				e.setAttribute("name", p.getKey());
				e.setAttribute("value", p.getValue());
				root.appendChild(e);
			}
			
			document.appendChild(root);
			FileHelper.writeXMLToFile(document, new File(Locations.getGameLocation(game) + Locations.KIT_FILE));
		}
		
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
		}
	}
}
