/*
 * Reads the packets the server pushes about the world and applies them to the client's state.
 * register() gives Network one instance per push opcode, and it must run before such packets
 * arrive, since a push with no reader is skipped. When Network routes a push, it makes the packet
 * the last reply and calls run(). run() reads that packet through receive(), then updates
 * GameState, the current player or dialogs according to the opcode fixed at construction.
 */
package unnamed;

import java.util.Vector;

/**
 * Readers of the packets the server pushes for the people and things of the world: chat lines,
 * the map's objects, notices, unit templates, and units coming onto or leaving the map.
 * register() hands them to Network once, at start.
 */
public final class ModelPackets implements Runnable {
    /**
     * Picks the branch of run(); each instance handles only this opcode.
     */
    private final int opcode;

    private ModelPackets(int opcode) {
        this.opcode = opcode;
    }

    public static void register() {
        int[] opcodes = { Network.OP_PUSH_CHAT, Network.OP_PUSH_OBJECTS, Network.OP_PUSH_NOTICE, Network.OP_PUSH_UNIT,
                Network.OP_PUSH_ACTOR, Network.OP_PUSH_ACTOR_GONE, Network.OP_PUSH_PLAYER, Network.OP_PUSH_TEAM,
                Network.OP_PUSH_PARTNER };
        for (int i = 0; i < opcodes.length; i++) {
            Network.setReader(opcodes[i], new ModelPackets(opcodes[i]));
        }
    }

    public final void run() {
        // Returns the packet that route() just stored as the last reply, positioned past its
        // header; null leaves nothing to apply.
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
                // The server sends the milliseconds left, which become an absolute time here:
                // 60000 ms left at clock T expires at T + 60000. The four strings after it are
                // title, message, accept and refuse, in that order.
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
                    // The tile's x then y follow the actor record, so they must be read after
                    // readActor.
                    unit.setTilePosition(reader.readByte(), reader.readByte());
                    GameState.addNpc(unit);
                }
                break;
            }
            case Network.OP_PUSH_ACTOR_GONE:
                GameState.removeNpc(reader.readInt());
                break;
            case Network.OP_PUSH_PLAYER: {
                // the player's own name, look and stats (Comment's stat ids)
                Comment player = GameState.currentPlayer;
                // A push for any other id, or one arriving with no player yet, is ignored and the
                // rest of the packet stays unread.
                if (player == null || reader.readInt() != player.getId()) {
                    break;
                }
                player.name = reader.readString();
                player.kind = reader.readInt();
                player.subKind = reader.readInt();
                player.applyStats(reader);
                player.refreshLook();
                Dialog.refreshStatus();
                break;
            }
            case Network.OP_PUSH_TEAM: {
                // the player's team: its leader, and the other members (those on the map as they are there)
                Comment player = GameState.currentPlayer;
                if (player == null) {
                    break;
                }
                int leader = reader.readInt();
                // Old members lose their team mark before the new list is read, so someone who
                // left is unmarked; anyone still in the team is marked again below.
                for (int i = 0; player.team != null && i < player.team.size(); i++) {
                    ((ArmyView) player.team.elementAt(i)).teamId = 0;
                    ((ArmyView) player.team.elementAt(i)).updateTeamMark();
                }
                Vector team = new Vector();
                for (int i = 0, n = reader.readByte(); i < n; i++) {
                    int id = reader.readInt();
                    String name = reader.readString();
                    // A member already on the map keeps its own ArmyView, so the mark shows there;
                    // others get a new view with only id and name.
                    ArmyView member = GameState.getNpcById(id);
                    if (member == null) {
                        member = new ArmyView(id, name);
                    }
                    member.teamId = leader;
                    member.updateTeamMark();
                    team.addElement(member);
                }
                player.teamId = leader;
                // An empty team is stored as null, which the clearing loop above allows for.
                player.team = team.isEmpty() ? null : team;
                GameState.updateNpcState(leader);
                Dialog.refreshPage(Dialog.findDialog(73));
                break;
            }
            case Network.OP_PUSH_PARTNER: {
                // the player's partner (-1 none): divorce (10018) and the partner's place (10019) need it
                Comment player = GameState.currentPlayer;
                if (player != null) {
                    // An id of -1 means the player has no partner.
                    player.partnerId = reader.readInt();
                    player.partnerName = reader.readString();
                }
                break;
            }
        }
    }
}
