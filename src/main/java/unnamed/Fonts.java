package unnamed;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The program's font and the text and image primitives around it: image drawing and loading,
 * resource streams, and time and duration texts.
 */
public final class Fonts {

	/** The font all text is drawn in. */
	public static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	/** Height of one line of defaultFont. */
	public static int lineHeight = defaultFont.getHeight();

	/** Sprite transforms by style: 0 none, 1 mirrored, 2 flipped upside down, 3 turned 180 degrees. */
	private static final int[] TRANSFORMS = { 0, 2, 1, 3 };

	private Fonts() {
	}

	/** The Sprite transform of a drawing style; unknown styles draw untransformed. */
	public static int styleFor(byte style) {
		return style >= 0 && style < TRANSFORMS.length ? TRANSFORMS[style] : 0;
	}

	/** Width of the widest label in defaultFont, 0 for none. */
	public static int measure(String[] labels) {
		int widest = 0;
		if (labels != null) {
			for (int i = 0; i < labels.length; i++) {
				if (labels[i] != null) {
					int width = defaultFont.stringWidth(labels[i]);
					if (width > widest) {
						widest = width;
					}
				}
			}
		}
		return widest;
	}

	/** Draws part of an image; a null image draws nothing. */
	public static void drawRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
		if (image != null) {
			g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
		}
	}

	/** A stream of a resource of the program's jar, or null when there is none. */
	public static InputStream getResourceStream(String name) {
		return Fonts.class.getResourceAsStream(name);
	}

	/**
	 * Makes an image of PNG data. A palette (the body of a PLTE chunk: three bytes a colour)
	 * replaces the image's own, so one picture serves several colourings. Null for data that is
	 * no image.
	 */
	public static Image loadImage(byte[] data, byte[] palette) {
		if (data == null) {
			return null;
		}
		try {
			if (palette != null) {
				data = replacePalette(data, palette);
			}
			return Image.createImage(data, 0, data.length);
		} catch (Exception e) {
			return null;
		}
	}

	/** A copy of PNG data whose PLTE chunk holds the palette; the data itself when it has none. */
	static byte[] replacePalette(byte[] png, byte[] palette) {
		int pos = 8;
		while (pos + 8 <= png.length) {
			int length = (png[pos] & 0xFF) << 24 | (png[pos + 1] & 0xFF) << 16 | (png[pos + 2] & 0xFF) << 8 | png[pos + 3] & 0xFF;
			if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
				byte[] out = new byte[png.length - length + palette.length];
				System.arraycopy(png, 0, out, 0, pos);
				int p = pos;
				out[p++] = (byte) (palette.length >>> 24);
				out[p++] = (byte) (palette.length >>> 16);
				out[p++] = (byte) (palette.length >>> 8);
				out[p++] = (byte) palette.length;
				System.arraycopy(png, pos + 4, out, p, 4);
				p += 4;
				System.arraycopy(palette, 0, out, p, palette.length);
				p += palette.length;
				int crc = crc32(out, pos + 4, 4 + palette.length);
				out[p++] = (byte) (crc >>> 24);
				out[p++] = (byte) (crc >>> 16);
				out[p++] = (byte) (crc >>> 8);
				out[p++] = (byte) crc;
				int rest = pos + 12 + length;
				System.arraycopy(png, rest, out, p, png.length - rest);
				return out;
			}
			pos += 12 + length;
		}
		return png;
	}

	/** The CRC-32 that PNG chunks carry. */
	private static int crc32(byte[] data, int offset, int length) {
		int crc = 0xFFFFFFFF;
		for (int i = offset; i < offset + length; i++) {
			crc ^= data[i] & 0xFF;
			for (int k = 0; k < 8; k++) {
				crc = (crc & 1) != 0 ? crc >>> 1 ^ 0xEDB88320 : crc >>> 1;
			}
		}
		return ~crc;
	}

	/**
	 * A duration in minutes as text: with units "2天3小时5分钟" (zero parts left out, "0分钟" for
	 * nothing left), without them "51:05" (hours:minutes).
	 */
	public static String formatDuration(int minutes, boolean withUnits) {
		if (minutes < 0) {
			minutes = 0;
		}
		if (!withUnits) {
			return minutes / 60 + ":" + twoDigits(minutes % 60);
		}
		StringBuffer text = new StringBuffer();
		int days = minutes / 1440;
		int hours = minutes % 1440 / 60;
		int rest = minutes % 60;
		if (days > 0) {
			text.append(days).append("\u5929");
		}
		if (hours > 0) {
			text.append(hours).append("\u5c0f\u65f6");
		}
		if (rest > 0 || text.length() == 0) {
			text.append(rest).append("\u5206\u949f");
		}
		return text.toString();
	}

	/**
	 * Draws the time left until deadline (a System.currentTimeMillis value) in white: "H:MM:SS"
	 * with hours, "MM:SS" (minutes may pass 59) without; a passed deadline shows zero.
	 */
	public static void drawTime(Graphics g, long deadline, int x, int y, int anchor, boolean withHours) {
		long left = (deadline - System.currentTimeMillis()) / 1000;
		if (left < 0) {
			left = 0;
		}
		int seconds = (int) (left % 60);
		int minutes = (int) (left / 60);
		String text;
		if (withHours) {
			text = minutes / 60 + ":" + twoDigits(minutes % 60) + ":" + twoDigits(seconds);
		} else {
			text = twoDigits(minutes) + ":" + twoDigits(seconds);
		}
		Painter.drawText(g, 0, 0xFFFFFF, text, x, y, anchor);
	}

	/** Whole minutes (rounded up) until an offline task's deadline; 0 once it has run out. */
	public static int minutesUntil(long deadline) {
		long left = deadline - System.currentTimeMillis();
		return left <= 0 ? 0 : (int) ((left + 59999) / 60000);
	}

	/**
	 * A time from the wire (milliseconds since 1970) as the date text "2012-05-01 08:30", in the
	 * given zone or, for null, the device's.
	 */
	public static String formatDate(long time, TimeZone zone) {
		Calendar calendar = Calendar.getInstance(zone != null ? zone : TimeZone.getDefault());
		calendar.setTime(new Date(time));
		return calendar.get(Calendar.YEAR) + "-" + twoDigits(calendar.get(Calendar.MONTH) + 1) + "-" + twoDigits(calendar.get(Calendar.DAY_OF_MONTH)) + " " + twoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(calendar.get(Calendar.MINUTE));
	}

	/**
	 * The display name in a key "name|extra" (the whole key when it has no '|'), with its colour
	 * markup taken out when plain is set; "" for null.
	 */
	public static String resolveName(String key, boolean plain) {
		if (key == null) {
			return "";
		}
		int bar = key.indexOf('|');
		String name = bar < 0 ? key : key.substring(0, bar);
		return plain ? ColorText.strip(name) : name;
	}

	private static String twoDigits(int value) {
		return value < 10 ? "0" + value : String.valueOf(value);
	}
}
