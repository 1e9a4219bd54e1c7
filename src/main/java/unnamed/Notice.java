package unnamed;

/**
 * A notice: a line the HUD lists (GameState.notices, newest first) until it expires, such as an
 * invitation from a player (types 1 to 3, dropped when the sender is gone) or a system hint
 * (types 100 show the tip, 101 the guest account, 102 the task list). The army's task dialog uses
 * the same record for one task: its reward amount, the units assigned and their names.
 */
public final class Notice {

    public int id;
    public int senderId;
    public byte type;
    public long expireTime;
    public String title;
    public String message;
    /** The texts of the notice's two buttons. */
    public String accept;
    public String refuse;
    /** Where its detail window opens, and the kind of that window. */
    public int x;
    public int y;
    public byte kind;

    // as an army task
    public byte amount;
    public int count;
    public String text;
    public int value;
    public int squadId;
    public Equipment item;
    private int flags;

    public static Notice create(int id, int senderId, byte type, long expireTime, String title, String message,
            String accept, String refuse) {
        Notice notice = new Notice();
        notice.id = id;
        notice.senderId = senderId;
        notice.type = type;
        notice.expireTime = expireTime;
        notice.title = title;
        notice.message = message;
        notice.accept = accept;
        notice.refuse = refuse;
        return notice;
    }

    /**
     * The notice a player posted (the newest one from that sender); a player without one gets an
     * empty notice under the player's name.
     */
    public static Notice fromId(int playerId) {
        for (int i = 0; GameState.notices != null && i < GameState.notices.size(); i++) {
            Notice notice = (Notice) GameState.notices.elementAt(i);
            if (notice != null && notice.senderId == playerId) {
                return notice;
            }
        }
        ArmyView sender = GameState.getNpcById(playerId);
        return create(playerId, playerId, (byte) 0, 0L, sender != null ? sender.getName() : "",
                "\u6682\u65e0\u516c\u544a", "", "");
    }

    public final String getMessage() {
        return message;
    }

    /** The task's reward item. */
    public final Equipment getItem() {
        return item;
    }

    public final int getSquadId() {
        return squadId;
    }

    public final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public final void setFlag(boolean on, int flag) {
        flags = on ? flags | flag : flags & ~flag;
    }
}
