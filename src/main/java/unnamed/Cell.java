package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated figure: a model (parts, composite frames, actions, overlay and shadow) shared by
 * all copies, and the state of this copy (position, the action playing, flags). Models with ids
 * under 4000 ship with the program as /cell/<id>.cl; larger ids come from the server through
 * ResourceCache. A local id without a model file gets the placeholder model 1232.
 *
 * Model layout (DataInputStream): byte n parts x {short type, short imageId, byte frames x
 * {short x, short y, short width, short height}}; byte m frames x {byte k x {byte part, byte
 * part frame, byte flip, short offsetX, short offsetY}}; byte a actions x {byte steps x {byte
 * frame, byte ticks}}; short overlay model id, short shadow model id (-1 none). Part images
 * come from ResourceCache's secondary cache or else /cell/<imageId>.png.
 */
public final class Cell {
    public static final int PLACEHOLDER = 1232;

    private static Hashtable models = new Hashtable();
    private static Hashtable partImages = new Hashtable();

    private int typeId;
    public CompositeFrame[] frames;
    public SpritePart[] parts;
    private byte[][] actionFrames;
    private byte[][] actionTicks;
    private short overlayId = -1;
    private short shadowId = -1;

    public Cell overlay;
    public Cell shadow;

    public int x;
    public int y;
    // plays the current action
    private Sprite player = new Sprite();
    private int action;
    // times the action still plays, -1 for ever
    private int loops;
    private boolean playing;
    private boolean visible = true;
    private boolean locked;
    private boolean active = true;
    private boolean still;
    boolean raised;
    boolean leftFacing;

    private Cell() {
    }

    /**
     * A figure of model id. Ids of 4000 and more are built from ResourceCache's primary entry
     * (null while it is not loaded); smaller ids from the model file, or the placeholder. full
     * also gives the figure its overlay and shadow.
     */
    public static Cell create(int id, boolean full) {
        Cell model = getModel(id);
        if (model == null) {
            return null;
        }
        return copy(model, full);
    }

    /**
     * A new figure on the same model, at the same place and playing the same action; full
     * copies the overlay and shadow too. Null gives null.
     */
    public static Cell copy(Cell source, boolean full) {
        if (source == null) {
            return null;
        }
        Cell cell = new Cell();
        cell.typeId = source.typeId;
        cell.frames = source.frames;
        cell.parts = source.parts;
        cell.actionFrames = source.actionFrames;
        cell.actionTicks = source.actionTicks;
        cell.overlayId = source.overlayId;
        cell.shadowId = source.shadowId;
        cell.x = source.x;
        cell.y = source.y;
        cell.leftFacing = source.leftFacing;
        cell.player.model = cell;
        if (full) {
            cell.overlay = source.overlay != null ? copy(source.overlay, false) : attachment(source.overlayId);
            cell.shadow = source.shadow != null ? copy(source.shadow, false) : attachment(source.shadowId);
        }
        cell.setAnchor(source.actionFrames == null ? 0 : source.action, -1);
        return cell;
    }

    private static Cell attachment(int id) {
        if (id < 0) {
            return null;
        }
        return create(id, false);
    }

    private static Cell getModel(int id) {
        Integer key = new Integer(id);
        Cell model = (Cell) models.get(key);
        if (model != null) {
            return model;
        }
        byte[] data = null;
        if (ResourceCache.isLarge(id)) {
            ResourceCache entry = ResourceCache.getPrimary(id);
            if (entry == null || entry.data == null) {
                return null;
            }
            data = entry.data;
        } else {
            data = readResource("/cell/" + id + ".cl");
        }
        if (data != null) {
            try {
                model = read(data);
            } catch (IOException e) {
                model = null;
            }
        }
        if (model == null) {
            if (id == PLACEHOLDER) {
                return null;
            }
            Cell placeholder = getModel(PLACEHOLDER);
            if (placeholder == null) {
                return null;
            }
            model = copy(placeholder, false);
        }
        model.typeId = id;
        models.put(key, model);
        return model;
    }

