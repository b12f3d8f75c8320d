/*
 * Saves a scene from the editor to disk as an XML header, a binary tile file and a text tile file.
 * write runs those three writers in a fixed order, and each one catches and logs its own
 * IOException. Both tile writers walk the tile layers in getSortedLayers order and run-length
 * encode each layer row by row, one entry per run of equal tiles. The XML writer adds layers,
 * joints, regions, actors, snippets, atlases, and terrain polygons built by processScene from each
 * solid tile's collision shape. overwriteAtlases rewrites only the atlases element of a header
 * that was saved earlier.
 */
package callera.sw.io.write.resource;

import java.awt.Color;
import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import callera.core.engine.shapes.ShapeEntry;
import callera.core.engine.snippet.IVariable;
import callera.core.engine.snippet.SnippetInstance;
import callera.core.lib.Atlas;
import callera.core.lib.Game;
import callera.core.lib.actor.ActorInstance;
import callera.core.lib.background.Background;
import callera.core.lib.background.ColorBackground;
import callera.core.lib.background.GradientBackground;
import callera.core.lib.io.GameAttributeWriter;
import callera.core.lib.io.IOHelper;
import callera.core.lib.joints.CalleraJointDef;
import callera.core.lib.scene.BackgroundLayer;
import callera.core.lib.scene.LayerBase;
import callera.core.lib.scene.LayerStub;
import callera.core.lib.scene.Region;
import callera.core.lib.scene.SceneModel;
import callera.core.lib.scene.TerrainRegion;
import callera.core.lib.scene.TileData;
import callera.sw.SW;
import callera.sw.app.callbacks.AppCallback;
import callera.sw.editors.scene.Designer;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.scene.Layer;
import callera.sw.editors.scene.SceneTab;
import callera.sw.editors.scene.select.ActorSelection;
import callera.sw.editors.scene.select.TileSelection;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;
import callera.sw.util.gfx.BlendMode;
import callera.thirdparty.org.jbox2d.collision.CircleDef;
import callera.thirdparty.org.jbox2d.collision.PolygonDef;
import callera.thirdparty.org.jbox2d.common.Vec2;
import callera.thirdparty.org.jbox2d.dynamics.joints.DistanceJointDef;
import callera.thirdparty.org.jbox2d.dynamics.joints.PrismaticJointDef;
import callera.thirdparty.org.jbox2d.dynamics.joints.RevoluteJointDef;
import callera.thirdparty.org.phys2d.BaseShape;
import callera.thirdparty.org.phys2d.Combiner;
import callera.thirdparty.org.phys2d.IPoly;

/* SceneWriter manages saving a EditorSceneModel to the following formats:
 * 
 *  - xml - header data
 *  - binary tile layer data
 *  - text tile layer data
 */
public final class SceneWriter
{	
	/**
	 * The class holds only static methods, so the private constructor stops anyone from creating
	 * an instance.
	 */
	private SceneWriter() {}
	
	/**
	 * Every IOException caught in this class is logged here and not passed on to the caller.
	 */
	private static final Logger log = Logger.getLogger(SceneWriter.class);

	/* Saves all written data for a scene */
	
	public static void write(EditorSceneModel model, Game game)
	{
		// Each writer catches its own IOException, so a failed XML write does not stop the binary
		// and text tile files from being written.
		writeXML(model, game);
		writeData(model, game);
		writeDataInText(model, game);
	}
	
	/* Writes out a scene to text on request */
	
	public static void writeSceneToText(int ID, final Game game)
	{
		// The text writer needs an EditorSceneModel, which only the scene's open editor tab has,
		// so a closed scene is opened first.
		final SceneModel s = game.getScene(ID);
		boolean isOpen = SW.get().getWorkspace().isResourceOpen(s);
		
		// When the scene is already open, the tab's current model is written right away and the
		// tab is left open.
		if(isOpen)
		{
            @SuppressWarnings("unchecked")
			SceneTab tab = (SceneTab) SW.get().getWorkspace().getDocumentForResource(s).getResourceEditor().getEditorComponent();
            Designer d = tab.getCanvas();
            writeDataInText(d.getModel(),	game);
		}
		else
		{
			// The callback runs once openResource has finished, so the tab and its Designer exist
			// by then; the status flag is ignored.
			AppCallback callback = new AppCallback(SW.get().getApp())
			{
				@Override
				public void callWhenDone(boolean status)
				{
					@SuppressWarnings("unchecked")
					SceneTab tab = (SceneTab) SW.get().getWorkspace().getDocumentForResource(s).getResourceEditor().getEditorComponent();
		            Designer d = tab.getCanvas();
		            writeDataInText(d.getModel(),	game);
		            // The tab was opened only to get the model, so it is force-closed once the
		            // text has been written.
		            SW.get().getWorkspace().forceClose(SW.get().getWorkspace().getDocumentForResource(s));
				}
				
			};
			// The false argument is passed through as given; all writing for a closed scene
			// happens in the callback above.
			SW.get().getWorkspace().openResource(s, false, callback);
		}
	}
	
	/* Write out tile layer string data */
	
	private static void writeDataInText(EditorSceneModel model, Game game)
	{
		try 
	     {	
	    	 // Each layer string ends with "~" and the whole buffer ends with ".", so two layers
	    	 // give "L1~L2~.".
	    	 String layerBuffer = layersToText(model) + ".";
	    	 
	    	 String url = Locations.getSceneDataAltLocation(model.getModel().getID());
	    	 String sceneURL = Locations.getGameLocation(game) + url;
	    	 // getBytes() uses the platform's default charset, which works here because the
	    	 // encoded text is made only of digits, signs and separators.
	    	 FileUtils.writeByteArrayToFile(new File(sceneURL), layerBuffer.getBytes());
	     } 
		 catch (IOException e) 
	     {
			log.error(e.getMessage(), e);
	     }
	}
	
	/* Write all tile layers to string */
	
