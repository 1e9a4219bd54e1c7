package unnamed;

/**
 * A packet whose reply is read by the names of its fields: a result code (a byte, negative when the
 * server refused, a message String following), a duration in minutes, a title and a text.
 */
public class DataStream extends ByteReader {

	public DataStream(int opcode) {
		super(opcode);
	}

	/** A reply's payload with no header. */
	public DataStream(byte[] payload) {
		super(payload);
	}

	/** The result code: negative when the server refused, and getMessage says why. */
	public final byte getCode() {
		return readByte();
	}

	public final String getMessage() {
		return readString();
	}

	/** A duration sent in minutes, as a long so that callers multiplying it stay exact. */
	public final long getDuration() {
		return readInt();
	}

	public final String readTitle() {
		return readString();
	}

	public final String readText() {
		return readString();
	}
}
