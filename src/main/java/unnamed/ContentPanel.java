/*
 * Paints a panel that clips to its bounds and draws a focus or plain frame, a centred decoration
 * image, an aligned placeholder frame and a Cell content. draw decides where paintContent falls in
 * that sequence, and setFocused forwards the focus state to the content so the two stay in step.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ContentPanel extends Widget implements Drawable {

    private Cell content;
    private boolean autoRefresh;
    private boolean focused;
    private int placeholderFrame;
    private AnimationFrame placeholder;
    private int placeholderFlags;
    private Image decoration;

    public final void setDecoration(Image value) {
        decoration = value;
    }

    public final Image getDecoration() {
        return decoration;
    }

    public ContentPanel(int[] layout) {
        super(layout);
        focused = false;
        autoRefresh = true;
        setType(2);
    }

    public final void draw() {
        Graphics g = Game.graphics;
        // A custom clip rectangle replaces the default clip to the panel's own bounds.
        if (hasClipRect()) {
            int[] clipRect = getClipRect();
            g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
        } else {
            g.setClip(metrics[6], metrics[7], metrics[4], metrics[5]);
        }
        // Ensures the content is painted exactly once. With the default focus tiles it
        // goes before the frame, otherwise after the decoration.
        boolean contentPainted = false;
        if (isFocused()) {
            int contentX = metrics[6];
            int contentY = metrics[7];
            int contentW = metrics[4];
            int contentH = metrics[5];
            int[] focusRings = getFocusTiles();
            // with the default focus tiles the content is painted first
            if (Widget.defaultFocusTiles == focusRings) {
                paintContent(g);
                contentPainted = true;
            }
            Painter.drawFrame(g, contentX, contentY, contentW, contentH, focusRings,
                    getSelectedFill(), getSelectedBorder(), null, -1, -1);
        } else if (super.frameTiles != null) {
            Painter.drawFrame(g, metrics[6], metrics[7], metrics[4], metrics[5], super.frameTiles, getFill(),
                    getBorder(), null, -1, -1);
        }
        ImageLoader.draw(g, decoration, metrics[6] + metrics[4] / 2, metrics[7] + metrics[5] / 2, 3);
        if (!contentPainted) {
            paintContent(g);
        }
    }

    /**
     * Draws the placeholder inside the clip set by draw, then widens the clip to the full screen
     * before painting the content.
     */
    private void paintContent(Graphics graphics) {
        if (placeholder != null) {
            int px = metrics[6];
            int py = metrics[7];
            // Bit 1 centres and bit 8 right-aligns horizontally; bit 2 centres and bit 32
            // bottom-aligns vertically. With a width of 40 and flags 1, px becomes metrics[6] +
            // 20.
            if ((placeholderFlags & 1) != 0) {
                px += getWidth() >> 1;
            } else if ((placeholderFlags & 8) != 0) {
                px += getWidth();
            }
            if ((placeholderFlags & 2) != 0) {
                py += getHeight() >> 1;
            } else if ((placeholderFlags & 32) != 0) {
                py += getHeight();
            }
            placeholder.drawAligned(graphics, placeholderFrame, px, py, 0, placeholderFlags);
        }
        if (content != null) {
            if (autoRefresh) {
                // With autoRefresh off, the content is painted in its current state without an
                // update.
                content.update();
            }
            graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            // The content is placed at the horizontal centre and bottom edge, 20 pixels lower when
            // it has a label.
            int contentX = metrics[17] + metrics[6] + metrics[4] / 2;
            int contentY = metrics[18] + metrics[7] + metrics[5];
            if (content.hasLabel()) {
                contentY += 20;
            }
            content.paint(graphics, contentX, contentY);
        }
    }

    public final void setFocused(boolean value) {
        focused = value;
        // The flag is kept even without content, so a later setContent applies it.
        if (content != null) {
            content.setFocused(focused);
        }
    }

    public final void setContent(Cell value) {
        content = value;
        // Passes the stored focus state on to the new content.
        setFocused(focused);
    }

    public final void setAutoRefresh(boolean value) {
        autoRefresh = value;
    }

    public final void setPlaceholder(AnimationFrame icon, int frame, int flags) {
        placeholder = icon;
        placeholderFrame = frame;
        placeholderFlags = flags;
    }

    public final Widget copy() {
        int[] layout = this.getBoundsCopy();
        ContentPanel dup = new ContentPanel(layout);
        super.copyWidgetTo(dup);
        // The content goes through Cell.copy, while the placeholder pool is shared by reference.
        dup.content = Cell.copy(this.content, true);
        dup.focused = focused;
        dup.autoRefresh = autoRefresh;
        dup.placeholderFrame = placeholderFrame;
        dup.placeholder = placeholder;
        dup.placeholderFlags = placeholderFlags;
        return dup;
    }
}