    private static byte[] readResource(String name) {
        InputStream in = Fonts.getResourceStream(name);
        if (in == null) {
            return null;
        }
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            Util.close(in);
        }
    }

    /**
     * Reads a model (layout in the class comment).
     */
    static Cell read(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            Cell cell = new Cell();
            int n = in.readByte();
            cell.parts = new SpritePart[n];
            for (int i = 0; i < n; i++) {
                int type = in.readShort();
                short imageId = in.readShort();
                short[][] regions = new short[in.readByte()][4];
                for (int f = 0; f < regions.length; f++) {
                    for (int k = 0; k < 4; k++) {
                        regions[f][k] = in.readShort();
                    }
                }
                cell.parts[i] = new SpritePart(type, loadPartImage(imageId), regions);
            }
            cell.frames = new CompositeFrame[in.readByte()];
            for (int i = 0; i < cell.frames.length; i++) {
                CompositeFrame frame = new CompositeFrame();
                int k = in.readByte();
                frame.partIndexes = new byte[k];
                frame.partFrames = new byte[k];
                frame.flipModes = new byte[k];
                frame.offsetX = new short[k];
                frame.offsetY = new short[k];
                for (int j = 0; j < k; j++) {
                    frame.partIndexes[j] = in.readByte();
                    frame.partFrames[j] = in.readByte();
                    frame.flipModes[j] = in.readByte();
                    frame.offsetX[j] = in.readShort();
                    frame.offsetY[j] = in.readShort();
                }
                cell.frames[i] = frame;
            }
            int a = in.readByte();
            cell.actionFrames = new byte[a][];
            cell.actionTicks = new byte[a][];
            for (int i = 0; i < a; i++) {
                int steps = in.readByte();
                cell.actionFrames[i] = new byte[steps];
                cell.actionTicks[i] = new byte[steps];
                for (int s = 0; s < steps; s++) {
                    cell.actionFrames[i][s] = in.readByte();
                    cell.actionTicks[i][s] = in.readByte();
                }
            }
            cell.overlayId = in.readShort();
            cell.shadowId = in.readShort();
            cell.player.model = cell;
            return cell;
        } finally {
            Util.close(in);
        }
    }

    private static Image loadPartImage(short imageId) {
        Integer key = new Integer(imageId);
        Image image = (Image) partImages.get(key);
        if (image != null) {
            return image;
        }
        ResourceCache entry = ResourceCache.getSecondary(imageId);
        if (entry != null && entry.data != null) {
            image = Fonts.loadImage(entry.data, entry.extraData);
        } else {
            image = ImageLoader.load("/cell/" + imageId + ".png");
        }
        if (image != null) {
            partImages.put(key, image);
        }
        return image;
    }

    /**
     * Forgets the server models, so figures built after new data arrived (Notifier event 16) use
     * it.
     */
    public static void clearCache() {
        models.clear();
        partImages.clear();
    }

    public final int getTypeId() {
        return typeId;
    }

    /**
     * Plays action (an index into the model's actions; one it lacks plays action 0) loops times,
     * -1 for ever, from its first step.
     */
    public final void setAnchor(int action, int loops) {
        if (actionFrames == null || action < 0 || action >= actionFrames.length) {
            action = 0;
        }
        this.action = action;
        this.loops = loops;
        player.reset();
        if (actionFrames != null && actionFrames.length > 0) {
            player.frameData = actionFrames[action];
            player.frameOrder = actionTicks[action];
        } else {
            player.frameData = null;
            player.frameOrder = null;
        }
        playing = loops != 0;
    }

    /**
     * Advances the action one tick. A finished action stays on its last step; a still or inactive
     * figure keeps its picture.
     */
    public final void update() {
        if (overlay != null) {
            overlay.update();
        }
        if (shadow != null) {
            shadow.update();
        }
        if (!playing || still || !active || player.frameData == null || player.frameData.length == 0) {
            return;
        }
        int ticks = player.frameOrder[player.currentFrame];
        if (++player.frameTimer < ticks) {
            return;
        }
        player.frameTimer = 0;
        if (player.currentFrame + 1 < player.frameData.length) {
            player.currentFrame++;
            return;
        }
        if (loops > 0 && --loops == 0) {
            playing = false;
            return;
        }
        player.currentFrame = 0;
    }

    public final boolean isPlaying() {
        return playing;
    }

    /**
     * Draws the figure at its position moved by (dx, dy): shadow, figure, overlay.
     */
    public final void draw(Graphics g, int dx, int dy) {
        if (!visible) {
            return;
        }
        int px = x + dx;
        int py = y + dy;
        // this pass only puts the overlay and shadow on the figure's anchor part
        player.paint(g, px, py, leftFacing, true);
        if (shadow != null) {
            shadow.draw(g, 0, 0);
        }
        player.paint(g, px, py, leftFacing, false);
        if (overlay != null) {
            overlay.draw(g, 0, 0);
        }
    }

    public final void paint(Graphics g, int dx, int dy) {
        draw(g, dx, dy);
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * A locked figure is held by a battle effect that is playing on it.
     */
    public final void setLocked(boolean locked) {
        this.locked = locked;
    }

    public final boolean isLocked() {
        return locked;
    }

    /**
     * An inactive figure (a fallen battle unit) does not animate.
     */
    public final void setActive(boolean active) {
        this.active = active;
    }

    /**
     * A still figure shows the first picture of its action and does not animate.
     */
    public final void setStatic(boolean still) {
        this.still = still;
        if (still) {
            player.reset();
        }
    }

    /**
     * True while the figure has left its place in a row (a battle unit on its way to a target),
     * so it is drawn over the rows.
     */
    public final boolean isHidden() {
        return raised;
    }

    /**
     * A focused figure walks (action 1), an unfocused one stands (action 0).
     */
    public final void setFocused(boolean focused) {
        setAnchor(focused ? 1 : 0, -1);
    }

    /**
     * A figure with an overlay (a title or mark over its head) needs room above it.
     */
    public final boolean hasLabel() {
        return overlay != null;
    }
}
