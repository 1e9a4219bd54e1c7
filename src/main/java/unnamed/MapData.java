package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The current map (GameState.navGrid): a grid of 24x24 tiles with its tile set, tile layers,
 * walkability, the buffers of GameState.findPath, the figures placed on it, and the world scene
 * drawn through it (camera window around the player, walking by keys, taps and paths).
 *
 * The map block the server sends (readMap) is read with a DataInputStream:
 * int mapId, UTF name, byte columns, byte rows (each 1..127, because findPath keeps coordinates
 * and distances in bytes); byte n images x {short imageId, short width, short height}; unsigned
 * byte m tiles x {byte image index, short srcX, short srcY, byte transform}; byte k layers x
 * {byte kind (2 = tiles), rows x columns tile bytes}; rows x columns walkability bytes (0 =
 * walkable); byte c x short chunk id; byte d figures x {byte chunk index, byte x, byte y}.
 */
public final class MapData {
    private int mapId;
    private String name;

    public int columns;
    public int rows;
    // width and height are columns and rows under the names findPath uses
    public int width;
    public int height;

    public SizedImage[] images;
    private short[] imageIds;
    public byte[] tileImageIndex;
    public short[] tileSrcX;
    public short[] tileSrcY;
    public byte[] tileTransform;

    // the tiles on screen, inclusive on both ends
    public int visibleLeft;
    public int visibleTop;
    public int visibleRight;
    public int visibleBottom;

    private byte[][] blocked;
    private TileLayer[] layers;

    public byte[][] distances;
    public byte[] queueX;
    public byte[] queueY;
    // steps still to walk, as findPath returns them
    public Vector cachedPath;

    private ChunkTable chunks;
    private byte[] figureChunk;
    private byte[] figureX;
    private byte[] figureY;

    // the dialog shown over this map (the world HUD), set by the scene that opens it
    public Dialog dialog;
    // a tapped map object, opened when the walk to it ends
    private Item walkTarget;

    public final int getMapId() {
        return mapId;
    }

    public final String getName() {
        return name;
    }

    public final Dialog getDialog() {
        return dialog;
    }

    public final ChunkTable getChunks() {
        return chunks;
    }

    public final boolean isWalkable(int x, int y) {
        if (x < 0 || y < 0 || x >= columns || y >= rows) {
            return false;
        }
        return blocked[y][x] == 0;
    }

    public final void resetDistances() {
        for (int y = 0; y < rows; y++) {
            byte[] row = distances[y];
            for (int x = 0; x < columns; x++) {
                row[x] = -1;
            }
        }
    }

