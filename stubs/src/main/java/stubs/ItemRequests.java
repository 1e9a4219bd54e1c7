package stubs;

import java.io.*;
import java.util.*;

import stubs.Wire.In;
import stubs.Wire.Out;
import stubs.Wire.Refused;
import stubs.World.*;

import static stubs.Op.*;

/** The answers past the login on items: the bag, shops, market and stall; the other requests go on to PlayerRequests. */
final class ItemRequests {

    static void handle(Session s, int op, In in, Out r) throws IOException {
        World w = s.world;
        Role me = s.me();
        switch (op) {
        // ---- bag and items ----
        case OP_BAG: {
            List<Item> all = me.items();
            r.b(all.size());
            for (Item i : all) Records.equipment(r, i);
            // Comment.applyStats: level (106), money (11-13), hp, max hp, mp, max mp
            r.b(8).b(106).i(me.level).b(11).i(me.gold).b(12).i(me.leaf).b(13).i(me.copper);
            r.b(2).i(me.hp).b(29).i(me.maxHp).b(3).i(me.mp).b(30).i(me.maxMp);
            return;
        }
        case OP_ITEM:
            item(s, me, in.readByte(), in.readByte(), in.readShort(), in.readShort(), r);
            return;
        case OP_BAG_STATE: {
            int state = in.readInt();
            Item i = need(me, in.readShort());
            int k = state == 0 ? World.STORE_START : World.BAG_START, end = state == 0 ? World.SLOTS : World.BAG_START + me.bagSize;
            while (k < end && me.slots[k] != null) k++;
            if (k >= end) throw new Refused(state == 0 ? "仓库已满" : World.BAG_FULL);
            World.remove(me, i);
            i.slot = (short) k;
            i.flags = state == 0 ? i.flags | 16 : i.flags & ~16;
            me.slots[k] = i;
            return;
        }
        case OP_ORGANIZE:
            pack(me);
            return;
        case OP_REPAIR_ALL: {
            in.readShort();
            int cost = 0;
            for (int k = 0; k < World.BAG_START; k++)
                if (me.slots[k] != null) { cost += (me.slots[k].template.durability - me.slots[k].durability) * 2; }
            World.pay(me, 0, 0, cost);
            for (int k = 0; k < World.BAG_START; k++) if (me.slots[k] != null) me.slots[k].durability = me.slots[k].template.durability;
            r.i(me.copper);
            return;
        }
        case OP_DECOMPOSE: {
            int n = in.readByte();
            List<Item> items = new ArrayList<Item>(), gained = new ArrayList<Item>();
            int fee = 0;                                          // half the items' value in copper (GameState.startDecompose)
            for (int k = 0; k < n; k++) {
                in.readInt();
                Item i = need(me, in.readShort());
                items.add(i);
                fee += i.template.copper > 0 ? i.template.copper : i.template.leaf > 0 ? i.template.leaf : i.template.gold;
            }
            World.pay(me, 0, 0, fee / 2);
            StringBuilder text = new StringBuilder();
            for (Item i : items) {
                World.remove(me, i);
                Item ore = w.give(me, w.templates.get(501), i.template.quality + 1);
                if (!gained.contains(ore)) gained.add(ore);
                text.append(i.template.name).append(" -> ").append(ore.template.name).append(" x").append(i.template.quality + 1).append('\n');
            }
            Records.rewards(r, me, gained);
            r.t(text.toString().trim());
            s.pushSelf(me);
            return;
        }
        case OP_SKILL_SHOP: {                                       // S shopId, B n, B mode, n x (Affix.read, B level owned, 0 none)
            r.s(in.readShort()).b(2).b(0);
            Item owned = World.itemOf(me, 601);
            r.i(601).t("重击").b(1).b(0).s(10).t("对一个敌人造成1.5倍伤害。").b(owned == null ? 0 : owned.template.level + owned.level);
            r.i(602).t("治疗术").b(1).b(0).s(15).t("恢复100点生命。").b(0);
            return;
        }
        case OP_COMPOSE_LIST: {
            in.readShort();
            Template t = w.templates.get(103), ore = w.templates.get(501), sword = w.templates.get(101);
            r.b(2);
            Records.equipment(r, s.newItem(t, 1));
            r.b(13).i(500).b(1).t(ore.name).b(ore.quality).i(3).i(ore.id).i(ore.id);
            // a sword reforged from a sword (its material is equipment, picked from the bag), in rounds
            Records.equipment(r, s.newItem(sword, 1));
            r.b(13).i(100).b(1).t(sword.name).b(sword.quality).i(1).i(sword.id).i(sword.id);
            return;
        }
        case OP_COMPOSE: {
            in.readShort();
            Template t = w.templates.get(in.readInt());
            short matId = in.readShort();
            if (t != null && in.readInt() == t.id) { reforge(s, me, t, ItemRequests.need(me, matId), r); return; }
            Item ore = World.itemOf(me, 501);
            if (t == null) throw new Refused(World.NOT_FOUND);
            if (ore == null || ore.count < 3) throw new Refused(w.templates.get(501).name + "不足！");
            World.pay(me, 0, 0, 500);
            short oreId = ore.slot;
            World.take(me, ore, 3);
            Item made = w.give(me, t, 1);
            s.compose = made;
            r.b(13).i(me.copper).b(1).i(501).s(oreId).b(3).b(0);
            Records.equipment(r, made);
            return;
        }
        case OP_COMPOSE_CONTINUE: {                                // what the last round offered replaces: 0 both, 1 the attributes, 2 the skill
            int kind = in.readByte();
            if (s.compose == null || s.offer == null || World.item(me, s.compose.slot) != s.compose) throw new Refused(World.NOT_FOUND);
            if (kind != 2) s.compose.bonus = s.offer.bonus;
            if (kind != 1) s.compose.skill = s.offer.skill;
            s.offer = null;
            Records.equipment(r, s.compose);
            return;
        }
        case OP_EXCHANGE_LIST:
            in.readShort();
            r.b(2);
            Records.equipment(r, s.newItem(w.templates.get(203), 1));
            r.i(50).b(0);
            Records.equipment(r, s.newItem(w.templates.get(103), 1));
            r.i(200).b(0);
            return;
        case OP_EXCHANGE: {
            in.readShort();
            Template t = w.templates.get(in.readInt());
            int n = Math.max(1, in.readInt());
            int cost = (t != null && t.id == 103 ? 200 : 50) * n;
            if (t == null) { r.b(-1).t(World.NOT_FOUND); return; }
            if (me.honor < cost) { r.b(-1).t("荣誉积分不足！"); return; }
            Item got = s.newItem(t, n);                           // a slot of its own: GameState.exchangeWithPoints puts it there
            got.durability = t.durability;
            try { World.put(me, got); } catch (Refused e) { r.b(-1).t(e.getMessage()); return; }
            me.honor -= cost;
            r.b(0).i(t.id).s(got.instance).b(got.slot).i(me.honor);
            return;
        }
        case OP_EFFECT:                                          // the answer to a notice
            s.answerNotice(in.readInt(), in.readByte());
            return;
        case OP_ROLL:
            in.skip(in.available());
            return;
        case OP_FIND_EFFECT:
            in.readInt();
            r.s(0);
            return;
        case OP_STRATEGY:
            in.t();
            r.b(0);
            return;

        // ---- shops, market, stall ----
        case OP_SHOP: {
            int[] ids = w.shops.get((int) in.readShort());
            if (ids == null) ids = w.shops.get(1);
            r.b(ids.length);
            for (int id : ids) {
                Template t = w.templates.get(id);
                Records.extra(r, t, null);
                r.i(t.gold).i(t.leaf).i(t.copper).b(t.level);
            }
            return;
        }
        case OP_BUY: {
            in.readShort();
            Template t = w.templates.get(in.readInt());
            in.readShort();
            int n = in.readInt();
            if (t == null || n <= 0) { r.b(-1).t(World.NOT_FOUND); return; }
            Item got;
            try {
                if (World.freeSlot(me) < 0 && (!t.stacks() || World.itemOf(me, t.id) == null)) throw new Refused(World.BAG_FULL);
                World.pay(me, t.gold * n, t.leaf * n, t.copper * n);
                got = w.give(me, t, n);
            } catch (Refused e) { r.b(-1).t(e.getMessage()); return; }
            r.b(0).i(t.id).s(got.instance).b(n).i(me.gold).i(me.leaf).i(me.copper);
            return;
        }
        case OP_SELL: {
            in.readShort();
            int templateId = in.readInt();
            short instance = in.readShort();
            Item i = null;
            for (Item x : me.items()) if (x.instance == instance && x.template.id == templateId && !x.worn()) i = x;
            if (i == null) throw new Refused("物品不存在！");
            int n = Math.min(i.count, Math.max(1, (int) in.readByte()));
            World.take(me, i, n);
            me.copper += n * Math.max(1, i.template.copper / 2);
            s.pushSelf(me);
            return;
        }
        case OP_START_STALL: {
            me.stallName = in.t();
            me.stall.clear();
            int n = in.readByte();
            for (int k = 0; k < n; k++) {
                in.readInt();
                StallGood g = new StallGood();
                g.item = need(me, in.readShort());
                g.count = in.readByte(); g.gold = in.readInt(); g.copper = in.readInt();
                me.stall.add(g);
            }
            return;
        }
        case OP_STALL: case OP_STALL_ITEMS: {
            Role seller = w.role(in.readInt());
            if (seller == null || seller.stallName == null) throw new Refused("对方没有摆摊！");
            if (op == OP_STALL_ITEMS) {
                r.s(seller.stall.size());
                for (StallGood g : seller.stall) Records.extra(r, g.item.template, g.item);
                return;
            }
            r.t(seller.stallName).b(seller.stall.size());
            for (StallGood g : seller.stall) {
                Records.equipment(r, g.item);
                r.b(g.count).i(g.gold).i(g.copper);
            }
            return;
        }
        case OP_BUY_STALL: {
            Role seller = w.role(in.readInt());
            in.readInt();
            short id = in.readShort();
            int n = in.readByte();
            StallGood g = null;
            if (seller != null) for (StallGood x : seller.stall) if (x.item.slot == id) g = x;
            if (g == null || g.count < n || n <= 0) throw new Refused("该物品已售出！");
            int k = World.STORE_START;                            // what is bought at a stall goes to the warehouse (GameState.buyStallItem)
            while (k < World.SLOTS && me.slots[k] != null) k++;
            if (k >= World.SLOTS) throw new Refused("仓库已满");
            World.pay(me, g.gold * n, 0, g.copper * n);
            Item bought = g.item.copy(n);
            bought.slot = (short) k; bought.flags |= 16; bought.instance = me.nextInstance++;
            me.slots[k] = bought;
            World.take(seller, g.item, n);
            seller.gold += g.gold * n; seller.copper += g.copper * n;
            seller.sold.add(g.item.template.name + "\u0001" + n + "\u0001" + g.gold * n + "\u0001" + g.copper * n);
            if ((g.count -= n) <= 0) seller.stall.remove(g);
            s.pushSelf(me);
            s.pushSelf(seller);
            return;
        }
        case OP_STALL_SETTINGS:                                   // the stall ends (ItemActions.closeStall)
            me.stallName = null;
            me.stall.clear();
            return;
        case OP_SOLD_RECORDS:
            r.b(me.sold.size());
            for (String x : me.sold) {
                String[] f = x.split("\u0001");
                r.t(f[0]).b(Integer.parseInt(f[1])).i(Integer.parseInt(f[2])).i(Integer.parseInt(f[3]));
            }
            return;
        case OP_SELL_PACK: {
            in.readInt();
            Item i = need(me, in.readShort());
            int n = Math.min(i.count, Math.max(1, (int) in.readByte()));
            Listing l = new Listing();
            l.id = w.nextListingId++; l.owner = me; l.item = i.copy(n); l.count = n;
            l.gold = in.readInt(); l.copper = in.readInt();
            l.expireAt = System.currentTimeMillis() + 24 * 3600000L;
            World.take(me, i, n);
            w.market.add(l);
            return;
        }
        case OP_MARKET_SEARCH: {
            in.readByte();
            int filter = in.readByte(), sort = in.readByte();           // Formatter.marketFilters (all, equipment, pets, other items), marketSorts
            in.readByte(); in.readByte();
            String name = in.t();
            in.readShort();
            int page = in.readInt();
            List<Listing> found = new ArrayList<Listing>();
            for (Listing l : w.market) {
                int group = l.item.template.kind == 32 ? 2 : World.slotFor(l.item.template.kind) >= 0 ? 1 : 3;
                if (!l.order && l.item.template.name.contains(name) && (filter == 0 || filter == group)) found.add(l);
            }
            if (sort > 0) found.sort(Comparator.comparingInt((Listing l) -> l.gold).thenComparingInt(l -> l.copper));
            if (sort == 2) Collections.reverse(found);
            List<Listing> shown = found.subList(Math.min(found.size(), page * 10), Math.min(found.size(), page * 10 + 10));
            r.i(found.size()).s(shown.size());
            for (Listing l : shown) Records.listing(r, l);
            return;
        }
        case OP_LISTINGS: {
            List<Listing> mine = listings(w, me, false);
            r.b(mine.size());
            for (Listing l : mine) Records.listing(r, l);
            return;
        }
        case OP_BUY_ORDERS: {
            List<Listing> mine = listings(w, me, true);
            r.b(mine.size());
            for (Listing l : mine) Records.order(r, l, true);
            return;
        }
        case OP_RECORDS: {
            int type = in.readByte();
            int templateId = in.readInt();
            in.readByte(); in.readByte();
            in.readShort(); in.readInt();
            List<Listing> found = new ArrayList<Listing>();
            for (Listing l : w.market) if (l.order == (type == 1) && (templateId == 0 || l.item.template.id == templateId)) found.add(l);
            r.i(found.size()).s(found.size());
            for (Listing l : found) Records.order(r, l, false);
            return;
        }
        case OP_UNLIST: case OP_WITHDRAW: case OP_REDUCE: {
            Listing l = listing(w, in.readLong());
            if (l.owner != me) throw new Refused(World.NOT_FOUND);
            if (op == OP_REDUCE) {                                // 提取订单: what was supplied (mailed already) leaves the order
                l.count -= l.consumed;
                l.consumed = 0;
                if (l.count <= 0) w.market.remove(l);
                return;
            }
            Mail back = w.mail(me, "市场", 0, "撤销 " + l.item.template.name);        // what a listing or an order held comes back by mail
            if (l.order) {
                int left = l.count - l.consumed;
                back.gold = l.gold * left; back.copper = l.copper * left;
            } else back.items.add(l.item.copy(l.count));
            w.market.remove(l);
            return;
        }
        case OP_BUY_LISTING: {
            Listing l = listing(w, in.readLong());
            if (l.order || l.owner == me) throw new Refused(World.NOT_FOUND);
            World.pay(me, l.gold * l.count, 0, l.copper * l.count);
            w.mail(me, "市场", 0, "购买 " + l.item.template.name).items.add(l.item.copy(l.count));   // the goods come by mail (Goods.buyListed adds nothing)
            w.market.remove(l);
            Mail m = w.mail(l.owner, "市场", 0, l.item.template.name + " x" + l.count + " 已售出");   // 市场 ... 已售出
            m.gold = l.gold * l.count; m.copper = l.copper * l.count;
            s.pushSelf(me);
            return;
        }
        case OP_PUBLISH: {
            Template t = w.templates.get(in.readInt());
            int n = in.readShort(), gold = in.readInt(), leaf = in.readInt();
            if (t == null || n <= 0) throw new Refused(World.NOT_FOUND);
            World.pay(me, gold * n, 0, leaf * n);
            Listing l = new Listing();
            l.id = w.nextListingId++; l.owner = me; l.order = true; l.item = s.newItem(t, 1); l.count = n;
            l.gold = gold; l.copper = leaf;
            l.expireAt = System.currentTimeMillis() + 24 * 3600000L;
            w.market.add(l);
            s.pushSelf(me);
            return;
        }
        case OP_USE_LISTING: {
            Listing l = listing(w, in.readLong());
            int n = in.readInt();
            Item mine = World.itemOf(me, l.item.template.id);
            n = Math.min(n, l.count - l.consumed);
            if (!l.order || mine == null || !World.take(me, mine, n)) throw new Refused("你没有足够的物品！");
            l.consumed += n;
            Mail paid = w.mail(me, "市场", 0, "供应 " + l.item.template.name + " x" + n);   // the pay comes by mail (Goods.useItem)
            paid.gold = l.gold * n; paid.copper = l.copper * n;
            Mail m = w.mail(l.owner, "市场", 0, "收购到 " + l.item.template.name + " x" + n);
            m.items.add(l.item.copy(n));
            if (l.consumed >= l.count) w.market.remove(l);
            return;
        }
        case OP_SUPPLY: {
            in.readInt();
            Item i = need(me, in.readShort());
            int n = Math.min(i.count, in.readInt());
            int[] price = new int[in.readByte()];
            for (int k = 0; k < price.length; k++) price[k] = in.readInt();
            Listing best = null;
            for (Listing l : w.market) if (l.order && l.owner != me && l.item.template == i.template && (best == null || l.gold > best.gold)) best = l;
            if (best == null) { r.b(-1).s(0).i(0).i(0); return; }
            n = Math.min(n, best.count - best.consumed);
            if (price.length < 2 || price[0] != best.gold || price[1] != best.copper) { r.b(1).s(n).i(best.gold).i(best.copper); return; }
            World.take(me, i, n);
            me.gold += best.gold * n; me.copper += best.copper * n;
            Mail m = w.mail(best.owner, "市场", 0, "收购到 " + i.template.name + " x" + n);
            m.items.add(i.copy(n));
            if ((best.consumed += n) >= best.count) w.market.remove(best);
            r.b(0).s(n).i(best.gold * n).i(best.copper * n);
            s.pushSelf(me);
            return;
        }
        }
        PlayerRequests.handle(s, me, op, in, r);
    }

