package callera.core.lib.scene;

import callera.sw.data.EditableTile;

//Use when passing around information about a tile, but
//needing to know if autotiling was used
public class TileData
{
    public EditableTile tile;
    public short autotileIndex;
    public boolean explicitAutotileIndex;

    public TileData(EditableTile tile, short autotileIndex, boolean explicitAutotileIndex)
    {
        this.tile = tile;
        this.autotileIndex = autotileIndex;
        this.explicitAutotileIndex = explicitAutotileIndex;
    }

    /**
     * Overloads equals(Object) rather than overriding it, so only calls with a TileData-typed
     * argument reach it. Throws if tile is null.
     */
    public boolean equals (TileData td)
    {
        return
            td != null &&
            tile.equals(td.tile) &&
            autotileIndex == td.autotileIndex &&
            explicitAutotileIndex == td.explicitAutotileIndex;
    }
}
