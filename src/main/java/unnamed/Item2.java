package unnamed;

/**
 * A unit template: what a monster or a hireling of one kind is like. GameState keeps the
 * templates by id (its unit records); a battle takes a copy of one for each unit of a monster
 * group (Hero.arrange), and Hireling adds what hiring one costs and how long it serves.
 *
 * Wire format ({@link #readInto}): int id (negative: no unit), String name, short level, int
 * model, int maxHp, int maxMp, short strength, short intellect, short spirit, short vitality,
 * short luck, short agility.
 */
public class Item2 extends Comment {

    public int goldCost;
    public int silverCost;
    public int copperCost;
    public byte quality;
    public byte tier;
    public int skill;
    public int cost;
    public int count;
    public int dur;
    public short id2;
    public short code;
    /** The skills the unit fights with. */
    public Bundle bundle;

    public Item2() {
        setKind((byte) 2);
    }

    /** Reads a template into target; null when the record says there is no unit. */
    public static Item2 readInto(Item2 target, ByteReader reader) {
        if (target == null || reader == null) {
            return null;
        }
        int id = reader.readInt();
        if (id < 0) {
            return null;
        }
        target.id = id;
        target.name = reader.readString();
        target.level = reader.readShort();
        target.kind = reader.readInt();
        target.maxHp = reader.readInt();
        target.maxMp = reader.readInt();
        target.strength = reader.readShort();
        target.intellect = reader.readShort();
        target.spirit = reader.readShort();
        target.vitality = reader.readShort();
        target.luck = reader.readShort();
        target.agility = reader.readShort();
        target.hp = target.maxHp;
        target.mp = target.maxMp;
        return target;
    }

    public Item2 copy() {
        Item2 item = new Item2();
        copyFields(item);
        return item;
    }

    /** Gives another template (or a Hireling) everything this one is. */
    public final void copyFields(Item2 item) {
        item.id = id;
        item.name = name;
        item.level = level;
        item.type = type;
        item.kind = kind;
        item.subKind = subKind;
        item.maxHp = maxHp;
        item.hp = hp;
        item.maxMp = maxMp;
        item.mp = mp;
        item.strength = strength;
        item.intellect = intellect;
        item.spirit = spirit;
        item.vitality = vitality;
        item.luck = luck;
        item.agility = agility;
        item.value = value;
        item.rank = rank;
        item.goldCost = goldCost;
        item.silverCost = silverCost;
        item.copperCost = copperCost;
        item.quality = quality;
        item.tier = tier;
        item.skill = skill;
        item.cost = cost;
        item.count = count;
        item.dur = dur;
        item.id2 = id2;
        item.code = code;
        item.bundle = bundle;
        item.cell = cell;
        item.unitId = unitId;
    }
}
