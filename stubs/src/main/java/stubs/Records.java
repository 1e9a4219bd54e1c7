package stubs;

import java.util.*;

import stubs.Wire.Out;
import stubs.World.*;

/** The records the client's readers share, written field by field in their order. */
final class Records {

    /** Flags.read: B n, n x (T name, T host, I port, B state, Z verify, T url); each server at its own port. */
    static void servers(Out r, World w, GameServer server) {
        r.b(w.servers.size());
        for (int i = 0; i < w.servers.size(); i++) {
            Server s = w.servers.get(i);
            r.t(s.name).t("127.0.0.1").i(server.portOf(i)).b(s.state).z(s.captcha).t("");
        }
    }

    /**
     * PlayerInfo.readPlayerInfo: I id, T name, B level, B bitsC (the class), B bitA, B rank, I score, S cityId,
     * Z online, [I expire when not]. A role in the list is not online and runs no offline task; the expiry of
     * a role marked for deletion is the minutes left before it goes (0 for the others).
     */
    static void roleInfo(Out r, World w, Role x) {
        long left = x.deleting ? Math.max(1, (x.deleteAt - System.currentTimeMillis() + 59999) / 60000) : 0;
        r.i(x.id).t(x.name).b(x.level).b(x.job).b(0).b(Country.place(w.army(x.countryId), x)).i(x.score).s(x.countryId).z(false).i((int) left);
    }

    /** Equipment.read: the header, then the extra. */
    static void equipment(Out r, Item i) {
        header(r, i);
        extra(r, i.template, i);
    }

    /** Equipment.readHeader: S slot, S instance, S count, I flags, B bindState, S durability, S max durability. */
    static void header(Out r, Item i) {
        r.s(i.slot).s(i.instance).s(i.count).i(i.flags).b(i.template.kind < 32 ? 2 : 0).s(i.durability).s(i.template.durability);
    }

    /**
     * Equipment.readExtra: S itemId, I templateId, I baseId, T name, T iconKey, B kind, B typeId, B quality,
     * B grade, S level, S petLevel, I maxHp, I value, B currency, 5 x (B type, S value), B gemCount, B gemLevel,
     * S gemProgress, S shapeId, L lifeSpan, T skillText. i may be null (a shop's goods). The icon key starts with
     * the name (a shop's goods show that part, Goods.getDisplayName).
     */
    static void extra(Out r, Template t, Item i) {
        int price = t.copper > 0 ? t.copper : t.leaf > 0 ? t.leaf : t.gold;
        int currency = t.copper > 0 ? 13 : t.leaf > 0 ? 12 : 11;
        r.s(t.id).i(t.id).i(t.id).t(t.name).t(t.name).b(t.kind).b(t.typeId).b(t.quality).b(i == null ? 0 : i.gemLevel);
        r.s(t.level + (i == null ? 0 : i.level)).s(t.kind == 32 ? 5 : 0).i(t.kind == 32 ? 300 : 0).i(price).b(currency);
        r.b(t.effectType).s(t.effectValue);
        r.b(i == null || i.bonus == 0 ? 0 : 20).s(i == null ? 0 : i.bonus);
        for (int k = 0; k < 3; k++) r.b(0).s(0);
        r.b(i == null ? 0 : i.gemCount).b(i == null ? 0 : i.gemLevel).s(i == null ? 0 : i.gemProgress);
        r.s(0).l(0).t(i == null ? "" : i.skill);
    }

    /** Item2.readInto: I id, T name, S level, I model, I max hp, I max mp, 6 x S strength, intellect, spirit, vitality, luck, agility. */
    static void unit(Out r, Hire h) {
        r.i(h.typeId).t(h.name).s(h.level).i(h.typeId).i(100 + 30 * h.level).i(50 + 10 * h.level);
        for (int k = 0; k < 6; k++) r.s(h.level + 3 * h.tier);
    }

    /** Network.applyTeleport: I mapId, B x, B y. */
    static void teleport(Out r, Role me) {
        r.i(me.mapId).b(me.x).b(me.y);
    }

    /** Network.applyItemBuffer: B n, n x Equipment.read, each item as it now is in its slot. */
    static void itemBuffer(Out r, Role me, Item i) {
        r.b(1);
        equipment(r, i);
    }

    /** Network.applyRewards (= applyItemResult): I gold, I leaf, I copper (the balances), then applyItemBuffer's items. */
    static void rewards(Out r, Role me, List<Item> given) {
        r.i(me.gold).i(me.leaf).i(me.copper).b(given.size());
        for (Item i : given) equipment(r, i);
    }

