package unnamed;

import java.util.Vector;

/**
 * One item record: a piece of equipment, a pet, a gem, a consumable. {@code id} is the place the
 * item holds in its owner's SkillList (0 to 29 worn, from 30 the bag), {@code itemId} the kind of
 * item it is (its template), {@code instanceId} the stack it belongs to.
 *
 * Wire format, as {@link #read(ByteReader)} reads it: the header, then the extra.
 * Header ({@link #readHeader}): short id, short instanceId, short count, int flags, byte
 * bindState, short durability, short max durability.
 * Extra ({@link #readExtra}): short itemId, int templateId, int baseId, String name, String
 * iconKey, byte kind, byte typeId, byte quality, byte grade, short level, short petLevel, int
 * maxHp, int value, byte currency, 5 x (byte effect type (unsigned), short effect value), byte
 * gemCount, byte gemLevel (unsigned), short gemProgress, short shapeId, long lifeSpan (ms, 0 for
 * ever), String skillText.
 *
 * Kinds: 0 to 12 armour and ornaments, 13 to 23 weapons, 24 off-hand, 25 pet bag, 32 pet, 40
 * consumable (typeId says which), 41 gem, 42 material, 43 skill. Flags: 1 locked, 2 bound, 4 on
 * the stall, 8 in use, 16 in the warehouse, 32 the last gem inlay failed, 64 not tradable, 128
 * not yet appraised, 256 to decompose, 512 sold or used up, 1024 restricted.
 */
public class Equipment {

    public static final byte KIND_OFFHAND = 24;
    public static final byte KIND_PET_BAG = 25;
    public static final byte KIND_PET = 32;
    public static final byte KIND_ITEM = 40;
    public static final byte KIND_GEM = 41;
    public static final byte KIND_MATERIAL = 42;
    public static final byte KIND_SKILL = 43;

    /** typeId of the consumables. */
    public static final byte PET_EGG = 1;
    public static final byte CHEST = 2;
    public static final byte ORDER = 3;
    public static final byte PET_TIME = 4;
    public static final byte PET_FOOD = 5;
    public static final byte PET_SKILL_BOOK = 6;
    public static final byte REPAIR_KIT = 7;
    public static final byte TITLE = 8;
    public static final byte SCROLL = 9;
    public static final byte POTION = 10;
    public static final byte AUTO_POTION = 11;

    /** Effect types: 50 heals, 111 raises the pet limit, 120 a battle-only effect. */
    public static final int HEAL = 50;

    public short id;
    public short instanceId;
    public long uid;
    public short itemId;
    public int templateId;
    public int baseId;
    public String name = "";
    public String iconKey;
    public byte kind;
    public byte typeId;
    public byte quality;
    public byte grade;
    public short level;
    public short petLevel;
    public int maxHp;
    public int value;
    public byte currency;
    public short count = 1;
    public short slot;
    public int flags;
    public byte bindState;
    public short durability;
    public short maxDurability;
    public short shapeId;
    public short code;
    public byte kindCode;

    public short effect1Type;
    public short effect1Value;
    public short effect2Type;
    public short effect2Value;
    public short effect3Type;
    public short effect3Value;
    public short effect4Type;
    public short effect4Value;
    public short effect5Type;
    public short effect5Value;
    public String skillText;

    public byte gemCount;
    public short gemLevel;
    public short gemProgress;

    public long lifeSpan;
    public long startTime;
    public long expireTime;

    // --- reading

    public static Equipment read(ByteReader reader) {
        Equipment item = new Equipment();
        readInto(item, reader);
        return item;
    }

    public static Equipment readInto(Equipment item, ByteReader reader) {
        readHeader(item, reader);
        readExtra(item, reader);
        return item;
    }

    public static void readHeader(Equipment item, ByteReader reader) {
        item.id = reader.readShort();
        item.instanceId = reader.readShort();
        item.count = reader.readShort();
        item.flags = reader.readInt();
        item.bindState = reader.readByte();
        item.durability = reader.readShort();
        item.maxDurability = reader.readShort();
    }

    public static void readExtra(Equipment item, ByteReader reader) {
        item.itemId = reader.readShort();
        item.templateId = reader.readInt();
        item.baseId = reader.readInt();
        item.name = reader.readString();
        item.iconKey = reader.readString();
        item.kind = reader.readByte();
        item.typeId = reader.readByte();
        item.quality = reader.readByte();
        item.grade = reader.readByte();
        item.level = reader.readShort();
        item.petLevel = reader.readShort();
        item.maxHp = reader.readInt();
        item.value = reader.readInt();
        item.currency = reader.readByte();
        readEffects(item, reader);
        item.gemCount = reader.readByte();
        item.gemLevel = Util.toUnsigned(reader.readByte());
        item.gemProgress = reader.readShort();
        item.shapeId = reader.readShort();
        item.lifeSpan = reader.readLong();
        item.startTime = System.currentTimeMillis();
        item.expireTime = item.lifeSpan > 0 ? item.startTime + item.lifeSpan : 0L;
        item.skillText = reader.readString();
    }

