/*
 * Pairs a physics ShapeDef with an ID and a display name. copy() builds an independent shape
 * definition, and isDuplicate() checks a proposed name against every entry in the game's global
 * shape map.
 */
package callera.core.engine.shapes;

import java.util.Collection;

import callera.core.lib.Game;
import callera.thirdparty.org.jbox2d.collision.CircleDef;
import callera.thirdparty.org.jbox2d.collision.PolygonDef;
import callera.thirdparty.org.jbox2d.collision.ShapeDef;

/**
 * 
 * This serves effectively as a bridge/wrapper with name management for the data type the physics
 * engine expects to find in ShapeDef.
 *
 */
public final class ShapeEntry
{
	private int ID;
	private String name;
	private ShapeDef shape;

	public ShapeEntry(int ID, String name, ShapeDef shape)
	{
		this.ID = ID;
		this.name = name;
		this.shape = shape;
	}
	
	public int getID()
	{
		return ID;
	}
	
	public void setID(int ID)
	{
		this.ID = ID;
	}
	
	@Override
	public String toString()
	{
		return name;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public ShapeDef getShape()
	{
		return shape;
	}
	
	public void setShape(ShapeDef shape)
	{
		this.shape = shape;
	}
	
	/**
	 * A PolygonDef is copied through its copy constructor; any other ShapeDef is cast to CircleDef
	 * and copied the same way.
	 */
	public ShapeEntry copy()
	{
		ShapeDef clonedShape;
		
		if(shape instanceof PolygonDef)
		{
			clonedShape = new PolygonDef((PolygonDef) shape);
		}
		else
		{
			clonedShape = new CircleDef((CircleDef) shape); 
		}
		
		return new ShapeEntry(ID, name, clonedShape);
	}
	
	/**
	 * Returns true only when another entry with a different ID already uses exactly this name
	 * (case-sensitive). This entry's own name is excluded by the ID comparison.
	 */
	public boolean isDuplicate(String text)
	{
		Collection<ShapeEntry> values = Game.getGame().getShapeMap().values();
		
		for(ShapeEntry shape : values)
		{
			if(shape.getName().equals(text) && getID() != shape.getID())
			{
				return true;
			}
		}
		
		return false;
	}
}
