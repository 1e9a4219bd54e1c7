package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A box drawn over the scene and pointing at something. Kind 1 is a speech bubble: text with
 * colour markup in a rounded box whose tail points at a widget (the guide's, GameState.guideBubble)
 * or at a map object (its greeting, Item.marker); anchor 3 puts the box above the point, 4 below
 * it. Kind 2 is a battle unit's hit point bar (Comment.statusBar), shown for a moment after the
 * unit was hit or healed.
 */
public final class Bubble {
    public static final int SPEECH = 1;
    public static final int HIT_POINTS = 2;

    private static final int TAIL = 6;
    private static final int PADDING = 4;
    private static final long BAR_TIME = 1200L;

    private int kind;
    private ColorText[] lines;
    private int x;
    private int y;
    private int anchor;
    // hit point bar
    private int value;
    private int max;
    private long endTime;

    public Bubble(int kind) {
        this.kind = kind;
    }

    /**
     * The bar of a battle unit's hit points as they are now.
     */
    public static Bubble hitPoints(Comment unit) {
        Bubble bar = new Bubble(HIT_POINTS);
        bar.value = unit.hp;
        bar.max = unit.maxHp;
        bar.endTime = System.currentTimeMillis() + BAR_TIME;
        return bar;
    }

    /**
     * Sets the text and the point the tail touches.
     */
    public final void show(String text, int x, int y, int anchor) {
        Font font = Fonts.defaultFont;
        int width = Game.screenWidth * 2 / 3;
        lines = ColorText.wrap(text, font, width - PADDING * 2);
        this.x = x;
        this.y = y;
        this.anchor = anchor;
    }

    /** Frames a timed speech bubble (a map object's greeting) stays up; -1 while it is down. */
    public int timer = -1;

    public final void setTimer(int frames) {
        timer = frames;
    }

    public final boolean isFinished() {
        return kind == HIT_POINTS && System.currentTimeMillis() > endTime;
    }

    /**
     * Draws the bar at (x, y) into Game.graphics: anchor 3 centres it on x, 1 too; it is 30 wide
     * and 4 high, red over dark grey.
     */
    public final void drawBar(int x, int y, int anchor) {
        Graphics g = Game.graphics;
        if (g == null || kind != HIT_POINTS) {
            return;
        }
        int width = 30;
        int left = x - width / 2;
        int filled = max <= 0 ? 0 : width * Math.max(0, Math.min(value, max)) / max;
        g.setColor(0x000000);
        g.drawRect(left - 1, y - 1, width + 1, 5);
        g.setColor(0x404040);
        g.fillRect(left, y, width, 4);
        g.setColor(0xE02020);
        g.fillRect(left, y, filled, 4);
    }

    public final void paint(Graphics g) {
        paint(g, 0, 0);
    }

    /**
     * Draws a speech bubble: the box beside the point moved by (dx, dy) (a map object's bubble
     * by the camera), kept on the screen, and its tail.
     */
    public final void paint(Graphics g, int dx, int dy) {
        if (kind != SPEECH || lines == null) {
            return;
        }
        int width = 0;
        int height = 0;
        for (int i = 0; i < lines.length; i++) {
            width = Math.max(width, lines[i].getWidth());
            height += lines[i].getHeight();
        }
        width += PADDING * 2;
        height += PADDING * 2;
        int x = this.x + dx;
        int y = this.y + dy;
        int left = x - width / 2;
        if (left + width > Game.screenWidth) {
            left = Game.screenWidth - width;
        }
        if (left < 0) {
            left = 0;
        }
        boolean above = anchor == 3;
        int top = above ? y - TAIL - height : y + TAIL;
        g.setColor(0xFFFFE0);
        g.fillRoundRect(left, top, width, height, 8, 8);
        if (above) {
            g.fillTriangle(x - TAIL, top + height - 1, x + TAIL, top + height - 1, x, y);
        } else {
            g.fillTriangle(x - TAIL, top, x + TAIL, top, x, y);
        }
        g.setColor(0x604020);
        g.drawRoundRect(left, top, width - 1, height - 1, 8, 8);
        g.setColor(0x000000);
        int ly = top + PADDING;
        for (int i = 0; i < lines.length; i++) {
            lines[i].draw(g, left + PADDING, ly, Graphics.TOP | Graphics.LEFT);
            ly += lines[i].getHeight();
        }
    }
}
