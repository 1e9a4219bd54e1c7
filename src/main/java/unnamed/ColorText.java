package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text with colour and picture markup, and one laid-out line of it.
 * <p>
 * Markup: {@code /cRRGGBB} draws what follows in that colour (six hex digits), {@code /p} goes
 * back to the default colour (the Graphics colour when the line is drawn); {@code /iSSFFF} is
 * icon FFF of frame set SS ({@code /i03020}: frame 20 of set 3); {@code /fNN} is face NN (frame NN
 * of frame set 5). Anything else, a lone '/' included, is text. A colour goes on across line
 * breaks until {@code /p}.
 */
public final class ColorText {

	/** The frame set of the faces. */
	public static final int FACE_SHEET = 5;

	private final Font font;

	/** The runs of the line: text (with its colour, -1 the default) or a frame of a frame set. */
	private final String[] texts;
	private final int[] colors;
	private final AnimationFrame[] sheets;
	private final int[] frames;

	private final int width;
	private final int height;

	private ColorText(Font font, Vector runs, int width, int height) {
		this.font = font;
		int count = runs.size();
		texts = new String[count];
		colors = new int[count];
		sheets = new AnimationFrame[count];
		frames = new int[count];
		for (int i = 0; i < count; i++) {
			Object[] run = (Object[]) runs.elementAt(i);
			texts[i] = (String) run[0];
			colors[i] = ((Integer) run[1]).intValue();
			sheets[i] = (AnimationFrame) run[2];
			frames[i] = ((Integer) run[3]).intValue();
		}
		this.width = width;
		this.height = height;
	}

	/** text drawn in a colour (0xRRGGBB); "" for null or empty text. */
	public static String colorize(String text, int color) {
		if (text == null || text.length() == 0) {
			return "";
		}
		String hex = Integer.toHexString(color & 0xFFFFFF);
		return "/c" + "000000".substring(hex.length()) + hex + text + "/p";
	}

	/** The markup of icon frame of frame set sheet. */
	public static String icon(int sheet, int frame) {
		return "/i" + (sheet < 10 ? "0" : "") + sheet + (frame < 10 ? "00" : frame < 100 ? "0" : "") + frame;
	}

	/** The text with its markup taken out: colours dropped, icons and faces left out. */
	public static String strip(String text) {
		if (text == null) {
			return null;
		}
		StringBuffer out = new StringBuffer();
		int i = 0;
		while (i < text.length()) {
			int skip = markupLength(text, i);
			if (skip > 0) {
				i += skip;
			} else {
				out.append(text.charAt(i++));
			}
		}
		return out.toString();
	}

	/** The text as one line (line breaks left out); null for null text. */
	public static ColorText parse(String text, Font font) {
		if (text == null) {
			return null;
		}
		ColorText[] lines = layout(text, font, 0, true);
		return lines[0];
	}

	/**
	 * The text broken into lines no wider than width (at '\n' and wherever the next character or
	 * picture would pass the width; width 0 or less breaks only at '\n'). Null for null or empty
	 * text.
	 */
	public static ColorText[] wrap(String text, Font font, int width) {
		if (text == null || text.length() == 0) {
			return null;
		}
		return layout(text, font, width, false);
	}

