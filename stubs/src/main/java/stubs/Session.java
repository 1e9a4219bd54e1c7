package stubs;

import java.io.*;
import java.net.*;
import java.util.*;

import stubs.Wire.In;
import stubs.Wire.Out;
import stubs.Wire.Refused;
import stubs.World.*;

import static stubs.Op.*;

/** One client connection: reads request frames, answers each from the world, and pushes what others do. */
final class Session implements Runnable {

    final GameServer server;
    final World world;
    private final Socket socket;
    private DataOutputStream out;
    Account account;
    Role role;
    private boolean handling;
    private final List<Object[]> deferred = new ArrayList<Object[]>();
    /** The item the last compose made (composeContinue improves it). */
    Item compose;
    /** The attributes a compose round offered for it (answered with result kind 2): its attack bonus and skill. */
    Item offer;
    /** The team dungeon this connection is in: legion ids, levels and counts left; its score and end. */
    private int[][] legions;
    /** The battle the stand-in runs for this connection. */
    Battle fight;
    private int legionScore, selectedLegion;
    private long legionEnd;
    /** The war's turn this player was last told of: a turn's update goes to each player once, whoever moved the war on. */
    private int warTurn;

    Session(GameServer server, Socket socket) {
        this.server = server;
        this.world = server.world;
        this.socket = socket;
    }

    public void run() {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            while (true) {
                int length = in.readInt();
                int opcode = in.readShort();
                byte[] payload = new byte[length - 2];
                in.readFully(payload);
                answer(opcode, payload);
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            close();
        }
    }

    void close() {
        Role gone = role;
        synchronized (world) {
            if (!server.sessions.remove(this)) return;
            if (gone != null) pushOthers(OP_PUSH_ACTOR_GONE, new Out().i(gone.id), x -> x.mapId == gone.mapId);
        }
        try { socket.close(); } catch (IOException e) { }
    }

    private void answer(int opcode, byte[] payload) throws IOException {
        Out r = new Out();
        int status = 0;
        try {
            synchronized (world) {
                handling = true;
                handle(opcode, new In(payload), r);
            }
        } catch (Refused e) {
            status = e.status;
            r = new Out().t(e.getMessage());
            if (status == -100) r.s(e.shopId);
        } catch (EOFException e) {
            status = -1;
            r = new Out().t("请求数据有误！");
            GameServer.log("short request " + opcode);
        } catch (RuntimeException e) {
            status = -1;
            r = new Out().t("服务器内部错误！");
            GameServer.log("request " + opcode + ": " + e);
        }
        synchronized (world) {
            handling = false;
            Wire.frame(out, opcode, status, r.bytes());
            if (status != 0) deferred.clear();
            for (Object[] p : deferred) Wire.frame(out, (Integer) p[0], p.length > 2 ? (Integer) p[2] : 0, (byte[]) p[1]);
            deferred.clear();
        }
    }

    /**
     * Sends a packet the client did not ask for (status 0, the packet's own opcode). What a request
     * of this connection pushes to it follows the request's reply.
     */
    void push(int opcode, Out payload) {
        if (out == null) return;
        if (handling) { deferred.add(new Object[] { opcode, payload.bytes() }); return; }
        try {
            Wire.frame(out, opcode, 0, payload.bytes());
        } catch (IOException e) {
            close();
        }
    }

    /**
     * A message the client shows in a box (GameState.handleServerMessage: T text): OP_PUSH_MESSAGE
     * with a status other than 0 and -100, which the client takes as a message of the server.
     */
    void message(String text) {
        byte[] payload = new Out().t(text).bytes();
        if (handling) { deferred.add(new Object[] { OP_PUSH_MESSAGE, payload, 1 }); return; }
        try {
            Wire.frame(out, OP_PUSH_MESSAGE, 1, payload);
        } catch (IOException e) {
            close();
        }
    }

