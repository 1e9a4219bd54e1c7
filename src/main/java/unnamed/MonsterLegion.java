package unnamed;

/**
 * One monster legion of a team dungeon (MonsterGroupBattle): its id, level, how many groups are
 * left, and the place (slot) it has on the dungeon screen.
 */
public final class MonsterLegion {
    public byte id;
    public byte level;
    // groups left
    public short count;
    public byte slot;

    public final boolean isDefeated() {
        return count <= 0;
    }
}
