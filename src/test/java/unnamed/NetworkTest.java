/*
 * Tests Network against a loopback listener that plays the server's side of the framing. Each
 * test's setup binds an ephemeral port, points Network at it through system properties and accepts
 * its connection. The socket-based tests pair `answer()`, which checks one request frame on
 * another thread and then writes the replies, with `finish()`, which joins that thread and
 * rethrows anything it caught. The last tests cover reward parsing from a built buffer, URL-safe
 * Base64 request encoding and an HTTP upload through ConnectionThread.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Requests through Network to a listener on 127.0.0.1 that answers in the wire's framing. */
public class NetworkTest {

	private ServerSocket listener;
	private Socket peer;
	private DataInputStream in;
	private DataOutputStream out;
	/**
	 * Written by the answering thread and read by the test thread after join, so assertion
	 * failures raised off the test thread still fail the test.
	 */
	private volatile Throwable failure;

	@Before
	public void listen() throws IOException {
		// Port 0 lets the OS pick a free port, and a backlog of 1 suffices because only Network
		// connects.
		listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		System.setProperty(Network.HOST_SETTING, "127.0.0.1");
		System.setProperty(Network.PORT_SETTING, String.valueOf(listener.getLocalPort()));
		// The listener already exists, so the connect made here can complete before `accept()` is
		// called on the next line.
		assertTrue(Network.isOnline());
		peer = listener.accept();
		in = new DataInputStream(peer.getInputStream());
		out = new DataOutputStream(peer.getOutputStream());
	}

	@After
	public void close() throws IOException {
		// Network's state is cleared before the sockets close, so the next test starts without the
		// previous test's connection or pending request.
		Network.clearState();
		peer.close();
		listener.close();
	}

	/** Writes a reply frame; body holds what follows the status. */
	private void reply(int opcode, int status, byte[] body) throws IOException {
		// The length counts the opcode (2 bytes), the status (1) and the body, so a 1-byte body
		// gives 4.
		out.writeInt(3 + body.length);
		out.writeShort(opcode);
		out.writeByte(status);
		out.write(body);
		out.flush();
	}

	/** Answers the next request (checked against opcode and payload) from another thread. */
	private Thread answer(final int opcode, final byte[] payload, final Runnable replies) {
		Thread thread = new Thread() {
			public void run() {
				try {
					int length = in.readInt();
					assertEquals(opcode, in.readShort());
					// Request frames carry no status byte, so the payload is the length minus the
					// 2 opcode bytes.
					byte[] got = new byte[length - 2];
					in.readFully(got);
					assertArrayEquals(payload, got);
					replies.run();
				}
				catch (Throwable e) {
					// Catching Throwable also catches AssertionError, which would otherwise end
					// only this thread and leave the test passing.
					failure = e;
				}
			}
		};
		thread.start();
		return thread;
	}

	private void finish(Thread server) throws Throwable {
		server.join();
		if (failure != null) {
			throw failure;
		}
	}

