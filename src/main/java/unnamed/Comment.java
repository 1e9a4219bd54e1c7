package unnamed;

import java.util.Vector;

/**
 * A character: the player ({@code GameState.currentPlayer}), another player, a pet, a hireling or
 * a battle unit. Beside what every unit has (ArmyView) it holds the profile and stats, the money,
 * the inventory ({@code skills}: equipped slots 0 to 29, the bag from slot 30), the pet and
 * hirelings, and its state as a unit on a battle board.
 *
 * Stat ids: 2 hp, 3 mp, 6 to 10 strength, intellect, spirit, vitality and luck, 11 gold, 12 gold
 * leaf, 13 copper, 29 max hp, 30 max mp, 43 experience, 106 level. Ids 20, 21 and 22 are the
 * attack, defence and speed that equipment and attributes add up to; any other id is a plain
 * value in the stat table.
 */
public class Comment extends ArmyView {

    /** Attack, defence and speed effects of equipment. */
    public static final int ATTACK = 20;
    public static final int DEFENSE = 21;
    public static final int SPEED = 22;

    // profile
    public int gold;
    public int goldLeaf;
    public int copper;
    public int score;
    /** Experience. */
    public int value;
    public int power;
    public byte gender;
    public byte race;
    public byte job;
    public byte face;
    /** Look ids sent with a unit: the body model and its variant. */
    public int kind;
    public int subKind;
    public byte levelGroup;
    private byte flagA;
    private byte flagsB;
    private byte flagsC;
    public int hp;
    public int mp;
    public int maxMp;
    public String intro;
    public String header;
    public int partnerId = -1;
    public String partnerName;
    public String crushName;
    public int vassalCount;
    public byte hireStatus;
    public int honorPoints;
    public short statPoints;
    /** The army (corps) the player serves in, 0 for none. */
    public int armyId;

    // attributes and their bases
    public short strength;
    public short intellect;
    public short spirit;
    public short vitality;
    public short luck;
    public short agility;
    public short attackBonus;
    public int defenseBonus;
    public int speedBonus;
    public short loyalty;
    public short potential;
    public short ability;
    public byte rarity;
    public int hpBase;
    public int mpBase;
    public int expBase;
    public int expStep;
    public int stageCap;
    public short[] skillIds;
    /** The pet's own equipment, as Network.readGear reads it. */
    public Equipment[] gear;

    private int[] stats = new int[128];
    private int attackRating;
    private int defenseRating;
    private int speedRating;
    /** What the worn items added to max hp and mp when last worked out. */
    private int wornHpBonus;
    private int wornMpBonus;
    public short buffType;
    public short buffValue;
    public byte extraSlots;

    /** The inventory: equipped slots 0 to 29, the bag from 30 to skills.lastIndex. */
    public SkillList skills;
    /** Quest entries that run when their place is reached. */
    public PriceInfo[] entries;
    /** The dialog showing this character, refreshed when it changes. */
    public Dialog view;

    // battle unit
    public byte slot;
    public byte index;
    public Cell sprite;
    public Cell labelCell;
    public Bubble statusBar;
    public ProgressBar hpBar;
    public Vector bubbles;
    public Vector effects;
    public int prevValue;
    public short prevLevel;
    /** Battle status bits: 1 out of the fight. */
    public int status;
    /** The unit template this battle unit was made from. */
    public int unitId;

    public Comment() {
        super((byte) 3);
    }

    public String getCacheKey() {
        return "p" + id;
    }

    public final int getRank() {
        return rank;
    }

    public final void setRank(int rank) {
        this.rank = rank;
    }

    public final void setGold(int gold) {
        this.gold = gold;
    }

    public final void setScore(int score) {
        this.score = score;
    }

    public final void setGender(byte gender) {
        this.gender = gender;
    }

    public final void setRace(byte race) {
        this.race = race;
    }

    public final void setClass(byte job) {
        this.job = job;
    }

    public final void setFace(byte face) {
        this.face = face;
    }

    public final byte getMode() {
        return mode;
    }

    public final byte getSlot() {
        return slot;
    }

    /** The country's city of the player: its region. */
    public final int getCityId() {
        return region;
    }

    public final int armyId() {
        return armyId;
    }

