package unnamed;

import java.util.Vector;

/**
 * Two kinds of record. A timed scene command (GameState.addTimedEffect): kind and result are
 * the scene id, and it is done after a given number of updates, so a scene switch happens on a
 * later frame than the code that asked for it. A battle step (BattleState.events): what one
 * unit did in a turn, played by Effect.
 */
public final class ActionRecord {
    // battle steps: a unit acts on targets, a unit changes its own state, an effect over many
    public static final byte ACT = 31;
    public static final byte STATE = 32;
    public static final byte SPREAD = 33;

    // target flags
    public static final byte KILLED = 1;
    public static final byte MISSED = 2;
    public static final byte CRITICAL = 4;

    // commands of STATE steps
    public static final byte DEFEND = 4;
    public static final byte FLEE = 5;

    public int kind;
    public int result;
    private int ticks;

    public byte type;
    public byte unitIndex;
    // the command: 1 attack, 2 skill, 3 item, 4 defend, 5 flee
    public byte command;
    public short arg;
    public byte[] targets;
    // hit point change of each target (negative for damage)
    public int[] values;
    public byte[] targetFlags;

    /**
     * A timed scene command for id, or null for an id that names none (0 or less).
     */
    public static ActionRecord create(int id) {
        if (id <= 0) {
            return null;
        }
        ActionRecord record = new ActionRecord();
        record.kind = id;
        record.result = id;
        return record;
    }

    /**
     * A battle step of unit on targets; values and flags are filled as the turn is worked out.
     */
    public static ActionRecord step(byte type, byte unit, byte command, short arg, byte[] targets) {
        ActionRecord record = new ActionRecord();
        record.type = type;
        record.unitIndex = unit;
        record.command = command;
        record.arg = arg;
        record.targets = targets;
        record.values = new int[targets.length];
        record.targetFlags = new byte[targets.length];
        return record;
    }

    public final void update() {
        ticks++;
    }

    public final boolean isDone(int updates) {
        return ticks >= updates;
    }

    public static void removeKind(Vector records, int kind) {
        if (records == null) {
            return;
        }
        for (int i = records.size() - 1; i >= 0; i--) {
            ActionRecord record = (ActionRecord) records.elementAt(i);
            if (record != null && record.kind == kind) {
                records.removeElementAt(i);
            }
        }
    }

    /**
     * Step layout on the wire (server battles, BattleState.readTurn): byte type, byte unit, byte
     * command, short arg, byte n x {byte target, int value, byte flags}.
     */
    public static ActionRecord read(ByteReader reader) {
        byte type = reader.readByte();
        byte unit = reader.readByte();
        byte command = reader.readByte();
        short arg = reader.readShort();
        int n = reader.readByte();
        ActionRecord record = step(type, unit, command, arg, new byte[n < 0 ? 0 : n]);
        for (int i = 0; i < record.targets.length; i++) {
            record.targets[i] = reader.readByte();
            record.values[i] = reader.readInt();
            record.targetFlags[i] = reader.readByte();
        }
        return record;
    }
}
