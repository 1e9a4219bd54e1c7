package stubs;

import java.util.*;

/** The stand-in's world, in memory only: accounts and roles, items, shops, market, mail, social data, country and war. */
final class World {

    static final String WRONG_PASSWORD = "账号或密码错误！";
    static final String NO_ACCOUNT = "账号不存在！";
    static final String ACCOUNT_TAKEN = "该账号已存在！";
    static final String MAINTENANCE = "服务器维护中！";
    static final String NAME_TAKEN = "该名字已被使用！";
    static final String BAG_FULL = "背包已满";
    static final String NOT_LOGGED_IN = "请先登录！";
    static final String NO_ROLE = "请先选择角色！";
    static final String NOT_FOUND = "目标不存在！";
    static final String[] CURRENCY = { "黄金", "金叶", "铜币" };

    static final class Server {
        final int id; final String name; final int state;
        /** The client asks for a captcha before it connects to it. */
        boolean captcha;
        Server(int id, String name, int state) { this.id = id; this.name = name; this.state = state; }
    }

    static final class Account {
        String name, password, phone = "", session;
        final List<Role> roles = new ArrayList<Role>();
    }

    /**
     * An item template: what a shop sells and a bag holds. kind and typeId as the client's
     * Equipment has them (0-12 armour, 13-23 weapons, 32 pet, 40 consumable, 41 gem, 42 material).
     */
    static final class Template {
        final int id, kind, typeId, quality, level, gold, leaf, copper;
        final String name;
        int effectType, effectValue, durability;
        Template(int id, String name, int kind, int typeId, int quality, int level, int gold, int leaf, int copper) {
            this.id = id; this.name = name; this.kind = kind; this.typeId = typeId; this.quality = quality; this.level = level;
            this.gold = gold; this.leaf = leaf; this.copper = copper;
        }
        Template effect(int type, int value) { effectType = type; effectValue = value; return this; }
        boolean stacks() { return kind == 40 || kind == 41 || kind == 42; }
    }

    /** An item: in a role's slots (0-29 worn, 30 on the bag), a mail, a stall or a listing. */
    static final class Item {
        short slot = -1, instance; Template template; int count = 1, flags, durability;
        int gemCount, gemLevel, gemProgress, level;   // level: a skill's levels above its template's
        int bonus; String skill = "";                 // what compose rounds added: attack (effect 20) and a skill
        Item copy(int n) {
            Item c = new Item(); c.template = template; c.count = n; c.flags = flags & ~(1 | 4 | 16); c.durability = durability; c.instance = instance;
            c.gemCount = gemCount; c.gemLevel = gemLevel; c.gemProgress = gemProgress; c.level = level;
            return c;
        }
        boolean worn() { return slot >= 0 && slot < BAG_START; }
    }

    static final int BAG_START = 30, STORE_START = 100, SLOTS = 140;

    /** The worn slot of a kind, as the client's SkillList.slotFor: -1 for things not worn. */
    static int slotFor(int kind) {
        if (kind == 32) return 1;
        if (kind == 25) return 15;
        if (kind == 24) return 16;
        if (kind >= 13 && kind < 24) return 0;
        if (kind >= 0 && kind <= 12) return 2 + kind;
        return -1;
    }

    /** The pet a pet item (kind 32) holds. */
    static final class Pet {
        int id; String name; int level = 5, hp = 300, maxHp = 300, exp, state, grade = 1; Item item;
    }

    /** A hireling type on offer, or one hired by a role. */
    static final class Hire {
        short typeId; String name; int quality, tier, grade, level = 10, skill, rank, cost;
        int gold, leaf, copper; boolean joined; long expireAt;
        Hire copy() {
            Hire h = new Hire(); h.typeId = typeId; h.name = name; h.quality = quality; h.tier = tier; h.grade = grade;
            h.level = level; h.skill = skill; h.rank = rank; h.cost = cost; h.gold = gold; h.leaf = leaf; h.copper = copper;
            return h;
        }
    }

    static final class Mail {
        long id; String from, to, text; int fromId, category = 18; byte type = 1; boolean read;
        int gold, silver, copper, goldFee, silverFee, copperFee;
        final List<Item> items = new ArrayList<Item>();
    }

    /** A market listing (sell) or buy order. */
    static final class Listing {
        long id; Role owner; Item item; int count, consumed, gold, copper, leaf; long expireAt; boolean order;
    }

    static final class StallGood {
        Item item; int count, gold, copper;
    }

    static final class News {
        byte type; int id; String title, link, summary, target;
        News(int type, int id, String title, String summary, String target) {
            this.type = (byte) type; this.id = id; this.title = title; this.link = ""; this.summary = summary; this.target = target;
        }
    }

