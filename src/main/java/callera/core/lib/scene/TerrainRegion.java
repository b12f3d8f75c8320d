package callera.core.lib.scene;

import callera.thirdparty.org.jbox2d.collision.ShapeDef;

/**
 * A region that acts as solid terrain for the actors of one group.
 */
public final class TerrainRegion extends Region
{
	private int groupID;

	public TerrainRegion(ShapeDef shape, int ID, String name, String type, int groupID)
	{
		super(shape, ID, name, type);
		this.groupID = groupID;
	}

	public int getGroupID()
	{
		return groupID;
	}

	public void setGroupID(int groupID)
	{
		this.groupID = groupID;
	}
}
