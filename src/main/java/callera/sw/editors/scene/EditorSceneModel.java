/*
 * Keeps the editor's working copy of a scene in step with its on-screen tools. The constructor
 * wraps each layer of the given SceneModel, adds actors, joints, regions and terrain regions, then
 * copies every placed tile into the tile layers. Later calls keep the lookup maps, the layer
 * table, the inventory pane and the undo manager consistent through add, remove and query methods.
 * Resize operations (insert or delete column or row) run their edits right away and group them
 * into one undoable ResizeScene. The table, inventory and inspector are set after construction,
 * and several methods read them without a null check.
 */
package callera.sw.editors.scene;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import callera.core.engine.actor.IActorType;
import callera.core.lib.actor.ActorInstance;
import callera.core.lib.joints.CalleraJointDef;
import callera.core.lib.scene.BackgroundLayer;
import callera.core.lib.scene.LayerBase;
import callera.core.lib.scene.LayerStub;
import callera.core.lib.scene.Region;
import callera.core.lib.scene.SceneModel;
import callera.core.lib.scene.TerrainLayer;
import callera.core.lib.scene.TerrainRegion;
import callera.core.lib.scene.TileData;
import callera.sw.data.EditableBackground;
import callera.sw.data.EditableTile;
import callera.sw.data.EditableTileset;
import callera.sw.editors.scene.inspector.InspectorPane;
import callera.sw.editors.scene.inventory.InventoryPane;
import callera.sw.editors.scene.layers.LayerPane;
import callera.sw.editors.scene.layers.LayerRow;
import callera.sw.editors.scene.regions.RegionSelection;
import callera.sw.editors.scene.regions.TerrainRegionSelection;
import callera.sw.editors.scene.select.ActorSelection;
import callera.sw.editors.scene.select.GroupSelection;
import callera.sw.editors.scene.select.HingeJointSelection;
import callera.sw.editors.scene.select.JointSelection;
import callera.sw.editors.scene.select.Selection;
import callera.sw.editors.scene.select.SelectionController;
import callera.sw.editors.scene.select.SelectionRenderer;
import callera.sw.editors.scene.select.SlidingJointSelection;
import callera.sw.editors.scene.select.StickJointSelection;
import callera.sw.editors.scene.select.TileSelection;
import callera.sw.editors.scene.undo.DeletedResource;
import callera.sw.editors.scene.undo.bounds.DeleteColumn;
import callera.sw.editors.scene.undo.bounds.DeleteRow;
import callera.sw.editors.scene.undo.bounds.InsertColumn;
import callera.sw.editors.scene.undo.bounds.InsertRow;
import callera.sw.editors.scene.undo.bounds.ResizeScene;
import callera.sw.editors.scene.undo.layer.AddLayer;
import callera.sw.editors.scene.undo.layer.DeleteLayer;
import callera.sw.editors.scene.undo.layer.RemoveLayer;
import callera.sw.editors.scene.undo.selection.DeleteSelectionC;
import callera.sw.editors.scene.undo.selection.OldMoveSelection;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Util;
import callera.sw.util.gfx.BlendMode;
import callera.thirdparty.org.jbox2d.dynamics.joints.DistanceJointDef;
import callera.thirdparty.org.jbox2d.dynamics.joints.PrismaticJointDef;
import callera.thirdparty.org.jbox2d.dynamics.joints.RevoluteJointDef;

public final class EditorSceneModel
{
	private static final Logger log = Logger.getLogger(EditorSceneModel.class);
	private static final LanguagePack lang = LanguagePack.get();	
		
	private final SceneModel model;
	
	private LayerPane table;
	
	private final Designer canvas;
	
	private InventoryPane inventory;
	private InspectorPane inspector;
		
	/**
	 * Joint defs keyed by joint ID; jointSelections uses the same keys, and actorToJoints maps
	 * each actor ID to the joints touching that actor, keyed again by joint ID.
	 */
	private final HashMap<Integer, CalleraJointDef> joints;
	private final HashMap<Integer, JointSelection> jointSelections;
	private final HashMap<Integer, HashMap<Integer, JointSelection>> actorToJoints;
	
	/**
	 * Every layer, tile or background, keyed by layer ID; actors maps actor ID to its selection
	 * wrapper.
	 */
	private final HashMap<Integer, LayerBase> layers;
	private final HashMap<Integer, ActorSelection> actors;
	private final HashSet<String> layerNames;
	
	private final HashMap<Integer, Region> regions;
	private final HashMap<Integer, RegionSelection> regionSelections;
	
	private final HashMap<Integer, TerrainRegion> terrainRegions;
	private final HashMap<Integer, TerrainRegionSelection> terrainRegionSelections;
	
	/**
	 * Cached z-order sort of the layers, rebuilt by getSortedLayers whenever it is null or dirty
	 * is set.
	 */
	private List<LayerBase> sorted;
	private boolean dirty = true;
	
	/**
	 * Number of tile layers using each handle color, so new layers can pick the least-used color.
	 */
	private final HashMap<Color, Integer> colors = new HashMap<Color, Integer>();

	public EditorSceneModel(Designer canvas, SceneModel model)
	{
		this.joints = new HashMap<Integer, CalleraJointDef>();
		this.jointSelections = new HashMap<Integer, JointSelection>();
		this.actorToJoints = new HashMap<Integer, HashMap<Integer, JointSelection>>();
			
		this.layers = new HashMap<Integer, LayerBase>();
		this.actors = new HashMap<Integer, ActorSelection>();
		this.layerNames = new HashSet<String>();
		
		this.regions = new HashMap<Integer, Region>();
		this.regionSelections = new HashMap<Integer, RegionSelection>();
		
		
		this.terrainRegions = new HashMap<Integer, TerrainRegion>();
		this.terrainRegionSelections = new HashMap<Integer, TerrainRegionSelection>();
		
		// Seed eight handle colors at zero so chooseColor has a pool to pick from before any layer
		// exists.
		colors.put(Color.GREEN, 0);
		colors.put(Color.ORANGE, 0);
		colors.put(Color.BLUE, 0);
		colors.put(Color.RED, 0);
		colors.put(Color.DARK_GRAY, 0);
		colors.put(Color.MAGENTA, 0);
		colors.put(Color.YELLOW, 0);
		colors.put(Color.PINK, 0);
		
		this.canvas = canvas;
		this.model = model;
		
		for(LayerBase l : model.getLayers().values())
		{
			// Stub layers are turned into editable tile layers, and their handle color is counted,
			// adding it to the pool if it is not one of the seeded eight; other layer kinds are
			// used as they are.
			if(l instanceof LayerStub)
			{
				Layer layer = new Layer(this, ((LayerStub) l));
				layer.prepareForEditing(canvas);
				layers.put(layer.getID(), layer);
				
				if(!colors.containsKey(layer.getHandleColor()))
				{
					colors.put(layer.getHandleColor(), 1);
				}
				
				else
				{
					colors.put(layer.getHandleColor(), colors.get(layer.getHandleColor()) + 1);
				}
			}
			
			else
			{
				l.prepareForEditing(canvas);
				layers.put(l.getID(), l);
			}
			
			layerNames.add(l.getName());
		}
		
		// If the scene has only one layer, add a default tile layer
		if(layers.size() == 1)
		{
			// The default tile layer takes ID 0, order 0 and the blue handle, and its color count
			// is set to 1.
			String newName = lang.get("scene.layer", new String[] {"0"});
			Layer newLayer = new Layer(this, 0, newName, 0, SelectionRenderer.BLUE_HANDLE);
			layers.put(0, newLayer);
			layerNames.add(newName);
			newLayer.prepareForEditing(canvas);
			colors.put(SelectionRenderer.BLUE_HANDLE, 1);
		}
		
		// Actors must be added after the layers, because addActor drops any actor whose layer ID
		// is not yet in the map.
		for(ActorInstance a : model.getActors())
		{
			addActor(a);
		}
		
		// Joints come after actors, because addJoint only links a joint to endpoint actors it can
		// already find.
		for(CalleraJointDef j : model.getJoints())
		{
			addJoint(j, true);
		}
		
		for(Region r : model.getRegions())
		{
			addRegion(r, true);
		}
		
		for(TerrainRegion r : model.getTerrainRegions())
		{
			addTerrainRegion(r, true);
		}
		
		TerrainLayer l;
		TileData td;
		// Copies each stored tile into the matching editor layer; loop indices are tile columns
		// and rows, not pixels.
		for(TerrainLayer layer : model.getTerrain().getAllLayers())
		{
			l = layer;
			
			for(int x = 0; x < model.getWidthInTiles(); ++x)
			{
				for(int y = 0; y < model.getHeightInTiles(); ++y)
				{
					td = l.getTileDataAt(x, y);
					
					if(td != null && td.tile != null)
					{
						setTileAt(l.getLayerID(), x, y, td.tile, td.autotileIndex, td.explicitAutotileIndex);
					}
				}
			}
		}
	}
	