	private static String layersToText(EditorSceneModel model) 
    {
		// numLayers must equal the number of Layer instances in getSortedLayers: more would
		// overflow the array, and fewer would leave null entries that get appended as "null".
		int numLayers = model.getNumTileLayers();
		String[] layerData = new String[numLayers];
		
		int i = 0;
		// Non-tile layers are skipped, so the index i counts only tile layers, in sorted order.
		for (LayerBase layer : model.getSortedLayers())
	    {
	         if(!(layer instanceof Layer))
	         {
	        	 continue;
	         }
	         
	         layerData[i] = layerToText(model.getModel(), (Layer) layer);
	         i++;
	     }
		
		StringBuilder finalBuffer = new StringBuilder();
		for(i = 0; i < numLayers; ++i)
		{
			finalBuffer.append(layerData[i]).append("~");
		}
		
		return finalBuffer.toString();
    }
	 
	/* Write one tile layer to string */
	 
	private static String layerToText(SceneModel scene, Layer layer) 
	{
		// Each run is only written out when a different tile breaks it, so lastSeen holds the tile
		// of the run that is still open and runCounter holds its length.
		TileData lastSeen = null, currentTile = null;
	     
	    //Add when the last run of tiles was different from the current one.
	    //Run-Length Encoding compression algorithm 
	    //(every time a tile different from the last one is found, the last one is saved with a counter telling how many times it was found in a row).
	    int runCounter = 0, width = scene.getWidthInTiles(), height = scene.getHeightInTiles();
	    TileSelection s;
	    
	    StringBuilder tileBuffer = new StringBuilder();
	    
	    tileBuffer.append(layer.getID()).append("#").append(layer.getZOrder()).append("#");
	    		
	    // Check len later
	    
	    int len = tileBuffer.length();
	     
	    // Seeding lastSeen from cell (0,0) makes the first cell match itself, so the first step
	    // only sets runCounter to 1 and never writes an empty run.
	    s = layer.getTileAt(0, 0);
	    
	    if(s != null)
	    {
	    	lastSeen = s.getTileData();
	    }
	     
	    for(int row = 0; row < height; row++)
	    {
	    	for(int col = 0; col < width; col++)
	    	{
	    		s = layer.getTileAt(col, row);
	    		
	    		currentTile = null;
	
	    		if(s != null)
	    		{
	    			currentTile = s.getTileData();
	    		}
	
	    		//both are empty
	    		if(currentTile == null && lastSeen == null)
	    		{
	    			// This branch never writes anything, so a run of empty cells at the end of the
	    			// grid adds no entry. For example, a 2x2 layer with id 3, z-order 1 and cells
	    			// A,A / empty,empty becomes "3#1#" followed by A's entry with run 2.
	    			runCounter++;
	    		}
	    		//both the same
	    		else if(currentTile != null && currentTile.equals(lastSeen))
	    		{
	    			runCounter++;
	    				
	    			//last tile
	    			if(row + 1 == height)
	    			{
	    				if(col + 1 == width)
	    				{
	    					tileBuffer.append(tilesToString(currentTile, runCounter));	 
	    				}
	    			}
	    		}
	    		//different
	    		else
	    		{
	    			// Writes the run that just ended and starts a new run of length 1 with the
	    			// current cell; a null lastSeen is written as an empty-cell entry.
	    			tileBuffer.append(tilesToString(lastSeen, runCounter));	
	    			runCounter = 1;
	    			lastSeen = currentTile;
	
	    			//last tile
	    			if(row + 1 == height)
	    			{
	    				if(col + 1 == width)
	    				{
	    					// If the very last cell starts a new run, that run of 1 is written out
	    					// straight away.
	    					tileBuffer.append(tilesToString(currentTile, runCounter));	
	    				}
	    			}
	    		}    				 
	    	}
	    }
	    
	    //layer was empty
	    
	    if(len == tileBuffer.length())
	    {
	    	// An unchanged length means no entry was written, either because every cell was empty
	    	// or because the only runs were trailing empty ones; "E" then stands for the layer
	    	// body.
	    	tileBuffer.append("E");
	    }
	    
	    return tileBuffer.toString();
	}
	
	/* Converts tilemap info to String format. */
	 
	private static String tilesToString(TileData tile, int runLength)
	{	 
		if (tile == null) 
		{
			// An empty cell is written as autotile 0, set -1, tile -1, followed by its run length.
			return "0,-1,-1," + runLength + "|";
		} 
		else 
		{
			// An explicit autotile index is written as -index-1, so 0 becomes -1 and 3 becomes -4,
			// and a reader can tell it apart from an implicit index, which is written as is and is
			// never negative.
			return (tile.explicitAutotileIndex ? -tile.autotileIndex - 1 : (int) tile.autotileIndex)
							+ "," + tile.tile.getParent().getID() + "," + tile.tile.getTileID()
							+ "," + runLength + "|";
		}
	}
	
	/* Write out tile layer byte data */
	
	private static void writeData(EditorSceneModel model, Game game)
	{
		 try 
	     {	
	    	 // The layer block holds the length headers followed by the encoded layers (see
	    	 // layersToByte).
	    	 ByteBuffer layerBuffer = ByteBuffer.wrap(layersToByte(model));
	    	 int LAYER_BYTE_COUNT = layerBuffer.array().length;
	    	 
	    	 byte[] fragments;
	    	 ByteBuffer fragBuffer;
	    	 
	    	 int FRAGMENT_BYTE_COUNT;

    		 // A single trailing byte goes after the layer block; the array is freshly allocated
    		 // and nothing is put into it, so the byte is 0.
    		 fragments = new byte[1];
	    	 fragBuffer = ByteBuffer.wrap(fragments);
	    	 FRAGMENT_BYTE_COUNT = 1;
	    	 
	    	 // The file size is the layer block plus that 1 byte; for example, a 100-byte layer
	    	 // block gives a 101-byte file.
	    	 int totalSize = LAYER_BYTE_COUNT + FRAGMENT_BYTE_COUNT;
	    	 byte[] finalResult = new byte[totalSize];
	    		
	    	 ByteBuffer finalBuffer = ByteBuffer.wrap(finalResult);
	 
	    	 finalBuffer.put(layerBuffer.array());
	    	 finalBuffer.put(fragBuffer.array());
	    	 
	    	 // The binary file uses getSceneDataLocation, while the text writer uses
	    	 // getSceneDataAltLocation, so the two files do not overwrite each other.
	    	 String url = Locations.getSceneDataLocation(model.getModel().getID());
	    	 String sceneURL = Locations.getGameLocation(game) + url;
	    	 FileUtils.writeByteArrayToFile(new File(sceneURL), finalBuffer.array());
	     } 
		 catch (IOException e) 
	     {
			log.error(e.getMessage(), e);
	     }
	}
	
