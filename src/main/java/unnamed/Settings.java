package unnamed;

/**
 * The one saved switch of the settings screen (kept in the "sjol" record).
 */
public final class Settings {

    public static boolean enabled = true;

    private Settings() {
    }
}
