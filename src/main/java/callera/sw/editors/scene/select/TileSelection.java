/*
 * Represents one tile cell of a layer as a selectable item, holding its TileData, pixel position
 * and fixed cell size. The model's grid cell is derived by integer division, x / w and y / h, and
 * model updates remove or set the tile at that cell. Moving and layer reordering change the model
 * immediately, and reordering also returns an undo edit built before the change. Bounds are
 * reported with or without the layer offset, both through one shared rectangle.
 */
package callera.sw.editors.scene.select;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.undo.AbstractUndoableEdit;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import callera.core.lib.scene.TileData;
import callera.sw.data.EditableTile;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.scene.Layer;
import callera.sw.editors.scene.undo.UndoFactory;

public final class TileSelection extends Selection
{
    /**
     * Never null from construction until dispose clears it.
     */
    private TileData td;
    /**
     * Pixel position without layer offset; e.g. x = 70 with w = 32 maps to column 2.
     */
    private int x, y;
    /**
     * Cell size; zero would make every cell lookup throw ArithmeticException.
     */
    private final int w, h;
    private final Layer layer;

    /**
     * Shared by getBounds and getRealBounds, so a rectangle returned by one changes when the other
     * is called.
     */
    private Rectangle readOnlyBounds = new Rectangle(0, 0, 1, 1);

    public TileSelection(Layer layer, int x, int y, int w, int h, TileData td)
    {
        if (td == null)
            throw new IllegalArgumentException("TileData should be non-null.");

        this.td = td;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.layer = layer;
    }

    @Override
    public void dispose()
    {
        td = null;
        readOnlyBounds = null;
    }

    /**
     * Returns a string representation of a single item in the selection.
     * <p>
     * Debugging tool.
     */
    @Override
    public String toString()
    {
        return "[X,Y,L: " + getX() + ", " + getY() + " " + layer + " " + isSelected() + "]";
    }

    @Override
    public Selection copy()
    {
        return this; // It is enough, for current uses, to just copy the
                     // selection. Tile is managed by the model.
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

        if (object.getClass() != getClass())
        {
            return false;
        }

        TileSelection other = (TileSelection) object;
        // Only the tile is compared, not position or layer, so selections of the same tile at
        // different cells are equal; hashCode follows the same rule.
        return new EqualsBuilder().append(td.tile, other.td.tile).isEquals();
    }

    @Override
    public int hashCode()
    {
        return new HashCodeBuilder().append(td.tile).toHashCode();
    }

    @Override
    public Collection<Selection> getObjects()
    {
        ArrayList<Selection> l = new ArrayList<Selection>(1);
        l.add(this);
        return l;
    }

    @Override
    public AbstractUndoableEdit moveBack(UndoFactory factory, EditorSceneModel model)
    {
        int oldLayer = layer.getID();
        int newLayer = model.getLayerBelow(oldLayer).getID();

        return switchLayer(factory, model, oldLayer, newLayer);
    }

    @Override
    public AbstractUndoableEdit moveForward(UndoFactory factory, EditorSceneModel model)
    {
        int oldLayer = layer.getID();
        int newLayer = model.getLayerAbove(getLayerID()).getID();

        return switchLayer(factory, model, oldLayer, newLayer);
    }

    @Override
    public AbstractUndoableEdit moveToBack(UndoFactory factory, EditorSceneModel model)
    {
        int oldLayer = layer.getID();
        int newLayer = model.getBottomLayer().getID();

        return switchLayer(factory, model, oldLayer, newLayer);
    }

    @Override
    public AbstractUndoableEdit moveToFront(UndoFactory factory, EditorSceneModel model)
    {
        int oldLayer = layer.getID();
        int newLayer = model.getTopLayer().getID();

        return switchLayer(factory, model, oldLayer, newLayer);
    }

    private AbstractUndoableEdit switchLayer(UndoFactory factory, EditorSceneModel model, int oldLayer, int newLayer)
    {
        // The edit is created before the model changes; the tile then leaves the current layer and
        // is set at the same cell in the target layer with its autotile values.
        AbstractUndoableEdit toReturn = factory.createSwitchTileLayerAction(x, y, w, h, oldLayer, newLayer);
        model.removeTileAt(layer.getID(), x / w, y / h);
        model.setTileAt(newLayer, x / w, y / h, td.tile, td.autotileIndex, td.explicitAutotileIndex);

        return toReturn;
    }

