/*
 * Plain record holding a column, a row and a region id.
 */
package unnamed;

public final class TileInfo {
    /**
     * As bytes, col and row only reach -128 to 127.
     */
    public byte col;
    public byte row;
    public short regionId;
}