    /**
     * A reforge round (GameState.confirmCompose): the material must be the recipe's own item. A sword not reforged yet
     * is used up for a new one a level up (result kind 1, the next round's material); a reforged one is kept and new
     * attributes are offered for it (result kind 2: 3 more attack and, once it has a bonus, a skill), which
     * OP_COMPOSE_CONTINUE puts on it.
     */
    private static void reforge(Session s, Role me, Template t, Item mat, Out r) {
        if (mat.template != t || mat.worn() || (mat.flags & 4) != 0) throw new Refused("合成材料不符！");
        World.pay(me, 0, 0, 100);
        r.b(13).i(me.copper);
        if (mat.level == 0) {
            short matId = mat.slot;
            World.remove(me, mat);
            Item made = s.newItem(t, 1);
            made.durability = t.durability; made.level = 1; made.bonus = mat.bonus; made.skill = mat.skill;
            World.put(me, made);
            s.compose = made; s.offer = null;
            r.b(1).i(t.id).s(matId).b(1).b(1);
            Records.equipment(r, made);
            return;
        }
        s.compose = mat;
        s.offer = s.newItem(t, 1);
        s.offer.bonus = mat.bonus + 3;
        s.offer.skill = mat.bonus > 0 ? "重击" : mat.skill;
        r.b(0).b(2);
        Records.equipment(r, mat);
        r.b(t.effectType).s(t.effectValue).b(20).s(s.offer.bonus);
        for (int k = 0; k < 3; k++) r.b(0).s(0);
        r.t(s.offer.skill);
    }