	/* Write all tile layers to byte array */
	
	private static byte[] layersToByte(EditorSceneModel model) 
    {
		// Like layersToText, this requires numLayers to match the number of Layer instances;
		// otherwise the first loop overflows the array or the second loop reads a null buffer.
		int numLayers = model.getNumTileLayers();
		int[] layerLengths = new int[numLayers];
		ByteBuffer[] layerData = new ByteBuffer[numLayers];
		
		int totalLayerByteCount = 0;
		
		int i = 0;
		// The loop encodes each tile layer and adds up the sizes so the output array can be
		// allocated once with the exact size.
		for (LayerBase layer : model.getSortedLayers())
	    {
	         if(!(layer instanceof Layer))
	         {
	        	 continue;
	         }

	         layerData[i] = ByteBuffer.wrap(layerToByte(model.getModel(), (Layer) layer));
	         int layerSize = layerData[i].array().length;
	         layerLengths[i] = layerSize;
	         totalLayerByteCount += layerSize;
	         i++;
	     }
		
		//one int length header per layer
		byte[] finalResult = new byte[totalLayerByteCount + 4 * numLayers];
		// The layout is numLayers 4-byte lengths first, then the layer bodies in the same order.
		// For two layers of 16 and 24 bytes, that is 8 header bytes followed by 40 data bytes.
		ByteBuffer finalBuffer = ByteBuffer.wrap(finalResult);
		
		for(i = 0; i < numLayers; ++i)
		{
			// ByteBuffer is big-endian by default, so each length is written high byte first.
			finalBuffer.putInt(layerLengths[i]);
		}
		
		for(i = 0; i < numLayers; ++i)
		{
			finalBuffer.put(layerData[i].array());
		}
		
		return finalBuffer.array();
    }
	 
	/* Write one tile layer to byte array */
	
	private static byte[] layerToByte(SceneModel scene, Layer layer) 
	{
		// The binary encoding follows the same run scheme as layerToText, except that a cell whose
		// TileData has a null tile counts as empty, and a trailing empty run is not written.
		TileData lastSeen = null;
	     
	    //Add when the last run of tiles was different from the current one.
	    //Run-Length Encoding compression algorithm 
	    //(every time a tile different from the last one is found, the last one is saved with a counter telling how many times it was found in a row).
	    int runCounter = 0;
	    int totalCounter = 0;
	    
	    int width = scene.getWidthInTiles();
	    int height = scene.getHeightInTiles();
	    TileSelection s;
	    
	    // EXTRA covers the two ints (id and z-order). In the worst case every cell ends a run and
	    // the last cell adds one more entry, so there are at most width*height entries of 8 bytes.
	    final int EXTRA = 8;
	    byte[] tileData = new byte[EXTRA + (8 * width * height)];
	    ByteBuffer tileBuffer = ByteBuffer.wrap(tileData);
	    
	    // The id and z-order are written as big-endian ints, so the first 8 bytes of every layer
	    // body are a fixed header.
	    tileBuffer.putInt(layer.getID());
	    tileBuffer.putInt(layer.getZOrder());
	    		
	    s = layer.getTileAt(0, 0);
	    
	    if(s != null)
	    {
	    	lastSeen = s.getTileData();
	    }
	     
	    for(int row = 0; row < height; row++)
	    {
	    	for(int col = 0; col < width; col++)
	    	{
	    		s = layer.getTileAt(col, row);
	    		
				TileData currentTile = null;
	
				if(s != null)
				{
					currentTile = s.getTileData();
				}
	
				//at least one of the two has a tile
				if((currentTile != null && currentTile.tile != null) || (lastSeen != null && lastSeen.tile != null))
				{
					//both the same
					if(currentTile != null && currentTile.equals(lastSeen))
					{										
						runCounter++;
						//last tile
		    			if(row + 1 == height)
		    			{
		    				if(col + 1 == width)
		    				{
			        			// totalCounter counts the 8-byte entries written, and the array is
			        			// later trimmed to exactly that many.
			        			totalCounter++;
			    				tileBuffer.put(tilesToByte(currentTile, runCounter));	 
		    				}
		    			}
					}
					//different
					else
					{
						// A different cell writes the run that ended and starts a new run with
						// this cell, which may be empty.
						tileBuffer.put(tilesToByte(lastSeen, runCounter));	
						totalCounter++;
						runCounter = 1;
						lastSeen = currentTile;
		
						//last tile
		    			if(row + 1 == height)
		    			{
		    				if(col + 1 == width)
		    				{
			        			totalCounter++;
			    				tileBuffer.put(tilesToByte(currentTile, runCounter));	
		    				}
		    			}
					}
				}
				//both are empty
				else
				{
					// Empty cells only lengthen the open run, so an empty run is written only when
					// a tile later breaks it.
					runCounter++;
				}
	    	}
	    }
	     
	    //final result
	    byte[] toCopy = tileBuffer.array();
	    // The buffer was sized for the worst case, so only the header and the entries actually
	    // written are copied out. Three entries give 8 + 24 = 32 bytes.
	    int finalSize = EXTRA + (8 * totalCounter);
	    byte[] finalArray = new byte[finalSize];
	    
	    for(int i = 0; i < finalSize; ++i)
	    {
	         finalArray[i] = toCopy[i];
	    }
	    
	    return finalArray;
	}
	
	/* Convert tilemap info to byte format */
	
