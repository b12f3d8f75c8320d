/*
 * Saves a game's files to its folder, either by handing a SaveGameTask to the app's task manager
 * through save or by writing directly through saveGame. saveGame first drops resources marked as
 * deleted, then picks a branch by whether the game folder already exists. An existing folder gets
 * the game file, the kit file for kits, the resource list, the resource pack, scenes, snippets and
 * block favorites written in turn. A missing folder gets its directory layout, two empty pack XML
 * files, a freshly loaded game and a fixed set of collision shapes, and then saveGame calls itself
 * to take the in-place branch.
 */
package callera.sw.io.write;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import callera.core.engine.shapes.ShapeEntry;
import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.app.callbacks.AppCallback;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.app.doc.Workspace;
import callera.sw.app.tasks.SaveGameTask;
import callera.sw.editors.snippet.designer.palette.FavoriteManager;
import callera.sw.io.write.resource.ScenesWriter;
import callera.sw.io.write.resource.SnippetsWriter;
import callera.sw.util.Locations;
import callera.thirdparty.org.jbox2d.collision.PolygonDef;
import callera.thirdparty.org.jbox2d.common.Vec2;

/**
 * Holds only static members, and the private constructor keeps it from being instantiated.
 */
public final class MasterWriter 
{
	private MasterWriter() 
	{
	}
	
	private static final Logger log = Logger.getLogger(MasterWriter.class);
	
	/**
	 * Only builds and queues the task, so the caller returns before the save runs; a null callback
	 * is simply not set on the task.
	 */
	public static void save(Set<CalleraDoc> toSave, boolean writeSnippets, Game game, Workspace tabbedPane, AppCallback callback) 
	{
		SaveGameTask task = new SaveGameTask(toSave, writeSnippets, game, tabbedPane);		
		if(callback != null) 
		{
			task.setCallback(callback);
		}
		
		SW.get().getApp().getTaskManager().run(task);
	}
	
