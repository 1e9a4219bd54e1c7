package unnamed;

/**
 * Readers of the packets the server pushes for the people and things of the world: chat lines,
 * the map's objects, notices, unit templates, and units coming onto or leaving the map.
 * register() hands them to Network once, at start.
 */
public final class ModelPackets implements Runnable {
    private final int opcode;

    private ModelPackets(int opcode) {
        this.opcode = opcode;
    }

    public static void register() {
        int[] opcodes = { Network.OP_PUSH_CHAT, Network.OP_PUSH_OBJECTS, Network.OP_PUSH_NOTICE, Network.OP_PUSH_UNIT,
                Network.OP_PUSH_ACTOR, Network.OP_PUSH_ACTOR_GONE };
        for (int i = 0; i < opcodes.length; i++) {
            Network.setReader(opcodes[i], new ModelPackets(opcodes[i]));
        }
    }

    public final void run() {
        ByteReader reader = Network.receive();
        if (reader == null) {
            return;
        }
        switch (opcode) {
            case Network.OP_PUSH_CHAT:
                ChatMessage.read(reader);
                break;
            case Network.OP_PUSH_OBJECTS:
                Item.readAll(reader);
                break;
            case Network.OP_PUSH_NOTICE: {
                int id = reader.readInt();
                int sender = reader.readInt();
                byte type = reader.readByte();
                long expire = System.currentTimeMillis() + reader.readLong();
                GameState.addNotice(Notice.create(id, sender, type, expire, reader.readString(), reader.readString(),
                        reader.readString(), reader.readString()));
                break;
            }
            case Network.OP_PUSH_UNIT: {
                Item2 unit = Item2.readInto(new Item2(), reader);
                if (unit != null) {
                    GameState.cacheUnitRecord(unit);
                }
                break;
            }
            case Network.OP_PUSH_ACTOR: {
                Comment unit = PlayerInfo.readActor(reader);
                if (unit != null) {
                    unit.setTilePosition(reader.readByte(), reader.readByte());
                    GameState.addNpc(unit);
                }
                break;
            }
            case Network.OP_PUSH_ACTOR_GONE:
                GameState.removeNpc(reader.readInt());
                break;
        }
    }
}