    /** A notice for role to, when it is online (GameState.addNotice: I id, I sender, B type, L ms left, T title, T text, T, T). */
    void notice(Role to, Role from, String title, String text) {
        Session there = server.sessionOf(to.id);
        if (there != null)
            there.push(OP_PUSH_NOTICE, new Out().i(world.nextNotice++).i(from.id).b(0).l(3600000L).t(title).t(text).t("").t(""));
    }

    /** OP_PUSH_PARTNER to role x, when it is online: I partner id (-1 none), T name. */
    void pushPartner(Role x) {
        Session there = server.sessionOf(x.id);
        Role partner = world.role(x.partnerId);
        if (there != null) there.push(OP_PUSH_PARTNER, new Out().i(partner == null ? -1 : partner.id).t(partner == null ? "" : partner.name));
    }

    /** Pushes to every other connection whose role passes the test. */
    void pushOthers(int opcode, Out payload, java.util.function.Predicate<Role> to) {
        synchronized (server.sessions) {
            for (Session x : server.sessions)
                if (x != this && x.role != null && to.test(x.role)) x.push(opcode, payload);
        }
    }

    /**
     * The role this connection plays: the one the world request (OP_JUMP) or enterServer named,
     * else the account's first role not marked for deletion.
     */
    Role me() {
        if (role == null && account != null)
            for (Role x : account.roles)
                if (!x.deleting) { role = x; break; }
        if (role == null) throw new Refused(World.NO_ROLE);
        return role;
    }

    private Account acct() {
        if (account == null) throw new Refused(World.NOT_LOGGED_IN);
        return account;
    }

