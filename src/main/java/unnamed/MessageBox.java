package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Short messages over the screen, one at a time: a message or a chat line in a box above the
 * bottom edge, a tip in the middle, a warning at the top, a text in the middle that stays until a
 * key or the pointer is pressed. Messages wait in a queue while another one is up, and while the
 * box is kept off the dialog on show (show(Dialog, false): a battle screen). Warnings and texts are
 * shown at once, on every screen.
 * <p>
 * Game calls draw() once a frame, after the dialogs.
 */
public final class MessageBox {

	/** Kinds of show(String, int). */
	public static final int MESSAGE = 0;
	public static final int TIP = 1;
	public static final int WARNING = 2;
	public static final int TEXT = 3;

	/** Frames a message stays up: 3 s at 50 ms a frame. */
	private static final int TICKS = 60;

	private static final int PADDING = 4;
	private static final int BOX_COLOR = 0x202840;
	private static final int RING_COLOR = 0x8090C0;
	private static final int TEXT_COLOR = 0xFFFFFF;
	private static final int WARNING_BOX = 0x600000;
	private static final int WARNING_TEXT = 0xFFFF00;

	/** Waiting messages, each {String or ChatMessage, Integer kind}. */
	private static final Vector queue = new Vector();

	/** The message up now (null none), its kind and the frames it has left. */
	private static Object current;
	private static int currentKind;
	private static int ticks;

	/** The dialog over which messages wait instead of showing. */
	private static Dialog hiddenOver;

	private MessageBox() {
	}

	public static void show(String text) {
		show(text, MESSAGE);
	}

	/** Shows text as a MESSAGE, TIP, WARNING or TEXT. Null or empty text shows nothing. */
	public static void show(String text, int kind) {
		if (text == null || text.length() == 0) {
			return;
		}
		post(text, kind);
	}

	/** Shows a chat message as its tagged line (ChatMessage.buildText). */
	public static void show(ChatMessage message) {
		if (message != null) {
			message.clearLayout();
			post(message, MESSAGE);
		}
	}

	public static void showTip(String text) {
		show(text, TIP);
	}

	public static void warn(String text) {
		show(text, WARNING);
	}

	public static void showText(String text) {
		show(text, TEXT);
	}

	/**
	 * Whether messages may show over dialog: false keeps them waiting while it is the dialog on
	 * show (a full-screen battle), true lets them show again.
	 */
	public static void showOver(Dialog dialog, boolean showing) {
		if (!showing) {
			hiddenOver = dialog;
		} else if (hiddenOver == dialog) {
			hiddenOver = null;
		}
	}

	/** True while messages are shown, that is unless the dialog on show keeps them off. */
	public static boolean isShowing() {
		return hiddenOver == null || Dialog.current() != hiddenOver;
	}

	/**
	 * Queues a message; one equal to the message up or the last one waiting is dropped, so a
	 * repeated hint does not pile up. Warnings and texts replace what is up at once.
	 */
	private static void post(Object message, int kind) {
		if (kind == WARNING || kind == TEXT) {
			if (current != null && currentKind != WARNING && currentKind != TEXT) {
				queue.insertElementAt(new Object[] { current, new Integer(currentKind) }, 0);
			}
			setCurrent(message, kind);
			return;
		}
		Object last = queue.isEmpty() ? current : ((Object[]) queue.lastElement())[0];
		if (last != null && last.equals(message)) {
			return;
		}
		queue.addElement(new Object[] { message, new Integer(kind) });
	}

	private static void setCurrent(Object message, int kind) {
		current = message;
		currentKind = kind;
		ticks = TICKS;
	}

	/** Draws the message up and counts its time down; takes the next from the queue when it ends. */
	public static void draw() {
		if (current != null && currentKind == TEXT) {
			if (Game.pressedKey != 0 || Game.targetPoint != -1) {
				current = null;
			}
		} else if (current != null && --ticks < 0) {
			current = null;
		}
		if (current == null) {
			if (queue.isEmpty() || !isShowing()) {
				return;
			}
			Object[] next = (Object[]) queue.elementAt(0);
			queue.removeElementAt(0);
			setCurrent(next[0], ((Integer) next[1]).intValue());
		}
		paint(Game.graphics);
	}

	private static void paint(Graphics g) {
		int width = Game.screenWidth - 2 * PADDING;
		int textWidth = width - 2 * PADDING;
		ColorText[] lines;
		if (current instanceof ChatMessage) {
			// The chat line keeps to two box widths, the box showing its lines one under another.
			lines = ((ChatMessage) current).layoutLines(textWidth, 2 * textWidth);
		} else {
			lines = ColorText.wrap((String) current, Fonts.defaultFont, textWidth);
		}
		if (lines == null) {
			return;
		}
		int height = 2 * PADDING;
		for (int i = 0; i < lines.length; i++) {
			if (lines[i] != null) {
				height += lines[i].getHeight();
			}
		}
		int x = PADDING;
		int y;
		switch (currentKind) {
		case WARNING:
			y = PADDING + DrawUtil.headerHeight;
			break;
		case TIP:
		case TEXT:
			y = (Game.screenHeight - height) / 2;
			break;
		default:
			y = Game.screenHeight - DrawUtil.footerHeight - PADDING - height;
			break;
		}
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		boolean warning = currentKind == WARNING;
		Painter.drawFrame(g, x, y, width, height, new int[] { RING_COLOR }, warning ? WARNING_BOX : BOX_COLOR, 1, null, -1, -1);
		int lineY = y + PADDING;
		for (int i = 0; i < lines.length; i++) {
			if (lines[i] == null) {
				continue;
			}
			g.setColor(warning ? WARNING_TEXT : TEXT_COLOR);
			lines[i].draw(g, Game.centerX, lineY, Graphics.TOP | Graphics.HCENTER);
			lineY += lines[i].getHeight();
		}
		g.setFont(Fonts.defaultFont);
	}
}
