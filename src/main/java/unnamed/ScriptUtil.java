package unnamed;

/**
 * A battle script: what the player's unit does by itself, round by round. Each of its slots
 * holds the skill (an Affix id, 0 a plain attack) for a round; the skill picked in the list goes
 * to a slot by the slot's code; the target mask says whom it aims at. The active script is the
 * one battles follow.
 */
public final class ScriptUtil {

    public static final int SLOTS = 5;
    /** Codes of the script dialog: 9101 clears the slot picked, 9102 fills every slot; 9202 to 9206 pick a slot. */
    public static final int CLEAR_SLOT = 9101;
    public static final int FILL_ALL = 9102;
    public static final int FIRST_SLOT = 9202;

    public static ScriptUtil active;

    public int[] slots = new int[SLOTS];
    public int target;
    public int selected;
    public int slot;

    /** This script is the one battles follow from now on. */
    public static void activate(ScriptUtil script) {
        if (script != null) {
            active = script;
        }
    }

    /** A slot code puts the script's picked skill into that slot. */
    public static void dispatch(int code, ScriptUtil script, Dialog dialog) {
        if (script == null) {
            return;
        }
        int index = code - FIRST_SLOT;
        if (index >= 0 && index < SLOTS) {
            script.slot = index;
            script.slots[index] = script.selected;
            Dialog.updateScript(script, dialog);
        }
    }

    public final void setTarget(int mask) {
        target = mask;
    }

    public final void setSelected(Integer skill) {
        selected = skill != null ? skill.intValue() : 0;
    }

    /** The dialog's clear or fill command on the script. */
    public final void handle(Dialog dialog) {
        Widget widget = dialog != null ? dialog.getFocusedWidget() : null;
        int code = widget != null ? widget.getCode() : CLEAR_SLOT;
        if (code == FILL_ALL) {
            for (int i = 0; i < SLOTS; i++) {
                slots[i] = selected;
            }
        } else {
            slots[slot] = 0;
        }
        Dialog.updateScript(this, dialog);
    }
}
