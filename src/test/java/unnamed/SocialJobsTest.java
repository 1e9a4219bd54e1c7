package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.awaitDialog;
import static unnamed.Harness.awaitWindow;
import static unnamed.Harness.npc;
import static unnamed.Harness.press;
import static unnamed.Harness.tap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.GameServer;
import unnamed.Harness.Rival;

/**
 * The social jobs as a user does them from the world's main menu, the friends list and the NPCs:
 * mail, chat, friends, team, marriage, news, help, photos, pets and hirelings. One world is entered
 * for them all (the guide skipped); each starts from the world's menu bar.
 */
public class SocialJobsTest {

	private static final int FIRE = -5, LEFT = -6, BACK = -7, DOWN = -2;
	private static boolean photos;

	@BeforeClass
	public static void world() throws Exception {
		// Photo's HTTP side goes to port 28080 of the server: the stand-in answers there when it is free
		// (another run on the machine may hold it, even between a look and the bind)
		try {
			Harness.server = new GameServer(0, GameServer.PHOTO_PORT).start();
			photos = true;
		} catch (java.net.BindException e) {
			Harness.server = new GameServer(0, -1).start();
		}
		System.setProperty(Network.PORT_SETTING, String.valueOf(Harness.server.getPort()));
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "com.hz.GameMIDlet" });
		awaitDialog(215);
		SaveManager.setFlags(true, 2);
		GameState.loginAccount = "test";
		GameState.loginPassword = "123456";
		press(FIRE);
		press(LEFT);
		awaitDialog(214);
		press(FIRE);
		tap(Dialog.current().findWidget(21407));
		awaitDialog(216);
		tap(Dialog.current().findWidget(3));
		awaitWindow(20);
	}

	@AfterClass
	public static void stop() {
		Harness.stop();
	}

	/** Back to the world's menu bar. */
	@Before
	public void home() throws Exception {
		Harness.home();
	}

	private static String text(Widget w) {
		return w instanceof TextLabel ? ((TextLabel) w).getText() : "";
	}

	/** Selects the row of list id whose text is label (else starts with it), as the arrow keys do, and taps it. */
	private static void choose(int id, String label) throws Exception {
		ChildLink rows = Dialog.current().findChild(id);
		for (int pass = 0; pass < 2; pass++) {
			for (int i = 0; i < rows.childCount(); i++) {
				String t = text(rows.getChild(i));
				if (pass == 0 ? t.equals(label) : t.startsWith(label)) {
					rows.select(i);
					Harness.settle();
					tap(rows.getChild(i));
					return;
				}
			}
		}
		String all = "";
		for (int i = 0; i < rows.childCount(); i++) {
			all += text(rows.getChild(i)) + ",";
		}
		throw new AssertionError("no " + label + " in " + all);
	}

	private static void menu(String label) throws Exception {
		press(LEFT);
		awaitDialog(212);
		choose(21201, label);
	}

	private static void button(int id) throws Exception {
		Widget button = Dialog.current().findWidget(id);
		boolean outside = button != null && button.getY() + button.getHeight() > Game.screenHeight - Dialog.SOFT_BAR;
		for (Widget w = button; w != null; w = w.getParent()) {
			outside |= w.isOutside();
		}
		if (outside) {
			// below what the small screen shows: the arrow keys reach it
			for (int i = 0; i < 40 && Dialog.current().getFocusedWidget() != button; i++) {
				press(DOWN);
			}
			press(FIRE);
			return;
		}
		tap(button);
	}

	/** Fills the input form on show (null keeps a field) and submits it. */
	private static void form(String... values) throws Exception {
		awaitDialog(Camera.KIND);
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null) {
				((Camera) Dialog.current().handler).setValue(i, values[i]);
			}
		}
		press(LEFT);
	}

	/** The friend 韩菱纱's menu from the friends list, and its action label. */
	private static void friend(String action) throws Exception {
		menu("\u597d\u53cb");
		awaitDialog(60);
		choose(6001, "\u97e9\u83f1\u7eb1");
		awaitDialog(93);
		choose(9302, action);
	}

	/** Waits until the game shows what the test waits for. */
	private static void await(Harness.Condition shown) throws InterruptedException {
		Harness.await("what the step shows", shown);
	}

	/** The text of the text box id of the dialog on show. */
	private static String boxText(int id) throws Exception {
		Field box = WrappedTextList.class.getDeclaredField("text");
		box.setAccessible(true);
		return (String) box.get(Dialog.current().findWidget(id));
	}

	/** How many of the item named name the player's bag holds. */
	private static int inBag(String name) {
		SkillList bag = GameState.currentPlayer.skills;
		int n = 0;
		for (int slot = SkillList.BAG_START; slot <= bag.lastIndex; slot++) {
			Equipment item = bag.getItem(slot);
			n += item != null && item.name.equals(name) ? item.count : 0;
		}
		return n;
	}

	/** Attaches one of the bag item named name to the mail being written (添加附件, then 放入附件). */
	private static void attach(String name) throws Exception {
		button(4);
		awaitDialog(96);
		choose(34, name);
		button(11150);
		if (Dialog.current().kind() == Camera.KIND) {
			form("1");
		}
		awaitDialog(43);
	}

	@Test
	public void mailSendInboxReadTake() throws Exception {
		int copper = GameState.currentPlayer.getStat(13), potions = inBag("\u91d1\u521b\u836f");
		menu("\u90ae\u4ef6");
		awaitDialog(42);
		choose(4201, "\u5199\u4fe1");
		awaitDialog(43);
		button(5);
		form("\u4e91\u5929\u6cb3");
		button(9);
		form("hello");
		button(7);
		form("0", "100");
		// two attachments: one potion of the stack, and the ruby
		attach("\u91d1\u521b\u836f");
		attach("\u7ea2\u5b9d\u77f3");
		assertEquals(2, countOf(Dialog.current().getDispatcher().getMailBox().attachments));
		button(10);
		awaitDialog(14);
		press(LEFT);
		awaitDialog(7);
		assertEquals(0, inBag("\u7ea2\u5b9d\u77f3"));
		assertEquals(copper - 100, GameState.currentPlayer.getStat(13));
		// the box, still open, was read again: the mail is among the sent ones
		while (Dialog.current().kind() != 42) {
			press(BACK);
		}
		choose(4201, "\u5df2\u53d1\u90ae\u4ef6");
		awaitDialog(44);
		assertEquals("\u4e91\u5929\u6cb3", Dialog.current().getDispatcher().getItems().size() == 1
				? ((MailMessage) Dialog.current().getDispatcher().getItems().elementAt(0)).getPlayerName() : "");
		press(BACK);
		// the inbox by category: the player mail counts one unread
		awaitDialog(42);
		assertEquals("\u73a9\u5bb6\u90ae\u4ef6(1)", text(Dialog.current().findWidget(11273)));
		choose(4201, "\u73a9\u5bb6\u90ae\u4ef6");
		awaitDialog(44);
		button(10);
		awaitDialog(55);
		assertEquals("hello", Dialog.current().getDispatcher().getMailBox().getContent());
		assertEquals(2, countOf(Dialog.current().getDispatcher().getMailBox().attachments));
		// each attachment is a row, the first one focused: chosen, a row shows its item named as the bag does
		ContainerView attached = (ContainerView) Dialog.current().findWidget(5520);
		Equipment[] items = Dialog.current().getDispatcher().getMailBox().attachments;
		assertEquals(2, attached.childCount());
		assertEquals("\u91d1\u521b\u836f", text(Dialog.current().getFocusedWidget()));
		press(DOWN);
		press(FIRE);
		awaitDialog(7);
		assertFalse(Dialog.current().title.isVisible());
		assertTrue(boxText(1).startsWith(items[1].displayName(true) + "\n"));
		press(BACK);
		awaitDialog(55);
		tap(((ChildLink) attached.getChild(0)).getChild(0));
		awaitDialog(7);
		assertTrue(boxText(1).startsWith(items[0].displayName(true) + "\n"));
		press(BACK);
		awaitDialog(55);
		// taken: the items and the money are in the bag at once, and the list is read again
		button(5502);
		awaitDialog(7);
		assertEquals(1, inBag("\u7ea2\u5b9d\u77f3"));
		assertEquals(potions, inBag("\u91d1\u521b\u836f"));
		assertEquals(copper, GameState.currentPlayer.getStat(13));
		press(BACK);
		// the read offers the attachments taken no more: no row, no 提取附件, the focus on 私聊
		Harness.await("the read without its attachments", () -> attached.childCount() == 0 && !Dialog.current().findWidget(5502).isVisible());
		assertEquals("\u79c1\u804a", text(Dialog.current().getFocusedWidget()));
		press(BACK);
		awaitDialog(44);
		assertEquals(0, Dialog.current().findChild(2).childCount());
		press(BACK);
		awaitDialog(42);
		assertEquals("\u73a9\u5bb6\u90ae\u4ef6", text(Dialog.current().findWidget(11273)));
	}

	private static int countOf(Object[] items) {
		int n = 0;
		for (int i = 0; items != null && i < items.length; i++) {
			n += items[i] != null ? 1 : 0;
		}
		return n;
	}

	/** 提取本页 in an empty category takes nothing and throws nothing. */
	@Test
	public void mailTakePageOfEmptyCategory() throws Exception {
		menu("\u90ae\u4ef6");
		awaitDialog(42);
		choose(4201, "\u4efb\u52a1\u5956\u52b1");
		awaitDialog(44);
		assertEquals(0, Dialog.current().findChild(2).childCount());
		java.io.PrintStream err = System.err;
		java.io.ByteArrayOutputStream seen = new java.io.ByteArrayOutputStream();
		System.setErr(new java.io.PrintStream(seen, true));
		try {
			button(15);
			press(BACK);
			awaitDialog(42);
		} finally {
			System.setErr(err);
		}
		assertEquals("", seen.toString());
	}

	@Test
	public void chatChannelsAndItemLink() throws Exception {
		menu("\u804a\u5929");
		awaitDialog(64);
		assertEquals("\u7efc\u5408", text(Dialog.current().findChild(240).getChild(0)));
		// 发言 by the keys: with many lines on show, a tap at its place was taken by its button line (id 0)
		Dialog.current().setFocus(Dialog.current().findWidget(4));
		press(FIRE);
		form("hi [\u91d1\u521b\u836f]");
		Harness.await("the line back", () -> Dialog.current().findChild(5).childCount() > 0
				&& text(Dialog.current().findChild(5).getChild(0)).endsWith("hi [\u91d1\u521b\u836f]"));
		// the line came back on the world channel, its item with it; the line's menu shows the item
		ChildLink lines = Dialog.current().findChild(5);
		assertTrue(text(lines.getChild(0)).endsWith("hi [\u91d1\u521b\u836f]"));
		ChatMessage line = (ChatMessage) lines.getChild(0).getValue();
		assertEquals(1, line.channel);
		assertTrue(line.hasItems());
		tap(lines.getChild(0));
		awaitDialog(93);
		choose(9302, "\u67e5\u770b\u7269\u54c1");
		awaitDialog(15);
		assertEquals("\u91d1\u521b\u836f", text(Dialog.current().findChild(2).getChild(0)));
	}

	/** The row of list 5 of the chat whose line is on channel. */
	private static Widget lineOn(int channel) {
		ChildLink lines = Dialog.findDialog(64).findChild(5);
		for (int i = 0; i < lines.childCount(); i++) {
			if (((ChatMessage) lines.getChild(i).getValue()).channel == channel) {
				return lines.getChild(i);
			}
		}
		return null;
	}

	@Test
	public void chatTeamChannelSameChannelAndSettings() throws Exception {
		friend("\u9080\u8bf7\u7ec4\u961f");
		await(() -> GameState.currentPlayer.getTeamId() != 0);
		home();
		// in a team: the 队伍 tab is there, with the team's line
		menu("\u804a\u5929");
		awaitDialog(64);
		await(() -> lineOn(4) != null);
		ChildLink tabs = Dialog.current().findChild(240);
		boolean team = false;
		for (int i = 0; i < tabs.childCount(); i++) {
			team |= text(tabs.getChild(i)).equals("\u961f\u4f0d");
		}
		assertTrue(team);
		// 同频道聊天 from the team line's menu speaks on the team channel
		tap(lineOn(4));
		awaitDialog(93);
		choose(9302, "\u540c\u9891\u9053\u804a\u5929");
		form("hi team");
		await(() -> lineOn(4) != null && ((ChatMessage) lineOn(4).getValue()).getText().equals("hi team"));
		assertEquals(GameState.getPlayerId(), ((ChatMessage) lineOn(4).getValue()).getSenderId());
		// 频道设置 from a line's menu: the channels heard
		while (Dialog.current().kind() != 64) {
			press(BACK);
		}
		tap(lineOn(4));
		awaitDialog(93);
		choose(9302, "\u9891\u9053\u8bbe\u7f6e");
		awaitDialog(66);
		home();
		menu("\u961f\u4f0d");
		awaitDialog(73);
		button(7301);
		awaitDialog(7);
	}

	@Test
	public void whisperedFriendIsARecentContact() throws Exception {
		friend("\u79c1\u804a");
		form("hello");
		// she answers: the whisper comes back on channel 5
		await(() -> ChatMessage.listForChannel(5).size() >= 2);
		home();
		menu("\u597d\u53cb");
		awaitDialog(60);
		choose(240, "\u4e34\u65f6");
		await(() -> Dialog.current().findChild(6001).childCount() > 0);
		assertEquals(1, Dialog.current().findChild(6001).childCount());
		assertEquals("\u97e9\u83f1\u7eb1", text(Dialog.current().findChild(6001).getChild(0)));
	}

	@Test
	public void friendsDeleteAddAndDetail() throws Exception {
		friend("\u5220\u9664\u597d\u53cb");
		awaitDialog(7);
		press(BACK);
		press(BACK);
		awaitDialog(60);
		Dialog contacts = Dialog.current();
		assertEquals(0, contacts.findChild(6001).childCount());
		// added again by name: the list shows her, and her details can be seen
		button(6005);
		form("1", "\u97e9\u83f1\u7eb1");
		awaitDialog(7);
		press(BACK);
		Harness.await("her row", () -> contacts.findChild(6001).childCount() > 0);
		assertEquals("\u97e9\u83f1\u7eb1", text(contacts.findChild(6001).getChild(0)));
		button(6003);
		awaitDialog(84);
		assertTrue(text(Dialog.current().findChild(8403).getChild(0)).startsWith("\u97e9\u83f1\u7eb1"));
	}

	@Test
	public void apprenticeOfAFriend() throws Exception {
		friend("\u62dc\u5e08");
		awaitDialog(7);
		home();
		// the 师徒 tab: she is the master (relation 2), not an apprentice
		menu("\u597d\u53cb");
		awaitDialog(60);
		choose(240, "\u5e08\u5f92");
		await(() -> Dialog.current().findChild(6001).childCount() > 0);
		ChildLink rows = Dialog.current().findChild(6001);
		assertEquals("\u97e9\u83f1\u7eb1", text(rows.getChild(0)));
		assertEquals(2, ((PlayerInfo) rows.getChild(0).getValue()).relation);
	}

	@Test
	public void playerSearchFromTheContacts() throws Exception {
		menu("\u597d\u53cb");
		awaitDialog(60);
		button(6006);
		awaitDialog(82);
		ChildLink rows = Dialog.current().findChild(8201);
		int her = -1;
		for (int i = 0; i < rows.childCount(); i++) {
			her = text(rows.getChild(i)).startsWith("\u97e9\u83f1\u7eb1") ? i : her;
		}
		assertTrue(her >= 0);
		// the chosen one's details
		rows.select(her);
		button(8202);
		await(() -> {
			try {
				return boxText(8203).startsWith("\u97e9\u83f1\u7eb1");
			} catch (Exception e) {
				return false;
			}
		});
		// the other search type, page by page: one page, the next wraps to it
		button(8205);
		assertEquals(2, Dialog.current().getDispatcher().state);
		assertEquals(1, Dialog.current().getDispatcher().getY());
		button(908);
		assertEquals(0, Dialog.current().getDispatcher().getX());
		assertEquals(rows.childCount(), Dialog.current().findChild(8201).childCount());
	}

	@Test
	public void teamInvitePromoteLeaveKickDisband() throws Exception {
		friend("\u9080\u8bf7\u7ec4\u961f");
		Comment me = GameState.currentPlayer;
		Harness.await("the leader of a team", () -> me.isLeader());
		home();
		menu("\u961f\u4f0d");
		awaitDialog(73);
		ChildLink members = Dialog.current().findChild(7302);
		assertEquals(2, members.childCount());
		members.select(1);
		button(11015);
		Harness.await("a follower", () -> me.isFollower());
		button(7301);
		awaitDialog(7);
		assertEquals(0, me.getTeamId());
		home();
		friend("\u9080\u8bf7\u7ec4\u961f");
		Harness.await("the leader again", () -> me.isLeader());
		home();
		menu("\u961f\u4f0d");
		awaitDialog(73);
		Dialog.current().findChild(7302).select(1);
		button(11014);
		awaitDialog(7);
		assertEquals(0, me.getTeamId());
	}

	@Test
	public void duelAskedByAnotherClientAndAccepted() throws Exception {
		// the other client: an account and a role of its own, on the map of the player
		Rival rival = rivalOnMyMap();
		// it asks the player for a duel: the notice reaches the player, who accepts it
		assertEquals(0, rival.send(Network.OP_FIGHT, d -> d.writeInt(GameState.getPlayerId())));
		acceptNotice("\u51b3\u6597");
		// both fight
		await(() -> Game.battleBoard != null);
		assertEquals(0, rival.until(Network.OP_PUSH_BATTLE));
		// fought out with the fire key (the 5 key), turn by turn
		for (int i = 0; i < 300 && Game.battleBoard != null; i++) {
			Game.instance.keyPressed(53);
			await(() -> Game.queuedKey != 53 && Game.pressedKey != 53 || Game.battleBoard == null);
			Game.instance.keyReleased(53);
		}
		Game.clearKeys();
		assertNull(Game.battleBoard);
	}

	/** The second player of the duel, chat and friend tests (one role: the players' search lists every role), kept for the class. */
	private static Rival second;

	/** The second player on a socket of its own (an account and a role, 慕容紫英, of its own), standing on the player's map. */
	private static Rival rivalOnMyMap() throws Exception {
		if (second == null) {
			second = new Rival();
			assertEquals(0, second.send(Network.OP_REGISTER, d -> { d.writeUTF("rival"); d.writeUTF("654321"); d.writeUTF(""); }));
			assertEquals(0, second.send(Network.OP_CREATE_ROLE, d -> { d.writeUTF("\u6155\u5bb9\u7d2b\u82f1"); d.writeByte(1); }));
			assertEquals(0, second.send(Network.OP_ENTER_SERVER, d -> { d.writeInt(1); d.writeInt(0); }));
		}
		int map = GameState.navGrid.getMapId();
		assertEquals(0, second.send(Network.OP_JUMP, d -> { d.writeInt(map); d.writeByte(7); d.writeByte(6); d.writeInt(0); }));
		return second;
	}

	/** The other client speaks text on channel (1 world, 2 area). */
	private static void say(Rival rival, int channel, String text) throws IOException {
		assertEquals(0, rival.send(Network.OP_CHAT_SEND, d -> { d.writeByte(channel); d.writeUTF(""); d.writeUTF(text); }));
	}

	/** Whether a chat line with text has reached the player. */
	private static boolean heard(String text) {
		for (int i = 0; i < ChatMessage.allMessages.size(); i++) {
			if (((ChatMessage) ChatMessage.allMessages.elementAt(i)).getText().equals(text)) {
				return true;
			}
		}
		return false;
	}

	/** 频道设置 from the chat (its 频道 button): the channel whose row names label is switched, and the settings closed. */
	private static void switchChannel(String label) throws Exception {
		Harness.home();
		menu("\u804a\u5929");
		awaitDialog(64);
		button(3);
		awaitDialog(66);
		ChildLink rows = Dialog.current().findChild(1);
		for (int i = 0; i < rows.childCount(); i++) {
			if (text(rows.getChild(i)).indexOf(label) >= 0) {
				rows.select(i);
			}
		}
		button(4);
		press(BACK);
		await(() -> Dialog.findDialog(66) == null);
	}

	@Test
	public void chatChannelSwitchedOffIsNotSent() throws Exception {
		Rival rival = rivalOnMyMap();
		switchChannel("\u4e16\u754c");
		try {
			// the game closed and started again: the saved account's title, its last server's roles, the role entered
			Harness.enterAgain();
			// it plays with the channels saved, as the stand-in does
			assertTrue(GameState.currentPlayer.hasOption(8));
			// the world line goes out before the area line: once the area line is in, the world line would be too
			say(rival, 1, "world off");
			say(rival, 2, "area on");
			await(() -> heard("area on"));
			assertFalse(heard("world off"));
		} finally {
			switchChannel("\u4e16\u754c");
		}
		assertFalse(GameState.currentPlayer.hasOption(8));
	}

	@Test
	public void chatLineShownOnTheOpenTab() throws Exception {
		Rival rival = rivalOnMyMap();
		menu("\u804a\u5929");
		awaitDialog(64);
		choose(240, "\u4e16\u754c");
		Dialog chat = Dialog.current();
		say(rival, 1, "on the world tab");
		// shown without switching tabs: the tab's first row is the line
		await(() -> chat.findChild(5).childCount() > 0 && text(chat.findChild(5).getChild(0)).endsWith("on the world tab"));
		assertEquals(1, ((ChatMessage) chat.findChild(5).getChild(0).getValue()).channel);
	}

	/** The notice titled title reaches the player, who says 是 to it under 消息. */
	private static void acceptNotice(String title) throws Exception {
		await(() -> GameState.notices != null && GameState.notices.size() > 0
				&& ((Notice) GameState.notices.elementAt(0)).title.equals(title));
		menu("\u6d88\u606f");
		awaitDialog(104);
		Dialog.current().findChild(10401).select(0);
		button(10402);
		awaitDialog(14);
		press(LEFT);
	}

	@Test
	public void friendNoticeAcceptedAddsTheAsker() throws Exception {
		Rival rival = rivalOnMyMap();
		// the other client adds the player: the player gets the notice and says 是
		assertEquals(0, rival.send(Network.OP_FRIEND_BY_ID, d -> { d.writeByte(0); d.writeInt(GameState.getPlayerId()); }));
		acceptNotice("\u597d\u53cb");
		home();
		// the 好友 tab lists the asker; deleted again, the list is as it was
		menu("\u597d\u53cb");
		awaitDialog(60);
		Dialog contacts = Dialog.current();
		Harness.await("the asker's row", () -> {
			for (int i = 0; i < contacts.findChild(6001).childCount(); i++) {
				if (text(contacts.findChild(6001).getChild(i)).startsWith("\u6155\u5bb9\u7d2b\u82f1")) {
					return true;
				}
			}
			return false;
		});
		choose(6001, "\u6155\u5bb9\u7d2b\u82f1");
		awaitDialog(93);
		choose(9302, "\u5220\u9664\u597d\u53cb");
		awaitDialog(7);
	}

	@Test
	public void mailFormEmptiedAfterSending() throws Exception {
		menu("\u90ae\u4ef6");
		awaitDialog(42);
		choose(4201, "\u5199\u4fe1");
		awaitDialog(43);
		Dialog compose = Dialog.current();
		button(5);
		form("\u97e9\u83f1\u7eb1");
		button(9);
		form("a gift");
		button(7);
		form("0", "10");
		attach("\u91d1\u521b\u836f");
		button(10);
		awaitDialog(14);
		press(LEFT);
		awaitDialog(7);
		// the form, still open, holds no attachment and no money: a second 发送 sends what it shows
		MailMessage mail = compose.getDispatcher().getMailBox();
		assertEquals(0, countOf(mail.attachments));
		assertEquals(0, mail.goldAmount + mail.silverAmount + mail.copperAmount);
		assertEquals("\u9644\u4ef61\uff1a\u7a7a", text(compose.findChild(1).getChild(0)));
		assertTrue(text(compose.findWidget(7)).startsWith("\u91d1\u94b1\uff1a0"));
		// the mail sent leaves the sent box as it was
		home();
		menu("\u90ae\u4ef6");
		awaitDialog(42);
		choose(4201, "\u5df2\u53d1\u90ae\u4ef6");
		awaitDialog(44);
		button(10);
		awaitDialog(55);
		// no attachment, no row: the actions have the first focus
		assertEquals(0, ((ContainerView) Dialog.current().findWidget(5520)).childCount());
		assertEquals(Dialog.current().findChild(5511), Dialog.current().getFocusedWidget().getParent());
		choose(5511, "\u5220\u9664\u90ae\u4ef6");
		awaitDialog(7);
	}

	@Test
	public void marriageAndDivorceAtTheirNpcs() throws Exception {
		friend("\u9080\u8bf7\u7ec4\u961f");
		Comment me = GameState.currentPlayer;
		Harness.await("in a team", () -> me.isLeader());
		home();
		npc(2, 6);
		awaitDialog(15);
		choose(2, "\u7533\u8bf7\u7ed3\u5a5a");
		awaitDialog(14);
		press(LEFT);
		awaitDialog(7);
		Harness.await("married", () -> "\u97e9\u83f1\u7eb1".equals(me.partnerName));
		home();
		// 红娘 tells where the partner is
		npc(9, 13);
		awaitDialog(7);
		assertTrue(boxText(1).startsWith("\u4f34\u4fa3\uff1a\u97e9\u83f1\u7eb1"));
		home();
		npc(17, 2);
		awaitDialog(14);
		press(LEFT);
		awaitDialog(7);
		Harness.await("divorced", () -> me.partnerId == -1);
		home();
		menu("\u961f\u4f0d");
		awaitDialog(73);
		button(7301);
		awaitDialog(7);
	}

	@Test
	public void newsSignIn() throws Exception {
		menu("\u65b0\u95fb");
		awaitDialog(102);
		choose(10201, "\u6bcf\u65e5\u7b7e\u5230");
		button(10202);
		form("abc");
		awaitDialog(7);
		assertTrue(text(Dialog.current().findWidget(1)).length() >= 0);
	}

	@Test
	public void newsGiftShowsInTheBag() throws Exception {
		final Comment me = GameState.currentPlayer;
		final int before = count(me, "\u98de\u884c\u7b26");
		menu("\u65b0\u95fb");
		awaitDialog(102);
		choose(10201, "\u65b0\u624b\u793c\u5305");
		button(10202);
		Harness.await("a teleport charm more", () -> count(me, "\u98de\u884c\u7b26") == before + 1);
	}

	/** How many of the named item the player's bag holds. */
	private static int count(Comment me, String name) {
		int n = 0;
		for (int slot = SkillList.BAG_START; slot <= me.skills.lastIndex; slot++) {
			Equipment item = me.skills.getItem(slot);
			if (item != null && name.equals(item.name)) {
				n += item.count;
			}
		}
		return n;
	}

	@Test
	public void helpTreeDownToALeaf() throws Exception {
		menu("\u5e2e\u52a9");
		awaitDialog(81);
		choose(8102, "\u6218\u6597");
		assertEquals("\u6253\u602a", text(Dialog.current().findChild(8102).getChild(0)));
		choose(8102, "\u6253\u602a");
		awaitDialog(7);
	}

	@Test
	public void photosOfAFriendPraisedAndVoted() throws Exception {
		Assume.assumeTrue("port 28080 (the photo server) is in use", photos);
		friend("\u67e5\u770b\u7167\u7247");
		awaitDialog(86);
		ChildLink slots = Dialog.current().findChild(8602);
		tap(slots.getChild(0));
		assertTrue(((Photo) slots.getChild(0).getValue()).image != null);
		// the photo shown is drawn; the next one replaces it
		ContentPanel picture = (ContentPanel) Dialog.current().findWidget(8603);
		assertEquals(((Photo) slots.getChild(0).getValue()).image, picture.getDecoration());
		final Object first = picture.getDecoration();
		button(8608);
		Harness.await("the next picture drawn", () -> picture.getDecoration() != null && picture.getDecoration() != first);
		assertEquals(((Photo) slots.getChild(1).getValue()).image, picture.getDecoration());
		final int up = Dialog.current().getDispatcher().getPhoto().getUpCount();
		final int down = Dialog.current().getDispatcher().getPhoto().getDownCount();
		button(11029);
		Harness.await("praised", () -> Dialog.current().getDispatcher().getPhoto().getUpCount() == up + 1);
		// the album read again after it still draws the second photo
		Harness.await("the second picture still drawn", () -> picture.getDecoration() != null
				&& picture.getDecoration() == ((Photo) slots.getChild(1).getValue()).image && slots.selectedIndex == 1);
		button(11032);
		Harness.await("voted", () -> Dialog.current().getDispatcher().getPhoto().getDownCount() == down + 1);
	}

	@Test
	public void photoTakenIntoOwnAlbum() throws Exception {
		Assume.assumeTrue("port 28080 (the photo server) is in use", photos);
		System.setProperty("supports.video.capture", "true");
		menu("\u76f8\u518c");
		awaitDialog(86);
		assertEquals(0, Dialog.current().findChild(8602).childCount());
		button(11245);
		awaitDialog(7);
		press(BACK);
		awaitDialog(86);
		// the album read again lists the new photo, its picture drawn
		ChildLink slots = Dialog.current().findChild(8602);
		assertEquals(1, slots.childCount());
		assertNotNull(((ContentPanel) Dialog.current().findWidget(8603)).getDecoration());
	}

	/** The friend's album (查看照片, kind 86) with a message (留言) "hi" left on it. */
	private static void albumWithAMessage() throws Exception {
		friend("\u67e5\u770b\u7167\u7247");
		awaitDialog(86);
		button(11034);
		form("hi");
		awaitDialog(86);
	}

	@Test
	public void photoMessagesCountedAndListed() throws Exception {
		Assume.assumeTrue("port 28080 (the photo server) is in use", photos);
		albumWithAMessage();
		home();
		// opened again, the album counts the message where it shows messages (留言)
		friend("\u67e5\u770b\u7167\u7247");
		awaitDialog(86);
		assertEquals(1, Dialog.current().getDispatcher().getPhoto().getReplyCount());
		button(11035);
		awaitDialog(83);
		ChildLink users = Dialog.current().findChild(8303);
		assertEquals("\u4e91\u5929\u6cb3", text(users.getChild(0)));
		// paging stays in the same list (not the album owner's friends)
		button(8304);
		assertEquals(1, users.childCount());
		assertEquals("\u4e91\u5929\u6cb3", text(users.getChild(0)));
	}

	@Test
	public void photoCrushCountedAndListed() throws Exception {
		Assume.assumeTrue("port 28080 (the photo server) is in use", photos);
		friend("\u67e5\u770b\u7167\u7247");
		awaitDialog(86);
		final int before = Dialog.current().getDispatcher().getPhoto().getCommentCount();
		button(11033);
		awaitDialog(14);
		press(LEFT);
		awaitDialog(86);
		home();
		// opened again, the album counts the told crush where it shows comments (评论), and lists who
		friend("\u67e5\u770b\u7167\u7247");
		awaitDialog(86);
		assertEquals(before + 1, Dialog.current().getDispatcher().getPhoto().getCommentCount());
		button(11030);
		awaitDialog(83);
		assertEquals(0, Dialog.current().getMode());
		assertEquals("\u4e91\u5929\u6cb3", text(Dialog.current().findChild(8303).getChild(0)));
	}

	@Test
	public void photoActionsListedFromTheAlbum() throws Exception {
		Assume.assumeTrue("port 28080 (the photo server) is in use", photos);
		friend("\u67e5\u770b\u7167\u7247");
		awaitDialog(86);
		Dialog album = Dialog.current();
		final Photo photo = album.getDispatcher().getPhoto();
		final int down = photo.getDownCount();
		button(8501);
		awaitDialog(85);
		choose(8502, "\u8e29");
		// voted on the album's photo, the list closes back to the album
		Harness.await("voted", () -> photo.getDownCount() == down + 1);
		awaitDialog(86);
		assertEquals(album, Dialog.current());
	}

	@Test
	public void photoAlbumFriendsListed() throws Exception {
		Assume.assumeTrue("port 28080 (the photo server) is in use", photos);
		menu("\u76f8\u518c");
		awaitDialog(86);
		button(8501);
		awaitDialog(85);
		choose(8502, "\u597d\u53cb");
		awaitDialog(83);
		assertEquals(2, Dialog.current().getMode());
		ChildLink users = Dialog.current().findChild(8303);
		assertTrue(text(users.getChild(0)).startsWith("\u97e9\u83f1\u7eb1"));
		// paged, the list stays the friends'
		button(8304);
		assertTrue(text(users.getChild(0)).startsWith("\u97e9\u83f1\u7eb1"));
	}

	@Test
	public void photoRepliesPagedWithinTheirPages() throws Exception {
		Assume.assumeTrue("port 28080 (the photo server) is in use", photos);
		albumWithAMessage();
		button(11035);
		awaitDialog(83);
		ChildLink users = Dialog.current().findChild(8303);
		assertEquals(1, users.childCount());
		// one page: 下页 stays on it
		button(Photo.PAGE_DOWN);
		assertEquals(1, users.childCount());
		assertEquals("\u4e91\u5929\u6cb3", text(users.getChild(0)));
		// from a page with no row chosen (one past the end, as a list that shrank leaves it), 上页 brings the last back
		Dispatcher list = Dialog.current().getDispatcher();
		list.setPosition(10, 10);
		list.content = new java.util.Vector();
		list.refresh();
		assertEquals(0, users.childCount());
		button(Photo.PAGE_UP);
		assertEquals(1, users.childCount());
		assertEquals(0, list.getX());
	}

	@Test
	public void petDeployRenameRest() throws Exception {
		final Comment me = GameState.currentPlayer;
		// a second pet, hatched from the egg of the bag
		menu("\u80cc\u5305");
		awaitDialog(2);
		choose(34, "\u7075\u72d0\u86cb");
		awaitDialog(4);
		choose(4, "\u4f7f\u7528");
		Harness.await("two pets", () -> Pet.collectPets(me).size() == 2);
		home();
		menu("\u80cc\u5305");
		awaitDialog(2);
		choose(34, "\u7075\u72d0");
		awaitDialog(4);
		choose(4, "\u51fa\u6218");
		home();
		// the resting one renamed, then put out: the stand-in renamed that one
		menu("\u5ba0\u7269");
		awaitDialog(61);
		ChildLink pets = Dialog.current().findChild(6101);
		int resting = pets.getChild(0).getValue() == me.getPet() ? 1 : 0;
		pets.select(resting);
		tap(pets.getChild(resting));
		button(11130);
		awaitDialog(14);
		press(LEFT);
		form("Mimi");
		awaitDialog(61);
		assertEquals("\u7075\u72d0", me.getPet().getName());
		button(11131);
		Harness.await("Mimi out", () -> me.getPet() != null && "Mimi".equals(me.getPet().getName()));
		home();
		menu("\u5ba0\u7269");
		awaitDialog(61);
		pets = Dialog.current().findChild(6101);
		int out = pets.getChild(0).getValue() == me.getPet() ? 0 : 1;
		pets.select(out);
		tap(pets.getChild(out));
		button(11133);
		Harness.await("its page", () -> ((WrappedTextList) Dialog.current().findWidget(1)).getText().startsWith("Mimi("));
		home();
		menu("\u5ba0\u7269");
		awaitDialog(61);
		button(11132);
		Harness.await("the pet resting", () -> GameState.currentPlayer.getPet() == null);
	}

	@Test
	public void petRestingInTheBagOpenedAndDeployed() throws Exception {
		menu("\u5ba0\u7269");
		awaitDialog(61);
		// the pets list holds the one resting in the bag; its page opens with its details read
		ChildLink pets = Dialog.current().findChild(6101);
		final Pet resting = (Pet) pets.getChild(0).getValue();
		assertNull(GameState.currentPlayer.getPet());
		button(11133);
		Harness.await("the pet resting", () -> resting.hasFlag(32));
		awaitDialog(61);
		assertEquals(resting, Dialog.current().findChild(6101).getChild(0).getValue());
		String details = ((WrappedTextList) Dialog.current().findWidget(1)).getText();
		assertTrue(details, details.startsWith(resting.getName() + "(" + resting.getLevel()));
		assertTrue(details, details.indexOf("\u5fe0\u8bda:" + resting.loyalty) > 0);
		button(11131);
		Harness.await("the pet out", () -> GameState.currentPlayer.getPet() != null);
		// and back to the bag
		home();
		menu("\u5ba0\u7269");
		awaitDialog(61);
		button(11132);
		Harness.await("the pet resting", () -> GameState.currentPlayer.getPet() == null);
	}

	@Test
	public void petFedWithFoodFromThePetShop() throws Exception {
		final Comment me = GameState.currentPlayer;
		npc(15, 13);
		awaitDialog(68);
		choose(4212, "\u5ba0\u7269\u7cae");
		button(6813);
		press(LEFT);
		Harness.await("the food in the bag", () -> food(me) != null);
		home();
		// given to the pet resting, it is refused (and still there to feed the pet once out)
		menu("\u5ba0\u7269");
		awaitDialog(61);
		feed(me);
		awaitDialog(7);
		assertEquals("\u4f60\u8fd8\u6ca1\u6709\u9009\u62e9\u51fa\u6218\u7684\u5ba0\u7269!", boxText(1));
		home();
		menu("\u5ba0\u7269");
		awaitDialog(61);
		button(11131);
		Harness.await("the pet out", () -> me.getPet() != null);
		final Pet pet = (Pet) me.getPet();
		final int exp = pet.getStat(43);
		feed(me);
		// eaten: the food is gone from the bag, the pet's experience grew
		Harness.await("the food eaten", () -> food(me) == null);
		Harness.await("the pet fed", () -> pet.getStat(43) > exp);
		home();
		menu("\u5ba0\u7269");
		awaitDialog(61);
		button(11132);
		Harness.await("the pet resting", () -> me.getPet() == null);
	}

	/** 喂养 of the pet chosen in the pets list: the pet food of the bag chosen and given. */
	private static void feed(Comment me) throws Exception {
		button(11135);
		awaitDialog(35);
		ChildLink items = Dialog.current().findChild(5);
		for (int i = 0; i < items.childCount(); i++) {
			if (items.getChild(i).getValue() == food(me)) {
				items.select(i);
				tap(items.getChild(i));
			}
		}
		button(7);
	}

	/** The pet food (宠物粮) in the player's bag, or null. */
	private static Equipment food(Comment me) {
		for (int slot = SkillList.BAG_START; slot <= me.skills.lastIndex; slot++) {
			Equipment item = me.skills.getItem(slot);
			if (item != null && "\u5ba0\u7269\u7cae".equals(item.name)) {
				return item;
			}
		}
		return null;
	}

	@Test
	public void hirelingHiredRestedAndReleased() throws Exception {
		menu("\u62db\u52df");
		awaitDialog(61);
		choose(6101, "\u5218\u5927\u5200");
		button(11136);
		awaitDialog(14);
		press(LEFT);
		awaitDialog(7);
		// hired straight from the list, its page in the shop (详细) tells the time left too
		press(FIRE);
		awaitDialog(61);
		button(11133);
		Harness.await("its page", () -> ((WrappedTextList) Dialog.current().findWidget(1)).getText().indexOf("\u5269\u4f59:6\u592923\u5c0f\u65f6") > 0);
		home();
		// the roster's page (详细) tells the time left
		menu("\u4f63\u5175");
		awaitDialog(61);
		choose(6101, "\u5218\u5927\u5200");
		button(11133);
		Harness.await("its page", () -> ((WrappedTextList) Dialog.current().findWidget(1)).getText().indexOf("\u5269\u4f59:6\u592923\u5c0f\u65f6") > 0);
		home();
		menu("\u4f63\u5175");
		awaitDialog(61);
		button(11132);
		home();
		// resting, it comes from the server's roster without its details: released by its type
		menu("\u4f63\u5175");
		awaitDialog(61);
		assertEquals("\u5218\u5927\u5200", text(Dialog.current().findChild(6101).getChild(0)));
		button(11134);
		home();
		menu("\u4f63\u5175");
		awaitDialog(7);
	}

	@Test
	public void hirelingOutRestsAfterANewLogin() throws Exception {
		menu("\u62db\u52df");
		awaitDialog(61);
		choose(6101, "\u5218\u5927\u5200");
		short type = ((Hireling) Dialog.current().findChild(6101).widget.getValue()).typeId;
		button(11136);
		awaitDialog(14);
		press(LEFT);
		awaitDialog(7);
		// hired straight from the list, it is out; the game closed and started again holds none out
		assertNotNull(GameState.currentPlayer.find(type));
		Harness.enterAgain();
		assertNull(GameState.currentPlayer.find(type));
		// the roster lists it resting, and it goes out (出战)
		menu("\u4f63\u5175");
		awaitDialog(61);
		choose(6101, "\u5218\u5927\u5200");
		button(11131);
		await(() -> GameState.currentPlayer.find(type) != null);
		// released, as the other hireling jobs find it
		home();
		menu("\u4f63\u5175");
		awaitDialog(61);
		choose(6101, "\u5218\u5927\u5200");
		button(11134);
	}

	@Test
	public void hirelingDetailsFollowTheChosenRow() throws Exception {
		menu("\u62db\u52df");
		awaitDialog(61);
		choose(6101, "\u8d75\u98de\u71d5");
		final WrappedTextList text = (WrappedTextList) Dialog.current().findWidget(1);
		Harness.await("the row's text followed", () -> text.getText().startsWith("\u8d75\u98de\u71d5(2"));
		// its page (详细) shows what the shop's record carries
		button(11133);
		Harness.await("the items gone", () -> Dialog.current().getDispatcher().getItems() == null);
		String details = ((WrappedTextList) Dialog.current().findWidget(1)).getText();
		assertTrue(details, details.startsWith("\u8d75\u98de\u71d5(2"));
		assertTrue(details, details.indexOf("\u54c1\u9636:2") > 0);
		// the time a hire gives: 7天 as the shop's list tells it, or a deadline once the hireling is read again
		assertTrue(details, details.matches("(?s).*\\n\u5269\u4f59:(7\u5929|6\u592923\u5c0f\u65f6\\d+\u5206\u949f)"));
	}

	@Test
	public void hirelingShopOffersNoJoinAndNotHiredIsRefused() throws Exception {
		menu("\u62db\u52df");
		awaitDialog(61);
		Dialog shop = Dialog.current();
		assertTrue(shop.findWidget(11136).isVisible());
		assertFalse(shop.findWidget(11131).isVisible());
		assertFalse(shop.findWidget(11134).isVisible());
		// one of the shop's, not hired, can't join: the stand-in refuses it
		ChildLink rows = shop.findChild(6101);
		Hireling notHired = (Hireling) rows.getChild(rows.childCount() - 1).getValue();
		assertFalse(Hireling.changeHireling(notHired, (byte) 2));
		assertNull(GameState.currentPlayer.find(notHired.typeId));
	}

	@Test
	public void countryCreatedAndShown() throws Exception {
		npc(6, 13);
		form("\u5434\u56fd");
		awaitDialog(7);
		home();
		// the country page of the command NPC loads the player's own country: the new one, the player in it
		npc(17, 13);
		awaitDialog(212);
		choose(21201, "\u56fd\u5bb6");
		awaitDialog(74);
		Army own = Dialog.current().getDispatcher().getArmy();
		assertTrue(own.id > 1);
		assertEquals(GameState.currentPlayer.getId(), ((ArmyView) own.heroes.elementAt(0)).getId());
	}
}