	public void refreshLayerActions()
	{
		table.refreshLayerActions();
	}
	
	/**
	 * Setting dirty forces the next getSortedLayers call to rebuild the order after layers were
	 * reordered.
	 */
	public void layersMoved()
	{
		dirty = true;
		canvas.repaint();
		
		if(inventory != null)
		{
			inventory.refresh();
		}
	}
	
	/**
	 * Inserts the row at the top of the layer table (position 0) and records an AddLayer edit so
	 * it can be undone.
	 */
	public void addLayer(LayerBase layer)
	{
		LayerRow row = new LayerRow(table, layer);
		
		table.addLayer(row, 0);
		AddLayer layerAction = new AddLayer(row, this);
		canvas.getUndoManager().commitEdit(layerAction);
		
		if(inventory != null)
		{
			inventory.refresh();
		}
	}
	
	public void addTileLayer()
	{
		addLayer(createNewLayer());
	}
	
	public void addBackground(EditableBackground b)
	{
		addLayer(createNewBackgroundLayer(b));
	}
	
	/**
	 * Shifts all orders up by one, then gives the new layer an order one below the top layer's,
	 * after that shift; with no top layer the order is -1. Example: top layer at order 0 becomes
	 * 1, so the new layer gets order 0.
	 */
	public Layer createNewLayer()
	{
		normalizeOrders();
		
		int ID = nextLayerID();
		int order = topLayerOrder() - 1;
		
		Color color = chooseColor();
		
		Layer newLayer = new Layer(this, ID, lang.get("scene.layer", new String[] {String.valueOf(ID)}), order, color);
		newLayer.prepareForEditing(canvas);
		layers.put(ID, newLayer);
		layerNames.add(newLayer.getName());
		
		// chooseColor only returns keys already in colors, so this unboxing always finds a count.
		colors.put(color, colors.get(color) + 1);
		
		return newLayer;
	}
	
	/**
	 * Background layers get no handle color, so the color counts are left unchanged.
	 */
	public BackgroundLayer createNewBackgroundLayer(EditableBackground b)
	{
		normalizeOrders();
		
		int ID = nextLayerID();
		int order = topLayerOrder() - 1;
		
		BackgroundLayer newLayer = new BackgroundLayer(ID, b.getName(), order, 100, BlendMode.Normal, 1.0f, 1.0f, true, true, b, false);
		newLayer.prepareForEditing(canvas);
		layers.put(ID, newLayer);
		layerNames.add(newLayer.getName());
		
		return newLayer;
	}
	
	/**
	 * The color must already be a key of colors; for an unknown color the get returns null and
	 * unboxing it throws.
	 */
	public void incrementColor(Color color)
	{
		colors.put(color, colors.get(color) + 1);
	}
	
	public void decrementColor(Color color)
	{
		colors.put(color, colors.get(color) - 1);
	}
	
	/**
	 * Returns the first unused color in HashMap iteration order, which is unspecified, so ties
	 * among unused colors are not resolved in a fixed order. When every color is in use it returns
	 * the color with the lowest count, falling back to blue only if the map were empty.
	 */
	private Color chooseColor()
	{
		for(Map.Entry<Color, Integer> entry : colors.entrySet())
		{
			if(entry.getValue() == 0)
			{
				return entry.getKey();
			}
		}
		
		int min = Integer.MAX_VALUE;
		Color minColor = Color.BLUE;
		
		for(Map.Entry<Color, Integer> entry : colors.entrySet())
		{
			if(entry.getValue() < min)
			{
				minColor = entry.getKey();
				min = entry.getValue();
			}
		}
		
		return minColor;
	}

	private void normalizeOrders()
	{
		for(LayerBase l : layers.values())
		{
			l.setZOrder(l.getZOrder() + 1);
		}
	}
	
	/**
	 * One more than the highest layer ID, or 0 when there are no layers. Example: IDs 0, 2 and 5
	 * give 6.
	 */
	private int nextLayerID()
	{
		int ID = -1;
		
		for(LayerBase l : layers.values())
		{
			ID = Math.max(ID, l.getID());
		}
		
		return ID + 1;
	}
	
	
	/**
	 * Uses the top visible layer from the table; with none, the order counts as 0.
	 */
	private int topLayerOrder()
	{
		Layer top = getTopLayer();
		return (top != null ? top.getZOrder() : 0);
	}
	
	/**
	 * Undoes removeLayer: it counts the handle color again, makes the layer visible, registers its
	 * ID and name, puts the row back at pos and makes the layer the working layer. The inventory
	 * must already be set.
	 */
	public void restoreLayer(int pos, LayerRow row)
	{
		LayerBase layer = row.getLayer();
		
		if(layer instanceof Layer)
		{
			incrementColor(((Layer)layer).getHandleColor());
		}
		
		layer.setVisible(true);
		
		layers.put(layer.getID(), layer);
		layerNames.add(layer.getName());
		
		table.addLayer(row, pos);
		canvas.setWorkingLayer(layer.getID());
		
		table.refreshLayerActions();
		inventory.refresh();
	}
	
	/**
	 * For a tile layer, every object on it is selected and deleted first, so undoing the compound
	 * edit brings back the layer's contents as well as the layer. A background layer has nothing
	 * to select, so only the DeleteLayer edit is recorded.
	 */
	public void deleteLayer(LayerRow row, int pos)
	{
		LayerBase toRemove = row.getLayer();
		
		DeleteSelectionC action = null;
		
		if(toRemove instanceof Layer)
		{
			SelectionController c = canvas.getSelectionController();
			c.selectAll(toRemove.getID());
			action = c.deleteSelection(false, true, true);
		}
		
		DeleteLayer layerAction = new DeleteLayer(pos, row, this);
		// The deletion is carried out right away through redo, and the edit is committed
		// afterwards.
		layerAction.redo();
		
		if(action == null)
		{
			canvas.getUndoManager().commitEdit(layerAction);
		}
		
		else
		{
			RemoveLayer compound = new RemoveLayer();
			compound.addEdit(action);
			compound.addEdit(layerAction);
			
			compound.addEdit(new RemoveLayer());
			
			compound.end();
			
			canvas.getUndoManager().commitEdit(compound);
		}
	}
	
	public void deleteLayer(Integer i)
	{
		table.deleteLayer(i);
	}
	
