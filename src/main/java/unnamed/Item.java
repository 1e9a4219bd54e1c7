package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A map object: an NPC with its services and quests (kind 0), a monster spawn (kind 1, its
 * groups in monsterGroups and its home tile), a sign or door that can't be tapped (kind 4), or
 * an area (kind 8) that covers a block of tiles. Flag 8 remembers that the player was far from
 * the object; flag 65536 that its tap box is the default picture's size.
 *
 * Wire format ({@link #read}): int id, String name, byte kind, byte x, byte y (its tile), short
 * model, short service code (0 for none), byte area width, byte area height (tiles), short
 * figure width, short figure height (0 for none), byte n groups x short group id, String
 * greeting, byte m quests x bytes (PriceInfo.fromBytes).
 */
public class Item extends ArmyView {

    /** The object the player picked last, or is walking to. */
    public static Item selected;

    private static Hashtable byId = new Hashtable();

    public byte kind;
    public short[] monsterGroups;
    public int homeX;
    public int homeY;
    /** The greeting bubble shown while the player is near. */
    public Bubble marker;
    public String greeting;
    /** The NPC service (a shop, repair, ...) run by GameState.openShop; 0 for none. */
    public short code;
    /** The quests the NPC gives (PriceInfo). */
    public Vector entries = new Vector();
    public int areaWidth = 1;
    public int areaHeight = 1;
    private Bounds bounds;
    private short model;
    private boolean triggered;
    private boolean active = true;
    private boolean enabled = true;

    public Item() {
        super((byte) 0);
    }

    /** Reads one map object. */
    public static Item read(ByteReader reader) {
        Item item = new Item();
        item.id = reader.readInt();
        item.name = reader.readString();
        item.kind = reader.readByte();
        item.homeX = reader.readByte();
        item.homeY = reader.readByte();
        item.setTilePosition(item.homeX, item.homeY);
        item.model = reader.readShort();
        item.code = reader.readShort();
        item.areaWidth = Math.max(1, (int) reader.readByte());
        item.areaHeight = Math.max(1, (int) reader.readByte());
        short width = reader.readShort();
        short height = reader.readShort();
        if (width > 0 && height > 0) {
            item.bounds = new Bounds(width, height);
        } else {
            item.setFlag(true, 65536);
        }
        int groups = reader.readByte();
        item.monsterGroups = new short[Math.max(groups, 1)];
        for (int i = 0; i < groups; i++) {
            item.monsterGroups[i] = reader.readShort();
        }
        item.greeting = reader.readString();
        int quests = reader.readByte();
        for (int i = 0; i < quests; i++) {
            PriceInfo quest = Tasks.read(PriceInfo.fromBytes(reader.readBytes()));
            if (quest != null) {
                item.entries.addElement(quest);
            }
        }
        item.resetTrigger();
        item.refresh();
        return item;
    }

    /** The map objects of a map: a count byte and the objects; they become GameState's. */
    public static Item[] readAll(ByteReader reader) {
        int n = reader.readByte() & 0xFF;
        Item[] items = new Item[n];
        for (int i = 0; i < n; i++) {
            items[i] = read(reader);
        }
        GameState.setMapObjects(items);
        return items;
    }

    public int getModelId() {
        return model != 0 ? model : id;
    }

    /** Keeps the objects of the map by id, for finding them from a quest or a notice. */
    public static void register(Item[] items) {
        byId.clear();
        for (int i = 0; items != null && i < items.length; i++) {
            if (items[i] != null) {
                byId.put(new Integer(items[i].id), items[i]);
            }
        }
    }

    public static void clearSelection() {
        selected = null;
    }

    /** Whether the figure still waits for resource id, a model that comes from the server. */
    public final boolean needsResource(int resourceId) {
        return ResourceCache.isLarge(resourceId) && cell == null;
    }

    // --- triggers and state

    /** An NPC with a quest to give or to end shows the quest mark until the player saw it. */
    public final boolean isTriggered() {
        return triggered;
    }

    public final void clearTrigger() {
        triggered = false;
        updateMarker();
    }

    public final void resetTrigger() {
        triggered = false;
        for (int i = 0; i < entries.size(); i++) {
            PriceInfo quest = (PriceInfo) entries.elementAt(i);
            if (quest != null && quest.isValid()) {
                triggered = true;
            }
        }
        updateMarker();
    }

    public final boolean isActive() {
        return active;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        setVisible(enabled);
    }

    /** An area object covers its block of tiles; others their own tile. */
    public final boolean covers(int x, int y) {
        int left = getTileX();
        int top = getTileY();
        return x >= left && x < left + areaWidth && y >= top && y < top + areaHeight;
    }

    public final Bounds getBounds() {
        return bounds;
    }

    /**
     * Builds the figure once its model is there, and places it on the object's tile; an area
     * (kind 8) has no figure.
     */
    public void refresh() {
        if (cell == null && kind != 8) {
            cell = getCell(true);
        }
        if (cell != null) {
            cell.setPosition(0, 0);
        }
        updateMarker();
    }

    /**
     * The greeting bubble, for an object that has one, stands over the object (map pixels); a
     * quest to give adds the quest mark.
     */
    public final void updateMarker() {
        if (Util.isEmpty(greeting) || kind == 1) {
            marker = null;
            return;
        }
        if (marker == null) {
            marker = new Bubble(Bubble.SPEECH);
        }
        String text = triggered ? greeting + " /i03020" : greeting;
        marker.show(text, getPixelX() + 12, getPixelY(), 3);
    }

    /** One frame: the figure animates, and the greeting that is up counts down its frames. */
    public final void updateState() {
        if (cell != null) {
            cell.update();
        }
        if (marker != null && marker.timer > 0 && --marker.timer == 0) {
            marker.timer = -1;
        }
    }

    // --- opening

    /**
     * The player reached the object: a spawn starts its battle, an NPC runs its service or
     * shows its quests.
     */
    public static void open(Item item) {
        if (item == null || !item.isEnabled()) {
            return;
        }
        selected = item;
        if (item.kind == 1) {
            if (item.monsterGroups != null && item.monsterGroups[0] > 0) {
                GameState.startBattle(item.monsterGroups[0]);
            }
            return;
        }
        if (item.triggered) {
            item.clearTrigger();
        }
        if (talk(item)) {
            return;
        }
        if (item.code != 0) {
            GameState.openShop(item.code, item);
            return;
        }
        PriceInfo.open(item);
    }

    /**
     * The NPC's talk menu (kind 46), when it has more than one thing to offer: each quest it
     * gives or takes back (code 2, the quest), its service (code 1, {Short code}) and, for an
     * area, the jump to the map it leads to (its model: code 1, {map, x, y}, the tile left to the
     * server). A lone jump is made at once; true when the menu opened or the jump was made.
     */
    static boolean talk(Item item) {
        Vector labels = new Vector();
        Vector values = new Vector();
        Vector codes = new Vector();
        for (int i = 0; i < item.entries.size(); i++) {
            PriceInfo quest = (PriceInfo) item.entries.elementAt(i);
            if (quest != null && quest.isValid()) {
                labels.addElement(quest.label);
                values.addElement(quest);
                codes.addElement(new Integer(2));
            }
        }
        if (item.code != 0) {
            labels.addElement("\u670d\u52a1");
            values.addElement(new Object[] { new Short(item.code) });
            codes.addElement(new Integer(1));
        }
        if (item.kind == 8 && item.model > 0 && item.model != GameState.getNavMapId()) {
            Object[] jump = { new Integer(item.model), new Integer(-1), new Integer(-1) };
            if (labels.isEmpty()) {
                applyItemArgs(item, jump);
                return true;
            }
            labels.addElement("\u524d\u5f80" + item.getName());
            values.addElement(jump);
            codes.addElement(new Integer(1));
        }
        if (labels.size() < 2) {
            return false;
        }
        Dialog.showTalk(item, labels, values, codes);
        return true;
    }

    /**
     * An NPC menu option with its arguments: {Short code} runs a service, {Integer map,
     * Integer x, Integer y} walks or jumps there, {Integer group} starts a battle.
     */
    public static void applyItemArgs(Item item, Object[] args) {
        if (args == null || args.length == 0) {
            return;
        }
        if (args[0] instanceof Short) {
            GameState.openShop(((Short) args[0]).shortValue(), item);
        } else if (args.length >= 3) {
            GameState.jumpToMap(((Integer) args[0]).intValue(), ((Integer) args[1]).intValue(), ((Integer) args[2]).intValue());
        } else if (args[0] instanceof Integer) {
            GameState.startBattle(((Integer) args[0]).intValue());
        }
    }

    /**
     * Runs a quest entry: shows what it asks and gives, and on the player's yes sends it to
     * the server (accept, or hand in when it is done). how is where it came from: 3 an NPC, 9
     * the quest list, 13 a place the player reached.
     */
    public static boolean runEntry(Comment player, PriceInfo quest, Item item, byte how) {
        if (player == null || quest == null) {
            return false;
        }
        if (!quest.matches(player) && how != 13) {
            Dialog.showMessage("\u4e0d\u6ee1\u8db3\u4efb\u52a1\u6761\u4ef6\uff01");
            return false;
        }
        String title = quest.isReady() ? "\u5b8c\u6210\u4efb\u52a1" : "\u63a5\u53d7\u4efb\u52a1";
        if (Dialog.confirm(title, quest.describe(true), 3) == 20) {
            return false;
        }
        if (!Network.send(Network.questRequest(quest.id, item != null ? item.id : 0, how))) {
            return false;
        }
        ByteReader reply = Network.receive();
        if (reply == null) {
            return false;
        }
        quest.state = reply.readByte();
        if (quest.isReady()) {
            // ready where it was run: reaching its place does not run it again (triggerPendingEntry)
            quest.flags |= 0x100000;
        }
        Tasks.update(player, quest);
        if (quest.state == PriceInfo.DONE) {
            ArmyView.appendCurrency(reply.readInt(), reply.readInt(), reply.readInt(), null);
            Network.applyRewards(reply);
        }
        if (item != null) {
            item.resetTrigger();
        }
        Dialog.showMessage(quest.state == PriceInfo.DONE ? "\u4efb\u52a1\u5b8c\u6210\uff01" : "\u4efb\u52a1\u5df2\u63a5\u53d7\uff01");
        return true;
    }

    /** A quest reward mail: its attachments are taken at once. */
    public static boolean claimMail(MailMessage mail) {
        if (mail == null) {
            return false;
        }
        return MailMessage.handleAction(Dialog.current(), mail, null, 11083);
    }
}
