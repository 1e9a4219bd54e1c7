package unnamed;

/**
 * A stratagem the army can use in a war: the server knows it by key.
 */
public final class Strategy {

    public String key;
    private String name;
    private String description;

    public Strategy(String key, String name, String description) {
        this.key = key;
        this.name = name;
        this.description = description;
    }

    /** Reads one: String key, String name, String description. */
    public static Strategy read(ByteReader reader) {
        return new Strategy(reader.readString(), reader.readString(), reader.readString());
    }

    public final String getName() {
        return name;
    }

    public final String getDescription() {
        return description;
    }
}
