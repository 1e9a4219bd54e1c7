package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Resource loaded from a {@code .fr} file.
 */
public final class AnimationFrame extends FrameSet {
    private AnimationFrame(short identifier) {
        super(identifier);
    }

    /**
     * Loads a frame resource from the application resources. The resource name is
     * {@code <name><index>.fr}.
     */
    public static AnimationFrame fromResource(String baseName, short index) {
        DataInputStream stream = null;
        try {
            InputStream rawStream;
            String resourceName;
            // For baseName "hero" and index 3 the resource is "hero3.fr". A missing resource or
            // any read failure yields null.
            if ((rawStream = Fonts.getResourceStream(resourceName = new StringBuffer().append(baseName).append(index).append(".fr").toString())) == null) {
                return null;
            }
            // The frame is set up from its name and index before its contents are read from the
            // stream.
            stream = new DataInputStream(rawStream);
            AnimationFrame frame;
            (frame = new AnimationFrame(index)).load(baseName, index);
            frame.load(stream);
            return frame;
        } catch (Exception ignored) {
            // Any unexpected I/O failure should be treated as if the resource is missing.
        } finally {
            Util.close(stream);
        }
        return null;
    }

    /** Returns the width of the frame at the index, unsigned, or 0 if there is none. */
    public final int getFrameWidth(int index) {
        if (frameWidths == null) {
            return 0;
        }
        // Out-of-range indexes, negatives included, read as 0 instead of throwing.
        if (index >= 0 && index < frameWidths.length) {
            return Util.toUnsigned(frameWidths[index]);
        }
        return 0;
    }

    /** Returns the height of the frame at the index, unsigned, or 0 if there is none. */
    public final int getFrameHeight(int index) {
        if (frameHeights == null) {
            return 0;
        }
        // Same bounds rule as getFrameWidth.
        if (index >= 0 && index < frameHeights.length) {
            return Util.toUnsigned(frameHeights[index]);
        }
        return 0;
    }

    public final void drawStyled(Graphics graphics, int x, int y, int value, int style, int anchor) {
        super.render(graphics, x, y, value, false, Fonts.styleFor((byte) style), anchor);
    }

    public final void draw(Graphics graphics, int x, int y, int value) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, drawn with style 0.
        drawStyled(graphics, x, y, value, 0, 20);
    }
}