	/**
	 * Releases the handle color of a tile layer, then unregisters its name and ID and drops its
	 * row; the inventory must already be set.
	 */
	public void removeLayer(LayerRow row)
	{
		LayerBase layer = row.getLayer();
		
		if(layer instanceof Layer)
		{
			decrementColor(((Layer)layer).getHandleColor());
		}
		
		layerNames.remove(layer.getName());
		layers.remove(layer.getID());
		table.removeLayer(layer.getID());
		
		table.refreshLayerActions();
		inventory.refresh();
	}
	
	/**
	 * Only the name set changes; renaming the layer object itself is left to the caller.
	 */
	public void updateLayerName(LayerBase layer, String newName)
	{
		layerNames.remove(layer.getName());
		layerNames.add(newName);
	}
	
	public boolean hasLayerWithName(String name)
	{
		return layerNames.contains(name);
	}
	
	public void switchLayer(int newLayer)
	{
		this.table.selectLayer(newLayer);
	}
	
	/**
	 * For a group, each member's layer is made visible, descending into nested groups; a single
	 * selection makes just its own layer visible.
	 */
	public void makeLayerVisible(Selection group)
	{
		if(group instanceof GroupSelection)
		{
			for(Selection s : ((GroupSelection)group).getObjects())
			{
				if(s instanceof GroupSelection)
				{
					makeLayerVisible(s);
				}
				
				else
				{
					table.makeLayerVisible(s.getLayerID());
				}
			}
		}
		
		else
		{
			makeLayerVisible(group.getLayerID());
		}
	}
	
	public void makeLayerVisible(int layerID)
	{
		table.makeLayerVisible(layerID);
	}
	
	public void setTable(LayerPane table)
	{
		this.table = table;
	}
		
	/**
	 * Returns the name held by actors, joints, regions and terrain regions; any other selection
	 * type, such as a tile or a group, gives an empty string.
	 */
	public static String getSelectionName(Selection sel)
	{
		if(sel instanceof ActorSelection)
		{
			return ((ActorSelection)sel).getActor().getName();
		}
		
		else if(sel instanceof JointSelection)
		{
			return ((JointSelection)sel).getJoint().name;
		}
	
		else if(sel instanceof RegionSelection)
		{
			return ((RegionSelection)sel).getRegion().getName();
		}
		
		else if(sel instanceof TerrainRegionSelection)
		{
			return ((TerrainRegionSelection)sel).getTerrainRegion().getName();
		}
		
		return "";
	}
	
	/**
	 * Selection types other than the four named ones are ignored.
	 */
	public static void setSelectionName(Selection sel, String newName)
	{
		if(sel instanceof ActorSelection)
		{
			((ActorSelection)sel).getActor().setName(newName);
		}
		
		else if(sel instanceof JointSelection)
		{
			((JointSelection)sel).getJoint().name = newName;
		}
	
		else if(sel instanceof RegionSelection)
		{
			((RegionSelection)sel).getRegion().setName(newName);
		}
		
		else if(sel instanceof TerrainRegionSelection)
		{
			((TerrainRegionSelection)sel).getTerrainRegion().setName(newName);
		}
	}
	
	/**
	 * Refreshes the inventory entry and repaints the canvas around the selection's bounds with
	 * some tolerance.
	 */
	public void updateInformation(Selection sel)
	{
		inventory.updateSelection(sel);
		canvas.repaintWithTolerance(sel.getBounds());
	}
	
	/**
	 * Only tile layers have inventory entries; the inspector is repainted for every layer kind.
	 */
	public void updateInformation(LayerBase l)
	{
		if(l instanceof Layer)
		{
			inventory.updateLayer((Layer)l);
		}
		
		inspector.repaint();
	}
	
	public void setInventory(InventoryPane inventory)
	{
		this.inventory = inventory;
	}
	
	public void setInspector(InspectorPane inspector)
	{
		this.inspector = inspector;
	}
	
	public InventoryPane getInventory()
	{
		return inventory;
	}

	public InspectorPane getInspector()
	{
		return inspector;
	}

	public LayerPane getTable()
	{
		return table;
	}
	
	public Designer getCanvas()
	{
		return canvas;
	}
	
	public SceneModel getModel()
	{
		return model;
	}

	public Rectangle getSceneBounds()
	{
		return new Rectangle(0, 0, getWidth(), getHeight());
	}
	
	/**
	 * Bounds from the model's extended extents, which may start outside the 0,0 origin of
	 * getSceneBounds.
	 */
	public Rectangle getExtendedSceneBounds()
	{
		return new Rectangle(getExtX(), getExtY(), getExtWidth(), getExtHeight());
	}
	
	public int getWidth()
	{
		return model.getWidth();
	}

	public int getHeight()
	{
		return model.getHeight();
	}

	public int getExtX()
	{
		return model.getExtX();
	}

	public int getExtY()
	{
		return model.getExtY();
	}

	public int getExtWidth()
	{
		return model.getExtWidth();
	}

	public int getExtHeight()
	{
		return model.getExtHeight();
	}
	
	public int getTileWidth() 
	{
		return model.getTileWidth();
	}
	
	public int getTileHeight() 
	{
		return model.getTileHeight();
	}
	
	public int getNumLayers()
	{
		return layers.size();
	}

	/**
	 * Counts only tile layers; background layers are excluded.
	 */
	public int getNumTileLayers()
	{
		int i = 0;
		
		for(LayerBase l : layers.values())
		{
			if(l instanceof Layer)
			{
				i++;
			}
		}
		
		return i;
	}
	
	public LayerBase getLayer(int layerID)
	{
		return layers.get(layerID);
	}
	
	/**
	 * Copies the layers into a synchronized list and sorts it with the layer order comparator;
	 * callers get the cached list itself, not a copy.
	 */
	public List<LayerBase> getSortedLayers()
	{
		if(sorted == null || dirty)
		{
			sorted = Collections.synchronizedList(new ArrayList<LayerBase>(layers.size()));
			 	
			for(LayerBase l : getLayers())
			{
				sorted.add(l);
			}
			
			Collections.sort(sorted, LayerBase.orderComparator);
		}
		
		return sorted;
	}
	
	/**
	 * Reverses the cached sorted list in place and then marks it dirty, so the next
	 * getSortedLayers call rebuilds it in forward order.
	 */
	public List<LayerBase> getReverseSortedLayers()
	{
		List<LayerBase> toReturn = Collections.synchronizedList(getSortedLayers());
		
		if(toReturn != null)
		{
			Collections.reverse(toReturn);
			dirty = true;
		}
		
		return toReturn;
	}
	
	public Collection<LayerBase> getLayers()
	{
		return layers.values();
	}
	
	public List<Layer> getTileLayers()
	{
		ArrayList<Layer> toReturn = new ArrayList<Layer>();
		
		for(LayerBase l : layers.values())
		{
			if(l instanceof Layer)
			{
				toReturn.add((Layer) l);
			}
		}
		
		return toReturn;
	}
	
	/**
	 * Scans every terrain cell of every terrain layer and removes tiles whose parent tileset has
	 * this tileset's ID.
	 */
	public void onDeleteTileset(EditableTileset t)
	{
		log.debug("Removing Tileset");
		
		EditableTile tile;
		
		for(TerrainLayer l : model.getTerrain().getAllLayers())
		{
			for(int x = 0; x < model.getWidthInTiles(); ++x)
			{
				for(int y = 0; y < model.getHeightInTiles(); ++y)
				{
					tile = l.getTileAt(x, y);
					
					if(tile != null && tile.getParent().getID() == t.getID())
					{
						removeTileAt(l.getLayerID(), x, y);
					}
				}
			}
		}
		
		canvas.getSelectionController().deselect();
		canvas.repaint();
		// Earlier edits are discarded once the tiles are gone, so undo cannot step back past this
		// point; a DeletedResource edit is recorded in their place.
		canvas.getUndoManager().discardAllEdits();
		canvas.getUndoManager().addEdit(new DeletedResource());
	}
	
