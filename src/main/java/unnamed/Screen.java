package unnamed;

import java.util.Vector;

/**
 * The HUD of the world scene: its dialog (the bar with the task list 11207, the bag 11208 and
 * the attributes 944) and the things shown on the map over the scene.
 */
public final class Screen {

    public static Dialog activeDialog;

    /** What the map shows over the figures (bubbles, marks); emptied with the map. */
    public static Vector items = new Vector();

    private Screen() {
    }
}
