package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.awaitDialog;
import static unnamed.Harness.npc;
import static unnamed.Harness.press;
import static unnamed.Harness.tap;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The item jobs as a user does them in the world: the bag and its item menu, compose, decompose
 * and the point exchange at their NPCs, the NPC shop, the stall. Rows are chosen as the arrow
 * keys do (the list scrolls to them) and then tapped.
 */
public class ItemJobsTest {

	private Comment me;

	@Before
	public void world() throws Exception {
		Harness.enterWorld();
		me = GameState.currentPlayer;
	}

	/** The next test starts the MIDlet anew in this JVM: what this one left open goes. */
	@After
	public void stop() {
		Harness.stop();
		Dialog.closeAll();
		GameState.stallItems = GameState.decomposeItems = null;
		GameState.loginAccount = GameState.loginPassword = GameState.accountName = GameState.accountPassword = "";
		try {
			RecordStore.deleteRecordStore("sjol");
		} catch (Exception e) {
		}
		Game.instance = null;
	}

	private static String text(Widget w) {
		return w instanceof TextLabel ? ((TextLabel) w).getText() : "";
	}

	private static Widget find(ContainerView box, String label) {
		for (int i = 0; i < box.childCount(); i++) {
			Widget w = box.getChild(i);
			if (w.isVisible() && text(w).startsWith(label)) {
				return w;
			}
			Widget found = w.isVisible() && w instanceof ContainerView ? find((ContainerView) w, label) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The last visible widget whose text starts with label, null when none. */
	private static Widget last(ContainerView box, String label) {
		Widget found = null;
		for (int i = 0; i < box.childCount(); i++) {
			Widget w = box.getChild(i);
			if (w.isVisible() && text(w).startsWith(label)) {
				found = w;
			}
			Widget inner = w.isVisible() && w instanceof ContainerView ? last((ContainerView) w, label) : null;
			found = inner != null ? inner : found;
		}
		return found;
	}

	/** Waits for the player's copper to become value (the stand-in pushes the player's record). */
	private void awaitCopper(final int value) throws InterruptedException {
		Harness.await("the copper " + value + ", not " + me.copper, () -> me.copper == value);
	}

	/**
	 * Moves a list's selection to the row whose text starts with label, as the arrow keys do (it
	 * scrolls into view), once the top dialog shows that row (a reply may fill it after a message).
	 */
	private static Widget select(final String label) throws InterruptedException {
		Harness.await(label, () -> Dialog.current() != null && find(Dialog.current().root, label) != null);
		return select(find(Dialog.current().root, label));
	}

	/** Moves a list's selection to the row w, as the arrow keys do. */
	private static Widget select(Widget w) {
		assertNotNull(w);
		ChildLink list = w.getParent();
		for (int i = 0; list != null && list.layoutParams[0] != 1 && i < list.childCount(); i++) {
			if (list.getChild(i) == w) {
				list.select(i);
			}
		}
		return w;
	}

	/** Taps the row or tab whose text starts with label in the top dialog. */
	private static void choose(String label) throws Exception {
		tap(select(label));
	}

	private static void type(int field, String value) {
		((Camera) Dialog.current().handler).setValue(field, value);
	}

	private static void button(int id) throws Exception {
		tap(Dialog.current().findWidget(id));
	}

	/** An item of the player by name, null when none. */
	private Equipment item(String name) {
		for (int i = 0; i < me.skills.items.length; i++) {
			if (me.skills.getItem(i) != null && name.equals(me.skills.getItem(i).name)) {
				return me.skills.getItem(i);
			}
		}
		return null;
	}

	@Test
	public void bagItemMenu() throws Exception {
		// the bag comes with the holder's level and money (the shop and equip checks need them)
		assertEquals(12, me.getLevel());
		assertEquals(5000, me.copper);
		press(51);
		awaitDialog(2);
		Equipment sword = item("\u6728\u5251");
		choose("\u6728\u5251");
		awaitDialog(4);
		choose("\u88c5\u5907");
		assertSame(sword, me.skills.getItem(0));
		choose("\u6728\u5251");
		choose("\u88c5\u5907\u7ed1\u5b9a");
		awaitDialog(14);
		press(-6);
		press(-6);
		assertTrue(sword.isBound());
		choose("\u6728\u5251");
		choose("\u89e3\u9664\u88c5\u5907");
		assertEquals(30, sword.id);

		choose("\u91d1\u521b\u836f");
		choose("\u4f7f\u7528");
		press(-6);
		assertEquals(4, item("\u91d1\u521b\u836f").count);

		// a gem into the clothes: the gem is used up whether it holds or not
		Equipment clothes = item("\u5e03\u8863");
		choose("\u5e03\u8863");
		choose("\u5b9d\u77f3\u9576\u5d4c");
		choose("\u7ea2\u5b9d\u77f3");
		assertNull(item("\u7ea2\u5b9d\u77f3"));
		assertTrue(clothes.gemCount == 1 || clothes.lastEmbedFailed());
		press(-6);
		// the picker no longer offers the gem used up
		assertEquals(15, Dialog.current().kind());
		assertNull(find(Dialog.current().root, "\u7ea2\u5b9d\u77f3"));
		press(-7);
		press(-7);

		// the clothes are not appraised: a scroll shows the new record, which replaces them
		assertTrue(clothes.isAppraised());
		choose("\u5e03\u8863");
		choose("\u88c5\u5907\u9274\u5b9a");
		choose("\u66ff\u6362\u5c5e\u6027");
		assertFalse(item("\u5e03\u8863").isAppraised());
		assertNull(item("\u9274\u5b9a\u5377\u8f74"));
		choose("\u8fd4\u56de");
		awaitDialog(2);

		choose("\u98de\u884c\u7b26");
		awaitDialog(4);
		// the charm's value in its own currency (the stand-in prices it in 金叶)
		assertTrue(((WrappedTextList) Dialog.current().findWidget(1)).getText().indexOf("\u4ef7\u503c:2\u91d1\u53f6") >= 0);
		choose("\u4e22\u5f03");
		awaitDialog(14);
		press(-6);
		assertNull(item("\u98de\u884c\u7b26"));

		// organizing packs the bag by kind as the server does: clothes, sword, pet, potions ...
		button(38);
		assertEquals("\u5e03\u8863", me.skills.getItem(30).name);
		assertEquals("\u6728\u5251", me.skills.getItem(31).name);
		assertEquals("\u7075\u72d0", me.skills.getItem(32).name);
		assertNull(me.skills.getItem(39));
	}

	@Test
	public void healItemsFromTheItemList() throws Exception {
		me.hp = 60;
		press(-6);
		choose("\u7269\u54c1");
		awaitDialog(35);
		choose("\u4e00\u952e\u56de\u8840");
		button(7);
		// two potions of 100 bring 60 to the full 200
		assertEquals(200, me.hp);
		assertEquals(3, item("\u91d1\u521b\u836f").count);
	}

	@Test
	public void decomposeComposeAndExchange() throws Exception {
		press(51);
		awaitDialog(2);
		choose("\u5206\u89e3");
		choose("\u6728\u5251");
		choose("\u653e\u5165\u5206\u89e3");
		choose("\u5e03\u8863");
		choose("\u653e\u5165\u5206\u89e3");
		button(38);
		choose("\u5168\u90e8\u5206\u89e3");
		// two items of quality 1 give 2 ores each, for half their value (350 / 2)
		assertEquals(4, item("\u94c1\u77ff").count);
		assertEquals(5000 - 175, me.copper);
		press(-6);
		press(-7);

		npc(14, 11);
		awaitDialog(201);
		choose("\u7cbe\u94a2\u5200");
		button(11183);
		choose("\u786e\u5b9a\u5408\u6210");
		awaitDialog(14);
		press(-6);
		assertNotNull(item("\u7cbe\u94a2\u5200"));
		assertEquals(1, item("\u94c1\u77ff").count);
		assertEquals(5000 - 175 - 500, me.copper);
		press(-6);
		press(-7);

		npc(7, 3);
		awaitDialog(201);
		choose("\u98de\u884c\u7b26");
		button(11187);
		awaitDialog(Camera.KIND);
		press(-6);
		awaitDialog(14);
		press(-6);
		assertEquals(250, me.honorPoints);
		assertEquals(2, me.skills.countOf(item("\u98de\u884c\u7b26").itemId));
	}

	@Test
	public void composeRounds() throws Exception {
		// a second sword, so the material is picked (the reforge recipe's material is the sword itself)
		npc(14, 4);
		awaitDialog(68);
		choose("\u6728\u5251");
		button(6813);
		press(-6);
		press(-7);
		npc(14, 11);
		awaitDialog(201);
		choose("\u6728\u5251");
		button(11183);
		choose("\u786e\u5b9a\u5408\u6210");
		assertEquals(27, Dialog.current().nextCode());
		Equipment picked = me.skills.getItem(40);
		tap(select(last(Dialog.current().root, "\u6728\u5251")));
		tap(select(last(Dialog.current().root, "\u6728\u5251")));
		awaitDialog(14);
		press(-6);
		// a sword not reforged yet is used up for one a level up: the next round's material
		Harness.await("the round's result", () -> Dialog.current().nextCode() == 28);
		assertNull(me.skills.findByInstance(picked.instanceId));
		choose("\u7ee7\u7eed\u5408\u6210");
		awaitDialog(14);
		press(-6);
		// a reforged one is offered new attributes, which replace its own
		choose("\u66ff\u6362\u5c5e\u6027\u4e0e\u6280\u80fd");
		Equipment made = null;
		int swords = 0;
		for (int i = SkillList.BAG_START; i <= me.skills.lastIndex; i++) {
			if (me.skills.getItem(i) != null && "\u6728\u5251".equals(me.skills.getItem(i).name)) {
				swords++;
				made = me.skills.getItem(i).effect2Value > 0 ? me.skills.getItem(i) : made;
			}
		}
		assertEquals(2, swords);
		assertNotNull(made);
		assertEquals(3, made.effect2Value);
		assertEquals(5000 - 200 - 100 - 100, me.copper);
	}

	@Test
	public void shopBuysAndSells() throws Exception {
		npc(14, 4);
		awaitDialog(68);
		choose("\u6728\u5251");
		button(6813);
		press(-6);
		assertEquals(4800, me.copper);
		assertEquals("\u6728\u5251", me.skills.getItem(40).name);

		// 30 potions in one step, onto the potions held
		choose("\u91d1\u521b\u836f");
		button(4211);
		press(-6);
		assertEquals(4800 - 30 * 50, me.copper);
		assertEquals(35, item("\u91d1\u521b\u836f").count);

		choose("\u51fa\u552e");
		assertEquals("\u5356\u51fa", text(Dialog.current().findWidget(6813)));
		choose("\u98de\u884c\u7b26");
		button(6813);
		press(-6);
		assertNull(item("\u98de\u884c\u7b26"));
		assertNull(find(Dialog.current().root, "\u98de\u884c\u7b26"));
		// the sale's price (1 copper) reaches the money shown
		awaitCopper(3301);

		// the sword just bought is sold too (it is the last row: the bag's last slot)
		tap(select(last(Dialog.current().root, "\u6728\u5251")));
		button(6813);
		press(-6);
		assertNull(me.skills.getItem(40));
		awaitCopper(3401);
	}

	@Test
	public void stallShelfStartRecordsEndAndVisit() throws Exception {
		press(51);
		awaitDialog(2);
		choose("\u6446\u644a");
		choose("\u91d1\u521b\u836f");
		choose("\u4e0a\u67b6");
		awaitDialog(Camera.KIND);
		press(-6);
		assertEquals(1, GameState.stallItems.size());
		button(38);
		awaitDialog(Camera.KIND);
		press(-6);
		press(-6);
		assertTrue(me.isStalling());
		assertTrue(item("\u91d1\u521b\u836f").isOnStall());
		button(43);
		awaitDialog(7);
		press(-6);
		// ending it from the bag frees the player and the goods
		button(38);
		assertFalse(me.isStalling());
		assertFalse(item("\u91d1\u521b\u836f").isOnStall());
		press(-7);

		// the other player keeps a stall: three potions at 60 copper
		ArmyView her = GameState.getNpcById(10002);
		assertTrue(her.isStalling());
		// a tap on her figure on the map opens her menu
		Harness.tapTile(her.getTileX(), her.getTileY());
		awaitDialog(93);
		choose("\u67e5\u770b\u6446\u644a");
		awaitDialog(68);
		choose("\u91d1\u521b\u836f");
		button(6813);
		awaitDialog(Camera.KIND);
		press(-6);
		press(-6);
		Equipment bought = me.skills.getItem(SkillList.STORE_START);
		assertEquals("\u91d1\u521b\u836f", bought.name);
		assertEquals(SkillList.STORE_START, bought.id);
		// her stall, under what the purchase shows over it, lists one potion less
		Harness.await("her stall with 2 left", () -> Dialog.findDialog(68) != null && text(Dialog.findDialog(68).findChild(4212).getChild(0)).startsWith("\u91d1\u521b\u836f x 2"));
	}

	@Test
	public void marketSearchByName() throws Exception {
		// a gem of ours on the market beside her chest
		press(51);
		awaitDialog(2);
		choose("\u6302\u552e");
		select("\u7ea2\u5b9d\u77f3");
		button(38);
		awaitDialog(Camera.KIND);
		type(1, "50");
		press(-6);
		press(-6);
		press(-7);
		press(-6);
		choose("\u5e02\u573a");
		awaitDialog(68);
		assertNotNull(find(Dialog.current().root, "\u7ea2\u5b9d\u77f3"));
		assertNotNull(find(Dialog.current().root, "\u5b9d\u7bb1"));

		// 宝箱 typed in and searched for: only the chest is listed
		button(6802);
		awaitDialog(Camera.KIND);
		type(0, "\u5b9d\u7bb1");
		press(-6);
		button(6803);
		assertNull(find(Dialog.current().root, "\u7ea2\u5b9d\u77f3"));
		assertNotNull(find(Dialog.current().root, "\u5b9d\u7bb1 300"));
	}

	@Test
	public void marketListSearchBuyOrdersSupplyWithdraw() throws Exception {
		// the bag's market tab: a gem listed for 2 gold 50 copper, then taken off again
		press(51);
		awaitDialog(2);
		choose("\u6302\u552e");
		select("\u7ea2\u5b9d\u77f3");
		button(38);
		awaitDialog(Camera.KIND);
		type(0, "2");
		type(1, "50");
		press(-6);
		press(-6);
		assertNull(item("\u7ea2\u5b9d\u77f3"));
		Goods listed = (Goods) GameState.stallItems.elementAt(0);
		assertEquals(2, listed.gold);
		assertEquals(50, listed.copper);
		select("\u7ea2\u5b9d\u77f3");
		button(43);
		press(-6);
		assertTrue(GameState.stallItems.isEmpty());
		press(-7);

		// the market: the other player's chest is found and bought (it comes by mail, its price leaves the money)
		press(-6);
		choose("\u5e02\u573a");
		awaitDialog(68);
		choose("\u5b9d\u7bb1 300");
		button(6813);
		awaitDialog(14);
		press(-6);
		assertNull(find(Dialog.current().root, "\u5b9d\u7bb1 300"));

		// her order for potions: one supplied from the bag; then an order of ours, 2 at 30 copper
		choose("\u6536\u8d2d");
		choose("\u91d1\u521b\u836f x 5");
		button(6813);
		awaitDialog(Camera.KIND);
		press(-6);
		assertEquals(4, item("\u91d1\u521b\u836f").count);
		assertNotNull(find(Dialog.current().root, "\u91d1\u521b\u836f x 4"));
		button(6814);
		awaitDialog(Camera.KIND);
		type(1, "30");
		type(2, "2");
		press(-6);
		press(-6);
		assertEquals(5000 - 300 - 60, me.copper);

		// our orders (the stall panel's 收购): cancelled, the money comes back by mail
		Dialog.openStall(null);
		choose("\u6536\u8d2d");
		assertEquals(1, GameState.stallItems.size());
		choose("\u91d1\u521b\u836f");
		choose("\u53d6\u6d88\u8ba2\u5355");
		assertTrue(GameState.stallItems.isEmpty());
	}

	@Test
	public void stallSaleLeavesTheSellersBag() throws Exception {
		// potions and the chest shelved, each at 1 gold, the stall started
		press(51);
		awaitDialog(2);
		choose("\u6446\u644a");
		for (String name : new String[] { "\u91d1\u521b\u836f", "\u5b9d\u7bb1" }) {
			choose(name);
			choose("\u4e0a\u67b6");
			awaitDialog(Camera.KIND);
			type(1, "1");
			press(-6);
		}
		button(38);
		awaitDialog(Camera.KIND);
		press(-6);
		press(-6);
		assertTrue(me.isStalling());
		final Equipment chest = item("\u5b9d\u7bb1");

		// another player buys the chest
		Harness.Rival other = new Harness.Rival();
		assertEquals(0, other.send(Network.OP_REGISTER, d -> { d.writeUTF("buyer"); d.writeUTF("654321"); d.writeUTF(""); }));
		assertEquals(0, other.send(Network.OP_CREATE_ROLE, d -> { d.writeUTF("\u6155\u5bb9\u7d2b\u82f1"); d.writeByte(1); }));
		assertEquals(0, other.send(Network.OP_ENTER_SERVER, d -> { d.writeInt(1); d.writeInt(0); }));
		assertEquals(0, other.send(Network.OP_BUY_STALL, d -> { d.writeInt(GameState.getPlayerId()); d.writeInt(chest.templateId); d.writeShort(chest.id); d.writeByte(1); }));
		other.socket.close();
		Harness.await("the chest's gold", () -> me.gold == 21);

		// the stall ended: the chest has left the bag, the potions are back from the stall
		button(38);
		assertFalse(me.isStalling());
		assertNull(item("\u5b9d\u7bb1"));
		assertEquals(5, item("\u91d1\u521b\u836f").count);
		assertFalse(item("\u91d1\u521b\u836f").isOnStall());
	}

	@Test
	public void marketFilterAndSort() throws Exception {
		// beside her chest (300 copper): our gem at 500 copper and our sword at 100
		press(51);
		awaitDialog(2);
		choose("\u6302\u552e");
		for (String listed : new String[] { "\u7ea2\u5b9d\u77f3 500", "\u6728\u5251 100" }) {
			select(listed.substring(0, listed.indexOf(' ')));
			button(38);
			awaitDialog(Camera.KIND);
			type(1, listed.substring(listed.indexOf(' ') + 1));
			press(-6);
			press(-6);
		}
		press(-7);
		press(-6);
		choose("\u5e02\u573a");
		awaitDialog(68);

		// other items, the dearest first: the gem, then the chest, no sword
		button(6804);
		awaitDialog(16);
		choose("\u9053\u5177");
		awaitDialog(68);
		button(6806);
		awaitDialog(16);
		choose("\u4ef7\u683c\u4ece\u9ad8\u5230\u4f4e");
		awaitDialog(68);
		assertEquals("\u6392\u5e8f:\u4ef7\u683c\u4ece\u9ad8\u5230\u4f4e", text(Dialog.current().findWidget(6806)));
		button(6803);
		ChildLink rows = Dialog.current().findChild(4212);
		assertTrue(text(rows.getChild(0)).startsWith("\u7ea2\u5b9d\u77f3"));
		assertTrue(text(rows.getChild(1)).startsWith("\u5b9d\u7bb1"));
		assertNull(find(Dialog.current().root, "\u6728\u5251"));

		// equipment: only the sword
		button(6804);
		awaitDialog(16);
		choose("\u88c5\u5907");
		awaitDialog(68);
		button(6803);
		assertNotNull(find(Dialog.current().root, "\u6728\u5251"));
		assertNull(find(Dialog.current().root, "\u5b9d\u7bb1"));
	}
}
