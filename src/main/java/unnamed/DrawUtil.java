package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen furniture: the top and bottom bars and the scroll arrows, bar frames, box content text
 * and clearing the screen.
 */
public final class DrawUtil {

	/** The bars at the top and the bottom of the battle screens, and the scroll arrows. */
	public static Image topBar = ImageLoader.load("/common/top.png");
	public static Image bottomBar = ImageLoader.load("/common/bottom.png");
	public static Image iconUp = ImageLoader.load("/common/up.png");
	public static Image iconDown = ImageLoader.load("/common/down.png");

	/** Heights of the top and bottom bars (0 without them). */
	public static int headerHeight = topBar == null ? 0 : topBar.getHeight();
	public static int footerHeight = bottomBar == null ? 0 : bottomBar.getHeight();

	private DrawUtil() {
	}

	/** The outer frame of a bar in the current colour: a rectangle with its corner pixels left out. */
	public static void drawFrame(Graphics g, int x, int y, int width, int height) {
		if (width < 3 || height < 3) {
			g.fillRect(x, y, width, height);
			return;
		}
		g.drawLine(x + 1, y, x + width - 2, y);
		g.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
		g.drawLine(x, y + 1, x, y + height - 2);
		g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);
	}

	/** The inner frame of a bar in the current colour: a plain rectangle. */
	public static void drawInnerFrame(Graphics g, int x, int y, int width, int height) {
		g.drawRect(x, y, width - 1, height - 1);
	}

	/**
	 * Draws text in a box: align holds Graphics bits (HCENTER 1 or RIGHT 8, VCENTER 2 or BOTTOM
	 * 32; else left and top), offset the pixels kept from the aligned edges. color -1 keeps the
	 * current colour; outline -1 draws none, else a one-pixel outline in that colour. Null text
	 * draws nothing.
	 */
	public static void drawContent(Graphics g, int x, int y, int width, int height, Font font, int align, int offset,
			String text, int color, int outline) {
		if (text == null) {
			return;
		}
		if (font == null) {
			font = Fonts.defaultFont;
		}
		int tx = x + offset;
		int anchor = Graphics.LEFT;
		if ((align & Graphics.HCENTER) != 0) {
			tx = x + width / 2;
			anchor = Graphics.HCENTER;
		} else if ((align & Graphics.RIGHT) != 0) {
			tx = x + width - offset;
			anchor = Graphics.RIGHT;
		}
		int ty = y + offset;
		if ((align & Graphics.VCENTER) != 0) {
			ty = y + (height - font.getHeight()) / 2;
		} else if ((align & Graphics.BOTTOM) != 0) {
			ty = y + height - offset - font.getHeight();
		}
		anchor |= Graphics.TOP;
		if (color == -1) {
			color = g.getColor();
		}
		g.setFont(font);
		if (outline != -1) {
			g.setColor(outline);
			g.drawString(text, tx - 1, ty, anchor);
			g.drawString(text, tx + 1, ty, anchor);
			g.drawString(text, tx, ty - 1, anchor);
			g.drawString(text, tx, ty + 1, anchor);
		}
		g.setColor(color);
		g.drawString(text, tx, ty, anchor);
	}

	/** Clears the whole screen to black. */
	public static void clear(Graphics g) {
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
	}
}
