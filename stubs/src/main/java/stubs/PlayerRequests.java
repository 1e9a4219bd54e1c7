/*
 * Dispatches one decoded request by opcode against the session's world: it reads the payload from
 * In, changes the world's roles, mail, photos, teams, war, quests and news, and writes the reply
 * into Out. A failure is thrown as Refused with a message for the player, and an opcode with no
 * case is logged and refused the same way. Teams live only as each member's teamLeader id, so
 * after an invite, kick, disband or leave, pushTeams ends any team left with one member and pushes
 * each online touched role its team. In this stub, other players accept invitations,
 * apprenticeships and marriage at once, and a whisper to the npc account is echoed back. Paged
 * lists clamp both ends of their sublist with Math.min, so a page past the end comes back empty
 * rather than failing.
 */
package stubs;

import java.io.*;
import java.util.*;

import stubs.Wire.In;
import stubs.Wire.Out;
import stubs.Wire.Refused;
import stubs.World.*;

import static stubs.Op.*;

/** Pets, hirelings, help and activity lists, mail, chat, players and teams, photos (TCP), battles, war, news. */
final class PlayerRequests {

    static void handle(Session s, Role me, int op, In in, Out r) throws IOException {
        World w = s.world;
        switch (op) {
        // ---- pets ----
        case OP_PET:
            Records.pet(r, pet(w, me, in.readInt()));
            return;
        case OP_PET_QUERY: {
            int type = in.readByte();
            Pet p = null;
            if (type == 2) {                                        // {Long listingId}
                long id = in.readLong();
                for (Listing l : w.market) if (l.id == id) p = w.petOf(l.item);
            } else if (type == 3) {                                 // {Long mailId, Short itemId}
                long id = in.readLong();
                short slot = in.readShort();
                for (Mail m : me.inbox) if (m.id == id) for (Item i : m.items) if (i.slot == slot || m.items.size() == 1) p = w.petOf(i);
            } else {                                                // {Integer playerId, [Short slot]}: a player's pet
                Role x = w.role(in.readInt());
                short slot = in.available() >= 2 ? in.readShort() : 1;
                if (x != null) p = type == 1 ? w.petOf(World.item(x, slot)) : w.petOut(x);
            }
            in.skip(in.available());
            Records.pet(r, p);
            return;
        }
        case OP_PET_RENAME: {
            Pet p = pet(w, me, in.readInt());
            String name = in.t();
            if (p == null) throw new Refused(World.NOT_FOUND);
            World.pay(me, 0, 50, 0);
            p.name = name;
            r.i(me.gold).i(me.leaf).i(me.copper);
            return;
        }
        case OP_RELEASE_MOUNT: {
            int id = in.readInt();
            hired(me, id);
            for (Iterator<Hire> it = me.hires.iterator(); it.hasNext();) if (it.next().typeId == id) it.remove();
            return;
        }

        // ---- hirelings ----
        case OP_HIRELINGS: {
            in.readShort(); in.readByte();
            int page = in.readShort();
            r.s(1);
            r.b(page == 0 ? w.hireShop.size() : 0);
            if (page == 0) for (Hire h : w.hireShop) Records.hireEntry(r, h, true);
            return;
        }
        case OP_HIRELING_BY_ID: case OP_HIRELING: {
            if (op == OP_HIRELING) in.readInt();
            Hire h = hireType(w, me, in.readShort());
            // the time left of one hired, else the time a hire gives
            long left = h.expireAt == 0 ? Records.HIRE_MINUTES * 60000L : h.expireAt - System.currentTimeMillis();
            if (op == OP_HIRELING) r.s(h.typeId).i((int) Math.max(0, left));
            Records.hireDetail(r, h);
            Records.hireDetail(r, h);
            return;
        }
        case OP_HIRE: {
            in.readShort();
            Hire type = hireType(w, null, in.readShort());
            boolean detail = in.readBoolean();
            for (Hire h : me.hires) if (h.typeId == type.typeId) { r.b(-1).t("你已经雇佣了该佣兵！"); return; }
            try { World.pay(me, type.gold, type.leaf, type.copper); } catch (Refused e) { r.b(-1).t(e.getMessage()); return; }
            Hire h = type.copy();
            h.expireAt = System.currentTimeMillis() + Records.HIRE_MINUTES * 60000L;
            h.joined = true;
            me.hires.add(h);
            r.b(0).s(h.typeId).i(Records.HIRE_MINUTES * 60000).b(2).i(me.gold).i(me.leaf).i(me.copper);
            if (detail) { Records.hireDetail(r, h); Records.hireDetail(r, h); }
            return;
        }
        case OP_ROSTER: {                                          // the hirelings resting: those out are the client's members
            List<Hire> resting = new ArrayList<Hire>();
            for (Hire h : me.hires) if (!h.joined) resting.add(h);
            r.b(resting.size());
            for (Hire h : resting) Records.hireEntry(r, h, false);
            return;
        }
        case OP_HIRELING_CHANGE: {
            Hire h = hired(me, in.readShort());
            boolean detail = in.readBoolean();
            int action = in.readByte();
            h.joined = action == 2;
            if (action == 2 && detail) { Records.hireDetail(r, h); Records.hireDetail(r, h); }
            return;
        }

        // ---- help tree and activity maps ----
        case OP_HELP_PAGE: {
            int page = in.readInt();
            int node = page <= 0 ? 0 : page;
            List<String[]> children = new ArrayList<String[]>();
            String title = HELP[0][2];
            for (String[] n : HELP) {
                if (Integer.parseInt(n[0]) == node) title = n[2];
                if (Integer.parseInt(n[1]) == node && !n[0].equals("0")) children.add(n);
            }
            r.i(1).t(title).b(children.size());
            for (String[] n : children) {
                r.i(Integer.parseInt(n[0])).b(n.length > 3 ? 1 : 0).t(n[2]);
                if (n.length > 3) r.t(n[3]);
            }
            return;
        }
        case OP_ACTIVITY_MAPS: {
            r.b(2);
            activity(r, "野外猎场", "10级开放", "城外荒野的野狼和山贼。", 10, 1, 2, new String[] { "进入" });
            activity(r, "团队副本", "组队进入", "击败三个怪物军团。", 5, 0, 3, new String[] { "报名", "说明" });
            return;
        }

        // ---- mail ----
        case OP_MAIL_LIST:
            Records.mailList(r, me);
            return;
        case OP_MAIL_DETAIL: {
            Mail m = mail(me, in.readLong());
            m.read = true;
            Records.mailDetail(r, m);
            return;
        }
        case OP_MAIL_TAKE: {
            Mail m = mail(me, in.readLong());
            in.readInt();
            StringBuilder text = new StringBuilder();
            if (m.goldFee + m.silverFee + m.copperFee > 0) {         // a trade mail: its fees go to the sender first
                World.pay(me, m.goldFee, m.silverFee, m.copperFee);
                Role from = w.role(m.fromId);
                if (from != null) {
                    Mail paid = w.mail(from, me.name, me.id, "交易邮件已付款");
                    paid.category = 192; paid.gold = m.goldFee; paid.silver = m.silverFee; paid.copper = m.copperFee;
                }
                m.goldFee = m.silverFee = m.copperFee = 0;
            }
            for (Item i : new ArrayList<Item>(m.items)) {
                World.put(me, i);
                m.items.remove(i);
                text.append(i.template.name).append(" x").append(i.count).append('\n');
            }
            me.gold += m.gold; me.leaf += m.silver; me.copper += m.copper;
            if (m.gold + m.silver + m.copper > 0) text.append("金钱 ").append(m.gold).append('/').append(m.silver).append('/').append(m.copper);
            m.gold = m.silver = m.copper = 0;
            me.inbox.remove(m);                                     // the client drops a mail once taken
            r.t(text.toString().trim()).t("");                     // extractPage shows the first text alone
            return;
        }
        case OP_MAIL_DELETE:
            me.inbox.remove(mail(me, in.readLong()));
            return;
        case OP_MAIL_RETURN: {
            Mail m = mail(me, in.readLong());
            Role from = w.role(m.fromId);
            me.inbox.remove(m);
            if (from != null) {
                Mail back = w.mail(from, me.name, me.id, "退回：" + m.text);
                back.category = 192;
                back.gold = m.gold; back.silver = m.silver; back.copper = m.copper;
                back.items.addAll(m.items);
            }
            return;
        }
        case OP_MAIL_TO_ID: case OP_MAIL_TO_NAME: case OP_MAIL_WITH_FEE: {
            Role to = op == OP_MAIL_TO_ID ? w.role(in.readInt()) : w.role(in.t());
            if (to == null) throw new Refused("收件人不存在！");
            s.sendMail(me, to, in, op == OP_MAIL_WITH_FEE);
            return;
        }
        case OP_SERVICE_MAIL: {
            in.readInt();
            Mail m = w.mail(me, "客服", 0, "已收到您的意见：" + in.t());
            m.type = 2;
            return;
        }

        // ---- chat ----
        case OP_CHAT_ITEMS: {
            Role x = w.role(in.readInt());
            short[] ids = in.shorts();
            List<Item> found = new ArrayList<Item>();
            if (x != null) for (short id : ids) { Item i = World.item(x, id); if (i != null) found.add(i); }
            r.b(found.size());
            for (Item i : found) Records.equipment(r, i);
            return;
        }
        case OP_CHAT_QUESTS: {
            in.readInt();
            short[] ids = in.shorts();
            r.b(ids.length);
            for (short id : ids) r.y(Records.task(w, me, id));
            return;
        }

        case OP_CHAT_SEND: {
            int channel = in.readByte();
            String target = in.t(), text = in.t();
            if (text.trim().length() == 0) throw new Refused("聊天内容不能为空！");
            if (channel == 6) throw new Refused("系统频道不能发言！");
            if (channel < 1 || channel > 5) channel = 1;               // the 综合 tab (10) speaks on the world channel
            Out line = Records.chat(w, channel, me, text);
            if (channel == 5) {
                Role to = w.role(target);
                Session there = to == null ? null : s.server.sessionOf(to.id);
                if (there == null && to != null && to.account.name.equals("npc")) {
                    // the stand-in's player (she walks the map) answers a whisper at once
                    if (me.hears(5)) s.push(OP_PUSH_CHAT, Records.chat(w, 5, to, "收到：" + text));
                    return;
                }
                if (there == null) throw new Refused("对方不在线！");
                if (to.hears(5)) there.push(OP_PUSH_CHAT, line);
                return;
            }
            java.util.function.Predicate<Role> on = channel == 2 ? x -> x.mapId == me.mapId
                : channel == 3 ? x -> x.countryId == me.countryId
                : channel == 4 ? x -> me.teamLeader != 0 && x.teamLeader == me.teamLeader : x -> true;
            if (channel == 4 && me.teamLeader == 0) throw new Refused("你还没有队伍！");
            if (me.hears(channel)) s.push(OP_PUSH_CHAT, line);
            final int heard = channel;
            s.pushOthers(OP_PUSH_CHAT, line, on.and(x -> x.hears(heard)));
            return;
        }

        // ---- friends, team, marriage, players ----
        case OP_FRIEND_BY_ID: case OP_FRIEND_BY_NAME: case OP_PLAYER_QUERY: {
            int kind = in.readByte();
            Role x = op == OP_FRIEND_BY_NAME ? w.role(in.t()) : w.role(in.readInt());
            if (x == null || x == me) throw new Refused("玩家不存在！");
            List<Integer> list = kind == 1 ? me.blocked : me.friends;
            if (list.contains(x.id)) throw new Refused(kind == 1 ? "已经屏蔽该玩家！" : "已经是好友了！");
            list.add(x.id);
            if (kind != 1 && s.server.sessionOf(x.id) != null) w.friendAsks.put(w.nextNotice, me.id);
            if (kind != 1) s.notice(x, me, "好友", me.name + "加你为好友。");
            return;
        }
        case OP_DELETE_FRIEND: {
            int kind = in.readByte();
            (kind == 1 ? me.blocked : me.friends).remove(Integer.valueOf(in.readInt()));
            return;
        }
        case OP_APPRENTICE: {                                       // the asker becomes the target's apprentice; the target says yes at once
            Role x = player(w, in.readInt());
            Role old = w.role(me.masterId);
            if (old != null) old.apprentices.remove(Integer.valueOf(me.id));
            if (!x.apprentices.contains(me.id)) x.apprentices.add(me.id);
            me.masterId = x.id;
            s.notice(x, me, "拜师", me.name + "拜你为师。");
            return;
        }
        case OP_DISMISS_APPRENTICE: {
            Role x = w.role(in.readInt());
            if (x == null || !me.apprentices.remove(Integer.valueOf(x.id))) { r.b(-1).t("对方不是你的徒弟！"); return; }
            x.masterId = 0;
            r.b(0);
            return;
        }
        case OP_TEAM_INVITE: {                                      // the stand-in's players say yes at once
            int kind = in.readByte();
            Role x = player(w, in.readInt());
            Set<Role> touched = team(w, me, x);
            if (kind == 1 && x.teamLeader != 0) throw new Refused("对方已经有队伍了！");
            if (kind == 2 && me.teamLeader != 0) throw new Refused("你已经在队伍中！");
            if (kind == 1) { if (me.teamLeader == 0) me.teamLeader = me.id; x.teamLeader = me.teamLeader; }
            else { if (x.teamLeader == 0) x.teamLeader = x.id; me.teamLeader = x.teamLeader; }
            s.notice(x, me, "组队", me.name + (kind == 1 ? "邀请你加入队伍。" : "加入了你的队伍。"));
            pushTeams(s, w, touched);
            return;
        }
        case OP_TEAM: {                                             // 2 promote, 3 disband, 4 kick
            int action = in.readByte();
            int id = in.readInt();
            if (me.teamLeader != me.id) throw new Refused("你不是队长！");
            Set<Role> touched = team(w, me, null);
            for (Role x : w.roles) {
                if (x.teamLeader != me.id) continue;
                if (action == 3 || action == 4 && x.id == id) x.teamLeader = 0;
                else if (action == 2) x.teamLeader = id;
            }
            pushTeams(s, w, touched);
            return;
        }
        case OP_LEAVE_TEAM: {
            int leader = me.teamLeader;
            Set<Role> touched = team(w, me, null);
            me.teamLeader = 0;
            if (leader == me.id) for (Role x : w.roles) if (x.teamLeader == leader) x.teamLeader = 0;
            pushTeams(s, w, touched);
            return;
        }
        case OP_FIGHT:
            s.askDuel(me, player(w, in.readInt()));
            return;
        case OP_PLAYER:
            player(w, in.readInt());
            return;
        case OP_MONSTER_INFO:
            s.watch(in.readInt());
            return;
        case OP_MARRIAGE: {
            Role x = null;                                          // the other one of a team of two says yes at once
            for (Role o : w.roles) if (o != me && me.teamLeader != 0 && o.teamLeader == me.teamLeader && o.partnerId == 0) x = o;
            if (me.partnerId != 0) throw new Refused("你已经结婚了！");
            if (x == null) throw new Refused("没有可以结婚的对象！");
            me.partnerId = x.id; x.partnerId = me.id;
            s.pushPartner(me);
            s.pushPartner(x);
            return;
        }
        case OP_DIVORCE: {
            Role x = w.role(me.partnerId);
            if (x != null) x.partnerId = 0;
            me.partnerId = 0;
            s.pushPartner(me);
            if (x != null) s.pushPartner(x);
            return;
        }
        case OP_PARTNER: {                                          // the partner's state and place, in a message box
            Role x = w.role(me.partnerId);
            if (x == null) throw new Refused("你还没有伴侣！");
            Maps.Map m = Maps.get(x.mapId);
            boolean on = x.online() || x.account.name.equals("npc");
            s.pushPartner(me);
            s.message("伴侣：" + x.name + "（" + x.level + "级）\n" + (on ? "在线" : "离线") + "，在" + (m == null ? "未知地图" : m.name)
                + "(" + x.x + "," + x.y + ")");
            return;
        }
        case OP_PLAYER_PAGE: {
            int type = in.readByte();
            int page = in.readByte(), count = Math.max(1, (int) in.readShort());
            List<Integer> ids = type == 2 ? me.blocked : type == 3 ? me.apprentices : type == 4 ? new ArrayList<Integer>() : me.friends;
            List<Role> list = new ArrayList<Role>();
            for (int id : ids) { Role x = w.role(id); if (x != null) list.add(x); }
            if (type == 4 && w.role(me.masterId) != null) list.add(w.role(me.masterId));
            List<Role> shown = list.subList(Math.min(list.size(), page * count), Math.min(list.size(), page * count + count));
            r.s(list.size());
            if (list.isEmpty()) return;
            r.b(shown.size());
            if (type == 3 || type == 4) r.b(type == 3 ? 1 : 2);
            for (Role x : shown) {                                  // Z online (the npc role walks the map), [T title]
                boolean on = x.online() || x.account.name.equals("npc");
                r.i(x.id).t(x.name).b(x.level).z(on);
                if (on) r.t(x.signature);
            }
            return;
        }
        case OP_PLAYER_DETAIL: {
            Role x = player(w, in.readInt());
            r.z(true).i(x.id).t(x.name).b(x.level).b(x.job).i(1).i(x.look).i(x.lookVariant);
            r.t(x.name).t(x.signature).i(x.hp).i(x.mp).i(x.exp).t("等级" + x.level);
            r.t("").t("");                                           // Comment.readExtra: header, tag
            List<Item> worn = new ArrayList<Item>();
            for (Item i : x.slots) if (i != null && i.worn()) worn.add(i);
            r.b(worn.size());
            for (Item i : worn) Records.equipment(r, i);
            return;
        }
        case OP_PLAYER_SEARCH: {
            int type = in.readInt(), page = in.readInt(), count = Math.max(1, in.readInt());
            List<Role> list = new ArrayList<Role>();
            for (Role x : w.roles) if (x != me && x.partnerId == 0) list.add(x);
            List<Role> shown = list.subList(Math.min(list.size(), page * count), Math.min(list.size(), page * count + count));
            if (type == 1) r.s(list.size()).s(page);
            else if (type == 2) r.s((list.size() + count - 1) / count).s(list.size());
            r.s(shown.size());
            for (Role x : shown) {                                  // type 1: Z online first, an offline player is its partner id only
                boolean on = x.online() || x.account.name.equals("npc");
                if (type == 1) r.z(on);
                r.s(x.partnerId);
                if (type != 1 || on) r.s(x.id).t(x.name).t(x.signature);
            }
            return;
        }
        case OP_PLAYER_EXTRA: {
            int id = in.readShort();
            Role x = null;
            for (Role o : w.roles) if ((short) o.id == id) x = o;
            if (x == null) throw new Refused(World.NOT_FOUND);
            r.t(x.name).t(x.signature).l(x.online() ? System.currentTimeMillis() : w.startedAt);   // L: when last seen
            return;
        }
        case OP_CORPS: {
            int action = in.readInt();
            Army corps = w.army(in.readInt());
            if (corps == null) throw new Refused(World.NOT_FOUND);
            if (action == -1) { corps.members.add(me.id); me.corpsId = corps.id; }
            else { corps.members.remove(Integer.valueOf(me.id)); me.corpsId = 0; }
            return;
        }
        case OP_DISBAND: case OP_RETIRE:
            s.leaveGroupBattle();
            return;

        // ---- photos over TCP ----
        case OP_PHOTO_PRAISE: {
            Photo p = photo(w, in.readInt());
            p.praise++;
            return;
        }
        case OP_PHOTO_DETAIL: {
            int id = in.readInt();
            int up = 0, down = 0, comments = 0;
            int messages = 0;
            // the client reads: praised, voted down, crushes (its 评论, as 暗恋 counts them), messages (留言)
            for (Photo p : w.photos) if (p.ownerId == id) { up += p.praise; down += p.votes; comments += p.crushes.size(); messages += p.comments.size(); }
            r.s(up).s(down).s(comments).s(messages);
            return;
        }
        case OP_USER_SEARCH: {
            int type = in.readInt();
            String name = in.t();
            int start = in.readInt(), n = Math.max(1, in.readInt());
            List<Role> list = new ArrayList<Role>();
            if (type == 0 || type == 1) {
                // a photo's lists (Photo.fetchUsers, kind 83): those who commented on the named player's
                // photos (0: told crushes) or left a message there (1)
                Role owner = w.role(name);
                if (owner == null) throw new Refused(World.NOT_FOUND);
                for (Photo p : w.photos)
                    if (p.ownerId == owner.id)
                        for (int id : type == 0 ? p.crushes : p.authors)
                            if (w.role(id) != null && !list.contains(w.role(id))) list.add(w.role(id));
            } else
            for (Role x : w.roles) if (x.name.contains(name)) list.add(x);
            List<Role> shown = list.subList(Math.min(list.size(), start), Math.min(list.size(), start + n));
            r.b((list.size() + n - 1) / n).s(shown.size());
            for (Role x : shown) r.i(x.id).t(x.name);
            return;
        }
        case OP_CRUSH: case OP_VOTE: case OP_COMMENT: {
            Role x = player(w, in.readInt());
            Photo p = null;
            for (Photo o : w.photos) if (o.ownerId == x.id) p = o;
            if (op == OP_COMMENT) { String text = in.t(); if (p != null) { p.comments.add(me.name + "：" + text); p.authors.add(me.id); } }
            else if (op == OP_VOTE) { if (in.readByte() == 1 && p != null) p.praise++; else if (p != null) p.votes++; }
            else {
                boolean told = in.readBoolean();
                if (told) me.signature = "暗恋 " + x.name;
                // each crush counts; only a told one names who it was
                if (p != null) { p.crushes.add(told ? me.id : 0); }
            }
            return;
        }

        // ---- battles and resources ----
        case OP_START_MONSTER:
            s.startBattle(in.readInt());
            return;
        case OP_START_BATTLE:                                      // a local battle starts on the client
            return;
        case OP_BATTLE_ACTION:
            s.battleOrder(in.readByte(), in.readInt(), in.readInt());
            return;
        case OP_BATTLE_MENU:
            s.battleTurn(in.readByte());
            return;
        case OP_BATTLE_TURN:                                       // the client leaves the battle
            s.fight = null;
            s.fighting(false);
            return;
        case OP_BATTLE_RESULT: {
            in.readInt(); in.readShort();
            int exp = in.readInt(), level = in.readShort();
            in.readShort(); in.readShort();
            boolean pairs = in.readBoolean();
            for (int k = 0, n = in.readByte() * (pairs ? 2 : 1); k < n && in.more(); k++) {
                byte[] c = in.y();                                  // B unit, B command, B target, S arg: 3 an item (arg its id)
                // the potions the client's result used: an order it did not carry out comes as command 0
                if (c.length == 5 && c[1] == 3) World.take(me, World.itemOf(me, (c[3] & 0xFF) << 8 | c[4] & 0xFF), 1);
            }
            in.skip(in.available());
            if (level >= me.level && level <= me.level + 1) { me.exp = exp; me.level = level; }
            me.copper += 20; me.honor += 1;
            for (int k = 0; k < World.BAG_START; k++)                 // the battle wears what the player wears
                if (me.slots[k] != null && me.slots[k].durability > 0) me.slots[k].durability--;
            ItemRequests.pack(me);                                         // as the client packs its bag after a battle (GameState.useAutoItem)
            return;
        }
        case OP_GROUP_SELECT:
            s.selectGroup(in.readByte());
            return;
        case OP_GROUP_POLL:
            s.pollGroups();
            return;
        case OP_RESOURCES:
            s.sendResources(in.shorts());
            return;

        // ---- nation war ----
        case OP_WAR_STATE:
            in.readBoolean();
            s.warState(r);
            return;
        case OP_WAR_IDLE: case OP_WAR_REFRESH:
            s.warTick();
            return;
        case OP_JOIN_ARMY: {
            int index = in.readInt();
            Role x = player(w, in.readInt());
            if (index < -2 || index > 11) throw new Refused(World.NOT_FOUND);
            x.warBuilding = index == -2 ? -1 : index;
            w.war.log.add(x.name + (index == -2 ? "离开了军队" : "加入了建筑" + index + "的军队"));
            return;
        }
        case OP_COMMANDERS: {
            in.readInt(); in.readInt();
            int page = in.readInt();
            Army country = w.army(me.countryId);
            List<Role> list = new ArrayList<Role>();
            if (country != null) for (int id : country.members) { Role x = w.role(id); if (x != null) list.add(x); }
            r.s(list.size()).b(list.size());                          // a page each: the commander (every member here) heads it
            for (Role x : list) Records.rolePage(r, Collections.singletonList(x), page);
            return;
        }
        case OP_RECRUITS: {
            Army country = w.army(me.countryId);
            List<Role> list = new ArrayList<Role>();
            if (country != null) for (int id : country.members) { Role x = w.role(id); if (x != null) list.add(x); }
            r.b(list.size());
            for (Role x : list) {
                r.b(x.warBuilding < 0 ? 0 : 1);
                if (x.warBuilding >= 0) r.b(x.warBuilding).i(x.id).t(x.name);
            }
            return;
        }
        case OP_REPORTS:
            in.readInt();
            s.warReports(r);
            return;
        case OP_WAR_LOG: {                                          // the last 100 lines of what the war did
            List<String> log = w.war.log;
            r.b(Math.min(100, log.size()));
            for (String x : log.subList(Math.max(0, log.size() - 100), log.size())) r.t(x);
            return;
        }

        // ---- news ----
        case OP_NEWS:
            r.b(w.news.size());
            for (News n : w.news) {
                r.b(n.type).i(n.id).i(0).t(n.title).t(n.link).t(n.summary);
                if (n.type == 2) r.t(n.target);
            }
            return;
        case OP_NEWS_ACTION: case OP_NEWS_ITEM: {
            int id = in.readInt();
            String text = "操作成功！";
            if (op == OP_NEWS_ACTION && id == 1) {
                String code = in.t();
                in.t();
                if (w.usedCodes.add(me.id + ":sign:" + code)) { me.copper += 100; text = "签到成功，获得100铜币！"; }
                else text = "今天已经签到过了！";
            } else if (id == 2) {
                if (w.usedCodes.add(me.id + ":gift")) { w.give(me, w.templates.get(203), 1); text = "获得" + w.templates.get(203).name + " x1"; }
                else text = "礼包已经领取过了！";
            }
            r.t(text);
            return;
        }
        case OP_CITY_BAG: {
            int action = in.readByte();
            short slot = in.readShort();
            Army own = w.army(me.countryId);
            if (action == 2) {                                   // Bag.load: Z a city of the player's (its king), B n items
                boolean king = own != null && own.leaderId == me.id && own.cityId > 0;
                r.z(king).b(king ? me.cityBag.size() : 0);
                if (king) for (Item i : me.cityBag) Records.equipment(r, i);
            } else if (action == 0) {
                Item i = ItemRequests.need(me, slot);
                World.remove(me, i);
                i.slot = slot;                                   // the store knows it by the slot it came from, as the client does
                me.cityBag.add(i);
            } else {
                Item got = null;
                for (Item i : me.cityBag) if (i.slot == slot || got == null && i.instance == slot) got = i;
                if (got == null) throw new Refused(World.NOT_FOUND);
                // where the client's SkillList.add puts it: its old slot when that is free, else onto a stack of it, else the first free slot
                Item stack = null;
                for (int k = World.BAG_START + me.bagSize - 1; k >= World.BAG_START; k--)
                    if (me.slots[k] != null && me.slots[k].template == got.template && me.slots[k].instance == got.instance && got.template.stacks()) stack = me.slots[k];
                if (got.slot >= 0 && got.slot < World.SLOTS && me.slots[got.slot] == null) me.slots[got.slot] = got;
                else if (stack != null) stack.count += got.count;
                else World.put(me, got);
                me.cityBag.remove(got);
            }
            return;
        }
        case OP_FORGET_SKILL:
            if (!me.skills.remove(Integer.valueOf(in.readInt()))) throw new Refused(World.NOT_FOUND);
            return;
        case OP_POINTS: {                                        // the attributes page: free points put into stats 6-10
            int n = in.readByte();
            int[] ids = new int[n], add = new int[n];
            int sum = 0;
            for (int k = 0; k < n; k++) { ids[k] = in.readByte(); add[k] = in.readShort(); sum += add[k]; }
            for (int k = 0; k < n; k++) if (add[k] < 0 || ids[k] < 6 || ids[k] > 10 || sum > me.points) throw new Refused("属性点不足！");
            me.points -= sum;
            for (int k = 0; k < n; k++) {
                if (ids[k] == 6) me.strength += add[k]; else if (ids[k] == 7) me.intellect += add[k]; else if (ids[k] == 8) me.spirit += add[k];
                else if (ids[k] == 9) me.vitality += add[k]; else me.luck += add[k];
            }
            r.s(me.points).b(5).b(6).i(me.strength).b(7).i(me.intellect).b(8).i(me.spirit).b(9).i(me.vitality).b(10).i(me.luck);
            return;
        }
        case OP_QUEST: {
            World.Quest q = w.quest(in.readShort());
            in.readInt();
            in.readByte();
            if (q == null) throw new Refused(World.NOT_FOUND);
            Integer state = me.quests.get(q.id);
            if (state != null && state == 3) throw new Refused("该任务已经完成了！");
            if (state == null && q.mapId != me.mapId) {                // taken; one that asks for no place can be handed in at once: ready
                me.quests.put(q.id, q.mapId == 0 ? 2 : 1); r.b(me.quests.get(q.id)); return;
            }
            me.quests.put(q.id, 3);
            me.leaf += q.leaf;
            me.copper += q.copper;
            List<Item> given = new ArrayList<Item>();
            if (q.itemId != 0) given.add(w.give(me, w.templates.get(q.itemId), 1));
            r.b(3).i(me.gold).i(me.leaf).i(me.copper);
            Records.rewards(r, me, given);
            return;
        }
        case OP_ARMY:
            Country.handle(s, me, in.readInt(), in.readInt(), in.readInt(), in.t(), r);
            return;
        case OP_ITEM_QUERY:
            in.y();
            return;
        }
        GameServer.log("no answer for opcode " + op);
        throw new Refused("未知的请求！");
    }

