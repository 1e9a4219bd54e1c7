package unnamed;

/**
 * Experience thresholds of the player ranks (the 4-bit C field of a player's flags). Each level
 * group (a role's line) has its own table; the rank is the highest whose threshold the
 * experience reaches, 0 to 15.
 */
public final class LevelTable {

    private static final int[][] THRESHOLDS = {
        { 0, 100, 300, 600, 1000, 1500, 2100, 2800, 3600, 4500, 5500, 6600, 7800, 9100, 10500, 12000 },
        { 0, 200, 600, 1200, 2000, 3000, 4200, 5600, 7200, 9000, 11000, 13200, 15600, 18200, 21000, 24000 },
    };

    private LevelTable() {
    }

    public static byte levelOf(int group, int exp) {
        int[] table = THRESHOLDS[group > 0 && group < THRESHOLDS.length ? group : 0];
        byte level = 0;
        for (int i = 0; i < table.length; i++) {
            if (exp >= table[i]) {
                level = (byte) i;
            }
        }
        return level;
    }
}