    /** The bag actions of Network.itemRequest: 1 equip, 2 unequip, 3 use, 4 discard, 5 identify, 6 embed, 7 bind, 8 skill up. */
    private static void item(Session s, Role me, int kind, int action, short id, short arg, Out r) {
        World w = s.world;
        Item i = need(me, id);
        r.b(kind);
        switch (action) {
        case 1: {
            int slot = World.slotFor(i.template.kind);
            if (slot < 0) throw new Refused("无法装备该物品!!!");
            Item worn = me.slots[slot];
            me.slots[id] = worn;
            if (worn != null) worn.slot = id;
            me.slots[slot] = i;
            i.slot = (short) slot;
            if (kind == 20) i.flags |= 2;
            if (kind == 2) Records.pet(r, w.petOf(i));
            if (kind == 9) { r.i(me.look).i(me.slots[0] == null ? 0 : me.slots[0].template.id); stats(r, me); }
            return;
        }
        case 2:
            if (!i.worn()) throw new Refused(World.NOT_FOUND);
            World.remove(me, i);
            World.put(me, i);
            if (kind == 3) r.s(id);
            if (kind == 17) stats(r, me);
            return;
        case 3:
            use(s, me, kind, i, arg, r);
            return;
        case 4:
            World.remove(me, i);
            return;
        case 5: {
            Item scroll = World.itemOf(me, 204);
            if (scroll == null) throw new Refused(w.templates.get(204).name + "不足！");
            short scrollSlot = scroll.slot;
            World.take(me, scroll, 1);
            i.flags &= ~128;
            r.b(1).b(1).s(scrollSlot).i(204);
            Records.equipment(r, i);
            return;
        }
        case 6: {
            Item gem = need(me, arg);
            boolean ok = new Random().nextInt(3) > 0;
            short gemSlot = gem.slot;
            World.take(me, gem, 1);
            if (ok) { i.gemCount++; i.gemLevel = Math.max(i.gemLevel, gem.template.quality); i.gemProgress += 25; i.flags &= ~32; }
            else i.flags |= 32;
            r.z(ok).b(i.gemCount).b(i.gemLevel).s(i.gemProgress).b(1).s(gemSlot).i(gem.template.id);
            return;
        }
        case 7:
            i.flags |= 2;
            return;
        case 8:                                                   // Equipment.isUpgradable: a skill below level 10
            if (i.template.kind != 43 || i.template.level + i.level >= 10) throw new Refused("该技能不能再升级！");
            i.level++;
            return;
        default:
            throw new Refused(World.NOT_FOUND);
        }
    }

