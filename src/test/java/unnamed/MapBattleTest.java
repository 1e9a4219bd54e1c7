/*
 * Exercises path finding on a hand-built 5 by 4 map, and a one-monster battle run through
 * BattleState and BattleBoard against a loopback socket standing in for the server. The map test
 * builds bytes with mapBlock, reads them with MapData.read and installs the result as
 * GameState.navGrid before calling GameState.findPath and walkTo. The battle test starts a server
 * thread whose take loop answers every request frame and keeps the payload of the result opcode.
 * The test then decodes that payload field by field once the board has finished the turn.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Walking and paths on a small map; a local battle from the player's command to the result packet. */
public class MapBattleTest {

	@BeforeClass
	public static void device() throws Exception {
		// The centre fields are set by hand to half of the 240 by 320 screen size.
		Harness.device();
		Game.screenWidth = 240;
		Game.screenHeight = 320;
		Game.centerX = 120;
		Game.centerY = 160;
	}

	/** A map block (MapData's layout): one tile, the given walls, no figures. */
	private static byte[] mapBlock(int columns, int rows, String walls) throws IOException {
		// The fields before and after the sizes are the same in every block; only columns, rows
		// and the wall string vary.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bytes);
		d.writeInt(7);
		d.writeUTF("test");
		d.writeByte(columns);
		d.writeByte(rows);
		d.writeByte(1);
		d.writeShort(1);
		d.writeShort(48);
		d.writeShort(48);
		d.writeByte(1);
		d.writeByte(0);
		d.writeShort(0);
		d.writeShort(0);
		d.writeByte(0);
		d.writeByte(1);
		d.writeByte(2);
		// One zero byte per cell comes before the wall bytes.
		d.write(new byte[columns * rows]);
		// One wall byte per cell in row order, 1 for '#' and 0 otherwise; walls must hold at least
		// columns * rows characters or charAt throws.
		for (int i = 0; i < columns * rows; i++) {
			d.writeByte(walls.charAt(i) == '#' ? 1 : 0);
		}
		d.writeByte(0);
		d.writeByte(0);
		return bytes.toByteArray();
	}

	@Test
	public void pathsGoAroundWallsAndThePlayerWalksThem() throws Exception {
		MapData map = MapData.read(mapBlock(5, 4,
				".#.#." +
				".#.#." +
				".#.#." +
				"...#."));
		GameState.navGrid = map;
		assertTrue(map.isWalkable(0, 0));
		assertFalse(map.isWalkable(1, 0));
		assertFalse("outside the map", map.isWalkable(5, 0));
		assertFalse("outside the map", map.isWalkable(0, -1));

		// the only way from (0,0) to (2,0): down the left column, along the bottom, up column 2
		Vector path = GameState.findPath(0, 0, 2, 0, false);
		// Eight steps: three down to (0,3), two right to (2,3), then three up to (2,0).
		assertEquals(8, path.size());
		assertEquals("the first move is down", 3, ((Byte) path.elementAt(0)).byteValue());
		int x = 0;
		int y = 0;
		// Replaying each step through MapData.stepOf proves that no tile on the way is a wall and
		// that the walk ends on the goal.
		for (int i = 0; i < path.size(); i++) {
			int[] step = MapData.stepOf(((Byte) path.elementAt(i)).byteValue());
			x += step[0];
			y += step[1];
			assertTrue("step " + i + " onto a wall", map.isWalkable(x, y));
		}
		assertEquals(2, x);
		assertEquals(0, y);
		// Column 3 is wall in every row, so nothing on column 4 can be reached.
		assertEquals("walled off", 0, GameState.findPath(0, 0, 4, 0, false).size());
		assertEquals("a wall is no goal", 0, GameState.findPath(0, 0, 1, 1, false).size());

		// walking to a wall stops beside it; the player walks the path one tile at a time
		Comment player = new Comment();
		player.setTilePosition(0, 3);
		GameState.currentPlayer = player;
		// Heading for the wall at (3,3) from (0,3), the player stops at (2,3), two tiles away, so
		// cachedPath holds two steps.
		assertTrue(map.walkTo(player, 0, 3, 3, 3, 1));
		assertEquals(2, map.cachedPath.size());
		// Forty frames of map and player updates give the two-tile walk time to finish.
		for (int frame = 0; frame < 40; frame++) {
			map.update();
			player.update();
		}
		assertEquals(2, player.getTileX());
		assertEquals(3, player.getTileY());
		assertFalse("nothing reachable near (4,0)", map.walkTo(player, 2, 3, 4, 0, 0));
	}

