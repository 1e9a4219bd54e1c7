/*
 * Keeps downloaded resource data in two static tables keyed by id, finds which ids the current map
 * or battle still lacks, requests them from the network layer, and parses the replies. loadMissing
 * and collectUnloadedUnits gather missing ids and pass them to requestLoad, which also reports the
 * ids already held in the secondary table. Replies arrive either as a plain list through
 * loadPrimary or as an inflated blob through loadCompressed; both fill the tables and then post
 * notifications. Instances are only entry records holding kind, data and, for secondary entries,
 * extraData.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class ResourceCache {
    /**
     * Both tables stay null until the first reply creates them, so every reader checks for null
     * first.
     */
    private static Hashtable primaryCache;
    private static Hashtable secondaryCache;
    /**
     * Set to 2 for entries from loadPrimary and to 1 for entries from the compressed reply;
     * secondary entries keep 0.
     */
    public byte kind = 0;
    public byte[] data;
    public byte[] extraData;

    /**
     * Once the combined size reported by Util.sizeOf reaches 50000, both tables are emptied
     * completely rather than partly, so any resource may have to be requested again.
     */
    public static void trimCache() {
        if (Util.sizeOf(primaryCache) + Util.sizeOf(secondaryCache) >= 50000) {
            if (primaryCache != null) {
                primaryCache.clear();
            }

            if (secondaryCache != null) {
                secondaryCache.clear();
            }

        }
    }

    /**
     * Ids of 4000 and above are the ones looked up in the primary table; collectFromTable builds
     * cells for lower ids straight away.
     */
    public static boolean isLarge(int id) {
        return id >= 4000;
    }

    public static ResourceCache getPrimary(int id) {
        return primaryCache == null ? null : (ResourceCache)primaryCache.get(new Integer(id));
    }

    public static ResourceCache getSecondary(int id) {
        return secondaryCache == null ? null : (ResourceCache)secondaryCache.get(new Integer(id));
    }

    /**
     * Collects ids that map objects report as needing a resource and that the primary table lacks,
     * optionally adds ids from the chunk table, and sends one request for all of them. Each id is
     * mapped to itself, so duplicates collapse.
     */
    public static void loadMissing(boolean deferred, boolean includeTable) {
        boolean needed = false;
        Hashtable missing = new Hashtable();
        Item[] items;
        if ((items = GameState.getMapObjects()) != null) {
            for(int i = 0; i < items.length; ++i) {
                Item item;
                int id;
                if ((item = items[i]) != null && item.needsResource(id = item.getId())) {
                    needed = true;
                    Integer key = new Integer(id);
                    if (primaryCache == null || primaryCache.get(key) == null) {
                        missing.put(key, key);
                    }
                }
            }
        }

        // When objects needed resources but all of them are already cached, this posts the same
        // notification 4 that loadPrimary posts after a load.
        if (missing.size() <= 0 && needed) {
            Notifier.post(4, (Object)null);
        }

        Hashtable pending;
        // collectFromTable adds to the table it is given, so pending and missing are one object
        // either way.
        if (includeTable) {
            collectFromTable(pending = missing);
        } else {
            pending = missing;
        }

        if (pending.size() <= 0) {
            return;
        }

        requestLoad(pending, deferred);
    }

    /**
     * Needs parallel ids and cells arrays of equal, non-zero length; any other shape returns
     * without change. Only slots whose cell is null are examined.
     */
    private static final void collectFromTable(Hashtable missing) {
        MapData grid;
        if ((grid = GameState.navGrid) == null) {
            return;
        }
        ChunkTable table;
        if ((table = grid.getChunks()) == null) {
            return;
        }
        short[] ids = table.ids;
        Cell[] cells = table.cells;
        if (ids != null && ids.length > 0) {
            if (cells == null) {
                return;
            }
            if (cells.length != ids.length) {
                return;
            }
        } else {
            return;
        }
        int i;
        Integer key;
        int id;
        if (primaryCache == null) {
            for(i = 0; i < ids.length; ++i) {
                id = ids[i];
                if (cells[i] == null) {
                    // Ids below 4000 get a cell at once; large ids wait for data unless the
                    // primary table already holds them.
                    if (!isLarge(id)) {
                        cells[i] = Cell.create(ids[i], false);
                    } else {
                        missing.put(key = new Integer(id), key);
                    }
                }
            }

        } else {
            for(i = 0; i < ids.length; ++i) {
                id = ids[i];
                if (cells[i] == null) {
                    if (!isLarge(id)) {
                        cells[i] = Cell.create(ids[i], false);
                    } else {
                        key = new Integer(id);
                        if (primaryCache.get(key) != null) {
                            cells[i] = Cell.create(ids[i], false);
                            // A large id resolved from the cache is marked -1 in ids; the branch
                            // with no primary table leaves ids unchanged.
                            ids[i] = -1;
                        } else {
                            missing.put(key, key);
                        }
                    }
                }
            }

        }
    }

    /**
     * Scans the current battle's units for kind-2 entries with large ids whose cell is missing or
     * has type 1232 and whose data is not cached. It requests those at once with deferred set to
     * false.
     */
    public static void collectUnloadedUnits() {
        BattleState world;
        if ((world = Game.currentBattle) == null) {
            return;
        }
        Comment[] entries;
        if ((entries = world.units) == null) {
            return;
        }
        Hashtable missing = new Hashtable();
        int id;
        if (entries != null) {
            Comment entry;
            for(int i = 0; i < entries.length; ++i) {
                if ((entry = entries[i]) != null && entry.getKind() == 2) {
                    if (isLarge(id = entry.getId())) {
                        Cell cell = entry.cell;
                        if (cell == null || cell.getTypeId() == 1232) {
                            Integer key = new Integer(id);
                            if (primaryCache == null || primaryCache.get(key) == null) {
                                missing.put(key, key);
                            }
                        }
                    }
                }
            }
        }

        if (missing.size() <= 0) {
            return;
        }

        requestLoad(missing, false);
    }

    /**
     * Narrows each missing id to a short for the request and passes every key of the secondary
     * table as already known; known stays null when that table does not exist.
     */
    private static final void requestLoad(Hashtable missing, boolean deferred) {
        short[] requested = new short[missing.size()];
        int count = 0;

        Enumeration values;
        for(values = missing.elements(); values.hasMoreElements(); ++count) {
            Integer value = (Integer)values.nextElement();
            requested[count] = value.shortValue();
        }

        int knownCount = 0;
        short[] known = null;
        if (secondaryCache != null) {
            known = new short[secondaryCache.size()];

            for(values = secondaryCache.keys(); values.hasMoreElements(); ++knownCount) {
                Integer key = (Integer)values.nextElement();
                known[knownCount] = key.shortValue();
            }
        }

        ByteReader request = Network.resourcesRequest(requested, known);
        // A deferred request also sets the network status text to a loading message before
        // release.
        if (deferred) {
            Network.statusText = "加载数据...";
            Network.release(request);
        } else {
            Network.release(request);
        }
    }

    /**
     * Reads an unsigned byte count, then that many pairs of short id and data block. Each pair is
     * stored as a kind-2 entry that replaces any earlier entry with the same id. A count of 0
     * returns before any notification is posted.
     */
    public static void loadPrimary(ByteReader reader) {
        int count;
        if ((count = reader.readByte() & 255) <= 0) {
            return;
        }

        if (primaryCache == null) {
            primaryCache = new Hashtable();
        }

        for(int i = 0; i < count; ++i) {
            short id = reader.readShort();
            byte[] block = reader.readBlock();
            ResourceCache entry;
            (entry = new ResourceCache()).kind = 2;
            entry.data = block;
            primaryCache.put(new Integer(id), entry);
        }

        Notifier.post(16, (Object)null);
        Notifier.post(4, (Object)null);
        // The flag is set right after notification 8 is posted, so a board that still carries flag
        // 256 does not get notification 8 again from these loads.
        if (Game.battleBoard != null && !Game.battleBoard.hasFlag(256)) {
            Notifier.post(8, (Object)null);
            Game.battleBoard.setFlag(256, true);
        }
    }

    /**
     * Inflates the reply block, then reads a primary section followed by a secondary section from
     * it; the order matters because the two sections sit back to back in one stream. An empty
     * block or a failed inflate returns with no notifications.
     */
    public static void loadCompressed(ByteReader reader) {
        byte[] compressed;
        if ((compressed = reader.readBlock()).length <= 0) {
            return;
        }

        byte[] inflated;
        try {
            int offset = 0;
            inflated = Zip.inflate(compressed);
        } catch (Exception e) {
            return;
        }

        ByteArrayInputStream byteStream = new ByteArrayInputStream(inflated);
        DataInputStream dataStream = new DataInputStream(byteStream);

        // A read error ends parsing silently; entries stored before it remain, and the
        // notifications below are still posted.
        try {
            readPrimary(dataStream);
            readSecondary(dataStream);
        } catch (Exception e) {
        } finally {
            Util.close(byteStream);
            Util.close(dataStream);
        }

        Notifier.post(16, (Object)null);
        Notifier.post(4, (Object)null);
        if (Game.battleBoard != null && !Game.battleBoard.hasFlag(256)) {
            Notifier.post(8, (Object)null);
            Game.battleBoard.setFlag(256, true);
        }
    }

    /**
     * Same layout as loadPrimary except that each data block carries a signed short length prefix.
     * Entries whose length is zero or less are skipped, and stored entries get kind 1.
     */
    private static final void readPrimary(DataInputStream stream) throws IOException {
        int count;
        if ((count = stream.readByte() & 255) <= 0) {
            return;
        }

        if (primaryCache == null) {
            primaryCache = new Hashtable();
        }

        for(int i = 0; i < count; ++i) {
            short id = stream.readShort();
            byte[] bytes;
            if ((bytes = readBytes(stream)) != null) {
                Integer key = new Integer(id);
                ResourceCache entry;
                (entry = new ResourceCache()).kind = 1;
                entry.data = bytes;
                primaryCache.put(key, entry);
            }
        }

    }

    /**
     * Each entry holds two length-prefixed arrays, either of which may be null, and is stored even
     * then.
     */
    private static final void readSecondary(DataInputStream stream) throws IOException {
        int count;
        if ((count = stream.readByte() & 255) <= 0) {
            return;
        }

        if (secondaryCache == null) {
            secondaryCache = new Hashtable();
        }

        for(int i = 0; i < count; ++i) {
            short id = stream.readShort();
            ResourceCache entry;
            (entry = new ResourceCache()).data = readBytes(stream);
            entry.extraData = readBytes(stream);
            Integer key = new Integer(id);
            secondaryCache.put(key, entry);
        }

    }

    /**
     * Reads a signed short length and then that many bytes; a length of zero or less yields null,
     * so an array holds at most 32767 bytes. A stream that ends early throws EOFException from
     * readByte.
     */
    private static final byte[] readBytes(DataInputStream stream) throws IOException {
        short length;
        if ((length = stream.readShort()) <= 0) {
            return null;
        }

        byte[] bytes = new byte[length];

        for(int i = 0; i < length; ++i) {
            bytes[i] = stream.readByte();
        }

        return bytes;
    }
}