    /** Using an item; what follows the echoed kind is what that kind's reader takes (GameState.useItemOn). */
    private static void use(Session s, Role me, int kind, Item i, short target, Out r) {
        World w = s.world;
        Pet pet = w.petOut(me);
        // a use refused takes nothing
        if ((kind == 12 || kind == 13) && pet == null) throw new Refused("你还没有选择出战的宠物!");
        World.take(me, i, 1);
        switch (kind) {
        case 0:                                                   // a potion, released: the client heals by itself
            if (i.template.effectType == 50) me.hp = Math.min(me.maxHp, me.hp + i.template.effectValue);
            return;
        case 1: case 4: {                                         // a pet egg hatches; a chest opens
            Item got = w.give(me, w.templates.get(kind == 1 ? 402 : 201), kind == 1 ? 1 : 3);
            r.b(0);
            Records.rewards(r, me, Collections.singletonList(got));
            r.t("获得" + got.template.name);
            return;
        }
        case 10:
            me.bagSize = Math.min(me.bagSize + 10, World.STORE_START - World.BAG_START);
            r.b(me.bagSize);
            return;
        case 11:
            Records.itemBuffer(r, me, w.give(me, w.templates.get(201), 1));
            return;
        case 12: case 13:
            if (kind == 13) { pet.hp = pet.maxHp; pet.exp += 10; }
            else pet.level++;
            if (kind == 12) Records.petItem(r, pet);
            r.s(pet.level).i(pet.maxHp).b(pet.grade);             // Equipment.applyTo
            if (kind == 13) Records.pet(r, pet);
            return;
        case 14:
            r.l(7L * 24 * 3600000L);
            return;
        case 16:
            r.t(i.template.name);
            return;
        default:
            return;
        }
    }

