/*
 * Exercises the client's Network calls end to end against an in-process GameServer. Before each
 * test the server starts and Network's host and port settings are pointed at it; after each test
 * Network's state is cleared before the server stops. Requests go out with Network.send and their
 * replies are read in order with Network.receive, so each receive must follow the send it answers.
 * Pushed messages are caught by registering a Runnable for an opcode with Network.setReader and
 * calling Network.update until it fires, then unregistering it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.GameServer;

/** The stand-in game server (stubs/), started in-process on a free port, answering the client's own Network calls. */
public class StubServerTest {

	/**
	 * Replaced in userActionsComeBack, so stop() stops whichever server the test last started.
	 */
	private GameServer server;
	/**
	 * Filled by the push readers and polled by the wait loops; zero counts as nothing arrived yet,
	 * so a push carrying zero would run the loop to its end.
	 */
	private int objects;
	/**
	 * Null until the chat reader runs; the chat wait loop stops at the first non-null value.
	 */
	private String chat;

	@Before
	public void start() throws Exception {
		// getPort gives the port the server actually listens on, which the next lines hand to
		// Network through its settings.
		server = new GameServer(0, -1).start();
		System.setProperty(Network.HOST_SETTING, "127.0.0.1");
		System.setProperty(Network.PORT_SETTING, String.valueOf(server.getPort()));
	}

	@After
	public void stop() {
		// Network's state is cleared first, so what one test leaves there does not reach the next.
		Network.clearState();
		server.stop();
	}

	/** signInAccount, the server list, then a server's connection: version check, role list and the first map. */
	@Test
	public void loginSequence() throws Exception {
		assertTrue(Network.isOnline());
		assertTrue(Network.send(Network.connect((byte) 0)));
		assertTrue(Network.send(Network.signInAccount("test", "123456")));
		assertTrue(Network.send(Network.serverList()));
		// The default entry must carry the in-process server's host and port, or the connection
		// opened below would not reach it.
		Flags first = Flags.getDefault();
		assertEquals("127.0.0.1", first.host);
		assertEquals(server.getPort(), first.port);
		// A second handshake reads the server list again; its third entry must report state 4.
		assertEquals(4, ((Flags) Flags.read(handshake()).servers.elementAt(2)).state);

		assertTrue(Network.openConnection(first.host, first.port));
		assertTrue(Network.send(Network.buildVersionCheck()));
		assertTrue(Network.send(Network.buildLoadRole()));
		ByteReader roles = Network.receive();
		// The role reply opens with a count byte; the single role follows and is read with
		// PlayerInfo.readPlayerInfo.
		assertEquals(1, roles.readByte());
		assertEquals("\u4e91\u5929\u6cb3", PlayerInfo.readPlayerInfo(roles).getName());

		// entering the world: the first map (MapData.readMap's reply), then its objects come pushed
		assertTrue(Network.send(Network.jumpRequest(-1, (byte) 0, (byte) 0, 64)));
		// The map comes wrapped in a block, so it gets its own ByteReader before its id and name
		// are read.
		ByteReader map = new ByteReader(Network.receive().readBlock());
		assertEquals(1, map.readInt());
		assertEquals("\u65b0\u624b\u6751", map.readString());
		Network.setReader(Network.OP_PUSH_OBJECTS, new Runnable() {
			public void run() {
				objects = Network.receive().readByte();
			}
		});
		// Waits up to 40 rounds of 50 ms, about two seconds; update hands a pushed message to the
		// registered reader, and objects stays 0 until then.
		for (int i = 0; i < 40 && objects == 0; i++) {
			Thread.sleep(50);
			Network.update();
		}
		// Unregistering keeps later pushes with this opcode out of this test's field.
		Network.setReader(Network.OP_PUSH_OBJECTS, null);
		assertEquals(20, objects);
	}

	/** The handshake hands out the account, a session key and the server list. */
	private ByteReader handshake() {
		assertTrue(Network.send(Network.loginHandshake()));
		ByteReader reply = Network.receive();
		assertEquals("test", reply.readString());
		// The string, long and int between the account and the session key are skipped; only their
		// order matters here.
		reply.readString();
		reply.readLong();
		reply.readInt();
		Network.session = reply.readString();
		assertFalse(Network.session.length() == 0);
		return reply;
	}