	/**
	 * Unlike onDeleteTileset, only tiles whose tile ID no longer exists in their tileset are
	 * removed; tiles still present in the modified tileset stay.
	 */
	public void onModifyTileset(EditableTileset t)
	{
		log.debug("Modified Tileset");
		
		EditableTile tile;
		
		for(TerrainLayer l : model.getTerrain().getAllLayers())
		{
			for(int x = 0; x < model.getWidthInTiles(); ++x)
			{
				for(int y = 0; y < model.getHeightInTiles(); ++y)
				{
					tile = l.getTileAt(x, y);
					
					if(tile != null && tile.getParent().getID() == t.getID() && tile.getParent().getTile(tile.getID()) == null)
					{
						removeTileAt(l.getLayerID(), x, y);
					}
				}
			}
		}
		
		canvas.getSelectionController().deselect();
		canvas.repaint();
		canvas.getUndoManager().discardAllEdits();
		canvas.getUndoManager().addEdit(new DeletedResource());
	}
	
	/*
	 * Refreshes the buckets for each layer within the bounds provided,
	 * then re-adds every actor to its layer's buckets.
	 */
	public void refreshBuckets(int beginX, int beginY, int width, int height)
	{
		log.debug("refreshing buckets.");
		
		for(LayerBase l : layers.values())
		{
			if(l instanceof Layer)
			{
				((Layer)l).refreshBuckets(beginX, beginY, width, height);
			}
		}
		
		// Actors whose layer is missing are skipped by addActorToBuckets.
		for(Integer i : actors.keySet())	
		{
			log.debug("Found actor: " + i);
			addActorToBuckets(i);
		}
	}
		
	/*
	 * Expands the buckets of every tile layer so they include the given rectangle.
	 */
	public void expandBucketsToIncludeRect(Rectangle r)
	{
		for(LayerBase l : layers.values())
		{
			if(l instanceof Layer)
			{
				((Layer)l).expandToIncludeRect(r);
			}
		}
	}
	
	/**
	 * The actor's layer ID must refer to a tile layer; a background layer ID fails the cast, and a
	 * missing actor or layer does nothing.
	 */
	public void addActorToBuckets(int ID)
	{
		ActorSelection a = actors.get(ID);
		
		if(a != null)
		{
			int layer = a.getLayerID();
			Layer theLayer = (Layer)layers.get(layer);
			if(theLayer != null)
			{
				theLayer.addActorToBuckets(a);
			}
		}
	}
	
	public void removeActorFromBuckets(int ID)
	{
		ActorSelection a = actors.get(ID);
		
		if(a != null)
		{
			int layer = a.getLayerID();
			Layer theLayer = (Layer)layers.get(layer);
			if(theLayer != null)
			{
				theLayer.removeActorFromBuckets(a);
			}
		}
	}

	/**
	 * Lets the actor's tile layer update its stored data for that actor; unknown IDs are ignored.
	 */
	public void refreshActor(int ID)
	{
		ActorSelection a = getActor(ID);
		
		if(a != null)
		{
			int layer = a.getLayerID();
			Layer theLayer = (Layer)layers.get(layer);
			if(theLayer != null)
			{
				theLayer.refreshActor(a);
			}
		}
	}
	
	/**
	 * The actor is put in the actors map before bucketing, because addActorToBuckets finds it by
	 * ID there.
	 */
	public void addActor(ActorInstance a)
	{
		Layer layer = (Layer)layers.get(a.getLayerID());
		
		if(layer == null)
		{
			log.warn("Actor's layer no longer exists. Skipping. (" + a.getName() + " on layer id " + a.getLayerID() + ")");
			return;
		}
		
		a.setLayer(layer);
		ActorSelection obj = new ActorSelection(a);
		actors.put(a.getID(), obj);
		addActorToBuckets(a.getID());
		
		if(inventory != null)
		{
			inventory.refresh();
		}
	}
	
	public ActorSelection getActor(int ID)
	{
		return actors.get(ID);
	}
	
	/**
	 * Buckets are cleared before the map entry is removed, because removeActorFromBuckets looks
	 * the actor up in the map. The inventory must already be set.
	 */
	public void removeActor(int ID)
	{
		removeActorFromBuckets(ID);
		
		ActorSelection sel = actors.remove(ID);
		inventory.removeSelection(sel);
		inventory.refresh();
	}
	
	public Collection<ActorSelection> getActors()
	{
		return actors.values();
	}
	
	/**
	 * Returns a new list sorted by name, so callers may change it without touching the map.
	 */
	public Collection<ActorSelection> getSortedActors()
	{
		ArrayList<ActorSelection> sortedActor = new ArrayList<ActorSelection>();
				
		for(ActorSelection sel : getActors())
			sortedActor.add(sel);
				
		Collections.sort(sortedActor, new Selection.NameComparator());
		return sortedActor;
	}
	
	/**
	 * IDs are collected first and removed afterwards, because removing from actors while iterating
	 * its entry set would throw a ConcurrentModificationException.
	 */
	public void removeAllActorsOfType(IActorType type)
	{
		ArrayList<Integer> actorsToRemove = new ArrayList<Integer>();

		for(Map.Entry<Integer,ActorSelection> entry : actors.entrySet())
		{
			ActorSelection as = entry.getValue();
			ActorInstance ai = as.getActor();
			IActorType t = ai.getActorType();

			if(type.getID() == t.getID())
			{
				actorsToRemove.add(entry.getKey());
			}
		}

		for(int ID : actorsToRemove)
		{
			removeActor(ID);
		}
	}
	
	public int getNextActorID()
	{
		return Util.nextID(actors, 1);
	}
	
	/**
	 * Returns the layer's own actor list, or null when no layer has that ID.
	 */
	public List<ActorSelection> getActorsInLayer(int layerID)
	{
		Layer l = (Layer) layers.get(layerID);
		
		if(l != null)
		{
			return l.getActors();
		}
		
		return null;
	}
	
	/*
	 * Gets all the actors that live within the bounds or touch them. Ignores locked
	 * and invisible layers.
	 */
	public GroupSelection getActorsInRegion(GroupSelection toReturn, Rectangle region, boolean strict)
	{
		// Locked, hidden and background layers are skipped; each visible tile layer adds its
		// matches to the same group, and the region is passed through without scrolling.
		for(LayerBase l : layers.values())
		{
			 if(!l.isLocked() && l.isVisible() && l instanceof Layer)
			 {
				toReturn = ((Layer)l).getActorsInRegion(toReturn, region, strict);
			 }
		 }

		 return toReturn;
	}
	
	/*
	 * Gets all the actors that live within the bounds or touch them. Ignores locked
	 * and invisible layers.
	 */
	public GroupSelection getActorsInRegion(Rectangle region, boolean strict)
	{
		return getActorsInRegion(new GroupSelection(), region, strict);
	}
	
	/*
	 * Gets all the actors on the given layer that live within the bounds or touch them.
	 */
	public GroupSelection getActorsInRegion(int layerID, Rectangle region, boolean strict)
	{
		// Returns null when no layer has that ID, unlike the all-layers form, which returns an
		// empty group.
		Layer l = (Layer)layers.get(layerID);
		
		if(l != null)
		{
			return l.getActorsInRegion(region, strict);
		}
		
		return null;
	}
	
	public ActorSelection getActorAtPoint(int layerID, int x, int y)
	{
		Layer l = (Layer)layers.get(layerID);
		
		if(l != null)
		{
			return l.getActorAtPoint(x, y);
		}
		
		return null;
	}

