/*
 * Writes model records in the byte order their read methods expect, reads them back, and checks
 * how SkillList keeps the bag's slots and how ArmyView checks and changes money. Each test gets a
 * fresh player from GameState.createPlayer. The static money checks change that current player's
 * fields, as the assertions show, and tearDown clears the player and closes any dialog a failed
 * check opened. Records go into a ByteReader and are read back directly or, for mail, through a
 * DataStream copy made by asStream.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The model's records read from the formats the code reads, the bag's slots and the money checks.
 */
public class ModelTest {

    private Comment player;

    /** The money checks tell a shortfall in a message dialog, which needs fonts. */
    @BeforeClass
    public static void device() throws Exception {
        DialogTest.device();
    }

    @Before
    public void setUp() {
        GameState.createPlayer(7);
        player = GameState.currentPlayer;
    }

    @After
    public void tearDown() {
        // Without clearing here, the player and the shortfall dialogs of one test would still be
        // there in the next.
        GameState.currentPlayer = null;
        Dialog.closeAll();
    }

    /** An Equipment record (header and extra) as Equipment.read reads it. */
    static void writeItem(ByteReader w, int id, int itemId, String name, int kind, int count, int flags, long lifeSpan) {
        // Fields go in the order Equipment.read reads them: slot id, itemId + 1000, count and
        // flags, where flag 2 makes the item bound, as readsItemsFromTheirRecords shows.
        w.writeShort(id);
        w.writeShort(itemId + 1000);
        w.writeShort(count);
        w.writeInt(flags);
        w.writeByte(0);
        w.writeShort(40);
        w.writeShort(50);
        // The itemId is written again, and the two ints after it scale with it, so every item's
        // record differs by item.
        w.writeShort(itemId);
        w.writeInt(itemId * 10);
        w.writeInt(itemId * 100);
        w.writeString(name);
        w.writeString("i" + itemId);
        w.writeByte(kind);
        w.writeByte(0);
        w.writeByte(2);
        w.writeByte(1);
        w.writeShort(5);
        w.writeShort(0);
        w.writeInt(0);
        w.writeInt(120);
        w.writeByte(13);
        // Five effect entries follow: the first two hold 50 and 30, the rest zeros.
        for (int i = 0; i < 5; i++) {
            w.writeByte(i < 2 ? 50 : 0);
            w.writeShort(i < 2 ? 30 : 0);
        }
        w.writeByte(1);
        w.writeByte(2);
        w.writeShort(3);
        w.writeShort(0);
        // The lifespan is in milliseconds; read adds it to the current time to get expireTime, and
        // 0 leaves expireTime at 0, as the first test shows.
        w.writeLong(lifeSpan);
        w.writeString("");
    }

    private static Equipment item(int id, int itemId, int kind, int count) {
        ByteReader w = new ByteReader();
        // Test items are named "x" + itemId and have no flags and no lifespan.
        writeItem(w, id, itemId, "x" + itemId, kind, count, 0, 0L);
        return Equipment.read(w);
    }

    @Test
    public void readsItemsFromTheirRecords() {
        ByteReader w = new ByteReader();
        writeItem(w, 31, 7, "铁剑", 13, 1, 2, 60000L);
        writeItem(w, 32, 8, "药水", Equipment.KIND_ITEM, 5, 0, 0L);
        // Taken before the read, so expireTime can be checked against a lower bound without
        // knowing the exact read time.
        long before = System.currentTimeMillis();
        Equipment sword = Equipment.read(w);
        Equipment potion = Equipment.read(w);
        assertEquals(31, sword.id);
        assertEquals(7, sword.itemId);
        assertEquals("铁剑", sword.name);
        assertEquals(2, sword.slotType());
        assertTrue(sword.isBound());
        assertEquals(60, sword.getEffect(Equipment.HEAL));
        assertTrue(sword.expireTime >= before + 60000L);
        // the second record starts where the first ended
        assertEquals(8, potion.itemId);
        assertEquals(5, potion.count);
        assertEquals(0L, potion.expireTime);

        // a market entry: uid and slot, then the record; its instance id is always -1
        w = new ByteReader();
        w.writeLong(99L);
        w.writeInt(4);
        writeItem(w, 33, 9, "宝石", Equipment.KIND_GEM, 2, 0, 0L);
        Goods goods = Goods.read(w);
        assertEquals(99L, goods.uid);
        assertEquals(-1, goods.instanceId);
        assertEquals("宝石", goods.name);
    }

