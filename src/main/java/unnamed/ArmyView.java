package unnamed;

import java.util.Vector;

/**
 * A unit of the world: a player, an NPC or monster, a pet, a hireling, or a map object. It holds
 * what every unit shows and does: its identity, its place on the map (in pixels; tiles are 24 by
 * 24) and its figure, the flag and state words the server sends, its team, the pet and the
 * hirelings attached to it. The static helpers check and set the current player's money.
 *
 * Kinds: 2 monster, 3 person, 4 pet, 5 hireling.
 */
public class ArmyView {

    /** The unit whose details are on show; dropped with the session. */
    public static ArmyView activeView;

    public int id;
    public String name = "";
    /** 2 monster, 3 person, 4 pet, 5 hireling; getType answers it. */
    private byte unitKind;
    /** A player's state as the map tells it (PlayerInfo.readActor): 51 and 52 are fighters whose battle can be watched. */
    public byte type;
    public String tag;
    public byte mode;
    /** Country of the unit, 0 for none. */
    public int region;
    public short level;
    public int rank;
    public String desc;
    public String stallName;

    /** Position in pixels: the top-left corner of the tile the unit stands on, or between two tiles. */
    public int posX;
    public int posY;
    public int maxHp;

    public Cell cell;
    public Cell avatar;

    /** Flags sent by the server (bit 0 online, 64 no menu, 32768 has photos, ...). */
    public int flags;
    /** Activity state bits (4 role marked for deletion, 8 discards wait for the server, ...). */
    public int state;
    /** What another player is doing, as the server tells: 1 selling at a stall, 2 in a battle. */
    public byte stateCode;
    /** The player's option bits (bits 18 to 30 are kept with the saved settings). */
    public int options;

    /** Id of the team's leader, 0 when not in a team. */
    public int teamId;
    /** The other members of the team (ArmyView). */
    public Vector team;

    /** Id of the unit this one rides or is shown as, 0 for none. */
    public int ownerId;

    /** The pet (or for a hireling, its own follower) attached to this unit. */
    public ArmyView pet;
    /** The hirelings that travel with this unit; null entries are free places. */
    public ArmyView[] members;

    /** Parts of the label text: bit 0 the name, bit 1 the title. */
    private int sections = 1;
    private String cachedText;
    private boolean visible = true;
    private boolean locked;

    /** The tile being walked to, -1 when standing. */
    private int targetX = -1;
    private int targetY = -1;

    public ArmyView(byte kind) {
        unitKind = kind;
    }

    public ArmyView(int id, String name) {
        this((byte) 3);
        this.id = id;
        this.name = name;
    }

    public final int getId() {
        return id;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
        cachedText = null;
    }

    public final byte getKind() {
        return unitKind;
    }

    public final void setKind(byte kind) {
        unitKind = kind;
    }

    /**
     * The kind (3 person, 5 hireling, ...): menus decide by it what a unit offers.
     */
    public final int getType() {
        return unitKind;
    }

    public final void setType(byte type) {
        this.type = type;
    }

    public final short getLevel() {
        return level;
    }

    public final void setLevel(int level) {
        this.level = (short) level;
        cachedText = null;
    }

    /** The signature shown under a name in the friend list of the photo album. */
    public final void setSignature(String signature) {
        desc = signature;
    }

    /** The unit this one is linked to (its mount or disguise), 0 for none. */
    public final int getOwnerId() {
        return ownerId;
    }

    public final int getOptions() {
        return options;
    }

    public final void setOptions(int options) {
        this.options = options;
    }

    public final boolean hasOption(int bit) {
        return (options & bit) != 0;
    }

    public final void setOption(int bit) {
        options |= bit;
    }

    public final void clearOption(int bit) {
        options &= ~bit;
    }

    /**
     * Adds the option bits the player chose to a packed mode word.
     */
    public static int mergeFlags(int mode) {
        return mode | SaveManager.collectFlagBits();
    }

    public final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public final void setFlag(boolean on, int flag) {
        if (on) {
            flags |= flag;
        } else {
            flags &= ~flag;
        }
    }

    public final boolean hasState(int bit) {
        return (state & bit) != 0;
    }

    public final void setState(int bit) {
        state |= bit;
    }

    public final void clearState(int bit) {
        state &= ~bit;
    }

    /** Busy: selling at a stall; the unit does not walk or trade. */
    public final boolean isBusy() {
        return hasState(1);
    }

    public final void setBusy(boolean busy) {
        if (busy) {
            state |= 1;
        } else {
            state &= ~1;
            stallName = null;
        }
    }

    public final boolean isStalling() {
        return isBusy() && stallName != null || stateCode == 1;
    }

    public final boolean isBattling() {
        return hasState(2) || stateCode == 2;
    }

    public final boolean hasTeam() {
        return teamId != 0;
    }

    public final boolean isLeader() {
        return teamId != 0 && teamId == id;
    }

    public final boolean isFollower() {
        return teamId != 0 && teamId != id;
    }

