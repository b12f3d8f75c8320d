package callera.core.lib.scene;

import java.awt.Image;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.apache.log4j.Logger;

import callera.core.engine.snippet.SnippetInstance;
import callera.core.lib.AbstractResource;
import callera.core.lib.Atlas;
import callera.core.lib.BaseResource;
import callera.core.lib.Game;
import callera.core.lib.actor.ActorInstance;
import callera.core.lib.background.Background;
import callera.core.lib.io.IOHelper;
import callera.core.lib.io.read.SceneReader;
import callera.core.lib.joints.CalleraJointDef;
import callera.sw.util.Locations;
import callera.sw.util.gfx.ImageUtil;

/**
 * A scene as the game holds it. SceneReader fills in the header (size, layers, actors, regions,
 * joints, snippets, atlases) through loadData and the tiles through setTerrain; load() reads
 * both. Scenes are not resources: they have their own IDs and store.
 */
public final class SceneModel extends BaseResource
{
	private static final Logger log = Logger.getLogger(SceneModel.class);

	private int ID;

	private String type;
	private int width;
	private int height;
	private int depth;
	private int extX;
	private int extY;
	private int extWidth;
	private int extHeight;
	private int tileWidth;
	private int tileHeight;
	private int tileDepth;
	private String revision;
	private int saveCount;
	private boolean retainsAtlases = true;
	private HashMap<Integer, ActorInstance> actors;
	private HashMap<Integer, CalleraJointDef> joints;
	private HashMap<Integer, Region> regions;
	private HashMap<Integer, TerrainRegion> terrainRegions;
	private HashMap<Integer, LayerBase> layers;
	private HashMap<Integer, SnippetInstance> snippets;
	private ArrayList<Atlas> atlases;
	private float gravX;
	private float gravY;
	private int eventSnippetID = -1;
	private Terrain terrain;

	private Image thumbnail;
	private long[] memoryUsage;

	public SceneModel(int ID, String name)
	{
		super(name, "");
		this.ID = ID;
	}

	/**
	 * Sets the header data, as read from the scene's XML. The scene's tiles come separately.
	 */
	public void loadData(int ID, String name, String desc, String type, int width, int height, int depth, int extX,
			int extY, int extWidth, int extHeight, int tileWidth, int tileHeight, int tileDepth, String revision,
			int saveCount, boolean retainsAtlases, HashMap<Integer, ActorInstance> actors,
			HashMap<Integer, CalleraJointDef> joints, HashMap<Integer, Region> regions,
			HashMap<Integer, TerrainRegion> terrainRegions, HashMap<Integer, LayerBase> layers,
			HashMap<Integer, SnippetInstance> snippets, ArrayList<Atlas> atlases, float gravX, float gravY,
			int eventSnippetID)
	{
		this.ID = ID;
		setName(name);
		setDescription(desc);
		this.type = type;
		this.width = width;
		this.height = height;
		this.depth = depth;
		this.extX = extX;
		this.extY = extY;
		this.extWidth = extWidth;
		this.extHeight = extHeight;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.tileDepth = tileDepth;
		this.revision = revision;
		this.saveCount = saveCount;
		this.retainsAtlases = retainsAtlases;
		this.actors = actors;
		this.joints = joints;
		this.regions = regions;
		this.terrainRegions = terrainRegions;
		this.layers = layers;
		this.snippets = snippets;
		this.atlases = atlases;
		this.gravX = gravX;
		this.gravY = gravY;
		this.eventSnippetID = eventSnippetID;
	}

	/**
	 * Reads the whole scene, tiles included, unless it is loaded already.
	 */
	@Override
	public void load() throws IOException
	{
		if(!loaded)
		{
			SceneReader.read(Game.getGame(), this);
			loaded = true;
		}
	}

	/**
	 * Drops the tiles and everything else the header gave, keeping ID, name and event snippet.
	 */
	@Override
	public void unload()
	{
		terrain = null;
		actors = null;
		joints = null;
		regions = null;
		terrainRegions = null;
		layers = null;
		snippets = null;
		loaded = false;
	}

	/**
	 * This scene when it is loaded; otherwise a separate model holding only the header, leaving
	 * this one unloaded. When the header cannot be read the error is logged and this scene is
	 * returned.
	 */
	public SceneModel headerLoad()
	{
		if(loaded)
		{
			return this;
		}
		SceneModel header = new SceneModel(getID(), getName());
		try
		{
			SceneReader.lightRead(Game.getGame(), header);
			return header;
		}
		catch(IOException e)
		{
			log.error("Could not read the header of scene " + getID(), e);
			return this;
		}
	}

	@Override
	public SceneModel copy()
	{
		SceneModel c = new SceneModel(getID(), getName());
		c.setTo(this);
		return c;
	}

	/**
	 * Takes the other scene's name, description and data; the maps are copied, their contents
	 * shared.
	 */
	@Override
	public void setTo(AbstractResource r)
	{
		SceneModel s = (SceneModel) r;
		loadData(getID(), s.getName(), s.getDescription(), s.type, s.width, s.height, s.depth, s.extX, s.extY,
				s.extWidth, s.extHeight, s.tileWidth, s.tileHeight, s.tileDepth, s.revision, s.saveCount,
				s.retainsAtlases, copy(s.actors), copy(s.joints), copy(s.regions), copy(s.terrainRegions),
				copy(s.layers), copy(s.snippets), s.atlases == null ? null : new ArrayList<Atlas>(s.atlases), s.gravX,
				s.gravY, s.eventSnippetID);
		terrain = s.terrain;
	}