    @Test
    public void readsAPet() {
        ByteReader w = new ByteReader();
        w.writeByte(3);
        w.writeString("小白");
        w.writeByte(12);
        w.writeInt(300);
        w.writeInt(250);
        w.writeShort(7);
        w.writeInt(8);
        w.writeInt(9);
        for (int i = 0; i < 6; i++) {
            w.writeShort(10 + i);
        }
        w.writeByte(4);
        w.writeByte(5);
        w.writeByte(6);
        w.writeByte(40);
        // Two days plus one second reads as 2 days left; the extra second does not make a third
        // day.
        w.writeLong(2L * 86400000L + 1000L);
        w.writeShort(77);
        w.writeByte(2);
        w.writeShort(88);
        w.writeShort(99);
        w.writeByte(1);
        w.writeByte(2);
        w.writeByte(3);
        w.writeByte(2);
        w.writeShort(501);
        w.writeShort(502);
        w.writeByte(1);
        // One gear record written by writeItem fills pet.gear[0].
        writeItem(w, 2, 60, "项圈", 1, 1, 0, 0L);
        // The id of a second pet read; being negative, that read returns null.
        w.writeByte(-1);
        // Set before the read because the pet takes its pixel position from its owner.
        player.setTilePosition(3, 4);
        Pet pet = Pet.fromStream(w, player);
        assertEquals(3, pet.id);
        assertEquals("小白", pet.getName());
        assertEquals(12, pet.getLevel());
        assertEquals(250, pet.hp);
        assertEquals(40, pet.getStat(83));
        assertEquals(2, pet.getDaysLeft());
        assertEquals(502, pet.skillIds[1]);
        assertEquals("项圈", pet.gear[0].name);
        assertEquals(4, pet.getKind());
        assertEquals(player.getPixelX(), pet.getPixelX());
        // a negative id: no pet, nothing more read
        assertNull(Pet.fromStream(w, player));
    }

    @Test
    public void readsNoActorOfAnotherKind() {
        // a unit pushed with kind 4 (neither a player, 3, nor a hireling, 5): none is read
        ByteReader w = new ByteReader();
        w.writeInt(20001);
        w.writeByte(4);
        w.writeInt(0);
        assertNull(PlayerInfo.readActor(w));
    }

    @Test
    public void readsTheMailListAndAMail() {
        ByteReader w = new ByteReader();
        // player mail: one unread (type 1), one read (type 4) with its own line
        w.writeShort(2);
        w.writeLong(501L);
        w.writeString("小明");
        w.writeByte(1);
        w.writeBoolean(false);
        w.writeLong(502L);
        w.writeString("小红");
        w.writeByte(4);
        w.writeBoolean(true);
        w.writeString("自定义");
        // returned mail: one unread; the other categories are empty
        w.writeShort(0);
        w.writeShort(0);
        w.writeShort(0);
        w.writeShort(1);
        w.writeLong(503L);
        w.writeString("小刚");
        w.writeByte(2);
        w.writeBoolean(false);
        w.writeShort(0);
        // readMailList reads from a DataStream, which asStream fills with only the bytes written.
        MailMessage box = MailMessage.readMailList(asStream(w));
        // Only unread mail is counted: the one unread player mail at index 0 and the one unread
        // returned mail at index 4.
        assertEquals(1, box.counters[0]);
        assertEquals(1, box.counters[4]);
        assertEquals(0, box.counters[1]);
        Vector players = MailMessage.listFor(32);
        assertEquals(2, players.size());
        MailMessage first = (MailMessage) players.elementAt(0);
        // A mail without its own line gets a text built from the sender and its type; the read
        // mail that has a line shows that line.
        assertEquals("[小明]发给邮件", first.displayText);
        assertEquals("自定义", ((MailMessage) players.elementAt(1)).displayText);
        MailMessage returned = (MailMessage) MailMessage.listFor(0xc0).elementAt(0);
        assertEquals("[小刚]退回邮件", returned.displayText);
        // Reading a list that holds unread mail sets the new-mail state on the current player.
        assertTrue(player.hasState(SessionState.NEW_MAIL << 8));

        // the detail: money, fees, one attachment, no pending item
        w = new ByteReader();
        w.writeInt(1);
        w.writeByte(0);
        w.writeBoolean(false);
        w.writeString("你好");
        w.writeString("小明");
        w.writeInt(10);
        w.writeInt(0);
        w.writeInt(0);
        w.writeInt(0);
        w.writeInt(5);
        w.writeInt(0);
        w.writeByte(1);
        writeItem(w, 40, 11, "信物", Equipment.KIND_ITEM, 1, 0, 0L);
        w.writeByte(0);
        assertEquals("(新)", first.getStatusText());
        // readDetail fills the given mail in place, so first gains its content, money, fees and
        // attachment.
        MailMessage.readDetail(asStream(w), first);
        first.markAsRead();
        assertEquals("你好", first.getContent());
        assertEquals(10, first.goldAmount);
        assertEquals(5, first.silverFee);
        assertEquals("信物", first.attachments[0].name);
        assertEquals("[已读]", first.getStatusText());
    }

