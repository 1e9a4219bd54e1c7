package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The description panel of an item dialog, kept as the dialog's argument 0 and drawn like any
 * widget. It shows the description of the item widget picked last: its first line as the title
 * (setLabel(titleOf(text))), the rest under it; reset empties it.
 */
public final class TextMenu extends Widget implements Drawable {

	private static final int BOX_COLOR = 0x101820;
	private static final int RING_COLOR = 0xC0C0C0;
	private static final int TITLE_COLOR = 0xFFCC00;
	private static final int TEXT_COLOR = 0xFFFFFF;

	private ColorText label;
	private ColorText[] lines;
	private int padding;

	/** The item widget described; null while the panel is empty. */
	private Widget item;

	public TextMenu(int[] metrics) {
		super(metrics);
	}

	/** The title of a description: its first line; null for null. */
	public static String titleOf(String text) {
		if (text == null) {
			return null;
		}
		int end = text.indexOf('\n');
		return end < 0 ? text : text.substring(0, end);
	}

	/** The width left for text when padding pixels are kept on each side. */
	public final int getTextWidth(int padding) {
		return getWidth() - 2 * padding;
	}

	/** Empties the panel. */
	public final void reset() {
		label = null;
		lines = null;
		item = null;
	}

	public final void setLabel(String title) {
		label = ColorText.parse(title, font);
	}

	/**
	 * Describes item: text (already broken into lines for the panel) below its title line, kept
	 * padding pixels from the edges. With beside set the panel moves next to the item, on its
	 * right where the screen has room, else on its left.
	 */
	public final void setItem(String text, Widget item, boolean beside, int padding) {
		this.item = item;
		this.padding = padding;
		int start = text == null ? -1 : text.indexOf('\n');
		lines = start < 0 ? null : ColorText.wrap(text.substring(start + 1), font, getTextWidth(padding));
		if (beside && item != null) {
			int x = item.getX() + item.getWidth();
			if (x + getWidth() > Game.screenWidth) {
				x = item.getX() - getWidth();
			}
			int y = item.getY();
			if (y + getHeight() > Game.screenHeight) {
				y = Game.screenHeight - getHeight();
			}
			int parentX = parent == null ? 0 : parent.getAbsX();
			int parentY = parent == null ? 0 : parent.getAbsY();
			setLocation(x - parentX, y - parentY);
		}
	}

	public final void draw() {
		if (item == null) {
			return;
		}
		Graphics g = Game.graphics;
		int x = metrics[17] + metrics[6];
		int y = metrics[18] + metrics[7];
		g.setClip(x, y, getWidth(), getHeight());
		if (frameTiles != null) {
			Painter.drawFrame(g, x, y, getWidth(), getHeight(), frameTiles, getFill(), getBorder(), null, -1, -1);
		} else {
			Painter.drawFrame(g, x, y, getWidth(), getHeight(), new int[] { RING_COLOR }, BOX_COLOR, 0, null, -1, -1);
		}
		int lineY = y + padding;
		if (label != null) {
			g.setColor(TITLE_COLOR);
			label.draw(g, x + getWidth() / 2, lineY, Graphics.TOP | Graphics.HCENTER);
			lineY += label.getHeight();
		}
		for (int i = 0; lines != null && i < lines.length; i++) {
			g.setColor(TEXT_COLOR);
			lines[i].draw(g, x + padding, lineY, Graphics.TOP | Graphics.LEFT);
			lineY += lines[i].getHeight();
		}
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		g.setFont(Fonts.defaultFont);
	}

	public final Widget copy() {
		TextMenu copy = new TextMenu(getBoundsCopy());
		copyWidgetTo(copy);
		return copy;
	}
}
