package stubs;

import java.util.*;

import stubs.Wire.Out;
import stubs.Wire.Refused;
import stubs.World.*;

/** The country and its troops: Network.armyRequest (I action, I id, I value, T text), actions as the client's Army has them. */
final class Country {

    static final int LOAD = 1, CREATE = 2, LEAVE = 3, KICK = 4, APPOINT = 5, CROWN = 6, PAY = 7, SQUAD = 8, SETTING = 9,
        ORDERS = 11, MOVE_CITY = 12, SAVE = 13, SELECT = 14, OPEN = 16, LOCK = 17, MODE = 18, MEMBER = 19, MERGE = 24,
        TECHNOLOGY = 27, RECRUIT = 30, UPGRADE = 31, DISBAND = 32,
        TROOP_STATE = 20, LINK = 22, MOVE = 23, RECALL = 25;
    /** A task's units (by id, the army's members only) and the points it leaves the army. */
    static final int SYNC = 10;

    static void handle(Session s, Role me, int action, int id, int value, String text, Out r) {
        World w = s.world;
        Army own = w.army(me.countryId);
        switch (action) {
        case LOAD: {
            if (id == 0) {                                   // every country, as the troops of one list
                Army all = new Army(0, "", false);
                all.troops.addAll(w.armies);
                write(r, w, all, all.members);
                return;
            }
            Army a = id < 0 ? own : w.army(id);
            if (a == null) throw new Refused("你还没有加入国家！");
            write(r, w, a, value == 1 ? a.applicants : a.members);   // value 1: Army.openApplications, the applicants for its heroes
            return;
        }
        case CREATE: {
            for (Army a : w.armies) if (a.name.equals(text)) throw new Refused(World.NAME_TAKEN);
            World.pay(me, 10, 0, 0);
            leave(w, me);
            Army a = new Army(w.nextArmyId++, text, false);
            a.leaderId = me.id;
            a.members.add(me.id);
            w.armies.add(a);
            me.countryId = a.id;
            me.rank = 1;
            s.channelLine(3, me.name + "建立了" + a.name + "。", x -> x.countryId == a.id);
            return;
        }
        case LEAVE:
            if (own == null) throw new Refused("你还没有加入国家！");
            leave(w, me);
            return;
        case MEMBER: {
            Army a = w.army(id);                             // Army.linkMember: the player value takes a place in the army, -value leaves it
            Role x = w.role(Math.abs(value));
            if (a == null || x == null) throw new Refused(World.NOT_FOUND);
            boolean applied = a.applicants.remove(Integer.valueOf(x.id));   // an applicant -value: his application refused
            if (value > 0) { leave(w, x); a.members.add(x.id); x.countryId = a.id; s.channelLine(3, x.name + "加入了" + a.name + "。", o -> o.countryId == a.id); }
            else if (!applied) leave(w, x);
            return;
        }
        case KICK: case APPOINT: case CROWN: {
            Role x = w.role(id);
            if (own == null || x == null || x.countryId != own.id) throw new Refused(World.NOT_FOUND);
            if (own.leaderId != me.id) throw new Refused("只有国王才能操作！");
            if (action == KICK) leave(w, x);
            else if (action == APPOINT) x.rank = x.rank == 2 ? 3 : 2;
            else { own.leaderId = x.id; x.rank = 1; me.rank = 2; }
            return;
        }
        case SELECT:
            if (id == -1) { r.i(value); return; }
            me.mapId = Maps.get(id) != null ? id : 1;
            r.i(me.mapId).b(Maps.get(me.mapId).startX).b(Maps.get(me.mapId).startY);
            return;
        }
        Army a = w.army(id);
        if (a == null) a = own;
        if (a == null) throw new Refused(World.NOT_FOUND);
        switch (action) {
        case PAY:
            if (a.points < value) throw new Refused("指令点不足！");
            a.points -= value;
            return;
        case SQUAD: {
            Army t = new Army(w.nextArmyId++, text, false);
            t.leaderId = me.id;
            t.members.add(me.id);                            // its leader is its first hero
            t.subArmy = a.id;
            a.troops.add(t);
            return;
        }
        case DISBAND: case MERGE:
            for (Army c : w.armies) c.troops.remove(a);
            return;
        case SETTING: a.points = value; return;                // Army.applySetting: the points set become the army's
        case SYNC:
            a.points = value;
            a.task.clear();
            for (String unit : text.split(","))
                if (unit.length() > 0 && a.members.contains(Integer.valueOf(unit))) a.task.add(Integer.valueOf(unit));
            return;
        case TROOP_STATE: a.mode = value; return;            // a troop into (1) or out of (0) the fight
        case RECALL: a.mode = 0; return;
        case LINK: a.subArmy = value; return;                // the army id under the army value
        case MOVE: {                                         // the troop id to the army value
            Army to = w.army(value);
            if (to == null || to == a) throw new Refused(World.NOT_FOUND);
            for (Army c : w.armies) c.troops.remove(a);
            to.troops.add(a);
            return;
        }
        case ORDERS: case MODE: a.mode = value; return;
        case MOVE_CITY: case SAVE: a.cityId = (short) value; return;
        case OPEN: a.open = value == 1; return;
        case LOCK: a.locked = value == 1; return;
        case TECHNOLOGY: case RECRUIT: case UPGRADE: {
            int k = Math.max(0, Math.min(11, value));        // the building chosen (a technology is its building)
            if (a.points < 10) throw new Refused("指令点不足！");
            a.points -= 10;
            a.buildings[k]++;
            return;
        }
        default:
            return;                                          // the other orders only need to be taken
        }
    }

    private static void leave(World w, Role me) {
        Army a = w.army(me.countryId);
        if (a != null) a.members.remove(Integer.valueOf(me.id));
        me.countryId = 0;
        me.rank = 0;
    }

    /** Army.read: I id, I name, I cityId, I commander, I subArmy, I points, B stance, B mode, Z locked, Z canOpenSquad, I flags, B n heroes x (I, T, B, B rank), B m troops, B k buildings, B u units of its task x I id. */
    private static void write(Out r, World w, Army a, List<Integer> ids) {
        r.i(a.id).i(a.id).i(a.cityId).i(a.leaderId).i(a.subArmy).i(a.points).b(a.stance).b(a.mode).z(a.locked).z(a.open).i(0);
        List<Role> heroes = new ArrayList<Role>();
        for (int id : ids) if (w.role(id) != null && heroes.size() < 100) heroes.add(w.role(id));
        r.b(heroes.size());
        for (Role x : heroes)                                // the place in the army: 1 its leader, 2-4 an office, 5 a plain member
            r.i(x.id).t(x.name).b(x.level).b(place(a, x));
        r.b(a.troops.size());
        for (Army t : a.troops) write(r, w, t, t.members);
        r.b(a.buildings.length).raw(a.buildings);
        r.b(a.task.size());
        for (int id : a.task) r.i(id);
    }

    /** A role's place in an army: 1 its leader, 2-4 an office, 5 a plain member; 0 without one. */
    static int place(Army a, Role x) {
        return a == null ? 0 : x.id == a.leaderId ? 1 : x.rank >= 2 && x.rank <= 4 ? x.rank : 5;
    }

    private Country() { }
}