	private static byte[] tilesToByte(TileData tile, int runLength)
	{	
		//4 shorts in an byte[]
		
		byte[] RLETile = new byte[8];
		
		// Each entry is four 2-byte fields in this order: autotile index, set id, tile id, run
		// length. An empty cell uses 0, -1, -1.
		if (tile == null) 
		{
			RLETile[0] = FileHelper.intToDoubleByte(0)[0];
			RLETile[1] = FileHelper.intToDoubleByte(0)[1];
		
			RLETile[2] = FileHelper.intToDoubleByte(-1)[0];
			RLETile[3] = FileHelper.intToDoubleByte(-1)[1];
			
			RLETile[4] = FileHelper.intToDoubleByte(-1)[0];
			RLETile[5] = FileHelper.intToDoubleByte(-1)[1];
		} 
		else 
		{
			// The same -index-1 encoding as tilesToString, kept in a short so it fits the 2-byte
			// field.
			short writeAutotileIndex = (tile.explicitAutotileIndex ? (short)(-tile.autotileIndex - 1) : tile.autotileIndex);
			
			RLETile[0] = FileHelper.intToDoubleByte(writeAutotileIndex)[0];
			RLETile[1] = FileHelper.intToDoubleByte(writeAutotileIndex)[1];
		
			RLETile[2] = FileHelper.intToDoubleByte(tile.tile.getParent().getID())[0];
			RLETile[3] = FileHelper.intToDoubleByte(tile.tile.getParent().getID())[1];
			
			RLETile[4] = FileHelper.intToDoubleByte(tile.tile.getTileID())[0];
			RLETile[5] = FileHelper.intToDoubleByte(tile.tile.getTileID())[1];
		}

		// The run length is stored in two bytes like the other fields, so a run that does not fit
		// in two bytes cannot be stored whole.
		RLETile[6] = FileHelper.intToDoubleByte(runLength)[0];
		RLETile[7] = FileHelper.intToDoubleByte(runLength)[1];
		
		return RLETile;
	}
	
	/* Writes EditorSceneModel to Scene XML file. */
	