    private void handle(int op, In in, Out r) throws IOException {
        switch (op) {
        // ---- connection and account ----
        case OP_CONNECT:
            if (in.readByte() == 1) guest();
            return;
        case OP_REGISTER: {                                           // registers the account it is sent (signInAccount then logs in)
            String name = in.t(), password = in.t(), phone = in.t();
            if (name.trim().length() == 0 || password.length() == 0) throw new Refused("账号和密码不能为空！");
            if (world.accounts.containsKey(name)) throw new Refused(World.ACCOUNT_TAKEN);
            Account a = world.account(name, password);
            a.phone = phone;
            signIn(a);
            return;
        }
        case OP_SIGN_IN: {
            String name = in.t(), password = in.t();
            Account a = world.accounts.get(name);
            if (a == null) throw new Refused(World.NO_ACCOUNT);
            if (!a.password.equals(password)) throw new Refused(World.WRONG_PASSWORD);
            signIn(a);
            return;
        }
        case OP_SERVER_LIST:
            acct();
            Records.servers(r, world, server);
            return;
        case OP_LOGIN_HANDSHAKE: {
            Account a = acct();
            r.t(a.name).t(a.password).l(System.currentTimeMillis()).i(0).t(a.session);
            Records.servers(r, world, server);
            return;
        }
        case OP_ENTER_SERVER: {
            int serverId = in.readInt();
            in.readInt();
            for (Server s : world.servers)
                if (s.id == serverId && s.state == 4) throw new Refused(World.MAINTENANCE);
            Account a = acct();
            if (a.roles.isEmpty()) throw new Refused("该区没有角色！");
            role = a.roles.get(0);
            r.i(role.id);
            return;
        }
        case OP_VERSION_CHECK: {
            // The key loginHandshake handed out; the login through signInAccount hands out none, so an
            // empty key stands for the account that signed in last.
            String session = in.t();
            for (Account a : world.accounts.values())
                if (session.equals(a.session)) account = a;
            if (session.length() == 0 && account == null) account = world.lastSignIn;
            acct();
            return;
        }
        case OP_LOAD_ROLE: {
            List<Role> roles = acct().roles;
            r.b(roles.size());
            for (Role x : roles) Records.roleInfo(r, world, x);
            return;
        }
        case OP_CREATE_ROLE: {
            String name = in.t();
            int job = in.readByte();
            Account a = acct();
            if (name.trim().length() == 0) throw new Refused("角色名不能为空！");
            if (world.role(name) != null) throw new Refused(World.NAME_TAKEN);
            if (a.roles.size() >= 3) throw new Refused("角色已满！");
            world.newRole(a, name, job);
            // the new list goes ahead of the reply: the client enters the new role once the reply is in
            Out list = new Out().b(a.roles.size());
            for (Role x : a.roles) Records.roleInfo(list, world, x);
            Wire.frame(out, OP_PUSH_ROLES, 0, list.bytes());
            return;
        }
        case OP_FIND_RECORD:
            ownRole(in.readInt()).deleting = false;
            return;
        case OP_LOOKUP_RECORD: {
            Role x = ownRole(in.readInt());
            x.deleting = true;
            x.deleteAt = System.currentTimeMillis() + 3 * 24 * 3600000L;
            r.i(3 * 24 * 60);
            return;
        }
        case OP_RENAME_ROLE: {
            String name = in.t();
            Role me = me();
            if (world.role(name) != null) { r.b(-1).t(World.NAME_TAKEN); return; }
            boolean wasGuest = me.name.startsWith("游客");
            me.name = name;
            if (!wasGuest) { r.b(0); return; }
            r.b(1);
            Records.itemBuffer(r, me, world.give(me, world.templates.get(203), 2));   // a reward for naming the guest role
            return;
        }
        case OP_CHANGE_ACCOUNT: {
            String name = in.t(), password = in.t(), newName = in.t(), newPassword = in.t();
            Account a = world.accounts.get(name);
            if (a == null || !a.password.equals(password)) { r.b(-1).t(World.WRONG_PASSWORD); return; }
            if (newName.length() > 0 && !newName.equals(name)) {
                if (world.accounts.containsKey(newName)) { r.b(-1).t(World.ACCOUNT_TAKEN); return; }
                world.accounts.remove(name);
                a.name = newName;
                world.accounts.put(newName, a);
            }
            if (newPassword.length() > 0) a.password = newPassword;
            r.b(0);
            return;
        }
        case OP_BIND_PHONE: {
            Account a = checked(in.t(), in.t());
            String phone = in.t();
            if (!phone.matches("[0-9]{11}")) throw new Refused("请输入11位的手机号码！");
            a.phone = phone;
            return;
        }
        case OP_UNBIND_PHONE:
            checked(in.t(), in.t()).phone = "";
            return;
        case OP_RESET_PASSWORD: {
            String name = in.t(), phone = in.t();
            Account a = world.accounts.get(name);
            if (a == null || a.phone.length() == 0 || !a.phone.equals(phone))
                throw new Refused("账号与绑定手机不符！");
            a.password = "123456";
            return;
        }
        case OP_RECOVER_ACCOUNT: {
            String phone = in.t();
            for (Account a : world.accounts.values())
                if (phone.length() > 0 && phone.equals(a.phone)) return;
            throw new Refused("该手机没有绑定账号！");
        }
        case OP_GIFT_CODE: {
            String code = in.t().trim().toUpperCase();
            Role me = me();
            boolean ok = code.length() > 0 && world.usedCodes.add(me.id + ":" + code);
            // the client shows nothing for a false reply: a used code is refused with its reason
            if (!ok) throw new Refused("领取码无效或已领取！");
            if (ok) {
                Mail m = world.mail(me, "系统", 0, "领取码奖励");
                m.copper = 1000;
                m.items.add(newItem(world.templates.get(203), 1));
            }
            r.z(ok);
            return;
        }
        case OP_OPTIONS:
            me().options = in.readInt();
            return;
        case OP_MENU: case OP_SETTING:
            in.skip(in.available());
            return;

        // ---- the world ----
        case OP_JUMP: {
            int mapId = in.readInt();
            int x = in.readByte(), y = in.readByte();
            in.readInt();
            // entering the world (Game's scene 11) names the role entered: this connection plays it
            if (in.available() >= 4) {
                Role named = ownRole(in.readInt());
                if (named.deleting) throw new Refused("该角色处于临时删除状态，需要先恢复删除!");
                if (role != null && role != named) pushOthers(OP_PUSH_ACTOR_GONE, new Out().i(role.id), o -> o.mapId == role.mapId);
                role = named;
                for (Hire h : named.hires) h.joined = false;      // the client holds none out after a login: they rest
                if (account.phone.length() == 0)
                    push(OP_PUSH_CHAT, Records.systemLine("您的账号尚未绑定手机，绑定后可重置密码、找回账号。", 32));
            }
            Role me = me();
            if (mapId > 0 && Maps.get(mapId) == null) throw new Refused(World.NOT_FOUND);
            if (mapId > 0 && mapId != me.mapId && !Maps.get(mapId).walkable(x, y)) {
                int[] at = Maps.arrival(Maps.get(mapId), me.mapId);      // a way to the map: beside its way back
                x = at[0]; y = at[1];
            }
            if (mapId > 0 && mapId != me.mapId) moveTo(me, mapId, x, y);
            enterMap(r, me);
            return;
        }
        case OP_NPC_FUNCTION:
            in.readInt();
            me();
            return;
        case OP_TELEPORT_PARTNER: {
            Role me = me(), partner = world.role(me.partnerId);
            if (partner == null) throw new Refused("你还没有伴侣！");
            moveTo(me, partner.mapId, partner.x, partner.y);
            Records.teleport(r, me);
            return;
        }
        case OP_TELEPORT: {
            Role me = me(), target = world.role(in.readInt());
            if (target == null) { r.s(-1).t(World.NOT_FOUND); return; }
            Item charm = World.itemOf(me, 203);
            if (charm == null)
                throw new Refused(-100, "需要飞行符才能传送。", 2);
            r.s(charm.slot);
            World.take(me, charm, 1);
            if (target.mapId == me.mapId) { me.x = target.x; me.y = target.y; r.b(1).b(me.x).b(me.y); return; }
            moveTo(me, target.mapId, target.x, target.y);
            r.b(2);
            Records.teleport(r, me);
            return;
        }
        }
        ItemRequests.handle(this, op, in, r);
    }

