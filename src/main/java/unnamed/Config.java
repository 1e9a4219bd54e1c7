package unnamed;

/**
 * Fixed settings of the client: the announcement page, and the role slot a new role is made
 * in.
 */
public final class Config {

    /** The announcement page opened from the title screen. */
    public static String homeUrl = "http://127.0.0.1:28080/notice";

    /** The role slot the role being created goes to. */
    public static int roleIndex;

    private Config() {
    }
}