	private static ColorText[] layout(String text, Font font, int maxWidth, boolean oneLine) {
		if (font == null) {
			font = Fonts.defaultFont;
		}
		Vector lines = new Vector();
		Vector runs = new Vector();
		StringBuffer run = new StringBuffer();
		int color = -1;
		int lineWidth = 0;
		int lineHeight = font.getHeight();
		int i = 0;
		int length = text.length();
		while (i < length) {
			char c = text.charAt(i);
			int skip = markupLength(text, i);
			if (skip > 0) {
				char kind = text.charAt(i + 1);
				if (kind == 'c' || kind == 'p') {
					flush(runs, run, color);
					color = kind == 'p' ? -1 : Integer.parseInt(text.substring(i + 2, i + 8), 16);
				} else {
					AnimationFrame sheet;
					int frame;
					if (kind == 'i') {
						sheet = Painter.loadFrame(Integer.parseInt(text.substring(i + 2, i + 4)));
						frame = Integer.parseInt(text.substring(i + 4, i + 7));
					} else {
						sheet = Painter.loadFrame(FACE_SHEET);
						frame = Integer.parseInt(text.substring(i + 2, i + 4));
					}
					int w = sheet == null ? 0 : sheet.frameWidth(frame);
					int h = sheet == null ? 0 : sheet.frameHeight(frame);
					if (!oneLine && maxWidth > 0 && lineWidth > 0 && lineWidth + w > maxWidth) {
						flush(runs, run, color);
						lines.addElement(new ColorText(font, runs, lineWidth, lineHeight));
						runs = new Vector();
						lineWidth = 0;
						lineHeight = font.getHeight();
					}
					flush(runs, run, color);
					runs.addElement(new Object[] { null, new Integer(color), sheet, new Integer(frame) });
					lineWidth += w;
					if (h > lineHeight) {
						lineHeight = h;
					}
				}
				i += skip;
				continue;
			}
			i++;
			if (c == '\n' || c == '\r') {
				if (!oneLine && c == '\n') {
					flush(runs, run, color);
					lines.addElement(new ColorText(font, runs, lineWidth, lineHeight));
					runs = new Vector();
					lineWidth = 0;
					lineHeight = font.getHeight();
				}
				continue;
			}
			int w = font.charWidth(c);
			if (!oneLine && maxWidth > 0 && lineWidth > 0 && lineWidth + w > maxWidth) {
				flush(runs, run, color);
				lines.addElement(new ColorText(font, runs, lineWidth, lineHeight));
				runs = new Vector();
				lineWidth = 0;
				lineHeight = font.getHeight();
			}
			run.append(c);
			lineWidth += w;
		}
		flush(runs, run, color);
		lines.addElement(new ColorText(font, runs, lineWidth, lineHeight));
		ColorText[] result = new ColorText[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** Ends the text run being built, if it holds anything. */
	private static void flush(Vector runs, StringBuffer run, int color) {
		if (run.length() > 0) {
			runs.addElement(new Object[] { run.toString(), new Integer(color), null, new Integer(0) });
			run.setLength(0);
		}
	}

	/** Length of the markup starting at i, 0 when there is none there. */
	private static int markupLength(String text, int i) {
		if (text.charAt(i) != '/' || i + 1 >= text.length()) {
			return 0;
		}
		switch (text.charAt(i + 1)) {
		case 'p':
			return 2;
		case 'c':
			return isDigits(text, i + 2, 6, 16) ? 8 : 0;
		case 'i':
			return isDigits(text, i + 2, 5, 10) ? 7 : 0;
		case 'f':
			return isDigits(text, i + 2, 2, 10) ? 4 : 0;
		default:
			return 0;
		}
	}

	private static boolean isDigits(String text, int start, int count, int radix) {
		if (start + count > text.length()) {
			return false;
		}
		for (int i = start; i < start + count; i++) {
			if (Character.digit(text.charAt(i), radix) < 0) {
				return false;
			}
		}
		return true;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	/**
	 * Draws the line at a Graphics anchor (0 is TOP | LEFT). Text without a colour of its own
	 * takes the Graphics colour, which is left as it was; pictures are centred on the line.
	 */
	public final void draw(Graphics g, int x, int y, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= width / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= width;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= height / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= height;
		} else if ((anchor & Graphics.BASELINE) != 0) {
			y -= (height - font.getHeight()) / 2 + font.getBaselinePosition();
		}
		int base = g.getColor();
		g.setFont(font);
		int textY = y + (height - font.getHeight()) / 2;
		for (int i = 0; i < texts.length; i++) {
			if (texts[i] != null) {
				g.setColor(colors[i] == -1 ? base : colors[i]);
				g.drawString(texts[i], x, textY, Graphics.TOP | Graphics.LEFT);
				x += font.stringWidth(texts[i]);
			} else if (sheets[i] != null) {
				sheets[i].drawAligned(g, frames[i], x, y + height / 2, 0, Graphics.LEFT | Graphics.VCENTER);
				x += sheets[i].frameWidth(frames[i]);
			}
		}
		g.setColor(base);
	}
}