    private void guest() {
        Account a;
        int n = 1000 + world.accounts.size();
        do { n++; } while (world.accounts.containsKey("gd" + n));
        a = world.account("gd" + n, Integer.toString(100000 + new Random().nextInt(900000)));
        world.newRole(a, "游客" + n, 1);
        signIn(a);
    }

    private void signIn(Account a) {
        account = a;
        world.lastSignIn = a;
        if (a.session == null) a.session = Long.toString(System.nanoTime() & 0xFFFFFFFFFFFL, 36);
    }

    private Account checked(String name, String password) {
        Account a = world.accounts.get(name);
        if (a == null || !a.password.equals(password)) throw new Refused(World.WRONG_PASSWORD);
        return a;
    }

    private Role ownRole(int id) {
        for (Role x : acct().roles)
            if (x.id == id) return x;
        throw new Refused(World.NOT_FOUND);
    }

    /** The map reply (MapData.readMap: Y block, B x, B y), then its objects and the players on it are pushed. */
    void enterMap(Out r, Role me) {
        Maps.Map m = Maps.get(me.mapId);
        if (m == null) { me.mapId = 1; m = Maps.get(1); }
        if (!m.walkable(me.x, me.y)) { me.x = m.startX; me.y = m.startY; }
        r.block(m.block).b(me.x).b(me.y);
        pushSelf(me);
        Out objects = new Out().b(m.spots.size());
        for (Maps.Spot o : m.spots) Records.spot(objects, world, me, o);
        push(OP_PUSH_OBJECTS, objects);
        for (Maps.Spot o : m.spots) for (int g : o.groups) Battle.pushLocal(this, g);
        for (Role x : world.roles)
            if (x != me && x.mapId == me.mapId && (x.online() || x.account.name.equals("npc"))) push(OP_PUSH_ACTOR, Records.actor(new Out(), x));
        pushOthers(OP_PUSH_ACTOR, Records.actor(new Out(), me), x -> x.mapId == me.mapId);
        if (me.partnerId != 0) pushPartner(me);
        channelLine(2, me.name + "进入了" + m.name + "。", x -> x.mapId == me.mapId);
    }

