package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.awaitDialog;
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
 * Job 34 as a user does it against the stand-in: the task a king publishes from the country page
 * and the units it takes, the battle script from the skills, the stone board of the stone NPCs.
 * One world serves them all; each starts from the world with no dialog open.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SlotJobsTest {

	private static final int FIRE = -5, LEFT = -6, BACK = -7;

	@BeforeClass
	public static void enter() throws Exception {
		Harness.enterWorld();
		// a country of the player's own: the player is its king
		npc(6, 13);
		awaitDialog(Camera.KIND);
		((Camera) Dialog.current().handler).setValue(0, "\u8d75\u56fd");
		press(LEFT);
		awaitDialog(7);
	}

	@AfterClass
	public static void stop() {
		Harness.stop();
	}

	@Before
	public void home() throws Exception {
		for (int i = 0; i < 10 && Dialog.isOpen(); i++) {
			press(BACK);
		}
	}

	private static String text(Widget w) {
		return w instanceof TextLabel ? ((TextLabel) w).getText() : "";
	}

	/** The text of a message dialog. */
	private static String message() throws Exception {
		java.lang.reflect.Field text = WrappedTextList.class.getDeclaredField("text");
		text.setAccessible(true);
		return (String) text.get(Dialog.current().findWidget(1));
	}

	/** Selects row i of list id and taps it. */
	private static void row(int id, int i) throws Exception {
		ChildLink rows = Dialog.current().findChild(id);
		rows.select(i);
		Thread.sleep(100);
		tap(rows.getChild(i));
	}

	private interface Check {
		boolean holds() throws Exception;
	}

	/** Waits until what a step does is seen (the game thread takes a key or tap in its own time). */
	private static void await(String what, Check check) throws Exception {
		for (int i = 0; i < 200 && !check.holds(); i++) {
			Thread.sleep(50);
		}
		assertTrue(what, check.holds());
	}

	private static void button(int id) throws Exception {
		tap(Dialog.current().findWidget(id));
	}

	/** The country page of the command NPC, then its task dialog. */
	private static Army task() throws Exception {
		npc(17, 13);
		awaitDialog(212);
		ChildLink menu = Dialog.current().findChild(21201);
		for (int i = 0; i < menu.childCount(); i++) {
			if (text(menu.getChild(i)).equals("\u56fd\u5bb6")) {
				row(21201, i);
			}
		}
		awaitDialog(74);
		// its information tab: the tab the task dialog has run again when it closes
		row(7402, 0);
		awaitDialog(74);
		button(9700);
		awaitDialog(97);
		return Dialog.current().getDispatcher().getArmy();
	}

	private static Notice note() {
		return (Notice) Dialog.current().findChild(9701).value.getValue();
	}

	@Test
	public void taskPublishedWithItsUnits() throws Exception {
		Army army = task();
		button(9705);
		awaitDialog(98);
		row(9805, 0);
		button(9807);
		await("in the task", () -> army.contains(GameState.currentPlayer));
		assertTrue(text(Dialog.current().findChild(9805).getChild(0)).startsWith("[\u2713]"));
		// the points the task was opened with are set: the task is to be sent when it closes
		button(9802);
		await("points set", () -> army.hasFlag(0x800));
		button(909);
		awaitDialog(97);
		button(9709);
		awaitDialog(7);
		assertTrue(message().indexOf("\u53d1\u5e03\u4efb\u52a1\u6210\u529f") >= 0);
		press(LEFT);
		awaitDialog(97);
		// closed without publishing again: the set points are sent and the country page runs its tab again
		press(BACK);
		awaitDialog(14);
		button(3);
		awaitDialog(74);
		assertFalse(army.hasFlag(0x800));
		// opened again, the task counts the unit still assigned
		button(9700);
		awaitDialog(97);
		await("counted", () -> note().count == 1);
		assertEquals(GameState.currentPlayer.getName() + ";", note().text);
	}

	@Test
	public void unitsDisbandedLeaveTheTaskEmpty() throws Exception {
		Army army = task();
		button(9705);
		awaitDialog(98);
		if (!army.contains(GameState.currentPlayer)) {
			row(9805, 0);
			button(9807);
		}
		assertFalse(army.units.isEmpty());
		// the right soft key (code 1) disbands the units and has the task count them again
		press(BACK);
		awaitDialog(97);
		assertTrue(army.units.isEmpty());
		await("counted", () -> note().count == 0 && "".equals(note().text));
	}

	/** The script NPC's dialog, the last of its skills picked. */
	private static ScriptUtil script() throws Exception {
		npc(9, 1);
		awaitDialog(91);
		ChildLink skills = Dialog.current().findChild(9103);
		row(9103, skills.childCount() - 1);
		ScriptUtil script = Dialog.current().getDispatcher().getScript();
		int skill = ((Integer) skills.getChild(skills.childCount() - 1).getValue()).intValue();
		// a skill other than the script's, so that picking it shows
		script.selected = skill + 1;
		button(9107);
		await("skill picked", () -> script.selected == skill);
		return script;
	}

	@Test
	public void scriptFilledAndAimed() throws Exception {
		ScriptUtil script = script();
		script.slots[2] = script.selected + 1;
		button(9102);
		await("every slot filled", () -> script.slots[2] == script.selected);
		for (int i = 0; i < ScriptUtil.SLOTS; i++) {
			assertEquals(script.selected, script.slots[i]);
		}
		// the left soft key (114) aims the script as the player's options say, and closes
		script.target = GameState.currentPlayer.getOptions() + 1;
		press(LEFT);
		await("aimed and closed", () -> Dialog.findDialog(91) == null);
		assertEquals(GameState.currentPlayer.getOptions(), script.target);
	}

	@Test
	public void scriptSlotsSetThenActive() throws Exception {
		ScriptUtil script = script();
		button(9101);
		button(9104);
		awaitDialog(92);
		// the last slot (code 9206) is a slot, not the handler's list code 9207
		script.slots[ScriptUtil.SLOTS - 1] = script.selected + 1;
		row(9201, ScriptUtil.SLOTS - 1);
		await("last slot set", () -> script.slots[ScriptUtil.SLOTS - 1] == script.selected);
		assertEquals(ScriptUtil.SLOTS - 1, script.slot);
		// closed, the script is the one battles follow, and its window is closed with it
		press(BACK);
		await("closed", () -> Dialog.findDialog(91) == null);
		assertTrue(ScriptUtil.active == script);
		assertTrue(Dialog.findDialog(92) == null);
	}

	@Test
	public void stoneSlotPicked() throws Exception {
		npc(3, 13);
		awaitDialog(90);
		row(9001, 2);
		await("slot picked", () -> Game.getStoneSlots().selectedSlot == 2);
		assertTrue(text(Dialog.current().findChild(9001).getChild(2)).startsWith("> "));
		// under it, the pad puts the next stone there
		press(BACK);
		awaitDialog(89);
		button(8904);
		await("stone put", () -> Game.getStoneSlots().stones[2] == 2);
		assertEquals(3, Game.getStoneSlots().selectedSlot);
	}

	@Test
	public void stonesPutThenCleared() throws Exception {
		npc(3, 13);
		awaitDialog(90);
		press(BACK);
		awaitDialog(89);
		StoneSlots stones = (StoneSlots) Dialog.current().findChild(8901).value.getValue();
		assertTrue(stones == Game.getStoneSlots());
		button(8902);
		button(8903);
		button(8906);
		await("stones put", () -> stones.stones[1] == 4);
		assertEquals(1, stones.stones[0]);
		assertEquals(4, stones.stones[1]);
		assertEquals(2, stones.selectedSlot);
		assertEquals("2. \u5b9d\u77f34", text(Dialog.current().findChild(8901).getChild(1)));
		button(8902);
		await("cleared", () -> stones.stones[0] == 0);
		assertEquals(0, stones.selectedSlot);
	}
}