    /** The help tree: {id, parent, name, [text: a leaf]}. */
    private static final String[][] HELP = {
        { "0", "-1", "游戏帮助" },
        { "1", "0", "新手入门" },
        { "2", "0", "战斗" },
        { "3", "0", "交易" },
        { "11", "1", "移动", "用2468键或点击地图移动。" },
        { "12", "1", "对话", "走到NPC身边按5键对话。" },
        { "21", "2", "打怪", "走近怪物就会进入战斗。" },
        { "22", "2", "宠物", "装备宠物蛋即可让宠物出战。" },
        { "31", "3", "摆摊", "把物品上架后开始摆摊。" },
        { "32", "3", "市场", "在市场可以寄售和收购物品。" },
    };

    /** ServerEntry.parse: B marker, T name, T label, T text, I count, B required level, B, B kind, B n x (B code, T name). */
    private static void activity(Out r, String name, String label, String text, int level, int kind, int count, String[] options) {
        r.b(1).t(name).t(label).t(text).i(count).b(level).b(0).b(kind).b(options.length);
        for (int k = 0; k < options.length; k++) r.b(k + 1).t(options[k]);
    }

    /** The pet the client names by its item's id, the item's place (slot 1 the one out): a place that holds none is refused. */
    static Pet pet(World w, Role me, int slot) {
        Pet p = w.petOf(World.item(me, slot));
        if (p == null) throw new Refused(World.NOT_FOUND);
        return p;
    }

