package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A battle: 34 slots, side one 0-19 (the monsters or the other party), side two 20-33 (the
 * player's party), each side two columns by rows; the turn count, the result, and the steps of
 * the turn being shown. Mode 0 is a local battle, worked out here from a seed and the player's
 * commands (the server checks it by the same rules from the result packet 12502); in the other
 * modes the server works the turns out and sends them (readTurn).
 */
public final class BattleState {
    public static final int SLOTS = 34;
    public static final int MAX_TURNS = 30;

    public Comment[] units;
    // rows of each side
    public int sideOneCount;
    public int sideTwoCount;
    // the steps (ActionRecord) of the turn worked out and not yet shown
    public Vector events = new Vector();
    // bit per slot: the unit has its command for this turn
    public long flagMask;
    // shown at the top of the board while the player gives commands
    public Image icon;
    // 0 running, 1 side one won, 2 side two won, 3 turn limit, 8 war time over
    public byte result;
    // turns fought
    public short round;
    // the turn being fought, from 1
    public byte turn = 1;

    private byte mode;
    private Hero slotData;
    private boolean finished;
    // the turn's commands are in and its outcome is awaited
    private boolean waiting;
    // the turn's outcome is in events and not yet taken by the board
    private boolean turnReady;
    // the result a turn from the server ends the battle with, once the board has taken the turn
    private byte nextResult;
    private Random random;

    private BattleState(byte mode, Comment[] units) {
        this.mode = mode;
        this.units = units;
        countRows();
        icon = ImageLoader.load("/common/turn.png");
    }

    /**
     * A local battle of the 34 actors (Hero.arrange) against the monster group; null when either
     * side has nobody.
     */
    public static BattleState create(int seed, Comment[] actors, Hero group) {
        if (actors == null || actors.length != SLOTS || !hasUnits(actors, 0, 20) || !hasUnits(actors, 20, SLOTS)) {
            return null;
        }
        BattleState battle = new BattleState((byte) 0, actors);
        battle.slotData = group;
        battle.random = new Random(seed);
        for (int i = 0; i < SLOTS; i++) {
            Comment unit = actors[i];
            if (unit != null) {
                unit.index = (byte) i;
                unit.slot = (byte) i;
                // a unit fights with the hit points it has, at least 1
                if (unit.maxHp <= 0) {
                    unit.maxHp = 1;
                }
                if (unit.hp > unit.maxHp) {
                    unit.hp = unit.maxHp;
                }
                if (unit.hp <= 0) {
                    unit.hp = 1;
                }
            }
        }
        return battle;
    }

    private static boolean hasUnits(Comment[] actors, int from, int to) {
        for (int i = from; i < to; i++) {
            if (actors[i] != null) {
                return true;
            }
        }
        return false;
    }

    private void countRows() {
        sideOneCount = 1;
        sideTwoCount = 1;
        for (int i = 0; i < SLOTS; i++) {
            if (units[i] != null) {
                if (i < 20) {
                    sideOneCount = Math.max(sideOneCount, i / 2 + 1);
                } else {
                    sideTwoCount = Math.max(sideTwoCount, (i - 20) / 2 + 1);
                }
            }
        }
    }

    public final byte getMode() {
        return mode;
    }

    public final Hero getSlotData() {
        return slotData;
    }

    public final Comment getUnit(int slot) {
        if (slot < 0 || slot >= SLOTS) {
            return null;
        }
        return units[slot];
    }

    public final Comment unitAt(byte slot) {
        return getUnit(slot);
    }

    public final boolean isFinished() {
        return finished;
    }

    public final void setFinished(boolean finished) {
        this.finished = finished;
    }

    public final boolean isMyTurn() {
        return waiting;
    }

    public final boolean isTurnReady() {
        return turnReady;
    }

    /**
     * The player's commands for a server battle are given: its outcome is awaited.
     */
    public final void submit() {
        waiting = true;
    }

    public static boolean isSideOne(int slot) {
        return slot < 20;
    }

    public static int sideOf(byte slot) {
        return slot < 20 ? 1 : 2;
    }

    /**
     * 1 even slots below 20, 2 odd ones, 3 even slots from 20, 4 odd ones.
     */
    public static int rowOf(int slot) {
        if (slot < 20) {
            return (slot & 1) == 0 ? 1 : 2;
        }
        return (slot & 1) == 0 ? 3 : 4;
    }

    public static int slotOf(Comment unit) {
        return unit.index;
    }

    /**
     * A unit that can act and be acted on: alive and in the fight.
     */
    public static boolean isUsable(Comment unit) {
        return unit != null && !unit.isDead() && !unit.hasStatus(1);
    }

    /**
     * Only the party slots (20-33) take the player's hirelings and extras.
     */
    public static boolean isSlotLocked(int slot) {
        return slot < 20 || slot >= SLOTS;
    }

    private static boolean sameSide(int a, int b) {
        return isSideOne(a) == isSideOne(b);
    }

    /**
     * Where the target cursor starts for unit's command: its own slot for itself (35) and for
     * helping (3, items), the first usable enemy for an attack.
     */
    public final int findIndex(Comment unit, byte command) {
        int own = unit.index;
        if (command == 35 || command == 3) {
            return own;
        }
        int first = isSideOne(own) ? 20 : 0;
        int last = isSideOne(own) ? SLOTS : 20;
        for (int i = first; i < last; i++) {
            if (isUsable(units[i])) {
                return i;
            }
        }
        return own;
    }

    /**
     * The slots a command of unitId aimed at slot from reaches: that slot, when someone stands
     * there.
     */
    public final byte[] findTargets(int unitId, int from, byte command) {
        if (getUnit(from) == null) {
            return null;
        }
        return new byte[] { (byte) from };
    }

    /**
     * Works out the turn from the commands given (byte[] {slot, command, target, arg high, arg
     * low}, as CommandPanel keeps them) and the monsters' and helpers' own choices: every usable
     * unit acts once, the fastest first; an attack on a fallen target goes to another enemy. The
     * steps go to events, hit points change at once, and the battle ends when a side has nobody
     * left or after turn 30.
     */
    public final void resolveTurn(byte[][] commands) {
        byte[][] orders = new byte[SLOTS][];
        for (int i = 0; i < commands.length; i++) {
            byte[] c = commands[i];
            if (c != null && c.length >= 5 && c[0] >= 0 && c[0] < SLOTS) {
                orders[c[0]] = c;
                flagMask |= 1L << c[0];
            }
        }
        boolean[] defending = new boolean[SLOTS];
        int[] order = actingOrder();
        for (int k = 0; k < order.length; k++) {
            int slot = order[k];
            Comment actor = units[slot];
            if (!isUsable(actor)) {
                continue;
            }
            byte[] c = orders[slot];
            orders[slot] = null;
            byte command = c != null ? c[1] : 1;
            if (command == ActionRecord.DEFEND) {
                defending[slot] = true;
                ActionRecord step = ActionRecord.step(ActionRecord.STATE, (byte) slot, command, (short) 0, new byte[] { (byte) slot });
                events.addElement(step);
            } else if (command == 3) {
                useItem(actor, c);
            } else {
                int target = c != null ? c[2] : -1;
                if (target < 0 || target >= SLOTS || sameSide(slot, target) || !isUsable(units[target])) {
                    target = randomEnemy(slot);
                }
                if (target < 0) {
                    break;
                }
                attack(slot, target, defending[target]);
            }
            if (checkEnd()) {
                break;
            }
        }
        // an order left here was not carried out (its unit fell before its turn, or the battle
        // ended first): the result packet, which carries the commands, says so with command 0
        for (int i = 0; i < SLOTS; i++) {
            if (orders[i] != null) {
                orders[i][1] = 0;
            }
        }
        round = turn;
        if (result == 0 && turn >= MAX_TURNS) {
            result = 3;
            finished = true;
        }
        if (finished && mode == 0) {
            reward();
        }
        waiting = true;
        turnReady = true;
    }

    /**
     * The next turn, once the last one has been handed to the board.
     */
    public final void endTurn() {
        waiting = false;
        turnReady = false;
        flagMask = 0;
        if (nextResult != 0) {
            result = nextResult;
            finished = true;
            nextResult = 0;
        }
        if (!finished) {
            turn++;
        }
    }

    // usable units, fastest first; equal speeds in random order
    private int[] actingOrder() {
        int[] order = new int[SLOTS];
        int[] speed = new int[SLOTS];
        int n = 0;
        for (int i = 0; i < SLOTS; i++) {
            if (isUsable(units[i])) {
                int s = units[i].getSpeedRating() * 64 + random.nextInt(64);
                int pos = n;
                while (pos > 0 && speed[pos - 1] < s) {
                    order[pos] = order[pos - 1];
                    speed[pos] = speed[pos - 1];
                    pos--;
                }
                order[pos] = i;
                speed[pos] = s;
                n++;
            }
        }
        int[] result = new int[n];
        System.arraycopy(order, 0, result, 0, n);
        return result;
    }

    private int randomEnemy(int slot) {
        int first = isSideOne(slot) ? 20 : 0;
        int last = isSideOne(slot) ? SLOTS : 20;
        int count = 0;
        for (int i = first; i < last; i++) {
            if (isUsable(units[i])) {
                count++;
            }
        }
        if (count == 0) {
            return -1;
        }
        int pick = random.nextInt(count);
        for (int i = first; i < last; i++) {
            if (isUsable(units[i]) && pick-- == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * One blow: attack against defence, a tenth either way by chance; 1 in 20 misses, 1 in 20
     * hits half again as hard; a defending target takes half. Every hit does at least 1.
     */
    private void attack(int slot, int target, boolean defending) {
        Comment actor = units[slot];
        Comment victim = units[target];
        ActionRecord step = ActionRecord.step(ActionRecord.ACT, (byte) slot, (byte) 1, (short) 0, new byte[] { (byte) target });
        int roll = random.nextInt(20);
        int damage = 0;
        if (roll == 0) {
            step.targetFlags[0] |= ActionRecord.MISSED;
        } else {
            int attack = Math.max(actor.getAttackRating(), 10 + actor.level * 4);
            int defense = Math.max(victim.getDefenseRating(), victim.level * 2);
            damage = attack - defense / 2;
            damage += damage * (random.nextInt(21) - 10) / 100;
            if (roll == 1) {
                damage = damage * 3 / 2;
                step.targetFlags[0] |= ActionRecord.CRITICAL;
            }
            if (defending) {
                damage /= 2;
            }
            if (damage < 1) {
                damage = 1;
            }
        }
        hurt(step, 0, victim, -damage);
        events.addElement(step);
    }

    /**
     * A healing item (effect 50) on a usable unit of the same side: c {slot, 3, target, item id
     * high, low}. The item is used up from the bag.
     */
    private void useItem(Comment actor, byte[] c) {
        short itemId = (short) (((c[3] & 0xFF) << 8) | (c[4] & 0xFF));
        Comment target = getUnit(c[2]);
        if (target == null || !isUsable(target) || !sameSide(actor.index, target.index)) {
            target = actor;
        }
        Equipment item = takeItem(itemId);
        int heal = item != null ? item.getEffect(50) : 0;
        ActionRecord step = ActionRecord.step(ActionRecord.SPREAD, actor.index, (byte) 3, itemId, new byte[] { target.index });
        hurt(step, 0, target, heal);
        events.addElement(step);
    }

    // one of the item taken from the first stack of it in the player's bag; null when none is left
    private static Equipment takeItem(short itemId) {
        SkillList bag = GameState.currentPlayer != null ? GameState.currentPlayer.skills : null;
        for (int i = SkillList.BAG_START; bag != null && i <= bag.lastIndex; i++) {
            Equipment held = bag.getItem(i);
            if (held != null && held.itemId == itemId) {
                return bag.consume(held.id, 1) > 0 ? held : null;
            }
        }
        return null;
    }

    // changes a target's hit points by delta within 0..max and notes it in the step
    private static void hurt(ActionRecord step, int i, Comment target, int delta) {
        int hp = target.hp + delta;
        if (hp > target.maxHp) {
            hp = target.maxHp;
        }
        if (hp <= 0) {
            hp = 0;
            step.targetFlags[i] |= ActionRecord.KILLED;
        }
        step.values[i] = hp - target.hp;
        target.hp = hp;
    }

    private boolean checkEnd() {
        boolean one = false;
        boolean two = false;
        for (int i = 0; i < SLOTS; i++) {
            if (isUsable(units[i])) {
                if (i < 20) {
                    one = true;
                } else {
                    two = true;
                }
            }
        }
        if (one && two) {
            return false;
        }
        result = (byte) (one ? 1 : 2);
        finished = true;
        return true;
    }

    /**
     * A won local battle: every party member still standing gains 10 experience per level of
     * each monster.
     */
    private void reward() {
        if (result != 2) {
            return;
        }
        int exp = 0;
        for (int i = 0; i < 20; i++) {
            if (units[i] != null) {
                exp += 10 * Math.max(1, units[i].level);
            }
        }
        for (int i = 20; i < SLOTS; i++) {
            if (isUsable(units[i])) {
                units[i].value += exp;
            }
        }
    }

    /**
     * A battle the server runs, from its start packet: byte mode (not 0), byte turn, byte n x
     * {byte slot, byte kind, int id, String name, short level, int hp, int max hp, int model,
     * short unit id}. The player's own id marks the player's unit, which is the player itself;
     * no unit of the player's team makes the player a spectator.
     */
    public static BattleState read(ByteReader reader) {
        byte mode = reader.readByte();
        byte turn = reader.readByte();
        Comment[] units = new Comment[SLOTS];
        int n = reader.readByte();
        for (int i = 0; i < n; i++) {
            int slot = reader.readByte();
            byte kind = reader.readByte();
            int id = reader.readInt();
            Comment me = GameState.currentPlayer;
            Comment unit = me;
            if (me == null || id != me.id) {
                unit = new Comment();
                unit.setKind(kind);
                unit.id = id;
                // the board tells the player's own unit by the team: anyone else, a member of
                // the player's team too, has one of its own (a teammate's battle is watched)
                unit.team = new Vector();
            }
            unit.name = reader.readString();
            unit.level = reader.readShort();
            unit.hp = reader.readInt();
            unit.maxHp = reader.readInt();
            unit.kind = reader.readInt();
            unit.unitId = reader.readShort();
            if (slot >= 0 && slot < SLOTS) {
                unit.slot = (byte) slot;
                unit.index = (byte) slot;
                units[slot] = unit;
            }
        }
        BattleState battle = new BattleState(mode == 0 ? 1 : mode, units);
        battle.turn = turn;
        return battle;
    }

    /**
     * A turn the server worked out: byte turn, byte result (0 running), byte n x step
     * (ActionRecord.read), then byte m x {byte slot, int hp} for the units' hit points after the
     * turn.
     */
    public final void readTurn(ByteReader reader) {
        byte done = reader.readByte();
        byte outcome = reader.readByte();
        int n = reader.readByte();
        for (int i = 0; i < n; i++) {
            ActionRecord step = ActionRecord.read(reader);
            events.addElement(step);
            // the player's own item step uses the item up from the bag, as in a local battle
            if (step.command == 3 && getUnit(step.unitIndex) == GameState.currentPlayer) {
                takeItem(step.arg);
            }
        }
        int m = reader.readByte();
        for (int i = 0; i < m; i++) {
            Comment unit = getUnit(reader.readByte());
            int hp = reader.readInt();
            if (unit != null) {
                unit.hp = hp;
            }
        }
        round = done;
        turn = done;
        // the battle ends only after the board has taken its last turn, so that turn is shown
        nextResult = outcome;
        turnReady = true;
    }
}
