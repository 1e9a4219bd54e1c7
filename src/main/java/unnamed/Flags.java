package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A game server as the server list gives it (name, address, state, whether a captcha is asked,
 * the url its state is probed at), or a list of them (servers). The list read last and the server
 * entered last (kept in the saved record "sjol") are held here.
 * <p>
 * The list on the wire: B n, n x (T name, T host, I port, B state, Z verify, T url).
 */
public final class Flags {

	public String name = "";
	public String host = "";
	public int port;

	/** 4: the server is down for maintenance. */
	public byte state;

	/** A captcha is asked before connecting. */
	public boolean verify;

	/** Where the server's state is probed over HTTP (ConnectionThread.probe). */
	public String url = "";

	/** What the probe found: 0 not probed, 1 answered (HTTP 200), 2 not. */
	public byte status;

	/** The servers of a list. */
	public Vector servers = new Vector();

	/** The server list read last. */
	private static Flags list = new Flags();

	/** The server entered last; null before the first. */
	private static Flags last;

	/**
	 * Reads a server list, which becomes the list the client offers; each server with a url is
	 * probed in the background.
	 */
	public static Flags read(ByteReader reader) {
		Flags read = new Flags();
		byte count = reader.readByte();
		for (int i = 0; i < count; i++) {
			Flags server = new Flags();
			server.name = reader.readString();
			server.host = reader.readString();
			server.port = reader.readInt();
			server.state = reader.readByte();
			server.verify = reader.readBoolean();
			server.url = reader.readString();
			read.servers.addElement(server);
		}
		list = read;
		for (int i = 0; i < count; i++) {
			Flags server = (Flags) read.servers.elementAt(i);
			if (server.url.length() > 0) {
				ConnectionThread.probe(server);
			}
		}
		return read;
	}

	/** The server entered last, as the current list has it when it is there; null when none. */
	public static Flags lastServer() {
		if (last == null) {
			return null;
		}
		for (int i = 0; i < list.servers.size(); i++) {
			Flags server = (Flags) list.servers.elementAt(i);
			if (server.port == last.port && server.host.equals(last.host)) {
				return server;
			}
		}
		return last;
	}

	/** The server list read last (the servers the server dialog offers). */
	public static Flags getList() {
		return list;
	}

	/** The first server of the current list; null when the list is empty. */
	public static Flags getDefault() {
		return list.servers.isEmpty() ? null : (Flags) list.servers.elementAt(0);
	}

	/** The client entered server: it is the one entered last from now on (and saved with the record). */
	public static void apply(Flags server) {
		last = server;
		SaveManager.save();
	}

	/** Reads the server entered last as writeFlags wrote it. */
	public static void readFlags(DataInputStream in) throws IOException {
		if (!in.readBoolean()) {
			last = null;
			return;
		}
		Flags server = new Flags();
		server.name = in.readUTF();
		server.host = in.readUTF();
		server.port = in.readInt();
		last = server;
	}

	/** Writes the server entered last: Z known, [T name, T host, I port]. */
	public static void writeFlags(DataOutputStream out) throws IOException {
		out.writeBoolean(last != null);
		if (last != null) {
			out.writeUTF(last.name);
			out.writeUTF(last.host);
			out.writeInt(last.port);
		}
	}

	public final Vector getItems() {
		return this.servers;
	}

	public final boolean isEmpty() {
		return this.servers.isEmpty();
	}

	public final boolean contains(Object server) {
		return this.servers.contains(server);
	}

	/** The server connecting to this entry goes to: the first of a list, else the entry itself. */
	public final Flags getFallback() {
		return this.servers.isEmpty() ? this : (Flags) this.servers.elementAt(0);
	}
}
