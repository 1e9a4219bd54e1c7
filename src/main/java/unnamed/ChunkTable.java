package unnamed;

/**
 * The figures a map places on its tiles: ids[i] names the Cell model of entry i, cells[i] holds it
 * once built. Ids under 4000 are built locally, larger ones once ResourceCache holds their data
 * (ResourceCache.collectFromTable then sets the id to -1).
 */
public final class ChunkTable {
    public short[] ids;
    public Cell[] cells;

    public ChunkTable(short[] ids) {
        this.ids = ids;
        this.cells = new Cell[ids.length];
    }
}