	private static void writeXML(EditorSceneModel model, Game game)
	{		
		
		try
		{
			// Builds one scene element with scene-wide attributes, then appends child sections in
			// this order: layers, joints, regions, terrainRegions, actors, snippets, terrain,
			// atlases.
			SceneModel sceneModel = model.getModel();
			Document document = FileHelper.newDocument();
			Element scene = document.createElement("scene");
			
			scene.setAttribute("id", String.valueOf(sceneModel.getID()));
			scene.setAttribute("name", sceneModel.getName());
			scene.setAttribute("desc", sceneModel.getDescription());

			scene.setAttribute("type", "standard");
		
			scene.setAttribute("width", String.valueOf(model.getWidth()));
			scene.setAttribute("height", String.valueOf(model.getHeight()));
			// depth is the tile-layer count, the same number the binary and text writers use for
			// their layer counts.
			scene.setAttribute("depth", String.valueOf(model.getNumTileLayers()));
			scene.setAttribute("extx", String.valueOf(model.getExtX()));
			scene.setAttribute("exty", String.valueOf(model.getExtY()));
			scene.setAttribute("extwidth", String.valueOf(model.getExtWidth()));
			scene.setAttribute("extheight", String.valueOf(model.getExtHeight()));
			
			scene.setAttribute("tilew", String.valueOf(model.getTileWidth()));
			scene.setAttribute("tileh", String.valueOf(model.getTileHeight()));
			scene.setAttribute("tiled", String.valueOf(sceneModel.getTileDepth()));
	
			scene.setAttribute("gravx", String.valueOf(model.getModel().getXGravity()));
			scene.setAttribute("gravy", String.valueOf(model.getModel().getYGravity()));
			
			scene.setAttribute("eventsnippetid", String.valueOf(model.getModel().getEventSnippetID()));
			scene.setAttribute("revision", sceneModel.getRevision());
			scene.setAttribute("savecount", String.valueOf(sceneModel.getSaveCount()));
			
			// The game's format version is stored so that a loader can tell which format the
			// header was written in.
			scene.setAttribute("format", game.getFormatVersion().toString());
	
			//Layers
			
			Element layers = document.createElement("layers");
			
			// A color or gradient background is written once here as a color-bg or grad-bg
			// element, ahead of the ordered layer entries.
			Background color = sceneModel.getColorBackground();
			
			if(color != null)
			{
				if(color instanceof ColorBackground)
				{
					Element colorNode = document.createElement("color-bg");
					ColorBackground cb = (ColorBackground) color;
					colorNode.setAttribute("red", String.valueOf(cb.getRed()));
					colorNode.setAttribute("green", String.valueOf(cb.getGreen()));
					colorNode.setAttribute("blue", String.valueOf(cb.getBlue()));
					
					// An empty color background replaces the three values just set with -1 each,
					// because setAttribute overwrites an attribute that already exists.
					if(cb.isEmpty())
					{
						colorNode.setAttribute("red", "-1");
						colorNode.setAttribute("green", "-1");
						colorNode.setAttribute("blue", "-1");
					}
					
					layers.appendChild(colorNode);
				}
				
				else if(color instanceof GradientBackground)
				{
					Element colorNode = document.createElement("grad-bg");
					GradientBackground gb = (GradientBackground) color;
					colorNode.setAttribute("r1", String.valueOf(gb.getR1()));
					colorNode.setAttribute("g1", String.valueOf(gb.getG1()));
					colorNode.setAttribute("b1", String.valueOf(gb.getB1()));
					
					colorNode.setAttribute("r2", String.valueOf(gb.getR2()));
					colorNode.setAttribute("g2", String.valueOf(gb.getG2()));
					colorNode.setAttribute("b2", String.valueOf(gb.getB2()));
					
					layers.appendChild(colorNode);
				}
			}
	
			// Using a dummy int, order, since "backgrounds" share a contiguous ordering of "layers"
	
			// Starts at highest element, then counts down.
			//         Background
			//          Layer 1
			//          Layer 0
			int order = model.getSortedLayers().size() - 2;
			
			Element e;
			
			// order starts at the sorted-layer count minus 2 and goes down by one for each element
			// written, so the frontmost entry gets the highest order.
			for(LayerBase l : model.getReverseSortedLayers())
			{				
				e = null;
				
				// Every layer here must be a LayerStub or a BackgroundLayer; any other type leaves
				// e null.
				if(l instanceof LayerStub)
				{
					e = document.createElement("layer");
				}
				else if(l instanceof BackgroundLayer)
				{
					Background b = ((BackgroundLayer) l).getBackground();
						
					// This continue comes before order is decremented, so skipped color and
					// gradient layers use up no order number. With three layers, one of them a
					// color background, the other two get orders 1 and 0.
					if(b instanceof ColorBackground || b instanceof GradientBackground)
					{
						//Color and gradient backgrounds are written separately above
						continue;
					}
					else
					{	
						e = document.createElement("background");
					}
				}
				
				e.setAttribute("id", String.valueOf(l.getID()));
				e.setAttribute("name", l.getName());
				e.setAttribute("order", String.valueOf(order--));
				e.setAttribute("opacity", String.valueOf(l.getOpacity()));
				// A layer with no blend mode is written with the Normal key, so the attribute
				// always has a value.
				e.setAttribute("blendMode", l.getBlendMode() == null? BlendMode.Normal.getKey() : l.getBlendMode().getKey());
				e.setAttribute("scrollFactorX", String.valueOf(l.getScrollFactorX()));
				e.setAttribute("scrollFactorY", String.valueOf(l.getScrollFactorY()));
				e.setAttribute("visible", String.valueOf(l.isVisible()));
				e.setAttribute("locked", String.valueOf(l.isLocked()));
				
				if(l instanceof LayerStub)
				{
					// The handle color is written as "r,g,b" without alpha.
					e.setAttribute("color", ((LayerStub) l).getHandleColor().getRed() + "," + ((LayerStub) l).getHandleColor().getGreen() + "," + ((LayerStub) l).getHandleColor().getBlue());
				}
				
				if(l instanceof BackgroundLayer)
				{
					Background b = ((BackgroundLayer) l).getBackground();
					
					if(b == null)
					{
						// A background layer with no background is written with rid -1.
						e.setAttribute("rid", "-1");
					}
					else
					{
						e.setAttribute("rid", String.valueOf(b.getID()));
					}
					
					e.setAttribute("customScrollFactor", String.valueOf(((BackgroundLayer) l).isCustomScrollFactor()));
				}	
				
				layers.appendChild(e);	
			}
			
			scene.appendChild(layers);
	
			//Joints
			
			Element joints = document.createElement("joints");
			
			// Each joint definition becomes one element built by writeJoint.
			for(CalleraJointDef j : model.getJoints())
			{
				joints.appendChild(writeJoint(document, j));
			}
			
			scene.appendChild(joints);
	
			//Regions
			
			Element regions = document.createElement("regions");
			
			for(Region r : model.getRegions())
			{
				regions.appendChild(writeRegion(document, r));
			}
			
			scene.appendChild(regions);
			
			Element terrainRegions = document.createElement("terrainRegions");
			
			for(TerrainRegion r : model.getTerrainRegions())
			{
				terrainRegions.appendChild(writeTerrainRegion(document, r));
			}
			
			scene.appendChild(terrainRegions);
	
			//Actors
			
			Element actors = document.createElement("actors");
					
			for(ActorSelection s : model.getActors())
			{
				ActorInstance a = s.getActor();
				Element ref = document.createElement("actor");
				ref.setAttribute("aid", String.valueOf(a.getID()));
				ref.setAttribute("name", a.getName());
				ref.setAttribute("x", String.valueOf(s.getX()));
				ref.setAttribute("y", String.valueOf(s.getY()));
				// z holds the actor's layer ID, not a depth number.
				ref.setAttribute("z", String.valueOf(s.getLayerID()));
				ref.setAttribute("a", String.valueOf(s.getAngle()));
				ref.setAttribute("c", String.valueOf(a.isCustomized()));
				ref.setAttribute("sx", String.valueOf(s.getScaleX()));
				ref.setAttribute("sy", String.valueOf(s.getScaleY()));
				
				// Only customized actors carry their own snippets element; other actors have only
				// attributes.
				if(a.isCustomized())
				{
					ref.appendChild(writeSnippets(document, a.getSnippets(), game));
				}
				
				if(a.getActorType() != null)
				{	
					ref.setAttribute("group", String.valueOf(a.getActorType().getGroupID()));
				}
				else
				{
					log.warn("Writing out actor with no actor type. Is it a newly created one? (" + s.getX() + "," + s.getY() +")");
					// An actor with no actor type is still written, using group 3 as a fallback.
					ref.setAttribute("group", "3");
				}
				
				// The id attribute is the actor's reference, separate from aid, which holds the
				// ActorInstance ID.
				ref.setAttribute("id", a.getActorReference().toString());
				actors.appendChild(ref);
			}
			
			scene.appendChild(actors);
	
			//Snippets
			
			scene.appendChild(writeSnippets(document, sceneModel.getSnippets(), game));
			
			//Terrain
			
			log.debug("Writing terrain.");
			
			Element terrain = document.createElement("terrain");
			// processScene builds the combined terrain polygons, and each one is written as a "p"
			// element.
			ArrayList<BaseShape> list = processScene(game, model);
			
			long before = System.currentTimeMillis();
			
			for(BaseShape b : list)
			{
				// Every shape returned by the combiner is cast to IPoly.
				terrain.appendChild(writePoly(document, (IPoly) b));
			}
			
			long after = System.currentTimeMillis();
			log.debug("Terrain processing took: " + (after - before) + "ms");
			
			scene.appendChild(terrain);
	
			//Atlases
			
			Element atlases = document.createElement("atlases");
			atlases.setAttribute("retainAtlases", String.valueOf(model.getModel().isRetainsAtlases()));
			
			StringBuilder atlasList = new StringBuilder();
			
			for(Atlas a : model.getModel().getAtlases())
			{
				// Each atlas ID is followed by a comma, so IDs 1 and 2 give "1,2," and no atlases
				// give an empty string.
				atlasList.append(a.getAtlasID()).append(",");
			}
			
			atlases.setAttribute("members", atlasList.toString());
			
			scene.appendChild(atlases);
				
			//Write
			document.appendChild(scene);
			
			String url = Locations.getSceneHeaderLocation(model.getModel().getID());
			File sceneFile = new File(Locations.getGameLocation(game) + url);
			// The header is saved under the game folder at the scene's header path.
			FileHelper.writeXMLToFile(document, sceneFile);
		} 
		catch(IOException e) 
		{
			log.error(e.getMessage(), e);
		}
	}
	
