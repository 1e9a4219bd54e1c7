/*
 * Unit tests for ColorText markup and wrapping, Util's bit, clamp, rectangle and list helpers,
 * frame sets and images loaded from resources, game strings and duration formats, and
 * Fonts.replacePalette. They run on the headless device that Harness.device sets up. Widths are
 * checked against font.stringWidth of the plain text, measured with one shared default font,
 * rather than against fixed numbers.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Colour markup and line wrapping, the bit and clamp rules, frame sets and strings. */
public class TextTest {

	/**
	 * Every width here is measured with this font; device() sets it once, before any test runs.
	 */
	private static Font font;

	/** Fonts and images need MicroEmulator's device; set up the headless one unless a test did. */
	@BeforeClass
	public static void device() throws Exception {
		Harness.device();
		font = Fonts.defaultFont;
	}

	@Test
	public void colorizeWritesMarkupThatDrawsInItsColourAndTakesNoWidth() {
		// The markup is /c, six hex digits of the colour (0xFF00 becomes 00ff00), the text, then
		// /p; an empty text gets no markup at all.
		assertEquals("/c00ff00abc/p", ColorText.colorize("abc", 0xFF00));
		assertEquals("", ColorText.colorize("", 0xFF0000));
		assertEquals("/i08006", ColorText.icon(8, 6));
		// strip removes the markup and keeps the letters, so a coloured name followed by plain
		// text reads as one string.
		assertEquals("Tom: hi", ColorText.strip(ColorText.colorize("Tom: ", 0xE0FB) + "hi"));

		String chat = ColorText.colorize("MMM", 0xFF0000) + "MMM";
		ColorText line = ColorText.parse(chat, font);
		// Markup takes no width: the parsed line is exactly as wide as the six letters alone.
		assertEquals(font.stringWidth("MMMMMM"), line.getWidth());
		Image image = Image.createImage(line.getWidth(), line.getHeight());
		Graphics g = image.getGraphics();
		// Black background, green Graphics colour: the unmarked half must come out green and the
		// marked half red, which hasPixel can tell apart.
		g.setColor(0);
		g.fillRect(0, 0, line.getWidth(), line.getHeight());
		g.setColor(0x00FF00);
		line.draw(g, 0, 0, 0);
		// half is the x where the red run ends and the default-colour run begins.
		int half = font.stringWidth("MMM");
		assertTrue("red part", hasPixel(image, 0, half, true) && !hasPixel(image, 0, half, false));
		assertTrue("default colour part", hasPixel(image, half, line.getWidth(), false) && !hasPixel(image, half, line.getWidth(), true));
		// draw switches to red for the first run but leaves the Graphics colour as it found it.
		assertEquals("the Graphics colour is kept", 0x00FF00, g.getColor() & 0xFFFFFF);
	}