	private static <T> HashMap<Integer, T> copy(HashMap<Integer, T> map)
	{
		return map == null ? null : new HashMap<Integer, T>(map);
	}

	@Override
	public int getID()
	{
		return ID;
	}

	@Override
	public void setID(int ID)
	{
		this.ID = ID;
	}

	public String getType()
	{
		return type;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	/**
	 * The number of tile layers.
	 */
	public int getDepth()
	{
		return depth;
	}

	public int getExtX()
	{
		return extX;
	}

	public int getExtY()
	{
		return extY;
	}

	public int getExtWidth()
	{
		return extWidth;
	}

	public int getExtHeight()
	{
		return extHeight;
	}

	public int getTileWidth()
	{
		return tileWidth;
	}

	public int getTileHeight()
	{
		return tileHeight;
	}

	public int getTileDepth()
	{
		return tileDepth;
	}

	public int getWidthInTiles()
	{
		return width / tileWidth;
	}

	public int getHeightInTiles()
	{
		return height / tileHeight;
	}

	public String getRevision()
	{
		return revision;
	}

	public int getSaveCount()
	{
		return saveCount;
	}

	public boolean isRetainsAtlases()
	{
		return retainsAtlases;
	}

	public void setRetainsAtlases(boolean retainsAtlases)
	{
		this.retainsAtlases = retainsAtlases;
	}

	/**
	 * The atlases the scene loads; null until the header is read.
	 */
	public ArrayList<Atlas> getAtlases()
	{
		return atlases;
	}

	public void setAtlases(ArrayList<Atlas> atlases)
	{
		this.atlases = atlases;
		memoryUsage = null;
	}

	public Collection<ActorInstance> getActors()
	{
		return actors.values();
	}

	public Collection<CalleraJointDef> getJoints()
	{
		return joints.values();
	}

	public Collection<Region> getRegions()
	{
		return regions.values();
	}

	public Collection<TerrainRegion> getTerrainRegions()
	{
		return terrainRegions.values();
	}

	/**
	 * All layers by ID; the scene's colour background is the background layer with ID -1.
	 */
	public HashMap<Integer, LayerBase> getLayers()
	{
		return layers;
	}

	/**
	 * The scene's snippets by snippet ID; null until the header is read.
	 */
	public HashMap<Integer, SnippetInstance> getSnippets()
	{
		return snippets;
	}

	/**
	 * The colour or gradient background of layer -1, or null when there is none.
	 */
	public Background getColorBackground()
	{
		LayerBase l = layers == null ? null : layers.get(-1);
		return l instanceof BackgroundLayer ? ((BackgroundLayer) l).getBackground() : null;
	}

	public float getXGravity()
	{
		return gravX;
	}

	public void setXGravity(float gravX)
	{
		this.gravX = gravX;
	}

	public float getYGravity()
	{
		return gravY;
	}

	public void setYGravity(float gravY)
	{
		this.gravY = gravY;
	}

	public int getEventSnippetID()
	{
		return eventSnippetID;
	}

	public void setEventSnippetID(int eventSnippetID)
	{
		this.eventSnippetID = eventSnippetID;
	}

	public Terrain getTerrain()
	{
		return terrain;
	}

	public void setTerrain(Terrain terrain)
	{
		this.terrain = terrain;
	}

	/**
	 * The scene's thumbnail, scenes/ID.png, read once and kept until clearThumbnail; null when
	 * there is none.
	 */
	public Image getThumbnail()
	{
		if(thumbnail == null)
		{
			try
			{
				thumbnail = ImageUtil.readRasterImage(IOHelper.getResource(Locations.getSceneThumbLocation(getID())));
			}
			catch(IOException e)
			{
				log.debug("No thumbnail for scene " + getID());
			}
		}
		return thumbnail;
	}

	public void clearThumbnail()
	{
		thumbnail = null;
	}

	/**
	 * What the scene's atlases, and those every scene loads, take at each scale. The in-memory
	 * figure is kept until memoryUsageUpdated.
	 */
	public long[] getMemoryUsage(boolean onDisk)
	{
		if(!onDisk && memoryUsage != null)
		{
			return memoryUsage;
		}
		ArrayList<Atlas> own = atlases != null ? atlases : headerLoad().getAtlases();
		long[] total = new long[Game.Scale.values().length];
		for(Atlas a : Game.getGame().getAtlases().values())
		{
			if(a.isEveryScene() || (own != null && own.contains(a)))
			{
				long[] m = a.getSpaceUsage(onDisk);
				for(int i = 0; i < total.length; i++)
				{
					total[i] += m[i];
				}
			}
		}
		if(!onDisk)
		{
			memoryUsage = total;
		}
		return total;
	}

	public void memoryUsageUpdated()
	{
		memoryUsage = null;
	}
}
