package stubs;

import java.util.*;

import stubs.Wire.Out;
import stubs.World.*;

/**
 * A battle the stand-in runs (a monster group the client has no local data for): slots 0-19 the monsters,
 * 24 the pet, 25 the player, as BattleState numbers them. Its start is pushed as BattleState.read reads it,
 * each turn as BattleState.readTurn reads it.
 */
final class Battle {

    /** The monster groups: {id, name, level, hp, attack, model, count}. */
    private static final Object[][] GROUPS = {
        { 1, "野狼", 3, 60, 8, 4001, 3 },
        { 2, "山贼", 6, 120, 14, 4002, 2 },
    };

    static final int MAX_TURNS = 30;
    /** How long a turn waits for the player's commands; a battle nobody commands (bot) waits for none. */
    static final long TURN_MS = 20000L;

    private static final class Unit {
        int kind, id, level, hp, maxHp, attack, model;
        String name;
        boolean defending;
    }

    private final Unit[] units = new Unit[34];
    private final Random random = new Random();
    final Role role;
    int turn = 1;
    private int command = -1, petCommand = -1;
    boolean over;
    /** How it ended: 1 the monsters won, 2 the player's side, 3 the round limit. */
    int result;
    boolean bot;
    private boolean ordered;
    private long turnStart = System.currentTimeMillis();

    private Battle(Role role) { this.role = role; }

    /**
     * The groups the client fights by itself (group 1): OP_PUSH_UNIT for each of its units (Item2.readInto:
     * I id, T name, S level, I model, I max hp, I max mp, 6 x S strength .. agility), then OP_PUSH_MONSTER_GROUP
     * (Hero.read: S group id, B, S, B flags, 10 x S unit id).
     */
    static void pushLocal(Session s, int groupId) {
        for (Object[] g : GROUPS) {
            if ((Integer) g[0] != groupId || groupId != 1) continue;
            int level = (Integer) g[2], unitId = (Integer) g[5];
            s.push(Op.OP_PUSH_UNIT, new Out().i(unitId).t((String) g[1]).s(level).i(unitId).i((Integer) g[3]).i(0)
                .s((Integer) g[4]).s(2).s(2).s(level * 3).s(2).s(level * 2));
            Out h = new Out().s(groupId).b(0).s(0).b(0);
            for (int k = 0; k < 10; k++) h.s(k < (Integer) g[6] ? unitId : 0);
            s.push(Op.OP_PUSH_MONSTER_GROUP, h);
        }
    }

    /** A battle against group groupId, or null when there is no such group. */
    static Battle start(World w, Role me, int groupId) {
        Object[] g = null;
        for (Object[] x : GROUPS) if ((Integer) x[0] == groupId) g = x;
        if (g == null) return null;
        Battle b = party(w, me);
        for (int k = 0; k < (Integer) g[6]; k++)
            b.units[k] = b.unit(2, 900000 + groupId * 100 + k, (String) g[1], (Integer) g[2], (Integer) g[3], (Integer) g[4], (Integer) g[5]);
        return b;
    }

    /** A battle against a legion of the team dungeon: one group of its level. */
    static Battle legion(World w, Role me, int level) {
        Battle b = party(w, me);
        b.units[0] = b.unit(2, 990000 + level, "军团怪物", level, 3 * level, 4 + level / 2, 4003);
        return b;
    }

    /** A duel as me sees it: the other player (kind 3) across, in slot 0. */
    static Battle duel(World w, Role me, Role other) {
        Battle b = party(w, me);
        b.units[0] = b.unit(3, other.id, other.name, other.level, other.hp, 10 + other.strength, other.look);
        b.units[0].maxHp = other.maxHp;
        return b;
    }

    /** The player's side: the player in slot 25, the pet out in 24. */
    private static Battle party(World w, Role me) {
        Battle b = new Battle(me);
        b.units[25] = b.unit(3, me.id, me.name, me.level, me.hp, 10 + me.strength, me.look);
        b.units[25].maxHp = me.maxHp;
        Pet p = w.petOut(me);
        if (p != null) b.units[24] = b.unit(4, p.id, p.name, p.level, p.hp, 6 + 2 * p.level, 402);
        return b;
    }

    private Unit unit(int kind, int id, String name, int level, int hp, int attack, int model) {
        Unit u = new Unit();
        u.kind = kind; u.id = id; u.name = name; u.level = level; u.hp = u.maxHp = Math.max(1, hp); u.attack = attack; u.model = model;
        return u;
    }

