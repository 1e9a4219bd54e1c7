package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.awaitDialog;
import static unnamed.Harness.awaitWindow;
import static unnamed.Harness.npc;
import static unnamed.Harness.press;
import static unnamed.Harness.tap;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The country, army and troop jobs as a user does them at the country NPCs of the first map: the
 * country page and its tabs, the army's commands, a troop made and loaded, the country list and
 * the applications. One world is entered for them all; leaving the country comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CountryJobsTest {

	private static final int FIRE = -5, LEFT = -6, BACK = -7;

	@BeforeClass
	public static void world() throws Exception {
		Harness.enterWorld();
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
		return w instanceof TextLabel ? ((TextLabel) w).getText()
				: w instanceof ContainerView && ((ContainerView) w).childCount() > 0 ? text(((ContainerView) w).getChild(0)) : "";
	}

	/**
	 * Selects the row of list id whose text starts with label and presses it: tabs are tapped, other rows (which
	 * the small headless screen may have scrolled away) are reached as the arrow keys do and fired.
	 */
	private static void choose(int id, String label) throws Exception {
		ChildLink rows = Dialog.current().findChild(id);
		for (int i = 0; i < rows.childCount(); i++) {
			if (text(rows.getChild(i)).startsWith(label)) {
				if (rows.layoutParams[0] == 1) {
					tap(rows.getChild(i));
				} else {
					fire(rows.getChild(i));
				}
				return;
			}
		}
		StringBuffer all = new StringBuffer();
		for (int i = 0; i < rows.childCount(); i++) {
			all.append(' ').append(text(rows.getChild(i)));
		}
		throw new AssertionError("no " + label + " in" + all);
	}

	/** Moves the focus of the menu on show down to the choice of code, and chooses it. */
	private static void code(int code) throws Exception {
		for (int i = 0; i < 10 && !isCode(Dialog.current().getFocusedWidget(), code); i++) {
			press(-2);
		}
		assertTrue("no choice " + code, isCode(Dialog.current().getFocusedWidget(), code));
		press(FIRE);
	}

	private static boolean isCode(Widget w, int code) {
		return w != null && (w.getCode() == code || new Integer(code).equals(w.getValue()));
	}

	/** Gives a widget the focus and presses the fire key. */
	private static void fire(Widget w) throws Exception {
		Dialog.current().setFocus(w);
		Harness.settle();
		press(FIRE);
	}

	/** A row of the command NPC 国务官's menu. */
	private static void command(String label) throws Exception {
		npc(17, 13);
		awaitDialog(212);
		choose(21201, label);
	}

	/** The own country's page (国务官 -> 国家), its tab 指令: the commands (kind 141). */
	private static void commands() throws Exception {
		command("\u56fd\u5bb6");
		awaitDialog(74);
		choose(7402, "\u6307\u4ee4");
		awaitDialog(141);
	}

	/** 国家 -> 指令, its 军队 tab, 编制 (14215): the troops (kind 136). */
	private static void troops() throws Exception {
		commands();
		choose(14202, "\u519b\u961f");
		fire(Dialog.current().findWidget(14215));
		awaitDialog(136);
	}

	private static Army army() {
		return Dialog.current().getDispatcher().getArmy();
	}

	@Test
	public void a_commandScreenIsLeft() throws Exception {
		commands();
		press(BACK);
		awaitDialog(74);
	}

	@Test
	public void b_countryListAndApplications() throws Exception {
		npc(15, 7);
		awaitDialog(74);
		assertTrue(army().troops.size() >= 1);
		assertEquals(0, army().id);
		home();
		npc(18, 4);
		awaitDialog(74);
		assertEquals(1, Dialog.current().getMode());
		assertTrue(army().isMember(GameState.currentPlayer));
		// 紫萱 asked to join: accepted (30035 in her row), she is gone from the applications and a member
		ContainerView row = (ContainerView) Dialog.current().findChild(7702).getChild(0);
		assertEquals("\u7d2b\u8431", text(row));
		fire(((ContainerView) row.getChild(1)).getChild(0));
		Harness.await("the application answered", () -> army().heroes.isEmpty());
		home();
		command("\u56fd\u5bb6");
		awaitDialog(74);
		choose(7702, "\u7d2b\u8431");
		awaitDialog(93);
	}

	@Test
	public void c_troopMadeAndLoaded() throws Exception {
		command("\u519b\u961f");
		awaitDialog(74);
		// the first time a troop of the player's is made; its page is the one shown
		assertEquals(GameState.currentPlayer.getId(), army().commander);
		int troop = army().id;
		assertTrue(GameState.currentPlayer.armyId() > 0);
		home();
		command("\u519b\u961f");
		awaitDialog(74);
		assertEquals(troop, army().id);
	}

	@Test
	public void d_heroMenuFromTheCountryPage() throws Exception {
		command("\u56fd\u5bb6");
		awaitDialog(74);
		choose(7702, "\u97e9\u83f1\u7eb1");
		awaitDialog(93);
		assertEquals("\u97e9\u83f1\u7eb1", Dialog.current().getDispatcher().getTarget().getName());
	}

	@Test
	public void dd_memberKickedByTheKing() throws Exception {
		command("\u56fd\u5bb6");
		awaitDialog(74);
		int heroes = army().heroes.size();
		choose(7702, "\u97e9\u83f1\u7eb1");
		awaitDialog(93);
		choose(9302, "\u8e22\u51fa\u56fd\u5bb6");
		awaitDialog(14);
		press(LEFT);
		awaitDialog(7);
		home();
		command("\u56fd\u5bb6");
		awaitDialog(74);
		assertEquals(heroes - 1, army().heroes.size());
	}

	@Test
	public void e_buildingUpgradedFromTheSettings() throws Exception {
		command("\u56fd\u5bb6");
		awaitDialog(74);
		int points = army().points;
		byte[] levels = (byte[]) army().buildings.clone();
		choose(7402, "\u8bbe\u7f6e");
		assertTrue(Dialog.current().findWidget(7411).isVisible());
		// 皇宫 stands at level 1: its command upgrades it, for 10 order points
		choose(7907, "\u7687\u5bab");
		// the page shows the palace one level up, the other buildings as they were
		Harness.await("upgraded", () -> army().buildings[0] == levels[0] + 1);
		levels[0]++;
		assertTrue(java.util.Arrays.equals(levels, army().buildings));
		assertEquals(points - 10, army().points);
		assertTrue(text(Dialog.current().findChild(7907).getChild(0)).startsWith("\u7687\u5bab " + levels[0]));
		home();
		command("\u56fd\u5bb6");
		awaitDialog(74);
		assertEquals(points - 10, army().points);
		assertEquals(levels[0], army().buildings[0]);
	}

	@Test
	public void ea_keysOnTheCommandsAfterAnUpgrade() throws Exception {
		command("\u56fd\u5bb6");
		awaitDialog(74);
		int points = army().points;
		byte[] levels = (byte[]) army().buildings.clone();
		choose(7402, "\u8bbe\u7f6e");
		choose(7907, "\u7687\u5bab");
		Harness.await("upgraded", () -> army().points == points - 10);
		// the page built again: the keys still act on the commands, down to the next building's and fire
		press(-2);
		press(FIRE);
		Harness.await("the next upgraded", () -> army().buildings[1] == levels[1] + 1);
		assertEquals(points - 20, army().points);
	}

	@Test
	public void f_troopOrdersFromTheCommands() throws Exception {
		troops();
		assertEquals(GameState.currentPlayer.getId(), army().commander);
		press(BACK);
		awaitDialog(141);
	}

	@Test
	public void h_troopTechnologyResearched() throws Exception {
		troops();
		int level = army().buildings[0];
		choose(13901, "\u7687\u5bab");
		fire(Dialog.current().findWidget(30103));
		home();
		// the troop loaded anew: its palace one level up
		command("\u519b\u961f");
		awaitDialog(74);
		assertEquals(level + 1, army().buildings[0]);
	}

	@Test
	public void i_troopSentIntoTheFight() throws Exception {
		commands();
		choose(14202, "\u519b\u961f");
		fire(Dialog.current().findWidget(14218));
		home();
		command("\u519b\u961f");
		awaitDialog(74);
		assertEquals(1, army().mode);
	}

	@Test
	public void g_corpsOfTheWar() throws Exception {
		npc(12, 6);
		awaitDialog(7);
		press(LEFT);
		assertNotNull(Game.warSession);
		// a building's 军权 (30055), its commanders (30053): the corps dialog
		towerMenu();
		code(30055);
		awaitDialog(16);
		code(30053);
		awaitDialog(131);
		assertTrue(text(Dialog.current().findChild(13104).getChild(0)).startsWith("\u4e91\u5929\u6cb3"));
		// the player's own buy orders, from the corps
		fire(Dialog.current().findWidget(30058));
		awaitDialog(68);
		assertEquals(4, Dialog.current().getMode());
		press(BACK);
		awaitDialog(131);
		leaveWar();
	}

	@Test
	public void z_noCountryNoPage() throws Exception {
		command("\u79bb\u5f00\u519b\u961f");
		awaitDialog(14);
		press(LEFT);
		awaitDialog(7);
		home();
		command("\u56fd\u5bb6");
		awaitDialog(7);
		assertNull(Dialog.findDialog(74));
	}

	@Test
	public void ab_countryPageOfTheCommandNpcInItsNormalMode() throws Exception {
		command("\u56fd\u5bb6");
		awaitDialog(74);
		// on tab 1 (指令 highlighted), not as the applications: no member's row accepts or refuses him
		assertEquals(0, Dialog.current().getMode());
		assertEquals(1, Dialog.current().findChild(7402).selectedIndex);
		ChildLink heroes = Dialog.current().findChild(7702);
		assertTrue(heroes.childCount() > 0);
		for (int i = 0; i < heroes.childCount(); i++) {
			assertTrue(!((ContainerView) heroes.getChild(i)).getChild(1).isVisible());
		}
	}

	@Test
	public void bb_informationReachableWithMoreHeroes() throws Exception {
		npc(12, 10);
		awaitDialog(74);
		assertTrue(army().heroes.size() >= 4);
		// the information group fits under the text: 发布任务, the heroes (their list scrolls) and the stances
		for (int id : new int[] { 7410, 9700, 7702, 7718 }) {
			assertTrue("cut away: " + id, !Dialog.current().findWidget(id).isOutside());
		}
		fire(Dialog.current().findWidget(9700));
		awaitDialog(97);
	}

	@Test
	public void zz_leavingWithoutACountryIsRefused() throws Exception {
		command("\u79bb\u5f00\u519b\u961f");
		awaitDialog(14);
		press(LEFT);
		awaitDialog(7);
		assertEquals("\u4f60\u8fd8\u6ca1\u6709\u52a0\u5165\u56fd\u5bb6\uff01", ((WrappedTextList) Dialog.current().findWidget(1)).getText());
	}

	/** The war's city (a building's 城市, 30056), its store tab 仓库: the store loaded from the stand-in. */
	private static Bag cityStore() throws Exception {
		towerMenu();
		code(30056);
		awaitDialog(79);
		choose(7442, "\u4ed3\u5e93");
		Harness.await("the store shown", () -> Dialog.current().findWidget(34).isVisible());
		return Dialog.current().getDispatcher().getBag();
	}

	@Test
	public void ga_cityStoreOfTheKing() throws Exception {
		npc(12, 6);
		awaitDialog(7);
		press(LEFT);
		Bag first = cityStore();
		int kept = first.items.size();
		// a bag item put in: the store lists it; the city opened anew loads it from the stand-in, and it is taken out
		choose(34, "\u80cc\u5305");
		fire(Dialog.current().findWidget(11140));
		Harness.await("stored", () -> first.items.size() == kept + 1);
		Equipment item = (Equipment) first.items.lastElement();
		press(BACK);
		Bag store = cityStore();
		assertEquals(kept + 1, store.items.size());
		choose(34, item.displayName(false));
		fire(Dialog.current().findWidget(11141));
		Harness.await("taken", () -> store.items.size() == kept);
		assertTrue(text(Dialog.current().findChild(34).getChild(0)).startsWith("\u80cc\u5305"));
		leaveWar();
	}

	@Test
	public void gb_aStoreRowIsNotStoredAgain() throws Exception {
		npc(12, 6);
		awaitDialog(7);
		press(LEFT);
		Bag first = cityStore();
		int kept = first.items.size();
		// two bag items put in, the second taken out again (back to its own bag slot, as the client puts it)
		for (int i = 0; i < 2; i++) {
			choose(34, "\u80cc\u5305");
			fire(Dialog.current().findWidget(11140));
		}
		Harness.await("stored", () -> first.items.size() == kept + 2);
		fire(Dialog.current().findChild(34).getChild(kept + 1));
		fire(Dialog.current().findWidget(11141));
		Harness.await("taken", () -> first.items.size() == kept + 1);
		// 存入 on the first one's row: the store stays as it is, here and opened anew
		fire(Dialog.current().findChild(34).getChild(kept));
		fire(Dialog.current().findWidget(11140));
		assertEquals(kept + 1, first.items.size());
		press(BACK);
		assertEquals(kept + 1, cityStore().items.size());
		leaveWar();
	}

	@Test
	public void gc_anItemTakenOutIsUsed() throws Exception {
		npc(12, 6);
		awaitDialog(7);
		press(LEFT);
		Bag store = cityStore();
		int kept = store.items.size();
		// 布衣 and 金创药 put in from their bag rows, 金创药 taken out: the client puts it back in its own slot
		choose(34, "\u80cc\u5305 \u5e03\u8863");
		fire(Dialog.current().findWidget(11140));
		choose(34, "\u80cc\u5305 \u91d1\u521b\u836f");
		fire(Dialog.current().findWidget(11140));
		Harness.await("stored", () -> store.items.size() == kept + 2);
		choose(34, "\u91d1\u521b\u836f");
		fire(Dialog.current().findWidget(11141));
		Harness.await("taken", () -> store.items.size() == kept + 1);
		leaveWar();
		// used from the bag: the stand-in has it where the client does
		press(51);
		awaitDialog(2);
		choose(34, "\u91d1\u521b\u836f");
		awaitDialog(4);
		choose(4, "\u4f7f\u7528");
		awaitDialog(7);
		assertEquals("\u4f7f\u7528\u6210\u529f", Dialog.current().title.getText());
	}

	/** The menu of the war's 上箭塔 (kind 15), tapped on the war's screen. */
	private static void towerMenu() throws Exception {
		Widget tower = Game.warSession.gameCanvas.findChild(13001).getChild(3);
		Harness.tap(tower.getX() + 4, tower.getY() + 4);
		awaitDialog(15);
	}

	/** Every dialog closed, the war's screen is under them again (with any message the war pushed meanwhile): 离开战场 from the tower. */
	private static void leaveWar() throws Exception {
		while (Dialog.current() != null) {
			press(BACK);
		}
		towerMenu();
		code(30057);
		awaitDialog(14);
		press(LEFT);
		awaitWindow(20);
	}
}