    /** A line of the system on a chat channel (2 area, 3 country, 4 team) to every online role that passes the test. */
    void channelLine(int channel, String text, java.util.function.Predicate<Role> to) {
        Out line = Records.chat(world, channel, null, text);
        synchronized (server.sessions) {
            for (Session x : server.sessions)
                if (x.role != null && to.test(x.role) && x.role.hears(channel)) x.push(OP_PUSH_CHAT, line);
        }
    }

    /** The role's record (OP_PUSH_PLAYER: name, look, stats and money) to its connection, when it is online: after a request changed it. */
    void pushSelf(Role x) {
        Session there = x == role ? this : server.sessionOf(x.id);
        if (there != null) there.push(OP_PUSH_PLAYER, Records.self(new Out(), x));
    }

    private void moveTo(Role me, int mapId, int x, int y) {
        if (mapId != me.mapId) pushOthers(OP_PUSH_ACTOR_GONE, new Out().i(me.id), o -> o.mapId == me.mapId);
        me.mapId = mapId; me.x = x; me.y = y;
    }

    Item newItem(Template t, int n) {
        Item i = new Item(); i.template = t; i.count = n;
        return i;
    }

    /** A mail from the client's Mail record; it lands in to's inbox, and what it carries leaves me. */
    void sendMail(Role me, Role to, In in, boolean withFee) throws IOException {
        Mail m = new Mail();
        m.text = in.t();
        m.gold = in.readInt(); m.silver = in.readInt(); m.copper = in.readInt();
        m.goldFee = in.readInt(); m.silverFee = in.readInt(); m.copperFee = in.readInt();
        int n = in.readByte();
        List<Item> items = new ArrayList<Item>();
        List<Integer> counts = new ArrayList<Integer>();
        for (int k = 0; k < n; k++) {
            Item i = World.item(me, in.readShort());
            int count = in.readShort();
            if (i != null && !items.contains(i)) { items.add(i); counts.add(Math.max(1, Math.min(count, i.count))); }
        }
        if (!withFee) m.goldFee = m.silverFee = m.copperFee = 0;
        World.pay(me, m.gold, m.silver, m.copper);
        for (int k = 0; k < items.size(); k++) {           // the part of a stack the client split off goes
            Item i = items.get(k);
            int count = counts.get(k);
            if (count < i.count) { m.items.add(i.copy(count)); World.take(me, i, count); }
            else { World.remove(me, i); m.items.add(i); }
        }
        Mail sent = world.mail(me, to.name, to.id, m.text);
        sent.category = 1; sent.to = to.name; sent.read = true;
        Mail got = world.mail(to, me.name, me.id, m.text);
        got.category = 32;
        got.gold = m.gold; got.silver = m.silver; got.copper = m.copper;
        got.goldFee = m.goldFee; got.silverFee = m.silverFee; got.copperFee = m.copperFee;
        got.type = (byte) (withFee ? 3 : 1);
        notice(to, me, "邮件", "你收到" + me.name + "的邮件。");
        got.items.addAll(m.items);
    }

    // ---- battles ----

    /** Group 99 is the team dungeon: its legions are pushed (OP_PUSH_GROUPS); other groups are a battle the stand-in runs. */
    void startBattle(int groupId) {
        if (groupId != 99) {
            fight = Battle.start(world, me(), groupId);
            if (fight == null) throw new Refused(World.NOT_FOUND);
            push(OP_PUSH_BATTLE, fight.startPacket());
            fighting(true);
            return;
        }
        legions = new int[][] { { 1, 10, 3 }, { 2, 12, 2 }, { 3, 15, 1 } };
        legionScore = 0;
        selectedLegion = 0;                 // none picked yet
        legionEnd = System.currentTimeMillis() + 30 * 60000L;
        Out p = new Out().i(30 * 60000).i(0).b(0).b(legions.length);
        for (int[] l : legions) p.b(l[0]).b(l[1]).s(l[2]);
        push(OP_PUSH_GROUPS, p);
    }