	/* Update atlas data within scene header XML file. */
	
	public static void overwriteAtlases(SceneModel model, Game game)
	{
		try
		{
	    	 String url = Locations.getSceneHeaderLocation(model.getID());   
	    	 
	    	 // The header is read back from its resource path and later written to the game folder
	    	 // plus the same relative path.
	    	 Document doc = IOHelper.readXMLFromResource(url);
	    	 Element root = doc.getDocumentElement();
	
	    	 Document document = FileHelper.newDocument();
	    	 
	    	 Node atlasNode = null;
	    	 
	    	 NodeList nl = root.getElementsByTagName("atlases");
	    	 // The old atlases element is removed only when there is exactly one; with none, or
	    	 // with several, none are removed and a new one is still appended.
	    	 if (nl.getLength() == 1)
	    	 {
	    		 atlasNode = nl.item(0);
	    	 }

	    	 if (atlasNode != null)
	    	 {
	    		 root.removeChild(atlasNode);
	    	 }
	    	 
	    	 // adoptNode moves the root and all its children into the new document, but it does
	    	 // not insert it there, which is why appendChild comes later.
	    	 root = (Element) document.adoptNode(root);
	    	 
	    	 // The new atlases element uses the same format as the one in writeXML, so both
	    	 // writers produce matching headers.
	    	 Element atlases = document.createElement("atlases");
	    	 atlases.setAttribute("retainAtlases", String.valueOf(model.isRetainsAtlases()));
	
	    	 StringBuilder atlasList = new StringBuilder();
	    	 
	    	 for (Atlas a : model.getAtlases())
	    	 {
	    		 atlasList.append(a.getAtlasID()).append(",");
	    	 }
	    	 
	    	 atlases.setAttribute("members", atlasList.toString());
	    	 
	    	 root.appendChild(atlases);
	     
	     	 // Attaching the adopted root makes it the document element before the file is
	     	 // written.
	     	 document.appendChild(root);

			File sceneFile = new File(Locations.getGameLocation(game) + url);
			FileHelper.writeXMLToFile(document, sceneFile);
				
		} 
		catch(IOException e) 
		{
			log.error(e.getMessage(), e);
		}
	}
	
	/* Write Snippets object to XML. */
	
	public static Element writeSnippets(Document document, Map<Integer, SnippetInstance> snips, Game game)
	{
		// Each map key becomes the "id" of one "s" element, and the entries come out in the map's
		// own iteration order.
		Element snippets = document.createElement("snippets");
	
		for(Map.Entry<Integer, SnippetInstance> entry : snips.entrySet())
		{
			Integer i = entry.getKey();
			SnippetInstance snip = entry.getValue();
			
			// Null instances, instances without a snippet, and snippets missing from the game's
			// snippet list are all skipped, so no entry is written for them.
			if(snip != null)
			{
				if(snip.getSnippet() == null)
				{
					continue;
				}
				
				if(game.getSnippetList().get(snip.getSnippet().getID()) == null)
				{
					continue;
				}
				
				Element snippet = writeSnippet(document, snip, i);
				snippets.appendChild(snippet);
			}
		}
		
		return snippets;
	}
	
	/* Write one snippet to XML. */
	
	private static Element writeSnippet(Document document, SnippetInstance snip, int i)
	{
		Element snippet = document.createElement("s");
		snippet.setAttribute("id", String.valueOf(i));
		snippet.setAttribute("enabled", String.valueOf(snip.isEnabled()));
		
		// Each stored value becomes one "prop" element.
		for(int propID : snip.getValues().keySet())
		{
			Object obj = snip.getValues().get(propID);
			
			Element child = document.createElement("prop");
			
			child.setAttribute("id", String.valueOf(propID));
			// list is "0" by default and changes to "1" for a list value or "2" for a map value.
			child.setAttribute("list", "0");
			
			boolean isList = false;
			boolean isMap = false;
			
			// The variable's declared type decides the encoding; when the property has no
			// variable, the value is treated as a plain scalar.
			IVariable var = (IVariable) snip.getSnippet().getVariables().get(propID);
			
			if(var != null)
			{
				isList = var.getType() == AttributeType.LIST;
				isMap = var.getType() == AttributeType.MAP;
			}
			
			if(isMap || isList)
			{
				// A LIST or MAP variable is written as child elements only when its value really
				// is an ArrayList; otherwise no children are added and list stays "0".
				if(isList && obj instanceof ArrayList)
				{
					child.setAttribute("list", "1");
					ArrayList<Element> elements = GameAttributeWriter.writeList(document, (ArrayList) obj);
					
					for(Element elt : elements)
					{
						child.appendChild(elt);
					}
				}
				
				else if(isMap && obj instanceof ArrayList)
				{	
					child.setAttribute("list", "2");
					ArrayList<Element> elements = GameAttributeWriter.writeMap(document, (ArrayList) obj);
					
					for(Element elt : elements)
					{
						child.appendChild(elt);
					}
				}
				
				// List and map properties always get an empty val, because their data lives in the
				// child elements.
				child.setAttribute("val", "");
			}
			
			else
			{
				if (obj instanceof Color)
				{
					Color color = (Color) obj;
					// A Color is written as "r,g,b,a", for example opaque red as "255,0,0,255".
					child.setAttribute("val", color.getRed() + "," + color.getGreen() + "," + color.getBlue() + "," + color.getAlpha()); 
				}
				
				else
				{
					// String.valueOf turns a null value into the text "null".
					child.setAttribute("val", String.valueOf(obj));	
				}
			}
			
			snippet.appendChild(child);
		}
		
		return snippet;
	}
	
	/* Write collision shape data to XML. */
	
