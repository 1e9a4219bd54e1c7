/*
 * Tests the widget toolkit through ContainerView, using a 176 x 208 root that stacks a title over
 * a focusable ChildLink list of six 20 px rows. After layout they check positions, and they check
 * the pixels repaintTree draws into an Image through Game.graphics. They also cover keys handled
 * by validateTree via Game.pressedKey, list selection and scrolling, deep copies, and the slots of
 * a stretched row. build() makes a fresh tree before each test, and the sizes come from box()'s
 * metrics.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The widget toolkit through ContainerView's own calls: layout, repaintTree, validateTree. */
public class WidgetTest {

	/**
	 * Key codes as Game.pressedKey carries them: DOWN moves the list's focus to the next row, UP
	 * to the previous one.
	 */
	private static final int DOWN = -2;
	private static final int UP = -1;

	/**
	 * The image Game.graphics draws into; pixel and painted read the results back from it.
	 */
	private Image screen;
	private ContainerView root;
	private TextLabel title;
	private ChildLink list;
	private TextLabel[] rows;

	/** MicroEmulator's headless device, without a MIDlet, so that Images can be made. */
	@BeforeClass
	public static void device() throws Exception {
		Harness.device();
	}

	/** metrics: x, y, width, height, insets 0, minimum size, maximum size (0 no cap), state. */
	private static int[] box(int id, int w, int h, int maxW, int maxH, int state) {
		int[] m = new int[Widget.METRICS];
		m[0] = id;
		m[4] = w;
		m[5] = h;
		m[12] = w;
		m[13] = h;
		m[14] = maxW;
		m[15] = maxH;
		m[16] = state;
		return m;
	}