    /**
     * Reads a map block (layout in the class comment).
     */
    public static MapData read(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            MapData map = new MapData();
            map.mapId = in.readInt();
            map.name = in.readUTF();
            int columns = in.readByte();
            int rows = in.readByte();
            if (columns <= 0 || rows <= 0) {
                throw new IOException("map size");
            }
            map.columns = map.width = columns;
            map.rows = map.height = rows;
            int n = in.readByte();
            map.images = new SizedImage[n < 0 ? 0 : n];
            map.imageIds = new short[map.images.length];
            for (int i = 0; i < map.images.length; i++) {
                map.imageIds[i] = in.readShort();
                map.images[i] = new SizedImage(in.readShort(), in.readShort());
            }
            map.loadImages();
            int tiles = in.readUnsignedByte();
            map.tileImageIndex = new byte[tiles];
            map.tileSrcX = new short[tiles];
            map.tileSrcY = new short[tiles];
            map.tileTransform = new byte[tiles];
            for (int i = 0; i < tiles; i++) {
                map.tileImageIndex[i] = in.readByte();
                map.tileSrcX[i] = in.readShort();
                map.tileSrcY[i] = in.readShort();
                map.tileTransform[i] = in.readByte();
            }
            int k = in.readByte();
            Vector layers = new Vector();
            for (int i = 0; i < k; i++) {
                if (in.readByte() != 2) {
                    throw new IOException("layer kind");
                }
                TileLayer layer = new TileLayer(map);
                layer.readData(in);
                layers.addElement(layer);
            }
            map.layers = new TileLayer[layers.size()];
            layers.copyInto(map.layers);
            map.blocked = new byte[rows][columns];
            for (int y = 0; y < rows; y++) {
                in.readFully(map.blocked[y]);
            }
            int c = in.readByte();
            short[] ids = new short[c < 0 ? 0 : c];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = in.readShort();
            }
            map.chunks = new ChunkTable(ids);
            int d = in.readByte();
            if (d < 0) {
                d = 0;
            }
            map.figureChunk = new byte[d];
            map.figureX = new byte[d];
            map.figureY = new byte[d];
            for (int i = 0; i < d; i++) {
                map.figureChunk[i] = in.readByte();
                map.figureX[i] = in.readByte();
                map.figureY[i] = in.readByte();
            }
            map.distances = new byte[rows][columns];
            map.queueX = new byte[rows * columns];
            map.queueY = new byte[rows * columns];
            return map;
        } finally {
            Util.close(in);
        }
    }

    /**
     * Reads the map reply: Y map block, byte x, byte y (the player's tile). The map becomes
     * GameState.navGrid, the player stands on its tile and the figures the map needs are asked
     * for. The map's objects, units and monster groups come as packets of their own. Returns
     * false (keeping the old map) on a broken reply.
     */
    public static boolean readMap(ByteReader reader) {
        if (reader == null) {
            return false;
        }
        MapData map;
        int x;
        int y;
        try {
            map = read(reader.readBlock());
            x = reader.readByte();
            y = reader.readByte();
        } catch (Exception e) {
            return false;
        }
        GameState.navGrid = map;
        Comment player = GameState.currentPlayer;
        if (player != null) {
            player.setTilePosition(x, y);
        }
        map.updateCamera();
        ResourceCache.loadMissing(true, true);
        return true;
    }

    /**
     * Sends a map request (the first map, or Network.mapRequest on scene 12) and reads its reply.
     * The objects and other players of the old map go first, so those the server sends for the
     * new one while the request waits stay.
     */
    public static boolean enter(ByteReader request) {
        GameState.npcById.clear();
        GameState.setMapObjects(null);
        if (!Network.send(request)) {
            return false;
        }
        return readMap(Network.receive());
    }

    /**
     * Tile images come from ResourceCache's secondary cache (pixels and palette from the server)
     * or else from the /map/<id>.png resource. Run again when the cache changes (Notifier event
     * 16).
     */
    public final void loadImages() {
        for (int i = 0; i < images.length; i++) {
            if (images[i].getImage() != null) {
                continue;
            }
            ResourceCache entry = ResourceCache.getSecondary(imageIds[i]);
            if (entry != null && entry.data != null) {
                images[i].loadImage(entry.data, entry.extraData);
            } else {
                images[i].setImage(ImageLoader.load("/map/" + imageIds[i] + ".png"));
            }
        }
    }

    /**
     * New resources are in (Notifier event 16): the tile images and map figures that waited for
     * them are made.
     */
    public static void onCacheUpdated() {
        MapData map = GameState.navGrid;
        if (map == null) {
            return;
        }
        map.loadImages();
        ResourceCache.loadMissing(false, true);
    }

    /**
     * Walks actor from (sx, sy) toward (tx, ty). When the target tile can't be reached (a
     * figure standing on a blocked tile, say), the nearest reachable tile within range steps of it
     * is walked to instead. The steps go to cachedPath, which update walks one tile at a time.
     * Returns false when nothing is reachable.
     */
    public final boolean walkTo(ArmyView actor, int sx, int sy, int tx, int ty, int range) {
        cachedPath = null;
        walkTarget = null;
        if (actor == null) {
            return false;
        }
        for (int r = 0; r <= range; r++) {
            // tiles at Manhattan distance r from the target, the nearest ring first
            for (int dx = -r; dx <= r; dx++) {
                int dy = r - Math.abs(dx);
                if (tryPath(sx, sy, tx + dx, ty + dy)) {
                    return true;
                }
                if (dy != 0 && tryPath(sx, sy, tx + dx, ty - dy)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean tryPath(int sx, int sy, int x, int y) {
        if (x == sx && y == sy) {
            cachedPath = new Vector();
            return true;
        }
        if (!isWalkable(x, y)) {
            return false;
        }
        Vector path = GameState.findPath(sx, sy, x, y, false);
        if (path.size() == 0) {
            return false;
        }
        cachedPath = path;
        return true;
    }

    /**
     * One step of a path: findPath's move codes (0 left, 1 right, 2 up, 3 down). Returns {dx, dy}.
     */
    public static int[] stepOf(int code) {
        switch (code) {
            case 0:
                return new int[] { -1, 0 };
            case 1:
                return new int[] { 1, 0 };
            case 2:
                return new int[] { 0, -1 };
            default:
                return new int[] { 0, 1 };
        }
    }

    /**
     * The world scene's logic for one frame: the player walks the cached path one tile at a time,
     * opens a tapped object when the walk to it ends, steps by direction keys (2/4/6/8 or the
     * arrows) and walks to a tapped tile or object.
     */
    public final void update() {
        Comment player = GameState.currentPlayer;
        if (player == null) {
            return;
        }
        if (!player.isMoving()) {
            if (cachedPath != null && cachedPath.size() > 0) {
                int[] step = stepOf(((Byte) cachedPath.elementAt(0)).byteValue());
                cachedPath.removeElementAt(0);
                int nx = player.getTileX() + step[0];
                int ny = player.getTileY() + step[1];
                if (isWalkable(nx, ny)) {
                    player.moveTo(nx, ny);
                } else {
                    cachedPath = null;
                    walkTarget = null;
                }
            } else if (walkTarget != null) {
                Item item = walkTarget;
                walkTarget = null;
                cachedPath = null;
                Item.open(item);
            } else if (!Dialog.isOpen() && !player.isStalling()) {
                int dx = 0;
                int dy = 0;
                switch (Game.heldKey != 0 ? Game.heldKey : Game.pressedKey) {
                    case 50:
                    case -1:
                        dy = -1;
                        break;
                    case 56:
                    case -2:
                        dy = 1;
                        break;
                    case 52:
                    case -3:
                        dx = -1;
                        break;
                    case 54:
                    case -4:
                        dx = 1;
                        break;
                }
                if (dx != 0 || dy != 0) {
                    Game.pressedKey = 0;
                    int nx = player.getTileX() + dx;
                    int ny = player.getTileY() + dy;
                    if (isWalkable(nx, ny)) {
                        player.moveTo(nx, ny);
                    }
                }
            }
        }
        if (Game.targetPoint != -1 && !Dialog.isOpen()) {
            int wx = Game.getTargetX(Game.targetPoint) + GameState.cameraX;
            int wy = Game.getTargetY(Game.targetPoint) + GameState.cameraY;
            Game.clearPointer();
            Item item = GameState.findObjectAtPoint(wx, wy);
            if (item != null) {
                if (walkTo(player, player.getTileX(), player.getTileY(), item.getTileX(), item.getTileY(), 4)) {
                    walkTarget = item;
                }
            } else if (GameState.findPlayerAtPoint(wx, wy) != null) {
                // another player's figure: its menu (查看摆摊, 邀请组队, 决斗, ...)
                PlayerInfo.showMenu(Dialog.current(), GameState.findPlayerAtPoint(wx, wy), 0);
            } else {
                walkTo(player, player.getTileX(), player.getTileY(), wx / 24, wy / 24, 0);
            }
        }
        Cell[] cells = chunks.cells;
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] != null) {
                cells[i].update();
            }
        }
        updateCamera();
    }

    /**
     * Centres the camera (GameState.cameraX/cameraY, the map pixel at the screen's top-left) on
     * the player, kept inside the map; a map smaller than the screen is centred. Sets the visible
     * tile window.
     */
    public final void updateCamera() {
        int mapWidth = columns * 24;
        int mapHeight = rows * 24;
        int cx = 0;
        int cy = 0;
        Comment player = GameState.currentPlayer;
        if (player != null) {
            cx = player.getPixelX() + 12 - Game.screenWidth / 2;
            cy = player.getPixelY() + 12 - Game.screenHeight / 2;
        }
        GameState.cameraX = clampCamera(cx, mapWidth, Game.screenWidth);
        GameState.cameraY = clampCamera(cy, mapHeight, Game.screenHeight);
        visibleLeft = Math.max(0, GameState.cameraX / 24);
        visibleTop = Math.max(0, GameState.cameraY / 24);
        visibleRight = Math.min(columns - 1, (GameState.cameraX + Game.screenWidth - 1) / 24);
        visibleBottom = Math.min(rows - 1, (GameState.cameraY + Game.screenHeight - 1) / 24);
    }

    private static int clampCamera(int c, int size, int view) {
        if (size <= view) {
            return (size - view) / 2;
        }
        if (c < 0) {
            return 0;
        }
        if (c > size - view) {
            return size - view;
        }
        return c;
    }

    /**
     * Draws the world scene: the tile layers in the camera window, then the map's figures, the
     * map objects, the other players and NPCs and the player, lower ones over upper ones, and the
     * objects' greetings.
     */
    public final void paint(Graphics g) {
        int left = -GameState.cameraX;
        int top = -GameState.cameraY;
        // paintTiles reduces a negative offset to the part of the first visible tile that is
        // off screen; a map smaller than the screen keeps its positive margin
        for (int i = 0; i < layers.length; i++) {
            layers[i].paintTiles(g, left, top, 0);
        }
        Vector figures = new Vector();
        Vector ys = new Vector();
        for (int i = 0; i < figureChunk.length; i++) {
            int index = figureChunk[i];
            Cell cell;
            if (index >= 0 && index < chunks.cells.length && (cell = chunks.cells[index]) != null) {
                addSorted(figures, ys, new Object[] { cell, new Integer(figureX[i] * 24), new Integer(figureY[i] * 24) }, figureY[i] * 24);
            }
        }
        Item[] objects = GameState.getMapObjects();
        if (objects != null) {
            for (int i = 0; i < objects.length; i++) {
                Item item = objects[i];
                if (item != null && item.isEnabled()) {
                    addView(figures, ys, item);
                }
            }
        }
        Enumeration e = GameState.npcById.elements();
        while (e.hasMoreElements()) {
            addView(figures, ys, (ArmyView) e.nextElement());
        }
        if (GameState.currentPlayer != null) {
            addView(figures, ys, GameState.currentPlayer);
        }
        for (int i = 0; i < figures.size(); i++) {
            Object[] f = (Object[]) figures.elementAt(i);
            Cell cell = (Cell) f[0];
            // figures stand on the bottom centre of their tile
            cell.draw(g, ((Integer) f[1]).intValue() + 12 + left, ((Integer) f[2]).intValue() + 24 + top);
        }
        // the objects' greetings that are up, over everything
        if (objects != null) {
            for (int i = 0; i < objects.length; i++) {
                Item item = objects[i];
                if (item != null && item.isEnabled() && item.marker != null && item.marker.timer > 0) {
                    item.marker.paint(g, left, top);
                }
            }
        }
    }

    private static void addView(Vector figures, Vector ys, ArmyView view) {
        Cell cell;
        if (view == null || (cell = view.getCell()) == null) {
            return;
        }
        int y = view.getPixelY();
        addSorted(figures, ys, new Object[] { cell, new Integer(view.getPixelX()), new Integer(y) }, y);
    }

    private static void addSorted(Vector figures, Vector ys, Object[] figure, int y) {
        int pos = 0;
        while (pos < ys.size() && ((Integer) ys.elementAt(pos)).intValue() <= y) {
            pos++;
        }
        figures.insertElementAt(figure, pos);
        ys.insertElementAt(new Integer(y), pos);
    }
}