	private static Element writePoly(Document document, IPoly p)
	{
		// The x and y attributes hold the shape's minimum corner and pts holds its points relative
		// to that corner. Vertices (32,64),(64,64),(64,96) give x=32.0, y=64.0 and pts
		// "3,32.0,32.0,32.0,0.0,0.0,0.0".
		Element shape = document.createElement("p");
		
		Vec2 min = getMinXY(p);
		
		shape.setAttribute("x", String.valueOf(min.x));
		shape.setAttribute("y", String.valueOf(min.y)); 
	
		//points are written relative to the shape's top left corner
		translate(p, -min.x, -min.y);
		shape.setAttribute("pts", pointsToString(p.getVertices()));
		return shape;
	}
	
	/* Find top leftmost pixel coordinates of shape. */
	
	public static Vec2 getMinXY(IPoly p)
	{
		// The minimum is taken separately for x and y, so the result can be a corner that no
		// vertex sits on. A shape with no vertices gives Float.MAX_VALUE for both.
		Vec2 result = new Vec2();
		
		float minX = Float.MAX_VALUE;
		float minY = Float.MAX_VALUE;
		
		for(Vec2 v : p.getVertices())
		{
			minX = Math.min(v.x, minX);
			minY = Math.min(v.y, minY);
		}
		
		result.x = minX;
		result.y = minY;
		
		return result;
	}
	
	/* Change collision shape points to match new origin. */
	
	private static void translate(IPoly p, float dx, float dy)
	{
		// The vertices are changed in place, so the caller's polygon is changed too.
		Vec2[] v = p.getVertices();
		
		for(int i = 0; i < v.length; i++)
		{
			v[i].x += dx;
			v[i].y += dy;
		}
	}
	
	/* Write one joint to XML. */
	
	private static Element writeJoint(Document d, CalleraJointDef j)
	{
		// The element name is the name of the joint type's enum constant.
		Element e = d.createElement(j.type.name());
		
		e.setAttribute("id", String.valueOf(j.ID));
		e.setAttribute("name", j.name);
	
		e.setAttribute("a1", String.valueOf(j.actor1));
		e.setAttribute("a2", String.valueOf(j.actor2));

		// collide is written as "false" for every joint, whatever the definition holds.
		e.setAttribute("collide", "false");
			
		// Each joint subtype adds its own attributes on top of the shared ones.
		if(j instanceof DistanceJointDef)
		{
			DistanceJointDef stick = (DistanceJointDef) j;
			
			e.setAttribute("damping", String.valueOf(stick.dampingRatio));
			e.setAttribute("freq", String.valueOf(stick.frequencyHz));
		}
		
		if(j instanceof RevoluteJointDef)
		{
			RevoluteJointDef hinge = (RevoluteJointDef) j;
			
			e.setAttribute("limit", String.valueOf(hinge.enableLimit));
			e.setAttribute("motor", String.valueOf(hinge.enableMotor));
			
			e.setAttribute("lower", String.valueOf(hinge.lowerAngle));
			e.setAttribute("upper", String.valueOf(hinge.upperAngle));
	
			e.setAttribute("torque", String.valueOf(hinge.maxMotorTorque));
			e.setAttribute("speed", String.valueOf(hinge.motorSpeed));
		}
		
		if(j instanceof PrismaticJointDef)
		{
			PrismaticJointDef slide = (PrismaticJointDef) j;
			
			e.setAttribute("limit", String.valueOf(slide.enableLimit));
			e.setAttribute("motor", String.valueOf(slide.enableMotor));
			
			e.setAttribute("lower", String.valueOf(slide.lowerTranslation));
			e.setAttribute("upper", String.valueOf(slide.upperTranslation));
			
			e.setAttribute("force", String.valueOf(slide.maxMotorForce));
			e.setAttribute("speed", String.valueOf(slide.motorSpeed));
	
			// The prismatic joint's axis is written as x and y.
			e.setAttribute("x", String.valueOf(slide.localAxis1.x));
			e.setAttribute("y", String.valueOf(slide.localAxis1.y));
		}
		
		return e;
	}
	
	/* Write one region to XML. */
	
	private static Element writeRegion(Document d, Region r)
	{
		Element e = d.createElement("region");

		String type = r.getType();
		
		// A circle region is written with type "circle" and a radius, whatever getType returns.
		if(r.getShape() instanceof CircleDef)
		{
			type = "circle";
			e.setAttribute("rad", String.valueOf(((CircleDef) r.getShape()).radius));
		}
		
		else
		{
			e.setAttribute("w", String.valueOf(r.getWidth()));
			e.setAttribute("h", String.valueOf(r.getHeight()));
			// Every shape that is not a circle must be a PolygonDef, because it is cast here
			// without a check.
			PolygonDef p = (PolygonDef) r.getShape();
			e.setAttribute("pts", pointsToString(p.getVertexArray()));
		}
		
		e.setAttribute("id", String.valueOf(r.getID()));
		e.setAttribute("name", r.getName());
		e.setAttribute("type", type);
		e.setAttribute("r", String.valueOf(r.getColor().getRed()));
		e.setAttribute("g", String.valueOf(r.getColor().getGreen()));
		e.setAttribute("b", String.valueOf(r.getColor().getBlue()));
		e.setAttribute("x", String.valueOf(r.getX()));
		e.setAttribute("y", String.valueOf(r.getY()));
		
		return e;
	}
	
	/* Write one terrain region to XML. */
	
	private static Element writeTerrainRegion(Document d, TerrainRegion r)
	{
		Element e = d.createElement("terrainRegion");

		String type = r.getType();
		
		// Terrain regions use the same shape encoding as writeRegion, plus a group attribute.
		if(r.getShape() instanceof CircleDef)
		{
			type = "circle";
			e.setAttribute("rad", String.valueOf(((CircleDef) r.getShape()).radius));
		}
		
		else
		{
			e.setAttribute("w", String.valueOf(r.getWidth()));
			e.setAttribute("h", String.valueOf(r.getHeight()));
			PolygonDef p = (PolygonDef) r.getShape();
			e.setAttribute("pts", pointsToString(p.getVertexArray()));
		}
		
		e.setAttribute("id", String.valueOf(r.getID()));
		e.setAttribute("name", r.getName());
		e.setAttribute("group", String.valueOf(r.getGroupID()));
		e.setAttribute("type", type);
		e.setAttribute("r", String.valueOf(r.getColor().getRed()));
		e.setAttribute("g", String.valueOf(r.getColor().getGreen()));
		e.setAttribute("b", String.valueOf(r.getColor().getBlue()));
		e.setAttribute("x", String.valueOf(r.getX()));
		e.setAttribute("y", String.valueOf(r.getY()));
		
		return e;
	}
	