	/**
	 * Passes the camera rectangle on to every layer, background layers included.
	 */
	public void cameraUpdated(Rectangle camera)
	{
		for(LayerBase l : this.layers.values())
		{
			l.updateCamera(camera);
		}
	}
	
	/*
	 * @param l the layer holding the coordinate origin
	 * @param r the rectangle to convert to the space of l
	 * @return a rectangle in the coordinate space of l
	 */
	public static Rectangle getScrolledRect(LayerBase l, Rectangle r)
	{
		// Subtracts the layer's offsets. Example: offsets (10, 20) and a rectangle at (50, 50)
		// give (40, 30) with the same size.
		return new Rectangle(r.x - l.getXOffset(), r.y - l.getYOffset(), r.width, r.height);
	}
	
	/*
	 * @param l the layer holding the coordinate origin
	 * @param x the x component of a coordinate
	 * @param y the y component of a coordinate
	 * @return a point in the coordinate space of l
	 */
	public static Point getScrolledPoint(LayerBase l, int x, int y)
	{
		return new Point(x - l.getXOffset(), y - l.getYOffset());
	}
	
	/*
	 * Use actual pixel points within the CALLERA scene (not screen coordinates)
	 * 
	 * x: 0 - width, y: 0 - height
	 */
	public TileSelection getTileAt(int layerID, int x, int y)
	{
		// The layer receives the scrolled pixel values as they are; the layer ID must exist.
		Layer l = (Layer) layers.get(layerID);
		Point scrolledPoint = getScrolledPoint(l, x, y);
		
		return l.getTileAt(scrolledPoint.x, scrolledPoint.y);
	}
		
	public void setTileAt(int layerID, int x, int y, EditableTile tile, short autotileIndex, boolean explicitAutotileIndex)
	{
		// Converts tile indices to the pixel position of the TileSelection while the layer is
		// still given tile indices. Example: tile (3, 2) with 32x32 tiles sits at pixel (96, 64).
		int tw = model.getTileWidth();
		int th = model.getTileHeight();
		int tileX = x;
		int tileY = y;
		x *= tw;
		y *= th;

		TileSelection obj = new TileSelection((Layer) getLayer(layerID), x, y, tw, th, new TileData(tile, autotileIndex, explicitAutotileIndex));
		setTileAt(layerID, tileX, tileY, obj);
	}
	
	/*
	 * Use tile-index-based points (not pixel/screen coordinates)
	 * 
	 * x: 0 - widthInTiles, y: 0 - heightInTiles
	 */
	public void setTileAt(int layerID, int x, int y, TileSelection tile)
	{
		((Layer) layers.get(layerID)).setTileAt(tile, x, y);
	}
	
	/*
	 * Use tile-index-based points (not pixel/screen coordinates)
	 * 
	 * x: 0 - widthInTiles, y: 0 - heightInTiles
	 */	
	public void removeTileAt(int layerID, int x, int y)
	{
		((Layer) layers.get(layerID)).deleteTileAt(x, y);
	}
	
	public GroupSelection getTilesInRegion(Rectangle region)
	{
		return getTilesInRegion(new GroupSelection(), region);
	}
	
	/*
	 * Gets all of the tiles that intersect with the provided region
	 * (in coordinate space of the canvas, not the actual pixels on
	 * the stage).
	 * 
	 * Ignores locked and invisible layers.
	 */
	public GroupSelection getTilesInRegion(GroupSelection toReturn, Rectangle region)
	{
		// Unlike the actor lookup, the region is converted into each layer's space with
		// getScrolledRect before the tiles are queried.
		for(LayerBase l : layers.values())
		 {
			 if(!l.isLocked() && l.isVisible() && l instanceof Layer)
			 {
				toReturn = ((Layer)l).getTilesInRegion(toReturn, getScrolledRect(l, region));
			 }
		 }

		 return toReturn;
	}
	
	/*
	 * Gets all of the tiles on the given layer that intersect with the
	 * provided region (in coordinate space of the canvas, not the
	 * actual pixels on the stage).
	 */
	public GroupSelection getTilesInRegion(int layerID, Rectangle region)
	{
		// Returns an empty group, not null, when the layer is missing, locked, hidden or not a
		// tile layer.
		GroupSelection toReturn = new GroupSelection();
		
		for(LayerBase l : layers.values())
		 {
			 if(!l.isLocked() && l.isVisible() && l instanceof Layer && l.getID() == layerID)
			 {
				return ((Layer)l).getTilesInRegion(toReturn, getScrolledRect(l, region));
			 }
		 }
		
		return toReturn;
	}
	
	/**
	 * When the caller passes a ResizeScene, the edits are only appended and the caller ends and
	 * commits it; otherwise this method builds, ends and commits its own.
	 */
	public void insertColumn(int col, int amount, ResizeScene action)
	{
		boolean passedParameter = action != null;
		
		if(action == null)
		{
			action = new ResizeScene(canvas, lang.get("tools.inscol"));
		}
		
		InsertColumn insert = new InsertColumn(canvas, this, col, amount);
		// The column is inserted first, then objects to its right are nudged, and the undo edit
		// keeps that order.
		insert.redo();
		
		OldMoveSelection nudgeAction = null;
		
		// The range is inclusive of widthInTiles, so inserting at the right edge still nudges
		// objects; outside it only the inserted column is recorded.
		boolean withinCanvas = col >= 0 && col <= model.getWidthInTiles();
		
		if(withinCanvas)
		{
			//Adjust actors and objects:
			canvas.getSelectionController().deselect();
			// The selected area starts at the inserted column's left edge and reaches the right
			// edge of the extended bounds; with col 3 and 32-pixel tiles it starts at x 96. Strict
			// is true here.
			canvas.getSelectionController().selectAllInRegion(new Rectangle(col * model.getTileWidth(), model.getExtY(), model.getExtX() + model.getExtWidth() - col * model.getTileWidth(), model.getExtY() + model.getExtHeight()), true);
			nudgeAction = canvas.getSelectionController().moveSelectionOld(amount, 0, false, false);
		}	
		
		action.addEdit(insert);
		if(nudgeAction != null){action.addEdit(nudgeAction);}
		
		if(!passedParameter)
		{
			action.end();
			canvas.getUndoManager().commitEdit(action);
		}
		
		canvas.getSelectionController().deselect();
	}
	
	/**
	 * Row counterpart of insertColumn, with the same handling of a passed-in or self-made
	 * ResizeScene.
	 */
	public void insertRow(int row, int amount, ResizeScene action)
	{
		boolean passedParameter = action != null;
		
		if(action == null)
		{
			action = new ResizeScene(canvas, lang.get("tools.insrow"));
		}
		
		InsertRow insert = new InsertRow(canvas, this, row, amount);
		insert.redo();

		OldMoveSelection nudgeAction = null;
		
		// Rows 0 through heightInTiles inclusive count as inside the canvas, so inserting at the
		// bottom edge still nudges objects below.
		boolean withinCanvas = row >= 0 && row <= model.getHeightInTiles();
		
		if(withinCanvas)
		{
			//Adjust actors and objects:
			canvas.getSelectionController().deselect();
			// The selected area starts at the inserted row's top edge and keeps the extended
			// bounds' left edge.
			canvas.getSelectionController().selectAllInRegion(new Rectangle(model.getExtX(), row * model.getTileHeight(), model.getExtX() + model.getExtWidth(), model.getExtY() + model.getExtHeight() - (row * model.getTileHeight())), true);
			nudgeAction = canvas.getSelectionController().moveSelectionOld(0, amount, false, false);
		}	
		
		action.addEdit(insert);
		if(nudgeAction != null){action.addEdit(nudgeAction);}
		
		if(!passedParameter)
		{
			action.end();
			canvas.getUndoManager().commitEdit(action);
		}
		
		canvas.getSelectionController().deselect();
	}