	/** @return success */
	public static boolean saveGame(Set<CalleraDoc> toSave, boolean writeSnippets, Game game, Workspace tabbedPane) 
	{
        // The subfolder paths below are built by appending names straight onto this string, so it
        // must end with a separator: a location of games/g1/ gives games/g1/resources/.
        String url = Locations.getGameLocation(game);
		
		//Remove deleted resources first, before anything is written.
		SW.get().getWorkspace().removeDeletedResources();
		
		//Existing game
		if(new File(url).exists())
		{
			// Each writer below runs one after another on the calling thread, in this order.
			log.info("Saving game in place.");
			
			//Sync game center data before writing files
			if(SW.get().getApp().getGameCenter() != null)
			{
				// Runs only when the app has a game center, and before any game file is written.
				SW.get().getApp().getGameCenter().save();
			}
			
			GameFileWriter.write(false, false, game);
			
			// The kit file is written only for games flagged as kits; other games skip it.
			if(game.isKit())
			{
				KitFileWriter.write(game);
			}
	        
	        ResourceFileWriter.write(game);

	        log.debug("Writing out local resources.");
	        ResourcePackWriter.write(game);
	        
	        log.debug("Writing out scenes.");
			ScenesWriter.write(toSave, game);
			
			log.debug("Copying over snippets.");
			// The returned flag comes only from the snippet writer, since none of the earlier
			// writers return a value here.
			boolean success = SnippetsWriter.write(toSave, writeSnippets, game);

			log.debug("Saving block favorites.");
			// All three favorite sets are saved after the game files, whatever the snippet writer
			// returned.
			FavoriteManager.getGameFavorites().save();
			FavoriteManager.getGlobalFavorites().save();
			FavoriteManager.getPickerFavorites().save();
			
			log.info("Done writing game.");
			return success;
		}
		
		//New game - necessary directories, initialize files
		else
		{
			log.info("Saving a new game.");
			
			// The game folder is made first because mkdir creates only the last path level, so
			// each subfolder needs it to exist; mkdir results are not checked.
			new File(url).mkdir();
			new File(url + "resources" + File.separator).mkdir();
			new File(url + "linked" + File.separator).mkdir();
			new File(url + "scenes" + File.separator).mkdir();
			new File(url + "snippets" + File.separator).mkdir();
			
			try
			{
				// A pack root with no children, written as the starting content of both the
				// resource list and the linked folder's data.xml.
				String defaultPack = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
									 "<pack/>";
				
				FileUtils.write(new File(url + Locations.RESOURCE_LIST), defaultPack, Charsets.UTF_8);
				FileUtils.write(new File(url + Locations.getPath(new String[]{"linked"}) + "data.xml"), defaultPack, Charsets.UTF_8);
			}
			
			catch(IOException e)
			{
				// A failed write is only logged, so the save goes on to load the new game and add
				// the shapes even if these seed files are missing.
				log.error(e.getMessage(), e);
			}
			
			// Runs before any collision shape is added, so the shapes below are registered on the
			// game after this call.
			game.loadNew();
			
			// Every shape below is drawn inside the unit square from (0,0) to (1,1), using only
			// the coordinates 0, 0.5 and 1; this one is the whole square.
			PolygonDef square = new PolygonDef();
			square.addVertex(new Vec2(0,0));
			square.addVertex(new Vec2(0,1));
			square.addVertex(new Vec2(1,1));
			square.addVertex(new Vec2(1,0));
			
			//U = Up
			//D = Down
			//L = Left
			//R = Right

			PolygonDef rectU = new PolygonDef();
			// The rects cut the unit square in half: Up and Down split it at y = 0.5, Left and
			// Right at x = 0.5.
			rectU.addVertex(new Vec2(0, 0));
			rectU.addVertex(new Vec2(0, .5f));
			rectU.addVertex(new Vec2(1, .5f));
			rectU.addVertex(new Vec2(1, 0));
			
			PolygonDef rectD = new PolygonDef();
			rectD.addVertex(new Vec2(0, .5f));
			rectD.addVertex(new Vec2(0, 1));
			rectD.addVertex(new Vec2(1, 1));
			rectD.addVertex(new Vec2(1, .5f));

			PolygonDef rectR = new PolygonDef();
			rectR.addVertex(new Vec2(.5f, 0));
			rectR.addVertex(new Vec2(.5f, 1));
			rectR.addVertex(new Vec2(1, 1));
			rectR.addVertex(new Vec2(1, 0));
			
			PolygonDef rectL = new PolygonDef();
			rectL.addVertex(new Vec2(0, 0));
			rectL.addVertex(new Vec2(0, 1));
			rectL.addVertex(new Vec2(.5f, 1));
			rectL.addVertex(new Vec2(.5f, 0));

			// The 45 triangles use the full width and height, so their slanted edge runs corner to
			// corner, for example (1,0) to (0,1) here.
			PolygonDef tri45L = new PolygonDef();
			tri45L.addVertex(new Vec2(1, 0));
			tri45L.addVertex(new Vec2(0, 1));
			tri45L.addVertex(new Vec2(1, 1));
			
			PolygonDef tri45R = new PolygonDef();
			tri45R.addVertex(new Vec2(0, 0));
			tri45R.addVertex(new Vec2(0, 1));
			tri45R.addVertex(new Vec2(1, 1));
			
			PolygonDef tri45LI = new PolygonDef();
			tri45LI.addVertex(new Vec2(0, 0));
			tri45LI.addVertex(new Vec2(0, 1));
			tri45LI.addVertex(new Vec2(1, 0));		//Inverse
			
			PolygonDef tri45RI = new PolygonDef();
			tri45RI.addVertex(new Vec2(0, 0));
			tri45RI.addVertex(new Vec2(1, 1));		//Inverse
			tri45RI.addVertex(new Vec2(1, 0));

			// The 30 shapes rise only half the height across the full width, for example from
			// (0,0.5) to (1,1) here; the 30-2 shapes are four-sided, keeping a full-height side at
			// one end and a half-height side at the other.
			PolygonDef tri30L = new PolygonDef();
			tri30L.addVertex(new Vec2(0, .5f));
			tri30L.addVertex(new Vec2(0, 1));
			tri30L.addVertex(new Vec2(1, 1));
			
			PolygonDef tri30R = new PolygonDef();
			tri30R.addVertex(new Vec2(0, 1));
			tri30R.addVertex(new Vec2(1, 1));
			tri30R.addVertex(new Vec2(1, .5f));
			
			PolygonDef tri302L = new PolygonDef();
			tri302L.addVertex(new Vec2(0, 0));
			tri302L.addVertex(new Vec2(0, 1));
			tri302L.addVertex(new Vec2(1, 1));
			tri302L.addVertex(new Vec2(1, .5f));
			
			PolygonDef tri302R = new PolygonDef();
			tri302R.addVertex(new Vec2(0, .5f));
			tri302R.addVertex(new Vec2(0, 1));
			tri302R.addVertex(new Vec2(1, 1));
			tri302R.addVertex(new Vec2(1, 0));
			
			PolygonDef tri30LI = new PolygonDef();
			tri30LI.addVertex(new Vec2(0, 0));
			tri30LI.addVertex(new Vec2(0, .5f));
			tri30LI.addVertex(new Vec2(1, 0));
			
			PolygonDef tri30RI = new PolygonDef();
			tri30RI.addVertex(new Vec2(0, 0));
			tri30RI.addVertex(new Vec2(1, .5f));
			tri30RI.addVertex(new Vec2(1, 0));
			
			PolygonDef tri302LI = new PolygonDef();
			tri302LI.addVertex(new Vec2(0, 0));
			tri302LI.addVertex(new Vec2(0, 1));
			tri302LI.addVertex(new Vec2(1, .5f));
			tri302LI.addVertex(new Vec2(1, 0));
			
			PolygonDef tri302RI = new PolygonDef();
			tri302RI.addVertex(new Vec2(0, 0));
			tri302RI.addVertex(new Vec2(0, .5f));
			tri302RI.addVertex(new Vec2(1, 1));
			tri302RI.addVertex(new Vec2(1, 0));

			// The 60 shapes swap the run and rise of the 30 shapes, covering half the width across
			// the full height, for example from (0,0) to (0.5,1) here.
			PolygonDef tri60L = new PolygonDef();
			tri60L.addVertex(new Vec2(0, 0));
			tri60L.addVertex(new Vec2(0, 1));
			tri60L.addVertex(new Vec2(.5f, 1));
			
			PolygonDef tri60R = new PolygonDef();
			tri60R.addVertex(new Vec2(.5f, 1));
			tri60R.addVertex(new Vec2(1, 1));
			tri60R.addVertex(new Vec2(1, 0));
			
			PolygonDef tri602L = new PolygonDef();
			tri602L.addVertex(new Vec2(0, 0));
			tri602L.addVertex(new Vec2(0, 1));
			tri602L.addVertex(new Vec2(1, 1));
			tri602L.addVertex(new Vec2(.5f, 0));
			
			PolygonDef tri602R = new PolygonDef();
			tri602R.addVertex(new Vec2(.5f, 0));
			tri602R.addVertex(new Vec2(0, 1));
			tri602R.addVertex(new Vec2(1, 1));
			tri602R.addVertex(new Vec2(1, 0));
			
			PolygonDef tri60LI = new PolygonDef();
			tri60LI.addVertex(new Vec2(0, 0));
			tri60LI.addVertex(new Vec2(0, 1));
			tri60LI.addVertex(new Vec2(.5f, 0));
			
			PolygonDef tri60RI = new PolygonDef();
			tri60RI.addVertex(new Vec2(.5f, 0));
			tri60RI.addVertex(new Vec2(1, 1));
			tri60RI.addVertex(new Vec2(1, 0));
			
			PolygonDef tri602LI = new PolygonDef();
			tri602LI.addVertex(new Vec2(0, 0));
			tri602LI.addVertex(new Vec2(0, 1));
			tri602LI.addVertex(new Vec2(.5f, 1));
			tri602LI.addVertex(new Vec2(1, 0));
			
			PolygonDef tri602RI = new PolygonDef();
			tri602RI.addVertex(new Vec2(0, 0));
			tri602RI.addVertex(new Vec2(.5f, 1));
			tri602RI.addVertex(new Vec2(1, 1));
			tri602RI.addVertex(new Vec2(1, 0));
			
			// Each ShapeEntry's -1 id is overwritten by addCollisionShape, and ids come from
			// getNextShapeID in the order of these calls.
			addCollisionShape(game, new ShapeEntry(-1, "Square", square));
			
			addCollisionShape(game, new ShapeEntry(-1, "Rect Up", rectU));
			addCollisionShape(game, new ShapeEntry(-1, "Rect Down", rectD));
			addCollisionShape(game, new ShapeEntry(-1, "Rect Left", rectL));
			addCollisionShape(game, new ShapeEntry(-1, "Rect Right", rectR));
			
			addCollisionShape(game, new ShapeEntry(-1, "Tri 45R", tri45R));
			addCollisionShape(game, new ShapeEntry(-1, "Tri 45L", tri45L));
			addCollisionShape(game, new ShapeEntry(-1, "Tri 45R Inv", tri45LI));
			addCollisionShape(game, new ShapeEntry(-1, "Tri 45L Inv", tri45RI));

			addCollisionShape(game, new ShapeEntry(-1, "Tri 30R", tri30R));
			addCollisionShape(game, new ShapeEntry(-1, "Tri 30L", tri30L));
			addCollisionShape(game, new ShapeEntry(-1, "Tri 30-2R", tri302R));
			addCollisionShape(game, new ShapeEntry(-1, "Tri 30-2L", tri302L));
			
			addCollisionShape(game, new ShapeEntry(-1, "Tri 30R Inv", tri30RI));
			addCollisionShape(game, new ShapeEntry(-1, "Tri 30L Inv", tri30LI));
			addCollisionShape(game, new ShapeEntry(-1, "Tri 30-2R Inv", tri302RI));
			addCollisionShape(game, new ShapeEntry(-1, "Tri 30-2L Inv", tri302LI));
			
			addCollisionShape(game, new ShapeEntry(-1, "Tri 60R", tri60R));
			addCollisionShape(game, new ShapeEntry(-1, "Tri 60L", tri60L));
			addCollisionShape(game, new ShapeEntry(-1, "Tri 60-2R", tri602R));
			addCollisionShape(game, new ShapeEntry(-1, "Tri 60-2L", tri602L));
			
			addCollisionShape(game, new ShapeEntry(-1, "Tri 60R Inv", tri60RI));
			addCollisionShape(game, new ShapeEntry(-1, "Tri 60L Inv", tri60LI));
			addCollisionShape(game, new ShapeEntry(-1, "Tri 60-2R Inv", tri602RI));
			addCollisionShape(game, new ShapeEntry(-1, "Tri 60-2L Inv", tri602LI));
			
			// The game folder exists by now, so this recursive call takes the in-place branch and
			// writes every file. Snippets are not rewritten for a new game, and this call's result
			// is what this branch reports.
			return saveGame(toSave, false, game, tabbedPane);
		}
	}
	
	/**
	 * Takes the next id from the game, stores the entry in the game's shape map under that id and
	 * writes the same id onto the entry, so the map key and the entry's own id always match.
	 */
	public static void addCollisionShape(Game game, ShapeEntry s)
	{
		int id = game.getNextShapeID();
		game.getShapeMap().put(id, s);
		s.setID(id);
	}
}