    private static DataStream asStream(ByteReader w) {
        // w.data can be longer than what was written, so only w.length bytes are copied.
        byte[] bytes = new byte[w.length];
        System.arraycopy(w.data, 0, bytes, 0, w.length);
        return new DataStream(bytes);
    }

    @Test
    public void bagSlots() {
        SkillList bag = player.skills;
        Equipment sword = item(-1, 7, 13, 1);
        Equipment axe = item(-1, 8, 14, 1);
        // The first two non-stacking items take slots 30 and 31 in order.
        assertEquals(30, bag.add(sword));
        assertEquals(31, bag.add(axe));
        // a stack of the same consumable grows instead of taking a slot
        Equipment potion = item(-1, 9, Equipment.KIND_ITEM, 3);
        assertEquals(32, bag.add(potion));
        // The second stack of the same potion merges into slot 32, so add returns 32 and countOf
        // gives 3 + 2 = 5.
        assertEquals(32, bag.add(item(-1, 9, Equipment.KIND_ITEM, 2)));
        assertEquals(5, bag.countOf((short) 9));

        // an off-hand needs a weapon first; a weapon goes to slot 0
        Equipment shield = item(-1, 10, Equipment.KIND_OFFHAND, 1);
        bag.add(shield);
        // The off-hand is refused with -1 while slot 0 holds no weapon.
        assertEquals(-1, bag.equip(shield.id));
        assertEquals(0, bag.equip((short) 30));
        assertSame(sword, bag.getItem(0));
        assertTrue(sword.isEquipped());
        assertNull(bag.getItem(30));
        // the next weapon swaps: the worn one goes to the slot the new one left
        assertEquals(0, bag.equip((short) 31));
        assertSame(axe, bag.getItem(0));
        assertSame(sword, bag.getItem(31));
        // An item's id follows its slot, so the swapped sword now carries 31.
        assertEquals(31, sword.id);
        // taking it off uses the first free bag slot
        assertEquals(30, bag.unequip(axe));
        assertNull(bag.getItem(0));

        // using up a stack frees its slot; amounts come off stacks in order
        assertEquals(2, bag.consume((short) 32, 2));
        bag.add((short) 9, -3);
        assertNull(bag.getItem(32));
        assertEquals(0, bag.countOf((short) 9));

        // a full bag refuses
        int n = 0;
        // Each item has a new itemId so none stacks; the loop ends when add returns a negative
        // slot.
        while (bag.add(item(-1, 100 + n, 1, 1)) >= 0) {
            n++;
        }
        assertTrue(n > 0);
        assertEquals(-1, bag.add(item(-1, 200, 1, 1)));
        assertTrue(bag.isBagSlot(bag.lastIndex));
        assertFalse(bag.isBagSlot(bag.lastIndex + 1));
    }

    @Test
    public void currencyChecks() {
        player.gold = 10;
        player.goldLeaf = 5;
        player.copper = 100;
        assertTrue(ArmyView.hasCurrency(10, 5, 100, false));
        assertEquals(10, player.getStat(11));
        assertFalse(ArmyView.hasCurrency(11, 0, 0, false));
        // A failed check deducts nothing even with true: copper stays at 100.
        assertFalse(ArmyView.hasCurrency(0, 0, 101, true));
        assertEquals(100, player.copper);
        // A passing check with true deducts: 10 - 4 leaves 6 gold and 100 - 60 leaves 40 copper.
        assertTrue(ArmyView.hasCurrency(4, 0, 60, true));
        assertEquals(6, player.gold);
        assertEquals(40, player.copper);

        // a reply's balances replace the money and the changes are told
        StringBuffer text = new StringBuffer();
        // The balances are set and each change is reported against the old value: gold 6 to 1
        // gives -5 and copper 40 to 70 gives +30, while the unchanged 5 gold leaf is left out of
        // the text.
        ArmyView.appendCurrency(1, 5, 70, text);
        assertEquals(1, player.gold);
        assertEquals(70, player.copper);
        assertEquals("黄金-5 铜币+30", text.toString());
        assertEquals("金叶", ArmyView.currencyLabel(12));
        // Taking 500 from 70 copper leaves 0 rather than a negative balance.
        player.addCurrency(13, -500);
        assertEquals(0, player.copper);
    }
}