    /** A quest as PriceInfo has it: where it is handed in, what it gives (silver = leaf, copper). */
    static final class Quest {
        final int id, level, mapId, x, y, leaf, copper, itemId; final String name, text;
        Quest(int id, String name, String text, int level, int mapId, int x, int y, int leaf, int copper, int itemId) {
            this.id = id; this.name = name; this.text = text; this.level = level; this.mapId = mapId; this.x = x; this.y = y;
            this.leaf = leaf; this.copper = copper; this.itemId = itemId;
        }
    }

    static final class Photo {
        int index, ownerId; String creator; byte status = 1; byte[] data; int praise, votes;
        final List<String> comments = new ArrayList<String>();
        /** Who left each of the comments, and who had a crush (0 when not told). */
        final List<Integer> authors = new ArrayList<Integer>(), crushes = new ArrayList<Integer>();
    }

    /** A country, one of its troops, or a corps (as the client's Army has them). */
    static final class Army {
        final int id; String name; int leaderId; short cityId = 1; boolean corps, locked, open;
        int points = 100, stance, mode, subArmy;
        final byte[] buildings = new byte[12];
        final List<Integer> members = new ArrayList<Integer>();
        /** The players asking to join (礼部官's applications), by id. */
        final List<Integer> applicants = new ArrayList<Integer>();
        final List<Army> troops = new ArrayList<Army>();
        /** The units of the task the army published (Country's SYNC), by id. */
        final List<Integer> task = new ArrayList<Integer>();
        Army(int id, String name, boolean corps) { this.id = id; this.name = name; this.corps = corps; Arrays.fill(buildings, (byte) 1); }
    }

    /** The nation war: 12 buildings (0-5 attacker, 6-11 defender), turns of a prepare and a battle phase. */
    static final class War {
        static final int TURNS = 10;
        static final long PHASE = 180000L;
        int turn = 1, state = 1;
        /** The end of the phase on; 0 until the war is first asked about: its clock starts then. */
        long phaseEnd;
        final int[] level = new int[12], attacks = new int[12], defends = new int[12];
        final int[] troops = { 500, 500 };
        final List<String> reports = new ArrayList<String>();
        /** What the war did, a line each (WarSession.loadLog): joins, battles, buildings' levels. */
        final List<String> log = new ArrayList<String>();
        List<Role> roles;

        War(List<Role> roles) {
            this.roles = roles;
            Arrays.fill(level, 10);
        }

        /** Moves the war on to the present: a battle phase costs each building the attacks it takes over its defends. */
        void advance() {
            long now = System.currentTimeMillis();
            if (phaseEnd == 0) phaseEnd = now + PHASE;
            while (turn <= TURNS && now >= phaseEnd) {
                phaseEnd += PHASE;
                if (state == 1) {
                    Arrays.fill(attacks, 1);
                    Arrays.fill(defends, 0);
                    for (Role r : roles)
                        if (r.warBuilding >= 0) { attacks[r.warBuilding] += 1; defends[r.warBuilding] += 2; }
                    state = 2;
                    log.add("第" + turn + "回合战斗开始");
                    continue;
                }
                reports.clear();
                for (int k = 0; k < 12; k++) {
                    int loss = Math.max(0, attacks[k] - defends[k]);
                    level[k] = Math.max(0, level[k] - loss);
                    troops[k < 6 ? 0 : 1] = Math.max(0, troops[k < 6 ? 0 : 1] - 10 * loss);
                    if (loss > 0) reports.add("建筑" + k + "耐久-" + loss);
                    if (loss > 0) log.add("建筑" + k + "等级降为" + level[k]);
                }
                log.add("第" + turn + "回合战斗结束，兵力 " + troops[0] + " / " + troops[1]);
                turn++;
                state = 1;
            }
        }
    }