	/**
	 * The canvas mode is saved, switched for the operation and restored at the end, so the user's
	 * mode survives the deletion.
	 */
	public void deleteColumn(final int col, final int amount, ResizeScene action)
	{
		canvas.cacheMode();
		canvas.workWithActorsAndTiles();
		
		boolean passedParameter = action != null;
		
		if(action == null)
		{
			action = new ResizeScene(canvas, lang.get("tools.delcol"));
		}
		
		DeleteSelectionC delete = null;
		OldMoveSelection nudgeAction = null;
		
		// Unlike insertion, col must be strictly below widthInTiles, because a column at the edge
		// does not exist yet.
		boolean withinCanvas = col >= 0 && col < model.getWidthInTiles();
		
		if(withinCanvas)
		{
			// Remove any selections that fall on the columns:
			canvas.getSelectionController().deselect();
			// Selects the one-tile-wide strip of the column over the full scene height,
			// non-strict, so objects overlapping it are deleted. With col 2 and 32-pixel tiles the
			// strip covers x 64 to 96.
			canvas.getSelectionController().selectAllInRegion(new Rectangle(col * model.getTileWidth(), 0, model.getTileWidth(), model.getHeight()), false);
			delete = canvas.getSelectionController().deleteSelection(false, true, true);
			canvas.getSelectionController().deselect();
			
			//Adjust actors and objects:
			canvas.getSelectionController().selectAllInRegion(new Rectangle(col * model.getTileWidth() + model.getTileWidth(), model.getExtY(), model.getExtX() + model.getExtWidth() - (col * model.getTileWidth() + model.getTileWidth()), model.getExtY() + model.getExtHeight()), true);

			//NB: Moving selection left, so make negative!
			nudgeAction = canvas.getSelectionController().moveSelectionOld(-amount, 0, false, false);
		}
		
		// The column is removed only after its objects were deleted and the rest nudged; the undo
		// edit records delete, nudge, then column removal.
		DeleteColumn delColumn = new DeleteColumn(canvas, this, col, amount);
		delColumn.redo();
		
		if(delete != null){action.addEdit(delete);}
		if(nudgeAction != null){action.addEdit(nudgeAction);}
		action.addEdit(delColumn);
		
		if(!passedParameter)
		{
			action.end();
			canvas.getUndoManager().commitEdit(action);
		}
		
		canvas.getSelectionController().deselect();
		
		canvas.restoreMode();
	}
	
	/**
	 * Row counterpart of deleteColumn: objects in the row are deleted, objects below move up, then
	 * the row itself is removed.
	 */
	public void deleteRow(final int row, final int amount, ResizeScene action)
	{
		canvas.cacheMode();
		canvas.workWithActorsAndTiles();
		
		boolean passedParameter = action != null;
		
		if(action == null)
		{
			action = new ResizeScene(canvas, lang.get("tools.delrow"));
		}
		
		DeleteSelectionC delete = null;
		OldMoveSelection nudgeAction = null;
		
		boolean withinCanvas = row >= 0 && row < model.getHeightInTiles();
		
		if(withinCanvas)
		{
			// Remove any selections that fall on the rows:
			canvas.getSelectionController().deselect();
			// Selects the one-tile-high strip of the row across the scene width. With row 1 and
			// 32-pixel tiles it covers y 32 to 64.
			canvas.getSelectionController().selectAllInRegion(new Rectangle(0, row * model.getTileHeight(), model.getWidth(), model.getTileHeight()), false);
			delete = canvas.getSelectionController().deleteSelection(false, true, true);
			canvas.getSelectionController().deselect();
			
			//Adjust actors and objects:
			canvas.getSelectionController().selectAllInRegion(new Rectangle(model.getExtX(), row * model.getTileHeight() + model.getTileHeight(), model.getExtX() + model.getExtWidth(), model.getExtY() + model.getExtHeight() - (row * model.getTileHeight() + model.getTileHeight())), true);

			//NB: Moving selection up, so make negative!
			nudgeAction = canvas.getSelectionController().moveSelectionOld(0, -amount, false, false);
		}	
		
		DeleteRow delRow = new DeleteRow(canvas, this, row, amount);
		delRow.redo();
		
		if(delete != null){action.addEdit(delete);}
		if(nudgeAction != null){action.addEdit(nudgeAction);}
		action.addEdit(delRow);
		
		if(!passedParameter)
		{
			action.end();
			canvas.getUndoManager().commitEdit(action);
		}

		canvas.getSelectionController().deselect();
		canvas.restoreMode();
	}
	
	/**
	 * The layer ID must exist. Actors are gathered into a group first and the layer's tiles are
	 * added to that same group; a locked layer gives null.
	 */
	public Selection getObjectsInRegion(int layerID, Rectangle region, boolean strict)
	{
		LayerBase l = layers.get(layerID);
		
		if(l.isLocked())
		{
			return null;
		}
		
		return ((Layer)layers.get(layerID)).getTilesInRegion(getActorsInRegion(layerID, region, strict), region);
	}

	/*
	 * Gets the "top" selected object (tile or actor) at this point on the
	 * given layer. Returns null if that layer is locked.
	 */
	public Selection getObjectAtPoint(int layerID, int x, int y)
	{
		LayerBase l = layers.get(layerID);
		
		if(l.isLocked())
		{
			return null;
		}
		
		// Actors take precedence over tiles at the same point.
		Selection s = getActorAtPoint(layerID, x, y);
		
		if(s != null)
		{
			return s;
		}
		
		return getTileAtPoint(layerID, x, y);
	}
	
	/* 
	 * Use actual pixel points within the CALLERA scene (not screen coordinates)
	 * 
	 * x: 0 - width, y: 0 - height
	 */
	public TileSelection getTileAtPoint(int layerID, int x, int y)
	{
		// Negative pixels are rejected because integer division rounds toward zero, so -10 / 32
		// would map to column 0.
		if(x < 0 || y < 0)
		{
			return null;
		}
		
		Layer l = (Layer)layers.get(layerID);
		
		if(l != null)
		{
			Point scrolledPoint = getScrolledPoint(l, x, y);
			// Converts scrolled pixels to tile indices. Example: x 100 with offset 0 and 32-pixel
			// tiles gives column 3.
			return l.getTileAt(scrolledPoint.x / model.getTileWidth(), scrolledPoint.y / model.getTileHeight());
		}
		
		return null;
	}
	
	/*
	 * Use actual pixel points within the CALLERA scene (not screen coordinates)
	 * 
	 * x: 0 - width, y: 0 - height
	 */
	public TileSelection getTileAtActualPoint(int layerID, int x, int y)
	{
		if(x < 0 || y < 0)
		{
			return null;
		}
		
		Layer l = (Layer)layers.get(layerID);
		
		if(l != null)
		{
			// Same as getTileAtPoint but without the layer's scroll offset, so x and y are taken
			// as stage pixels.
			return l.getTileAt(x / model.getTileWidth(), y / model.getTileHeight());
		}
		
		return null;
	}

	/*
	 * Returns the next visible layer "above" the layer provided. 
	 * Returns null if there is none.
	 */
	public Layer getLayerAbove(int layerID)
	{
		// Delegates to the layer table, asking for visible layers, and casts the result to a tile
		// layer.
		return (Layer) table.getLayerAbove(layerID, true);
	}
	
	/*
	 * Returns the next visible layer "below" the layer provided. 
	 * Returns null if there is none.
	 */
	public Layer getLayerBelow(int layerID)
	{
		return (Layer) table.getLayerBelow(layerID, true);
	}
	
	/*
	 * Returns the next visible layer "below" all the layers 
	 * (the last layer). Returns null if there is none.
	 */
	public Layer getBottomLayer()
	{
		return (Layer) table.getBottomLayer(true);
	}
	
