/*
 * Adapts a single TerrainRegion to the editor's generic Selection contract so that regions can be
 * bounded, moved, deleted and restored like other selected objects. Position and size come
 * straight from the wrapped region. Moving updates the region's x and y, and for polygon regions
 * it also rebuilds the vertex list so the shape moves along. Equality and hashing depend only on
 * the wrapped region. The layer and ordering operations return fixed empty values.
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
import org.apache.log4j.Logger;

import callera.core.lib.scene.TerrainRegion;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.scene.Layer;
import callera.sw.editors.scene.select.Selection;
import callera.sw.editors.scene.undo.UndoFactory;
import callera.thirdparty.org.jbox2d.collision.PolygonDef;
import callera.thirdparty.org.jbox2d.common.Vec2;

public final class TerrainRegionSelection extends Selection
{
	private static final Logger log = Logger.getLogger(TerrainRegionSelection.class);
	private TerrainRegion terrainRegion;
	
	//A Shared space to store bounds data upon not having to reconstruct every time.
	private Rectangle readOnlyBounds = new Rectangle(0, 0, 1, 1);
	
	public TerrainRegionSelection(TerrainRegion r)
	{
		terrainRegion = r;
	}
	
	@Override
	public void dispose()
	{
		// After dispose, any method that reads the region or bounds will throw
		// NullPointerException.
		terrainRegion = null;
		readOnlyBounds = null;
	}
	
	@Override
	public Selection copy()
	{
		return this;
	}
	
	@Override
	public boolean equals(Object object)
	{
		if(object == null)
		{
			return false;
		}
		
		if(object == this)
		{
			return true;
		}
		
		if(object.getClass() != getClass())
		{
			return false;
		}
		
		TerrainRegionSelection other = (TerrainRegionSelection) object;
		// Two selections are equal when their regions are equal, even if they are different
		// wrapper objects.
		return new EqualsBuilder().append(this.terrainRegion, other.terrainRegion).isEquals();
	}
	
	@Override
	public int hashCode()
	{
		return new HashCodeBuilder().append(terrainRegion).toHashCode();
	}
	
	@Override
	public Collection<Selection> getObjects()
	{
		// The selection reports itself as its only member, in line with getNumObjects returning 1.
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
	
	public TerrainRegion getTerrainRegion()
	{
		return terrainRegion;
	}
	
	@Override
	public String getName()
	{
		return terrainRegion.getName();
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
		model.removeTerrainRegion(terrainRegion.getID());
	}
	
	@Override
	public void undelete(EditorSceneModel model)
	{
		// The region keeps its ID across a delete, so undelete puts the same object back into the
		// model.
		model.addTerrainRegion(terrainRegion, true);
	}
	
	@Override
	public String toString()
	{
		return "[X,Y: " + getX() + ", " + getY() + " " + getLayerID() + " " + "]";
	}

	@Override
	public Rectangle getBounds()
	{
		readOnlyBounds.setBounds(getX(), getY(), getWidth(), getHeight());
		return readOnlyBounds;
	}
	
	@Override
	public Area getArea()
	{
		// The rotation is about the centre of the rectangle last filled by getBounds, so getBounds
		// must run first for the area to match the region's current position.
		AffineTransform transform = AffineTransform.getRotateInstance(
				Math.toRadians(this.getAngle()), 
				
				readOnlyBounds.x + readOnlyBounds.width/2, 
				readOnlyBounds.y + readOnlyBounds.height/2);
		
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
		return terrainRegion.getX();
	}

	@Override
	public int getY()
	{
		return terrainRegion.getY();
	}

	@Override
	public int getWidth()
	{
		return terrainRegion.getWidth();
	}

	@Override
	public int getHeight()
	{
		return terrainRegion.getHeight();
	}
	
	@Override
	public void setLocation(EditorSceneModel model, int x, int y)
	{
		// Polygon vertices are stored in absolute scene coordinates, so moving the region's origin
		// alone would leave the shape behind.
		if(terrainRegion.getType().equals("poly"))
		{
			PolygonDef newP = new PolygonDef();
			PolygonDef s = (PolygonDef) terrainRegion.getShape();
			
			int diffX, diffY, cnt = 0;
			
			for(Vec2 v: s.getVertexArray())
			{
				// Each vertex keeps its offset from the old origin. For a region at (10,10) with a
				// vertex at (15,20), moving to (100,50) places the vertex at (105,60). The offset
				// is truncated to an int first.
				diffX = (int) v.x - terrainRegion.getX();
				diffY = (int) v.y - terrainRegion.getY();
				
				cnt++;
				log.debug("Moving vertex " + cnt + " from: " + v.x + "," + v.y + " to: " + (v.x+diffX) + "," + (v.y+diffY));
				newP.addVertex(new Vec2(x + diffX, y + diffY));
			}
			
			// A new PolygonDef replaces the old shape rather than the old vertices being edited in
			// place.
			terrainRegion.setShape(newP);
		}
		
		terrainRegion.setX(x);
		terrainRegion.setY(y);
	}
	
	@Override
	public void translate(EditorSceneModel model, int dx, int dy)
	{
		if(terrainRegion.getType().equals("poly"))
		{
			PolygonDef newP = new PolygonDef();
			PolygonDef s = (PolygonDef) terrainRegion.getShape();
			
			int cnt = 0;
			
			for(Vec2 v: s.getVertexArray())
			{
				cnt++;
				log.debug("Moving vertex " + cnt + " from: " + v.x + "," + v.y + " to: " + (v.x+dx) + "," + (v.y+dy));
				
				// The shifted coordinates are truncated to whole numbers, so a vertex at 3.7 moved
				// by 2 ends up at 5.
				newP.addVertex(new Vec2((int) (v.x + dx), (int) (v.y + dy)));
			}
			
			terrainRegion.setShape(newP);
		}
		
		terrainRegion.setX(terrainRegion.getX() + dx);
		terrainRegion.setY(terrainRegion.getY() + dy);
	}

	@Override
	public boolean containsTiles()
	{
		return false;
	}
}