    /**
     * Keeps a value the server answered under a key, in the stat table: for example the result
     * of ending an apprenticeship under 65.
     */
    public final void setCode(int key, byte code) {
        setStat(key, code);
    }

    // packed flag fields: A bit 0, B bits 1-2, C bits 3-6

    public void setFlagBitA(byte bit) {
        flagA = (byte) (bit & 1);
    }

    public void setFlagBitsB(byte bits) {
        flagsB = (byte) (bits & 3);
    }

    public void setFlagBitsC(byte bits) {
        flagsC = (byte) (bits & 15);
    }

    public final byte getFlagA() {
        return flagA;
    }

    public final byte getFlagB() {
        return flagsB;
    }

    public final byte getFlagC() {
        return flagsC;
    }

    /** Extra profile data: a header line, a title and the time the player was last seen. */
    public final void readExtra(ByteReader reader) {
        header = reader.readString();
        tag = reader.readString();
    }

    // stats

    public int getStat(int id) {
        switch (id) {
            case 2:
                return hp;
            case 3:
                return mp;
            case 6:
                return strength + getBonus(1, id);
            case 7:
                return intellect + getBonus(1, id);
            case 8:
                return spirit + getBonus(1, id);
            case 9:
                return vitality + getBonus(1, id);
            case 10:
                return luck + getBonus(1, id);
            case 11:
                return gold;
            case 12:
                return goldLeaf;
            case 13:
                return copper;
            case ATTACK:
                return attackRating;
            case DEFENSE:
                return defenseRating;
            case SPEED:
                return speedRating;
            case 29:
                return maxHp;
            case 30:
                return maxMp;
            case 43:
                return value;
            case 106:
                return level;
        }
        if (id < 0 || id >= stats.length) {
            return 0;
        }
        return stats[id] + getBonus(1, id);
    }

    public void setStat(int id, int v) {
        switch (id) {
            case 2:
                hp = v;
                return;
            case 3:
                mp = v;
                return;
            case 6:
                strength = (short) v;
                return;
            case 7:
                intellect = (short) v;
                return;
            case 8:
                spirit = (short) v;
                return;
            case 9:
                vitality = (short) v;
                return;
            case 10:
                luck = (short) v;
                return;
            case 11:
                gold = v;
                return;
            case 12:
                goldLeaf = v;
                return;
            case 13:
                copper = v;
                return;
            case 29:
                maxHp = v;
                return;
            case 30:
                maxMp = v;
                return;
            case 43:
                this.value = v;
                return;
            case 106:
                setLevel(v);
                return;
        }
        if (id >= 0 && id < stats.length) {
            stats[id] = v;
        }
    }

    /**
     * The sum of effect id over the equipment the character wears (scope 1), or over that and
     * its running buff (any other scope).
     */
    public final int getBonus(int scope, int effectId) {
        int total = 0;
        if (skills != null) {
            for (int i = 0; i < SkillList.BAG_START; i++) {
                Equipment item = skills.getItem(i);
                if (item != null && !item.isBroken()) {
                    total += item.getEffect(effectId);
                }
            }
        }
        if (scope != 1 && buffType == effectId) {
            total += buffValue;
        }
        return total;
    }

    /**
     * The character's own value of a stat (no equipment), with the running buff of that id; with
     * equipment the worn items' share too.
     */
    public final int getStatBonus(int id, boolean withEquipment) {
        int v = id >= 0 && id < stats.length ? stats[id] : 0;
        if (buffType == id) {
            v += buffValue;
        }
        if (withEquipment) {
            v += getBonus(1, id);
        }
        return v;
    }

    /**
     * Adds to a currency (11 gold, 12 gold leaf, 13 copper) or another stat; money does not go
     * below 0.
     */
    public final void addCurrency(int id, int delta) {
        int v = getStat(id) + delta;
        if (v < 0 && id >= 11 && id <= 13) {
            v = 0;
        }
        setStat(id, v);
    }

    /**
     * Sets a currency to the balance the server reports; text, when given, receives the change.
     */
    public final void setCurrency(int id, int balance, StringBuffer text) {
        int diff = balance - getStat(id);
        setStat(id, balance);
        if (text != null && diff != 0) {
            text.append(ArmyView.currencyLabel(id)).append(diff > 0 ? "+" : "").append(diff).append('\n');
        }
    }

