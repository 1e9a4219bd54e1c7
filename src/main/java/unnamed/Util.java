package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * Small helpers used all over the program: bit words, clamps and random numbers, menu option
 * lists, rectangles, packed sizes, stream closing and string tests.
 */
public final class Util {

	private static final Random random = new Random();

	private Util() {
	}

	/** True when any bit of mask is set in value. */
	public static boolean hasBit(int mask, int value) {
		return (value & mask) != 0;
	}

	/** Returns value with the bits of mask set (on) or cleared (off). */
	public static int setBit(boolean on, int mask, int value) {
		return on ? value | mask : value & ~mask;
	}

	/**
	 * Adds delta to value and keeps the sum within min..max: clamp(50, 20, 0, 60) is 60.
	 */
	public static int clamp(int value, int delta, int min, int max) {
		int sum = value + delta;
		if (sum < min) {
			return min;
		}
		if (sum > max) {
			return max;
		}
		return sum;
	}

	/** A random number from min to max, both included. */
	public static int random(int min, int max) {
		if (max <= min) {
			return min;
		}
		return min + random.nextInt(max - min + 1);
	}

	/** A random number from 0 to bound - 1. */
	public static int random(int bound) {
		return random(0, bound - 1);
	}

	/** The next value of a repeatable pseudo-random sequence (a linear congruential step). */
	public static int next(int seed) {
		return seed * 1103515245 + 12345 & 0x7FFFFFFF;
	}

	/**
	 * Appends a menu option: the label (null keeps a hidden row) and its command code, so the two
	 * vectors stay index-aligned.
	 */
	public static void addOption(Vector labels, String label, Vector codes, int code) {
		labels.addElement(label);
		codes.addElement(new Integer(code));
	}

	/** The strings of a vector as an array, for menus and lists; null for a null vector. */
	public static String[] toArray(Vector strings) {
		if (strings == null) {
			return null;
		}
		String[] array = new String[strings.size()];
		strings.copyInto(array);
		return array;
	}

	/** True when value occurs in the vector as an Integer. */
	public static boolean contains(int value, Vector vector) {
		return vector != null && vector.contains(new Integer(value));
	}

	/** True when index is no valid position in the vector (a null vector has none). */
	public static boolean isOutOfRange(int index, Vector vector) {
		return vector == null || index < 0 || index >= vector.size();
	}

	/** True when the vector has no element at index, or a null or empty one. */
	public static boolean isEmptyAt(int index, Vector vector) {
		if (isOutOfRange(index, vector)) {
			return true;
		}
		Object element = vector.elementAt(index);
		return element == null || element instanceof String && ((String) element).length() == 0;
	}

	/** True when the point (px, py) lies in the rectangle x, y, width, height. */
	public static boolean contains(int x, int y, int width, int height, int px, int py) {
		return px >= x && px < x + width && py >= y && py < y + height;
	}

	/** True when the two rectangles overlap. */
	public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	/**
	 * The intersection {x, y, width, height} of two rectangles; width and height are 0 when they
	 * do not overlap.
	 */
	public static int[] clipRect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		int left = x1 > x2 ? x1 : x2;
		int top = y1 > y2 ? y1 : y2;
		int right = x1 + w1 < x2 + w2 ? x1 + w1 : x2 + w2;
		int bottom = y1 + h1 < y2 + h2 ? y1 + h1 : y2 + h2;
		return new int[] { left, top, right > left ? right - left : 0, bottom > top ? bottom - top : 0 };
	}

	/** A copy of the array, or null. */
	public static int[] copyArray(int[] array) {
		if (array == null) {
			return null;
		}
		int[] copy = new int[array.length];
		System.arraycopy(array, 0, copy, 0, array.length);
		return copy;
	}

	/** Width and height in one int: width in the high 16 bits, height in the low 16. */
	public static int pack(int width, int height) {
		return (width & 0xFFFF) << 16 | height & 0xFFFF;
	}

	public static int unpackWidth(int packed) {
		return packed >>> 16;
	}

	public static int unpackHeight(int packed) {
		return packed & 0xFFFF;
	}

	/** A byte read as unsigned: 0..255. */
	public static short toUnsigned(byte value) {
		return (short) (value & 0xFF);
	}

	/** Closes a stream when there is one, ignoring failures. */
	public static void close(InputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (Exception ignored) {
			}
		}
	}

	public static void close(OutputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (Exception ignored) {
			}
		}
	}

	/** The number of entries of a table; 0 for a null table. */
	public static int sizeOf(Hashtable table) {
		return table == null ? 0 : table.size();
	}

	/** True for null, empty or all-blank text. */
	public static boolean isEmpty(String text) {
		return text == null || text.trim().length() == 0;
	}

	/** True for a non-empty run of the digits 0-9. */
	public static boolean isNumeric(String text) {
		if (text == null || text.length() == 0) {
			return false;
		}
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c < '0' || c > '9') {
				return false;
			}
		}
		return true;
	}

	/** The number in text (blanks around it allowed), or fallback when it is none. */
	public static int parseId(String text, int fallback) {
		if (text == null) {
			return fallback;
		}
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/** True when the device can capture video (the camera of the photo screens). */
	public static boolean hasCamera() {
		return "true".equals(System.getProperty("supports.video.capture"));
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ignored) {
		}
	}
}
