package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A country with its city, or one of its troops (an army of the country's war): its members,
 * heroes and troops, its stance, its order points and its lock. Army(-1) is the player's own
 * country. Every change goes to the server as an army request (Network.armyRequest: int action,
 * int id, int value, String text); the reply of a load is {@link #read}.
 *
 * Wire format ({@link #read}): int id, int name, int cityId, int commander, int subArmy, int
 * points, byte stance, byte mode, boolean locked, boolean canOpenSquad, int flags, byte n
 * heroes x (int id, String name, byte level, byte rank), byte m troops x Army, byte k building levels,
 * byte u units of the published task x int id (heroes of the army).
 */
public final class Army {

    // army request actions
    static final int LOAD = 1;
    static final int CREATE = 2;
    static final int LEAVE = 3;
    static final int KICK = 4;
    static final int APPOINT = 5;
    static final int CROWN = 6;
    static final int PAY = 7;
    static final int SQUAD = 8;
    static final int SETTING = 9;
    static final int SYNC = 10;
    static final int ORDERS = 11;
    static final int MOVE_CITY = 12;
    static final int SAVE = 13;
    static final int SELECT = 14;
    static final int RESET = 15;
    static final int OPEN = 16;
    static final int LOCK = 17;
    static final int MODE = 18;
    static final int MEMBER = 19;
    static final int TROOP_STATE = 20;
    static final int CANCEL = 21;
    static final int LINK = 22;
    static final int MOVE = 23;
    static final int MERGE = 24;
    static final int RECALL = 25;
    static final int UNIT_STATE = 26;
    static final int TECHNOLOGY = 27;
    static final int ITEM = 28;
    static final int STAGE = 29;
    static final int RECRUIT = 30;
    static final int UPGRADE = 31;
    static final int DISBAND = 32;
    static final int CONFIRM = 33;
    static final int VIEW = 34;

    public int id;
    /** The country's name, as the id of its name in the name table. */
    public int name;
    public int cityId;
    public int commander;
    public int subArmy;
    /** Order points: what a task costs is taken from them. */
    public int points;
    public int stance;
    public int mode;
    public boolean locked;
    public boolean canOpenSquad;
    /** The troop's orders as the army dialog lists them: its formation, how it attacks, defends and moves. */
    public byte formation;
    public byte attackMode;
    public byte defenseMode;
    public byte moveMode;
    public Vector heroes = new Vector();
    public Vector troops = new Vector();
    /** The units assigned to the task being prepared, by id. */
    public Hashtable units = new Hashtable();
    public byte[] buildings = new byte[0];
    private int flags;

    public Army(int id) {
        this.id = id;
    }

    /** Reads an army as the server describes it. */
    public static Army read(ByteReader reader) {
        Army army = new Army(reader.readInt());
        army.name = reader.readInt();
        army.cityId = reader.readInt();
        army.commander = reader.readInt();
        army.subArmy = reader.readInt();
        army.points = reader.readInt();
        army.stance = reader.readByte();
        army.mode = reader.readByte();
        army.locked = reader.readBoolean();
        army.canOpenSquad = reader.readBoolean();
        army.flags = reader.readInt();
        int n = reader.readByte();
        for (int i = 0; i < n; i++) {
            PlayerInfo hero = new PlayerInfo();
            hero.id = reader.readInt();
            hero.name = reader.readString();
            hero.level = reader.readByte();
            hero.rank = reader.readByte();
            army.heroes.addElement(hero);
        }
        n = reader.readByte();
        for (int i = 0; i < n; i++) {
            army.troops.addElement(read(reader));
        }
        n = reader.readByte();
        army.buildings = new byte[Math.max(n, 0)];
        for (int i = 0; i < n; i++) {
            army.buildings[i] = reader.readByte();
        }
        n = reader.readByte();
        for (int i = 0; i < n; i++) {
            Integer unit = new Integer(reader.readInt());
            for (int j = 0; j < army.heroes.size(); j++) {
                if (((ArmyView) army.heroes.elementAt(j)).getId() == unit.intValue()) {
                    army.units.put(unit, army.heroes.elementAt(j));
                }
            }
        }
        return army;
    }

    private static boolean send(int action, int target, int value, String text) {
        return Network.send(Network.armyRequest(action, target, value, text == null ? "" : text));
    }

    private static Army load(int id) {
        return load(id, 0);
    }

    /** Loads an army; value 1 lists the players asking to join it for its heroes. */
    private static Army load(int id, int value) {
        if (!send(LOAD, id, value, null)) {
            return null;
        }
        ByteReader reply = Network.receive();
        Army army = reply == null ? null : read(reply);
        if (army != null && id < 0) {
            own(army);
        }
        return army;
    }

    /** The player's own country, loaded: its id, its city, the player's rank in it and the slot of the troop the player leads (past the last when none). */
    private static void own(Army army) {
        Comment player = GameState.currentPlayer;
        if (player == null) {
            return;
        }
        player.armyId = army.id;
        player.region = army.cityId;
        for (int i = 0; i < army.heroes.size(); i++) {
            if (((Comment) army.heroes.elementAt(i)).getId() == player.getId()) {
                player.rank = ((Comment) army.heroes.elementAt(i)).rank;
            }
        }
        player.slot = (byte) army.troops.size();
        for (int i = army.troops.size() - 1; i >= 0; i--) {
            if (((Army) army.troops.elementAt(i)).commander == player.getId()) {
                player.slot = (byte) i;
            }
        }
    }

    private static void done(String text) {
        Dialog.showMessage(text);
    }

    // --- the player's country

    /** Founds a country under the name typed (10002). */
    public static boolean create(String title) {
        if (Util.isEmpty(title) || !send(CREATE, 0, 0, title)) {
            return false;
        }
        done("\u521b\u5efa\u56fd\u5bb6\u6210\u529f\uff01");
        return true;
    }

    /** The countries of the world, to pick one to join (10012). */
    public static void openList() {
        Army all = load(0);
        if (all != null) {
            Dialog.showArmy(all, (byte) 0);
        }
    }

    /** The players asking to join the player's country (10016). */
    public static void openApplications() {
        Army own = load(-1, 1);
        if (own != null) {
            Dialog.showArmy(own, (byte) 1);
        }
    }

    /** The country of an army id, opened (a member's link). */
    public static void openArmy(int armyId) {
        Army army = load(armyId);
        if (army != null) {
            Dialog.showArmy(army, (byte) 2);
        }
    }

    /** Loads the army of a slot of the player's (11211). */
    public static void loadSlot(int slot) {
        Army army = load(-1);
        Comment player = GameState.currentPlayer;
        if (army != null && player != null && player.getSlot() >= army.troops.size()
                && send(SQUAD, army.id, 0, player.getName())) {
            // the player leads no troop yet: one is made, and the country loaded again
            army = load(-1);
        }
        if (player != null) {
            slot = player.getSlot();
        }
        if (army != null && slot >= 0 && slot < army.troops.size()) {
            Dialog.showArmy((Army) army.troops.elementAt(slot), (byte) 2);
        }
    }

    /** Leaves the country (or the troop of a slot) after the player said yes. */
    public static boolean leaveArmy(int slot) {
        if (Dialog.confirm(GameStrings.getText(15), "\u786e\u5b9a\u8981\u79bb\u5f00\u5417\uff1f", 3) == 20) {
            return false;
        }
        if (!send(LEAVE, slot, 0, null)) {
            return false;
        }
        Comment player = GameState.currentPlayer;
        if (player != null) {
            player.armyId = 0;
            player.region = 0;
        }
        done("\u6210\u529f\u79bb\u5f00\uff01");
        return true;
    }

    private static boolean onPlayer(int action, ArmyView target, String question, String text) {
        if (target == null) {
            return false;
        }
        if (Dialog.confirm(GameStrings.getText(15), question + target.getName() + "\uff1f", 3) == 20) {
            return false;
        }
        if (!send(action, target.getId(), 0, null)) {
            return false;
        }
        done(text);
        return true;
    }

    /** Expels a player from the country (11018). */
    public static boolean handleArmy(Dialog dialog, ArmyView target) {
        if (!onPlayer(KICK, target, "\u786e\u5b9a\u8e22\u51fa", "\u8e22\u51fa\u56fd\u5bb6\u6210\u529f")) {
            return false;
        }
        target.region = 0;
        return true;
    }

    /** Gives a player an office of the country (11161). */
    public static boolean dismissArmy(Dialog dialog, ArmyView target) {
        return onPlayer(APPOINT, target, "\u786e\u5b9a\u4efb\u514d", "\u4efb\u514d\u6210\u529f");
    }

    /** Hands the crown to a player (11162). */
    public static boolean transferArmy(Dialog dialog, ArmyView target) {
        if (!onPlayer(CROWN, target, "\u786e\u5b9a\u8f6c\u8ba9\u56fd\u738b\u7ed9", "\u8f6c\u8ba9\u6210\u529f")) {
            return false;
        }
        Comment player = GameState.currentPlayer;
        if (player != null) {
            player.rank = 2;
        }
        target.rank = 1;
        return true;
    }

    // --- order points and tasks

    /** Whether the order points cover a cost {points, ...}. */
    public static boolean canPay(Army army, int[] cost) {
        if (army == null || cost == null || cost.length == 0) {
            return false;
        }
        if (army.points < cost[0]) {
            Dialog.showMessage("\u6307\u4ee4\u70b9\u4e0d\u8db3\uff01");
            return false;
        }
        return true;
    }

    public static boolean pay(Army army, int[] cost) {
        if (!canPay(army, cost) || !send(PAY, army.id, cost[0], null)) {
            return false;
        }
        army.points -= cost[0];
        return true;
    }

    /** Opens a squad of the army. */
    public static void openSquad(int squadId, Dialog dialog) {
        Army squad = load(squadId);
        if (squad != null) {
            Dialog.showArmy(dialog, squad, false);
        }
    }

    /** The order points the player set become the army's. */
    public static boolean applySetting(int setting, Army army) {
        if (army == null || !send(SETTING, army.id, setting, null)) {
            return false;
        }
        army.points = setting;
        army.setFlags(true, 0x800);
        return true;
    }

    /** Sends the task being prepared: its units, by id, and its points. */
    public static boolean sync(Army army) {
        if (army == null) {
            return false;
        }
        StringBuffer ids = new StringBuffer();
        for (java.util.Enumeration e = army.units.keys(); e.hasMoreElements();) {
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(e.nextElement());
        }
        return send(SYNC, army.id, army.points, ids.toString());
    }

    /** Publishes the task in a mode (the state the dialog is in). */
    public static boolean applyMode(int state, Army army) {
        if (army == null || army.isLocked()) {
            return false;
        }
        army.mode = state;
        if (!sync(army) || !send(ORDERS, army.id, state, null)) {
            return false;
        }
        done("\u53d1\u5e03\u4efb\u52a1\u6210\u529f\uff01");
        return true;
    }

    public static boolean resetOrders(Army army) {
        if (army == null || !send(ORDERS, army.id, 0, null)) {
            return false;
        }
        army.units.clear();
        army.mode = 0;
        return true;
    }

    // --- the city

    /** Moves the country to another city. */
    public static boolean moveToCity(int cityId, Army army) {
        if (army == null || !send(MOVE_CITY, army.id, cityId, null)) {
            return false;
        }
        army.cityId = cityId;
        return true;
    }

    /** The city that carries a name id, -1 when none does. */
    public static int findCity(int nameId) {
        if (!send(SELECT, -1, nameId, null)) {
            return -1;
        }
        ByteReader reply = Network.receive();
        return reply == null ? -1 : reply.readInt();
    }

    public static boolean saveArmy(Army army) {
        return army != null && send(SAVE, army.id, army.cityId, String.valueOf(army.name));
    }

    /** Goes to a city. */
    public static boolean select(int cityId) {
        if (!send(SELECT, cityId, 0, null)) {
            return false;
        }
        ByteReader reply = Network.receive();
        if (reply != null) {
            GameState.jumpToMap(reply.readInt(), reply.readByte(), reply.readByte());
        }
        return true;
    }

    /** Shows the army's page: its members (full) or its summary. */
    public static void show(Dialog dialog, Army army, boolean full) {
        if (army != null) {
            Dialog.showArmy(dialog, army, full);
        }
    }

    /** Shows an army, loaded anew. */
    public static void open(Army army, Dialog dialog) {
        if (army == null) {
            return;
        }
        Army fresh = load(army.id);
        Dialog.showArmy(dialog, fresh != null ? fresh : army, false);
    }

    /** Resets the army to the state the server holds. */
    public static boolean reset(Army army) {
        if (army == null || !send(RESET, army.id, 0, null)) {
            return false;
        }
        army.units.clear();
        army.flags = 0;
        return true;
    }

    /** Opens or closes a troop to new members. */
    public static boolean toggleOpen(Army army, boolean open) {
        if (army == null || !send(OPEN, army.id, open ? 1 : 0, null)) {
            return false;
        }
        army.canOpenSquad = open;
        return true;
    }

    // --- lock and mode

    public static boolean lock(Army army) {
        return setLock(army, true);
    }

    public static boolean unlock(Army army) {
        return setLock(army, false);
    }

    private static boolean setLock(Army army, boolean on) {
        if (army == null || !send(LOCK, army.id, on ? 1 : 0, null)) {
            return false;
        }
        army.locked = on;
        return true;
    }

    public static boolean setMode(Army army, byte mode) {
        if (army == null || !send(MODE, army.id, mode, null)) {
            return false;
        }
        army.mode = mode;
        return true;
    }

    public final boolean setLocked(boolean on) {
        return setLock(this, on);
    }

    public final boolean isLocked() {
        return locked;
    }

    /** A building of the city that is still closed (level 0). */
    public final boolean isLocked(int building) {
        return hasSlot(building) && buildings[building] <= 0;
    }

    public final boolean hasSlot(int building) {
        return building >= 0 && building < buildings.length;
    }

    /** A building's name and level (with its upgrade, when full). */
    public final String buildingInfo(int building, boolean full) {
        if (!hasSlot(building)) {
            return "";
        }
        String text = WarSession.getBuildingName((byte) building, false) + " " + buildings[building] + "\u7ea7";
        return full ? text + "\n\u5347\u7ea7\u9700\u8981\u6307\u4ee4\u70b9" + (buildings[building] + 1) * 10 : text;
    }

    /** What a building's command does now: 1 recruit, 2 upgrade, 3 open the command dialog. */
    public final byte getCommandState(int building) {
        if (!hasSlot(building)) {
            return 0;
        }
        if (buildings[building] <= 0) {
            return 1;
        }
        return (byte) (buildings[building] >= 10 ? 3 : 2);
    }

    /** Recruits in (state 1) or upgrades (2) the building chosen; the army is loaded again, its levels and points as the server made them. */
    public final boolean canRecruit(byte state, int building) {
        return state == 1 && send(RECRUIT, id, building, null) && reloaded();
    }

    public final boolean canUpgrade(byte state, int building) {
        return state == 2 && send(UPGRADE, id, building, null) && reloaded();
    }

    private boolean reloaded() {
        requestUpdate();
        return true;
    }

    // --- members

    public final boolean contains(ArmyView unit) {
        return unit != null && units.get(new Integer(unit.getId())) != null;
    }

    public final boolean isMember(Comment player) {
        if (player == null) {
            return false;
        }
        for (int i = 0; i < heroes.size(); i++) {
            if (((ArmyView) heroes.elementAt(i)).getId() == player.getId()) {
                return true;
            }
        }
        return player.armyId() == id;
    }

    /** The king: the army's commander. */
    public final boolean isOwner(Comment player) {
        return player != null && player.getId() == commander;
    }

    /** Answers a player's application (the heroes of the applications page): taken into the army (join) or refused; his row goes. */
    public static boolean linkMember(Dialog dialog, Army army, PlayerInfo player, boolean join) {
        if (army == null || player == null || !send(MEMBER, army.id, join ? player.id : -player.id, null)) {
            return false;
        }
        for (int i = army.heroes.size() - 1; i >= 0; i--) {
            if (((ArmyView) army.heroes.elementAt(i)).getId() == player.id) {
                army.heroes.removeElementAt(i);
            }
        }
        Dialog.refreshArmy(dialog, army, true);
        return true;
    }

    public final boolean activate() {
        if (!send(VIEW, id, 1, null)) {
            return false;
        }
        setFlags(true, 1);
        return true;
    }

    public final void disband() {
        if (send(DISBAND, id, 0, null)) {
            units.clear();
            troops.removeAllElements();
        }
    }

    public final boolean tryConfirm() {
        return send(CONFIRM, id, 1, null);
    }

    public final boolean tryCancel() {
        return send(CONFIRM, id, 0, null);
    }

    /** Asks the server for the army as it is now. */
    public final void requestUpdate() {
        Army fresh = load(id);
        if (fresh != null) {
            // an army asked for by -1 (the player's own) becomes the one the server names
            id = fresh.id;
            name = fresh.name;
            cityId = fresh.cityId;
            commander = fresh.commander;
            points = fresh.points;
            stance = fresh.stance;
            mode = fresh.mode;
            locked = fresh.locked;
            heroes = fresh.heroes;
            troops = fresh.troops;
            buildings = fresh.buildings;
            units = fresh.units;
        }
    }

    public final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public final void setFlags(boolean on, int flag) {
        flags = on ? flags | flag : flags & ~flag;
    }

    // --- troops

    public static void clearArmyFlags(Army army) {
        if (army != null) {
            army.flags = 0;
            for (int i = 0; i < army.troops.size(); i++) {
                ((Army) army.troops.elementAt(i)).flags = 0;
            }
        }
    }

    /** Picks another army to hand troops to. */
    public static void openTransfer(Army army, Dialog dialog) {
        Dialog.showArmy(dialog, army, true);
    }

    /** Picks another army to merge with. */
    public static void openMerge(Army army, Dialog dialog) {
        Dialog.showArmy(dialog, army, true);
    }

    /** Puts a troop into (or out of) the fight. */
    public static boolean setArmyState(Army army, Army troop, boolean on, Dialog dialog) {
        if (troop == null || !send(TROOP_STATE, troop.id, on ? 1 : 0, null)) {
            return false;
        }
        troop.mode = on ? 1 : 0;
        Dialog.refreshArmy(dialog, army, true);
        return true;
    }

    /** The state the war dialog chose for the player's troop. */
    public static boolean setArmyState(int state) {
        return send(TROOP_STATE, -1, state, null);
    }

    public static boolean setArmyStage(int stage) {
        return send(STAGE, -1, stage, null);
    }

    /** Cancels the troop of a commander. */
    public static boolean cancelArmy(int commanderId) {
        return send(CANCEL, commanderId, 0, null);
    }

    public static boolean linkArmy(Army target, Army army) {
        if (target == null || army == null || !send(LINK, army.id, target.id, null)) {
            return false;
        }
        army.subArmy = target.id;
        return true;
    }

    public static boolean moveArmy(Army army, Army troop, Dialog dialog) {
        if (army == null || troop == null || !send(MOVE, troop.id, army.id, null)) {
            return false;
        }
        Dialog.refreshArmy(dialog, army, true);
        return true;
    }

    public static boolean mergeArmy(Army army, Army troop, Dialog dialog) {
        if (army == null || troop == null || !send(MERGE, troop.id, army.id, null)) {
            return false;
        }
        army.troops.removeElement(troop);
        Dialog.refreshArmy(dialog, army, true);
        return true;
    }

    public static boolean recallArmy(Army troop) {
        return troop != null && send(RECALL, troop.id, 0, null);
    }

    public static boolean resetAllArmies() {
        return send(RESET, -1, 0, null);
    }

    public static boolean setArmyMode(Army army, boolean attack, Dialog dialog) {
        if (!setMode(army, (byte) (attack ? 1 : 2))) {
            return false;
        }
        Dialog.refreshArmy(dialog, army, true);
        return true;
    }

    public static boolean setUnitState(Army army, ArmyView unit, boolean on, Dialog dialog) {
        if (army == null || unit == null || !send(UNIT_STATE, unit.getId(), on ? 1 : 0, null)) {
            return false;
        }
        Dialog.refreshArmy(dialog, army, true);
        return true;
    }

    /** Raises a war building (technology) of the army. */
    public static boolean applyTechnology(Army army, Technology tech, Dialog dialog) {
        if (army == null || tech == null || !send(TECHNOLOGY, army.id, tech.type, null)) {
            return false;
        }
        tech.level++;
        if (army.hasSlot(tech.type)) {
            // the army's building is the technology raised
            army.buildings[tech.type] = (byte) tech.level;
        }
        Dialog.refreshArmy(dialog, army, true);
        return true;
    }

    public static void showUnitDetail(ArmyView unit, Dialog dialog) {
        if (unit instanceof PlayerInfo) {
            PlayerInfo.showMenu(dialog, unit, 6);
        }
    }

    /** The view of a troop's menu choice. */
    public static void applyToView(Dialog dialog, ArmyView view, int choice) {
        if (view != null && send(VIEW, view.getId(), choice, null)) {
            Dialog.refreshArmy(dialog, null, true);
        }
    }

    // --- the treasury

    /** Takes an item from the treasury into the player's bag. */
    public static boolean transferItem(Army army, Comment player, Equipment item) {
        if (army == null || player == null || player.skills == null || item == null) {
            return false;
        }
        if (!send(ITEM, army.id, -item.id, null)) {
            return false;
        }
        return player.skills.add(item.copy()) >= 0;
    }

    /** Gives one of a bag item to the treasury. */
    public static boolean depositItem(Army army, Equipment item) {
        return deposit(army, item, 1);
    }

    /** Gives the whole stack to the treasury. */
    public static boolean depositAll(Army army, Equipment item) {
        return deposit(army, item, item != null ? item.count : 0);
    }

    private static boolean deposit(Army army, Equipment item, int count) {
        Comment player = GameState.currentPlayer;
        if (army == null || item == null || player == null || player.skills == null || count <= 0) {
            return false;
        }
        if (!send(ITEM, army.id, item.id, String.valueOf(count))) {
            return false;
        }
        player.skills.consume(item.id, count);
        return true;
    }
}
