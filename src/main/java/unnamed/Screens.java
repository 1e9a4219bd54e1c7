package unnamed;

/**
 * Resets the screens: every dialog closes and the HUD is built again on the next frame.
 */
public final class Screens {

    private Screens() {
    }

    public static void reset() {
        Dialog.closeAll();
        Screen.items.removeAllElements();
        Screen.activeDialog = null;
    }
}
