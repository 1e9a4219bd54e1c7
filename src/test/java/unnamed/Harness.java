package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

import stubs.GameServer;

/**
 * Drives the MIDlet, started in MicroEmulator's headless device against the stand-in server
 * (stubs/) on a free port, the way a user does: keys and taps reach Game, and the game thread
 * does the rest.
 */
final class Harness {

	static GameServer server;

	/** The game thread of the MIDlet started last. */
	private static Thread game;

	/** Game threads of stopped MIDlets that have not ended (one can hang in a repaint of the old display). */
	private static final Set<Thread> stopped = new HashSet<Thread>();

	private Harness() {
	}

	/** MicroEmulator's headless device, without a MIDlet, so that fonts and images can be made. */
	static void device() throws Exception {
		if (DeviceFactory.getDevice() == null) {
			Headless headless = new Headless();
			Field emulator = Headless.class.getDeclaredField("emulator");
			emulator.setAccessible(true);
			((Common) emulator.get(headless)).initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory" })),
					new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
					J2SEDevice.class);
		}
	}

	/** The stand-in and the MIDlet started: the title screen is on show. */
	static void start() throws Exception {
		server = new GameServer(0, -1).start();
		launch();
		awaitDialog(215);
	}

	/** The MIDlet started against the stand-in. */
	private static void launch() throws Exception {
		System.setProperty(Network.PORT_SETTING, String.valueOf(server.getPort()));
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "com.hz.GameMIDlet" });
	}

	/** The game thread of the MIDlet on show, found by its Game.run frame; false when none runs. */
	private static boolean alive() {
		if (game == null || !game.isAlive()) {
			game = null;
			for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
				for (StackTraceElement frame : thread.getValue()) {
					if (frame.getClassName().equals(Game.class.getName()) && frame.getMethodName().equals("run") && !stopped.contains(thread.getKey())) {
						game = thread.getKey();
					}
				}
			}
		}
		return game != null;
	}

	/** Logged in as test/123456 on the first server, the first role entered: the world is on show. */
	static void enterWorld() throws Exception {
		start();
		GameState.loginAccount = "test";
		GameState.loginPassword = "123456";
		press(-5);
		awaitDialog(Camera.KIND);
		press(-6);
		awaitDialog(214);
		press(-5);
		tap(Dialog.current().findWidget(21407));
		awaitDialog(216);
		// the guide counts as finished (saved flag 2): its greeting does not cover the world
		SaveManager.setFlags(true, 2);
		tap(Dialog.current().findWidget(3));
		awaitWindow(20);
	}

	/**
	 * A new login: the MIDlet ended and started again on the same stand-in, whose world keeps the
	 * role as it was; the title of the account saved logs in to the last server (快速登录), the
	 * first role entered.
	 */
	static void enterAgain() throws Exception {
		quit();
		launch();
		awaitDialog(217);
		tap(Dialog.current().findWidget(5));
		awaitDialog(216);
		tap(Dialog.current().findWidget(3));
		awaitWindow(20);
	}

	static void stop() {
		quit();
		if (server != null) {
			server.stop();
		}
	}

	/** The MIDlet ended, as a phone's user closes the game; the stand-in runs on. */
	static void quit() {
		Game.quit(null);
		// a modal dialog keeps the game thread in its own loop: closed, the thread ends, and the
		// next MIDlet started in this JVM has the game's statics to itself
		for (int i = 0; i < 100 && alive(); i++) {
			Dialog.closeAll();
			Util.sleep(100);
		}
		if (game != null) {
			stopped.add(game);
			game = null;
		}
		Game.clearKeys();
		Game.clearPointer();
		// the statics a phone drops with the MIDlet: no guide step runs on the next one's title
		try {
			Method resetGuide = GameState.class.getDeclaredMethod("resetGuide");
			resetGuide.setAccessible(true);
			resetGuide.invoke(null);
			Field guideNext = GameState.class.getDeclaredField("guideNext");
			guideNext.setAccessible(true);
			guideNext.setInt(null, 0);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		Game.activeWindow = 0;
		Game.instance = null;
		// the quests listed go with the MIDlet too: a new login lists them from what it reads
		Tasks.clear();
		// the connection and a request a hung game thread left waiting go with the MIDlet too: the
		// next login connects to the next stand-in instead of finding a send still busy
		Network.clearState();
	}

	/** A state the test waits for, polled until it holds. */
	interface Condition {
		boolean holds();
	}

	/** Waits until c holds (20 s at the most, for a loaded machine), then until the game thread rests. */
	static void await(String what, Condition c) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!c.holds() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		if (!c.holds()) {
			Dialog top = Dialog.current();
			Widget message = top == null ? null : top.findWidget(1);
			fail(what + " (on show: " + (top == null ? "no dialog" : "dialog " + top.kind()) + (message instanceof WrappedTextList ? " " + ((WrappedTextList) message).getText() : "")
					+ ", scene " + Game.activeWindow + ", "
					+ Network.statusText + (Network.isConnected() ? ", connected" : ", offline")
					+ (Network.pendingRequest != null && Network.pendingRequest.busy ? ", waiting for " + Network.pendingRequest.opcode : "") + ")");
		}
		settle();
	}

	/**
	 * Waits until the game thread rests between two frames (asleep in Game.run or in a modal
	 * dialog's loop) with no reply still due, then for two more whole frames: the input it took,
	 * the codes that input posted and what the server sent back have all been taken in.
	 */
	static void settle() throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (alive() && !(resting() && Network.pending.isEmpty()) && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		for (int frame = 0; frame < 2 && alive(); frame++) {
			long before = sleeps();
			while (alive() && !(resting() && sleeps() > before) && System.currentTimeMillis() < end) {
				Thread.sleep(5);
			}
		}
	}

	/**
	 * How many times the game thread has fallen asleep or waited: resting again with a higher count,
	 * it woke and ran a frame (its processor time grows on the way into a sleep too).
	 */
	private static long sleeps() {
		ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(game.getId());
		return info == null ? Long.MAX_VALUE : info.getWaitedCount();
	}

	private static boolean resting() {
		StackTraceElement[] frames = game.getStackTrace();
		int i = 0;
		while (i < frames.length && (frames[i].getClassName().startsWith("java.") || frames[i].getClassName().startsWith("jdk.")
				|| frames[i].getClassName().equals(Util.class.getName()) && frames[i].getMethodName().equals("sleep"))) {
			i++;
		}
		return i > 0 && i < frames.length && frames[i - 1].getMethodName().equals("sleep") && game.getState() == Thread.State.TIMED_WAITING
				&& (frames[i].getClassName().equals(Game.class.getName()) && frames[i].getMethodName().equals("run")
						|| frames[i].getClassName().equals(Dialog.class.getName()) && frames[i].getMethodName().equals("waitFor"));
	}

	static void awaitDialog(final int kind) throws InterruptedException {
		await("dialog " + kind, new Condition() {
			public boolean holds() {
				return Dialog.current() != null && Dialog.current().kind() == kind;
			}
		});
	}

	/** Waits until the dialog is closed. */
	static void awaitClosed(final Dialog dialog) throws InterruptedException {
		await("dialog " + dialog.kind() + " closed", new Condition() {
			public boolean holds() {
				return !dialog.isShown();
			}
		});
	}

	static void awaitWindow(final int scene) throws InterruptedException {
		await("scene " + scene, new Condition() {
			public boolean holds() {
				return Game.activeWindow == scene;
			}
		});
	}

	/** Back to the world's menu bar (kind 211): the dialogs over it closed with the back key. */
	static void home() throws InterruptedException {
		settle();
		while (Dialog.current() != null && Dialog.current().kind() != 211) {
			press(-7);
		}
	}

	/** A key, taken by the game thread and handled. */
	static void press(final int key) throws InterruptedException {
		Game.instance.keyPressed(key);
		await("key " + key + " taken", new Condition() {
			public boolean holds() {
				return Game.queuedKey != key && Game.pressedKey != key;
			}
		});
	}

	static void tap(Widget widget) throws InterruptedException {
		assertNotNull(widget);
		tap(widget.getX() + 2, widget.getY() + 2);
	}

	/** A tap on the screen, taken by the game thread. */
	static void tap(int x, int y) throws InterruptedException {
		Game.instance.pointerPressed(x, y);
		await("tap taken", new Condition() {
			public boolean holds() {
				return Game.queuedTarget == -1 && Game.targetPoint == -1;
			}
		});
	}

	/** Taps the middle of a tile of the map on show. */
	static void tapTile(int x, int y) throws InterruptedException {
		tap(x * 24 + 12 - GameState.cameraX, y * 24 + 12 - GameState.cameraY);
	}

	/** Walks next to the NPC at x, y of the map on show and taps it. */
	static void npc(int x, int y) throws InterruptedException {
		Comment me = GameState.currentPlayer;
		GameState.jumpToMap(GameState.navGrid.getMapId(), x, y + 1);
		for (int i = 0; i < 200 && (me.isMoving() || me.getTileX() != x || me.getTileY() != y + 1); i++) {
			Thread.sleep(50);
		}
		tapTile(x, y);
		service();
	}

	/**
	 * Once the tapped NPC has opened a dialog: where it is its talk menu (kind 46), its service
	 * (the row of code 1 whose value is {Short code}) is chosen.
	 */
	static void service() throws InterruptedException {
		for (int i = 0; i < 400 && !Dialog.isOpen(); i++) {
			Thread.sleep(50);
		}
		if (Dialog.current() == null || Dialog.current().kind() != 46) {
			return;
		}
		settle();
		ChildLink list = Dialog.current().findChild(6);
		for (int i = 0; i < list.childCount(); i++) {
			Object value = list.getChild(i).getValue();
			if (value instanceof Object[] && ((Object[]) value)[0] instanceof Short) {
				tap(list.getChild(i));
				return;
			}
		}
	}

	/** A second client on a socket of its own, on the stand-in's wire: request frames out, replies and pushes in. */
	static final class Rival {
		final Socket socket = new Socket("127.0.0.1", Harness.server.getPort());
		final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		final DataInputStream in = new DataInputStream(socket.getInputStream());

		Rival() throws IOException {
			socket.setSoTimeout(20000);
		}

		/** Sends a request (its payload written by body) and reads up to its reply: the reply's status. */
		int send(int opcode, Body body) throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			body.write(new DataOutputStream(bytes));
			out.writeInt(2 + bytes.size());
			out.writeShort(opcode);
			out.write(bytes.toByteArray());
			out.flush();
			return until(opcode);
		}

		/** Reads frames up to one of opcode: its status. */
		int until(int opcode) throws IOException {
			while (true) {
				int length = in.readInt(), op = in.readShort(), status = in.readByte();
				in.readFully(new byte[length - 3]);
				if (op == opcode) {
					return status;
				}
			}
		}
	}

	interface Body {
		void write(DataOutputStream d) throws IOException;
	}
}