    public TileData getTileData()
    {
        return td;
    }

    public EditableTile getTile()
    {
        return td.tile;
    }

    public short getAutotileIndex()
    {
        return td.autotileIndex;
    }

    public void setAutotileIndex(short autotileIndex)
    {
        // Writes into the held TileData object; the model is not called.
        td.autotileIndex = autotileIndex;
    }

    public boolean isExplicitAutotileIndex()
    {
        return td.explicitAutotileIndex;
    }

    public void setExplicitAutotileIndex(boolean explicitAutotileIndex)
    {
        td.explicitAutotileIndex = explicitAutotileIndex;
    }

    @Override
    public int getNumObjects()
    {
        return 1;
    }

    @Override
    public void delete(EditorSceneModel model)
    {
        model.removeTileAt(layer.getID(), x / w, y / h);
    }

    @Override
    public void undelete(EditorSceneModel model)
    {
        // Restores the stored tile and autotile values at the cell computed from the current x and
        // y.
        model.setTileAt(layer.getID(), x / w, y / h, td.tile, td.autotileIndex,
                        td.explicitAutotileIndex);
    }

    @Override
    public Rectangle getBounds()
    {
        // Returns translated bounds since tiles use this method (instead of
        // getRealBounds())
        // to translate tiles between layers & redraw the handles correctly
        // after a move.
        readOnlyBounds.setBounds(getX() + layer.getXOffset(), getY()
                + layer.getYOffset(), getWidth(), getHeight());

        // The returned x includes the layer offset, e.g. x = 64 with an x offset of 8 gives 72.
        return readOnlyBounds;
    }

    public Rectangle getRealBounds()
    {
        readOnlyBounds.setBounds(getX(), getY(), getWidth(), getHeight());
        return readOnlyBounds;
    }

    @Override
    public Area getArea()
    {
        // Rotates whatever readOnlyBounds last held, offset or not, depending on whether getBounds
        // or getRealBounds ran last.
        AffineTransform transform = AffineTransform.getRotateInstance(Math.toRadians(getAngle()),
                                                                      readOnlyBounds.x + readOnlyBounds.width / 2,
                                                                      readOnlyBounds.y + readOnlyBounds.height / 2);
        return new Area(readOnlyBounds).createTransformedArea(transform);
    }

    @Override
    public boolean overlapsTile(EditorSceneModel model, int newX, int newY)
    {
        Layer l = (Layer) model.getLayer(getLayerID());

        // Checks the target cell in this selection's own layer, e.g. newX = 96 with w = 32 tests
        // column 3; a missing layer counts as no overlap.
        if (l != null)
            return l.getTileAt(newX / w, newY / h) != null;

        return false;
    }

    @Override
    public int getX()
    {
        return x;
    }

    @Override
    public int getY()
    {
        return y;
    }

    @Override
    public int getWidth()
    {
        return w;
    }

    @Override
    public int getHeight()
    {
        return h;
    }

    @Override
    public int getLayerID()
    {
        return layer.getID();
    }

    @Override
    public Layer getLayer()
    {
        return layer;
    }

    /**
     * Forces the single item in the selection to be at the given location,
     * without actually changing it within the model.
     * <p>
     * Be careful!
     */
    public void forceLocation(int x, int y)
    {
        // Only the fields change: the model still holds the tile at the old cell, and later
        // cell-based calls use the new position.
        this.x = x;
        this.y = y;
    }

    @Override
    public void setLocation(EditorSceneModel model, int x, int y)
    {
        // The old cell must be cleared before x and y change, since the cell is computed from
        // them; the selection itself is then stored at the new cell.
        model.removeTileAt(layer.getID(), this.x / w, this.y / h);
        this.x = x;
        this.y = y;

        model.setTileAt(layer.getID(), this.x / w, this.y / h, this);
    }

    @Override
    public void translate(EditorSceneModel model, int dx, int dy)
    {
        // Same order as setLocation; e.g. x = 64, dx = 10 and w = 32 stay in column 2, so the tile
        // is removed and set again there.
        model.removeTileAt(layer.getID(), x / w, y / h);
        this.x += dx;
        this.y += dy;

        model.setTileAt(layer.getID(), x / w, y / h, this);
    }

    @Override
    public boolean containsTiles()
    {
        // True makes the renderer paint this item's ghost red when it lies outside the
        // controller's bounds.
        return true;
    }
}
