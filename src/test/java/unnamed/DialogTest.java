/*
 * Drives dialogs from a test thread, the way one frame of Game would, inside MicroEmulator's
 * headless device. A key is stored in Game.pressedKey and Dialog.handleInput handles it; a
 * recording handler captures what each menu action received. Calls that block until the dialog is
 * answered (confirm, Dispatcher.open, Camera.request) run on their own thread; the test waits for
 * the dialog's kind, then presses the answer key. The last test builds, shows and paints every
 * listed kind, checking that each one fits a 240 by 320 screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Dialogs through their own entry points: a generic menu, a question and an input form answered by keys. */
public class DialogTest {

	private static final int FIRE = -5;
	private static final int DOWN = -2;
	private static final int LEFT_SOFT = -6;
	private static final int RIGHT_SOFT = -7;

	/** What a handler was given: the dialog's kind, the mode, the menu byte and the chosen row's value. */
	private final Vector calls = new Vector();

	/**
	 * Each applyAction adds one array to calls: the dialog's kind, the mode, nextCode, the value
	 * of the list row's widget, and the list's own value, which is the Vector given to create.
	 */
	private final ActionHandler recorder = new ActionHandler() {
		public void applyAction(Dialog ctx, int mode) {
			// Child 2 is the list built from the menu's rows.
			ChildLink list = ctx.findChild(2);
			calls.addElement(new Object[] { new Integer(ctx.kind()), new Integer(mode), new Integer(ctx.nextCode()),
					list.widget.getValue(), list.getValue() });
		}

		// Consuming the dialog in skipAction is what lets the back key close the menu.
		public void skipAction(Dialog ctx) {
			ctx.consume();
		}
	};

	/** MicroEmulator's headless device, without a MIDlet, so that fonts and images can be made. */
	@BeforeClass
	public static void device() throws Exception {
		Harness.device();
	}

	/**
	 * Each test starts from a 240 by 320 screen, with no key pressed, no tap target and no dialog
	 * open.
	 */
	@Before
	public void screen() {
		Game.screenWidth = 240;
		Game.screenHeight = 320;
		Game.pressedKey = 0;
		// -1 means no tap is pending; Harness.tap also waits for this value.
		Game.targetPoint = -1;
		Dialog.closeAll();
	}

	@After
	public void close() {
		Dialog.closeAll();
	}

	/** A key as Game keeps it, given to the dialogs as a frame of Game does. */
	private static void press(int key) {
		Game.pressedKey = key;
		Dialog.handleInput();
	}

	@Test
	public void menuSendsItsByteAndRowToTheHandlerCaseOfItsKind() {
		Vector values = new Vector();
		values.addElement(new Integer(11202));
		values.addElement(new Integer(-1));
		// Two rows whose values are 11202 and -1, with menu byte 25 and the recorder as handler.
		Dialog menu = Dialog.create("text", new String[] { "close all", "back" }, values, recorder, (byte) 25, null);
		assertSame(menu, Dialog.current());

		// Fire on the first row gives kind 15, mode 0, byte 25 and value 11202.
		press(FIRE);
		Object[] call = (Object[]) calls.lastElement();
		assertEquals(15, ((Integer) call[0]).intValue());
		assertEquals(0, ((Integer) call[1]).intValue());
		assertEquals(25, ((Integer) call[2]).intValue());
		assertEquals(new Integer(11202), call[3]);
		assertSame(values, call[4]);

		// Down moves to the second row, whose value is -1.
		press(DOWN);
		call = (Object[]) calls.lastElement();
		assertEquals("a move in the list is a preview, mode 5", 5, ((Integer) call[1]).intValue());
		assertEquals(new Integer(-1), call[3]);

		press(RIGHT_SOFT);
		assertFalse("back goes to skipAction, which closes the menu", Dialog.isOpen());
	}

	@Test
	public void menuRowRunsItsCodeThroughActionHandler2() {
		// The message sits under the menu, so isOpen is false only when both dialogs have been
		// closed.
		Dialog.showMessage("under the menu");
		Vector values = new Vector();
		values.addElement(new Integer(11202));
		Dialog.create("text", new String[] { "close all" }, values, ActionHandler2.getInstance(), (byte) 25, null);
		press(FIRE);
		assertFalse("case 15 with byte 25 ran code 11202, which closes every dialog", Dialog.isOpen());
	}

