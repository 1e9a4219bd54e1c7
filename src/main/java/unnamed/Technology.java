/*
 * Holds one building record read from the network: its type and name, durability level, grade, up
 * to two effects on its own side and two on the enemy side, and optional upgrade costs. read
 * parses the fields in a fixed order, and getDescription turns them into colored multi-line text.
 * The costs are filled only when both methods are used with withCosts true; otherwise they stay 0.
 */
package unnamed;

public final class Technology {
    public byte type;
    public String name;
    public short level;
    /**
     * Fixed at construction; read gives it the same value as level.
     */
    public final short maxLevel;
    public byte grade;
    /**
     * Each effect is an id and value pair; getDescription shows a pair only when both are
     * non-zero.
     */
    public short ownEffect1Id;
    public short ownEffect1Value;
    public short ownEffect2Id;
    public short ownEffect2Value;
    public byte category;
    public byte subtype;
    public String description;
    public short enemyEffect1Id;
    public short enemyEffect1Value;
    public short enemyEffect2Id;
    public short enemyEffect2Value;
    private int goldCost;
    private int copperCost;
    private int ironCost;
    private int woodCost;
    private int stoneCost;
    private byte bookCost;
    private int militaryPower;
    private int prestige;
    private byte armyRank;
    private int territory;
    public Technology nextLevel;
    /** Attacks and defends the war's sides have ordered on this building this turn. */
    public byte pendingAttacks;
    public byte pendingDefends;

    /**
     * Used by read, so a parsed record starts with maxLevel equal to its level.
     */
    private Technology(byte type, short level) {
        this(type, level, level);
    }

    public Technology(byte type, short level, short maxLevel) {
        this.type = type;
        this.name = WarSession.getBuildingName(type, true);
        this.level = level;
        this.maxLevel = maxLevel;
    }

    /**
     * Wire order is byte type, byte level, byte grade, a string description, then four pairs of
     * byte effect id and short value, own effects first. With costs it goes on with five ints, a
     * byte, two ints, a byte and an int. withCosts must match what the sender wrote, or the stream
     * falls out of step.
     */
    public static Technology read(ByteReader reader, boolean withCosts) {
        if (reader == null) {
            return null;
        } else {
            byte type = reader.readByte();
            byte level = reader.readByte();
            Technology tech;
            (tech = new Technology(type, (short) level)).name = WarSession.getBuildingName(type, false);
            tech.grade = reader.readByte();
            tech.description = reader.readString();
            tech.ownEffect1Id = reader.readByte();
            tech.ownEffect1Value = reader.readShort();
            tech.ownEffect2Id = reader.readByte();
            tech.ownEffect2Value = reader.readShort();
            tech.enemyEffect1Id = reader.readByte();
            tech.enemyEffect1Value = reader.readShort();
            tech.enemyEffect2Id = reader.readByte();
            tech.enemyEffect2Value = reader.readShort();
            if (!withCosts) {
                return tech;
            } else {
                tech.goldCost = reader.readInt();
                tech.copperCost = reader.readInt();
                tech.ironCost = reader.readInt();
                tech.woodCost = reader.readInt();
                tech.stoneCost = reader.readInt();
                tech.bookCost = reader.readByte();
                tech.militaryPower = reader.readInt();
                tech.prestige = reader.readInt();
                tech.armyRank = reader.readByte();
                tech.territory = reader.readInt();
                return tech;
            }
        }
    }

    /**
     * Appends the grade in parentheses to the name; grade 3 gives name(3级).
     */
    public final String getTitle() {
        return this.name + "(" + this.grade + "级)";
    }

    /**
     * Builds a first line from the title and level, then optional own-effect, enemy-effect and
     * description lines, each left out when empty; own and enemy effects use different colors.
     * With withCosts true it appends the ten cost lines, which read 0 if the record was parsed
     * without costs.
     */
    public final String getDescription(boolean withCosts) {
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(ColorText.colorize(this.getTitle() + "  " + "耐久度:" + this.level, 16776960) + "\n");
        String ownEffects = "";
        if (this.ownEffect1Id != 0 && this.ownEffect1Value != 0) {
            ownEffects = ownEffects + ColorText.colorize(Formatter.formatEffect(this.ownEffect1Id, this.ownEffect1Value), '\uff00') + "  ";
        }

        if (this.ownEffect2Id != 0 && this.ownEffect2Value != 0) {
            ownEffects = ownEffects + ColorText.colorize(Formatter.formatEffect(this.ownEffect2Id, this.ownEffect2Value), '\uff00') + "  ";
        }

        if (!Util.isEmpty(ownEffects)) {
            buffer.append("\u5bf9\u6211\u65b9\u6548\u679c:" + ownEffects + "\n");
        }

        String enemyEffects = "";

        if (this.enemyEffect1Id != 0 && this.enemyEffect1Value != 0) {
            enemyEffects = enemyEffects + ColorText.colorize(Formatter.formatEffect(this.enemyEffect1Id, this.enemyEffect1Value), 16711680) + "  ";
        }

        if (this.enemyEffect2Id != 0 && this.enemyEffect2Value != 0) {
            enemyEffects = enemyEffects + ColorText.colorize(Formatter.formatEffect(this.enemyEffect2Id, this.enemyEffect2Value), 16711680) + "  ";
        }

        if (!Util.isEmpty(enemyEffects)) {
            buffer.append("对敌方效果:" + enemyEffects + "\n");
        }

        if (!Util.isEmpty(this.description)) {
            buffer.append("描述:" + this.description + "\n");
        }

        if (!withCosts) {
            return buffer.toString();
        } else {
            buffer.append("升级需求:\n");
            buffer.append("黄金" + this.goldCost + "\n");
            buffer.append("铜币" + this.copperCost + "\n");
            buffer.append("铁矿:" + this.ironCost + "\n");
            buffer.append("木材:" + this.woodCost + "\n");
            buffer.append("石材:" + this.stoneCost + "\n");
            buffer.append("指令书:" + this.bookCost + "\n");
            buffer.append("军力值:" + this.militaryPower + "\n");
            buffer.append("繁荣度:" + this.prestige + "\n");
            buffer.append("军营等级:" + this.armyRank + "\n");
            buffer.append("土地:" + this.territory + "\n");
            return buffer.toString();
        }
    }

    /**
     * A level of zero or below counts as destroyed.
     */
    public final boolean isDestroyed() {
        if (this.level <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Shows a fixed destroyed label for destroyed buildings, otherwise the level as text.
     */
    public final String getLevelLabel() {
        return this.isDestroyed() ? "已摧毁" : this.level + "";
    }
}
