package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers of the widgets and screens: text in the program's fonts, bitmap numbers, framed
 * boxes and borders, frame sets and icons by id, and the tap marks drawn over a frame.
 */
public final class Painter {

	/** Where the frame sets live: frame set n is "/common/n.fr" (its sheet "/common/n.png"). */
	public static final String FRAME_PATH = "/common/";

	/** Frame sets by id, loaded once; a missing one is kept as MISSING. */
	private static final Hashtable frames = new Hashtable();
	private static final Object MISSING = new Object();

	/** Icon images by id (sheet * 1000 + frame), cut once. */
	private static final Hashtable icons = new Hashtable();

	/** The icon sheets of TextLabel's three icon sizes (frame sets 1, 2 and 3). */
	public static AnimationFrame iconLarge = loadFrame(1);
	public static AnimationFrame iconMedium = loadFrame(2);
	public static AnimationFrame iconSmall = loadFrame(3);

	/** The picture of map objects that have none of their own (flag 65536). */
	public static Image defaultImage = ImageLoader.load("/common/obj.png");

	/** Fonts by font id: 0 the default, 1 small, 2 bold, 3 large bold. */
	private static final Font[] FONTS = { Fonts.defaultFont, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
			Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE) };

	/** The marked hit area {x, y, width, height} and the frames it still shows. */
	private static int[] markedArea;
	private static int markTicks;

	/** The tapped point and the frames its ring still shows. */
	private static int highlightX;
	private static int highlightY;
	private static int highlightTicks;

	/** Frames a mark stays on the screen. */
	private static final int HIGHLIGHT_TICKS = 8;

	private Painter() {
	}

	/** The font of a font id; unknown ids give the default font. */
	public static Font fontFor(int fontId) {
		return fontId >= 0 && fontId < FONTS.length ? FONTS[fontId] : Fonts.defaultFont;
	}

	/**
	 * Draws text in a font (by id) and colour. The anchor is a Graphics anchor, 0 meaning TOP |
	 * LEFT; VCENTER (2), which drawString refuses, centres the line on y.
	 */
	public static void drawText(Graphics g, int fontId, int color, String text, int x, int y, int anchor) {
		if (text == null) {
			return;
		}
		Font font = fontFor(fontId);
		g.setFont(font);
		g.setColor(color);
		g.drawString(text, x, textY(font, y, anchor), textAnchor(anchor));
	}

	/** Draws text like drawText, with a black outline one pixel wide around it. */
	public static void drawTextOutlined(Graphics g, int fontId, int color, String text, int x, int y, int anchor) {
		if (text == null) {
			return;
		}
		Font font = fontFor(fontId);
		int ty = textY(font, y, anchor);
		int a = textAnchor(anchor);
		g.setFont(font);
		g.setColor(0);
		g.drawString(text, x - 1, ty, a);
		g.drawString(text, x + 1, ty, a);
		g.drawString(text, x, ty - 1, a);
		g.drawString(text, x, ty + 1, a);
		g.setColor(color);
		g.drawString(text, x, ty, a);
	}

	private static int textY(Font font, int y, int anchor) {
		return (anchor & Graphics.VCENTER) != 0 ? y - font.getHeight() / 2 : y;
	}

	private static int textAnchor(int anchor) {
		if ((anchor & Graphics.VCENTER) != 0) {
			anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
		}
		if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
			anchor |= Graphics.TOP;
		}
		if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0) {
			anchor |= Graphics.LEFT;
		}
		return anchor;
	}

	/**
	 * Draws a number in a bitmap digit font: digit d of digit set n is frame n * 10 + d of the
	 * frame set; other characters are left out. Without digit art (no set or no sheet image) the
	 * text is drawn in the default font and the colour instead.
	 */
	public static void drawNumber(Graphics g, AnimationFrame digits, int set, String text, int x, int y, int color, int anchor) {
		if (text == null) {
			return;
		}
		if (digits == null || digits.image == null) {
			drawText(g, 0, color, text, x, y, anchor);
			return;
		}
		int width = 0;
		int height = 0;
		for (int i = 0; i < text.length(); i++) {
			int frame = digitFrame(set, text.charAt(i));
			if (frame >= 0) {
				width += digits.frameWidth(frame);
				if (digits.frameHeight(frame) > height) {
					height = digits.frameHeight(frame);
				}
			}
		}
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= width / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= width;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= height / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= height;
		}
		for (int i = 0; i < text.length(); i++) {
			int frame = digitFrame(set, text.charAt(i));
			if (frame >= 0) {
				digits.draw(g, x, y, frame);
				x += digits.frameWidth(frame);
			}
		}
	}

	private static int digitFrame(int set, char c) {
		return c >= '0' && c <= '9' ? set * 10 + c - '0' : -1;
	}

	/**
	 * Draws a framed box: rings are the colours of one-pixel rings from the outside in (null for
	 * none), corner the pixels each ring leaves out at the corners (0 square, 1 or more rounded),
	 * fill the colour of the inside (-1 none). Over the inside, frames first..last of tile make a
	 * strip across: first at the left, last at the right, the frames between repeated in the
	 * middle (first == last repeats that one frame); first -1 or a null tile draws none.
	 */
	public static void drawFrame(Graphics g, int x, int y, int width, int height, int[] rings, int fill, int corner,
			AnimationFrame tile, int first, int last) {
		int inset = 0;
		if (rings != null) {
			for (int i = 0; i < rings.length && width - 2 * i > 0 && height - 2 * i > 0; i++) {
				g.setColor(rings[i]);
				drawRing(g, x + i, y + i, width - 2 * i, height - 2 * i, corner);
			}
			inset = rings.length;
		}
		int ix = x + inset;
		int iy = y + inset;
		int iw = width - 2 * inset;
		int ih = height - 2 * inset;
		if (iw <= 0 || ih <= 0) {
			return;
		}
		if (fill >= 0) {
			g.setColor(fill);
			g.fillRect(ix, iy, iw, ih);
		}
		if (tile != null && first >= 0) {
			if (last < first) {
				last = first;
			}
			int cy = iy + ih / 2;
			int right = ix + iw;
			int px = ix;
			if (last > first) {
				tile.drawAligned(g, last, right, cy, 0, Graphics.RIGHT | Graphics.VCENTER);
				right -= tile.frameWidth(last);
				tile.drawAligned(g, first, px, cy, 0, Graphics.LEFT | Graphics.VCENTER);
				px += tile.frameWidth(first);
			}
			int middle = last - first >= 2 ? first + 1 : first;
			int step = tile.frameWidth(middle);
			if (last - first != 1 && step > 0) {
				for (; px < right; px += step) {
					tile.drawAligned(g, middle, px, cy, 0, Graphics.LEFT | Graphics.VCENTER);
				}
			}
		}
	}

	/** One ring of a frame, its corners cut by corner pixels. */
	private static void drawRing(Graphics g, int x, int y, int width, int height, int corner) {
		if (corner <= 0 || width <= 2 * corner || height <= 2 * corner) {
			g.drawRect(x, y, width - 1, height - 1);
			return;
		}
		g.drawLine(x + corner, y, x + width - 1 - corner, y);
		g.drawLine(x + corner, y + height - 1, x + width - 1 - corner, y + height - 1);
		g.drawLine(x, y + corner, x, y + height - 1 - corner);
		g.drawLine(x + width - 1, y + corner, x + width - 1, y + height - 1 - corner);
	}

	/**
	 * Draws a border around a box. A colour border has tiles {normal colour, focused colour} (one
	 * colour serves both) and is a one-pixel rectangle. A sprite border has tiles {corner,
	 * horizontal edge, vertical edge} of frame set 4, then the same three for the focused state;
	 * the corner frame is the top-left one, mirrored and flipped for the others, and the edges are
	 * repeated along the sides.
	 */
	public static void drawBorder(Graphics g, int[] tiles, int x, int y, int width, int height, boolean sprite, boolean focused) {
		if (tiles == null || tiles.length == 0) {
			return;
		}
		if (!sprite) {
			g.setColor(tiles[focused && tiles.length > 1 ? 1 : 0]);
			g.drawRect(x, y, width, height);
			return;
		}
		AnimationFrame sheet = loadFrame(4);
		if (sheet == null || tiles.length < 3) {
			return;
		}
		int base = focused && tiles.length >= 6 ? 3 : 0;
		int corner = tiles[base];
		int horizontal = tiles[base + 1];
		int vertical = tiles[base + 2];
		int cw = sheet.frameWidth(corner);
		int ch = sheet.frameHeight(corner);
		int right = x + width;
		int bottom = y + height;
		int step = sheet.frameWidth(horizontal);
		for (int px = x + cw; step > 0 && px < right - cw; px += step) {
			sheet.drawAligned(g, horizontal, px, y, 0, Graphics.TOP | Graphics.LEFT);
			sheet.drawAligned(g, horizontal, px, bottom, 2, Graphics.BOTTOM | Graphics.LEFT);
		}
		step = sheet.frameHeight(vertical);
		for (int py = y + ch; step > 0 && py < bottom - ch; py += step) {
			sheet.drawAligned(g, vertical, x, py, 0, Graphics.TOP | Graphics.LEFT);
			sheet.drawAligned(g, vertical, right, py, 1, Graphics.TOP | Graphics.RIGHT);
		}
		sheet.drawAligned(g, corner, x, y, 0, Graphics.TOP | Graphics.LEFT);
		sheet.drawAligned(g, corner, right, y, 1, Graphics.TOP | Graphics.RIGHT);
		sheet.drawAligned(g, corner, x, bottom, 2, Graphics.BOTTOM | Graphics.LEFT);
		sheet.drawAligned(g, corner, right, bottom, 3, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/** The frame set with an id ("/common/id.fr"), loaded once; null when there is none. */
	public static AnimationFrame loadFrame(int id) {
		Integer key = new Integer(id);
		Object cached = frames.get(key);
		if (cached == null) {
			cached = AnimationFrame.fromResource(FRAME_PATH, (short) id);
			frames.put(key, cached == null ? MISSING : cached);
		}
		return cached == MISSING ? null : (AnimationFrame) cached;
	}

	/**
	 * The icon with an id: frame id % 1000 of frame set id / 1000, as an image of its own; null
	 * when the set, the frame or its sheet image is missing.
	 */
	public static Image getImage(int id) {
		Integer key = new Integer(id);
		Object cached = icons.get(key);
		if (cached == null) {
			AnimationFrame sheet = loadFrame(id / 1000);
			int frame = id % 1000;
			cached = MISSING;
			if (sheet != null && sheet.image != null && sheet.frameWidth(frame) > 0) {
				try {
					cached = Image.createImage(sheet.image, sheet.frameX[frame], sheet.frameY[frame], sheet.frameWidth(frame),
							sheet.frameHeight(frame), 0);
				} catch (Exception e) {
					// a frame outside its sheet stays missing
				}
			}
			icons.put(key, cached);
		}
		return cached == MISSING ? null : (Image) cached;
	}

	/** Fills a box with a translucent colour (0xAARRGGBB). */
	public static void fillOverlay(Graphics g, int argb, int x, int y, int width, int height) {
		if (width <= 0 || height <= 0) {
			return;
		}
		int[] row = new int[width];
		for (int i = 0; i < width; i++) {
			row[i] = argb;
		}
		for (int i = 0; i < height; i++) {
			g.drawRGB(row, 0, width, x, y + i, width, 1, true);
		}
	}

	/** Marks the hit area of the object picked on the map for a few frames. */
	public static void markArea(int x, int y, int width, int height) {
		markedArea = new int[] { x, y, width, height };
		markTicks = HIGHLIGHT_TICKS;
	}

	/** Marks the point the player tapped (kind 1 a ring; 0 takes the mark away) for a few frames. */
	public static void highlight(int x, int y, int kind) {
		highlightX = x;
		highlightY = y;
		highlightTicks = kind != 0 ? HIGHLIGHT_TICKS : 0;
	}

	/** Takes the marks away and forgets the loaded frame sets and icons (leaving a screen). */
	public static void reset() {
		markedArea = null;
		markTicks = 0;
		highlightTicks = 0;
		frames.clear();
		icons.clear();
		iconLarge = loadFrame(1);
		iconMedium = loadFrame(2);
		iconSmall = loadFrame(3);
	}

	/**
	 * Draws the marks over a finished frame for HIGHLIGHT_TICKS frames each: the marked area as a
	 * yellow rectangle and the tapped point as a shrinking ring. Game calls it once a frame.
	 */
	public static void paintMarks(Graphics g) {
		if (markTicks > 0) {
			g.setColor(0xFFFF00);
			g.drawRect(markedArea[0], markedArea[1], markedArea[2] - 1, markedArea[3] - 1);
			markTicks--;
		}
		if (highlightTicks > 0) {
			int radius = 4 + highlightTicks * 2;
			g.setColor(0xFFFFFF);
			g.drawArc(highlightX - radius, highlightY - radius, radius * 2, radius * 2, 0, 360);
			highlightTicks--;
		}
	}
}
