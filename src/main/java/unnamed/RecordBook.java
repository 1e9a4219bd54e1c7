package unnamed;

import java.util.Vector;

/**
 * The entries picked from a list while no single record is being edited: at most ten, each id
 * once.
 */
public final class RecordBook {

    public static final int SIZE = 10;

    public static Vector entries = new Vector();

    private RecordBook() {
    }

    /**
     * Adds an entry from a list choice {Integer id, String label (optional)}. False when the id is
     * -1, already in the book, or the book is full.
     */
    public static boolean add(Object[] args) {
        if (args == null || args.length == 0 || !(args[0] instanceof Integer)) {
            return false;
        }
        short id = (short) ((Integer) args[0]).intValue();
        if (id == -1 || entries.size() >= SIZE) {
            return false;
        }
        for (int i = 0; i < entries.size(); i++) {
            if (((RecordEntry) entries.elementAt(i)).id == id) {
                return false;
            }
        }
        RecordEntry entry = new RecordEntry();
        entry.id = id;
        if (args.length > 1 && args[1] instanceof String) {
            entry.label = (String) args[1];
        }
        entries.addElement(entry);
        return true;
    }
}