    private static void readEffects(Equipment item, ByteReader reader) {
        item.effect1Type = Util.toUnsigned(reader.readByte());
        item.effect1Value = reader.readShort();
        item.effect2Type = Util.toUnsigned(reader.readByte());
        item.effect2Value = reader.readShort();
        item.effect3Type = Util.toUnsigned(reader.readByte());
        item.effect3Value = reader.readShort();
        item.effect4Type = Util.toUnsigned(reader.readByte());
        item.effect4Value = reader.readShort();
        item.effect5Type = Util.toUnsigned(reader.readByte());
        item.effect5Value = reader.readShort();
    }

    /**
     * The attributes an appraisal rolled: five effects and the skill text. They go to the copy
     * that is shown for the player to keep or refuse.
     */
    public static void fill(Equipment item, ByteReader reader) {
        readEffects(item, reader);
        item.skillText = reader.readString();
        item.flags &= ~128;
    }

    /**
     * What a pet item did to the pet's record: its level, max hp and grade.
     */
    public static void applyTo(Equipment item, ByteReader reader) {
        short petLevel = reader.readShort();
        int hp = reader.readInt();
        byte petGrade = reader.readByte();
        if (item != null) {
            item.petLevel = petLevel;
            item.maxHp = hp;
            item.grade = petGrade;
        }
    }

    // --- copying

    /** A new record with every field of this one. */
    public Equipment copy() {
        Equipment item = new Equipment();
        fillStall(item);
        copyTo(item);
        return item;
    }

    /** Gives another record this item's kind, name, numbers and attributes. */
    public final void fillStall(Equipment item) {
        item.itemId = itemId;
        item.templateId = templateId;
        item.baseId = baseId;
        item.name = name;
        item.iconKey = iconKey;
        item.kind = kind;
        item.typeId = typeId;
        item.quality = quality;
        item.grade = grade;
        item.level = level;
        item.petLevel = petLevel;
        item.maxHp = maxHp;
        item.value = value;
        item.currency = currency;
        item.shapeId = shapeId;
        item.code = code;
        item.kindCode = kindCode;
        copyAttributes(this, item);
        item.lifeSpan = lifeSpan;
        item.startTime = startTime;
        item.expireTime = expireTime;
    }

    /** Gives another record this item's place, stack, count, flags and wear. */
    public final void copyTo(Equipment item) {
        item.id = id;
        item.instanceId = instanceId;
        item.uid = uid;
        item.count = count;
        item.slot = slot;
        item.flags = flags;
        item.bindState = bindState;
        item.durability = durability;
        item.maxDurability = maxDurability;
    }

    private static void copyAttributes(Equipment from, Equipment to) {
        to.effect1Type = from.effect1Type;
        to.effect1Value = from.effect1Value;
        to.effect2Type = from.effect2Type;
        to.effect2Value = from.effect2Value;
        to.effect3Type = from.effect3Type;
        to.effect3Value = from.effect3Value;
        to.effect4Type = from.effect4Type;
        to.effect4Value = from.effect4Value;
        to.effect5Type = from.effect5Type;
        to.effect5Value = from.effect5Value;
        to.skillText = from.skillText;
        to.gemCount = from.gemCount;
        to.gemLevel = from.gemLevel;
        to.gemProgress = from.gemProgress;
    }

    /** Trades attributes with another record: the appraised copy's roll goes to the item. */
    public final void swapWith(Equipment other) {
        Equipment held = new Equipment();
        copyAttributes(this, held);
        copyAttributes(other, this);
        copyAttributes(held, other);
    }

    /** One unit split off the stack, as a new record of the same item. */
    public final Equipment split() {
        Equipment part = copy();
        part.count = 1;
        return part;
    }

    /** Takes the units of a split-off part out of this stack. */
    public final void removeItem(Equipment part) {
        if (part == null) {
            return;
        }
        count = (short) Math.max(0, count - part.count);
    }

