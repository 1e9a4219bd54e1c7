package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.await;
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
 * The task job as a user does it against the stand-in: the task a king publishes from the country page
 * and the units it takes.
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
		Harness.settle();
		tap(rows.getChild(i));
	}

	private static void button(int id) throws Exception {
		tap(Dialog.current().findWidget(id));
	}

	/** The widget id given the focus, as the arrow keys do on a page longer than the screen, and the fire key pressed. */
	private static void fire(int id) throws Exception {
		Dialog.current().setFocus(Dialog.current().findWidget(id));
		Harness.settle();
		press(FIRE);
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
		fire(9700);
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
		// back from the units, the task counts them again
		await("counted on return", () -> note().count == 1);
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
		fire(9700);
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

	@Test
	public void taskReadBackWhenLoadedAgain() throws Exception {
		// the country loaded anew from the stand-in: its published task comes with it
		task();
		await("counted", () -> note().count == 1);
		assertEquals(GameState.currentPlayer.getName() + ";", note().text);
	}
}