    /** Comment.applyStats: B n, n x (B stat id, I value). */
    static void stats(Out r, Role me) {
        int atk = 0, def = 0;
        for (int k = 0; k < World.BAG_START; k++) {
            Item i = me.slots[k];
            if (i != null && i.template.effectType == 20) atk += i.template.effectValue;
            if (i != null && i.template.effectType == 21) def += i.template.effectValue;
        }
        r.b(6).b(2).i(me.hp).b(29).i(me.maxHp).b(3).i(me.mp).b(30).i(me.maxMp).b(6).i(me.strength + atk).b(9).i(me.vitality + def);
    }

    /** Packs the bag as SkillList.sort(-1, 1) does: by kind, then by item id, without gaps. */
    static void pack(Role me) {
        List<Item> bag = new ArrayList<Item>();
        for (int k = World.BAG_START; k < World.BAG_START + me.bagSize; k++)
            if (me.slots[k] != null) { bag.add(me.slots[k]); me.slots[k] = null; }
        Collections.sort(bag, (a, b) -> a.template.kind != b.template.kind ? a.template.kind - b.template.kind : a.template.id - b.template.id);
        for (Item i : bag) World.put(me, i);
    }

    static Item need(Role me, int id) {
        Item i = World.item(me, id);
        if (i == null) throw new Refused("物品不存在！");
        return i;
    }

    private static List<Listing> listings(World w, Role me, boolean orders) {
        List<Listing> mine = new ArrayList<Listing>();
        for (Listing l : w.market) if (l.owner == me && l.order == orders) mine.add(l);
        return mine;
    }

    private static Listing listing(World w, long id) {
        for (Listing l : w.market) if (l.id == id) return l;
        throw new Refused("该商品已下架！");
    }

    private ItemRequests() { }
}