    /**
     * A duel me asks of x: x gets a notice (its acceptance, OP_EFFECT with its id and 1, starts the
     * duel); the stand-in's own player (account "npc") accepts at once.
     */
    void askDuel(Role me, Role x) {
        if (x == me) throw new Refused("不能和自己决斗！");
        Session there = server.sessionOf(x.id);
        if (there == null && x.account.name.equals("npc")) {
            duel(me, x);
            return;
        }
        if (there == null) throw new Refused("对方不在线！");
        world.duels.put(world.nextNotice, me.id);
        notice(x, me, "决斗", me.name + "向你发起决斗，是否接受？");
    }

    /**
     * The answer to a notice (createEffect: I id, B 1 accept / 2 refuse): an accepted duel starts for both; an
     * accepted friend notice adds its asker to the accepting role's friends.
     */
    void answerNotice(int id, int answer) {
        Integer friend = world.friendAsks.remove(id);
        if (friend != null) {
            Role me = me(), x = world.role(friend);
            if (x == null || answer != 1) return;
            if (!me.friends.contains(x.id)) me.friends.add(x.id);
            push(OP_PUSH_CHAT, Records.systemLine(x.name + "已成为你的好友。", 0));
            return;
        }
        Integer asker = world.duels.remove(id);
        Role from = asker == null ? null : world.role(asker);
        if (from == null || answer != 1) return;
        duel(me(), from);
    }

    /** The duel's battle for both players that are online: each sees the other across. */
    private void duel(Role a, Role b) {
        for (Role[] side : new Role[][] { { a, b }, { b, a } }) {
            Session there = server.sessionOf(side[0].id);
            if (there == null) continue;
            there.fight = Battle.duel(world, side[0], side[1]);
            there.push(OP_PUSH_BATTLE, there.fight.startPacket());
        }
    }

    /** buildAction (released) gives the commands, buildMenu asks for the turn: it is worked out and pushed. */
    void battleOrder(int turn, int player, int pet) {
        if (fight != null) fight.order(turn, player, pet);
    }

    /**
     * Watching role id's battle (Network.monsterInfo): its battle is pushed as it stands and its
     * turns reach this connection too. The stand-in's own player (account "npc") starts one
     * against the wolves for the watcher.
     */
    void watch(int id) {
        Role x = world.role(id);
        if (x == null) throw new Refused(World.NOT_FOUND);
        Session there = server.sessionOf(id);
        Battle b = there != null ? there.fight : null;
        if (b == null && x.account.name.equals("npc")) {
            b = Battle.start(world, x, 1);
            b.bot = true;
        }
        if (b == null || b.over) throw new Refused("对方不在战斗中！");
        fight = b;
        push(OP_PUSH_BATTLE, b.startPacket());
    }

    void battleTurn(int turn) {
        Battle b = fight;
        Out packet = b == null ? null : b.resolve(turn);
        if (packet != null)
            synchronized (server.sessions) {
                for (Session x : server.sessions) if (x.fight == b) x.push(OP_PUSH_BATTLE_TURN, packet);
            }
        if (fight != null && fight.over) {
            // a won battle of the team dungeon takes a group off the legion it was fought against
            if (legions != null && fight.result == 2)
                for (int[] l : legions)
                    if (l[0] == selectedLegion && l[2] > 0) { l[2]--; legionScore += 10 * l[1]; }
            // the player's figures the battle changed (hit points, experience, copper, level)
            if (fight.role == role) pushSelf(role);
            fight = null;
            fighting(false);
        }
    }

    /** The role is in a battle the stand-in runs (state 52: others can watch it), or out of it: the players on its map are told. */
    void fighting(boolean on) {
        Role me = me();
        if (me.stateCode != (on ? 0 : 52)) return;
        me.stateCode = on ? 52 : 0;
        pushOthers(OP_PUSH_ACTOR, Records.actor(new Out(), me), x -> x.mapId == me.mapId);
    }