	/*
	 * Returns the next visible layer "above" all the layers 
	 * (the first layer). Returns null if there is none.
	 */
	public Layer getTopLayer()
	{
		return (Layer) table.getTopLayer(true);
	}
	
	/*
	 * Gets all the visible tiles and actors in the given rectangle, including
	 * those that may be cut off by the bounds.
	 */
	public Selection getObjectsInRegion(Rectangle region, boolean strict)
	{
		// Actors and tiles from all unlocked, visible tile layers are merged into one group,
		// actors first.
		return getTilesInRegion(getActorsInRegion(region, strict), region);
	}
	
	/*
	 * Gets the "top" visible selected object (tile or actor) at this point, 
	 * including all layers.
	 */
	public Selection getObjectAtPoint(int x, int y)
	{
		Selection s = getActorAtPoint(x, y);
		
		if(s != null)
		{
			return s;
		}
		
		return getTileAtPoint(x, y);
	}
	
	/*
	 * Gets the "top" visible selected actor at this point, 
	 * including all layers.
	 */
	public Selection getActorAtPoint(int x, int y)
	{
		return getActorAtPoint(x, y, false);
	}
	
	public Selection getActorAtPoint(int x, int y, boolean respectWorkingLayer)
	{
		// Layers are checked in sorted order and the first hit wins, so the sort order decides
		// which layer counts as top. With respectWorkingLayer only the canvas's working layer is
		// searched.
		List<LayerBase> layers = getSortedLayers();
		
		for(LayerBase l : layers)
		{
			if(!l.isLocked() && l.isVisible() && (l instanceof Layer) && (!respectWorkingLayer || l.getID() == canvas.getWorkingLayer()))
			{
				ActorSelection a = ((Layer)l).getActorAtPoint(x, y);
				
				if(a != null)
				{
					return a;
				}
			}
		}
		
		return null;
	}

	/*
	 * Gets all the actors at a specific point
	 */
	public GroupSelection getActorsAtPoint(int x, int y)
	{
		// Gathers hits from every unlocked, visible tile layer into one group, skipping null
		// entries.
		GroupSelection g = new GroupSelection();
		
		List<LayerBase> layers = getSortedLayers();
		
		for(LayerBase l : layers)
		{
			if(!l.isLocked() && l.isVisible() && (l instanceof Layer))
			{
				GroupSelection a = ((Layer)l).getActorsAtPoint(x, y);
				
				for(Selection s : a.getObjects())
				{
					if(s != null)
					{
						g.addObject(s);
					}
				}
			}
		}
		
		return g;
	}
		
	
	/**
	 * Walks the sorted layers and returns the first tile found, with each layer's scroll applied
	 * before converting to tile indices.
	 */
	public Selection getTileAtPoint(int x, int y)
	{
		List<LayerBase> layers = getSortedLayers();
		
		for(LayerBase l : layers)
		{
			if(!l.isLocked() && l.isVisible() && l instanceof Layer)
			{
				Point scrolledPoint = getScrolledPoint(l, x, y);
				TileSelection t = ((Layer)l).getTileAt(scrolledPoint.x / model.getTileWidth(), scrolledPoint.y / model.getTileHeight());
				
				if(t != null)
				{
					return t;
				}
			}
		}
		
		return null;
	}

	/**
	 * With hasID false the joint gets the next free joint ID, written back into the def. The
	 * selection class is chosen from the def's joint type.
	 */
	public void addJoint(CalleraJointDef j, boolean hasID)
	{
		int nextID = j.ID;
		
		if(!hasID)
		{
			nextID = nextJointID();
			j.ID = nextID;
		}
		
		joints.put(nextID, j);
		
		JointSelection js = null;
		
		if(j instanceof DistanceJointDef)
		{
			js = new StickJointSelection(j, this);
		}
		
		else if(j instanceof RevoluteJointDef)
		{
			js = new HingeJointSelection(j, this);
		}
	
		else if(j instanceof PrismaticJointDef)
		{
			js = new SlidingJointSelection(j, this);
		}
		
		jointSelections.put(nextID, js);
		
		int a1 = j.actor1;
		int a2 = j.actor2;
		
		// The joint is indexed under each endpoint actor that exists; when both ends are the same
		// actor it lands once in that actor's map.
		if(getActor(a1) != null)
		{
			HashMap<Integer, JointSelection> list = actorToJoints.get(a1);
			
			if(list == null)
			{
				actorToJoints.put(a1, new HashMap<Integer, JointSelection>());
				list = actorToJoints.get(a1);
			}
			
			list.put(nextID, js);
		}
		
		if(getActor(a2) != null)
		{
			HashMap<Integer, JointSelection> list = actorToJoints.get(a2);
			
			if(list == null)
			{
				actorToJoints.put(a2, new HashMap<Integer, JointSelection>());
				list = actorToJoints.get(a2);
			}
			
			list.put(nextID, js);
		}		
		
		if(inventory != null)
		{
			inventory.refresh();
		}
	}
	
	/**
	 * The joint's ID is removed from every actor's map, because no reverse link from joint to
	 * actors is kept. The inventory must already be set.
	 */
	public void removeJoint(int ID)
	{
		for(HashMap<Integer, JointSelection> list : actorToJoints.values())
		{
			list.remove(ID);
		}
		
		JointSelection sel = jointSelections.remove(ID);
		joints.remove(ID);
		
		inventory.removeSelection(sel);
		inventory.refresh();
	}

	public CalleraJointDef getJoint(int ID)
	{
		return joints.get(ID);
	}
	
	public JointSelection getJointSelection(int ID)
	{
		return jointSelections.get(ID);
	}
	
	/**
	 * Returns null, not an empty collection, when the actor has no joints.
	 */
	public Collection<JointSelection> getJointsForActor(int ID)
	{
		HashMap<Integer, JointSelection> list = actorToJoints.get(ID);
		
		if(list == null)
		{
			return null;
		}
		
		return list.values();
	}
	
	public Collection<CalleraJointDef> getJoints()
	{
		return joints.values();
	}
	
	public Collection<JointSelection> getJointSelections()
	{
		return jointSelections.values();
	}
	
	public Collection<JointSelection> getSortedJointSelections()
	{
		ArrayList<JointSelection> sortedJoints = new ArrayList<JointSelection>();
				
		for(JointSelection sel : getJointSelections())
			sortedJoints.add(sel);
				
		Collections.sort(sortedJoints, new Selection.NameComparator());
		return sortedJoints;
	}
	
	public int nextJointID()
	{
		return Util.nextID(joints);
	}
	
	/**
	 * A stick joint is hit by either anchor box or by the line joining its actors; other joints by
	 * their bounds. The first match in map iteration order is returned.
	 */
	public JointSelection getJointInRegion(Rectangle r)
	{
		for(JointSelection j : jointSelections.values())
		{
			if(j instanceof StickJointSelection)
			{
				StickJointSelection sj = (StickJointSelection)j;
				
				if(sj.getBounds1().intersects(r) || sj.getBounds2().intersects(r))
				{
					return j;
				}
				
				if(getLineForStickJoint(sj).intersects(r))
				{
					return j;
				}
			}
			
			else if(j.getBounds().intersects(r))
			{
				return j;
			}
		}
		
		return null;
	}
	
	/**
	 * Same tests as getJointInRegion, but every joint that matches is added to the group.
	 */
	public GroupSelection getJointsInRegion(Rectangle r)
	{
		GroupSelection result = new GroupSelection();
		
		for(JointSelection j : jointSelections.values())
		{
			if(j instanceof StickJointSelection)
			{
				StickJointSelection sj = (StickJointSelection)j;
				
				if(sj.getBounds1().intersects(r) || sj.getBounds2().intersects(r))
				{
					result.addObject(j);
				}
				
				if(getLineForStickJoint(sj).intersects(r))
				{
					result.addObject(j);
				}
			}
			
			else if(j.getBounds().intersects(r))
			{
				result.addObject(j);
			}
		}
		
		return result;
	}
	