	/** A screen with a title label over a list of six 20 px rows of which three fit. */
	@Before
	public void build() {
		Game.screenWidth = 176;
		Game.screenHeight = 208;
		screen = Image.createImage(176, 208);
		Game.graphics = screen.getGraphics();
		// The screen starts black, so painted() sees only what the tree draws.
		Game.graphics.setColor(0);
		Game.graphics.fillRect(0, 0, 176, 208);
		// Clears any key left over from an earlier test; press() sets one per call.
		Game.pressedKey = 0;
		root = new ContainerView(box(1, 176, 208, 176, 208, 0));
		// With these parameters the root stacks its children top to bottom with 4 px between them:
		// the 20 px title, then the list at y 24.
		root.setLayoutParams(2, 0, 4, 0, 0, 0);
		title = new TextLabel(box(2, 160, 20, 160, 20, 0));
		title.setTextWithColors("Title", 0xFFFFFF, 0xFFFF00, 0);
		root.addChild(title);
		// The list is 60 px tall, so three of its six 20 px rows fit; it takes keys once set
		// active.
		list = new ChildLink(box(3, 160, 60, 160, 60, Widget.FOCUSABLE));
		list.setLayoutParams(2, 0, 0, 0, 0, 0);
		// A 4 px bar placed by alignment 2 at the list's right edge: 160 - 4 = 156.
		ScrollBar bar = new ScrollBar(box(4, 4, 0, 0, 0, 0));
		bar.alignment = 2;
		list.setScrollBar(bar);
		rows = new TextLabel[6];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new TextLabel(box(10 + i, 150, 20, 150, 20, Widget.CLICKABLE));
			rows[i].setTextWithColors("row " + i, 0xFFFFFF, 0xFFFF00, 0);
			list.addChild(rows[i]);
		}
		root.addChild(list);
		// The bounds are set before layout, which places the children within them.
		root.setBounds(0, 0, 176, 208);
		root.layout();
	}

	/**
	 * Alpha is dropped, so an untouched black pixel reads 0.
	 */
	private int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/**
	 * True as soon as any pixel in the box is not the black that build() clears to.
	 */
	private boolean painted(int x, int y, int w, int h) {
		for (int py = y; py < y + h; py++) {
			for (int px = x; px < x + w; px++) {
				if (pixel(px, py) != 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A widget that uses the key resets Game.pressedKey to 0 during validateTree, and one that
	 * does not leaves it set; the tests use this to tell the two apart.
	 */
	private void press(int key) {
		Game.pressedKey = key;
		root.validateTree();
	}

	@Test
	public void containerLaysOutPaintsAndTheListFollowsTheKeys() {
		// Vertical layout: the title, a 4 px gap, the list; rows past 60 px are cut and scroll.
		assertEquals(24, list.getY());
		// rows[2] lies at 24 + 2 × 20 = 64; rows[3] at 84 starts at the list's bottom (24 + 60)
		// and is marked outside.
		assertEquals(64, rows[2].getY());
		assertTrue(list.overflowing);
		assertTrue(rows[3].isOutside());
		// The bar's maxOffset is the rows' 120 px less the list's 60.
		assertEquals(60, list.getScrollBar().maxOffset);
		assertEquals(156, list.getScrollBar().getX());

		root.repaintTree();
		assertTrue("title text", painted(0, 0, 160, 20));
		assertTrue("row 2 text", painted(0, 64, 150, 20));
		assertTrue("scroll bar", painted(156, 24, 4, 60));
		// Rows 3 to 5 would cover y 84 to 144, where nothing is drawn.
		assertFalse("cut rows are not drawn", painted(0, 84, 150, 60));

		list.setActive(true);
		list.reset(0);
		press(DOWN);
		assertEquals(0, Game.pressedKey);
		assertSame(rows[1], list.selected);
		assertTrue(rows[1].isFocused());
		assertFalse(rows[0].isFocused());
		press(DOWN);
		press(DOWN);
		// Row 3 came into view at the bottom: the list scrolled by one row.
		assertSame(rows[3], list.widget);
		// Three downs reach row 3, which scrolls into the bottom slot: 84 - 20 = 64.
		assertEquals(20, list.getScrollBar().offset);
		assertEquals(64, rows[3].getY());
		assertTrue(rows[0].isOutside());
		assertFalse(rows[3].isOutside());
	}

	@Test
	public void keysAtTheEndsAndUnfocusedListsAreLeftToTheDialog() {
		// The list is not active yet, so the key stays in Game.pressedKey for the dialog.
		list.reset(0);
		press(DOWN);
		assertEquals("an unfocused list ignores keys", DOWN, Game.pressedKey);
		list.setActive(true);
		press(UP);
		assertEquals("nothing above the first row: the key stays", UP, Game.pressedKey);
		assertEquals(0, list.index);
		// From the first row, wrapping goes to row 5 and scrolls to maxOffset: 24 + 100 - 60 = 64.
		list.scrollUp(true);
		assertSame("wrapping goes to the last row, scrolled into view", rows[5], list.target);
		assertEquals(60, list.getScrollBar().offset);
		assertEquals(64, rows[5].getY());
	}

	@Test
	public void everyKindOfWidgetIsDrawn() {
		ContainerView row = new ContainerView(box(30, 176, 40, 176, 40, 0));
		// Left to right with a 2 px gap: the bar at 0, the panel at 42, the text at 84.
		row.setLayoutParams(1, 2, 0, 0, 0, 0);
		ProgressBar bar = new ProgressBar(box(31, 40, 10, 40, 10, 0));
		bar.setBackgroundColors(0x808080, -1, -1);
		bar.setBarColors(-1, 0x00FF00, -1);
		bar.setValue(100, 50);
		ContentPanel panel = new ContentPanel(box(32, 40, 30, 40, 30, 0));
		panel.setActive(true);
		WrappedTextList text = new WrappedTextList(box(33, 80, 40, 80, 40, 0));
		text.setContent("some words", 0xFFFFFF, 0, false);
		row.addChild(bar);
		row.addChild(panel);
		row.addChild(text);
		row.setBounds(0, 100, 176, 40);
		row.layout();
		row.repaintTree();
		assertEquals(0x00FF00, pixel(10, 105));
		// The active panel draws a focus ring at its left edge, x 42.
		assertEquals("the focus ring of the panel", 0xFFCC00, pixel(42, 110));
		assertTrue(painted(84, 100, 80, 40));
	}

	@Test
	public void singlingOutAndLimitingRowsKeepsTheSelection() {
		list.select(4);
		// Removal keeps all six children counted and records rows[1] in owner at index 1.
		list.remove(rows[1]);
		assertSame(rows[1], list.owner);
		assertEquals(1, list.index);
		assertEquals(6, list.count);
		// With only two rows in use, repeated downs stop at index 1.
		list.setChildCount(2);
		list.scrollDown(false);
		list.scrollDown(false);
		list.scrollDown(false);
		assertEquals("only the rows in use are selected", 1, list.selectedIndex);
	}

	@Test
	public void copiesKeepChildrenAndTheirOwnArrays() {
		list.select(2);
		// The copy is deep: its children, their parent links and its scroll bar are new objects.
		ChildLink copy = (ChildLink) list.copy();
		assertEquals(6, copy.childCount());
		assertNotSame(list.getScrollBar(), copy.getScrollBar());
		assertEquals(60, copy.getScrollBar().maxOffset);
		assertEquals("row 2", ((TextLabel) copy.getChild(2)).getText());
		assertSame(copy, copy.getChild(2).getParent());
		copy.setLocation(10, 30);
		// The copied bar moves with its list: 10 + 156 = 166.
		assertEquals("the bar's copy goes with the copy", 166, copy.getScrollBar().getAbsX());
		copy.getChild(0).setLocation(5, 5);
		// Moving the copy's first row leaves the original row's bounds untouched, so the bounds
		// arrays are not shared.
		assertEquals(0, rows[0].bounds[2]);

		WrappedTextList text = new WrappedTextList(box(20, 100, 40, 100, 40, 0));
		text.setLayoutParams(2, 1, 1, 0, 0, 0);
		text.addChild(new TextLabel(box(997, 30, 10, 30, 10, 0)));
		WrappedTextList textCopy = (WrappedTextList) text.copy();
		assertEquals(1, textCopy.childCount());
		assertEquals(997, textCopy.getChild(0).getId());
		// A WrappedTextList copy keeps its own children and its layout parameters.
		assertEquals(2, textCopy.layoutParams[0]);
	}

	/** What w draws over the cleared box 0, 0, 80, 40. */
	private int[] drawn(Drawable w) {
		// Clearing first makes each result depend only on the widget just drawn.
		Game.graphics.setColor(0);
		Game.graphics.fillRect(0, 0, 80, 40);
		w.draw();
		int[] rgb = new int[80 * 40];
		screen.getRGB(rgb, 0, 80, 0, 0, 80, 40);
		return rgb;
	}

	@Test
	public void copiesDrawWhatTheirOriginalsDraw() {
		SelectableItem item = new SelectableItem(box(50, 40, 20, 40, 20, 0));
		item.setBordered(true);
		// the resource's arrow is see-through: a white one shows where it is drawn
		Image arrow = DrawUtil.iconUp;
		DrawUtil.iconUp = Image.createImage(8, 6);
		int[] original = drawn(item), copy = drawn((Drawable) item.copy());
		// The resource arrow is restored at once, so later draws use it again.
		DrawUtil.iconUp = arrow;
		assertArrayEquals("the arrows", original, copy);

		TextLabel icon = new TextLabel(box(51, 60, 20, 60, 20, 0));
		icon.setTextWithColors("MMM", 0xFFFFFF, -1, 0);
		icon.setIcon((byte) 0, 1024);
		assertArrayEquals("the text after the icon", drawn(icon), drawn((Drawable) icon.copy()));
		TextLabel rich = new TextLabel(box(52, 60, 20, 60, 20, 0));
		rich.setTextWithColors("abc", 0xFFFFFF, -1, 0);
		rich.setIconText(ColorText.colorize("MMM", 0xFF00));
		assertArrayEquals("the icon text", drawn(rich), drawn((Drawable) rich.copy()));

		WrappedTextList text = new WrappedTextList(box(53, 80, 40, 80, 40, 0));
		text.setContent("one two three four five six seven eight nine ten", 0xFFFFFF, 0, true);
		WrappedTextList textCopy = (WrappedTextList) text.copy();
		assertArrayEquals("the wrapped text, scrolling", drawn(text), drawn(textCopy));
		// onExit turns both lists to their next page, where the drawings must match again.
		text.onExit();
		textCopy.onExit();
		assertArrayEquals("its next page", drawn(text), drawn(textCopy));
	}

	@Test
	public void aTextSetWithItsColoursScrollsWhenTooLong() {
		TextLabel label = new TextLabel(box(60, 40, 20, 40, 20, 0));
		// With flag 2 set, four handleKeys calls move a text wider than its 40 px box, so the
		// second drawing differs.
		label.setFlag(2, true);
		label.setBounds(0, 0, 40, 20);
		label.setTextWithColors("a text longer than its box", 0xFFFFFF, -1, 0);
		int[] before = drawn(label);
		for (int i = 0; i < 4; i++) {
			label.handleKeys();
		}
		assertFalse("the text moved", Arrays.equals(before, drawn(label)));
	}

	@Test
	public void aStretchedRowGivesEachChildItsSlotInOrder() {
		ContainerView row = new ContainerView(box(40, 100, 20, 100, 20, 0));
		// A stretched row: equal slots with 5 px between them.
		row.setLayoutParams(1, 5, 0, 256, 0, 0);
		// empty, it has no slots
		row.layout();
		Widget auto = new Widget(box(41, 10, 10, 0, 0, Widget.AUTO_SIZE));
		Widget fixed = new Widget(box(42, 10, 10, 0, 0, 0));
		Widget middle = new Widget(box(43, 20, 10, 0, 0, 0));
		row.addChild(auto);
		row.addChild(fixed);
		// Inserting at 1 gives the order auto, middle, fixed.
		row.insertChild(middle, 1);
		row.layout();
		// slots of (100 - 2 * 5) / 3 = 30 at 0, 35, 70: the auto-size child fills its slot, the others are centred
		assertEquals(0, auto.getX());
		assertEquals(30, auto.getWidth());
		// middle, 20 px centred in the slot 35..65, starts at 40; fixed, 10 px centred in 70..100,
		// starts at 80.
		assertEquals(40, middle.getX());
		assertEquals(80, fixed.getX());
		assertEquals(10, fixed.getWidth());
	}
}
