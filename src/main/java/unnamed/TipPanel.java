package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A box of text shown beside the widget it explains (an affix of an item). Its text comes broken
 * into lines for the panel's width; show places the box above or below a point and sizes it to the
 * text, setHeight(0) hides it.
 */
public final class TipPanel extends Widget implements Drawable {

	/** Space between the box's edge and its text. */
	private static final int PADDING = 2;
	private static final int BOX_COLOR = 0x101820;
	private static final int RING_COLOR = 0xC0C0C0;
	private static final int TEXT_COLOR = 0xFFFFFF;

	private ColorText[] lines;
	private int textAlign;

	public TipPanel(int[] metrics) {
		super(metrics);
	}

	/** The height show gives a text: its lines (broken at '\n') and the padding. */
	public static int measureHeight(String text) {
		return measure(ColorText.wrap(text, Fonts.defaultFont, 0));
	}

	private static int measure(ColorText[] lines) {
		if (lines == null) {
			return 0;
		}
		int height = 2 * PADDING;
		for (int i = 0; i < lines.length; i++) {
			height += lines[i].getHeight();
		}
		return height;
	}

	/**
	 * Shows text with the box's top at screen point (x, y) when below is set, else with its bottom
	 * there. align is the Graphics anchor of the lines: HCENTER (1) or RIGHT (8), else left.
	 */
	public final void show(String text, int x, int y, boolean below, int align) {
		lines = ColorText.wrap(text, font, 0);
		textAlign = align;
		int height = measure(lines);
		setHeight(height);
		int parentX = parent == null ? 0 : parent.getAbsX();
		int parentY = parent == null ? 0 : parent.getAbsY();
		setLocation(x - parentX, (below ? y : y - height) - parentY);
	}

	public final void draw() {
		if (lines == null || getHeight() <= 0) {
			return;
		}
		Graphics g = Game.graphics;
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		int x = metrics[17] + metrics[6];
		int y = metrics[18] + metrics[7];
		int width = getWidth();
		if (frameTiles != null) {
			Painter.drawFrame(g, x, y, width, getHeight(), frameTiles, getFill(), getBorder(), null, -1, -1);
		} else {
			Painter.drawFrame(g, x, y, width, getHeight(), new int[] { RING_COLOR }, BOX_COLOR, 0, null, -1, -1);
		}
		int anchor = Graphics.TOP | Graphics.LEFT;
		int lineX = x + PADDING;
		if ((textAlign & Graphics.HCENTER) != 0) {
			anchor = Graphics.TOP | Graphics.HCENTER;
			lineX = x + width / 2;
		} else if ((textAlign & Graphics.RIGHT) != 0) {
			anchor = Graphics.TOP | Graphics.RIGHT;
			lineX = x + width - PADDING;
		}
		int lineY = y + PADDING;
		for (int i = 0; i < lines.length; i++) {
			g.setColor(TEXT_COLOR);
			lines[i].draw(g, lineX, lineY, anchor);
			lineY += lines[i].getHeight();
		}
		g.setFont(Fonts.defaultFont);
	}

	public final Widget copy() {
		TipPanel copy = new TipPanel(getBoundsCopy());
		copyWidgetTo(copy);
		copy.lines = lines;
		copy.textAlign = textAlign;
		return copy;
	}
}