    static final class Role {
        int id; String name; Account account; int job; int level = 1; int exp; int score; int rank = 1;
        boolean deleting; long deleteAt; int stateCode;
        int hp = 200, maxHp = 200, mp = 80, maxMp = 80, strength = 12, intellect = 10, spirit = 10, vitality = 12, luck = 5, points = 10;
        int gold = 20, leaf = 50, copper = 5000, honor = 300;
        int look = 1, lookVariant = 0;
        int mapId = 1, x = 6, y = 6;
        int bagSize = 30;
        final Item[] slots = new Item[SLOTS];
        final List<Mail> inbox = new ArrayList<Mail>();
        final List<Integer> friends = new ArrayList<Integer>(), blocked = new ArrayList<Integer>();
        final List<Integer> apprentices = new ArrayList<Integer>();
        int partnerId, teamLeader, masterId;
        final List<Hire> hires = new ArrayList<Hire>();
        String stallName; final List<StallGood> stall = new ArrayList<StallGood>();
        final List<String> sold = new ArrayList<String>();
        int countryId, corpsId, warBuilding = -1;
        String signature = "";
        final Map<Integer, Integer> quests = new HashMap<Integer, Integer>();
        final List<Item> cityBag = new ArrayList<Item>();
        final List<Integer> skills = new ArrayList<Integer>();
        int photoIndex = -1;
        short nextInstance = 1;
        /** The chat channels switched off (频道设置, Network.encodeOptions): bit 4 << channel, 8 the world to 128 whispers. */
        int options;

        /** Every item the role holds, worn, in the bag and stored. */
        List<Item> items() {
            List<Item> all = new ArrayList<Item>();
            for (Item i : slots) if (i != null) all.add(i);
            return all;
        }

        int money(int kind) { return kind == 0 ? gold : kind == 1 ? leaf : copper; }
        boolean online() { return account != null && account.session != null; }
        boolean hears(int channel) { return (options & 4 << channel) == 0; }
    }

    final List<Server> servers = new ArrayList<Server>();
    final Map<String, Account> accounts = new HashMap<String, Account>();
    final List<Role> roles = new ArrayList<Role>();
    final Map<Integer, Template> templates = new LinkedHashMap<Integer, Template>();
    final Map<Integer, int[]> shops = new HashMap<Integer, int[]>();
    final List<Hire> hireShop = new ArrayList<Hire>();
    final List<Listing> market = new ArrayList<Listing>();
    final List<News> news = new ArrayList<News>();
    final List<Photo> photos = new ArrayList<Photo>();
    final List<Army> armies = new ArrayList<Army>();
    final Set<String> usedCodes = new HashSet<String>();
    final Map<Item, Pet> pets = new IdentityHashMap<Item, Pet>();
    final War war = new War(roles);
    final Quest[] quests = {
        new Quest(1, "新手报到", "向[村长]报到。", 1, 0, -1, -1, 0, 200, 201),          // map 0: the guide's, taken first, handed in later
        new Quest(2, "出城看看", "走到[城外]去看看。", 1, 1, 18, 8, 1, 100, 0),
        new Quest(3, "回村复命", "回到[新手村]。", 1, 2, 1, 9, 0, 100, 0),
        new Quest(4, "猎户的委托", "替[猎户]留意[城外荒野]的狼群，回来告诉他。", 1, 0, -1, -1, 2, 300, 0),      // map 0: taken first, handed in later
    };
    static final byte[] PICTURE = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 8, 0, 0, 0, 8, 8, 2, 0, 0, 0,
        75, 109, 41, -36, 0, 0, 0, 17, 73, 68, 65, 84, 120, -38, 99, 56, -48, -32, -128, 21, 49, 12, 45, 9, 0, -94, -13, 96, 1, -86,
        66, 84, 91, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
    /** Duels asked for and not yet answered: the notice id the target got, and who asked. */
    final Map<Integer, Integer> duels = new HashMap<Integer, Integer>();
    /** Friend notices ("X加你为好友。") not yet answered: the notice id, and who added the role. */
    final Map<Integer, Integer> friendAsks = new HashMap<Integer, Integer>();
    Account lastSignIn;
    int nextRoleId = 10001, nextArmyId = 1, nextNotice = 1;
    long nextMailId = 1, nextListingId = 1;
    long startedAt = System.currentTimeMillis();

