package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The backdrop of the battle screen, between the top and bottom bars: made once (init) and then
 * drawn every frame as one image. State 2 is the battle ground: a dark field crossed by the
 * lane the two sides stand on.
 */
public final class GameFrame {
    public Image backgroundImage;
    private byte state;

    public final void init() {
        int height = Game.screenHeight - DrawUtil.headerHeight - DrawUtil.footerHeight;
        if (Game.screenWidth <= 0 || height <= 0) {
            return;
        }
        backgroundImage = Image.createImage(Game.screenWidth, height);
        paint();
    }

    /**
     * Switches to state; redraw paints the backdrop again at once.
     */
    public final void setState(byte state, boolean redraw) {
        this.state = state;
        if (redraw) {
            paint();
        }
    }

    private void paint() {
        if (backgroundImage == null) {
            return;
        }
        Graphics g = backgroundImage.getGraphics();
        int width = backgroundImage.getWidth();
        int height = backgroundImage.getHeight();
        g.setColor(0x102018);
        g.fillRect(0, 0, width, height);
        if (state == 2) {
            // the lane: a lighter band with a line down the middle between the sides
            g.setColor(0x283828);
            g.fillRect(0, height / 8, width, height * 3 / 4);
            g.setColor(0x405840);
            g.drawLine(width / 2, height / 8, width / 2, height * 7 / 8);
        }
    }
}