    /**
     * Reads the stats an equip or unequip changed: a count byte, then per stat its id byte and
     * int value.
     */
    public final void applyStats(ByteReader reader) {
        int n = reader.readByte();
        for (int i = 0; i < n; i++) {
            int id = reader.readByte() & 0xFF;
            setStat(id, reader.readInt());
        }
        recomputeRatings();
    }

    /**
     * Reads the look the new equipment gives: the body model and its variant (two ints), then
     * rebuilds the figure.
     */
    public final void setEquipState(ByteReader reader) {
        kind = reader.readInt();
        subKind = reader.readInt();
        refreshLook();
    }

    public final int getAttackRating() {
        return attackRating;
    }

    public final int getDefenseRating() {
        return defenseRating;
    }

    public final int getSpeedRating() {
        return speedRating;
    }

    /**
     * Attack from strength, defence from vitality, speed from agility and luck, each with what
     * the worn equipment adds.
     */
    public final void recomputeRatings() {
        attackRating = getStat(6) * 2 + attackBonus + getBonus(1, ATTACK);
        defenseRating = getStat(9) * 2 + defenseBonus + getBonus(1, DEFENSE);
        speedRating = agility + getStat(10) + speedBonus + getBonus(1, SPEED);
    }

    /**
     * After the equipment changed: max hp and mp move by what the worn items add now against
     * before, hp and mp stay within them, and the ratings are worked out again.
     */
    public final void recalculate() {
        int hpBonus = getBonus(1, 29);
        int mpBonus = getBonus(1, 30);
        maxHp = Math.max(1, maxHp + hpBonus - wornHpBonus);
        maxMp = Math.max(0, maxMp + mpBonus - wornMpBonus);
        wornHpBonus = hpBonus;
        wornMpBonus = mpBonus;
        if (hp > maxHp) {
            hp = maxHp;
        }
        if (mp > maxMp) {
            mp = maxMp;
        }
        recomputeRatings();
    }

    /**
     * The figure follows the weapon and clothes: the model of the item in the body slot, when it
     * has one, replaces the look id.
     */
    public final void updateAppearance() {
        if (skills != null) {
            Equipment body = skills.getItem(SkillList.BODY_SLOT);
            int shape = body != null ? body.getShapeId() : 0;
            if (shape > 0 && shape != subKind) {
                subKind = shape;
                refreshLook();
                return;
            }
        }
        setCachedText(null);
    }

    public int getModelId() {
        return kind > 0 ? kind : super.getModelId();
    }

    // inventory

    /** A bought item goes into the bag. */
    public final void addItem(Goods goods) {
        if (skills == null || goods == null) {
            return;
        }
        Equipment item = goods.copy();
        item.id = -1;
        skills.add(item);
    }

    /** An item given back to the shop leaves the bag: its stacks lose the count. */
    public final void removeItem(Goods goods) {
        if (skills == null || goods == null) {
            return;
        }
        skills.add(goods.itemId, -(goods.count > 0 ? goods.count : 1));
    }

    // pet and hirelings

    public final ArmyView[] getHirelings() {
        return members;
    }

    // battle unit

    public final int getUnitId() {
        return unitId != 0 ? unitId : id;
    }

    /**
     * Makes a copy of a unit template ready to fight: full hp and mp, no battle status, its
     * template id kept, its ratings worked out.
     */
    public final void init() {
        hp = maxHp;
        mp = maxMp;
        status = 0;
        if (unitId == 0) {
            unitId = id;
        }
        recomputeRatings();
    }

    /** Before a battle: in the fight, with the hp and mp the character has. */
    public void initState() {
        status = 0;
        if (hp <= 0) {
            hp = 1;
        }
    }

    public final boolean isDead() {
        return hp <= 0;
    }

    public final boolean hasStatus(int bit) {
        return (status & bit) != 0;
    }

    /** A buff is running. */
    public final boolean isEnabled() {
        return buffType != 0 && buffValue != 0;
    }

    /** Walks behind the team's leader. */
    public final boolean isFollowing() {
        return isFollower();
    }

    /** The team's leader is on this map. */
    public final boolean hasLeader() {
        return teamId != 0 && teamId != id && GameState.getNpcById(teamId) != null;
    }
}
