/*
 * Wraps one scene Region so the editor's generic selection code can select, move, delete and
 * restore it. Position and size are forwarded to the region, and moves also rebuild polygon
 * vertices so the shape stays aligned with its x/y anchor. Regions sit outside the layer system:
 * layer queries give -1 or null, ordering moves give no undo edit, and tile overlap is reported as
 * false. Equality and hashing depend only on the wrapped region, so two wrappers of the same
 * region compare equal.
 */
package callera.sw.editors.scene.regions;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.undo.AbstractUndoableEdit;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import callera.core.lib.scene.Region;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.scene.Layer;
import callera.sw.editors.scene.select.Selection;
import callera.sw.editors.scene.undo.UndoFactory;
import callera.thirdparty.org.jbox2d.collision.PolygonDef;
import callera.thirdparty.org.jbox2d.common.Vec2;

public final class RegionSelection extends Selection
{        
    private Region region;
   
    public RegionSelection(Region r)
    {       
    	region = r;
    }
    
    @Override
    public void dispose()
    {
    	region = null;
    	readOnlyBounds = null;
    }
    
    @Override
    public Selection copy()
    {
    	// Returns this same instance, so a copy shares its region with the original.
    	return this;
    }
    
	@Override
	public boolean equals(Object object)
	{
		if (object == null)
		{
			return false;
		}
		if (object == this)
		{
			return true;
		}
		if (!(object.getClass() == this.getClass()))
		{
			return false;
		}
		
		RegionSelection other = (RegionSelection) object;
		// EqualsBuilder.append compares the two regions with their equals method.
		return new EqualsBuilder().append(region, other.region).isEquals();
	}

	@Override
	public int hashCode()
	{
		return new HashCodeBuilder().append(region).toHashCode();
	}

	@Override
	public Collection<Selection> getObjects()
	{
		// A single-object selection lists just this wrapper.
		ArrayList<Selection> l = new ArrayList<Selection>(1);
		l.add(this);
		return l;
	}

	@Override
	public AbstractUndoableEdit moveBack(UndoFactory factory, EditorSceneModel model)
	{
		return null;
	}
	
	@Override
	public AbstractUndoableEdit moveForward(UndoFactory factory, EditorSceneModel model)
	{
		return null;
	}

	@Override
	public AbstractUndoableEdit moveToBack(UndoFactory factory, EditorSceneModel model)
	{
		return null;
	}
	
	@Override
	public AbstractUndoableEdit moveToFront(UndoFactory factory, EditorSceneModel model)
	{
		return null;
	}
    
    public Region getRegion()
    {
    	return region;
    }

	@Override
	public String getName()
	{
		return region.getName();
	}

	@Override
	public int getLayerID()
	{
		return -1;
	}
	
	@Override
	public Layer getLayer()
	{
		return null;
	}
	
	@Override
	public int getNumObjects()
	{
		return 1;
	}
	
	@Override
	public void delete(EditorSceneModel model)
	{
		// Deletion goes by region ID, while undelete re-adds the held Region object, so the
		// wrapper must keep its reference between the two calls.
		model.removeRegion(region.getID());
	}
	
	@Override
	public void undelete(EditorSceneModel model)
	{
		model.addRegion(region, true);
	}
    
    @Override
    public String toString()
    {
    	return new StringBuilder()
    	.append("[X,Y: ").append(getX()).append(", ").append(getY())
    	.append(" ")
    	.append(getLayerID()).append(" ")
    	.append("]").toString();
    }

	    
	/**
	 * A single Rectangle reused by getBounds; each call overwrites it, so a caller that needs to
	 * keep a value must copy it.
	 */
	private Rectangle readOnlyBounds = new Rectangle(0, 0, 1, 1);
	
	@Override
	public Rectangle getBounds()
	{		
		readOnlyBounds.setBounds(getX(), getY(), getWidth(), getHeight());		
		return readOnlyBounds;		
	}
	
	@Override
	public Area getArea()
	{	
		//Rotation about the centre of the bounds
		AffineTransform transform = AffineTransform.getRotateInstance(Math.toRadians(getAngle()), 
				readOnlyBounds.x + readOnlyBounds.width / 2,
				readOnlyBounds.y + readOnlyBounds.height / 2);
		
		//The Area.createTransformedArea returns a transformed Area object. This transformation creates a new area, leaving the original Area intact.
		return new Area(readOnlyBounds).createTransformedArea(transform);
	}
	
	@Override
	public boolean overlapsTile(EditorSceneModel model, int newX, int newY)
	{
		return false;
	}
	
	@Override
	public int getX()
	{
		return region.getX();
	}
	
	@Override
	public int getY()
	{
		return region.getY();
	}
	
	@Override
	public int getWidth()
	{
		return region.getWidth();
	}
	
	@Override
	public int getHeight()
	{
		return region.getHeight();
	}
	
	@Override
	public void setLocation(EditorSceneModel model, int x, int y)
	{
		// For polygons, each vertex keeps its offset from the old anchor: with anchor (10,10),
		// vertex (15,20) and new location (100,50), the offset is (5,10) and the vertex becomes
		// (105,60).
		if(region.getType().equals("poly"))
		{
			PolygonDef newP = new PolygonDef();
			PolygonDef s = (PolygonDef) region.getShape();
			
			for(Vec2 v : s.getVertexArray())
			{
				int diffX = (int) v.x - region.getX();
				int diffY = (int) v.y - region.getY();
				newP.addVertex(new Vec2(x + diffX, y + diffY));
			}
			
			region.setShape(newP);
		}
		
		// Must run after the vertex loop, which reads the old anchor to compute the offsets.
		region.setX(x);
		region.setY(y);
	}
	
	@Override
	public void translate(EditorSceneModel model, int dx, int dy)
	{
		if(region.getType().equals("poly"))
		{
			PolygonDef newP = new PolygonDef();
			PolygonDef s = (PolygonDef) region.getShape();
			
			for(Vec2 v : s.getVertexArray())
			{
				// Shifted vertices are truncated to whole numbers, so 3.7 moved by dx 2 becomes 5.
				newP.addVertex(new Vec2((int) (v.x + dx), (int) (v.y + dy)));
			}
			
			region.setShape(newP);
		}
				
		region.setX(region.getX() + dx);
		region.setY(region.getY() + dy);
	}
	
	@Override
	public boolean containsTiles()
	{
		return false;
	}
}