    /** One of the player's hirelings: one not hired is refused. */
    private static Hire hired(Role me, int typeId) {
        for (Hire h : me.hires) if (h.typeId == typeId) return h;
        throw new Refused("你没有雇佣该佣兵！");
    }

    private static Hire hireType(World w, Role me, int typeId) {
        if (me != null) for (Hire h : me.hires) if (h.typeId == typeId) return h;
        for (Hire h : w.hireShop) if (h.typeId == typeId) return h;
        throw new Refused(World.NOT_FOUND);
    }

    private static Mail mail(Role me, long id) {
        for (Mail m : me.inbox) if (m.id == id) return m;
        throw new Refused("邮件不存在！");
    }

    /** The roles of the teams of a and b (and a and b themselves), whose team a change touches. */
    private static Set<Role> team(World w, Role a, Role b) {
        Set<Role> touched = new LinkedHashSet<Role>();
        for (Role x : new Role[] { a, b }) {
            if (x == null) continue;
            touched.add(x);
            if (x.teamLeader != 0) for (Role o : w.roles) if (o.teamLeader == x.teamLeader) touched.add(o);
        }
        return touched;
    }

    /**
     * After a change, a team left with one member ends, and each touched role that is online gets its
     * team (OP_PUSH_TEAM: I leader, 0 none; B n, n x (I id, T name) of the other members).
     */
    private static void pushTeams(Session s, World w, Set<Role> touched) {
        for (Role x : touched) {
            int members = 0;
            for (Role o : w.roles) if (x.teamLeader != 0 && o.teamLeader == x.teamLeader) members++;
            if (members == 1) x.teamLeader = 0;
        }
        for (Role x : touched) {
            Session there = s.server.sessionOf(x.id);
            if (there == null) continue;
            List<Role> others = new ArrayList<Role>();
            for (Role o : w.roles) if (o != x && x.teamLeader != 0 && o.teamLeader == x.teamLeader) others.add(o);
            Out p = new Out().i(x.teamLeader).b(others.size());
            for (Role o : others) p.i(o.id).t(o.name);
            there.push(OP_PUSH_TEAM, p);
            StringBuilder names = new StringBuilder(x.name);              // the team channel tells who is in the team now
            for (Role o : others) names.append('、').append(o.name);
            if (x.teamLeader != 0 && x.hears(4)) there.push(OP_PUSH_CHAT, Records.chat(w, 4, null, "队伍成员：" + names));
        }
    }

    private static Role player(World w, int id) {
        Role x = w.role(id);
        if (x == null) throw new Refused("玩家不存在！");
        return x;
    }

    private static Photo photo(World w, int index) {
        for (Photo p : w.photos) if (p.index == index) return p;
        throw new Refused("照片不存在！");
    }

    private PlayerRequests() { }
}
