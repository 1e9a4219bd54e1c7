package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.awaitDialog;
import static unnamed.Harness.awaitWindow;
import static unnamed.Harness.press;
import static unnamed.Harness.tap;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.io.SocketConnection;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.hz.GameMIDlet;

/**
 * The jobs before and around the world, as a user does them against the stand-in: the title, log
 * in, the servers, the roles, the account, the saved settings, a gift code, exit, the guide and
 * the notices. Each test starts the MIDlet anew (in this JVM, so the statics the last one left
 * are cleared after it).
 */
public class AccountJobsTest {

	private static final int FIRE = -5, LEFT = -6, BACK = -7, DOWN = -2;

	@After
	public void stop() throws Exception {
		Harness.stop();
		GameState.loginAccount = GameState.loginPassword = GameState.accountName = GameState.accountPassword = "";
		GameState.soundEnabled = true;
		Network.session = "";
		Game.slotIndex = 0;
		GameState.notices.removeAllElements();
		set(Flags.class, "last", null);
		set(SaveManager.class, "flags", new Integer(0));
		try {
			RecordStore.deleteRecordStore("sjol");
		}
		catch (Exception e) {
		}
		Game.instance = null;
	}

	private static void set(Class owner, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	private static Widget widget(int id) {
		return Dialog.current().findWidget(id);
	}

	/** The text of a label or of a text box (widget 1 of a message or question by default). */
	private static String text(Widget w) throws Exception {
		if (w instanceof TextLabel) {
			return ((TextLabel) w).getText();
		}
		Field field = WrappedTextList.class.getDeclaredField("text");
		field.setAccessible(true);
		return (String) field.get(w);
	}

	private static String text() throws Exception {
		return text(widget(1));
	}

	/** The title's "log in" with test/123456 typed into its form: the servers. */
	private static void login() throws Exception {
		GameState.loginAccount = "test";
		GameState.loginPassword = "123456";
		tap(widget(Util.isEmpty(GameState.accountName) ? 1 : 3));
		press(LEFT);
		awaitDialog(214);
	}

	/** Chooses row i of the servers and enters it. */
	private static void enter(int row) throws Exception {
		tap(Dialog.current().findChild(21402).getChild(row));
		tap(widget(21407));
	}

	/** Fills the form on show with values and submits it. */
	private static void form(String[] values) throws Exception {
		awaitDialog(Camera.KIND);
		Camera form = (Camera) Dialog.current().handler;
		for (int i = 0; i < values.length; i++) {
			form.setValue(i, values[i]);
		}
		press(LEFT);
	}

	/** The message on show reads text; it is closed. */
	private static void message(String text) throws Exception {
		awaitDialog(7);
		assertEquals(text, text());
		press(FIRE);
	}

	/** Runs a code from a menu row, as the program's menus do (on the game thread). */
	private static void run(int code) throws Exception {
		Vector codes = new Vector();
		codes.addElement(new Integer(code));
		Dialog.create("", new String[] { "" }, codes, ActionHandler2.getInstance(), (byte) 25, null);
		press(FIRE);
	}

	private static void accountMenu(int row) throws Exception {
		run(11259);
		awaitDialog(16);
		tap(Dialog.current().findChild(2).getChild(row));
	}

	/**
	 * Chooses the main menu's row of code: Down until the menu's focus stands on it, the game thread
	 * settled after each key (a key taken before the menu's focus is set moves nothing), then fire.
	 */
	private static void mainMenuRow(int code) throws Exception {
		for (int i = 0; i < 40 && (Dialog.current().getFocusedWidget() == null || Dialog.current().getFocusedWidget().getCode() != code); i++) {
			press(DOWN);
			Harness.settle();
		}
		assertEquals(code, Dialog.current().getFocusedWidget().getCode());
		press(FIRE);
	}

	/** The main menu's notices (11233), the one titled title chosen and opened. */
	private static void openNotice(String title) throws Exception {
		Harness.await("the notice " + title, () -> !GameState.notices.isEmpty() && title.equals(((Notice) GameState.notices.elementAt(0)).title));
		awaitDialog(211);
		tap(widget(11200));
		awaitDialog(212);
		mainMenuRow(11233);
		awaitDialog(104);
		ChildLink list = Dialog.current().findChild(10401);
		assertEquals(title, text(list.getChild(0)));
		tap(list.getChild(0));
		tap(widget(10402));
	}

	/** The main menu's chat (kind 64): the system line whose mask has bit 32 opened, the row label of its menu chosen. */
	private static void systemLineMenu(String label) throws Exception {
		awaitDialog(211);
		tap(widget(11200));
		awaitDialog(212);
		mainMenuRow(11243);
		awaitDialog(64);
		ChildLink lines = Dialog.current().findChild(5);
		int line = 0;
		while (!Util.hasBit(32, ((ChatMessage) lines.getChild(line).getValue()).mask)) {
			line++;
		}
		tap(lines.getChild(line));
		awaitDialog(93);
		ChildLink rows = Dialog.current().findChild(9302);
		int row = 0;
		while (!label.equals(text(rows.getChild(row)))) {
			row++;
		}
		tap(rows.getChild(row));
	}

	private static void awaitName(String prefix) throws InterruptedException {
		Harness.await("the name " + prefix, () -> GameState.currentPlayer.getName().startsWith(prefix));
	}

	@Test
	public void titleTogglesSoundAndOpensSettingsAccountMenuAndAnnouncement() throws Exception {
		Harness.start();
		assertEquals("\u58f0\u97f3\uff1a\u5f00", text(widget(2)));
		tap(widget(2));
		assertFalse(GameState.soundEnabled);
		assertEquals("\u58f0\u97f3\uff1a\u5173", text(widget(2)));
		tap(widget(11218));
		awaitDialog(63);
		press(BACK);
		awaitDialog(215);
		tap(widget(11259));
		awaitDialog(16);
		assertEquals(5, Dialog.current().findChild(2).childCount());
		press(BACK);
		awaitDialog(215);
		tap(widget(11227));
		awaitDialog(14);
		assertEquals(Config.homeUrl, text());
		press(BACK);
		awaitDialog(215);
	}

	@Test
	public void loginThenQuickLoginToTheLastServerAndChooseServer() throws Exception {
		Harness.start();
		login();
		enter(0);
		awaitDialog(216);
		press(BACK);
		awaitDialog(217);
		tap(widget(5));
		awaitDialog(216);
		assertEquals(6, Game.activeWindow);
		press(BACK);
		awaitDialog(217);
		tap(widget(7));
		awaitDialog(214);

		// each server at its own port: after 白虎区 (its captcha answered) and a restart, quick
		// login goes to 白虎区, which asks its captcha again: the server list is shown for it
		enter(1);
		form(new String[] { "4711" });
		awaitDialog(214);
		tap(widget(21407));
		awaitDialog(216);
		press(BACK);
		awaitDialog(217);
		set(Flags.class, "last", null);
		SaveManager.load();
		assertEquals("\u767d\u864e\u533a", Flags.lastServer().name);
		tap(widget(5));
		awaitDialog(214);
		assertEquals("\u767d\u864e\u533a", Flags.lastServer().name);
		assertTrue(Flags.lastServer().verify);
		// its row is chosen and marked: 进入 asks the captcha and enters it
		ChildLink rows = Dialog.current().findChild(21402);
		assertEquals(1, rows.index);
		assertTrue(text(rows.getChild(1)).startsWith("\u221a"));
		tap(widget(21407));
		form(new String[] { "4711" });
		awaitDialog(214);
		tap(widget(21407));
		awaitDialog(216);
		assertEquals(((Flags) Flags.getList().servers.elementAt(1)).port, connectedPort());
	}

	/** The port of the game server the client is connected to. */
	private static int connectedPort() throws Exception {
		Field link = Network.class.getDeclaredField("connection");
		link.setAccessible(true);
		Field socket = NetworkHandler.class.getDeclaredField("connection");
		socket.setAccessible(true);
		return ((SocketConnection) socket.get(link.get(null))).getPort();
	}

	@Test
	public void registerANewAccountLogInWithItAndATakenNameIsRefused() throws Exception {
		Harness.start();
		tap(widget(11239));
		awaitDialog(213);
		tap(widget(11239));
		form(new String[] { "hero13", "pw13" });
		awaitDialog(214);
		assertEquals("hero13", GameState.accountName);

		// logged out to the title, the new account logs in
		press(BACK);
		awaitDialog(217);
		GameState.loginAccount = "hero13";
		GameState.loginPassword = "pw13";
		tap(widget(3));
		press(LEFT);
		awaitDialog(214);

		// a name already taken is refused
		press(BACK);
		awaitDialog(217);
		tap(widget(11239));
		awaitDialog(213);
		tap(widget(11239));
		form(new String[] { "test", "pw" });
		message("\u8be5\u8d26\u53f7\u5df2\u5b58\u5728\uff01");
		awaitDialog(213);
	}

	@Test
	public void serverUnderMaintenanceIsRefusedAndACaptchaIsAskedOnce() throws Exception {
		Harness.start();
		login();
		enter(2);
		message("\u670d\u52a1\u5668\u7ef4\u62a4\u4e2d\uff01");
		enter(1);
		form(new String[] { "4711" });
		awaitDialog(214);
		tap(widget(21407));
		awaitDialog(216);
	}

	@Test
	public void roleMarkedForDeletionCannotEnterUntilRestored() throws Exception {
		Harness.start();
		login();
		enter(0);
		awaitDialog(216);
		tap(widget(4));
		assertTrue(Game.playerAt(0).hasState(4));
		// a new login reads the role as marked for deletion (the stand-in sends the minutes left)
		press(BACK);
		awaitDialog(217);
		tap(widget(5));
		awaitDialog(216);
		PlayerInfo role = Game.playerAt(0);
		assertTrue(role.hasState(4));
		assertTrue(text(widget(2)).endsWith("\u5206\u949f\u540e\u5220\u9664"));
		assertEquals("\u6062\u590d\u89d2\u8272", text(widget(4)));
		tap(widget(3));
		message("\u8be5\u89d2\u8272\u5904\u4e8e\u4e34\u65f6\u5220\u9664\u72b6\u6001\uff0c\u9700\u8981\u5148\u6062\u590d\u5220\u9664!");
		tap(widget(4));
		assertFalse(role.hasState(4));
		tap(widget(3));
		awaitWindow(20);
		assertEquals(role.getId(), GameState.currentPlayer.getId());
	}

	/** Another client of the stand-in on its own connection: each request's reply is awaited (pushes skipped). */
	private static final class Client {

		private final Socket socket;
		private final DataInputStream in;
		private final DataOutputStream out;

		Client() throws Exception {
			socket = new Socket("127.0.0.1", Harness.server.getPort());
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
		}

		/** Sends a request (fields: String as UTF, Byte, Integer) and returns its reply's status. */
		int send(short opcode, Object[] fields) throws Exception {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream payload = new DataOutputStream(bytes);
			for (int i = 0; i < fields.length; i++) {
				if (fields[i] instanceof String) {
					payload.writeUTF((String) fields[i]);
				}
				else if (fields[i] instanceof Byte) {
					payload.writeByte(((Byte) fields[i]).intValue());
				}
				else {
					payload.writeInt(((Integer) fields[i]).intValue());
				}
			}
			out.writeInt(2 + bytes.size());
			out.writeShort(opcode);
			out.write(bytes.toByteArray());
			out.flush();
			while (true) {
				byte[] frame = new byte[in.readInt()];
				in.readFully(frame);
				if ((short) ((frame[0] & 0xFF) << 8 | frame[1] & 0xFF) == opcode) {
					return frame[2];
				}
			}
		}
	}

	@Test
	public void roleIsCreatedWithTheTabsChosenAndTheRoleEnteredIsPlayed() throws Exception {
		Harness.start();
		SaveManager.setFlags(true, 2);
		login();
		enter(0);
		awaitDialog(216);
		tap(Dialog.current().findChild(1).getChild(1));
		awaitDialog(18);
		PlayerInfo role = (PlayerInfo) Dialog.current().root.getValue();
		int job = (role.job + 1) % 3, face = (role.face + 1) % 3;
		tap(Dialog.current().findChild(3).getChild(job));
		tap(Dialog.current().findChild(5).getChild(face));
		assertEquals(job, role.job);
		assertEquals(face, role.face);
		assertEquals(job, Dialog.current().findChild(3).index);
		assertEquals(face, Dialog.current().findChild(5).index);
		tap(widget(6));
		form(new String[] { String.valueOf(job), "\u6155\u5bb9\u7d2b\u82f1" });
		awaitDialog(18);
		press(LEFT);
		awaitWindow(20);
		PlayerInfo made = Game.playerAt(1);
		assertEquals("\u6155\u5bb9\u7d2b\u82f1", made.getName());
		assertEquals(job, made.getFlagC());
		assertEquals(made.getId(), GameState.currentPlayer.getId());

		// the stand-in plays the role entered: a friend request by its name from another client reaches it
		Client other = new Client();
		assertEquals(0, other.send(Network.OP_REGISTER, new Object[] { "friend13", "pw", "" }));
		assertEquals(0, other.send(Network.OP_CREATE_ROLE, new Object[] { "\u5f20\u4e09", new Byte((byte) 0) }));
		assertEquals(0, other.send(Network.OP_FRIEND_BY_NAME, new Object[] { new Byte((byte) 0), "\u6155\u5bb9\u7d2b\u82f1" }));
		String sent = "\u5f20\u4e09\u52a0\u4f60\u4e3a\u597d\u53cb\u3002";
		Harness.await("the friend request reached the role entered", () -> {
			boolean reached = false;
			for (int n = 0; n < GameState.notices.size(); n++) {
				reached |= sent.equals(((Notice) GameState.notices.elementAt(n)).message);
			}
			return reached;
		});
		other.socket.close();
	}

	@Test
	public void guestRenamesRoleChangesAccountAndUsesTheAccountMenu() throws Exception {
		Harness.start();
		SaveManager.setFlags(true, 2);
		tap(widget(11262));
		awaitWindow(20);
		assertTrue(GameState.accountName, GameState.isGeneratedAccount(GameState.accountName));
		awaitName("\u6e38\u5ba2");

		// at level 5 the guest's notice asks to rename the role (11254), then to change the
		// generated account (11255); the stand-in rewards the rename
		GameState.currentPlayer.level = 5;
		openNotice("\u6e38\u5ba2(\u63a8\u8350)");
		awaitDialog(15);
		tap(Dialog.current().findChild(2).getChild(0));
		form(new String[] { "\u4fa0\u5ba2" });
		awaitDialog(7);
		assertTrue(text().startsWith("\u4fee\u6539\u89d2\u8272\u4fe1\u606f\u6210\u529f!"));
		press(FIRE);
		assertEquals("\u4fa0\u5ba2", GameState.currentPlayer.getName());
		openNotice("\u6e38\u5ba2(\u63a8\u8350)");
		awaitDialog(15);
		tap(Dialog.current().findChild(2).getChild(0));
		form(new String[] { "hero1", "pw1" });
		message("\u4fee\u6539\u8d26\u53f7\u4fe1\u606f\u6210\u529f!");
		assertEquals("hero1", GameState.accountName);

		// bind a phone; recover, reset the password (the stand-in makes it 123456), change it, unbind
		String sent = "\u60a8\u7684\u7533\u8bf7\u5df2\u63d0\u4ea4\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85\u7cfb\u7edf\u7684\u77ed\u4fe1\u901a\u77e5\u3002";
		systemLineMenu("\u7ed1\u5b9a\u624b\u673a");
		form(new String[] { "" });
		message("\u8bf7\u8f93\u516511\u4f4d\u7684\u624b\u673a\u53f7\u7801\uff01");
		press(BACK);
		awaitDialog(64);
		press(BACK);
		systemLineMenu("\u7ed1\u5b9a\u624b\u673a");
		form(new String[] { "13800000000" });
		awaitDialog(7);
		assertTrue(text().startsWith(sent));
		press(FIRE);
		accountMenu(2);
		form(new String[] { "13800000000" });
		message(sent);
		accountMenu(1);
		form(new String[] { "hero1", "13800000000" });
		message(sent);
		accountMenu(3);
		form(new String[] { "hero1", "123456", "pw2" });
		message("\u5bc6\u7801\u4fee\u6539\u6210\u529f\uff01");
		assertEquals("pw2", GameState.accountPassword);
		accountMenu(4);
		form(new String[] { "hero1", "pw2" });
		message(sent);
		accountMenu(2);
		form(new String[] { "13800000000" });
		message("\u8be5\u624b\u673a\u6ca1\u6709\u7ed1\u5b9a\u8d26\u53f7\uff01");
	}

	@Test
	public void accountPasswordAndLastServerAreSavedAndReadBack() throws Exception {
		Harness.start();
		login();
		enter(0);
		awaitDialog(216);

		press(BACK);
		awaitDialog(217);

		// what the next start reads first: record "sjol"
		GameState.loginAccount = GameState.loginPassword = "";
		set(Flags.class, "last", null);
		SaveManager.load();
		assertEquals("test", GameState.loginAccount);
		assertEquals("123456", GameState.loginPassword);
		tap(widget(5));
		awaitDialog(216);

		// with the sound off the password is not kept
		press(BACK);
		awaitDialog(217);
		tap(widget(2));
		login();
		GameState.soundEnabled = true;
		SaveManager.load();
		assertFalse(GameState.soundEnabled);
		assertEquals("", GameState.loginPassword);
	}

	/** The village chief of the first map runs code 10007 (a gift code) when the player reaches him. */
	private static void tapChief() throws InterruptedException {
		Item[] items = GameState.getMapObjects();
		for (int i = 0; i < items.length; i++) {
			if ("\u6751\u957f".equals(items[i].getName())) {
				tap(items[i].getPixelX() + 12 - GameState.cameraX, items[i].getPixelY() + 12 - GameState.cameraY);
			}
		}
		Harness.service();
	}

	@Test
	public void giftCodeRewardsOnceThenIsRefused() throws Exception {
		Harness.enterWorld();
		tapChief();
		form(new String[] { "VIP888" });
		message("\u64cd\u4f5c\u6210\u529f\uff0c\u8bf7\u5230\u90ae\u7bb1\u9886\u53d6\u5956\u52b1\uff01");
		tapChief();
		form(new String[] { "VIP888" });
		message("\u9886\u53d6\u7801\u65e0\u6548\u6216\u5df2\u9886\u53d6\uff01");
	}

	@Test
	public void exitAsksFirstThenEndsTheMidlet() throws Exception {
		Harness.start();
		tap(widget(11247));
		awaitDialog(14);
		press(BACK);
		awaitDialog(215);
		assertNotNull(MIDletBridge.getMIDletContext(GameMIDlet.instance));
		GameState.exitUrl = "http://127.0.0.1/";
		tap(widget(11247));
		awaitDialog(14);
		press(FIRE);
		assertNull(MIDletBridge.getMIDletContext(GameMIDlet.instance));
	}

	@Test
	public void guideGreetsANewPlayerAndWalksToTheChief() throws Exception {
		Harness.start();
		login();
		enter(0);
		awaitDialog(216);
		tap(widget(3));
		awaitWindow(20);
		awaitDialog(7);
		assertTrue(text().startsWith("\u6b22\u8fce\u6765\u5230\u4e16\u754cOL"));
		press(FIRE);
		assertTrue(text().indexOf("\u6751\u957f") > 0);
		int x = GameState.currentPlayer.getTileX(), y = GameState.currentPlayer.getTileY();
		press(FIRE);
		Harness.await("the guide's walk", () -> x != GameState.currentPlayer.getTileX() || y != GameState.currentPlayer.getTileY());
		assertFalse(GameState.isGuideActive());

		// once saved as finished (flag 2) it starts no more
		SaveManager.setFlags(true, 2);
		GameState.startGuide(1);
		assertFalse(GameState.isGuideActive());
	}

	@Test
	public void noticesAreCleanedListedAndAccepted() throws Exception {
		Harness.enterWorld();
		long now = System.currentTimeMillis();
		GameState.addNotice(Notice.create(7, 0, (byte) 0, now + 3600000L, "\u7ec4\u961f", "\u9080\u8bf7", "", ""));
		GameState.addNotice(Notice.create(8, 99999, (byte) 1, now + 3600000L, "\u597d\u53cb", "", "", ""));
		GameState.addNotice(Notice.create(9, 0, (byte) 0, now - 1, "\u8fc7\u671f", "", "", ""));
		Harness.await("the sender gone, the expired one dropped", () -> GameState.notices.size() <= 1);
		assertEquals("the sender gone, the expired one dropped", 1, GameState.notices.size());

		openNotice("\u7ec4\u961f");
		awaitDialog(14);
		assertEquals("\u9080\u8bf7", text());
		press(FIRE);
		awaitDialog(104);
		assertEquals(0, GameState.notices.size());
		assertEquals(0, Dialog.current().findChild(10401).childCount());
	}

	@Test
	public void nameDisplayChosenAtTheTitleIsTheWorlds() throws Exception {
		GameState.currentPlayer = null;
		Harness.start();
		SaveManager.setFlags(true, 2);
		tap(widget(11218));
		awaitDialog(63);
		tap(Dialog.current().findChild(6302).getChild(1));
		press(BACK);
		awaitDialog(215);
		login();
		enter(0);
		awaitDialog(216);
		tap(widget(3));
		awaitWindow(20);
		run(11218);
		awaitDialog(63);
		assertEquals("\u221a \u8be6\u7ec6", text(Dialog.current().findChild(6302).getChild(1)));
	}

	/** The world's main menu (the left soft key): the row of code chosen. */
	private static void menu(int code) throws Exception {
		press(LEFT);
		awaitDialog(212);
		mainMenuRow(code);
	}

	/** The ids of the quests 任务 lists, the world's bar on show again. */
	private static String quests() throws Exception {
		menu(11207);
		awaitDialog(37);
		ChildLink list = Dialog.current().findChild(1);
		String ids = "";
		for (int i = 0; i < list.childCount(); i++) {
			ids += ((PriceInfo) list.getChild(i).getValue()).id + " ";
		}
		Harness.home();
		return ids;
	}

	/** The hunter (9, 4) offers 猎户的委托 at once: taken. */
	private static void huntersQuest() throws Exception {
		Harness.npc(9, 4);
		awaitDialog(14);
		press(LEFT);
		message("\u4efb\u52a1\u5df2\u63a5\u53d7\uff01");
	}

	@Test
	public void logoutGoesToTheTitleAndTheNextRoleSeesOnlyItsOwnQuests() throws Exception {
		Harness.enterWorld();
		huntersQuest();
		assertEquals("4 ", quests());
		// another player's friend request: a notice to A
		Client other = new Client();
		other.send(Network.OP_REGISTER, new Object[] { "friend39", "pw", "" });
		other.send(Network.OP_CREATE_ROLE, new Object[] { "\u5f20\u4e09", new Byte((byte) 0) });
		other.send(Network.OP_FRIEND_BY_NAME, new Object[] { new Byte((byte) 0), GameState.currentPlayer.getName() });
		Harness.await("A's notice", () -> GameState.notices.size() == 1);
		other.socket.close();
		menu(11231);
		awaitDialog(217);
		login();
		enter(0);
		awaitDialog(216);
		tap(Dialog.current().findChild(1).getChild(1));
		awaitDialog(18);
		tap(widget(6));
		form(new String[] { "0", "\u674e\u56db" });
		awaitDialog(18);
		press(LEFT);
		awaitWindow(20);
		assertEquals("\u674e\u56db", GameState.currentPlayer.getName());
		// B's list: the hunter offers B his quest afresh; A's notice is not B's either
		assertEquals("", quests());
		assertEquals(0, GameState.notices.size());

		// role A entered again lists its own
		menu(11231);
		awaitDialog(217);
		login();
		enter(0);
		awaitDialog(216);
		tap(Dialog.current().findChild(1).getChild(0));
		tap(widget(3));
		awaitWindow(20);
		assertEquals("4 ", quests());
	}

	/** The stand-in started again (the last one stopped): logged in to, its first role entered. */
	private static void enterANewStandIn() throws Exception {
		Harness.server = new stubs.GameServer(0, -1).start();
		System.setProperty(Network.PORT_SETTING, String.valueOf(Harness.server.getPort()));
		login();
		enter(0);
		awaitDialog(216);
		tap(widget(3));
		awaitWindow(20);
	}

	@Test
	public void lostConnectionIsShownAndItsOkGoesToTheTitle() throws Exception {
		Harness.enterWorld();
		Harness.server.stop();
		message(GameStrings.getText(24));
		awaitDialog(217);

		// the stand-in again: a login enters a world that answers
		enterANewStandIn();
		huntersQuest();
	}

	/** The guide's greeting closed, then its hint at the chief: the player walks to him. */
	private static void toTheChief() throws Exception {
		awaitDialog(7);
		assertTrue(text().startsWith("\u6b22\u8fce\u6765\u5230\u4e16\u754cOL"));
		press(FIRE);
		int x = GameState.currentPlayer.getTileX(), y = GameState.currentPlayer.getTileY();
		press(FIRE);
		Harness.await("the walk to the chief", () -> (x != GameState.currentPlayer.getTileX() || y != GameState.currentPlayer.getTileY())
				&& !GameState.currentPlayer.isMoving() && (GameState.navGrid.cachedPath == null || GameState.navGrid.cachedPath.isEmpty()));
	}

	/**
	 * A connection lost in a step of the guide (the talk menu's), then in its first battle: the title takes taps (no
	 * bubble), and each next login's guide begins again, its talk menu's step the first after the chief.
	 */
	@Test
	public void lostConnectionInTheGuideLeavesTheTitleFree() throws Exception {
		Harness.start();
		login();
		enter(0);
		awaitDialog(216);
		tap(widget(3));
		awaitWindow(20);
		toTheChief();
		Harness.tapTile(4, 4);
		awaitDialog(46);
		Harness.await("the guide's step at the talk menu", () -> GameState.isGuideActive());
		Harness.server.stop();
		message(GameStrings.getText(24));
		awaitDialog(217);
		assertFalse(GameState.isGuideActive());
		tap(widget(11218));
		awaitDialog(63);
		press(BACK);
		awaitDialog(217);

		enterANewStandIn();
		toTheChief();
		Harness.tapTile(2, 2);
		Harness.await("the guide's first battle", () -> Game.battleBoard != null);
		Harness.server.stop();
		message(GameStrings.getText(24));
		awaitDialog(217);

		enterANewStandIn();
		toTheChief();
		assertFalse(GameState.isGuideActive());
		Harness.tapTile(4, 4);
		awaitDialog(46);
		Harness.await("the guide's step at the talk menu", () -> GameState.isGuideActive());
	}
}
