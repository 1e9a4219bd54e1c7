package unnamed;

import java.util.Vector;

/**
 * The quests the player took this session (PriceInfo); they become the player's entries, which
 * run when their place is reached.
 */
public final class Tasks {

    public static Vector taken = new Vector();

    private Tasks() {
    }

    /** A quest taken (or handed in, when finished) updates the list and the player's entries. */
    public static void update(Comment player, PriceInfo quest) {
        if (quest == null) {
            return;
        }
        taken.removeElement(quest);
        if (quest.state == PriceInfo.TAKEN || quest.state == PriceInfo.READY) {
            taken.addElement(quest);
        }
        if (player != null) {
            PriceInfo[] entries = new PriceInfo[taken.size()];
            taken.copyInto(entries);
            player.entries = entries;
        }
    }

    public static void clear() {
        taken.removeAllElements();
    }
}