	/** Refusals carry the client's texts: a wrong password, a name taken, too little money, a full bag. */
	@Test
	public void refusals() throws Exception {
		assertTrue(Network.isOnline());
		// A refused request makes send return false, and the refusal text is then read with
		// receive.
		assertFalse(Network.send(Network.signInAccount("test", "654321")));
		assertEquals("\u8d26\u53f7\u6216\u5bc6\u7801\u9519\u8bef\uff01", Network.receive().readString());
		assertTrue(Network.send(Network.signInAccount("test", "123456")));
		assertFalse(Network.send(Network.enterServer(3, 0)));
		assertEquals("\u670d\u52a1\u5668\u7ef4\u62a4\u4e2d\uff01", Network.receive().readString());
		PlayerInfo role = new PlayerInfo();
		role.name = "\u97e9\u83f1\u7eb1";
		assertFalse(Network.send(Network.createRoleRequest(role)));
		assertEquals("\u8be5\u540d\u5b57\u5df2\u88ab\u4f7f\u7528\uff01", Network.receive().readString());

		// a shop's goods: buying the priciest too often runs out of copper, then the bag fills up
		assertTrue(Network.send(Network.shopRequest((short) 1)));
		// Buying 99 of item 103 is refused: the reply starts with -1, and its text is checked only
		// by its ending.
		assertTrue(Network.send(buy(103, 99)));
		ByteReader reply = Network.receive();
		assertEquals(-1, reply.readByte());
		assertTrue(reply.readString().endsWith("\u4e0d\u8db3\uff01"));
		String last = null;
		// Buys one of item 101 per round, up to 40 rounds, until a reply's first byte is negative;
		// that reply's text must be the expected last refusal.
		for (int i = 0; i < 40 && last == null; i++) {
			assertTrue(Network.send(buy(101, 1)));
			reply = Network.receive();
			if (reply.readByte() < 0) {
				last = reply.readString();
			}
		}
		assertEquals("\u80cc\u5305\u5df2\u6ee1", last);
	}

	/** What a user does comes back: mail lands in the inbox, a chat line on its channel, an uploaded photo in the list. */
	@Test
	public void userActionsComeBack() throws Exception {
		// The setup server gives way to one built with 0 as its second argument; the connection is
		// opened to its port directly, since the settings still name the old port.
		server.stop();
		server = new GameServer(0, 0).start();
		assertTrue(Network.openConnection("127.0.0.1", server.getPort()));
		assertTrue(Network.send(Network.signInAccount("test", "123456")));
		MailMessage mail = new MailMessage();
		mail.setContent("\u4f60\u597d");
		assertTrue(Network.send(Network.sendMailByName(mail, "\u4e91\u5929\u6cb3")));
		assertTrue(Network.send(Network.buildMailRequest()));
		MailMessage.readMailList(Network.receive());
		// After one mail, readMailList leaves one message under list 32 and one under list 1.
		assertEquals(1, MailMessage.listFor(32).size());
		assertEquals(1, MailMessage.listFor(1).size());

		Network.setReader(Network.OP_PUSH_CHAT, new Runnable() {
			public void run() {
				ByteReader line = Network.receive();
				// The chat push reuses objects for its first byte, which must equal the 1 sent
				// with the chat request.
				objects = line.readByte();
				line.readInt();
				line.readString();
				chat = line.readString();
			}
		});
		assertTrue(Network.send(Network.chatRequest((byte) 1, "", "\u5927\u5bb6\u597d")));
		for (int i = 0; i < 40 && chat == null; i++) {
			Thread.sleep(50);
			Network.update();
		}
		Network.setReader(Network.OP_PUSH_CHAT, null);
		assertEquals(1, objects);
		assertEquals("\u5927\u5bb6\u597d", chat);

		assertTrue(Network.send(Network.loginHandshake()));
		ByteReader keys = Network.receive();
		keys.readString();
		keys.readString();
		keys.readLong();
		keys.readInt();
		// A fresh handshake supplies the session key for the photo URL; each encoded request is
		// appended after D=.
		String url = "http://127.0.0.1:" + server.getPhotoPort() + "/photo?P=10001&S=" + keys.readString() + "&D=";
		HttpRequest upload = new HttpRequest(url + Network.encodeRequest(Network.createPhotoUpload((byte) 1, 3), false));
		upload.body = new byte[] { 1, 2, 3 };
		upload.setFlag(true, 2);
		// The status and response are read right after apply, so the request has completed by the
		// time it returns.
		ProxySwitch.apply(upload, false);
		assertEquals(200, upload.statusCode);
		assertEquals(0, upload.getResponse().readByte());
		HttpRequest list = new HttpRequest(url + Network.encodeRequest(Network.createPhotoList(10001, true), false));
		ProxySwitch.apply(list, false);
		ByteReader photos = list.getResponse();
		// The list must hold just the uploaded photo: after an int, a byte and a string, a true
		// flag and the three uploaded bytes.
		assertEquals(1, photos.readByte());
		photos.readInt();
		photos.readByte();
		photos.readString();
		assertTrue(photos.readBoolean());
		assertEquals(3, photos.readBytes().length);
	}

	/**
	 * Builds a buy request for shop 1 from goods whose only field set is the template id.
	 */
	private static DataStream buy(int itemId, int count) {
		Goods goods = new Goods();
		goods.templateId = itemId;
		return Network.buyRequest((short) 1, goods, count);
	}
}
