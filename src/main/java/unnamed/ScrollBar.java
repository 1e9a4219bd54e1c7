package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The bar of a scrolling container (ContainerView.setScrollBar). The container places it along its
 * height, getMinWidth() wide, and keeps offset within 0..maxOffset as it scrolls; pageLength is the
 * part of the content in view. It is drawn only while the container's content overflows.
 */
public final class ScrollBar extends Widget implements Drawable {

	/** 0 at the container's left edge, 1 centred, 2 at the right edge. */
	public int alignment;

	/** How far the content is scrolled, 0..maxOffset. */
	public int offset;

	/** The largest offset: content height minus the height in view. */
	public int maxOffset;

	/** The height of content in view. */
	public int pageLength;

	/** Colours of the track and of the thumb. */
	private static final int TRACK_COLOR = 0x303030;
	private static final int THUMB_COLOR = 0xB0B0B0;

	public ScrollBar(int[] metrics) {
		super(metrics);
	}

	/** Brings offset back into 0..maxOffset after the container's children changed. */
	public final void updateLayout() {
		if (parent != null && parent.childCount() == 0) {
			reset();
		}
		if (offset > maxOffset) {
			offset = maxOffset;
		}
		if (offset < 0) {
			offset = 0;
		}
	}

	/** Back to the top with nothing to scroll, before the owner measures its content again. */
	public final void reset() {
		offset = 0;
		maxOffset = 0;
		pageLength = 0;
	}

	/** The track over the bar's box, and the thumb sized to pageLength and placed by offset. */
	public final void draw() {
		Graphics g = Game.graphics;
		int x = metrics[17] + metrics[6];
		int y = metrics[18] + metrics[7];
		int w = metrics[4];
		int h = metrics[5];
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		if (frameTiles != null) {
			Painter.drawFrame(g, x, y, w, h, frameTiles, getFill(), getBorder(), null, -1, -1);
		} else {
			g.setColor(TRACK_COLOR);
			g.fillRect(x, y, w, h);
		}
		int total = pageLength + maxOffset;
		if (total <= 0 || h <= 0) {
			return;
		}
		// Example: 100 px in view of 400 on a 100 px track gives a 25 px thumb; offset 150 of 300
		// puts it 37 px down.
		int thumb = h * pageLength / total;
		if (thumb < 4) {
			thumb = 4;
		}
		int top = maxOffset > 0 ? (h - thumb) * offset / maxOffset : 0;
		if (frameTiles != null) {
			Painter.drawFrame(g, x, y + top, w, thumb, getFocusTiles(), getSelectedFill(), getSelectedBorder(), null, -1, -1);
		} else {
			g.setColor(THUMB_COLOR);
			g.fillRect(x, y + top, w, thumb);
		}
	}

	public final Widget copy() {
		ScrollBar copy = new ScrollBar(getBoundsCopy());
		copyWidgetTo(copy);
		copy.alignment = alignment;
		copy.offset = offset;
		copy.maxOffset = maxOffset;
		copy.pageLength = pageLength;
		return copy;
	}
}