    /** BattleState.read: B mode, B turn, B n x (B slot, B kind, I id, T name, S level, I hp, I max hp, I model, S unit id). */
    Out startPacket() {
        Out r = new Out().b(1).b(turn);
        int n = 0;
        for (Unit u : units) if (u != null) n++;
        r.b(n);
        for (int k = 0; k < units.length; k++) {
            Unit u = units[k];
            if (u != null) r.b(k).b(u.kind).i(u.id).t(u.name).s(u.level).i(u.hp).i(u.maxHp).i(u.model).s(u.kind == 2 ? u.model : 0);
        }
        return r;
    }

    /** The player's and the pet's commands for a turn (command << 24 | target << 16 | arg; -1 none). */
    void order(int t, int player, int pet) {
        if (t == turn) { command = player; petCommand = pet; ordered = true; }
    }

    /**
     * Works out turn t (once): everybody alive acts, the player's side first; the packet is
     * BattleState.readTurn's: B turn, B result, B n x step, B m x (B slot, I hp). Null for a turn already done,
     * and for one still waiting for the player's commands (TURN_MS at most).
     */
    Out resolve(int t) {
        if (over || t != turn) return null;
        if (!bot && !ordered && System.currentTimeMillis() - turnStart < TURN_MS) return null;
        List<Out> steps = new ArrayList<Out>();
        for (int k = 20; k < 34; k++) act(k, k == 25 ? command : k == 24 ? petCommand : -1, steps);
        for (int k = 0; k < 20; k++) act(k, -1, steps);
        int result = alive(0, 20) ? alive(20, 34) ? 0 : 1 : 2;
        if (result == 0 && turn >= MAX_TURNS) result = 3;
        Out r = new Out().b(turn).b(result).b(steps.size());
        for (Out s : steps) r.raw(s.bytes());
        int m = 0;
        for (Unit u : units) if (u != null) m++;
        r.b(m);
        for (int k = 0; k < units.length; k++) if (units[k] != null) r.b(k).i(units[k].hp);
        if (result != 0) finish(result);
        turn++;
        command = petCommand = -1;
        ordered = false;
        turnStart = System.currentTimeMillis();
        return r;
    }

    private void act(int slot, int order, List<Out> steps) {
        Unit u = units[slot];
        if (u == null || u.hp <= 0 || !alive(0, 20) || !alive(20, 34)) return;
        u.defending = false;
        int cmd = order < 0 ? 1 : order >>> 24, target = order < 0 ? -1 : order >> 16 & 0xFF;
        if (cmd == 4) {                                              // defend
            u.defending = true;
            steps.add(new Out().b(32).b(slot).b(4).s(0).b(1).b(slot).i(0).b(0));
            return;
        }
        if (cmd == 3) {                                              // an item: a potion
            if (slot == 25) World.take(role, World.itemOf(role, order & 0xFFFF), 1);
            int heal = Math.min(u.maxHp - u.hp, 100);
            u.hp += heal;
            steps.add(new Out().b(31).b(slot).b(3).s(order & 0xFFFF).b(1).b(slot).i(heal).b(0));
            return;
        }
        boolean mine = slot >= 20;
        boolean valid = target >= 0 && target < units.length && units[target] != null && units[target].hp > 0 && (target >= 20) != mine;
        if (!valid) target = pick(mine ? 0 : 20, mine ? 20 : 34);
        if (target < 0) return;
        Unit v = units[target];
        int damage = Math.max(1, u.attack + random.nextInt(u.attack / 2 + 2) - v.level);
        if (cmd == 2) damage = damage * 3 / 2;
        if (v.defending) damage /= 2;
        boolean critical = random.nextInt(10) == 0;
        if (critical) damage *= 2;
        v.hp = Math.max(0, v.hp - damage);
        steps.add(new Out().b(31).b(slot).b(cmd == 2 ? 2 : 1).s(order < 0 ? 0 : order & 0xFFFF).b(1).b(target).i(-damage).b((v.hp == 0 ? 1 : 0) | (critical ? 4 : 0)));
    }

    private int pick(int from, int to) {
        List<Integer> alive = new ArrayList<Integer>();
        for (int k = from; k < to; k++) if (units[k] != null && units[k].hp > 0) alive.add(k);
        return alive.isEmpty() ? -1 : alive.get(random.nextInt(alive.size()));
    }

    private boolean alive(int from, int to) {
        for (int k = from; k < to; k++) if (units[k] != null && units[k].hp > 0) return true;
        return false;
    }

    /** The player's side won (2): experience and copper for each monster; any end leaves the player's hit points. */
    private void finish(int result) {
        over = true;
        this.result = result;
        role.hp = Math.max(1, units[25].hp);
        if (result != 2) return;
        for (int k = 0; k < 20; k++)
            if (units[k] != null) { role.exp += 10 * units[k].level; role.copper += 5 * units[k].level; }
        while (role.exp >= 100 * role.level) { role.exp -= 100 * role.level; role.level++; role.maxHp += 20; role.hp = role.maxHp; }
    }
}