    /** Network.applyItemPet: B level, I max hp. */
    static void petItem(Out r, Pet p) {
        r.b(p.level).i(p.maxHp);
    }

    /** Pet.readFrom (B id < 0: none). */
    static void pet(Out r, Pet p) {
        if (p == null) { r.b(-1); return; }
        r.b(p.id).t(p.name).b(p.level).i(p.maxHp).i(p.hp);
        r.s(10 + p.level).i(20 + p.level).i(15);              // attack, defence, speed bonuses
        for (int k = 0; k < 6; k++) r.s(8 + k + p.level);      // agility .. luck
        r.b(3).b(100).b(80).b(30);                             // growth, condition, loyalty, happiness
        r.l(7L * 24 * 3600000L).s(p.exp).b(p.state).s(20).s(15).b(1).b(p.grade).b(1);
        r.b(1).s(301);                                         // one skill
        gear(r);
    }

    /** PriceInfo.fromBytes: S id, T label, T text, B state, S level, I mapId, B x, B y, I silver, I copper, B n x Equipment. */
    static byte[] task(World w, Role me, int id) {
        Quest q = w.quest(id);
        if (q == null) return new byte[0];
        Integer state = me.quests.get(id);
        Out r = new Out().s(q.id).t(q.name).t(q.text).b(state == null ? 0 : state).s(q.level).i(q.mapId).b(q.x).b(q.y).i(q.leaf).i(q.copper);
        Template t = w.templates.get(q.itemId);
        r.b(t == null ? 0 : 1);
        if (t != null) { Item i = new Item(); i.template = t; equipment(r, i); }
        return r.bytes();
    }

    /**
     * Item.read: I id, T name, B kind, B x, B y, S model, S service code, B area width, B area height,
     * S figure width, S figure height, B n x S group, T greeting, B m x Y quest.
     */
    static void spot(Out r, World w, Role me, Maps.Spot o) {
        // an NPC's tap box is its figure's size (the figures here are 20 x 36, model())
        r.i(o.id).t(o.name).b(o.kind).b(o.x).b(o.y).s(o.model).s(o.code).b(o.width).b(o.height).s(o.kind == 0 ? 24 : 0).s(o.kind == 0 ? 36 : 0);
        r.b(o.groups.length);
        for (int g : o.groups) r.s(g);
        r.t(o.greeting);
        Integer state = o.quest == 0 ? null : me.quests.get(o.quest);
        boolean open = o.quest != 0 && (state == null || state < 3);
        r.b(open ? 1 : 0);
        if (open) r.y(task(w, me, o.quest));
    }

    /** The player's own role (OP_PUSH_PLAYER): I id, T name, I model, I variant, B n x (B stat id, I value). */
    static Out self(Out r, Role x) {
        int[][] stats = { { 106, x.level }, { 43, x.exp }, { 29, x.maxHp }, { 2, x.hp }, { 30, x.maxMp }, { 3, x.mp }, { 6, x.strength },
            { 7, x.intellect }, { 8, x.spirit }, { 9, x.vitality }, { 10, x.luck }, { 11, x.gold }, { 12, x.leaf }, { 13, x.copper }, { 68, x.honor } };
        r.i(x.id).t(x.name).i(x.look).i(x.lookVariant).b(stats.length);
        for (int[] s : stats) r.b(s[0]).i(s[1]);
        return r;
    }

    /** PlayerInfo.readActor (I id, B kind 3, I flags, I model, I variant, T name, B level, B state, I gold, I power), B x, B y. */
    static Out actor(Out r, Role x) {
        int state = x.stallName != null ? 1 : x.stateCode;                        // 1: at a stall (ArmyView.isStalling)
        r.i(x.id).b(3).i(0).i(x.look).i(x.lookVariant).t(x.name).b(x.level).b(state).i(x.gold).i(x.level * 100);
        return r.b(x.x).b(x.y);
    }

    /**
     * ChatMessage.read: B channel, I sender id, T sender, T body, S mask, B n x S item, B m x S quest, I count (the
     * sender's country). An item of the sender named in [brackets] goes with the line (its slot), a quest named in {braces} too.
     */
    static Out chat(World w, int channel, Role from, String text) {
        List<Short> items = new ArrayList<Short>(), quests = new ArrayList<Short>();
        if (from != null) for (Item i : from.items()) if (text.contains("[" + i.template.name + "]") && items.size() < 5) items.add(i.slot);
        for (World.Quest q : w.quests) if (text.contains("{" + q.name + "}")) quests.add((short) q.id);
        Out r = new Out().b(channel).i(from == null ? 0 : from.id).t(from == null ? "系统" : from.name).t(text).s(0).b(items.size());
        for (short id : items) r.s(id);
        r.b(quests.size());
        for (short id : quests) r.s(id);
        return r.i(from == null ? 0 : from.countryId);
    }