    public final int getTeamId() {
        return teamId;
    }

    public final Vector getTeam() {
        return team;
    }

    public final boolean isTeamMember(int memberId) {
        if (team == null) {
            return false;
        }
        for (int i = 0; i < team.size(); i++) {
            ArmyView member = (ArmyView) team.elementAt(i);
            if (member != null && member.id == memberId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes a member out of the team. The last member leaving, or this unit itself, ends the
     * team.
     */
    public final void removeMember(int memberId) {
        if (memberId == id) {
            teamId = 0;
            team = null;
            updateTeamMark();
            return;
        }
        if (team == null) {
            return;
        }
        for (int i = team.size() - 1; i >= 0; i--) {
            ArmyView member = (ArmyView) team.elementAt(i);
            if (member != null && member.id == memberId) {
                team.removeElementAt(i);
                member.teamId = 0;
                member.updateTeamMark();
            }
        }
        if (team.isEmpty()) {
            team = null;
            teamId = 0;
        }
        updateTeamMark();
    }

    /**
     * Shows whether the unit leads a team: the figure's mark over its head is on for a leader.
     */
    public final void updateTeamMark() {
        if (cell != null && cell.overlay != null) {
            cell.overlay.setVisible(isLeader());
        }
        cachedText = null;
    }

    /**
     * Two players are enemies when both belong to a country and the countries differ.
     */
    public static boolean isHostile(ArmyView a, ArmyView b) {
        if (a == null || b == null) {
            return false;
        }
        return a.region > 0 && b.region > 0 && a.region != b.region;
    }

    // --- position and look

    public final int getPixelX() {
        return posX;
    }

    public final int getPixelY() {
        return posY;
    }

    public final int getTileX() {
        return (posX + 12) / 24;
    }

    public final int getTileY() {
        return (posY + 12) / 24;
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
        targetX = -1;
        targetY = -1;
    }

    public final void setTilePosition(int tileX, int tileY) {
        setPosition(tileX * 24, tileY * 24);
    }

    /**
     * Walks to a tile. A neighbouring tile is stepped to; a farther one is walked to along the
     * map's path for the player, or, with no path, the unit goes there straight.
     */
    public final void moveTo(int tileX, int tileY) {
        if (locked) {
            return;
        }
        int dx = tileX - getTileX();
        int dy = tileY - getTileY();
        if (dx == 0 && dy == 0) {
            return;
        }
        if (Math.abs(dx) + Math.abs(dy) > 1 && this == GameState.currentPlayer && GameState.navGrid != null
                && GameState.navGrid.walkTo(this, getTileX(), getTileY(), tileX, tileY, 0)) {
            return;
        }
        targetX = tileX;
        targetY = tileY;
        if (cell != null) {
            if (dx != 0) {
                cell.leftFacing = dx < 0;
            }
            cell.setFocused(true);
        }
    }

    public final boolean isMoving() {
        return targetX >= 0;
    }

    public final void stopAction() {
        if (GameState.navGrid != null && this == GameState.currentPlayer) {
            GameState.navGrid.cachedPath = null;
        }
        if (targetX >= 0) {
            setTilePosition(getTileX(), getTileY());
            if (cell != null) {
                cell.setFocused(false);
            }
        }
    }

    /**
     * One frame: the unit moves 4 pixels toward the tile it walks to, and its figure animates.
     */
    public void update() {
        if (targetX >= 0) {
            int tx = targetX * 24;
            int ty = targetY * 24;
            posX += step(tx - posX);
            posY += step(ty - posY);
            if (posX == tx && posY == ty) {
                targetX = -1;
                targetY = -1;
                if (cell != null) {
                    cell.setFocused(false);
                }
            }
        }
        if (cell != null) {
            cell.update();
        }
    }

    private static int step(int d) {
        if (d > 4) {
            return 4;
        }
        if (d < -4) {
            return -4;
        }
        return d;
    }

    public final Cell getCell() {
        return cell;
    }

    public final void setCell(Cell cell) {
        this.cell = cell;
    }

    /**
     * A new figure for this unit, of the model its type names; full gives it the title mark and
     * shadow.
     */
    public Cell getCell(boolean full) {
        return Cell.create(getModelId(), full);
    }

    /** The model id of the unit's figure. */
    public int getModelId() {
        return type;
    }

    /** Rebuilds the figure after the look changed, keeping its place. */
    public final void refreshLook() {
        Cell old = cell;
        Cell fresh = getCell(true);
        if (fresh == null) {
            return;
        }
        if (old != null) {
            fresh.setPosition(old.x, old.y);
            fresh.leftFacing = old.leftFacing;
        }
        fresh.setVisible(visible);
        cell = fresh;
        updateTeamMark();
    }

    /** The label and the look are built again, after the options or the unit's data changed. */
    public void refresh() {
        cachedText = null;
        if (cell != null) {
            refreshLook();
        }
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
        if (cell != null) {
            cell.setVisible(visible);
        }
    }

    public final void setLocked(boolean locked) {
        this.locked = locked;
        if (locked) {
            targetX = -1;
            targetY = -1;
        }
    }

    public final boolean isLocked() {
        return locked;
    }

    /** Shows another part of the label: 0 the name, 1 the title. */
    public final void addSection(byte section) {
        sections |= 1 << section;
        cachedText = null;
    }

    /** Drops the figure and the walk, as when the screen that showed the unit closes. */
    public void clear() {
        cell = null;
        avatar = null;
        targetX = -1;
        targetY = -1;
        cachedText = null;
    }

    /**
     * The unit's label: its name (the level added when detailed), then its title when that
     * section is shown.
     */
    public final String buildText(boolean detailed) {
        StringBuffer sb = new StringBuffer();
        if ((sections & 1) != 0 && name != null) {
            sb.append(name);
            if (detailed) {
                sb.append('(').append(getLevel()).append("\u7ea7)");
            }
        }
        if ((sections & 2) != 0 && !Util.isEmpty(tag)) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(tag);
        }
        return sb.toString();
    }

    public final String getCachedText() {
        return cachedText;
    }

    public final void setCachedText(String text) {
        cachedText = text;
    }

    // --- pet and hirelings

    public final void attach(ArmyView pet) {
        this.pet = pet;
    }

    public final ArmyView getPet() {
        return pet;
    }

    /** The hireling of this type travelling with the unit, or null. */
    public final ArmyView find(short typeId) {
        if (members == null) {
            return null;
        }
        for (int i = 0; i < members.length; i++) {
            if (members[i] instanceof Hireling && ((Hireling) members[i]).typeId == typeId) {
                return members[i];
            }
        }
        return null;
    }

    /**
     * Adds a hireling; one of the same type already there is replaced.
     */
    public final void addHireling(Hireling hireling) {
        if (hireling == null) {
            return;
        }
        ArmyView old = find(hireling.typeId);
        if (old != null) {
            remove(old);
        }
        if (members == null) {
            members = new ArmyView[] { hireling };
            return;
        }
        for (int i = 0; i < members.length; i++) {
            if (members[i] == null) {
                members[i] = hireling;
                return;
            }
        }
        ArmyView[] grown = new ArmyView[members.length + 1];
        System.arraycopy(members, 0, grown, 0, members.length);
        grown[members.length] = hireling;
        members = grown;
    }

    public final void removeHireling(Hireling hireling) {
        if (hireling == null) {
            return;
        }
        ArmyView held = find(hireling.typeId);
        remove(held != null ? held : hireling);
    }

    public final void remove(ArmyView member) {
        if (members == null || member == null) {
            return;
        }
        for (int i = 0; i < members.length; i++) {
            if (members[i] == member) {
                members[i] = null;
            }
        }
    }

    // --- the player's money

    private static int balance(Comment player, int currency) {
        return player == null ? 0 : player.getStat(currency);
    }

    /**
     * Whether the current player holds gold, gold leaf and copper enough for a cost. A shortfall
     * is shown to the user. With pay the cost is taken at once.
     */
    public static boolean hasCurrency(int gold, int leaf, int copper, boolean pay) {
        Comment player = GameState.currentPlayer;
        if (player == null) {
            return false;
        }
        String missing = null;
        if (gold > 0 && balance(player, 11) < gold) {
            missing = currencyLabel(11);
        } else if (leaf > 0 && balance(player, 12) < leaf) {
            missing = currencyLabel(12);
        } else if (copper > 0 && balance(player, 13) < copper) {
            missing = currencyLabel(13);
        }
        if (missing != null) {
            Dialog.showMessage(missing + "\u4e0d\u8db3\uff01");
            return false;
        }
        if (pay) {
            player.addCurrency(11, -gold);
            player.addCurrency(12, -leaf);
            player.addCurrency(13, -copper);
        }
        return true;
    }

    /**
     * Sets the current player's gold, gold leaf and copper to the balances a reply carries. The
     * change of each is added to text (for example "黄金-15"), when text is given.
     */
    public static void appendCurrency(int gold, int leaf, int copper, StringBuffer text) {
        Comment player = GameState.currentPlayer;
        if (player == null) {
            return;
        }
        int[] values = { gold, leaf, copper };
        for (int i = 0; i < 3; i++) {
            int id = 11 + i;
            int diff = values[i] - player.getStat(id);
            player.setStat(id, values[i]);
            if (text != null && diff != 0) {
                if (text.length() > 0) {
                    text.append(' ');
                }
                text.append(currencyLabel(id)).append(diff > 0 ? "+" : "").append(diff);
            }
        }
        Dialog.refreshStatus();
    }

    /** The name of currency 11, 12 or 13; empty for other ids. */
    public static String currencyLabel(int currency) {
        switch (currency) {
            case 11:
                return "\u9ec4\u91d1";
            case 12:
                return "\u91d1\u53f6";
            case 13:
                return "\u94dc\u5e01";
            default:
                return "";
        }
    }
}
