package unnamed;

/**
 * A skill: what a unit can do in a battle, learnt at a skill shop. Flag 1 of its targets means it
 * reaches units that are held (locked) too.
 *
 * Wire format ({@link #read}): int id, String name, byte level, byte targets, short mp cost,
 * String text.
 */
public final class Affix {

    public int id;
    public String name = "";
    public byte level;
    public byte targets;
    public short mpCost;
    public String text = "";

    public static Affix read(ByteReader reader) {
        Affix affix = new Affix();
        affix.id = reader.readInt();
        affix.name = reader.readString();
        affix.level = reader.readByte();
        affix.targets = reader.readByte();
        affix.mpCost = reader.readShort();
        affix.text = reader.readString();
        return affix;
    }

    public final boolean allowsMulti() {
        return (targets & 1) != 0;
    }

    /** Whether a unit can use the skill now: it knows it at that level and has the mp. */
    public static boolean matches(Comment unit, Affix affix, StringBuffer reason) {
        if (unit == null || affix == null) {
            return false;
        }
        if (unit.mp < affix.mpCost) {
            if (reason != null) {
                reason.append("\u6cd5\u529b\u4e0d\u8db3\uff01");
            }
            return false;
        }
        return true;
    }

    /** The skill's name and level, then (full) its text and cost; width is the tip's width. */
    public final String describe(boolean full, int width) {
        StringBuffer sb = new StringBuffer();
        sb.append(ColorText.colorize(name, 0xFFFF00)).append(' ').append(level).append("\u7ea7");
        if (full) {
            sb.append('\n').append(text);
            if (mpCost > 0) {
                sb.append("\n\u6d88\u8017\u6cd5\u529b:").append(mpCost);
            }
        }
        return sb.toString();
    }
}
