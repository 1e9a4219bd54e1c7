package unnamed;

/**
 * A quest: what it asks (a level, a place), what it gives (gold leaf, copper, items) and where
 * the player stands with it. NPCs (Item.entries) and the player (Comment.entries) hold them; a
 * chat line can carry some; a mail's rewards are shown as one.
 *
 * Wire format ({@link #fromBytes}): short id, String label, String text, byte state, short
 * level, int map id (0 any), byte x, byte y (-1 anywhere on the map), int silver, int copper,
 * byte n x Equipment.read.
 */
public final class PriceInfo {

    /** Quest states: 0 can be taken, 1 taken, 2 done and can be handed in, 3 finished. */
    public static final byte OPEN = 0;
    public static final byte TAKEN = 1;
    public static final byte READY = 2;
    public static final byte DONE = 3;

    public short id;
    public String label = "";
    public String text = "";
    public byte state;
    public short level;
    public int mapId;
    public int x = -1;
    public int y = -1;
    public int silver;
    public int copper;
    public Equipment[] items;
    /** 0x100000: already run by reaching its place. */
    public int flags;

    public PriceInfo(short id) {
        this.id = id;
    }

    public static PriceInfo fromBytes(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        try {
            ByteReader reader = new ByteReader(bytes);
            PriceInfo quest = new PriceInfo(reader.readShort());
            quest.label = reader.readString();
            quest.text = reader.readString();
            quest.state = reader.readByte();
            quest.level = reader.readShort();
            quest.mapId = reader.readInt();
            quest.x = reader.readByte();
            quest.y = reader.readByte();
            quest.silver = reader.readInt();
            quest.copper = reader.readInt();
            int n = reader.readByte();
            if (n > 0) {
                quest.items = new Equipment[n];
                for (int i = 0; i < n; i++) {
                    quest.items[i] = Equipment.read(reader);
                }
            }
            return quest;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Text from the server with names in [brackets], which are shown in yellow. */
    public static String formatText(String text) {
        if (text == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        int from = 0;
        int open;
        while ((open = text.indexOf('[', from)) >= 0) {
            int close = text.indexOf(']', open);
            if (close < 0) {
                break;
            }
            sb.append(text.substring(from, open));
            sb.append(ColorText.colorize(text.substring(open, close + 1), 0xFFFF00));
            from = close + 1;
        }
        sb.append(text.substring(from));
        return sb.toString();
    }

    /** Can be handed in. */
    public final boolean isReady() {
        return state == READY;
    }

    /** Still open to the player (not finished). */
    public final boolean isValid() {
        return id >= 0 && state != DONE;
    }

    /** The player is of its level and, when it names a place, stands there. */
    public final boolean matches(Comment player) {
        if (player == null || player.getLevel() < level) {
            return false;
        }
        if (mapId > 0 && mapId != GameState.getNavMapId()) {
            return false;
        }
        if (mapId > 0 && x >= 0 && y >= 0) {
            return Math.abs(player.getTileX() - x) + Math.abs(player.getTileY() - y) <= 1;
        }
        return true;
    }

    /** The rewards: gold (given apart), gold leaf, copper and items, one a line. */
    public final String formatPrice(boolean withTitle, int gold) {
        StringBuffer sb = new StringBuffer();
        if (gold > 0) {
            sb.append(ColorText.colorize(ArmyView.currencyLabel(11) + " +" + gold, 0xFFFF00)).append('\n');
        }
        if (silver > 0) {
            sb.append(ColorText.colorize(ArmyView.currencyLabel(12) + " +" + silver, 0x9ACAFF)).append('\n');
        }
        if (copper > 0) {
            sb.append(ColorText.colorize(ArmyView.currencyLabel(13) + " +" + copper, 0xC45712)).append('\n');
        }
        for (int i = 0; items != null && i < items.length; i++) {
            if (items[i] != null) {
                sb.append(items[i].displayName(true)).append(GameStrings.getText(64)).append(items[i].count).append('\n');
            }
        }
        if (withTitle && sb.length() > 0) {
            return "\u5956\u52b1:\n" + sb.toString();
        }
        return sb.toString();
    }

    /** The quest as shown: its name, its text, what it needs, and (full) its rewards. */
    public final String describe(boolean full) {
        StringBuffer sb = new StringBuffer();
        sb.append(ColorText.colorize(label, 0x00FF00)).append('\n');
        sb.append(formatText(text)).append('\n');
        if (level > 0) {
            sb.append("\u9700\u8981\u7b49\u7ea7:").append(level).append('\n');
        }
        if (full) {
            sb.append(formatPrice(true, 0));
        }
        return sb.toString();
    }

    /**
     * Talking to an NPC: its first quest the player can take or hand in is run; with none, the
     * NPC says its greeting.
     */
    public static void open(Item item) {
        if (item == null) {
            return;
        }
        Comment player = GameState.currentPlayer;
        for (int i = 0; i < item.entries.size(); i++) {
            PriceInfo quest = (PriceInfo) item.entries.elementAt(i);
            if (quest != null && quest.isValid() && quest.matches(player)) {
                Item.runEntry(player, quest, item, (byte) 3);
                return;
            }
        }
        Dialog.show(item.getName(), Util.isEmpty(item.greeting) ? "\u2026\u2026" : item.greeting);
    }

    /**
     * A quest picked by its place in the NPC's list is run; the item chosen in the dialog, when
     * the quest wants one handed in, goes with it. True when it ran.
     */
    public static boolean checkPrice(Dialog dialog, Item item, Equipment handedIn, int index) {
        if (item == null || index < 0 || index >= item.entries.size()) {
            return false;
        }
        PriceInfo quest = (PriceInfo) item.entries.elementAt(index);
        if (quest == null) {
            return false;
        }
        if (handedIn != null && quest.items != null && quest.isReady()) {
            boolean wanted = false;
            for (int i = 0; i < quest.items.length; i++) {
                if (quest.items[i] != null && quest.items[i].itemId == handedIn.itemId) {
                    wanted = true;
                }
            }
            if (!wanted) {
                Dialog.showMessage("\u8be5\u7269\u54c1\u4e0d\u662f\u4efb\u52a1\u9700\u8981\u7684\uff01");
                return false;
            }
        }
        return Item.runEntry(GameState.currentPlayer, quest, item, (byte) 3);
    }
}
