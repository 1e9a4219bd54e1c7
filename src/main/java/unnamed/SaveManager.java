package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Persists login details, flags and options between runs of the MIDlet in the {@code sjol} record store.
 */
public final class SaveManager {
    /** Bit flags persisted with the rest of the preferences. */
    private static int flags;

    /** Free text persisted with the rest of the preferences. */
    public static String savedText = "";

    /** Option bitmask, copied from the current player by {@link #syncMask()}. */
    private static int mask;

    /**
     * Sets a flag bit. The {@code enabled} parameter is ignored; the bit is always set.
     */
    public static void setFlags(boolean enabled, int flagId) {
        flags = Util.setBit(true, flagId, flags);
    }

    /** Returns whether a UI flag is set. */
    public static boolean hasFlag(int flagId) {
        return Util.hasBit(flagId, flags);
    }

    /** Exposes the raw option mask (read-only). */
    public static int getMask() {
        return mask;
    }

    /** Updates the option mask without persisting it. */
    public static void setMask(int value) {
        mask = value;
    }

    /** Checks whether the supplied option bit is enabled. */
    public static boolean hasOption(int bit) {
        return Util.hasBit(bit, mask);
    }

    /** Copies the option mask from the current player and saves the preferences. */
    public static void syncMask() {
        ArmyView player;
        // Without a current player neither the mask nor the stored record changes.
        if ((player = GameState.currentPlayer) == null) {
            return;
        }
        mask = player.getOptions();
        save();
    }

    /** Collects option bits {@code 1 << 18} through {@code 1 << 30}. */
    public static int collectFlagBits() {
        int result = 0;
        // Only bits 18 to 30 are collected, so bit 31, the sign bit, never appears in the result.
        // A mask of 0x00040001 yields 0x00040000.
        for (int bit = 18; bit <= 30; bit++) {
            int bitValue;
            boolean set;
            if (set = Util.hasBit(bitValue = 1 << bit, mask)) {
                result |= bitValue;
            }
        }
        return result;
    }

    /**
     * Loads preferences from the RMS store and populates related fields. If no record exists, the
     * defaults defined by static members remain untouched.
     */
    public static void load() {
        ByteArrayInputStream byteStream = null;
        DataInputStream dataStream = null;
        try {
            byte[] data;
            // Fields are read in exactly the order save() writes them. A change to one method must
            // be mirrored in the other, or every later field is misread.
            if ((data = readRecord("sjol", 0)) != null) {
                // A truncated or corrupt record stops reading at the failing field. Fields already
                // read keep their new values and the rest keep their defaults.
                byteStream = new ByteArrayInputStream(data);
                GameState.accountName = (dataStream = new DataInputStream(byteStream)).readUTF();
                GameState.soundEnabled = dataStream.readBoolean();
                GameState.accountPassword = dataStream.readUTF();
                // The stored credentials also become the login credentials for this run.
                GameState.loginAccount = GameState.accountName;
                GameState.loginPassword = GameState.accountPassword;
                Flags.readFlags(dataStream);
                Settings.enabled = dataStream.readBoolean();
                GameState.tempCounter = dataStream.readInt();
                mask = dataStream.readInt();
                flags = dataStream.readInt();
                savedText = dataStream.readUTF();
            }
        } catch (Exception ignored) {
            // Ignore corrupt data and fall back to defaults.
        }
        Util.close(dataStream);
        Util.close(byteStream);
    }

    /**
     * Serialises the current preference state into the "sjol" RMS entry, in the same order
     * {@link #load()} reads it.
     */
    public static void save() {
        ByteArrayOutputStream byteStream = null;
        DataOutputStream dataStream = null;
        try {
            // Names are trimmed before storing. A null accountName or accountPassword throws, and
            // the whole save is skipped.
            byteStream = new ByteArrayOutputStream();
            (dataStream = new DataOutputStream(byteStream)).writeUTF(GameState.accountName.trim());
            dataStream.writeBoolean(GameState.soundEnabled);
            // The password is stored only while soundEnabled is true. Otherwise an empty string
            // holds its place, so the field order stays fixed for load().
            if (GameState.soundEnabled) {
                dataStream.writeUTF(GameState.accountPassword.trim());
            } else {
                dataStream.writeUTF("");
            }
            Flags.writeFlags(dataStream);
            dataStream.writeBoolean(Settings.enabled);
            dataStream.writeInt(GameState.tempCounter);
            dataStream.writeInt(mask);
            dataStream.writeInt(flags);
            dataStream.writeUTF(savedText);
            writeRecord("sjol", 0, byteStream.toByteArray());
        } catch (Exception ignored) {
            // Saving failures are ignored.
        }
        Util.close(dataStream);
        Util.close(byteStream);
    }

    private static byte[] readRecord(String storeName, int index) {
        RecordStore store = null;
        try {
            int numRecords;
            // RMS record IDs start at 1, so list index 0 maps to record ID 1. The store is created
            // if missing, so an empty store gives null rather than an error.
            if ((numRecords = (store = RecordStore.openRecordStore(storeName, true)).getNumRecords()) == 0 || index >= numRecords) {
                byte[] data = null;
                return data;
            }
            byte[] record;
            byte[] data = record = store.getRecord(index + 1);
            return data;
        } catch (Exception ignored) {
            return null;
        } finally {
            closeStore(store);
        }
    }

    private static void writeRecord(String storeName, int index, byte[] bytes) {
        RecordStore store = null;
        try {
            int numRecords;
            // The store is opened without creating it. If it does not exist yet, the exception is
            // swallowed and nothing is written.
            if ((numRecords = (store = RecordStore.openRecordStore(storeName, false)).getNumRecords()) <= index) {
                // Empty records are padded in so the new one gets ID index + 1. For example, index
                // 2 on an empty store adds two blanks, then the data as ID 3.
                for (; numRecords < index; numRecords++) {
                    store.addRecord(null, 0, 0);
                }
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(index + 1, bytes, 0, bytes.length);
            }
        } catch (Exception ignored) {
            // Persisting failures are ignored.
        }
        closeStore(store);
    }

    /**
     * Closes an RMS handle, ignoring any failure.
     */
    private static final void closeStore(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ignored) {
            // Close failures are ignored.
        }
    }
}
