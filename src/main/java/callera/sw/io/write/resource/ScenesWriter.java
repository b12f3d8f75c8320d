package callera.sw.io.write.resource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import callera.core.lib.Game;
import callera.core.lib.scene.SceneModel;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;

/**
 * Saves the open scenes among the documents to save (each scene editor writes its scene through
 * SceneWriter) and writes the list of the game's scenes, scenes/scenes.xml: a scene element
 * (id, name) per scene.
 */
public final class ScenesWriter
{
	private ScenesWriter()
	{
	}
	
	private static final Logger log = Logger.getLogger(ScenesWriter.class);
	
	public static void write(Set<CalleraDoc> toSave, Game game)
	{
		for(CalleraDoc d : toSave)
		{
			if(d.getResource() instanceof SceneModel && d.isOpen())
			{
				d.getResourceEditor().getEditorComponent().save(false);
			}
		}
		
		writeList(game, game.getScenes());
	}
	
	/**
	 * Writes the list again from the scene headers in the game's scenes folder (scenes/ID.xml).
	 */
	public static void rebuildScenes(Game game)
	{
		ArrayList<SceneModel> scenes = new ArrayList<SceneModel>();
		File[] headers = new File(Locations.getGamePath(game, Locations.SCENES)).listFiles((dir, n) -> n.matches("\\d+\\.xml"));
		
		for(File f : headers == null ? new File[0] : headers)
		{
			try
			{
				Element root = FileHelper.readXMLFromFile(f).getDocumentElement();
				scenes.add(new SceneModel(Integer.parseInt(f.getName().replace(".xml", "")), root.getAttribute("name")));
			}
			
			catch(IOException e)
			{
				log.error("Could not read scene " + f, e);
			}
		}
		
		writeList(game, scenes);
	}
	
	private static void writeList(Game game, Collection<SceneModel> scenes)
	{
		try
		{
			Document document = FileHelper.newDocument();
			Element root = document.createElement("scenes");
			
			for(SceneModel s : scenes)
			{
				Element e = document.createElement("scene");
				e.setAttribute("id", String.valueOf(s.getID()));
				e.setAttribute("name", s.getName());
				root.appendChild(e);
			}
			
			document.appendChild(root);
			FileHelper.writeXMLToFile(document, new File(Locations.getGamePath(game, Locations.SCENES) + "scenes.xml"));
		}
		
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
		}
	}
}