    World() {
        servers.add(new Server(1, "青龙区", 1));
        servers.add(new Server(2, "白虎区", 2));
        servers.get(1).captcha = true;
        servers.add(new Server(3, "朱雀区", 4));          // under maintenance
        // id, name, kind, typeId, quality, level, gold, leaf, copper
        tpl(101, "木剑", 13, 0, 1, 1, 0, 0, 200).effect(20, 5);
        tpl(102, "布衣", 1, 0, 1, 1, 0, 0, 150).effect(21, 4);
        tpl(103, "精钢刀", 14, 0, 3, 10, 0, 5, 3000).effect(20, 30);
        tpl(201, "金创药", 40, 10, 1, 1, 0, 0, 50).effect(50, 100);
        tpl(202, "宝箱", 40, 2, 2, 1, 0, 1, 0);
        tpl(203, "飞行符", 40, 3, 2, 1, 0, 2, 0);
        tpl(204, "鉴定卷轴", 40, 9, 1, 1, 0, 0, 100);
        tpl(205, "宠物粮", 40, 5, 1, 1, 0, 0, 80);
        tpl(301, "红宝石", 41, 0, 2, 1, 0, 1, 500);
        tpl(401, "灵狐蛋", 40, 1, 3, 1, 1, 0, 0);
        tpl(402, "灵狐", 32, 0, 3, 1, 5, 0, 0);
        tpl(501, "铁矿", 42, 0, 1, 1, 0, 0, 20);
        tpl(601, "重击", 43, 0, 2, 1, 0, 0, 0).effect(20, 10);
        shops.put(1, new int[] { 101, 102, 103, 201, 204, 301 });
        shops.put(2, new int[] { 201, 202, 203, 205, 401, 501 });
        hire(1, "刘大刀", 1, 1, 0, 0, 2000);
        hire(2, "赵飞燕", 2, 2, 0, 1, 0);
        hire(3, "独孤求败", 4, 3, 1, 0, 0);
        news.add(new News(1, 1, "每日签到", "输入签到口令领取奖励", ""));
        news.add(new News(2, 2, "新手礼包", "领取新手礼包", "礼包"));
        news.add(new News(3, 3, "国战预告", "国战将在周六晚上开始", ""));
        Army country = new Army(nextArmyId++, "蜀国", false);
        country.cityId = 1;
        armies.add(country);
        // a preset account with one role: test / 123456, a phone bound (no system line asks it to bind one)
        Account a = account("test", "123456");
        a.phone = "13900000000";
        Role r = newRole(a, "云天河", 1);
        country.leaderId = r.id;                          // the test role is 蜀国's king
        r.level = 12;
        Role npc = newRole(account("npc", "npc-" + startedAt), "韩菱纱", 2);   // a second player to meet
        npc.level = 10;
        npc.stallName = "韩菱纱的摊位";                                             // her stall can be visited: 3 potions
        StallGood potions = new StallGood(); potions.item = itemOf(npc, 201); potions.count = 3; potions.copper = 60;
        npc.stall.add(potions);
        Listing sale = new Listing();                                                 // on the market: her chest, and an order for potions
        sale.id = nextListingId++; sale.owner = npc; sale.item = itemOf(npc, 202).copy(1); sale.count = 1; sale.copper = 300;
        sale.expireAt = startedAt + 24 * 3600000L;
        take(npc, itemOf(npc, 202), 1);
        market.add(sale);
        Listing order = new Listing();
        order.id = nextListingId++; order.owner = npc; order.order = true; order.item = new Item(); order.item.template = templates.get(201);
        order.count = 5; order.copper = 80; order.expireAt = sale.expireAt;
        market.add(order);
        r.friends.add(npc.id);
        Role fighter = newRole(npc.account, "燕南飞", 1);                              // a player of the stand-in who fights the wolves
        fighter.level = 11; fighter.x = 15; fighter.y = 1;
        fighter.stateCode = 51;                                                        // in his battle (Session.watch runs it): he can be watched
        fighter.warBuilding = 9;                                                       // and in the nation war's army of the defenders' upper tower
        Photo photo = new Photo();                        // her album holds one picture (an 8x8 PNG)
        photo.index = 1; photo.ownerId = npc.id; photo.creator = npc.name; photo.data = PICTURE;
        photos.add(photo);
        Photo second = new Photo();                       // and a second, 32x24, drawn in blue
        second.index = 2; second.ownerId = npc.id; second.creator = npc.name; second.data = picture(0x3050C0);
        photos.add(second);
        Role applicant = newRole(account("bot", "bot-" + startedAt), "紫萱", 2);   // a player who asked to join 蜀国 (not on a map)
        country.members.remove(Integer.valueOf(applicant.id));
        applicant.countryId = 0;
        country.applicants.add(applicant.id);
    }

    /** A PNG picture of one colour. */
    private static byte[] picture(int rgb) {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(32, 24, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 24; y++) for (int x = 0; x < 32; x++) image.setRGB(x, y, rgb);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        try { javax.imageio.ImageIO.write(image, "png", png); } catch (java.io.IOException e) { throw new IllegalStateException(e); }
        return png.toByteArray();
    }

    private Template tpl(int id, String name, int kind, int typeId, int quality, int level, int gold, int leaf, int copper) {
        Template t = new Template(id, name, kind, typeId, quality, level, gold, leaf, copper);
        if (kind < 32) t.durability = 100;
        templates.put(id, t);
        return t;
    }