	public JointSelection getJointAtPoint(int x, int y)
	{
		Point p = new Point(x,y);
		
		for(JointSelection j : jointSelections.values())
		{
			if(j instanceof StickJointSelection)
			{
				StickJointSelection sj = (StickJointSelection)j;
				
				if(sj.getBounds1().contains(p) || sj.getBounds2().contains(p))
				{
					return j;
				}
				
				// The line is tested against a 4x4 box centred on the point, giving about 2 pixels
				// of tolerance; for (100, 50) the box is (98, 48, 4, 4).
				if(getLineForStickJoint(sj).intersects(new Rectangle(x - 2, y - 2, 4, 4)))
				{
					return j;
				}
			}
			
			else if(j.getBounds().contains(p))
			{
				return j;
			}
		}
		
		return null;
	}
	
	/**
	 * The cast holds because addJoint builds stick selections only from DistanceJointDef. With no
	 * local anchor, an end sits at its actor's centre, using integer division: an actor at (10,
	 * 20) sized 30x40 gives (25, 40).
	 */
	private Line2D getLineForStickJoint(StickJointSelection sj)
	{
		Line2D.Double line = new Line2D.Double();
		
		ActorSelection a1 = getActor(sj.getJoint().actor1);
		ActorSelection a2 = getActor(sj.getJoint().actor2);
		
		if(((DistanceJointDef)sj.getJoint()).localAnchor1 == null)
		{
			line.x1 = a1.getX() + a1.getWidth() / 2;
			line.y1 = a1.getY() + a1.getHeight() / 2;
		}
			
		if(((DistanceJointDef)sj.getJoint()).localAnchor2 == null)
		{
			line.x2 = a2.getX() + a2.getWidth() / 2;
			line.y2 = a2.getY() + a2.getHeight() / 2;
		}
		
		return line;
	}
	
	/**
	 * With hasID false the region gets the next free region ID, written back into it, before both
	 * maps are filled under that ID.
	 */
	public void addRegion(Region r, boolean hasID)
	{
		int nextID = r.getID();
		
		if(!hasID)
		{
			nextID = nextRegionID();
			r.setID(nextID);
		}
		
		regions.put(nextID, r);
		
		RegionSelection rs = new RegionSelection(r);
		regionSelections.put(nextID, rs);
			
		if(inventory != null)
		{
			inventory.refresh();
		}
	}
	
	/**
	 * Removes the region from both maps; the inventory must already be set.
	 */
	public void removeRegion(int ID)
	{
		RegionSelection sel = regionSelections.remove(ID);
		regions.remove(ID);
		inventory.removeSelection(sel);
		inventory.refresh();
	}

	public Region getRegion(int ID)
	{
		return regions.get(ID);
	}
	
	public RegionSelection getRegionSelection(int ID)
	{
		return regionSelections.get(ID);
	}
	
	public Collection<Region> getRegions()
	{
		return regions.values();
	}
	
	public Collection<RegionSelection> getRegionSelections()
	{
		return regionSelections.values();
	}
	
	public Collection<RegionSelection> getSortedRegionSelections()
	{
		ArrayList<RegionSelection> sortedRegions = new ArrayList<RegionSelection>();
				
		for(RegionSelection sel : getRegionSelections())
			sortedRegions.add(sel);
				
		Collections.sort(sortedRegions, new Selection.NameComparator());
		return sortedRegions;
	}
	
	public int nextRegionID()
	{
		return Util.nextID(regions);
	}
	
	/**
	 * Returns the first region whose bounds meet r, in map iteration order, or null.
	 */
	public RegionSelection getRegionInRegion(Rectangle r)
	{
		for(RegionSelection region : regionSelections.values())
		{
			if(region.getBounds().intersects(r))
			{
				return region;
			}
		}
		
		return null;
	}

	public GroupSelection getRegionsInRegion(Rectangle r)
	{
		GroupSelection result = new GroupSelection();
		
		for(RegionSelection region : regionSelections.values())
		{
			if(region.getBounds().intersects(r))
			{
				result.addObject(region);
			}
		}
		
		return result;
	}
	
	/**
	 * Uses the bounds' contains test, so the first region enclosing the point wins.
	 */
	public RegionSelection getRegionAtPoint(int x, int y)
	{
		Point p = new Point(x,y);
		
		for(RegionSelection region : regionSelections.values())
		{
			if(region.getBounds().contains(p))
			{
				return region;
			}
		}
		
		return null;
	}
	

	/**
	 * Same ID handling as addRegion, using the terrain region ID sequence.
	 */
	public void addTerrainRegion(TerrainRegion r, boolean hasID)
	{
		int nextID = r.getID();
		
		if(!hasID)
		{
			nextID = nextTerrainRegionID();
			r.setID(nextID);
		}
		
		terrainRegions.put(nextID, r);
		
		TerrainRegionSelection rs = new TerrainRegionSelection(r);
		terrainRegionSelections.put(nextID, rs);
			
		if(inventory != null)
		{
			inventory.refresh();
		}
	}
	
	/**
	 * Removes the terrain region from both maps; the inventory must already be set.
	 */
	public void removeTerrainRegion(int ID)
	{
		TerrainRegionSelection sel = terrainRegionSelections.remove(ID);
		terrainRegions.remove(ID);
		inventory.removeSelection(sel);
		inventory.refresh();
	}

	public TerrainRegion getTerrainRegion(int ID)
	{
		return terrainRegions.get(ID);
	}
	
	public TerrainRegionSelection getTerrainRegionSelection(int ID)
	{
		return terrainRegionSelections.get(ID);
	}
	
	public Collection<TerrainRegion> getTerrainRegions()
	{
		return terrainRegions.values();
	}
	
	public Collection<TerrainRegionSelection> getTerrainRegionSelections()
	{
		return terrainRegionSelections.values();
	}
	
	public Collection<TerrainRegionSelection> getSortedTerrainRegionSelections()
	{
		ArrayList<TerrainRegionSelection> sortedTRegions = new ArrayList<TerrainRegionSelection>();
				
		for(TerrainRegionSelection sel : getTerrainRegionSelections())
			sortedTRegions.add(sel);
				
		Collections.sort(sortedTRegions, new Selection.NameComparator());
		return sortedTRegions;
	}
	
	public int nextTerrainRegionID()
	{
		return Util.nextID(terrainRegions);
	}
	
	/**
	 * Returns the first terrain region whose bounds meet r, in map iteration order, or null.
	 */
	public TerrainRegionSelection getTerrainRegionInRegion(Rectangle r)
	{
		for(TerrainRegionSelection region : terrainRegionSelections.values())
		{
			if(region.getBounds().intersects(r))
			{
				return region;
			}
		}
		
		return null;
	}

	public GroupSelection getTerrainRegionsInRegion(Rectangle r)
	{
		GroupSelection result = new GroupSelection();
		
		for(TerrainRegionSelection region : terrainRegionSelections.values())
		{
			if(region.getBounds().intersects(r))
			{
				result.addObject(region);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the first terrain region whose bounds contain the point, or null.
	 */
	public TerrainRegionSelection getTerrainRegionAtPoint(int x, int y)
	{
		Point p = new Point(x,y);
		
		for(TerrainRegionSelection region : terrainRegionSelections.values())
		{
			if(region.getBounds().contains(p))
			{
				return region;
			}
		}
		
		return null;
	}
}
