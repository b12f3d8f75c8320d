package callera.core.lib.scene;

import java.util.Collection;
import java.util.HashMap;

/**
 * All tile layers of a scene, keyed by their place in the scene data.
 */
public final class Terrain
{
	private final HashMap<Integer, TerrainLayer> layers;

	private Terrain(HashMap<Integer, TerrainLayer> layers)
	{
		this.layers = layers;
	}

	public static Terrain createTerrainWithExistingData(HashMap<Integer, TerrainLayer> layers)
	{
		return new Terrain(layers);
	}

	public Collection<TerrainLayer> getAllLayers()
	{
		return layers.values();
	}
}