	/* Convert collision points to string format. */
	
	private static String pointsToString(Vec2[] li)
	{
		StringBuilder points = new StringBuilder();
		// The vertex count comes first, then the points from last to first. [(0,0),(1,2)] gives
		// "2,1.0,2.0,0.0,0.0".
		points.append(li.length).append(",");
		
		for(int i = li.length - 1; i >= 0; i--)
		{
			points.append(li[i].x).append(",").append(li[i].y);
			
			if(i > 0)
			{
				points.append(",");
			}
		}
		
		return points.toString();
	}
	
	/* Save scene thumbnail to disk. */
	
	public static void saveThumbnailToDisk(Game game, Designer c)
	{
		// The thumbnail path comes from the scene's ID and sits under the game folder.
		String sceneURL = Locations.getGameLocation(game) + Locations.getSceneThumbLocation(c.getModel().getModel().getID());
		
		c.captureThumbnail(sceneURL);
		
		// The scene model's thumbnail is cleared once the capture has been written to disk.
		c.getModel().getModel().clearThumbnail();
	}
	
	/* Process collision shapes into combined polygons. */

	private static ArrayList<BaseShape> processScene(Game game, EditorSceneModel model)
	{  
		// Each cell (x,y) keeps one collision polygon, and a later put for the same cell replaces
		// the earlier one.
		HashMap<Point, PolygonDef> cache = new HashMap<Point, PolygonDef>();
		
		//we assume all tiles are the same size
		int tw = model.getTileWidth();
		// tw and th are both the scale for shape coordinates and the pixel step between cells.
		int th = model.getTileHeight();

		//clone all polygons and scale them
        HashMap<Integer, ShapeEntry> shapes = clone(game.getShapeMap(), tw, th);

        //layers come back to front (lowest z-order last), so a front layer is processed last
        for(LayerBase l : model.getReverseSortedLayers()) 
		{
            //if this isn't a tile layer, ignore
            if(!(l instanceof Layer)) 
            { 
            	continue; 
            }
            
            //for each cell in the tile map
            for(int x = 0; x < model.getModel().getWidthInTiles(); x++) 
            {
                for(int y = 0; y < model.getModel().getHeightInTiles(); y++) 
                {
                    // The cache is keyed by cell, so each cell keeps one shape. Layers are visited
                    // back to front, so the frontmost solid tile at a cell is the one kept.
                    TileSelection t = ((Layer) l).getTileAt(x, y);
                    
                    //tiles scaled to the appropriate pixel coordinate space
                    float worldX = x * tw;
                    // Shapes are scaled by the tile size, then moved to the cell's corner. With
                    // tw=th=32, a vertex (1,0.5) becomes (32,16), and at cell (2,3) it ends up at
                    // (96,112).
                    float worldY = y * th;

                    //if there is no tile or if the tile is not solid
                    if(t == null || t.getTile() == null || t.getTile().getCollisionID() == -1)
                    { 
                    	continue; 
                    }

                    //find and clone tile collision polygon and translate it to its world coordinate
                    PolygonDef tileShape = (PolygonDef) shapes.get(t.getTile().getCollisionID()).getShape();
                    tileShape = cloneAndTranslate(tileShape, worldX, worldY);

                    //cache the tile collision in its world coordinate to combine with neighboring collisions
                    cache.put(new Point(x, y), tileShape);
                }
            }
    	}

    	// Only the polygons still in the cache are combined, which means one per solid cell.
    	ArrayList<PolygonDef> toCombine = new ArrayList<PolygonDef>(cache.values());

    	// The combiner gets the scene size enlarged by one tile in each direction, plus the tile
    	// size.
    	return Combiner.combine(toCombine, (model.getWidth()+model.getTileWidth()),(model.getHeight()+model.getTileHeight()),tw, th);
	}
		
	/* Clone collision shapes data for processing. */

	private static HashMap<Integer, ShapeEntry> clone(HashMap<Integer, ShapeEntry> shapes, float xScaleFactor, float yScaleFactor) 
    {
        // A new map with new polygons is returned, so scaling leaves the game's own shape map
        // unchanged.
        HashMap<Integer, ShapeEntry> toReturn = new HashMap<Integer, ShapeEntry>();

        //scale every shape
        for(Map.Entry<Integer, ShapeEntry> i : shapes.entrySet()) 
        {
            ShapeEntry shape = i.getValue();
            // Every shape in the game's shape map is cast to PolygonDef, so a shape of any other
            // kind would fail here.
            PolygonDef poly = cloneAndScale((PolygonDef) shape.getShape(), xScaleFactor, yScaleFactor);
            toReturn.put(i.getKey(), new ShapeEntry(shape.getID(), shape.getName(), poly));
        }

        return toReturn;
    }
	
	/* Clone and scale one collision shape. */

	private static PolygonDef cloneAndScale(PolygonDef toClone, float xScaleFactor, float yScaleFactor) 
	{
        PolygonDef p = new PolygonDef();
        Vec2[] pts = toClone.getVertexArray();

        //add in the scaled polygons
        for(int i = 0; i < pts.length; i++) 
        {
            // Each vertex is cloned before it is scaled, so the source polygon keeps its original
            // points.
            Vec2 pt = pts[i].clone();
            pt.x *= xScaleFactor;
            pt.y *= yScaleFactor;
            p.addVertex(pt);
        }
        
        return p;
    }
	
	/* Clone and translate one collision shape. */

	private static PolygonDef cloneAndTranslate(PolygonDef toClone, float dx, float dy) 
	{
        // Vertices are cloned and shifted, so the scaled template stays the same for every cell
        // that uses it.
        PolygonDef p = new PolygonDef();
        Vec2[] pts = toClone.getVertexArray();

        for(int i = 0; i < pts.length; i++) 
        {
            Vec2 pt = pts[i].clone();
            pt.x += dx;
            pt.y += dy;
            p.addVertex(pt);
        }
        
        return p;
    }
}