    /** A system line (channel 6, sender 0) in ChatMessage.read's format with a mask (32: the line offers to bind a phone). */
    static Out systemLine(String text, int mask) {
        return new Out().b(6).i(0).t("系统").t(text).s(mask).b(0).b(0).i(0);
    }

    /** Network.readGear: B n, n x Equipment.read (a pet wears nothing here). */
    static void gear(Out r) {
        r.b(0);
    }

    /** A hire's time: seven days, so that its minutes fit the shop's short and its milliseconds the roster's int. */
    static final int HIRE_MINUTES = 7 * 24 * 60;

    /** Hireling entry (readHireling): detailed with prices and a short duration, else ms left. */
    static void hireEntry(Out r, Hire h, boolean detailed) {
        r.s(h.typeId);
        if (detailed) r.i(h.gold).i(h.leaf).i(h.copper);
        r.b(h.quality).b(h.tier).i(h.skill).i(h.rank).i(h.cost).b(h.grade).t(h.name).b(1);
        if (detailed) r.s(HIRE_MINUTES); else r.i((int) Math.max(0, h.expireAt - System.currentTimeMillis()));
    }

    /** Hireling.readDetail: Item2 record, T desc, B tier, B grade, I dur, S id2, I rank, I cost, Z bundle. */
    static void hireDetail(Out r, Hire h) {
        unit(r, h);
        r.t(h.name + "：忠心耳耿的佣兵").b(h.tier).b(h.grade).i(HIRE_MINUTES).s(h.typeId).i(h.rank).i(h.cost).z(false);
    }

    /** MailMessage.readMailList: per category (32 players, 8 tasks, 4 recharges, 18 system, 192 returned, 1 sent) S n x readHeader. */
    static void mailList(Out r, Role me) {
        for (int c : new int[] { 32, 8, 4, 18, 192, 1 }) {
            List<Mail> box = new ArrayList<Mail>();
            for (Mail m : me.inbox) if (m.category == c) box.add(m);
            r.s(box.size());
            for (Mail m : box) r.l(m.id).t(m.category == 1 ? m.to : m.from).b(m.read ? m.type + 3 : m.type).z(false);
        }
    }

    /** MailMessage.readDetail: I type, B flags, Z deleted, T body, T sender, 3 x I money, 3 x I fee, B n x Eq, B m x Eq. */
    static void mailDetail(Out r, Mail m) {
        r.i(m.type).b(0).z(false).t(m.text).t(m.from);
        r.i(m.gold).i(m.silver).i(m.copper).i(m.goldFee).i(m.silverFee).i(m.copperFee);
        r.b(m.items.size());
        for (Item i : m.items) equipment(r, i);
        r.b(0);
    }

    /** A market listing (Goods.readDetailedEntry): header, extra, L id, B count, I gold, I copper, L expire. */
    static void listing(Out r, Listing l) {
        header(r, l.item);
        extra(r, l.item.template, l.item);
        r.l(l.id).b(l.count).i(l.gold).i(l.copper).l(l.expireAt);
    }

    /** A buy order or a record (Goods.readListingEntry): extra, L id, S count, [S consumed], I gold, I copper, S expire. */
    static void order(Out r, Listing l, boolean consumed) {
        extra(r, l.item.template, l.item);
        r.l(l.id).s(consumed ? l.count : l.count - l.consumed);                   // a record shows what is left
        if (consumed) r.s(l.consumed);
        r.i(l.gold).i(l.copper).s(24);
    }

    /** PhotoPage.parse: B n, B page, n x (I id, T name, B rank, B gender, I level, I gold, I score, I exp, I power). */
    static void rolePage(Out r, List<Role> roles, int page) {
        r.b(roles.size()).b(page);
        for (Role x : roles)
            r.i(x.id).t(x.name).b(x.rank).b(x.job % 2).i(x.level).i(x.gold).i(x.score).i(x.exp).i(x.level * 100);
    }

    /**
     * A figure model as Cell reads it: one part (type 6000, the client's placeholder picture 1232, one
     * 20x36 frame), one composite frame, one action, no overlay or shadow.
     */
    static byte[] model() {
        return new Out().b(1).s(6000).s(1232).b(1).s(0).s(0).s(20).s(36)
            .b(1).b(1).b(0).b(0).b(0).s(-10).s(-36)
            .b(1).b(1).b(0).b(10)
            .s(-1).s(-1).bytes();
    }

    private Records() { }
}
