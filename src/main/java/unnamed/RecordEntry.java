package unnamed;

/**
 * One line of a record book: an entry picked from a list (its id and label) and the two
 * choices made for it.
 */
public final class RecordEntry {

    public short id = -1;
    public String label = "";
    public byte firstChoice;
    public byte secondChoice;
}