    private void hire(int id, String name, int quality, int tier, int gold, int leaf, int copper) {
        Hire h = new Hire(); h.typeId = (short) id; h.name = name; h.quality = quality; h.tier = tier; h.grade = tier;
        h.skill = 100 + id; h.rank = tier; h.cost = 10 * id; h.gold = gold; h.leaf = leaf; h.copper = copper;
        hireShop.add(h);
    }

    Account account(String name, String password) {
        Account a = new Account(); a.name = name; a.password = password;
        accounts.put(name, a);
        return a;
    }

    Role newRole(Account a, String name, int job) {
        Role r = new Role(); r.id = nextRoleId++; r.name = name; r.account = a; r.job = job;
        r.look = job;
        a.roles.add(r);
        roles.add(r);
        for (int id : new int[] { 101, 102, 201, 202, 203, 204, 301, 401, 402, 601 })
            give(r, templates.get(id), id == 201 ? 5 : 1).flags |= id == 102 ? 128 : 0;   // the clothes are not appraised yet
        if (!armies.isEmpty()) { r.countryId = armies.get(0).id; armies.get(0).members.add(r.id); }
        return r;
    }

    Role role(int id) {
        for (Role r : roles) if (r.id == id) return r;
        return null;
    }

    Role role(String name) {
        for (Role r : roles) if (r.name.equals(name)) return r;
        return null;
    }

    Army army(int id) {
        for (Army a : armies) {
            if (a.id == id) return a;
            for (Army t : a.troops) if (t.id == id) return t;
        }
        return null;
    }

    /** Puts n of t in the bag (onto a stack of it when it stacks); refuses with the client's text when the bag is full. */
    Item give(Role r, Template t, int n) {
        if (t.stacks())
            for (int k = BAG_START; k < BAG_START + r.bagSize; k++)
                if (r.slots[k] != null && r.slots[k].template == t) { r.slots[k].count += n; return r.slots[k]; }
        Item i = new Item(); i.template = t; i.count = n; i.durability = t.durability; i.instance = r.nextInstance++;
        return put(r, i);
    }

    /** Puts an item into the first free bag slot. */
    static Item put(Role r, Item i) {
        int k = freeSlot(r);
        if (k < 0) throw new Wire.Refused(BAG_FULL);
        if (i.instance == 0) i.instance = r.nextInstance++;
        i.slot = (short) k; i.flags &= ~4;
        r.slots[k] = i;
        return i;
    }

    static int freeSlot(Role r) {
        for (int k = BAG_START; k < BAG_START + r.bagSize; k++) if (r.slots[k] == null) return k;
        return -1;
    }

    static Item item(Role r, int slot) {
        return slot >= 0 && slot < SLOTS ? r.slots[slot] : null;
    }

    static Item itemOf(Role r, int templateId) {
        for (int k = BAG_START; k < SLOTS; k++) if (r.slots[k] != null && r.slots[k].template.id == templateId) return r.slots[k];
        return null;
    }

    /** Takes n of an item out of the role's slots; false when there are fewer. */
    static boolean take(Role r, Item i, int n) {
        if (i == null || i.count < n || i.slot < 0 || r.slots[i.slot] != i) return false;
        if ((i.count -= n) <= 0) remove(r, i);
        return true;
    }

    static void remove(Role r, Item i) {
        if (i.slot >= 0 && r.slots[i.slot] == i) r.slots[i.slot] = null;
        i.slot = -1;
    }

    /** Pays gold, leaf and copper, refusing with the client's "<currency>不足！" when short. */
    static void pay(Role r, int gold, int leaf, int copper) {
        int[] cost = { gold, leaf, copper };
        for (int k = 0; k < 3; k++)
            if (cost[k] > 0 && r.money(k) < cost[k]) throw new Wire.Refused(CURRENCY[k] + "不足！");
        r.gold -= gold; r.leaf -= leaf; r.copper -= copper;
    }

    Quest quest(int id) {
        for (Quest q : quests) if (q.id == id) return q;
        return null;
    }

    /** The pet a pet item holds (made the first time it is asked for); null for other items. */
    Pet petOf(Item i) {
        if (i == null || i.template.kind != 32) return null;
        Pet p = pets.get(i);
        if (p == null) {
            p = new Pet(); p.item = i; p.id = pets.size() + 1; p.name = i.template.name;
            pets.put(i, p);
        }
        return p;
    }

    /** The pet a role has out: the one in the pet slot. */
    Pet petOut(Role r) {
        return petOf(r.slots[1]);
    }

    Mail mail(Role to, String from, int fromId, String text) {
        Mail m = new Mail(); m.id = nextMailId++; m.from = from; m.fromId = fromId; m.to = to.name; m.text = text;
        to.inbox.add(0, m);
        return m;
    }
}
