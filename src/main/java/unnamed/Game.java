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
	public static int targetPoint = -1;

	/** The key and tap that came during a frame, made the next frame's pressedKey and targetPoint by takeInput. */
	static int queuedKey;
	static int queuedTarget = -1;

	/** Id of the scene on show, the last id taken from GameState.pollTimedEffect. */
	public static int activeWindow;

	public static int mode;

	/** The role slot on show in the role select dialog, and the mode of the skill shop. */
	public static int slotIndex;
	public static byte skillShopMode;

	/** The roles of the account, read from the role list reply when the role select opens. */
	private static PlayerInfo[] roles = new PlayerInfo[0];

	/** The player's stone slots (the stone battle dialogs). */
	private static StoneSlots stoneSlots;

	/** The battle on show: its model, and its board once scene 30 opened it. */
	public static BattleState currentBattle;
	public static BattleBoard battleBoard;

	/** The team dungeon and the nation war, while one is on. */
	public static MonsterGroupBattle monsterBattle;
	public static WarSession warSession;

	/** What is shown when the battle on show ends (scenes 51 and 53). */
	public static Dialog pendingDialog;
	public static Photo pendingPhoto;

	/** The scene drawn (the map or a battle board) and the one it replaced. */
	public static Object currentScene;
	public static Object previousScene;

	/** Frames since the start. */
	private static int ticks;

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
		SaveManager.load();
		ScenePackets.register();
		ModelPackets.register();
		Network.setReader(Network.OP_PUSH_ROLES, new Runnable() {
			public void run() {
				readRoles(Network.receive());
			}
		});
		switchScene(5);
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
		ticks++;
		takeInput();
		Network.update();
		Network.refreshStatus();
		if (Network.lost) {
			// the connection is gone: the box's OK goes back to the title, sending nothing
			Network.lost = false;
			Dialog.show(GameStrings.getText(15), GameStrings.getText(24), true);
			GameState.handleMenuOpen((byte) 5, false);
		}
		int scene = GameState.pollTimedEffect();
		if (scene != 0) {
			switchScene(scene);
		}
		if (GameState.isGuideActive()) {
			GameState.checkGuideTarget();
		}
		if (activeWindow == 20 && !Dialog.isOpen() && currentBattle == null) {
			// the guide's step that waits for the world's bar alone (not with a battle on its way)
			GameState.resumeGuide(211);
		}
		Dialog.handleInput();
		if (Dialog.current() == null && (activeWindow == 5 || activeWindow == 6 || activeWindow == 8 || activeWindow == 20 && !isBusy())) {
			// the title, the roles, the servers and the world's menu bar are scenes: closing their
			// dialog (back on the bar) shows it again
			Dialog.showScene(activeWindow);
		}
		if (battleBoard != null) {
			battleBoard.updateFrame(pressedKey);
			pressedKey = 0;
		}
		else if (monsterBattle != null) {
			monsterBattle.update(ticks);
		}
		else if (warSession != null) {
			warSession.update(ticks);
		}
		else if (currentScene != null && currentScene == GameState.navGrid) {
			GameState.navGrid.update();
			GameState.currentPlayer.update();
			GameState.updateNpcs();
			GameState.tryAutoAttack();
			GameState.triggerPendingEntry(true);
			if (ticks % 20 == 0) {
				GameState.cleanNotices();
			}
		}
	}

	/**
	 * Switches the scene on an id from GameState.pollTimedEffect: 5 the title, 6 the roles, 8 the
	 * servers, 11 into the world, 12 another map, 13 the end of a war or dungeon, 20 back to the
	 * map after a battle, 30 a battle, 51/53 the end of a battle that shows what waited for it.
	 */
	private static void switchScene(int scene) {
		int window = scene;
		switch (scene) {
		case 5:
			// back at the title the logged-in session's state goes (a logout, a lost connection)
			GameState.resetGameState();
			Dialog.showScene(5);
			break;
		case 6:
			readRoles(Network.receive());
			Dialog.showScene(6);
			break;
		case 8:
			Dialog.showScene(8);
			break;
		case 11:
			// the world of the role entered: the request names it (I role id after the jump's fields)
			DataStream world = Network.jumpRequest(-1, (byte) 0, (byte) 0, 64);
			world.writeInt(GameState.currentPlayer.getId());
			if (!MapData.enter(world)) {
				return;
			}
			GameState.loadBagFromServer(GameState.currentPlayer);
			showWorld();
			GameState.showPendingDialog();
			// until the guide is finished (saved flag 2), entering the world starts it: step 1
			// greets the player once the world is on show and points at the nearest NPC
			GameState.startGuide(1);
			window = 20;
			break;
		case 12:
			if (!MapData.enter(Network.mapRequest)) {
				return;
			}
			showWorld();
			// a message of the jump (a teleport's) is shown over the new map
			GameState.showPendingDialog();
			GameState.clearPendingDialogs();
			window = 20;
			break;
		case 13:
			clearScene();
			showWorld();
			// the monsters next to the player, where the dungeon, war or battle began, rest until
			// the map is entered again
			GameState.refreshMapObjects(true, false);
			window = 20;
			break;
		case 20:
		case 51:
		case 53:
			if (monsterBattle != null && currentBattle != null && currentBattle.result == 2) {
				// the team dungeon's battle was won: its legion loses a group (MonsterGroupBattle.update)
				monsterBattle.setState(true, 4);
			}
			endBattle();
			if (getSession() != null) {
				// back to the dungeon or the war, whose screen takes the input again
				lockSession(true);
			}
			else {
				showWorld();
				// the monsters next to the player, where the battle began, rest as at scene 13
				GameState.clearNearbyFlags();
			}
			if (scene == 51 && pendingDialog != null) {
				pendingDialog.show();
			}
			if (scene == 53 && pendingPhoto != null && pendingPhoto.uploadPhoto()) {
				Dialog.refreshPhotos(Dialog.findDialog(86), true);
			}
			pendingDialog = null;
			pendingPhoto = null;
			break;
		case 30:
			if (currentBattle == null) {
				return;
			}
			Dialog.closeAll();
			lockSession(false);
			previousScene = currentScene;
			currentScene = BattleBoard.open(currentBattle);
			break;
		default:
			break;
		}
		activeWindow = window;
	}

	/** The screen of the dungeon or the war takes the input (on), or leaves it to a battle. */
	private static void lockSession(boolean on) {
		Dialog.setLocked(monsterBattle != null ? monsterBattle.canvas : warSession != null ? warSession.gameCanvas : null, on);
	}

	private static void showWorld() {
		currentScene = GameState.navGrid;
		previousScene = null;
		Dialog.showScene(20);
	}

	private static void endBattle() {
		battleBoard = null;
		currentBattle = null;
		GameState.useAutoItem(true, false);
	}

	/** Drops the battle, the dungeon and the war, and the scene they were drawn in. */
	public static void clearScene() {
		battleBoard = null;
		currentBattle = null;
		monsterBattle = null;
		warSession = null;
		currentScene = null;
		previousScene = null;
	}

	/** Closes every dialog and forgets the input not yet read (at logout). */
	public static void clearView() {
		Dialog.closeAll();
		clearKeys();
		clearPointer();
	}

	/** A battle, a team dungeon or a nation war is on. */
	public static boolean isBusy() {
		return battleBoard != null || monsterBattle != null || warSession != null;
	}

	/** The war or the dungeon the player is in, null when none. */
	public static Object getSession() {
		return warSession != null ? warSession : monsterBattle;
	}

	/**
	 * Reads a role list (buildLoadRole's reply, or the list pushed after a role was created): a
	 * count, then each role as PlayerInfo.readPlayerInfo reads it.
	 */
	private static void readRoles(ByteReader reply) {
		if (reply == null) {
			return;
		}
		PlayerInfo[] read = new PlayerInfo[reply.readByte()];
		for (int i = 0; i < read.length; i++) {
			read[i] = PlayerInfo.readPlayerInfo(reply);
		}
		roles = read;
	}

	/** The role in slot i of the role select, null for an empty slot. */
	public static PlayerInfo playerAt(int i) {
		return i >= 0 && i < roles.length ? roles[i] : null;
	}

	public static StoneSlots getStoneSlots() {
		if (stoneSlots == null) {
			stoneSlots = new StoneSlots();
		}
		return stoneSlots;
	}

	/** Draws the current state into the back buffer and shows it at once. */
	public void repaintNow() {
		if (!running) {
			// after quit the MIDlet is gone: a repaint would wait for a display that no longer serves it
			return;
		}
		Graphics g = graphics = buffer.getGraphics();
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (battleBoard != null) {
			battleBoard.render(g);
		}
		else if (monsterBattle != null) {
			monsterBattle.paint(g);
		}
		else if (warSession != null) {
			warSession.paint(g);
		}
		else if (currentScene != null && currentScene == GameState.navGrid) {
			GameState.navGrid.paint(g);
		}
		Dialog.paintAll(g);
		if (GameState.guideBubble != null) {
			GameState.guideBubble.paint(g);
		}
		MessageBox.draw();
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
		keyRepeated(keyCode);
		heldKey = keyCode;
	}

	protected void keyRepeated(int keyCode) {
		synchronized (Game.class) {
			queuedKey = keyCode;
		}
	}

	protected void keyReleased(int keyCode) {
		if (heldKey == keyCode) {
			heldKey = 0;
		}
	}

	protected void pointerPressed(int x, int y) {
		synchronized (Game.class) {
			queuedTarget = Util.pack(x, y);
		}
	}

	/**
	 * A frame's start: the key and tap that came since the last one become its input, so the guide
	 * and the dialogs read the same key in one frame (one coming halfway through waits for the next).
	 */
	static synchronized void takeInput() {
		if (queuedKey != 0) {
			pressedKey = queuedKey;
			queuedKey = 0;
		}
		if (queuedTarget != -1) {
			targetPoint = queuedTarget;
			queuedTarget = -1;
		}
	}

	public static void clearKeys() {
		pressedKey = 0;
		heldKey = 0;
		queuedKey = 0;
	}

	public static void clearPointer() {
		targetPoint = -1;
		queuedTarget = -1;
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
