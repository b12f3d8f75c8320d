/*
 * Records one tile-brush placement on a single scene layer as a Swing undoable edit. The
 * constructor copies the tiles now under the brush area into a brush of the same size, indexed the
 * way placeTiles samples. Undo writes that copy back, while redo and act write the new brush, and
 * an empty cell in either brush removes the scene tile. Pixel positions become tile cells through
 * the scene's tile size, and an offset wraps the brush sampling.
 */
package callera.sw.editors.scene.undo;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import callera.sw.data.EditableTile;
import callera.sw.editors.scene.Designer;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.scene.palette.TileBrush;
import callera.sw.editors.scene.select.TileSelection;
import callera.sw.loc.LanguagePack;

public final class PlaceTiles extends AbstractUndoableEdit
{
    private static final LanguagePack lang = LanguagePack.get();
    
    private final int x;
    private final int y;
    private final int layer;
    /**
     * This is the copy taken at construction, and it stays null when newBrush is null.
     */
    private TileBrush oldBrush;
    private final TileBrush newBrush;
    private final EditorSceneModel scene;
    private final Designer parent;
    private final Point offset;
    private final boolean repaintAuto;
    
    private String phrase = lang.get("scene.action.tile.place");

    private static final Point zeroPoint = new Point(0, 0);

    public PlaceTiles(int x, int y, int l, TileBrush newBrush, Point offset, EditorSceneModel scene, Designer parent, boolean repaintAuto)
    {
        this.x = x;
        this.y = y;
        this.layer = l;
        this.newBrush = newBrush;
        // A null offset becomes (0,0), so the sampling code can read offset.x and offset.y with no
        // checks.
        this.offset = (offset == null) ? zeroPoint : offset;
        this.scene = scene;
        this.parent = parent;
        this.repaintAuto = repaintAuto;
        createOldBrush();
    }

    private void createOldBrush()
    {
        if(newBrush == null)
            return;
        ArrayList<EditableTile> tiles = new ArrayList<EditableTile>();
        int tw = scene.getTileWidth();
        int th = scene.getTileHeight();
        // Example: x=70 with 32-pixel tiles gives tileX=2 by integer division.
        int tileX = x / tw;
        int tileY = y / th;
        int bw = newBrush.getWidth();
        int bh = newBrush.getHeight();
        // Filling with nulls first lets set() write cells in the wrapped order, not the loop
        // order.
        for(int i = 0; i < bw * bh; ++i)
            tiles.add(null);

        for(int row = 0; row < newBrush.getHeight(); ++row)
        {
            for(int col = 0; col < newBrush.getWidth(); ++col)
            {
                TileSelection tile = scene.getTileAt(layer, tileX + col, tileY + row);
                EditableTile t = null;
                if(tile != null)
                    t = tile.getTile();
                // Stored row by row with null for empty cells, so placing this brush later clears
                // cells that were empty; each cell goes where placeTiles samples it.
                tiles.set(((tileY + row + offset.y) % bh) * bw + (tileX + col + offset.x) % bw, t);
            }
        }
        oldBrush = new TileBrush(newBrush.getWidth(), newBrush.getHeight(),
                tiles);
    }

    @Override
    public void undo() throws CannotUndoException
    {
        placeTiles(oldBrush);
    }

    @Override
    public void redo() throws CannotRedoException
    {
        act();
    }

    public void act()
    {
        placeTiles(newBrush);
    }
    
    public void placeTiles(TileBrush b)
    {        
        // The layer is shown and made current before any writes, so the change appears on the
        // layer it targets.
        scene.makeLayerVisible(layer);
        scene.switchLayer(layer);
        int tw = scene.getTileWidth();
        int th = scene.getTileHeight();
        int tileX = x / tw;
        int tileY = y / th;


        // Negative cells are only reported to the console with a stack trace, and placement still
        // goes ahead.
        if(tileX < 0 || tileY < 0)
        {
            System.out.println(tileX + ", " + tileY);
            new Exception().printStackTrace();
        }

        if(repaintAuto)
        {
            parent.scrollRectToVisible(
                    new Rectangle(tileX * tw, tileY * th, b.getWidth() * tw, b.getHeight() * th));
        }
        
        for(int row = 0; row < b.getHeight(); ++row)
        {
            for(int col = 0; col < b.getWidth(); ++col)
            {
                // The cell is chosen by absolute grid position plus offset, wrapped by brush size,
                // so a pattern stays aligned to the grid. For example, bw=3, tileX=2, col=0 and
                // offset.x=0 read brush column 2.
                EditableTile t = b.getTile((tileX + col + offset.x) % b.getWidth(), (tileY + row + offset.y) % b.getHeight());
                if(t != null)
                {
                    scene.setTileAt(layer, tileX + col, tileY + row, t, (short) 0, false);
                }
                else
                {
                    scene.removeTileAt(layer, tileX + col, tileY + row);
                }
                // Each cell is repainted only when repaintAuto is set; without it this method
                // neither scrolls nor repaints.
                if(repaintAuto)
                {
                    parent.repaint((tileX + col) * tw, (tileY + row) * th, tw, th);
                }
            }
        }
    }

    /**
     * Both overrides return true whatever state the base class tracks, so the edit always reports
     * itself undoable and redoable.
     */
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
    
    /**
     * Each make call replaces the presentation name, so the last one called wins.
     */
    public void makePlural()
    {
    	phrase = lang.get("scene.action.tiles.place");
    }
    
    public void makeFill()
    {
    	phrase = lang.get("tools.fill");
    }
    
    public void makeRectangle()
    {
    	phrase = lang.get("tools.rectangle");
    }

    @Override
    public String getPresentationName()
    {
        return phrase;
    }
}
