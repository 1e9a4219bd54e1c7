/*
 * Draws a widget that shows one frame from an AnimationFrame pool, optionally over an icon image,
 * with a coloured selection outline, a count number in the bottom-right corner and a tinted
 * overlay. bind or setValue picks the frame and grows the minimum size to fit it, while the label,
 * flag and selection setters only store values that draw reads on every paint. draw paints the
 * base widget first, then the frame, outline, count and overlay in that order, and finally resets
 * the clip to the whole screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BadgeItem extends ItemWidget {
    private boolean flagged;
    private int overlayColor;
    private int iconIndex = -1;
    private int index;
    private AnimationFrame items;
    private int count;
    private int labelId;
    private AnimationFrame labels;
    private int labelColor;
    private int labelOffsetX;
    private int labelOffsetY;
    private int align;
    private int anchor;
    /**
     * -1 means no outline; draw only uses values 0 to 6, as an index into SELECTION_COLORS.
     */
    private int selection = -1;
    private static final int[] SELECTION_COLORS = {7660543, 16759296, 8257324, 12803839, 16731469, 16772656, 2980768};

    public final void setSelection(int value) {
        selection = value;
    }

    public BadgeItem(int[] layout) {
        super(layout);
        this.setType(1);
        // Bit 2 of align makes draw centre the frame vertically; the frame is centred horizontally
        // whatever align holds.
        align = 3;
        anchor = 0;
    }

    public final void bind(AnimationFrame pool, int index, int anchor, int align) {
        BadgeItem self = this;
        // A null pool leaves the items, index, anchor and align unchanged.
        if (pool == null) {
            return;
        }
        self.items = pool;
        // setValue reads frame sizes from items, so items must be set before this call; -1 clears
        // any icon.
        setValue(index, -1);
        self.anchor = anchor;
        this.align = align;
    }

    public final void setIndex(int index) {
        setValue(index, -1);
    }

    /**
     * Only grows the minimum size and never shrinks it: a 20x20 minimum with a 32x16 frame becomes
     * 32x20. A negative index skips sizing and makes draw skip the frame.
     */
    public final void setValue(int index, int icon) {
        this.index = index;
        if (this.index >= 0) {
            int right = this.items.frameWidth(this.index);
            int top = this.items.frameHeight(this.index);
            // grow the minimum size to fit the current frame
            if (right > this.getMinWidth()) {
                this.setMinWidth(right);
            }
            if (top > this.getMinHeight()) {
                this.setMinHeight(top);
            }
            // The size is set only while the width is still 0, so a size set earlier is kept.
            if (this.getWidth() == 0) {
                this.setSize(this.getMinWidth(), this.getMinHeight());
            }
        }
        this.iconIndex = icon;
    }

    public final void setFlagged(boolean enabled) {
        flagged = enabled;
        // Sets a default tint only when none is stored, and does so even when disabling.
        if (overlayColor == 0) {
            overlayColor = -1895825408;
        }
    }

    public final void setCount(int value) {
        count = value;
    }

    public final void setLabel(AnimationFrame labels, int labelId, int labelColor, int offsetX, int offsetY) {
        this.labels = labels;
        this.labelId = labelId;
        this.labelColor = labelColor;
        labelOffsetX = offsetX;
        this.labelOffsetY = offsetY;
    }

    public final void draw() {
        if (hasState(DRAW_MODE_HIDDEN) && Game.drawMode == 1) {
            return;
        }
        Graphics g = Game.graphics;
        super.draw();
        if (this.items != null && this.index >= 0) {
            // x is the horizontal centre of the bounds, and y starts at the top edge.
            int left = metrics[17] + metrics[6];
            int x = left + metrics[4] / 2;
            int y = metrics[18] + metrics[7];
            if ((this.align & 2) != 0) {
                y += metrics[5] / 2;
            }
            int flags = this.align;
            if (this.iconIndex >= 0) {
                Image icon = Painter.getImage(this.iconIndex);
                ImageLoader.draw(g, icon, x, y, this.align);
                // place the frame below the icon's centre
                if ((this.align & 0x10) != 0 && icon != null) {
                    y += icon.getHeight() / 2;
                    // The icon has already used bit 0x10, so the frame gets bit 2 instead; a
                    // 30-pixel-high icon moves y down by 15.
                    flags = (flags & ~0x10) | 2;
                }
            }
            this.items.drawAligned(g, this.index, x, y, this.anchor, flags);
            int rectTop = metrics[18] + metrics[7];
            int rectWidth = metrics[4];
            int rectHeight = metrics[5];
            if (this.selection >= 0 && this.selection < SELECTION_COLORS.length) {
                g.setColor(SELECTION_COLORS[this.selection]);
                // The outline is inset 3 pixels on the left and top, and subtracting 7 from the
                // width and height leaves a similar margin on the other two sides.
                g.drawRect(left + 3, rectTop + 3, rectWidth - 7, rectHeight - 7);
            }
        }
        // The number is anchored at the bottom-right corner, pulled inward by the label offsets; a
        // count of zero or less shows nothing.
        if (this.labels != null && this.labelId >= 0 && this.count > 0) {
            String text = String.valueOf(this.count);
            int x = metrics[17] + metrics[6] + metrics[4]
                    - this.labelOffsetX;
            int y = metrics[18] + metrics[7] + metrics[5]
                    - this.labelOffsetY;
            Painter.drawNumber(g, this.labels, this.labelId, text, x, y, this.labelColor, 40);
        }
        if (this.flagged) {
            int x = metrics[17] + metrics[6];
            int y = metrics[18] + metrics[7];
            int width = metrics[4];
            int height = metrics[5];
            Painter.fillOverlay(g, this.overlayColor, x, y, width, height);
        }
        // Restores a full-screen clip for whatever draws next.
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }

    public final Widget copy() {
        // The copy shares the items and labels pools with this item instead of duplicating them.
        int[] layout = this.getBoundsCopy();
        BadgeItem dup = new BadgeItem(layout);
        super.copyWidgetTo(dup);
        BadgeItem dst = dup;
        BadgeItem src = this;
        dst.flagged = src.flagged;
        dst.overlayColor = src.overlayColor;
        dst.index = src.index;
        dst.iconIndex = src.iconIndex;
        dst.items = src.items;
        dst.count = src.count;
        dst.labelId = src.labelId;
        dst.labels = src.labels;
        dst.labelColor = src.labelColor;
        dst.labelOffsetX = src.labelOffsetX;
        dst.labelOffsetY = src.labelOffsetY;
        dst.align = src.align;
        dst.anchor = src.anchor;
        return dup;
    }
}
