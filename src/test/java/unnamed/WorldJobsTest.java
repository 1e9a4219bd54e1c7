package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static unnamed.Harness.awaitDialog;
import static unnamed.Harness.press;
import static unnamed.Harness.tap;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The world's jobs as a user does them against the stand-in: walking, maps and teleports, NPC
 * services, monster battles, watching a battle, the team dungeon and the nation war. One MIDlet
 * serves them all, in the order their names' first letters give; each starts on the first map with
 * no dialog open.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldJobsTest {

	@BeforeClass
	public static void enter() throws Exception {
		Harness.enterWorld();
	}

	@AfterClass
	public static void stop() {
		Harness.stop();
	}

	@Before
	public void ready() throws Exception {
		for (int i = 0; i < 3 && Game.battleBoard != null; i++) {
			fight();
		}
		for (int i = 0; i < 10 && Dialog.isOpen(); i++) {
			press(-7);
		}
		assertNull(Game.getSession());
		if (GameState.navGrid.getMapId() != 1) {
			toMap(1, 6, 6);
		}
	}

	private static void toMap(final int map, int x, int y) throws InterruptedException {
		GameState.jumpToMap(map, x, y);
		awaitMap(map);
	}

	private static void awaitMap(final int map) throws InterruptedException {
		await("map " + map, new Condition() {
			public boolean holds() {
				return GameState.navGrid.getMapId() == map && GameState.getMapObjects().length > 0;
			}
		});
	}

	/** A key pressed and let go. */
	private static void step(final int key) throws InterruptedException {
		Game.instance.keyPressed(key);
		await("key " + key + " taken", new Condition() {
			public boolean holds() {
				return Game.queuedKey != key && Game.pressedKey != key;
			}
		});
		Game.instance.keyReleased(key);
	}

	/** Waits until the player rests: seen at rest twice, as the game thread pops a path's last step before it moves. */
	private static void still() throws InterruptedException {
		for (int i = 0, rest = 0; i < 400 && rest < 2; i++) {
			Harness.settle();
			Thread.sleep(50);
			rest = GameState.currentPlayer.isMoving() || GameState.navGrid.cachedPath != null
					&& GameState.navGrid.cachedPath.size() > 0 ? 0 : rest + 1;
		}
	}

	/** Taps the middle of a tile of the map on show and waits until the player rests. */
	private static void tapTile(int x, int y) throws InterruptedException {
		Harness.tapTile(x, y);
		still();
	}

	/** Walks to a tile of this map, as an NPC's place on the map does (jumpToMap on the same map). */
	private static void walk(int x, int y) throws InterruptedException {
		GameState.jumpToMap(GameState.navGrid.getMapId(), x, y);
		still();
		assertEquals(x, GameState.currentPlayer.getTileX());
		assertEquals(y, GameState.currentPlayer.getTileY());
	}

	/** Moves the focus of the top dialog down to the choice of code, and chooses it. */
	private static void choose(int code) throws InterruptedException {
		for (int i = 0; i < 20 && !isCode(Dialog.current().getFocusedWidget(), code); i++) {
			press(-2);
		}
		assertTrue("no choice " + code, isCode(Dialog.current().getFocusedWidget(), code));
		press(-5);
	}

	private static boolean isCode(Widget w, int code) {
		return w != null && (w.getCode() == code || new Integer(code).equals(w.getValue()));
	}

	/** The text of a message dialog. */
	private static String text(Dialog dialog) throws Exception {
		java.lang.reflect.Field text = WrappedTextList.class.getDeclaredField("text");
		text.setAccessible(true);
		return (String) text.get(dialog.findWidget(1));
	}

	private static void await(String what, Condition c) throws InterruptedException {
		Harness.await(what, c);
	}

	private interface Condition extends Harness.Condition {
	}

	/** The battle on show fought with the fire key (attack, on the first target) until it ends. */
	private static BattleState fight() throws InterruptedException {
		await("a battle", new Condition() {
			public boolean holds() {
				return Game.battleBoard != null;
			}
		});
		final BattleBoard board = Game.battleBoard;
		BattleState battle = Game.currentBattle;
		for (int i = 0; i < 300 && Game.battleBoard == board; i++) {
			Game.instance.keyPressed(53);
			await("key 53 taken, or the battle over", new Condition() {
				public boolean holds() {
					return Game.queuedKey != 53 && Game.pressedKey != 53 || Game.battleBoard != board;
				}
			});
			Game.instance.keyReleased(53);
		}
		Game.clearKeys();
		assertTrue("the battle is over", Game.battleBoard != board);
		return battle;
	}

	/** The main menu (the world bar's left soft key), and its row of code. */
	private static void menu(int code) throws InterruptedException {
		press(-6);
		awaitDialog(212);
		ChildLink rows = Dialog.current().findChild(21201);
		for (int i = 0; i < rows.childCount(); i++) {
			if (rows.getChild(i).getCode() == code) {
				tap(rows.getChild(i));
				return;
			}
		}
		fail("no menu row " + code);
	}

	/** The friend list, the friend's menu, and one of its choices. */
	private static void friendMenu() throws InterruptedException {
		menu(11221);
		awaitDialog(60);
		tap(Dialog.current().findChild(6001).getChild(0));
		awaitDialog(93);
	}

	/**
	 * The guide, for a role that has not finished it: the chief's talk menu, his quest taken, the
	 * world bar's 任务, the quest handed in from the list, the bar's 背包, an item to wear.
	 */
	@Test
	public void a_aGuideLeadsFromTheChiefsQuestToTheQuestListAndTheBag() throws Exception {
		// a role that has not finished the guide: saved flag 2 cleared
		java.lang.reflect.Field saved = SaveManager.class.getDeclaredField("flags");
		saved.setAccessible(true);
		saved.setInt(null, saved.getInt(null) & ~2);
		try {
			GameState.startGuide(1);
			awaitDialog(7);
			press(-5);
			awaitDialog(7);
			press(-5);
			still();
			tapTile(4, 4);
			awaitDialog(46);
			awaitStep(2);
			ChildLink options = Dialog.current().findChild(6);
			assertEquals(2, options.childCount());
			assertEquals(1, ((PriceInfo) options.getChild(0).getValue()).id);
			assertEquals((short) 10007, ((Short) ((Object[]) options.getChild(1).getValue())[0]).shortValue());
			press(-6);
			awaitDialog(14);
			press(-6);
			awaitDialog(7);
			assertEquals("\u4efb\u52a1\u5df2\u63a5\u53d7\uff01", text(Dialog.current()));
			press(-5);

			awaitStep(3);
			press(55);
			awaitDialog(37);
			awaitStep(4);
			// the quest, ready since it asks for no place, is handed in (完成任务), and its row leaves the list
			Dialog list = Dialog.current();
			press(-6);
			awaitDialog(14);
			assertEquals("\u5b8c\u6210\u4efb\u52a1", Dialog.current().title.getText());
			press(-6);
			awaitDialog(7);
			assertEquals("\u4efb\u52a1\u5b8c\u6210\uff01", text(Dialog.current()));
			assertEquals(0, list.findChild(1).childCount());
			press(-5);
			press(-7);

			awaitStep(7);
			press(51);
			awaitDialog(2);
			awaitStep(8);
			// the row the bubble points at stays in the bag, selected; tapped, its menu points at 装备 (step 9);
			// worn, the guide says so (10, 11) and ends
			ChildLink bag = Dialog.current().findChild(34);
			assertTrue(bag.indexOf(bag.selected) >= 0);
			tap(bag.selected);
			awaitDialog(4);
			awaitStep(9);
			press(-6);
			awaitStep(11);
			awaitDialog(7);
			assertTrue(text(Dialog.current()).startsWith("\u606d\u559c\u4f60\u88c5\u5907\u6210\u529f"));
			press(-6);
			awaitStep(0);

			// the wolf of the hunter's quest fought (a triggered object): the bar's 属性 (20), a row's + (21), 44 (22),
			// the question's yes (23); the guide says so (24, 25), ends saved and opens object 8, the hunter's quest
			Harness.home();
			walk(2, 3);
			fight();
			awaitStep(20);
			// the wolf beaten rests: no battle comes over the bubble
			for (Item wolf : GameState.getMapObjects()) {
				assertTrue(wolf.kind != 1 || wolf.homeX != 2 || wolf.homeY != 2 || !wolf.isActive());
			}
			tap(Screen.activeDialog.findWidget(944));
			awaitDialog(3);
			awaitStep(21);
			tap(((ContainerView) Dialog.current().findChild(4).getChild(0)).findTarget(18));
			awaitStep(22);
			tap(Dialog.current().findWidget(44));
			awaitDialog(14);
			awaitStep(23);
			press(-6);
			awaitStep(25);
			press(-6);
			awaitDialog(14);
			press(-7);
			assertTrue(SaveManager.hasFlag(2));
			// away from the wolf while the page keeps it from attacking
			walk(2, 5);
		} finally {
			SaveManager.setFlags(true, 2);
		}
	}

	private static int guideStep() throws Exception {
		java.lang.reflect.Field step = GameState.class.getDeclaredField("guideStep");
		step.setAccessible(true);
		return step.getInt(null);
	}

	private static void awaitStep(final int step) throws Exception {
		await("guide step " + step, new Condition() {
			public boolean holds() {
				try {
					return guideStep() == step;
				} catch (Exception e) {
					return false;
				}
			}
		});
	}

	@Test
	public void b_theWorldShowsThePlayerWhoWalksByKeysTapsAndToAnNpc() throws Exception {
		Comment me = GameState.currentPlayer;
		walk(6, 6);
		assertEquals("the player's own role", "\u4e91\u5929\u6cb3", me.getName());
		assertEquals(12, me.getLevel());
		assertEquals(200, me.maxHp);
		assertNotNull(me.getCell());

		// a tap on the village head: the player walks a path to him; his quest handed in (the
		// guide's), his service is all he offers and it opens at once
		tapTile(4, 4);
		awaitDialog(Camera.KIND);
		assertTrue(Math.abs(me.getTileX() - 4) + Math.abs(me.getTileY() - 4) <= 1);
		awaitDialog(Camera.KIND);
		press(-7);

		// keys step a tile; a tap on a tile walks there around the trees
		step(54);
		still();
		step(-2);
		still();
		assertEquals(5, me.getTileX());
		assertEquals(5, me.getTileY());
		tapTile(8, 6);
		assertEquals(8, me.getTileX());
		assertEquals(6, me.getTileY());
	}

	@Test
	public void c_aQuestTakenIsListedAndHandedInFromTheQuestList() throws Exception {
		huntersQuest();

		// 任务 of the main menu lists it; 查看详细 shows it and hands it in
		handInFromTheList();
		assertEquals(0, Tasks.taken.size());
	}

	/** The hunter's one quest is offered at once; it asks for no place, so it is taken. */
	private static void huntersQuest() throws Exception {
		walk(8, 4);
		tapTile(9, 4);
		awaitDialog(14);
		press(-6);
		awaitDialog(7);
		assertEquals("\u4efb\u52a1\u5df2\u63a5\u53d7\uff01", text(Dialog.current()));
		press(-6);
	}

	/** 任务 lists the hunter's quest alone; 查看详细 shows it and hands it in. */
	private static void handInFromTheList() throws Exception {
		menu(11207);
		awaitDialog(37);
		ChildLink quests = Dialog.current().findChild(1);
		assertEquals(1, quests.childCount());
		assertEquals(4, ((PriceInfo) quests.getChild(0).getValue()).id);
		press(-5);
		awaitDialog(14);
		assertTrue(text(Dialog.current()).indexOf("\u730e\u6237\u7684\u59d4\u6258") >= 0);
		press(-6);
		awaitDialog(7);
		assertEquals("\u4efb\u52a1\u5b8c\u6210\uff01", text(Dialog.current()));
	}

	/** The stand-in's role forgets its quests (as one that took none), and the courier loads the map: its NPCs offer them. */
	private static void questsAnew() throws Exception {
		Object world = field(Harness.server, "world");
		java.lang.reflect.Method role = world.getClass().getDeclaredMethod("role", int.class);
		role.setAccessible(true);
		synchronized (world) {
			((java.util.Map) field(role.invoke(world, GameState.currentPlayer.getId()), "quests")).clear();
		}
		courier();
	}

	/** The courier (驿卒): the map loaded again where the player stands, its objects read anew. */
	private static void courier() throws InterruptedException {
		final Item[] before = GameState.getMapObjects();
		walk(12, 5);
		tapTile(12, 4);
		await("the map reloaded", new Condition() {
			public boolean holds() {
				Item[] now = GameState.getMapObjects();
				return now != null && now.length > 0 && now[0] != before[0];
			}
		});
	}

	/** A quest taken and then the map loaded again is one quest, in the list and at its NPC, wherever it is handed in. */
	@Test
	public void d_aQuestIsOneByItsIdAfterAMapLoad() throws Exception {
		questsAnew();
		// the chief's quest taken, the map loaded, the quest handed in at the chief: it leaves the list
		tapTile(4, 4);
		awaitDialog(46);
		press(-6);
		awaitDialog(14);
		press(-6);
		awaitDialog(7);
		press(-5);
		courier();
		tapTile(4, 4);
		awaitDialog(46);
		press(-6);
		awaitDialog(14);
		assertEquals("\u5b8c\u6210\u4efb\u52a1", Dialog.current().title.getText());
		press(-6);
		awaitDialog(7);
		assertEquals("\u4efb\u52a1\u5b8c\u6210\uff01", text(Dialog.current()));
		press(-5);
		menu(11207);
		awaitDialog(37);
		assertEquals(0, Dialog.current().findChild(1).childCount());
		press(-7);

		// the hunter's quest taken, the map loaded, the quest handed in from the list: the hunter offers it no more
		huntersQuest();
		courier();
		handInFromTheList();
		press(-5);
		press(-7);
		tapTile(9, 4);
		awaitDialog(7);
		assertEquals("\u57ce\u5916\u7684\u72fc\u8d8a\u6765\u8d8a\u591a\u4e86\u3002", text(Dialog.current()));
	}

	/** After a new login the list holds the quests the role took, as the map's NPCs bring them. */
	@Test
	public void e_aNewLoginListsTheRolesQuests() throws Exception {
		questsAnew();
		huntersQuest();
		Harness.enterAgain();
		menu(11207);
		awaitDialog(37);
		ChildLink quests = Dialog.current().findChild(1);
		assertEquals(1, quests.childCount());
		assertEquals(4, ((PriceInfo) quests.getChild(0).getValue()).id);
		assertTrue(((PriceInfo) quests.getChild(0).getValue()).isReady());
	}

	/** 属性 of the bar: two points put into strength and added, as the stand-in answers when the page shows again. */
	@Test
	public void f_twoPointsAddedOnTheAttributesPage() throws Exception {
		press(49);
		awaitDialog(3);
		Comment me = GameState.currentPlayer;
		int points = me.statPoints;
		int strength = me.strength;
		Widget plus = ((ContainerView) Dialog.current().findChild(4).getChild(0)).findTarget(18);
		tap(plus);
		tap(plus);
		press(-6);
		awaitDialog(14);
		press(-6);
		awaitDialog(3);
		assertEquals(strength + 2, me.strength);
		assertEquals("\u529b\u91cf " + (strength + 2), ((TextLabel) ((ContainerView) Dialog.current().findChild(4).getChild(0)).getChild(0)).getText());
		assertEquals("\u53ef\u5206\u914d\u70b9\u6570: " + (points - 2), text(Dialog.current()));
	}

	@Test
	public void g_changeMapThenTeleportToAFriendOnTheFirstMap() throws Exception {
		Comment me = GameState.currentPlayer;
		// the exit of the village offers its quest and the way out: the player lands beside the way back
		walk(16, 8);
		tapTile(18, 8);
		awaitDialog(46);
		ChildLink options = Dialog.current().findChild(6);
		assertEquals(2, options.childCount());
		assertEquals(2, ((PriceInfo) options.getChild(0).getValue()).id);
		press(-2);
		press(-5);
		awaitMap(2);
		assertEquals(2, me.getTileX());
		assertEquals(9, me.getTileY());
		// the way back offers its own quest and the jump to the village
		tapTile(1, 9);
		awaitDialog(46);
		press(-2);
		press(-5);
		awaitMap(1);
		assertEquals(17, me.getTileX());
		assertEquals(8, me.getTileY());

		toMap(2, 5, 9);
		assertEquals(5, me.getTileX());
		assertEquals(9, me.getTileY());
		assertEquals(4, GameState.getMapObjects().length);
		int charms = me.skills.countOf((short) 203);

		friendMenu();
		choose(11248);
		await("the friend's map", new Condition() {
			public boolean holds() {
				return GameState.navGrid.getMapId() == 1;
			}
		});
		assertEquals(6, me.getTileX());
		assertEquals(6, me.getTileY());
		assertEquals("a teleport charm used", charms - 1, me.skills.countOf((short) 203));
		// its message stays on show over the new map
		awaitDialog(7);
		assertEquals("\u4f20\u9001\u6210\u529f", text(Dialog.current()));
	}

	@Test
	public void h_theCourierReloadsTheMap() throws Exception {
		Item[] before = GameState.getMapObjects();
		courier();
		assertEquals(1, GameState.navGrid.getMapId());
		assertEquals(before.length, GameState.getMapObjects().length);
	}

	@Test
	public void i_npcServicesRepairAndSkillShop() throws Exception {
		walk(4, 10);
		tapTile(4, 11);
		awaitDialog(14);
		press(-6);
		awaitDialog(7);
		assertTrue(text(Dialog.current()).indexOf("\u4fee\u7406\u6210\u529f") >= 0);
		press(-6);

		walk(9, 10);
		tapTile(9, 11);
		awaitDialog(72);
		ChildLink skills = Dialog.current().findChild(7210);
		assertEquals(2, skills.childCount());
		assertEquals(601, ((Affix) skills.getChild(0).getValue()).id);
		// the row of a skill the player owns upgrades it
		Equipment owned = null;
		for (int slot = 0; slot <= GameState.currentPlayer.skills.lastIndex; slot++) {
			Equipment e = GameState.currentPlayer.skills.getItem(slot);
			if (e != null && e.itemId == 601) {
				owned = e;
			}
		}
		final Equipment skill = owned;
		final int level = skill.level;
		tap(skills.getChild(0));
		await("the skill upgraded", new Condition() {
			public boolean holds() {
				return skill.level == level + 1;
			}
		});
	}

	@Test
	public void k_aMonsterTouchedStartsABattleFoughtToItsResult() throws Exception {
		Comment me = GameState.currentPlayer;
		int exp = me.value;
		int potions = me.skills.countOf((short) 201);
		int copper = me.copper;
		// next to the wolves of map 2: they attack once the player stands still
		GameState.jumpToMap(2, 5, 5);
		await("a battle", new Condition() {
			public boolean holds() {
				return Game.battleBoard != null;
			}
		});
		// the first turn: 物品, a potion on the player
		step(56);
		step(53);
		step(53);
		final BattleState battle = fight();
		assertEquals("fought on the client", 0, battle.getMode());
		assertEquals("the player's side won", 2, battle.result);
		assertEquals("10 per wolf level", exp + 90, me.value);
		// back on the map, where the wolves attack again once the player stands still
		await("back on the map", new Condition() {
			public boolean holds() {
				return Game.activeWindow == 20 || Game.currentBattle != battle;
			}
		});
		// the bag as the next login reads it (away from the wolves): the potion is gone on the server too
		assertEquals(potions - 1, me.skills.countOf((short) 201));
		toMap(1, 6, 6);
		GameState.loadBagFromServer(me);
		assertEquals(potions - 1, me.skills.countOf((short) 201));

		// the battle wore what the player wears (the guide's item): repair charges a point each
		int worn = 0;
		for (int slot = 0; slot < SkillList.BAG_START; slot++) {
			if (me.skills.items[slot] != null && me.skills.items[slot].maxDurability > 0) {
				worn++;
			}
		}
		assertTrue("an item worn", worn > 0);
		walk(4, 10);
		tapTile(4, 11);
		awaitDialog(14);
		press(-6);
		awaitDialog(7);
		assertEquals("20 won, 2 a point repaired", copper + 20 - 2 * worn, me.copper);
	}

	/** The contacts: the player of name added as a friend (6005), then his menu from the friend list. */
	private static void friendMenu(String name) throws Exception {
		menu(11221);
		awaitDialog(60);
		tap(Dialog.current().findWidget(6005));
		awaitDialog(Camera.KIND);
		((Camera) Dialog.current().handler).setValue(0, "1");
		((Camera) Dialog.current().handler).setValue(1, name);
		press(-6);
		awaitDialog(7);
		press(-7);
		awaitDialog(60);
		ChildLink rows = Dialog.current().findChild(6001);
		for (int i = 0; i < rows.childCount(); i++) {
			if (((TextLabel) rows.getChild(i)).getText().startsWith(name)) {
				rows.select(i);
				tap(rows.getChild(i));
			}
		}
		awaitDialog(93);
	}

	@Test
	public void o_watchingAPlayersBattle() throws Exception {
		// 燕南飞 fights the wolves on this map: made a friend and asked into the team, his row of
		// the team offers to watch his battle (11280)
		friendMenu("\u71d5\u5357\u98de");
		choose(11008);
		for (int i = 0; i < 10 && Dialog.isOpen(); i++) {
			press(-7);
		}
		team();
		Dialog.current().findChild(7302).select(1);
		tap(Dialog.current().findChild(7302).getChild(1));
		awaitDialog(93);
		choose(11280);
		await("the battle watched", new Condition() {
			public boolean holds() {
				return Game.battleBoard != null;
			}
		});
		// his battle, which the player has no unit in: watched
		final BattleState battle = Game.currentBattle;
		assertEquals(10003, battle.getUnit(25).id);
		assertTrue("spectating", Game.battleBoard.hasFlag(2048));
		await("the turns go on", new Condition() {
			public boolean holds() {
				return battle.round >= 2;
			}
		});
		for (int i = 0; i < 100 && Game.battleBoard != null; i++) {
			press(-7);
		}
		assertNull(Game.battleBoard);
		Harness.awaitWindow(20);
		team();
		Dialog.current().findChild(7302).select(1);
		tap(Dialog.current().findWidget(11014));
		awaitDialog(7);
		assertEquals(0, GameState.currentPlayer.getTeamId());
	}

	/** The team (kind 73) from the menu bar. */
	private static void team() throws InterruptedException {
		press(-6);
		ChildLink menu = Dialog.current().findChild(21201);
		for (int i = 0; i < menu.childCount(); i++) {
			if (((TextLabel) menu.getChild(i)).getText().equals("\u961f\u4f0d")) {
				menu.select(i);
				tap(menu.getChild(i));
			}
		}
		awaitDialog(73);
	}

	@Test
	public void p_teamDungeonPickALegionWinAndLeave() throws Exception {
		toMap(2, 19, 6);
		walk(20, 5);
		awaitDialog(7);
		press(-6);
		final MonsterGroupBattle dungeon = Game.monsterBattle;
		assertNotNull(dungeon);
		MonsterLegion legion = dungeon.getGroup(0);
		assertEquals(3, legion.count);

		Widget row = dungeon.canvas.findChild(20001).getChild(0);
		assertSame(legion, row.getValue());
		tap(row.getX() + 4, row.getY() + 4);
		awaitDialog(15);
		choose(30201);
		final Comment me = GameState.currentPlayer;
		final int exp = me.value;
		fight();
		awaitDialog(15);
		assertEquals("a group of the legion beaten", 2, legion.count);
		// the stand-in's battle is over: its record of the player is pushed (10 experience per level)
		await("the player's record", new Condition() {
			public boolean holds() {
				return me.value == exp + 100;
			}
		});
		choose(30203);
		await("out of the dungeon", new Condition() {
			public boolean holds() {
				return Game.monsterBattle != dungeon;
			}
		});
	}

	@Test
	public void q_nationWarJoinABuildingsArmyAndLeave() throws Exception {
		Widget tower = enterWar();
		WarSession war = Game.warSession;
		assertEquals(war.buildingRects[3][0], tower.getX());
		building(tower, 30050);
		awaitDialog(7);
		Dialog joined = Dialog.current();
		assertTrue(text(joined).startsWith("\u4f60\u5df2\u6210\u529f\u52a0\u5165\u8fdb\u653b\u4e0a\u7bad\u5854"));
		press(-6);
		Harness.awaitClosed(joined);
		// a battle phase and its report: the war screen takes taps again after it (城市 below, and leaving)
		battlePhase(war);

		// 城市: the city (kind 79) of the player's country as the stand-in has it, its troops listed; left with 返回
		building(tower, 30056);
		awaitDialog(79);
		Dialog city = Dialog.current();
		Army country = city.getDispatcher().getArmy();
		assertEquals(GameState.currentPlayer.armyId(), country.id);
		assertTrue(country.id >= 0);
		assertEquals(country.troops.size(), city.findChild(7902).childCount());
		press(-7);
		Harness.awaitClosed(city);

		building(tower, 30057);
		leaveWar();
		Harness.awaitWindow(20);
	}

	@Test
	public void s_warCorpsInsertedIntoAnArmyAndItsMembers() throws Exception {
		// a new login, nothing loading the country after it: the role list's rank is the king's (an officer's 插入)
		Harness.enterAgain();
		Widget tower = enterWar();
		// 军团将领: the corps dialog at its members tab; 插入 of the first corps picks the army (kind 132) it goes into
		warCommands(tower);
		choose(30060);
		awaitDialog(131);
		ChildLink corpsList = Dialog.current().findChild(13104);
		choose(30063);
		awaitDialog(132);
		PhotoPage corps = (PhotoPage) corpsList.selected.getValue();
		ChildLink armies = Dialog.current().findChild(13201);
		assertEquals(12, armies.childCount());
		tap(armies.getChild(4));
		awaitDialog(7);
		assertTrue(text(Dialog.current()).startsWith("\u6210\u529f\u63d2\u5165\u519b\u961f"));
		assertEquals(4, corps.pageNo);
		press(-6);
		awaitDialog(131);
		// 详细 of the corps: its members (kind 133); 离开战场 there leaves the war
		choose(30051);
		awaitDialog(133);
		ChildLink members = Dialog.current().findChild(13301);
		assertEquals(corps.countItems(), members.childCount());
		assertTrue(((TextLabel) members.getChild(0)).getText().startsWith(corps.getFirstUserName()));
		choose(30057);
		leaveWar();
	}

	/** The nation war entered from its envoy: its screen's fourth building, the tower. */
	private static Widget enterWar() throws InterruptedException {
		walk(11, 6);
		tapTile(12, 6);
		awaitDialog(7);
		press(-6);
		assertNotNull(Game.warSession);
		return Game.warSession.gameCanvas.findChild(13001).getChild(3);
	}

	/** The entry of code in the building panel of a building of the war screen. */
	private static void building(Widget building, int code) throws InterruptedException {
		tap(building.getX() + 4, building.getY() + 4);
		awaitDialog(15);
		choose(code);
	}

	/** The war's commands (军权) from the building panel of a building of the war screen. */
	private static Dialog warCommands(Widget building) throws InterruptedException {
		building(building, 30055);
		awaitDialog(16);
		return Dialog.current();
	}

	/** 离开战场 chosen: its question answered yes, the player is out of the war. */
	private static void leaveWar() throws InterruptedException {
		awaitDialog(14);
		press(-6);
		await("out of the war", new Condition() {
			public boolean holds() {
				return Game.warSession == null;
			}
		});
	}

	/**
	 * A battle phase of the war, the stand-in's clock set to the end of each phase (the client's
	 * next refresh moves it on): the battle begins, ends with the buildings' levels (the war-side
	 * update), and the turn's report is shown and closed with OK.
	 */
	private static void battlePhase(final WarSession war) throws Exception {
		endPhase();
		await("the battle phase", new Condition() {
			public boolean holds() {
				return !war.isPreparing();
			}
		});
		endPhase();
		report();
	}

	/** The turn's report (第N回合战报) the war screen shows after a battle phase, closed with OK: its text. */
	private static String report() throws Exception {
		await("the turn's report", new Condition() {
			public boolean holds() {
				Dialog report = Dialog.current();
				return report != null && report.title != null && report.title.getText().endsWith("\u56de\u5408\u6218\u62a5");
			}
		});
		Dialog report = Dialog.current();
		String text = text(report);
		press(-6);
		Harness.awaitClosed(report);
		return text;
	}

	/** The stand-in's war (its world's) at the end of its phase, set under the world's lock as the stand-in reads it. */
	private static void endPhase() throws Exception {
		Object world = field(Harness.server, "world");
		Object war = field(world, "war");
		java.lang.reflect.Field end = war.getClass().getDeclaredField("phaseEnd");
		end.setAccessible(true);
		synchronized (world) {
			end.setLong(war, System.currentTimeMillis());
		}
	}

	private static Object field(Object owner, String name) throws Exception {
		java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@Test
	public void r_warCommandsRecruitsWatchListReportsAndCommanders() throws Exception {
		Widget tower = enterWar();
		WarSession war = Game.warSession;
		// 军权: the war's commands
		ChildLink entries = warCommands(tower).findChild(2);
		int[] codes = { 30052, 30053, 30060, 30054, 30070, 30059, 30061 };
		assertEquals(codes.length, entries.childCount());
		for (int i = 0; i < codes.length; i++) {
			assertTrue(isCode(entries.getChild(i), codes[i]));
		}

		// 将领: the commanders of the player's country, as the stand-in lists them, in the corps dialog
		choose(30053);
		awaitDialog(131);
		Dialog corps = Dialog.current();
		assertTrue(((TextLabel) corps.findChild(13104).getChild(0)).getText().startsWith("\u4e91\u5929\u6cb3"));
		press(-7);
		Harness.awaitClosed(corps);

		watchRecruit(tower, war);

		// the player joins the tower's army, a battle phase is fought: 战报 of the commands loads the
		// turn's reports itself, 日志 the war's log (the join, the battle, the buildings' levels)
		building(tower, 30050);
		awaitDialog(7);
		press(-6);
		battlePhase(war);
		warCommands(tower);
		choose(30061);
		awaitDialog(7);
		assertTrue(text(Dialog.current()).indexOf("\u56de\u5408\uff1a\n\u5efa\u7b510\u8010\u4e45-1") > 0);
		press(-6);
		warCommands(tower);
		choose(30059);
		awaitDialog(16);
		// its lines are rows the keys reach (the list scrolls), down to the newest: the end of the turn just fought
		ChildLink lines = Dialog.current().findChild(2);
		StringBuffer log = new StringBuffer();
		for (int i = 0; i < lines.childCount(); i++) {
			log.append(((TextLabel) lines.getChild(i)).getText()).append('\n');
			press(-2);
		}
		assertTrue(log.indexOf(GameState.currentPlayer.getName() + "\u52a0\u5165\u4e86\u5efa\u7b513\u7684\u519b\u961f") >= 0);
		assertTrue(log.indexOf("\u5efa\u7b510\u7b49\u7ea7\u964d\u4e3a") > 0);
		Widget newest = lines.selected;
		assertSame(lines.getChild(lines.childCount() - 1), newest);
		Object standIn = field(field(Harness.server, "world"), "war");
		assertTrue(((TextLabel) newest).getText().startsWith("\u7b2c" + ((Integer) field(standIn, "turn") - 1) + "\u56de\u5408\u6218\u6597\u7ed3\u675f"));
		assertTrue(!newest.isOutside() && newest.getAbsY() + newest.getHeight() <= lines.getAbsY() + lines.getHeight());
		press(-7);

		// 战报 in the fort loads the war's reports too; 返回 closes the fort
		warCommands(tower);
		choose(30052);
		awaitDialog(143);
		tap(Dialog.current().findWidget(14316));
		assertNotNull(war.reports);
		warCommands(tower);
		choose(30052);
		awaitDialog(143);
		tap(Dialog.current().findWidget(14306));
		assertNull(Dialog.findDialog(143));

		// the player leaves the war
		building(tower, 30057);
		leaveWar();
	}

	/** 视察战况: the fort; its recruits are loaded (招募), then listed; a recruit's battle is watched (观战中...) and left. */
	private static void watchRecruit(Widget tower, WarSession war) throws Exception {
		warCommands(tower);
		choose(30052);
		awaitDialog(143);
		assertTrue(text(Dialog.current()).indexOf(war.buildings[0].name) >= 0);
		assertEquals("a line each building", 12, text(Dialog.current()).split("\n").length);
		assertEquals(0, Dialog.current().findChild(14304).childCount());
		// the text is longer than its room: up puts the focus on it, down turns its pages to the last, then moves on
		WrappedTextList box = (WrappedTextList) Dialog.current().findWidget(1);
		assertTrue(box.pageCount > 1);
		press(-1);
		for (int i = 0; i < 20 && Dialog.current().getFocusedWidget() == box; i++) {
			press(-2);
		}
		assertEquals(14307, Dialog.current().getFocusedWidget().getId());
		assertEquals(box.pageCount - 1, box.pageIndex);
		tap(Dialog.current().findWidget(14307));
		assertTrue(Dialog.findDialog(143) == null);
		warCommands(tower);
		choose(30052);
		awaitDialog(143);
		ChildLink recruits = Dialog.current().findChild(14304);
		assertEquals(1, recruits.childCount());
		assertTrue(((TextLabel) recruits.getChild(0)).getText().startsWith("\u71d5\u5357\u98de"));
		recruits.select(0);
		tap(Dialog.current().findWidget(14315));
		await("the recruit's battle watched", new Condition() {
			public boolean holds() {
				return Game.battleBoard != null;
			}
		});
		assertTrue("spectating", Game.battleBoard.hasFlag(2048) && !Game.battleBoard.getBattleState().isFinished());
		assertEquals(10003, Game.currentBattle.getUnit(25).id);
		for (int i = 0; i < 100 && Game.battleBoard != null; i++) {
			press(-7);
		}
		assertSame("back to the war", war, Game.getSession());
	}

	/**
	 * Two players in the war, the second on a socket of its own: its refresh ends the battle phase, and the player is
	 * told of the turn too, on its own next refresh: the turn's report shows the levels the battle left, 战报 that turn.
	 */
	@Test
	public void t_warEachPlayerIsToldOfATurnAnotherPlayerEnded() throws Exception {
		Widget tower = enterWar();
		final WarSession war = Game.warSession;
		building(tower, 30050);
		awaitDialog(7);
		press(-6);
		// 战报 read before the battle
		warCommands(tower);
		choose(30061);
		awaitDialog(7);
		press(-6);
		Harness.Rival rival = new Harness.Rival();
		assertEquals(0, rival.send(Network.OP_REGISTER, d -> { d.writeUTF("soldier"); d.writeUTF("654321"); d.writeUTF(""); }));
		assertEquals(0, rival.send(Network.OP_CREATE_ROLE, d -> { d.writeUTF("\u6155\u5bb9\u7d2b\u82f1"); d.writeByte(1); }));
		assertEquals(0, rival.send(Network.OP_ENTER_SERVER, d -> { d.writeInt(1); d.writeInt(0); }));
		assertEquals(0, rival.send(Network.OP_WAR_STATE, d -> d.writeBoolean(true)));
		endPhase();
		await("the battle phase", new Condition() {
			public boolean holds() {
				return !war.isPreparing();
			}
		});
		// the player refreshed a moment ago: the rival's refresh is the one that ends the phase
		endPhase();
		assertEquals(0, rival.send(Network.OP_WAR_REFRESH, d -> { }));
		rival.socket.close();
		Object standIn = field(field(Harness.server, "world"), "war");
		int[] level = (int[]) field(standIn, "level");
		assertTrue(report().indexOf("\u7687\u5bab \uff1a" + level[0] + " / " + level[6]) > 0);
		warCommands(tower);
		choose(30061);
		awaitDialog(7);
		assertTrue(text(Dialog.current()).startsWith("\u7b2c" + ((Integer) field(standIn, "turn") - 1) + "\u56de\u5408\uff1a"));
		press(-6);
		building(tower, 30057);
		leaveWar();
	}

	/** At a battle phase a reserve is told it sits the battle out; a player who joined a building gets no box. */
	@Test
	public void u_warJoinedPlayerGetsNoBoxAtTheBattlePhase() throws Exception {
		Widget tower = enterWar();
		final WarSession war = Game.warSession;
		reserveTold();
		endPhase();
		report();
		building(tower, 30050);
		awaitDialog(7);
		press(-6);
		endPhase();
		await("the battle phase begun", new Condition() {
			public boolean holds() {
				return !war.isPreparing() && !war.hasFlag(32);
			}
		});
		assertNull(Dialog.findDialog(7));
		endPhase();
		report();
		building(tower, 30057);
		leaveWar();
	}

	/** In a battle phase the reserve watches the war's battles: a building's panel, 军权 -> 视察战况 -> 燕南飞 -> 观战. */
	@Test
	public void v_warReserveWatchesABattleInTheBattlePhase() throws Exception {
		Widget tower = enterWar();
		reserveTold();
		watchRecruit(tower, Game.warSession);
		building(tower, 30057);
		leaveWar();
	}

	/** The battle phase begun: a reserve is told it sits the battle out (a box, closed with OK). */
	private static void reserveTold() throws Exception {
		endPhase();
		await("the reserve told", new Condition() {
			public boolean holds() {
				Dialog told = Dialog.current();
				return told != null && told.kind() == 7 && ((WrappedTextList) told.findWidget(1)).getText().startsWith("\u8fdb\u5165\u6218\u6597\u9636\u6bb5");
			}
		});
		press(-6);
	}

	/** The skill shop after an upgrade: its rows built again from the stand-in, 重击 a level up, no slot rows. */
	@Test
	public void j_theSkillShopShowsTheUpgradedLevel() throws Exception {
		walk(9, 10);
		tapTile(9, 11);
		awaitDialog(72);
		final Dialog shop = Dialog.current();
		Equipment skill = null;
		for (int slot = 0; slot <= GameState.currentPlayer.skills.lastIndex; slot++) {
			Equipment e = GameState.currentPlayer.skills.getItem(slot);
			if (e != null && e.itemId == 601) {
				skill = e;
			}
		}
		final int level = skill.level;
		assertTrue(((TextLabel) shop.findChild(7210).getChild(0)).getText().endsWith(" Lv." + level));
		tap(shop.findChild(7210).getChild(0));
		await("the row at the new level", new Condition() {
			public boolean holds() {
				return ((TextLabel) shop.findChild(7210).getChild(0)).getText().endsWith(" Lv." + (level + 1));
			}
		});
		assertEquals(2, shop.findChild(7210).childCount());
		assertEquals(0, shop.findChild(30).childCount());
	}

	/** A battle wears what the player wears: the bag shows it at once, and the smith asks 2 copper a point. */
	@Test
	public void l_aBattlesWearShowsAndIsPricedAtTheSmith() throws Exception {
		final Comment me = GameState.currentPlayer;
		int worn = 0;
		for (int slot = 0; slot < SkillList.BAG_START; slot++) {
			Equipment e = me.skills.items[slot];
			worn += e != null && e.maxDurability > 0 && e.durability > 0 ? 1 : 0;
		}
		assertTrue("an item worn", worn > 0);
		int before = SkillList.calcRepair(me, (short) -1, true);
		GameState.jumpToMap(2, 5, 5);
		fight();
		await("back on the map", new Condition() {
			public boolean holds() {
				return Game.activeWindow == 20 && Game.currentBattle == null;
			}
		});
		int price = SkillList.calcRepair(me, (short) -1, true);
		assertEquals("a point off each worn item", before + 2 * worn, price);
		toMap(1, 6, 6);
		int copper = me.copper;
		walk(4, 10);
		tapTile(4, 11);
		awaitDialog(14);
		assertTrue(text(Dialog.current()).indexOf(price + ArmyView.currencyLabel(13)) >= 0);
		press(-6);
		awaitDialog(7);
		assertEquals(copper - price, me.copper);
	}

	@Test
	public void m_thePotionOfAPlayerFelledBeforeItsTurnStaysInTheBag() throws Exception {
		Comment me = GameState.currentPlayer;
		int potions = me.skills.countOf((short) 201);
		assertTrue("a potion in the bag", potions > 0);
		int hp = me.hp;
		// the wolves all act before the player, who has 1 hit point left in the battle: the first
		// blow fells him
		me.speedBonus -= 1000;
		me.recomputeRatings();
		try {
			GameState.jumpToMap(2, 5, 5);
			await("a battle", new Condition() {
				public boolean holds() {
					return Game.battleBoard != null;
				}
			});
			me.hp = 1;
			// 物品, a potion on the player, whose turn does not come
			step(56);
			step(53);
			step(53);
			assertEquals("the wolves won", 1, fight().result);
		} finally {
			me.speedBonus += 1000;
			me.recomputeRatings();
			me.hp = hp;
		}
		// the client used no potion, and the stand-in took none (the bag as the next login reads it)
		assertEquals(potions, me.skills.countOf((short) 201));
		toMap(1, 6, 6);
		GameState.loadBagFromServer(me);
		assertEquals(potions, me.skills.countOf((short) 201));
	}

	@Test
	public void n_thePotionUsedInAServerBattleLeavesTheBag() throws Exception {
		Comment me = GameState.currentPlayer;
		int potions = me.skills.countOf((short) 201);
		assertTrue("a potion in the bag", potions > 0);
		// next to the bandits (山贼) of map 2, a group the client has no data for: the stand-in fights it
		GameState.jumpToMap(2, 15, 12);
		await("a battle", new Condition() {
			public boolean holds() {
				return Game.battleBoard != null;
			}
		});
		assertTrue("fought on the stand-in", Game.currentBattle.getMode() != 0);
		// 物品, a potion on the player
		step(56);
		step(53);
		step(53);
		fight();
		// the bag as the stand-in took it, and as the next login reads it
		assertEquals(potions - 1, me.skills.countOf((short) 201));
		toMap(1, 6, 6);
		GameState.loadBagFromServer(me);
		assertEquals(potions - 1, me.skills.countOf((short) 201));
	}
}