	@Test
	public void questionWaitsForItsAnswerWhileKeysArrive() throws Exception {
		assertEquals(Dialog.YES, ask(FIRE));
		assertEquals(Dialog.NO, ask(RIGHT_SOFT));
	}

	/** Asks a question on another thread, as the game thread would, and answers it with a key. */
	private static byte ask(int key) throws Exception {
		// Stays -1 until the thread writes the answer.
		final byte[] answer = { -1 };
		Thread asker = new Thread() {
			public void run() {
				// confirm blocks until the dialog is answered, so it cannot run on the test
				// thread.
				answer[0] = Dialog.confirm("title", "sure?", 3);
			}
		};
		asker.start();
		// Waiting for kind 14 first keeps the key from arriving before the question is shown.
		waitForKind(14);
		Game.pressedKey = key;
		asker.join(5000);
		assertFalse(asker.isAlive());
		assertFalse(Dialog.isOpen());
		return answer[0];
	}

	@Test
	public void inputFormReturnsWhatWasTypedOrNullOnCancel() throws Exception {
		final ByteReader[] typed = new ByteReader[1];
		Thread asker = new Thread() {
			public void run() {
				// The form opens holding "guest1" and "secret"; the reader returns its fields in
				// order.
				typed[0] = Dispatcher.open(Dispatcher.createAccountInput("guest1", "secret"));
			}
		};
		asker.start();
		Camera form = (Camera) waitForKind(Camera.KIND).handler;
		// Replaces the first field, so the reader gives "hero" and then the untouched "secret".
		form.setValue(0, "hero");
		Game.pressedKey = LEFT_SOFT;
		asker.join(5000);
		assertEquals("hero", typed[0].readString());
		assertEquals("secret", typed[0].readString());

		asker = new Thread() {
			public void run() {
				typed[0] = Camera.request(18);
			}
		};
		asker.start();
		waitForKind(Camera.KIND);
		// The right soft key cancels the form.
		Game.pressedKey = RIGHT_SOFT;
		asker.join(5000);
		assertNull(typed[0]);
		assertNull("a cancelled form keeps no record", Camera.recordAt(18));
	}

	/** The war's state (a war in neither phase): its 12 buildings take a line each. */
	@Test
	public void warInfoGivesEachBuildingOneLine() {
		WarSession war = new WarSession();
		war.buildings = new Technology[12];
		for (int i = 0; i < 12; i++) {
			war.buildings[i] = new Technology((byte) i, (short) 1, (short) 10);
		}
		Dialog.showWarInfo(war);
		assertEquals(12, ((WrappedTextList) Dialog.current().findWidget(1)).getText().split("\n").length);
	}

	/**
	 * Checks the top dialog every 10 ms for up to 5 s, and fails with the kind it was waiting for.
	 */
	private static Dialog waitForKind(int kind) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			Dialog top = Dialog.current();
			if (top != null && top.kind() == kind) {
				return top;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no dialog of kind " + kind);
	}

	@Test
	public void viewsOfEveryKindBuildLayOutAndPaint() {
		Image image = Image.createImage(240, 320);
		int[] kinds = { 2, 4, 5, 7, 14, 15, 16, 18, 35, 43, 44, 55, 60, 61, 63, 64, 66, 68, 69, 71, 72, 74, 79, 81, 83,
				84, 86, 93, 95, 96, 130, 136, 141, 200, 211, 212, 214, 215, 216, 217 };
		for (int i = 0; i < kinds.length; i++) {
			Dialog dialog = Dialog.create(kinds[i]);
			assertTrue("view of kind " + kinds[i], dialog.getContainer().childCount() > 0);
			dialog.show();
			dialog.paint(image.getGraphics());
			int[] m = dialog.getContainer().bounds;
			// The check reads bounds[6] and [7] as left and top, and [4] and [5] as width and
			// height: the box must lie within 240 by 320.
			assertTrue("kind " + kinds[i] + " on the screen", m[6] >= 0 && m[7] >= 0 && m[6] + m[4] <= 240 && m[7] + m[5] <= 320);
			// Closes this kind before the next one is created.
			dialog.consume();
		}
		assertTrue(Dialog.create(68).findChild(4212) != null && Dialog.create(216).findChild(1) != null);
	}
}