    /** A gem's attributes go into the item: its effects where the item has none of that type. */
    public final void merge(Equipment gem) {
        if (gem == null) {
            return;
        }
        short[] types = { gem.effect1Type, gem.effect2Type, gem.effect3Type, gem.effect4Type, gem.effect5Type };
        short[] values = { gem.effect1Value, gem.effect2Value, gem.effect3Value, gem.effect4Value, gem.effect5Value };
        for (int i = 0; i < 5; i++) {
            if (types[i] != 0) {
                addEffect(types[i], values[i]);
            }
        }
        gemCount++;
    }

    private void addEffect(short type, short amount) {
        if (effect1Type == type || effect1Type == 0) {
            effect1Type = type;
            effect1Value += amount;
        } else if (effect2Type == type || effect2Type == 0) {
            effect2Type = type;
            effect2Value += amount;
        } else if (effect3Type == type || effect3Type == 0) {
            effect3Type = type;
            effect3Value += amount;
        } else if (effect4Type == type || effect4Type == 0) {
            effect4Type = type;
            effect4Value += amount;
        } else if (effect5Type == type || effect5Type == 0) {
            effect5Type = type;
            effect5Value += amount;
        }
    }

    /** The item's picture follows its icon key; the name shown follows it too. */
    public final void applyIconKey(String key) {
        iconKey = key;
        if (Util.isEmpty(name) && !Util.isEmpty(key)) {
            name = Fonts.resolveName(key, false);
        }
    }

    /** Bind state 1 binds the item as it is taken, 2 when it is worn. */
    public final void applyBind(byte state) {
        bindState = state;
        setFlag(state == 1, 2);
    }

    // --- flags

    public final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public final void setFlag(boolean on, int flag) {
        if (on) {
            flags |= flag;
        } else {
            flags &= ~flag;
        }
    }

    public final boolean isOnStall() {
        return hasFlag(4);
    }

    public final void setOnStall(boolean on) {
        setFlag(on, 4);
    }

    public final void setDecompose(boolean on) {
        setFlag(on, 256);
    }

    public final boolean isLocked() {
        return hasFlag(1);
    }

    public final boolean isBound() {
        return hasFlag(2);
    }

    public final boolean isStored() {
        return hasFlag(16);
    }

    public final boolean lastEmbedFailed() {
        return hasFlag(32);
    }

    public final boolean isNotTradable() {
        return hasFlag(64) || isBound();
    }

    public final boolean isRestricted() {
        return hasFlag(1024);
    }

    public final boolean isEquipped() {
        return id >= 0 && id < SkillList.BAG_START && !isStored();
    }

    // --- what the item is

    /** 1 armour, 2 weapon, 3 pet, 4 consumable, 0 anything else. */
    public final byte slotType() {
        if (kind >= 0 && kind <= 12 || kind == KIND_PET_BAG) {
            return 1;
        }
        if (kind >= 13 && kind <= KIND_OFFHAND) {
            return 2;
        }
        if (kind == KIND_PET) {
            return 3;
        }
        if (kind == KIND_ITEM) {
            return 4;
        }
        return 0;
    }

    public final boolean isEquippable() {
        byte t = slotType();
        return t == 1 || t == 2 || t == 3;
    }

    public final boolean isPet() {
        return kind == KIND_PET;
    }

    /** Pets and the things worn in the pet's slots. */
    public final boolean isPetItem() {
        return kind == KIND_PET || kind == KIND_PET_BAG;
    }

    private boolean isItem(byte type) {
        return kind == KIND_ITEM && typeId == type;
    }

    public final boolean isPetEgg() {
        return isItem(PET_EGG);
    }

    public final boolean isChest() {
        return isItem(CHEST);
    }

    public final boolean isOrder() {
        return isItem(ORDER);
    }

    public final boolean isPetTimeItem() {
        return isItem(PET_TIME);
    }

    public final boolean isPetFood() {
        return isItem(PET_FOOD);
    }

    public final boolean isPetSkillBook() {
        return isItem(PET_SKILL_BOOK);
    }

    public final boolean isRepairKit() {
        return isItem(REPAIR_KIT);
    }

    public final boolean isTitleItem() {
        return isItem(TITLE);
    }

    public final boolean isScroll() {
        return isItem(SCROLL);
    }

    /** Potions that are taken by themselves while they sit in a worn slot. */
    public final boolean isAutoFlagged() {
        return isItem(AUTO_POTION);
    }

    /** Things for the pet need the pet they go to. */
    public final boolean needsPet() {
        return isPetTimeItem() || isPetFood() || isPetSkillBook();
    }

    /** Bound-on-wear items and pets ask the server before they are used or worn. */
    public final boolean needsConfirm() {
        return bindState == 2 && !isBound();
    }

