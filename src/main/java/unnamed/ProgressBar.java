/*
 * Draws a widget that shows value out of max in one of three modes: a framed horizontal bar built
 * from optional colored layers, a vertical fill rising from the bottom, or a centered row of
 * images from an animation frame. Callers set it up with setMode, setValue and the two color
 * setters before draw runs. Each color left at -1 skips its layer. draw sets its own clip
 * rectangles and resets the clip to the full screen when it finishes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends Widget implements ProgressIndicator {
    /**
     * Selects the draw branch; values other than 0, 1 and 2 draw nothing but still reset the clip.
     */
    private byte mode = 0;
    private int imageId;
    private int frame;
    private int max;
    private int value;
    /**
     * Each color below is used only when non-negative, so the default -1 turns that layer off.
     */
    private int topColor = -1;
    private int barColor = -1;
    private int bottomColor = -1;
    private int outerColor = -1;
    private int borderColor = -1;
    private int innerColor = -1;

    public ProgressBar(int[] rect) {
        super(rect);
        setType(7);
    }

    public final void draw() {
        Graphics g = Game.graphics;
        // Restricts drawing to the clip rectangle when one is set, otherwise to the widget's own
        // area, so later fills cannot spill outside.
        if (super.hasClipRect()) {
            int[] clip = super.getClipRect();
            g.setClip(clip[0], clip[1], clip[2], clip[3]);
        } else {
            g.setClip(super.bounds[6], super.bounds[7], super.bounds[4], super.bounds[5]);
        }

        int x = super.bounds[17] + super.bounds[6];
        int y = super.bounds[18] + super.bounds[7];
        int width = super.bounds[4];
        int height = super.bounds[5];
        switch (this.mode) {
        case 0: {
            // horizontal bar inside a frame
            if (this.outerColor >= 0) {
                // Layers are painted from the outside in: a frame at full size, an inner frame
                // inset by 1, then a background inset by 2. Each later layer covers the interior
                // of the one before it.
                g.setColor(this.outerColor);
                DrawUtil.drawFrame(g, x, y, width, height);
            }

            if (this.borderColor >= 0) {
                g.setColor(this.borderColor);
                DrawUtil.drawInnerFrame(g, x + 1, y + 1, width - 2, height - 2);
            }

            if (this.innerColor >= 0) {
                g.setColor(this.innerColor);
                g.fillRect(x + 2, y + 2, width - 4, height - 4);
            }

            // Filled width is measured inside the 2-pixel inset; width 100, value 30 and max 100
            // give scaledLength(96) = 2880 / 100 = 28 pixels.
            int fill = this.scaledLength(width - 4);
            int innerX = x + 2;
            int innerY = y + 2;
            int innerHeight = height - 4;
            if (this.barColor >= 0) {
                g.setColor(this.barColor);
                g.fillRect(innerX, innerY, fill, innerHeight);
            }

            // A 1-pixel strip along the top and a 2-pixel strip along the bottom of the filled
            // part are drawn over the bar color.
            if (this.topColor >= 0) {
                g.setColor(this.topColor);
                g.fillRect(innerX, innerY, fill, 1);
            }

            if (this.bottomColor >= 0) {
                g.setColor(this.bottomColor);
                g.fillRect(innerX, innerY + innerHeight - 2, fill, 2);
            }

            // Clipping to the filled part means the widget's content shows only where the bar has
            // grown.
            g.setClip(innerX, innerY, fill, innerHeight);
            DrawUtil.drawContent(g, innerX, innerY, fill, innerHeight, super.font, this.getTextAlign(), this.getTextOffset(), (String)null, -1, -1);
            break;
        }
        case 1:
            // vertical fill growing from the bottom
            if (this.value > 0) {
                // With height 40, value 25 and max 100, fill is 10, so the clip covers only the
                // bottom 10 rows while the content is drawn over the full rectangle.
                int fill = this.scaledLength(height);
                g.setClip(x, y + height - fill, width, fill);
                DrawUtil.drawContent(g, x, y, width, height, super.font, this.getTextAlign(), this.getTextOffset(), (String)null, -1, -1);
            }
            break;
        case 2:
            // row of images, one per 20 points; an odd count shows the last one half-clipped
            if (this.value > 0) {
                AnimationFrame animation = Painter.loadFrame(this.imageId);
                // Nothing is drawn when the image cannot be loaded or its frame has zero width.
                if (animation != null) {
                    int frameIndex = this.frame;
                    int frameWidth = animation.getFrameWidth(frameIndex);
                    int frameHeight = animation.getFrameHeight(frameIndex);
                    int halfWidth = frameWidth / 2;
                    if (frameWidth > 0) {
                        // Count is in 10-point units with a floor of one, and each image covers
                        // two units. Value 50 gives count 5 and columns 3, so three images are
                        // drawn with the third clipped to half width. Value 5 still shows one half
                        // image.
                        int count = this.value / 10;
                        if (count <= 0) {
                            count = 1;
                        }

                        int columns = (count + 1) / 2;
                        // Centers the row of columns horizontally and the frame height vertically
                        // within the widget.
                        x += (width - columns * frameWidth) / 2;
                        y += (height - frameHeight) / 2;
                        int remaining = count;

                        while(remaining > 0) {
                            if (remaining == 1) {
                                // Only the last pass can see remaining == 1, so narrowing the clip
                                // here affects no earlier image.
                                g.setClip(x, y, halfWidth, frameHeight);
                            }

                            animation.draw(g, x, y, frameIndex);
                            x += frameWidth;
                            remaining -= 2;
                        }
                    }
                }
            }
        }

        // Restores a full-screen clip so drawing after this widget is not confined to its area.
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }

    /**
     * Returns the part of length in proportion to value/max, using integer division. A max of zero
     * or less gives 0. A positive value that rounds down to 0 is raised to 1, so value 1 of max
     * 1000 over 96 pixels still shows one pixel.
     */
    private final int scaledLength(int length) {
        if (this.max <= 0) {
            return 0;
        } else {
            int scaled = length * this.value / this.max;
            if (scaled <= 0 && this.value > 0) {
                scaled = 1;
            }

            return scaled;
        }
    }

    /**
     * Stores the draw mode together with the animation id and frame index that mode 2 uses; the
     * mode is narrowed to a byte.
     */
    public final void setMode(int mode, int imageId, int frame) {
        this.mode = (byte)mode;
        this.imageId = imageId;
        this.frame = frame;
    }

    /**
     * Stores the range and clamps value down to max; a value below zero is kept as given.
     */
    public final void setValue(int max, int value) {
        this.max = max;
        this.value = value;
        if (this.value > this.max) {
            this.value = this.max;
        }

    }

    /**
     * Top strip, bar fill and bottom strip colors for mode 0; passing -1 for any of them turns
     * that layer off.
     */
    public final void setBarColors(int topColor, int barColor, int bottomColor) {
        this.topColor = topColor;
        this.barColor = barColor;
        this.bottomColor = bottomColor;
    }

    /**
     * Outer frame, inset frame and background fill colors for mode 0, in drawing order.
     */
    public final void setBackgroundColors(int outerColor, int borderColor, int innerColor) {
        this.outerColor = outerColor;
        this.borderColor = borderColor;
        this.innerColor = innerColor;
    }

    /**
     * Builds a new bar over a copy of the bounds and lets the base class copy its own state. It
     * then copies every field of this class so the copy draws the same way.
     */
    public final Widget copy() {
        int[] rect = super.getBoundsCopy();
        ProgressBar copy = new ProgressBar(rect);
        super.copyWidgetTo(copy);
        copy.max = this.max;
        copy.value = this.value;
        copy.topColor = this.topColor;
        copy.barColor = this.barColor;
        copy.bottomColor = this.bottomColor;
        copy.outerColor = this.outerColor;
        copy.borderColor = this.borderColor;
        copy.innerColor = this.innerColor;
        copy.mode = this.mode;
        copy.imageId = this.imageId;
        copy.frame = this.frame;
        return copy;
    }
}
