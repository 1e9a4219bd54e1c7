/*
 * Hands each packet the server pushes to its handler. register() gives Network one instance per
 * opcode. When Network runs an instance, run() takes the received packet from Network.receive()
 * and passes it on by the opcode that instance was built with.
 */
package unnamed;

/**
 * Readers of the packets the server pushes for the map, battle, dungeon and war scenes and for
 * resources; register() hands them to Network once, at start.
 */
public final class ScenePackets implements Runnable {
    /**
     * Set once at registration and used to choose the branch in run(), so each instance serves one
     * packet type.
     */
    private final int opcode;

    private ScenePackets(int opcode) {
        this.opcode = opcode;
    }

    public static void register() {
        // Each of these nine opcodes has a matching case in run().
        int[] opcodes = { Network.OP_PUSH_GROUP_UPDATE, Network.OP_PUSH_GROUPS, Network.OP_PUSH_WAR, Network.OP_PUSH_WAR_SIDE,
                Network.OP_PUSH_RESOURCES, Network.OP_PUSH_RESOURCES_ZIP, Network.OP_PUSH_BATTLE, Network.OP_PUSH_BATTLE_TURN,
                Network.OP_PUSH_MONSTER_GROUP };
        for (int i = 0; i < opcodes.length; i++) {
            Network.setReader(opcodes[i], new ScenePackets(opcodes[i]));
        }
    }

    public final void run() {
        ByteReader reader = Network.receive();
        // With no packet to read, nothing is dispatched.
        if (reader == null) {
            return;
        }
        switch (opcode) {
            case Network.OP_PUSH_GROUP_UPDATE:
                MonsterGroupBattle.applyUpdate(reader);
                break;
            case Network.OP_PUSH_GROUPS:
                MonsterGroupBattle.start(reader);
                break;
            case Network.OP_PUSH_WAR:
                WarSession.handleWarPacket(reader);
                break;
            case Network.OP_PUSH_WAR_SIDE:
                WarSession.handleSideUpdate(reader);
                break;
            case Network.OP_PUSH_RESOURCES:
                ResourceCache.loadPrimary(reader);
                break;
            case Network.OP_PUSH_RESOURCES_ZIP:
                ResourceCache.loadCompressed(reader);
                break;
            case Network.OP_PUSH_BATTLE:
                // a battle the server runs is shown as scene 30, as a local one is
                Game.currentBattle = BattleState.read(reader);
                GameState.addTimedEffect(30);
                break;
            case Network.OP_PUSH_MONSTER_GROUP:
                GameState.cacheMonsterGroup(Hero.read(reader));
                break;
            case Network.OP_PUSH_BATTLE_TURN:
                // A turn is applied only to a battle that is already set and whose mode is not 0.
                // Otherwise the turn packet is read from Network and dropped.
                if (Game.currentBattle != null && Game.currentBattle.getMode() != 0) {
                    Game.currentBattle.readTurn(reader);
                }
                break;
        }
    }
}
