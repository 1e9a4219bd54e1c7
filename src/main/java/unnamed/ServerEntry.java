package unnamed;

public final class ServerEntry {

    public String name = "";
    public String label = "";
    public String url = "";
    private int entryCount;
    public byte kind;
    /** The lowest level that may enter the activity map. */
    public byte requiredLevel;
    private int[] codes;
    private String[] names;

    /**
     * Field order must match the stream: the byte after entryCount is the required level, the
     * next one is skipped. A negative count byte makes array creation throw.
     */
    public static ServerEntry parse(ByteReader reader) {
        ServerEntry entry = new ServerEntry();
        reader.readMarker();
        entry.name = reader.readString();
        entry.label = reader.readString();
        entry.url = reader.readString();
        entry.entryCount = reader.readInt();
        entry.requiredLevel = reader.readByte();
        reader.readByte();
        entry.kind = reader.readByte();
        byte count = reader.readByte();
        entry.codes = new int[count];
        entry.names = new String[count];
        for (int i = 0; i < count; i++) {
            int offset = i;
            entry.codes[offset] = reader.readByte();
            entry.names[i] = reader.readString();
        }
        return entry;
    }

    /**
     * True only for a positive entry count.
     */
    public final boolean hasEntries() {
        return entryCount > 0 ? true : false;
    }
}
