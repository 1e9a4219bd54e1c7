package unnamed;

/**
 * The stone board: five slots the player puts stones in (a stone is the id of an effect, 0 for
 * an empty slot) before the stones are played; the stone picked last goes to the slot selected.
 */
public final class StoneSlots {

    public static final int SLOTS = 5;
    /** Widget codes of the board: clear all, then one per stone. */
    public static final int CLEAR = 8902;
    public static final int FIRST_STONE = 8903;

    public int[] stones = new int[SLOTS];
    public int selectedSlot;
    public int selectedStone = -1;

    /** A board command: CLEAR empties the board, a stone code puts that stone in the selected slot. */
    public static void apply(int option, StoneSlots slots) {
        if (slots == null) {
            return;
        }
        if (option == CLEAR) {
            reset(slots);
            return;
        }
        int stone = option - FIRST_STONE + 1;
        if (stone > 0 && slots.selectedSlot >= 0 && slots.selectedSlot < SLOTS) {
            slots.stones[slots.selectedSlot] = stone;
            slots.selectedStone = stone;
            if (slots.selectedSlot < SLOTS - 1) {
                slots.selectedSlot++;
            }
        }
    }

    public static void reset(StoneSlots slots) {
        if (slots == null) {
            return;
        }
        for (int i = 0; i < SLOTS; i++) {
            slots.stones[i] = 0;
        }
        slots.selectedSlot = 0;
        slots.selectedStone = -1;
    }

    /** A press on the board: a slot (kind 1) is selected, a stone (kind 2) goes to the selected slot. */
    public static void select(int kind, StoneSlots slots, int index) {
        if (slots == null) {
            return;
        }
        if (kind == 1 && index >= 0 && index < SLOTS) {
            slots.selectedSlot = index;
        } else if (kind == 2) {
            apply(FIRST_STONE + index, slots);
        }
    }
}
