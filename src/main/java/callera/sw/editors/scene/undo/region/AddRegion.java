/*
 * Adds a scene region shaped as a box, circle or polygon as an undoable edit. The rectangle
 * constructor serves box and circle, and the point-list constructor serves polygons. Redo builds
 * the shape at the origin and places the region separately. It then adds the region to the scene
 * and keeps its ID, which undo removes.
 */
package callera.sw.editors.scene.undo.region;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import callera.core.engine.shapes.ShapeFactory;
import callera.core.lib.scene.Region;
import callera.sw.editors.scene.Designer;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.scene.Tools;
import callera.sw.loc.LanguagePack;
import callera.thirdparty.org.jbox2d.collision.ShapeDef;

public final class AddRegion extends AbstractUndoableEdit
{	
    private static final LanguagePack lang = LanguagePack.get();

	private final boolean isBox;
	private final boolean isCircle;
	private final boolean isPoly;
    private Rectangle bounds;
    private ArrayList<Point> points;
    private final EditorSceneModel scene;
    private final Designer parent;
    private int regionID;

    public AddRegion(Rectangle bounds, EditorSceneModel scene, Designer parent)
    {
        // The bounds are copied, so later changes to the caller's rectangle do not affect this
        // edit, while the point list is kept as passed.
        this.bounds = new Rectangle(bounds);
        this.scene = scene;
        this.parent = parent;
        // The tool is read once here, so redo rebuilds the same kind of shape even if the active
        // tool changes later.
        isBox = parent.usingTool(Tools.Tool.BOX_REGION);
        isCircle = parent.usingTool(Tools.Tool.CIRCLE_REGION);
        isPoly = parent.usingTool(Tools.Tool.POLY_REGION);
    }
    
    public AddRegion(ArrayList<Point> points, EditorSceneModel scene, Designer parent)
    {
    	this.points = points;
    	this.scene = scene;
    	this.parent = parent;
        isBox = parent.usingTool(Tools.Tool.BOX_REGION);
        isCircle = parent.usingTool(Tools.Tool.CIRCLE_REGION);
        isPoly = parent.usingTool(Tools.Tool.POLY_REGION);
    }

    @Override
    public void undo() throws CannotUndoException
    {
        scene.removeRegion(regionID);
        parent.repaint();
    }

    @Override
    public void redo() throws CannotRedoException
    {
    	ShapeDef s = null;
    	String type = "box";
    	
    	if(isBox)
    	{
    		s = ShapeFactory.createBox(0, 0, bounds.width, bounds.height);
    	}
    	
    	else if(isCircle)
    	{
    		type = "circle";
    		// The radius is half the width by integer division, so a width of 51 gives 25, and the
    		// height is not used.
    		s = ShapeFactory.createCircle(0, 0, bounds.width / 2);
    	}
    	
    	else if(isPoly)
    	{
    		type = "poly";
    		s = ShapeFactory.createPoly(points);
    	}
    	
        Region r = new Region(s, -1, "", type);
        
        if(isPoly)
        {
        	// The region sits at the top-left of the points' bounding box. lowX and lowY start at
        	// 99999 and drop to the smallest coordinates, so points (40,10) and (20,30) give
        	// (20,10).
        	int lowX = 99999;
    		int lowY = 99999;
    		int highX = 0;
    		int highY = 0;
    		
    		for(Point p : points)
    		{
    			if(p.x < lowX)
    			{
    				lowX = p.x;
    			}
    			
    			if(p.y < lowY)
    			{
    				lowY = p.y;
    			}
    			
    			if(p.x > highX)
    			{
    				highX = p.x;
    			}
    			
    			if(p.y > highY)
    			{
    				highY = p.y;
    			}
    		}
        	
        	r.setX(lowX);
        	r.setY(lowY);
        }
        
        else
        {
            r.setX(bounds.x);
            r.setY(bounds.y);
        }
        
        // The name is set after addRegion so it can include the ID read back from the region, and
        // each redo replaces the stored ID.
        scene.addRegion(r, false);
        regionID = r.getID();
        r.setName(lang.get("region") + " " + regionID);
        parent.repaint();
    }

    public int getRegionID()
    {
        return regionID;
    }

    @Override
    public boolean canUndo()
    {
        return true;
    }

    @Override
    public boolean canRedo()
    {
        return true;
    }

    @Override
    public String getPresentationName()
    {
        return lang.get("tools.region.add");
    }
}
