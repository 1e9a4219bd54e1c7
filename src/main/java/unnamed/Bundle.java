package unnamed;

import java.util.Vector;

/**
 * The skills a hireling fights with: the skills (Affix) and, after them on the wire, byte the
 * skill it uses by itself (an index, -1 none) and byte how it picks targets (0 the nearest, 1
 * the weakest).
 */
public final class Bundle {

    public Vector affixes;
    public byte autoSkill = -1;
    public byte targetMode;

    public static Bundle read(ByteReader reader, Vector affixes) {
        Bundle bundle = new Bundle();
        bundle.affixes = affixes != null ? affixes : new Vector();
        bundle.autoSkill = reader.readByte();
        bundle.targetMode = reader.readByte();
        return bundle;
    }
}
