package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One part of a Cell model (body, head, weapon, ...): regions of one image, one per part frame.
 * A type in the 6000s marks the part that carries the figure's overlay and shadow.
 */
public final class SpritePart {
    private int type;
    private Image image;
    // x, y, width and height of each frame's region in the image
    private short[][] regions;

    public SpritePart(int type, Image image, short[][] regions) {
        this.type = type;
        this.image = image;
        this.regions = regions;
    }

    public final int getType() {
        return type;
    }

    /**
     * Draws frame frame of the part at (x, y) by anchor. flip is the part's own transform; a
     * mirrored (left-facing) figure mirrors it once more.
     */
    public final void draw(Graphics g, byte frame, int x, int y, boolean mirror, byte flip, int anchor) {
        if (image == null || frame < 0 || frame >= regions.length) {
            return;
        }
        short[] r = regions[frame];
        int transform = flip < 0 ? 0 : flip;
        if (mirror) {
            transform = mirrorOf(transform);
        }
        Fonts.drawRegion(g, image, r[0], r[1], r[2], r[3], transform, x, y, anchor);
    }

    /**
     * The transform that draws like transform followed by a horizontal mirror: NONE and MIRROR,
     * ROT180 and MIRROR_ROT180 swap; with a quarter turn, ROT90 and MIRROR_ROT270, ROT270 and
     * MIRROR_ROT90 swap.
     */
    static int mirrorOf(int transform) {
        if (transform < 4) {
            return transform ^ 2;
        }
        return transform ^ 1;
    }
}
