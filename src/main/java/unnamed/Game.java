package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.hz.GameMIDlet;

/**
 * The game's canvas and its thread. Every frame is ticked and drawn on the game thread into a back
 * buffer, whose Graphics is graphics while the frame is drawn; paint only copies that buffer to the
 * screen. Key and pointer events arrive on the system's event thread and are kept here until the
 * game thread reads and clears them, so a modal wait on the game thread still sees new input.
 */
public final class Game extends Canvas implements Runnable {

	public static Game instance;

	/** Milliseconds between two frames. */
	private static final int FRAME_TIME = 50;

	public static int screenWidth;
	public static int screenHeight;
	public static int centerX;
	public static int centerY;

	/** x of tips, and the narrowest a menu is drawn. */
	public static int leftX;
	public static int minWidth;

	/** Anchor (TOP | HCENTER) of the centred information line of the battle screens. */
	public static int textX;
	public static int textY;

	/** The Graphics of the frame being drawn. */
	public static Graphics graphics;

	/** 1 hides the badges that carry flag 256. */
	public static int drawMode;

	/** Raw code of the last key pressed, 0 when none is waiting. */
	public static int pressedKey;

	/** Raw code of the key held down, 0 when none. */
	public static int heldKey;

	/** Where the pointer was pressed, packed by Util.pack(x, y); -1 when it hit nothing. */
	public static int targetId = -1;

	/** Id of the scene on show, the last id taken from GameState.pollTimedEffect. */
	public static int activeWindow;

	public static int mode;

	/** The role slot on show in the role select dialog, and the mode of the skill shop. */
	public static int slotIndex;
	public static byte skillShopMode;

	Image buffer;

	private boolean running = true;

	public Game() {
		setFullScreenMode(true);
		resize(getWidth(), getHeight());
	}

	private void resize(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		centerX = width / 2;
		centerY = height / 2;
		leftX = 0;
		minWidth = width / 2;
		textX = centerX;
		textY = height / 4;
		buffer = Image.createImage(width, height);
	}

	protected void sizeChanged(int width, int height) {
		if (width > 0 && height > 0 && (width != screenWidth || height != screenHeight)) {
			resize(width, height);
		}
	}

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			try {
				tick();
				repaintNow();
			}
			catch (RuntimeException e) {
				e.printStackTrace();
			}
			long rest = FRAME_TIME - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 10 ? rest : 10);
			}
			catch (InterruptedException e) {
			}
		}
	}

	/** The logic of one frame. */
	private void tick() {
		Network.update();
		Network.refreshStatus();
	}

	/** Draws the current state into the back buffer and shows it at once. */
	public void repaintNow() {
		Image frame = buffer;
		Graphics g = graphics = frame.getGraphics();
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		Painter.paintMarks(g);
		if (Network.busy || Network.statusTime != 0) {
			Painter.drawText(g, 0, 0xFFFFFF, Network.statusText, centerX, screenHeight - Fonts.lineHeight, Graphics.TOP | Graphics.HCENTER);
		}
		repaint();
		serviceRepaints();
	}

	protected void paint(Graphics g) {
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	protected void keyPressed(int keyCode) {
		pressedKey = keyCode;
		heldKey = keyCode;
	}

	protected void keyRepeated(int keyCode) {
		pressedKey = keyCode;
	}

	protected void keyReleased(int keyCode) {
		if (heldKey == keyCode) {
			heldKey = 0;
		}
	}

	protected void pointerPressed(int x, int y) {
		targetId = Util.pack(x, y);
	}

	public static void clearKeys() {
		pressedKey = 0;
		heldKey = 0;
	}

	public static void clearPointer() {
		targetId = -1;
	}

	public static int getTargetX(int packed) {
		return packed == -1 ? -1 : packed >>> 16;
	}

	public static int getTargetY(int packed) {
		return packed == -1 ? -1 : packed & 0xFFFF;
	}

	/**
	 * Ends the game: the device is asked to open url (when there is one) and the MIDlet is
	 * destroyed.
	 */
	public static void quit(String url) {
		if (instance != null) {
			instance.running = false;
		}
		GameMIDlet midlet = GameMIDlet.instance;
		if (midlet == null) {
			return;
		}
		if (url != null && url.length() > 0) {
			try {
				midlet.platformRequest(url);
			}
			catch (Exception e) {
			}
		}
		midlet.notifyDestroyed();
	}
}
