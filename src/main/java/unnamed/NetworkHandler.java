package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Owns the one TCP connection to the game server. Frames go out through a PacketWriter; a thread
 * of its own reads the frames that come in ([int length][short opcode][byte status][payload]) and
 * keeps their bodies, in order, until Network takes them on the game thread. A failed read or
 * write takes the connection down (onError): the client is offline.
 */
public final class NetworkHandler implements Runnable {

	private StreamConnection connection;

	private DataInputStream in;

	private PacketWriter writer;

	private volatile boolean open = true;

	/** Bodies ([short opcode][byte status][payload]) read and not yet taken. */
	private final Vector inbox = new Vector();

	private NetworkHandler() {
	}

	/** Opens a connection to host:port and starts reading from it; throws when it can't. */
	static NetworkHandler connect(String host, int port) throws IOException {
		NetworkHandler handler = new NetworkHandler();
		handler.connection = (StreamConnection) Connector.open("socket://" + host + ":" + port);
		try {
			handler.in = handler.connection.openDataInputStream();
			handler.writer = new PacketWriter(handler.connection.openDataOutputStream(), handler);
		}
		catch (IOException e) {
			handler.close();
			throw e;
		}
		new Thread(handler).start();
		return handler;
	}

	public final boolean isOpen() {
		return this.open;
	}

	final void send(byte[] packet) {
		this.writer.enqueue(packet);
	}

	/** The oldest body read and not yet taken, or null. */
	final byte[] next() {
		synchronized (this.inbox) {
			if (this.inbox.isEmpty()) {
				return null;
			}
			byte[] body = (byte[]) this.inbox.elementAt(0);
			this.inbox.removeElementAt(0);
			return body;
		}
	}

	/** Waits up to millis for a body to come in (or the connection to end). */
	final void await(long millis) {
		synchronized (this.inbox) {
			if (this.inbox.isEmpty() && this.open) {
				try {
					this.inbox.wait(millis);
				}
				catch (InterruptedException e) {
				}
			}
		}
	}

	/** Forgets the bodies read and not yet taken. */
	final void clear() {
		synchronized (this.inbox) {
			this.inbox.removeAllElements();
		}
	}

	public final void run() {
		try {
			while (this.open) {
				int size = this.in.readInt();
				if (size < ByteReader.REPLY_HEADER) {
					throw new IOException("bad frame length " + size);
				}
				byte[] body = new byte[size];
				this.in.readFully(body);
				synchronized (this.inbox) {
					this.inbox.addElement(body);
					this.inbox.notifyAll();
				}
			}
		}
		catch (Exception e) {
			if (this.open) {
				onError();
			}
		}
	}

	/** The connection failed: it is closed and the client is offline ("掉线了"). */
	public final void onError() {
		if (this.open) {
			Network.onLost(this);
			close();
		}
	}

	/** Closes the connection; the reader and the writer end. */
	final void close() {
		synchronized (this.inbox) {
			this.open = false;
			this.inbox.notifyAll();
		}
		if (this.writer != null) {
			this.writer.stop();
		}
		try {
			if (this.in != null) {
				this.in.close();
			}
		}
		catch (IOException e) {
		}
		try {
			this.connection.close();
		}
		catch (IOException e) {
		}
	}
}