    void selectGroup(int id) {
        if (legions == null) throw new Refused(World.NOT_FOUND);
        for (int[] l : legions)
            if (l[0] == id && l[2] > 0) {
                selectedLegion = id;
                fight = Battle.legion(world, me(), l[1]);
                push(OP_PUSH_BATTLE, fight.startPacket());
                fighting(true);
                return;
            }
        throw new Refused("该军团已被消灭！");
    }

    /** The dungeon poll: its state goes out as OP_PUSH_GROUP_UPDATE, the end once every legion is beaten or the time is up. */
    void pollGroups() {
        if (legions == null) return;
        int left = 0;
        for (int[] l : legions) left += l[2];
        long ms = legionEnd - System.currentTimeMillis();
        Out p = new Out();
        if (left == 0 || ms <= 0) {
            p.b(left == 0 ? 1 : 2);
            me().honor += legionScore * (left == 0 ? 2 : 1);
            legions = null;
        } else {
            p.b(0).i((int) ms).i(legionScore).b(selectedLegion).b(legions.length);
            for (int[] l : legions) p.b(l[0]).s(l[2]);
        }
        push(OP_PUSH_GROUP_UPDATE, p);
    }

    void leaveGroupBattle() {
        if (legions != null) push(OP_PUSH_GROUP_UPDATE, new Out().b(2));
        legions = null;
    }

    /** The models (ids from 4000) the client lacks, pushed as ResourceCache.loadPrimary reads them: B n x (S id, block). */
    void sendResources(short[] wanted) {
        List<Short> ids = new ArrayList<Short>();
        for (short id : wanted) if (id >= 4000 && ids.size() < 255) ids.add(id);
        Out p = new Out().b(ids.size());
        for (short id : ids) p.s(id).block(Records.model());
        push(OP_PUSH_RESOURCES, p);
    }

    // ---- nation war ----

    /** The war's state as WarSession.readFromStream reads it. */
    void warState(Out r) {
        War war = world.war;
        war.advance();
        warTurn = war.turn;
        r.z(false).z(true).b(War.TURNS).z(false).b(12);
        for (int k = 0; k < 12; k++) r.b(k).b(war.level[k]).b(10).b(1);
        turnState(r, war);
        r.b(0);
    }

    /** An idle or refresh packet: the turn state is pushed (OP_PUSH_WAR), or the end when the war is over. */
    void warTick() {
        War war = world.war;
        war.advance();
        Out p = new Out();
        if (war.turn != warTurn) {
            warTurn = war.turn;
            // a battle phase is over since this player was last told: the buildings' levels (WarSession.handleSideUpdate:
            // B 0, B n x (B building, B level), I the player's experience, I points, I -1 no pet figures)
            Out side = new Out().b(0).b(12);
            for (int k = 0; k < 12; k++) side.b(k).b(war.level[k]);
            push(OP_PUSH_WAR_SIDE, side.i(me().exp).i(0).i(-1));
        }
        if (war.turn > War.TURNS) { push(OP_PUSH_WAR_SIDE, p.b(1)); return; }
        p.b(3);
        turnState(p, war);
        push(OP_PUSH_WAR, p);
    }

    private void turnState(Out r, War war) {
        r.b(Math.min(war.turn, War.TURNS)).b(war.state).i((int) Math.max(0, war.phaseEnd - System.currentTimeMillis()));
        r.s(war.troops[0]).s(war.troops[1]).b(me().warBuilding);
        r.b(12);
        for (int k = 0; k < 12; k++) r.b(k).b(war.attacks[k]).b(war.defends[k]);
    }

    void warReports(Out r) {
        List<String> lines = world.war.reports;
        r.b(lines.isEmpty() ? 0 : 1);
        if (lines.isEmpty()) return;
        r.b(world.war.turn - 1).b(lines.size());                       // the reports of the last battle phase, the turn before
        for (String x : lines) r.t(x);
    }
}