	/**
	 * Encodes each value as DataOutputStream does: an Integer as 4 bytes, a Byte as 1, a Short as
	 * 2, and anything else cast to String and written with `writeUTF`.
	 */
	private static byte[] bytes(Object[] values) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		for (int i = 0; i < values.length; i++) {
			Object v = values[i];
			if (v instanceof Integer) data.writeInt(((Integer) v).intValue());
			else if (v instanceof Byte) data.writeByte(((Byte) v).byteValue());
			else if (v instanceof Short) data.writeShort(((Short) v).shortValue());
			else data.writeUTF((String) v);
		}
		return bytes.toByteArray();
	}

	@Test
	public void rosterPageComesBackAfterAPushedPacketIsRead() throws Throwable {
		final Vector pushed = new Vector();
		Network.setReader(Network.OP_PUSH_WAR_SIDE, new Runnable() {
			public void run() {
				pushed.addElement(new Byte(Network.receive().readByte()));
			}
		});
		Thread server = answer(16005, bytes(new Object[] { new Integer(3) }), new Runnable() {
			public void run() {
				try {
					// The push frame arrives before the roster reply, so `fetchRoster` must hand
					// it to the registered reader and keep waiting for 16005.
					reply(Network.OP_PUSH_WAR_SIDE, 0, new byte[] { 2 });
					// The first entry's byte 1 is followed by a name and a title, while the
					// second's byte 0 is followed by a name only, and the assertions below expect
					// its title to come back as "".
					reply(16005, 0, bytes(new Object[] { new Integer(7), "\u5e2e\u52a9", new Byte((byte) 2),
							new Integer(11), new Byte((byte) 1), "a", "title", new Integer(12), new Byte((byte) 0), "b" }));
				}
				catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		});
		Object[] page = RosterEntry.fetchRoster(3);
		finish(server);
		assertEquals(1, pushed.size());
		assertEquals(new Byte((byte) 2), pushed.elementAt(0));
		assertEquals(new Integer(7), page[1]);
		assertEquals("\u5e2e\u52a9", page[2]);
		Vector entries = (Vector) page[0];
		assertEquals(2, entries.size());
		RosterEntry first = (RosterEntry) entries.elementAt(0);
		RosterEntry second = (RosterEntry) entries.elementAt(1);
		assertEquals(11, first.id);
		assertEquals("title", first.title);
		assertEquals("b", second.name);
		assertEquals("", second.title);
		assertFalse(Network.pendingRequest.isBusy());
	}

	@Test
	public void refusedRequestLeavesItsMessage() throws Throwable {
		Thread server = answer(Network.OP_GIFT_CODE, bytes(new Object[] { "CODE" }), new Runnable() {
			public void run() {
				try {
					// A negative status makes `send()` fail, but the reply stays readable: its
					// leading string becomes `statusText` and the request's message.
					reply(Network.OP_GIFT_CODE, -100, bytes(new Object[] { "\u5df2\u9886\u53d6", new Short((short) 42) }));
				}
				catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		});
		DataStream request = Network.giftCode("CODE");
		assertFalse(Network.send(request));
		finish(server);
		assertEquals(-100, Network.lastStatus);
		assertEquals("\u5df2\u9886\u53d6", Network.statusText);
		// `receive()` still returns the refused reply from its first body byte, so the string is
		// read again here before the short.
		ByteReader reply = Network.receive();
		assertEquals("\u5df2\u9886\u53d6", reply.readString());
		assertEquals(42, reply.readShort());
		assertEquals("\u5df2\u9886\u53d6", request.getMessage());
	}

	@Test
	public void lostConnectionFailsTheWaitingSend() throws Throwable {
		Thread server = answer(Network.OP_BAG, new byte[0], new Runnable() {
			public void run() {
				try {
					// Closing the socket right after reading the request leaves `send()` blocked
					// on a reply that never arrives.
					peer.close();
				}
				catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		});
		assertFalse(Network.send(Network.bagRequest()));
		finish(server);
		assertFalse(Network.isConnected());
		assertEquals(GameStrings.getText(24), Network.statusText);
		assertNull(Network.receive());
	}

	@Test
	public void serverListReplyIsReadAndTheEnteredServerIsSaved() throws Throwable {
		Thread server = answer(Network.OP_SERVER_LIST, new byte[0], new Runnable() {
			public void run() {
				try {
					// The count byte is 2, and each server is written as name, host, port, state,
					// a flag byte and a string; only the second has flag byte 1, which comes back
					// as `verify`.
					reply(Network.OP_SERVER_LIST, 0, bytes(new Object[] { new Byte((byte) 2),
							"one", "127.0.0.1", new Integer(7001), new Byte((byte) 4), new Byte((byte) 0), "",
							"two", "127.0.0.1", new Integer(7002), new Byte((byte) 0), new Byte((byte) 1), "" }));
				}
				catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		});
		assertTrue(Network.send(Network.serverList()));
		finish(server);
		Flags first = Flags.getDefault();
		assertEquals("one", first.name);
		assertEquals(4, first.state);
		Flags.apply((Flags) Flags.read(Network.receive()).servers.elementAt(1));
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		Flags.writeFlags(new DataOutputStream(saved));
		// Clearing the entered server before `readFlags` makes `lastServer()` depend on what was
		// saved in `saved`.
		Flags.apply(null);
		Flags.readFlags(new DataInputStream(new java.io.ByteArrayInputStream(saved.toByteArray())));
		Flags last = Flags.lastServer();
		assertEquals(7002, last.port);
		assertTrue(last.verify);
	}

	@Test
	public void rewardsSetTheBalancesAndPutEachItemAsItNowIsInItsSlot() {
		Comment player = new Comment();
		player.skills = new SkillList(player);
		Equipment ore = new Equipment();
		ore.itemId = 501;
		ore.count = 2;
		player.skills.put(ore, (short) 31);
		// Copper starts at 500 so the assertion below shows the reply's 70 replaces the balance
		// instead of being added to it.
		player.setStat(13, 500);
		ByteReader reply = new ByteReader();
		reply.writeInt(5);
		reply.writeInt(6);
		reply.writeInt(70);
		reply.writeByte(1);
		int[] header = { 31, 1, 5 }; // S slot, S instance, S count, I flags, B bind, S, S
		for (int i = 0; i < 3; i++) reply.writeShort(header[i]);
		reply.writeInt(0);
		reply.writeByte(0);
		reply.writeInt(0);
		reply.writeShort(501); // S itemId, I template, I base, T name, T icon, 4 x B, S, S, I hp, I value, B
		reply.writeInt(501);
		reply.writeInt(501);
		reply.writeString("ore");
		reply.writeString("");
		// The kind comes from the top byte of this int: 42 << 24 is read back as `kind` 42.
		reply.writeInt(42 << 24);
		reply.writeInt(0);
		reply.writeInt(0);
		reply.writeInt(20);
		reply.writeByte(13);
		for (int i = 0; i < 5; i++) {
			reply.writeByte(0);
			reply.writeShort(0);
		}
		reply.writeInt(0); // B, B, S gems, S shape, L lifeSpan, T skill text
		reply.writeShort(0);
		reply.writeLong(0);
		reply.writeString("text");
		// `applyRewards` works on the current player, which is reset in the finally block so that
		// later tests do not see this one.
		GameState.currentPlayer = player;
		try {
			Network.applyRewards(reply);
		}
		finally {
			GameState.currentPlayer = null;
		}
		assertEquals(5, player.getStat(11));
		assertEquals(70, player.getStat(13));
		Equipment stack = player.skills.getItem(31);
		// The slot already held 2 of item 501, and the reply's count 5 replaces that count instead
		// of adding to it.
		assertEquals(5, stack.count);
		assertEquals(42, stack.kind);
		// An empty remainder proves every field written above was consumed, so a field layout that
		// drifted would leave bytes behind.
		assertEquals("", reply.readAll());
	}

	@Test
	public void photoRequestGoesInTheUrlAsUrlSafeBase64() {
		ByteReader request = new ByteReader(0x0102);
		request.writeByte(3);
		// The opcode 0x0102 gives bytes 01 02 and the payload adds 03, and those three bytes
		// encode to "AQID" with no padding needed.
		assertEquals("AQID", Network.encodeRequest(request, false));
		request.writeShort(0xFBFF);
		// Appending FB FF gives 6-bit groups 62, 63 and 60, which standard Base64 writes as "+/8"
		// and the URL-safe alphabet as "-_8".
		assertEquals("AQID-_8", Network.encodeRequest(request, false));
		// With true, the encoding is padded to a multiple of four characters: 5 bytes need 8
		// characters, so one "=" is added.
		assertEquals("AQID-_8=", Network.encodeRequest(request, true));
	}

	@Test
	public void photoUploadGoesOverHttpWithItsBody() throws Throwable {
		final byte[][] got = new byte[1][];
		com.sun.net.httpserver.HttpServer http = com.sun.net.httpserver.HttpServer.create(
				new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		http.createContext("/photo", new com.sun.net.httpserver.HttpHandler() {
			public void handle(com.sun.net.httpserver.HttpExchange exchange) throws IOException {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[256];
				for (int n; (n = exchange.getRequestBody().read(buffer)) > 0;) body.write(buffer, 0, n);
				got[0] = body.toByteArray();
				// Only a query ending in the expected encoded request gets the two-byte answer, so
				// a wrongly built URL fails the byte checks below.
				byte[] answer = exchange.getRequestURI().getQuery().endsWith("D=BwkBAAAAAw") ? new byte[] { 0, 5 } : new byte[0];
				exchange.sendResponseHeaders(200, answer.length);
				exchange.getResponseBody().write(answer);
				exchange.close();
			}
		});
		http.start();
		try {
			String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/photo?S=k&D="
					+ Network.encodeRequest(Network.createPhotoUpload((byte) 1, 3), false);
			HttpRequest request = new HttpRequest(url);
			request.body = new byte[] { 7, 8, 9 };
			request.setFlag(true, 2);
			assertTrue(ConnectionThread.submit(request));
			long end = System.currentTimeMillis() + 10000;
			// The request runs on ConnectionThread, so the test polls every 20 ms for flag 4 and
			// gives up after 10 seconds.
			while (!request.hasFlag(4) && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			assertTrue(request.hasFlag(4));
			assertEquals(200, request.statusCode);
			assertArrayEquals(new byte[] { 7, 8, 9 }, got[0]);
			ByteReader reply = request.getResponse();
			assertEquals(0, reply.readByte());
			assertEquals(5, reply.readByte());
		}
		finally {
			// Both are stopped even when an assertion fails, so the connection thread and the HTTP
			// port do not carry over into later tests.
			ConnectionThread.stop();
			http.stop(0);
		}
	}
}
