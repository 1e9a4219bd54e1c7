/*
 * Draws a list element. draw clips to the widget, then paints a frame: with focus tiles and the
 * selected colours when focused, otherwise with the plain frame tiles. Optional up/down arrows, an
 * underline and whatever paintContent adds come next, and the clip is then reset to the full
 * screen. The setters configure those steps, and copy duplicates the widget along with these
 * settings.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Item list element that draws its items with an optional frame resource, up/down arrows
 * and an underline.
 */
public class SelectableItem extends ContainerView implements Drawable {
    /**
     * Frame resource and range, handed to Painter.drawFrame in both the focused and the unfocused
     * branch.
     */
    private AnimationFrame frame;
    private int frameStart;
    private int frameEnd;
    /**
     * Underline colour; -1 means no underline is drawn.
     */
    private int color = -1;
    private boolean centered;
    private boolean bordered;

    public SelectableItem(int[] bounds) {
        super(bounds);
        setAlign(51);
    }

    @Override
    public final void draw() {
        Graphics graphics = Game.graphics;
        // A clip rectangle set on the widget takes precedence over the bounds. Bounds indices 6
        // and 7 serve as position and 4 and 5 as size here.
        if (hasClipRect()) {
            int[] clip = getClipRect();
            graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
        } else {
            graphics.setClip(bounds[6], bounds[7], bounds[4], bounds[5]);
        }
        if (isFocused()) {
            int x = bounds[17] + bounds[6];
            int y = bounds[18] + bounds[7];
            int w = bounds[4];
            int h = bounds[5];
            int[] focusRings = getFocusTiles();
            if (centered && focusRings != null) {
                // Centering widens the drawn area by the ring count on each side. With 5 rings, x
                // moves left by 5 and w grows by 10.
                x -= focusRings.length;
                w += focusRings.length << 1;
            }
            Painter.drawFrame(graphics, x, y, w, h, focusRings, getSelectedFill(), getSelectedBorder(), frame, frameStart, frameEnd);
        } else if (super.frameTiles != null) {
            int x = bounds[17] + bounds[6];
            int y = bounds[18] + bounds[7];
            int w = bounds[4];
            int h = bounds[5];
            if (centered) {
                x -= super.frameTiles.length;
                w += super.frameTiles.length << 1;
            }
            Painter.drawFrame(graphics, x, y, w, h, super.frameTiles, getFill(), getBorder(), frame, frameStart, frameEnd);
        }
        // The up arrow is drawn at the top corner of the bounds with anchor 0, and the down arrow
        // at the bottom edge with anchor 36.
        if (bordered) {
            ImageLoader.draw(graphics, DrawUtil.iconUp, bounds[6], bounds[7], 0);
            ImageLoader.draw(graphics, DrawUtil.iconDown, bounds[6], bounds[7] + bounds[5], 36);
        }
        if (color != -1) {
            graphics.setColor(color);
            int x = bounds[17] + bounds[6];
            // The underline sits on the item's last pixel row and spans width minus one pixels.
            int y = bounds[18] + bounds[7] + getHeight() - 1;
            graphics.drawLine(x, y, x + getWidth() - 2, y);
        }
        paintContent(graphics);
        // Restores the full-screen clip so that later drawing is not cut to this item.
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }

    /**
     * Subclass hook, called after the frame, arrows and underline so that content paints on top.
     */
    public void paintContent(Graphics g) {}

    public final void setFrameTiles(int[] tiles, AnimationFrame frame, int frameStart, int frameEnd) {
        super.frameTiles = tiles;
        // A null frame leaves the previous frame and range in place; only the tiles change.
        if (frame != null) {
            this.frame = frame;
            this.frameStart = frameStart;
            this.frameEnd = frameEnd;
        }
    }

    public final void setColor(int color) {
        this.color = color;
    }

    public final void setCentered(boolean centered) {
        this.centered = centered;
    }

    public final void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    /**
     * Builds a new item from a copy of the bounds, then copies widget state, container state and
     * this class's fields, in that order.
     */
    @Override
    public Widget copy() {

        int[] bounds = getBoundsCopy();
        SelectableItem copy = new SelectableItem(bounds);
        super.copyWidgetTo(copy);
        super.copyInto(copy);
        copyTo(copy);
        return copy;
    }

    protected final void copyTo(SelectableItem copy) {
        copy.frame = frame;
        copy.frameStart = frameStart;
        copy.frameEnd = frameEnd;
        copy.color = color;
        copy.centered = centered;
        copy.bordered = bordered;
    }

}
