package unnamed;

/**
 * The marks the HUD shows for the session, kept in the player's state from bit 8 on: mark 1 new
 * mail.
 */
public final class SessionState {

    public static final int NEW_MAIL = 1;

    private SessionState() {
    }

    public static void set(Comment player, int mark) {
        if (player != null) {
            player.state |= mark << 8;
            Dialog.refreshStatus();
        }
    }

    public static void reset(Comment player, int mark) {
        if (player != null) {
            player.clearState(mark << 8);
            Dialog.refreshStatus();
        }
    }
}
