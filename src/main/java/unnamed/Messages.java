package unnamed;

import java.util.Vector;

/**
 * The client's log of what went wrong (the last 50 lines, also printed) and the caches of bag
 * and trade lists, dropped with the session.
 */
public final class Messages {

    public static final int LOG_SIZE = 50;

    public static Vector lines = new Vector();
    public static Vector bagCache = new Vector();
    public static Vector tradeCache = new Vector();

    private Messages() {
    }

    public static void log(String text) {
        while (lines.size() >= LOG_SIZE) {
            lines.removeElementAt(0);
        }
        lines.addElement(text);
        System.out.println(text);
    }
}