    /** Items whose attributes change the wearer's stats. */
    public final boolean hasStats() {
        return effect1Type != 0 || effect2Type != 0 || effect3Type != 0 || effect4Type != 0 || effect5Type != 0;
    }

    /** Not appraised yet: the attributes are hidden until a scroll reveals them. */
    public final boolean isAppraised() {
        return hasFlag(128);
    }

    public final boolean canIdentify() {
        return isEquippable() && slotType() != 3;
    }

    public final boolean hasSocket() {
        return (slotType() == 1 || slotType() == 2) && gemCount < 9;
    }

    public final boolean canEmbed() {
        return hasSocket() && !isLocked();
    }

    public final boolean isUpgradable() {
        return kind == KIND_SKILL && level < 10;
    }

    /** Used up: a stack sold or consumed to the last unit. */
    public final boolean isUsable() {
        return hasFlag(512);
    }

    /** A pet or an item with more than its line shows: the detail view can be asked for. */
    public final boolean hasDetail() {
        return isPet();
    }

    public final boolean hasExtra() {
        return isPet() || !Util.isEmpty(skillText);
    }

    /**
     * Where an item can be used: 1 the world, 2 a battle, 3 both. Effect 120 works in battles
     * only; other consumables anywhere.
     */
    public final boolean canUseIn(int place) {
        if (kind != KIND_ITEM) {
            return false;
        }
        if (getEffect(120) != 0) {
            return place == 2 || place == 3;
        }
        return true;
    }

    public final boolean canUse(int place) {
        return canUseIn(place) && !isLocked();
    }

    /** In a battle: an item that also works on a fallen or held unit (a revive). */
    public final boolean matches() {
        return getEffect(HEAL) > 0 && getEffect(120) != 0;
    }

    /** Consumables, gems and materials pile up in one slot. */
    public final boolean isStackable() {
        return kind == KIND_ITEM || kind == KIND_GEM || kind == KIND_MATERIAL;
    }

    public final int getShapeId() {
        return shapeId;
    }

    public final boolean isBroken() {
        return maxDurability > 0 && durability <= 0;
    }

    /** The sum of the item's effects of one type. */
    public final int getEffect(int type) {
        int total = 0;
        if (effect1Type == type) {
            total += effect1Value;
        }
        if (effect2Type == type) {
            total += effect2Value;
        }
        if (effect3Type == type) {
            total += effect3Value;
        }
        if (effect4Type == type) {
            total += effect4Value;
        }
        if (effect5Type == type) {
            total += effect5Value;
        }
        return total;
    }

    /**
     * Whether a character may use or wear the item: its level must be reached, and a pet item
     * needs a pet. Why not goes to reason.
     */
    public static boolean canEquipWith(Comment player, Equipment item, StringBuffer reason) {
        if (player == null || item == null) {
            return false;
        }
        if (item.level > player.getLevel() && item.kind != KIND_PET) {
            if (reason != null) {
                reason.append("\u7b49\u7ea7\u4e0d\u8db3").append(item.level).append("\u7ea7\uff0c\u4e0d\u80fd\u4f7f\u7528\uff01");
            }
            return false;
        }
        if (item.isBroken() && item.isEquippable()) {
            if (reason != null) {
                reason.append("\u88c5\u5907\u5df2\u635f\u574f\uff0c\u8bf7\u5148\u4fee\u7406\uff01");
            }
            return false;
        }
        if (item.kind == KIND_PET_BAG && player.getPet() == null) {
            if (reason != null) {
                reason.append("\u4f60\u8fd8\u6ca1\u6709\u9009\u62e9\u51fa\u6218\u7684\u5ba0\u7269!");
            }
            return false;
        }
        return true;
    }

    // --- text

    /** The plain name; Goods shows a shop entry by its icon key. */
    protected String getDisplayName() {
        return name;
    }

    /** The name, in its quality's colour when coloured, with the count of a stack. */
    public final String displayName(boolean coloured) {
        String text = getDisplayName();
        if (text == null) {
            text = "";
        }
        if (level > 0 && isEquippable() && !isPet()) {
            text = text + "(" + level + "\u7ea7)";
        }
        if (coloured) {
            text = ColorText.colorize(text, Formatter.levelColor(quality));
        }
        return text;
    }

    protected String formatAttribute(int amount, short type) {
        return Formatter.formatEffect(type, amount);
    }

    /** One line per attribute the item gives. */
    public final String getAttributeText() {
        StringBuffer sb = new StringBuffer();
        appendEffect(sb, effect1Type, effect1Value);
        appendEffect(sb, effect2Type, effect2Value);
        appendEffect(sb, effect3Type, effect3Value);
        appendEffect(sb, effect4Type, effect4Value);
        appendEffect(sb, effect5Type, effect5Value);
        return sb.toString();
    }