	/**
	 * Whether any pixel in columns from (inclusive) to to (exclusive) is clearly red (red above
	 * 128, green below 64) or, when red is false, clearly green (the reverse); dim or blended
	 * pixels count as neither.
	 */
	private static boolean hasPixel(Image image, int from, int to, boolean red) {
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		for (int i = 0; i < rgb.length; i++) {
			// getRGB fills row by row with the image width as scan length, so the column is the
			// index modulo the width.
			int x = i % image.getWidth();
			int r = rgb[i] >> 16 & 0xFF;
			int gr = rgb[i] >> 8 & 0xFF;
			if (x >= from && x < to && (red ? r > 128 && gr < 64 : gr > 128 && r < 64)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void markupThatIsNotWellFormedIsText() {
		// Malformed markup is measured as text: /c whose digits include the non-hex X, and a slash
		// followed by b; a lone /p still counts as markup and adds nothing.
		assertEquals(font.stringWidth("/cffff0X"), ColorText.parse("/cffff0X", font).getWidth());
		assertEquals(font.stringWidth("a/b"), ColorText.parse("a/b", font).getWidth());
		assertEquals(font.stringWidth("a"), ColorText.parse("a/p", font).getWidth());
	}

	@Test
	public void iconsAndFacesTakeTheirFrameWidth() {
		// The icon tag adds 16 px between the two letters, independent of the font.
		assertEquals(font.stringWidth("ab") + 16, ColorText.parse("a" + ColorText.icon(8, 6) + "b", font).getWidth());
		assertEquals(16, ColorText.parse("/f01", font).getWidth());
		// The face's height is the larger of its 16 px and the font's line height.
		assertEquals(Math.max(16, font.getHeight()), ColorText.parse("/f01", font).getHeight());
	}

	@Test
	public void wrapBreaksAtTheWidthAndAtNewlines() {
		// Seven ideographs with a width of exactly three of them give lines of three, three and
		// one, as the first and last line widths show.
		String text = "\u4e00\u4e01\u4e02\u4e03\u4e04\u4e05\u4e06";
		int three = font.stringWidth("\u4e00\u4e01\u4e02");
		// The colour markup is wrapped along with the text, yet takes no width in any line.
		ColorText[] lines = ColorText.wrap(ColorText.colorize(text, 0xFFFF00), font, three);
		assertEquals(3, lines.length);
		assertEquals(three, lines[0].getWidth());
		assertEquals(font.stringWidth("\u4e06"), lines[2].getWidth());

		// Width 0 sets no width limit: only the newlines break, and the trailing newline leaves an
		// empty third line.
		lines = ColorText.wrap("ab\ncd\n", font, 0);
		assertEquals(3, lines.length);
		assertEquals(0, lines[2].getWidth());
		assertEquals(1, ColorText.wrap(text, font, 0).length);
		// Two 16 px faces on a 4 px line: each picture still gets a line of its own rather than
		// none.
		assertEquals("a picture wider than the line still gets one", 2, ColorText.wrap("/f01/f01", font, 4).length);
		// Both null and empty text give null, not an empty array.
		assertNull(ColorText.wrap(null, font, 100));
		assertNull(ColorText.wrap("", font, 100));
	}

	@Test
	public void bitsClampsAndLists() {
		assertTrue(Util.hasBit(32, 0x21));
		assertFalse(Util.hasBit(2, 0x21));
		// setBit sets or clears the mask in the value: 0x21 with 8 set is 0x29, 0x21 with 0x20
		// cleared is 0x01.
		assertEquals(0x29, Util.setBit(true, 8, 0x21));
		assertEquals(0x01, Util.setBit(false, 0x20, 0x21));
		// The delta is added, then the result is bounded: 50 + 20 = 70 capped at 60; -5 raised to
		// 0; 5 + 2 = 7 stays.
		assertEquals(60, Util.clamp(50, 20, 0, 60));
		assertEquals(0, Util.clamp(-5, 0, 0, 10));
		assertEquals(7, Util.clamp(5, 2, 0, 10));
		assertEquals(255, Util.toUnsigned((byte) -1));
		int packed = Util.pack(320, 240);
		assertEquals(320, Util.unpackWidth(packed));
		assertEquals(240, Util.unpackHeight(packed));
		// clipRect gives x, y, width, height of the overlap: 0..10 and 5..25 meet in 5..10 on both
		// axes; boxes that do not meet give width 0.
		assertArrayEquals(new int[] { 5, 5, 5, 5 }, Util.clipRect(0, 0, 10, 10, 5, 5, 20, 20));
		assertEquals(0, Util.clipRect(0, 0, 10, 10, 20, 20, 5, 5)[2]);
		assertTrue(Util.contains(0, 0, 10, 10, 9, 9));
		// The right and bottom edges are outside: x 10 is not in a box from 0 of width 10.
		assertFalse(Util.contains(0, 0, 10, 10, 10, 5));
		assertTrue(Util.isEmpty(" "));
		assertTrue(Util.isNumeric("0123") && !Util.isNumeric("") && !Util.isNumeric("12a"));
		// parseId trims blanks and returns the default for text that is not a number.
		assertEquals(7, Util.parseId("x1", 7));
		assertEquals(12, Util.parseId(" 12 ", 7));
		// Both bounds of random are inclusive; fifty draws check only the range.
		for (int i = 0; i < 50; i++) {
			int r = Util.random(1, 5);
			assertTrue(r >= 1 && r <= 5);
		}

		Vector labels = new Vector();
		Vector codes = new Vector();
		// addOption keeps labels and codes in step, storing a null label too and the code as an
		// Integer.
		Util.addOption(labels, "\u88c5\u5907", codes, 11096);
		Util.addOption(labels, null, codes, -1);
		assertArrayEquals(new String[] { "\u88c5\u5907", null }, Util.toArray(labels));
		assertEquals(new Integer(-1), codes.elementAt(1));
		// isEmptyAt holds for a null entry and for an index past the end.
		assertTrue(Util.isEmptyAt(1, labels) && Util.isEmptyAt(2, labels) && !Util.isEmptyAt(0, labels));
		assertTrue(Util.contains(11096, codes));
		assertTrue(Util.isOutOfRange(-1, codes) && !Util.isOutOfRange(1, codes));
	}

	@Test
	public void shippedFrameSetsLoadWithTheirFrameSizes() {
		// Frame set 12: frame 7 is 8 px wide, frame 8 is 4 px tall, and frame 9 reports width 0.
		AnimationFrame war = AnimationFrame.fromResource("/common/", (short) 12);
		assertNotNull(war);
		assertEquals(8, war.getFrameWidth(7));
		assertEquals(4, war.getFrameHeight(8));
		assertEquals(0, war.getFrameWidth(9));
		assertNotNull(AnimationFrame.fromResource("/common/", (short) 10));
		assertNotNull(AnimationFrame.fromResource("/common/", (short) 15));
		assertEquals(8, Painter.loadFrame(2001).frameWidth(29));
		// A frame set or image with no resource comes back as null.
		assertNull(AnimationFrame.fromResource("/common/", (short) 999));
		assertNotNull(ImageLoader.load("/common/bwin.png"));
		assertNull(ImageLoader.load("/common/none.png"));
	}

	@Test
	public void stringsAndDurations() {
		assertEquals("\u8fd4\u56de", GameStrings.getText(4));
		// A text id with no string comes back as TX_ followed by the id.
		assertEquals("TX_161", GameStrings.getText(161));
		// The long form reads minutes: 1563 = 1440 + 120 + 3 gives one day, two hours, three
		// minutes, and a negative count shows as zero minutes; the short form turns 125 = 2 × 60 +
		// 5 into 2:05.
		assertEquals("1\u59292\u5c0f\u65f63\u5206\u949f", Fonts.formatDuration(1563, true));
		assertEquals("0\u5206\u949f", Fonts.formatDuration(-4, true));
		assertEquals("2:05", Fonts.formatDuration(125, false));
		// resolveName drops the markup and everything from the bar on, leaving the bare name.
		assertEquals("Sword", Fonts.resolveName(ColorText.colorize("Sword", 0xFF) + "|17", true));
	}

	@Test
	public void paletteReplacementRecolours() throws Exception {
		// A one-pixel, 1-bit indexed PNG whose pixel uses palette entry 1, pure blue.
		BufferedImage indexed = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_INDEXED,
				new IndexColorModel(1, 2, new byte[] { 0, 0 }, new byte[] { 0, 0 }, new byte[] { 0, -1 }));
		indexed.getRaster().setSample(0, 0, 0, 1);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(indexed, "png", out);
		// The new six palette bytes make entry 0 black and entry 1 red, so the same index must now
		// read 0xFF0000.
		byte[] png = Fonts.replacePalette(out.toByteArray(), new byte[] { 0, 0, 0, -1, 0, 0 });
		// ISO-8859-1 maps each byte to one char, so the string index of PLTE is its byte offset.
		int plte = new String(png, "ISO-8859-1").indexOf("PLTE");
		CRC32 crc = new CRC32();
		// A PNG chunk's CRC covers its type and data, here the 4 bytes of PLTE plus 6 palette
		// bytes; the stored CRC follows big-endian at plte + 10, so replacePalette must have
		// rewritten it.
		crc.update(png, plte, 4 + 6);
		assertEquals(crc.getValue(), ((png[plte + 10] & 0xFFL) << 24) | ((png[plte + 11] & 0xFF) << 16) | ((png[plte + 12] & 0xFF) << 8) | (png[plte + 13] & 0xFF));
		assertEquals(0xFF0000, ImageIO.read(new ByteArrayInputStream(png)).getRGB(0, 0) & 0xFFFFFF);
	}
}
