package unnamed;

import java.util.Vector;

/**
 * The quests the player took this session (PriceInfo); they become the player's entries, which
 * run when their place is reached. A quest is one by its id: the list's and its NPCs' are one
 * object.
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
        taken.removeElement(find(quest.id));
        if (quest.state == PriceInfo.TAKEN || quest.state == PriceInfo.READY) {
            taken.addElement(quest);
        }
        if (player != null) {
            PriceInfo[] entries = new PriceInfo[taken.size()];
            taken.copyInto(entries);
            player.entries = entries;
        }
    }

    /**
     * A quest read with an NPC of the map: the one listed by its id stands for it and takes the
     * role's state it comes with; one taken or ready and not listed (a new login) is listed, and
     * when it comes ready it is not run on the spot (triggerPendingEntry), as in Item.runEntry.
     */
    public static PriceInfo read(PriceInfo quest) {
        PriceInfo listed = quest == null ? null : find(quest.id);
        if (listed != null) {
            listed.state = quest.state;
            quest = listed;
        } else if (quest != null && quest.isReady()) {
            quest.flags |= 0x100000;
        }
        update(GameState.currentPlayer, quest);
        return quest;
    }

    private static PriceInfo find(short id) {
        for (int i = 0; i < taken.size(); i++) {
            if (((PriceInfo) taken.elementAt(i)).id == id) {
                return (PriceInfo) taken.elementAt(i);
            }
        }
        return null;
    }

    public static void clear() {
        taken.removeAllElements();
    }
}