	/** Reads the next request frame: returns its payload after checking the opcode, and accepts it. */
	private static byte[] take(DataInputStream in, DataOutputStream out, int opcode) throws IOException {
		while (true) {
			// The length int counts the 2-byte opcode as well as the payload, so the payload is
			// length - 2 bytes.
			int length = in.readInt();
			int op = in.readShort();
			byte[] payload = new byte[length - 2];
			in.readFully(payload);
			// Every frame gets a 3-byte reply echoing its opcode plus a zero byte, whatever the
			// opcode, so no request waits unanswered; payloads of other opcodes are dropped and
			// reading goes on.
			out.writeInt(3);
			out.writeShort(op);
			out.writeByte(0);
			out.flush();
			if (op == opcode) {
				return payload;
			}
		}
	}

	@Test
	public void aCommandedAttackWinsTheTurnAndTheResultPacketReportsIt() throws Exception {
		// Port 0 lets the system pick a free loopback port, and the two properties point Network
		// at it.
		final ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		System.setProperty(Network.HOST_SETTING, "127.0.0.1");
		System.setProperty(Network.PORT_SETTING, String.valueOf(listener.getLocalPort()));
		// A one-element array carries the payload out of the thread; it stays null if the thread
		// fails, which the assertNotNull below reports.
		final byte[][] result = new byte[1][];
		Thread server = new Thread() {
			public void run() {
				try {
					Socket peer = listener.accept();
					result[0] = take(new DataInputStream(peer.getInputStream()), new DataOutputStream(peer.getOutputStream()), 12502);
					peer.close();
				} catch (IOException e) {
				}
			}
		};
		server.start();
		try {
			assertTrue(Network.isOnline());
			Comment player = new Comment();
			player.id = 1;
			player.level = 5;
			player.value = 1000;
			player.maxHp = player.hp = 100;
			player.strength = 30;
			player.recomputeRatings();
			GameState.currentPlayer = player;
			Item2 wolf = new Item2();
			wolf.id = 201;
			wolf.level = 2;
			wolf.maxHp = 10;
			wolf.init();
			// The wolf sits in slot 0 and the player in slot 25; the command in the result packet
			// names these slot numbers.
			Comment[] actors = new Comment[BattleState.SLOTS];
			actors[0] = wolf;
			actors[25] = player;
			// the group record: group id 7, then its ten unit ids
			byte[] record = new byte[26];
			record[1] = 7;
			Hero group = Hero.read(new ByteReader(record));
			BattleState world = BattleState.create(5, actors, group);
			assertNotNull(world);
			BattleBoard board = BattleBoard.open(world);

			// After the first frame it is not yet the player's turn; the two frames with 53 give
			// the attack and work the turn out, so the wolf dies and result becomes 2.
			board.updateFrame(0);
			assertFalse(world.isMyTurn());
			board.updateFrame(53);
			board.updateFrame(53);
			assertTrue("the attack is given and the turn worked out", world.isMyTurn());
			assertTrue(world.isFinished());
			assertEquals(2, world.result);
			assertTrue(wolf.isDead());
			board.updateFrame(0);
			assertFalse("the board has taken the turn", world.isMyTurn());
			assertTrue("held until its hit shows", wolf.sprite.isLocked());
			// At most 200 frames are run, waiting for the countdown, by which time the wolf's
			// sprite is unlocked.
			for (int frame = 0; frame < 200 && !board.isCountingDown(); frame++) {
				board.updateFrame(0);
			}
			assertTrue(board.isCountingDown());
			assertFalse(wolf.sprite.isLocked());
			server.join(5000);
			assertNotNull("no result packet", result[0]);

			ByteReader packet = new ByteReader(result[0]);
			assertEquals("experience before", 1000, packet.readInt());
			assertEquals(5, packet.readShort());
			// 1000 plus 10 for each of the wolf's two levels gives 1020.
			assertEquals("10 per monster level", 1020, packet.readInt());
			assertEquals(5, packet.readShort());
			assertEquals("round", 1, packet.readShort());
			assertEquals("the group", 7, packet.readShort());
			assertFalse("no pet commands", packet.readBoolean());
			assertEquals(1, packet.readByte());
			byte[] command = packet.readBytes();
			assertEquals(25, command[0]);
			assertEquals("attack", 1, command[1]);
			assertEquals("on slot 0", 0, command[2]);
		} finally {
			// The finally block runs even when an assertion fails, so the Network state and the
			// listener are always released.
			Network.clearState();
			listener.close();
		}
	}
}