    private void appendEffect(StringBuffer sb, short type, short amount) {
        if (type == 0 || amount == 0) {
            return;
        }
        String line = formatAttribute(amount, type);
        if (!Util.isEmpty(line)) {
            sb.append(line).append('\n');
        }
    }

    /** The gems inlaid, their level and the progress to the next gem. */
    public final String gemText(boolean full) {
        StringBuffer sb = new StringBuffer();
        sb.append("\u5b9d\u77f3").append(gemCount).append("\u9897");
        if (full) {
            sb.append(" \u7b49\u7ea7").append(gemLevel).append(" \u8fdb\u5ea6").append(gemProgress);
        }
        return sb.toString();
    }

    /** The attributes and the skill the item carries, for a compose or appraisal choice. */
    public final String skillSummary() {
        String text = getAttributeText();
        if (!Util.isEmpty(skillText)) {
            text = text + skillText + "\n";
        }
        return text;
    }

    /** What using the item did. */
    public final String useText() {
        String attributes = getAttributeText();
        return displayName(true) + "\n" + (Util.isEmpty(attributes) ? "\u4f7f\u7528\u6210\u529f" : attributes);
    }

    /**
     * The item's description for a player: kind, level and wear, attributes, gems and skill,
     * whether the player can use it, and its remaining time. width is the text width (unused
     * below 0); Goods adds its prices in front.
     */
    public String getDescription(Comment player, int width, boolean full) {
        StringBuffer sb = new StringBuffer();
        if (level > 0) {
            sb.append("\u7b49\u7ea7:").append(level).append('\n');
        }
        if (isPet()) {
            sb.append("\u5ba0\u7269\u7b49\u7ea7:").append(petLevel).append(" \u751f\u547d:").append(maxHp).append('\n');
        }
        if (maxDurability > 0) {
            sb.append("\u8010\u4e45:").append(durability).append('/').append(maxDurability).append('\n');
        }
        if (isAppraised()) {
            sb.append(ColorText.colorize("\u672a\u9274\u5b9a", 0xFF0000)).append('\n');
        } else {
            sb.append(getAttributeText());
        }
        if (gemCount > 0) {
            sb.append(gemText(full)).append('\n');
        }
        if (!Util.isEmpty(skillText)) {
            sb.append(skillText).append('\n');
        }
        if (isBound()) {
            sb.append("\u5df2\u7ed1\u5b9a\n");
        }
        StringBuffer reason = new StringBuffer();
        if (player != null && !canEquipWith(player, this, reason)) {
            sb.append(ColorText.colorize(reason.toString(), 0xFF0000)).append('\n');
        }
        if (expireTime > 0) {
            long left = expireTime - System.currentTimeMillis();
            sb.append("\u5269\u4f59\u65f6\u95f4:").append(Fonts.formatDuration((int) (left > 0 ? left / 60000L : 0), true)).append('\n');
        }
        if (full && value > 0) {
            sb.append("\u4ef7\u503c:").append(value).append(ArmyView.currencyLabel(currency)).append('\n');
        }
        return sb.toString();
    }

    /**
     * The attributes of two records side by side: what the first gives against the second.
     * Mode 1 shows an appraisal, 2 a compose proposal.
     */
    public static String compare(Equipment next, Equipment current, byte mode) {
        StringBuffer sb = new StringBuffer();
        sb.append(mode == 1 ? "\u65b0\u5c5e\u6027:\n" : "\u5408\u6210\u5c5e\u6027:\n");
        sb.append(next == null ? "" : next.skillSummary());
        sb.append(mode == 1 ? "\u539f\u5c5e\u6027:\n" : "\u5f53\u524d\u5c5e\u6027:\n");
        sb.append(current == null ? "" : current.skillSummary());
        return sb.toString();
    }

    /** An appraisal with a gem: the gem's attributes and what the item has. */
    public static String composeText(Equipment item, Equipment gem, byte mode) {
        return compare(gem, item, mode);
    }

    /** A mail attachment without a detail view shows its description, under its name in its colour (as the bag's). */
    public final void openFromMail(MailMessage mail) {
        Dialog.show(null, displayName(true) + "\n" + getDescription(GameState.currentPlayer, -1, true));
    }

    /** A picked item has its look fetched, for the preview. */
    public final void onSelected() {
        if (shapeId > 0) {
            Vector items = new Vector();
            items.addElement(this);
            GameState.requestItems(items);
        }
    }
}
